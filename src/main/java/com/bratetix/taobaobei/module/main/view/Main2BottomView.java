/*
 * Draws a four-tab bottom bar and shows the selected tab by swapping each tab's icon between two
 * bitmaps and its label between two colors. The constructors inflate the bar's layout and cache
 * the views and colors. initViews loads the bitmaps and draws home as selected, which agrees with
 * lastTag starting at 0. select sends tags 0, 2, 5 and 3 to private methods. Each method reverts
 * only the tab recorded in lastTag, highlights its own tab, and then stores its own tag.
 * releaseViews recycles all eight bitmaps.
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

public class Main2BottomView extends RelativeLayout {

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
     * Tag of the highlighted tab, one of 0, 2, 5 or 3. It starts at 0 to match the home highlight
     * that initViews draws.
     */
    private int lastTag = 0;
    /**
     * Unselected label color, read once in init.
     */
    private int noColor;


    /**
     * Selected label color, read once in init.
     */
    private int onColor;

    /**
     * Loaded by initViews and nulled by releaseViews, with a selected and an unselected bitmap for
     * each tab.
     */
    private Bitmap bm_home;
    private Bitmap bm_home_un;
    private Bitmap bm_found;
    private Bitmap bm_found_un;
    /**
     * The shop fields hold the rank_on and rank_no drawables, and the found fields hold
     * wawashop_on and wawashop_no.
     */
    private Bitmap bm_shop;
    private Bitmap bm_shop_un;
    private Bitmap bm_personal;
    private Bitmap bm_personal_un;

    public Main2BottomView(Context context) {
        super(context);
        init();
    }

    public Main2BottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Main2BottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Main2BottomView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * All four constructors end here, so the views and colors are cached on every construction
     * path.
     */
    private void init() {
        // attachToRoot is false so the root gets layout params from this RelativeLayout without
        // being added twice; addView attaches it once.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_main2_bottom, this, false);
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
     * Call this before select, because the select methods hand these bitmap fields to the image
     * views and they are null until now. It draws home with bm_home and onColor and the other tabs
     * in their unselected state.
     */
    public void initViews() {
        bm_home = BitmapUtil.resToBitmap(getResources(), R.drawable.zhuawawa_on);
        bm_home_un = BitmapUtil.resToBitmap(getResources(), R.drawable.zhuawawa_no);
        bm_found = BitmapUtil.resToBitmap(getResources(), R.drawable.wawashop_on);
        bm_found_un = BitmapUtil.resToBitmap(getResources(), R.drawable.wawashop_no);
        bm_shop = BitmapUtil.resToBitmap(getResources(), R.drawable.rank_on);
        bm_shop_un = BitmapUtil.resToBitmap(getResources(), R.drawable.rank_no);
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
     * Each bitmap is recycled only if it is not recycled already, and then cleared, so calling
     * this more than once does nothing further. The image views keep referencing the recycled
     * bitmaps, so the bar must not be redrawn until initViews runs again.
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
     * Tags 0, 2, 5 and 3 select home, found, shop and personal. Any other value matches no case
     * and changes nothing. For example, with lastTag 0, select(5) calls selectShop, which sets
     * home to noColor and bm_home_un, sets shop to onColor and bm_shop, and stores 5.
     */
    public void select(int tag) {
        switch (tag) {
            case 0:
                selectHome();
                break;
            case 2:
                selectFound();
                break;
            case 5:
                selectShop();
                break;
            case 3:
                selectPersonal();
                break;
        }
    }

    private void selectHome() {
        // A repeat selection of the current tab returns before touching any view.
        if (lastTag == 0) {
            return;
        }
        // Only the tab in lastTag is reset, which depends on lastTag naming exactly the tab drawn
        // as selected.
        if (lastTag == 2) {
            tv_found.setTextColor(noColor);
            iv_found.setImageBitmap(bm_found_un);
        } else if (lastTag == 5) {
            tv_shop.setTextColor(noColor);
            iv_shop.setImageBitmap(bm_shop_un);
        } else if (lastTag == 3) {
            tv_personal.setTextColor(noColor);
            iv_personal.setImageBitmap(bm_personal_un);
        }
        tv_home.setTextColor(onColor);
        iv_home.setImageBitmap(bm_home);
        lastTag = 0;

    }

    /**
     * Shop's tag is 5, so an incoming 5 is the no-op case.
     */
    private void selectShop() {
        if (lastTag == 5) {
            return;
        }
        if (lastTag == 2) {
            tv_found.setTextColor(noColor);
            iv_found.setImageBitmap(bm_found_un);
        } else if (lastTag == 0) {
            tv_home.setTextColor(noColor);
            iv_home.setImageBitmap(bm_home_un);
        } else if (lastTag == 3) {
            tv_personal.setTextColor(noColor);
            iv_personal.setImageBitmap(bm_personal_un);
        }
        tv_shop.setTextColor(onColor);
        iv_shop.setImageBitmap(bm_shop);
        lastTag = 5;
    }


    /**
     * With lastTag 5, shop is reverted to noColor and bm_shop_un, found is highlighted, and
     * lastTag becomes 2.
     */
    private void selectFound() {
        if (lastTag == 2) {
            return;
        }
        if (lastTag == 0) {
            tv_home.setTextColor(noColor);
            iv_home.setImageBitmap(bm_home_un);
        } else if (lastTag == 5) {
            tv_shop.setTextColor(noColor);
            iv_shop.setImageBitmap(bm_shop_un);
        } else if (lastTag == 3) {
            tv_personal.setTextColor(noColor);
            iv_personal.setImageBitmap(bm_personal_un);
        }
        tv_found.setTextColor(onColor);
        iv_found.setImageBitmap(bm_found);
        lastTag = 2;
    }

    /**
     * Personal uses tag 3. Any previous 0, 2 or 5 has its tab reset before personal is
     * highlighted.
     */
    private void selectPersonal() {
        if (lastTag == 3) {
            return;
        }
        if (lastTag == 2) {
            tv_found.setTextColor(noColor);
            iv_found.setImageBitmap(bm_found_un);
        } else if (lastTag == 5) {
            tv_shop.setTextColor(noColor);
            iv_shop.setImageBitmap(bm_shop_un);
        } else if (lastTag == 0) {
            tv_home.setTextColor(noColor);
            iv_home.setImageBitmap(bm_home_un);
        }
        tv_personal.setTextColor(onColor);
        iv_personal.setImageBitmap(bm_personal);
        // Stores 3 so that the next call reverts the personal tab.
        lastTag = 3;

    }
}
