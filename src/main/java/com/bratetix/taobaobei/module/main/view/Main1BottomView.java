/*
 * Draws a four-tab bottom bar and marks one tab as selected by swapping that tab's icon between a
 * selected and an unselected bitmap and its label between two colors. The constructors inflate the
 * layout and cache the views and colors. initViews must then load the bitmaps and draw home as
 * selected, which matches lastTag starting at 0. select maps a tag to one of four private methods.
 * Each of those clears only the tab recorded in lastTag, highlights its own tab, and stores its
 * own tag. releaseViews recycles the bitmaps once the bar is finished with.
 */
package com.bratetix.taobaobei.module.main.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;

import lib.util.BitmapUtil;

public class Main1BottomView extends RelativeLayout {

    private LinearLayout homeLL;
    private LinearLayout foundLL;
    private LinearLayout gameLL;
    private LinearLayout personalLL;

    private ImageView iv_plus;
    private ImageView iv_home;
    private ImageView iv_found;
    private ImageView iv_game;
    private ImageView iv_personal;


    private TextView tv_home;
    private TextView tv_found;
    private TextView tv_game;
    private TextView tv_personal;
    /**
     * Tag of the tab currently drawn as selected: one of 0, 1, 4 or 3. It starts at 0 because
     * initViews draws home as selected.
     */
    private int lastTag = 0;
    /**
     * Label color for unselected tabs, read once in init.
     */
    private int noColor;


    /**
     * Label color for the selected tab, read once in init.
     */
    private int onColor;

    /**
     * These bitmaps are loaded by initViews and nulled by releaseViews. Each tab has a selected
     * bitmap and an unselected one marked _un.
     */
    private Bitmap bm_home;
    private Bitmap bm_home_un;
    private Bitmap bm_found;
    private Bitmap bm_found_un;
    private Bitmap bm_game;
    private Bitmap bm_game_un;
    private Bitmap bm_personal;
    private Bitmap bm_personal_un;


    public Main1BottomView(Context context) {
        super(context);
        init();
    }

    public Main1BottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Main1BottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Main1BottomView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor calls this method, so the views and colors are cached no matter which
     * constructor the inflater or the code uses.
     */
    private void init() {
        // Inflating with this view as parent but attachToRoot false lets the inflated root get
        // layout params for this RelativeLayout; addView then attaches it.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_main1_bottom, this, false);
        addView(view);
        homeLL = (LinearLayout) view.findViewById(R.id.homeLL);
        foundLL = (LinearLayout) view.findViewById(R.id.foundLL);
        gameLL = (LinearLayout) view.findViewById(R.id.gameLL);
        personalLL = (LinearLayout) view.findViewById(R.id.personalLL);
        iv_plus = (ImageView) view.findViewById(R.id.iv_plus);
        iv_home = (ImageView) view.findViewById(R.id.iv_home);
        iv_found = (ImageView) view.findViewById(R.id.iv_found);
        iv_game = (ImageView) view.findViewById(R.id.iv_game);
        iv_personal = (ImageView) view.findViewById(R.id.iv_personal);

        tv_home = (TextView) view.findViewById(R.id.tv_home);
        tv_found = (TextView) view.findViewById(R.id.tv_found);
        tv_game = (TextView) view.findViewById(R.id.tv_game);
        tv_personal = (TextView) view.findViewById(R.id.tv_personal);
        noColor = getResources().getColor(R.color.main_bottom_txt_no);

        onColor = getResources().getColor(R.color.main_bottom_txt_on);

    }

    /**
     * Call this before select. The select methods pass these fields to setImageBitmap, and until
     * this method runs the fields are null. It sets the home tab to bm_home and onColor and the
     * other three tabs to their unselected bitmap and noColor.
     */
    public void initViews() {
        bm_home = BitmapUtil.resToBitmap(getResources(), R.drawable.live);
        bm_home_un = BitmapUtil.resToBitmap(getResources(), R.drawable.live_un);
        bm_found = BitmapUtil.resToBitmap(getResources(), R.drawable.find);
        bm_found_un = BitmapUtil.resToBitmap(getResources(), R.drawable.find_un);
        bm_game = BitmapUtil.resToBitmap(getResources(), R.drawable.game);
        bm_game_un = BitmapUtil.resToBitmap(getResources(), R.drawable.game_un);
        bm_personal = BitmapUtil.resToBitmap(getResources(), R.drawable.mine);
        bm_personal_un = BitmapUtil.resToBitmap(getResources(), R.drawable.mine_un);

        iv_home.setImageBitmap(bm_home);
        iv_found.setImageBitmap(bm_found_un);
        iv_game.setImageBitmap(bm_game_un);
        iv_personal.setImageBitmap(bm_personal_un);
        tv_home.setTextColor(onColor);
        tv_found.setTextColor(noColor);
        tv_game.setTextColor(noColor);
        tv_personal.setTextColor(noColor);

    }


    /**
     * Each bitmap is recycled only if it has not been already, and is then nulled, so a second
     * call does nothing. The image views still hold the recycled bitmaps, so the bar should not be
     * drawn again unless initViews loads new ones.
     */
    public void releaseViews() {
        if (bm_home != null) {
            if (!bm_home.isRecycled()) {
                bm_home.recycle();
            }
            bm_home = null;
        }
        if (bm_home_un != null) {
            if (!bm_home_un.isRecycled()) {
                bm_home_un.recycle();
            }
            bm_home_un = null;
        }

        if (bm_found != null) {
            if (!bm_found.isRecycled()) {
                bm_found.recycle();
            }
            bm_found = null;
        }
        if (bm_found_un != null) {
            if (!bm_found_un.isRecycled()) {
                bm_found_un.recycle();
            }
            bm_found_un = null;
        }
        if (bm_game != null) {
            if (!bm_game.isRecycled()) {
                bm_game.recycle();
            }
            bm_game = null;
        }
        if (bm_game_un != null) {
            if (!bm_game_un.isRecycled()) {
                bm_game_un.recycle();
            }
            bm_game_un = null;
        }
        if (bm_personal != null) {
            if (!bm_personal.isRecycled()) {
                bm_personal.recycle();
            }
            bm_personal = null;
        }
        if (bm_personal_un != null) {
            if (!bm_personal_un.isRecycled()) {
                bm_personal_un.recycle();
            }
            bm_personal_un = null;
        }

    }

    /**
     * Tags 0, 1, 4 and 3 select home, found, game and personal. Any other tag matches no case and
     * leaves the highlight as it is. For example, with lastTag 4, select(0) calls selectHome,
     * which sets game to noColor and bm_game_un, sets home to onColor and bm_home, and stores 0.
     */
    public void select(int tag) {
        switch (tag) {
            case 0:
                selectHome();
                break;
            case 1:
                selectFound();
                break;
            case 4:
                selectGame();
                break;
            case 3:
                selectPersonal();
                break;
        }
    }

    private void selectHome() {
        // Selecting the tab that is already selected returns at once, so no views are touched.
        if (lastTag == 0) {
            return;
        }
        // Only the tab named by lastTag is reset. This relies on lastTag always naming the single
        // tab that is drawn as selected.
        if (lastTag == 1) {
            tv_found.setTextColor(noColor);
            iv_found.setImageBitmap(bm_found_un);
        } else if (lastTag == 4) {
            tv_game.setTextColor(noColor);
            iv_game.setImageBitmap(bm_game_un);
        } else if (lastTag == 3) {
            tv_personal.setTextColor(noColor);
            iv_personal.setImageBitmap(bm_personal_un);
        }
        tv_home.setTextColor(onColor);
        iv_home.setImageBitmap(bm_home);
        lastTag = 0;

    }

    private void selectGame() {
        // Same pattern as selectHome, with game's tag 4 as the no-op case.
        if (lastTag == 4) {
            return;
        }
        if (lastTag == 1) {
            tv_found.setTextColor(noColor);
            iv_found.setImageBitmap(bm_found_un);
        } else if (lastTag == 0) {
            tv_home.setTextColor(noColor);
            iv_home.setImageBitmap(bm_home_un);
        } else if (lastTag == 3) {
            tv_personal.setTextColor(noColor);
            iv_personal.setImageBitmap(bm_personal_un);
        }
        tv_game.setTextColor(onColor);
        iv_game.setImageBitmap(bm_game);
        // Records 4 so the next selection knows to reset the game tab.
        lastTag = 4;
    }


    /**
     * With lastTag 0, home goes to noColor and bm_home_un, then found is highlighted and lastTag
     * becomes 1.
     */
    private void selectFound() {
        if (lastTag == 1) {
            return;
        }
        if (lastTag == 0) {
            tv_home.setTextColor(noColor);
            iv_home.setImageBitmap(bm_home_un);
        } else if (lastTag == 4) {
            tv_game.setTextColor(noColor);
            iv_game.setImageBitmap(bm_game_un);
        } else if (lastTag == 3) {
            tv_personal.setTextColor(noColor);
            iv_personal.setImageBitmap(bm_personal_un);
        }
        tv_found.setTextColor(onColor);
        iv_found.setImageBitmap(bm_found);
        lastTag = 1;
    }

    /**
     * Personal uses tag 3. Any of 0, 1 or 4 in lastTag has its tab reset first.
     */
    private void selectPersonal() {
        if (lastTag == 3) {
            return;
        }
        if (lastTag == 1) {
            tv_found.setTextColor(noColor);
            iv_found.setImageBitmap(bm_found_un);
        } else if (lastTag == 4) {
            tv_game.setTextColor(noColor);
            iv_game.setImageBitmap(bm_game_un);
        } else if (lastTag == 0) {
            tv_home.setTextColor(noColor);
            iv_home.setImageBitmap(bm_home_un);
        }
        tv_personal.setTextColor(onColor);
        iv_personal.setImageBitmap(bm_personal);
        lastTag = 3;

    }
}
