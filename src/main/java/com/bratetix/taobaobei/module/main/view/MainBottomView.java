/*
 * Bottom navigation bar with four tabs, each an icon and a label that switch between a selected
 * and an unselected look. Construction inflates the layout and caches its views and the two label
 * colors; initViews then decodes the eight icon bitmaps and paints the first tab as selected, and
 * releaseViews recycles those bitmaps and drops them. select maps a MainTag constant to one of
 * four private methods. Each resets only the tab named by lastTag, highlights its own tab and
 * records it, so one tab stays lit. initViews must run before select, since the select methods
 * pass the stored bitmaps straight to the image views.
 */
package com.bratetix.taobaobei.module.main.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.Nullable;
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

public class MainBottomView extends RelativeLayout {

    private LinearLayout homeLL;
    private LinearLayout foundLL;
    private LinearLayout shopLL;
    private LinearLayout personalLL;
    private ImageView iv_plus;
    private ImageView iv_home;
    private ImageView iv_found;
    private ImageView iv_shop;
    private ImageView iv_personal;
    private TextView tv_home;
    private TextView tv_found;
    private TextView tv_shop;
    private TextView tv_personal;

    /**
     * Selected icon (no suffix) and unselected icon (_un) for each tab; these are null until
     * initViews runs and null again after releaseViews.
     */
    private Bitmap bm_home;
    private Bitmap bm_home_un;
    private Bitmap bm_found;
    private Bitmap bm_found_un;
    private Bitmap bm_shop;
    private Bitmap bm_shop_un;
    private Bitmap bm_personal;
    private Bitmap bm_personal_un;

    /**
     * Label colors for unselected and selected tabs, resolved once in init and reused by every tab
     * change.
     */
    private int noColor;
    private int onColor;

    /**
     * Tag of the highlighted tab; it starts at 0, which equals MainTag.HOME, matching the state
     * that initViews paints.
     */
    private int lastTag = 0;

    public MainBottomView(Context context) {
        super(context);
        // Every constructor ends in init, so the view is set up the same way whether it is built
        // in code or inflated from XML.
        init();
    }

    public MainBottomView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MainBottomView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The four-argument RelativeLayout constructor exists only from Lollipop on, hence the API
     * requirement.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public MainBottomView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // The parent is passed so the root's layout params are resolved against this
        // RelativeLayout, but attachToRoot is false, so the root is added explicitly as this
        // view's child.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_main_bottom, this, false);
        addView(view);
        homeLL = (LinearLayout) view.findViewById(R.id.homeLL);
        foundLL = (LinearLayout) view.findViewById(R.id.foundLL);
        shopLL = (LinearLayout) view.findViewById(R.id.shopLL);
        personalLL = (LinearLayout) view.findViewById(R.id.personalLL);
        iv_plus = (ImageView) view.findViewById(R.id.iv_plus);
        iv_home = (ImageView) view.findViewById(R.id.iv_home);
        iv_found = (ImageView) view.findViewById(R.id.iv_found);
        iv_shop = (ImageView) view.findViewById(R.id.iv_shop);
        iv_personal = (ImageView) view.findViewById(R.id.iv_personal);
        tv_home = (TextView) view.findViewById(R.id.tv_home);
        tv_found = (TextView) view.findViewById(R.id.tv_found);
        tv_shop = (TextView) view.findViewById(R.id.tv_shop);
        tv_personal = (TextView) view.findViewById(R.id.tv_personal);
        noColor = getResources().getColor(R.color.main_bottom_txt_no);
        onColor = getResources().getColor(R.color.main_bottom_txt_on);
    }

    /**
     * Decodes all eight icons and paints home as selected and the other three as unselected, which
     * agrees with the initial lastTag of HOME.
     */
    public void initViews() {
        bm_home = BitmapUtil.resToBitmap(getResources(), R.drawable.live);
        bm_home_un = BitmapUtil.resToBitmap(getResources(), R.drawable.live_un);
        bm_found = BitmapUtil.resToBitmap(getResources(), R.drawable.find);
        bm_found_un = BitmapUtil.resToBitmap(getResources(), R.drawable.find_un);
        bm_shop = BitmapUtil.resToBitmap(getResources(), R.drawable.shop);
        bm_shop_un = BitmapUtil.resToBitmap(getResources(), R.drawable.shop_un);
        bm_personal = BitmapUtil.resToBitmap(getResources(), R.drawable.mine);
        bm_personal_un = BitmapUtil.resToBitmap(getResources(), R.drawable.mine_un);

        iv_home.setImageBitmap(bm_home);
        iv_found.setImageBitmap(bm_found_un);
        iv_shop.setImageBitmap(bm_shop_un);
        iv_personal.setImageBitmap(bm_personal_un);

        tv_home.setTextColor(onColor);
        tv_found.setTextColor(noColor);
        tv_shop.setTextColor(noColor);
        tv_personal.setTextColor(noColor);
    }

    /**
     * Each bitmap is recycled only if it is not already recycled, then its field is set to null,
     * so a second call finds nothing to do. Drawing a recycled bitmap throws, so this belongs
     * where the bar is no longer shown.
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
        if (bm_shop != null) {
            if (!bm_shop.isRecycled()) {
                bm_shop.recycle();
            }
            bm_shop = null;
        }
        if (bm_shop_un != null) {
            if (!bm_shop_un.isRecycled()) {
                bm_shop_un.recycle();
            }
            bm_shop_un = null;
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
     * Tags that match no case, such as MainTag.GAME or MainTag.RANK, leave the bar unchanged.
     */
    public void select(int tag) {
        switch (tag) {
            case MainTag.HOME:
                selectHome();
                break;
            case MainTag.FOUND:
                selectFound();
                break;
            case MainTag.SHOP:
                selectShop();
                break;
            case MainTag.PERSONAL:
                selectPersonal();
                break;
        }

    }

    /**
     * Returns early if home is already lit; otherwise it unlights the tab named by lastTag, then
     * lights home. Example: lastTag 2 (SHOP) gives shop bm_shop_un and noColor, gives home bm_home
     * and onColor, and stores 0.
     */
    private void selectHome() {
        if (lastTag == MainTag.HOME) {
            return;
        }
        if (lastTag == MainTag.FOUND) {
            tv_found.setTextColor(noColor);
            iv_found.setImageBitmap(bm_found_un);
        } else if (lastTag == MainTag.SHOP) {
            tv_shop.setTextColor(noColor);
            iv_shop.setImageBitmap(bm_shop_un);
        } else if (lastTag == MainTag.PERSONAL) {
            tv_personal.setTextColor(noColor);
            iv_personal.setImageBitmap(bm_personal_un);
        }

        tv_home.setTextColor(onColor);
        iv_home.setImageBitmap(bm_home);

        // Set last, so that the next select knows which tab to reset.
        lastTag = MainTag.HOME;
    }

    /**
     * Same pattern as selectHome: the previous tab (found, home or personal) is reset, then shop
     * is lit and recorded.
     */
    private void selectShop() {
        if (lastTag == MainTag.SHOP) {
            return;
        }
        if (lastTag == MainTag.FOUND) {
            tv_found.setTextColor(noColor);
            iv_found.setImageBitmap(bm_found_un);
        } else if (lastTag == MainTag.HOME) {
            tv_home.setTextColor(noColor);
            iv_home.setImageBitmap(bm_home_un);
        } else if (lastTag == MainTag.PERSONAL) {
            tv_personal.setTextColor(noColor);
            iv_personal.setImageBitmap(bm_personal_un);
        }

        tv_shop.setTextColor(onColor);
        iv_shop.setImageBitmap(bm_shop);

        lastTag = MainTag.SHOP;
    }

    /**
     * The previous tab among home, shop and personal is reset before found is lit; a repeat
     * selection of found returns at once.
     */
    private void selectFound() {
        if (lastTag == MainTag.FOUND) {
            return;
        }
        if (lastTag == MainTag.HOME) {
            tv_home.setTextColor(noColor);
            iv_home.setImageBitmap(bm_home_un);
        } else if (lastTag == MainTag.SHOP) {
            tv_shop.setTextColor(noColor);
            iv_shop.setImageBitmap(bm_shop_un);
        } else if (lastTag == MainTag.PERSONAL) {
            tv_personal.setTextColor(noColor);
            iv_personal.setImageBitmap(bm_personal_un);
        }

        tv_found.setTextColor(onColor);
        iv_found.setImageBitmap(bm_found);

        lastTag = MainTag.FOUND;
    }

    /**
     * Resets whichever of found, shop or home was lit, then marks personal as the current tab.
     */
    private void selectPersonal() {
        if (lastTag == MainTag.PERSONAL) {
            return;
        }
        if (lastTag == MainTag.FOUND) {
            tv_found.setTextColor(noColor);
            iv_found.setImageBitmap(bm_found_un);
        } else if (lastTag == MainTag.SHOP) {
            tv_shop.setTextColor(noColor);
            iv_shop.setImageBitmap(bm_shop_un);
        } else if (lastTag == MainTag.HOME) {
            tv_home.setTextColor(noColor);
            iv_home.setImageBitmap(bm_home_un);
        }

        tv_personal.setTextColor(onColor);
        iv_personal.setImageBitmap(bm_personal);

        lastTag = MainTag.PERSONAL;
    }


}
