/*
 * Shows a user's nickname, a gender icon and a level badge in one horizontal row, built in code
 * rather than inflated. Each constructor that takes attributes reads a default height from them
 * before calling init. init then creates the three children and sizes them from that height.
 * setSize derives every child size from one height, and the remaining setters fill in or hide
 * content afterwards.
 */
package com.bratetix.taobaobei.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.util.ResBitmapCache;

import lib.util.DisplayUtil;

public class InfoView extends LinearLayout {
    private ImageView iv_gender;
    private LevelView levelView;
    private TextView tv_nick;

    private int defaultTColor;
    private int defaultTSize = 15;

    private int defaultMaxTWidth = 120;
    private int defaultHeight;

    public InfoView(Context context) {
        super(context);
        init();
    }

    public InfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        obtainStyledAttributes(context, attrs, 0, 0);
        init();
    }

    public InfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        obtainStyledAttributes(context, attrs, defStyleAttr, 0);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public InfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        obtainStyledAttributes(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Reads the dimension at index 4 of the ConstraintSet styleable into defaultHeight, falling
     * back to 0. The one-argument constructor skips this, so its height stays 0.
     */
    private void obtainStyledAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ConstraintSet, defStyleAttr, 0);
        defaultHeight = a.getDimensionPixelSize(4, 0);
        a.recycle();
    }

    private void init() {
        // A LinearLayout with no orientation set lays children out horizontally, so this centres
        // nick, gender icon and level badge vertically on one row.
        setGravity(Gravity.CENTER_VERTICAL);
        defaultTColor = getResources().getColor(R.color.common_txt_1);

        tv_nick = new TextView(getContext());
        ViewGroup.LayoutParams lpnick = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(tv_nick, lpnick);
        tv_nick.setMaxLines(1);
        tv_nick.setSingleLine(true);
        tv_nick.setGravity(Gravity.CENTER_VERTICAL);

        iv_gender = new ImageView(getContext());
        LayoutParams lpgender = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixels, not converted from dp.
        lpgender.leftMargin = 5;
        addView(iv_gender, lpgender);

        iv_gender.setScaleType(ImageView.ScaleType.FIT_XY);

        levelView = new LevelView(getContext());
        LayoutParams lplevel = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lplevel.leftMargin = 5;
        addView(levelView, lplevel);

        // With defaultHeight 0, the nick text size and the gender icon size become 0 until setSize
        // is called again with a real height.
        setSize(defaultHeight);
        setNickStyle(defaultMaxTWidth, defaultTColor);
    }

    /**
     * maxWidth is in dp and converted to pixels, so the default 120 becomes 360px at density 3.
     * Because the nick is single-line, longer nicks stay on one line within that width.
     */
    public void setNickStyle(int maxWidth, int color) {
        tv_nick.setMaxWidth(DisplayUtil.dip2px(maxWidth, getContext()));
        tv_nick.setTextColor(color);
    }

    /**
     * Height is in pixels, and text, icon and badge all use 65% of it. For example, 40 gives a
     * 26px font, a 26x26 gender icon, and a badge 26 high and (int)(26*2.3571)=61 wide through
     * LevelView.setSize.
     */
    public void setSize(int height) {
        tv_nick.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.65f);
        ViewGroup.LayoutParams lpgender = iv_gender.getLayoutParams();
        lpgender.width = (int) (height * 0.65f);
        lpgender.height = (int) (height * 0.65f);
        iv_gender.setLayoutParams(lpgender);
        levelView.setSize((int) (height * 0.65f));
    }

    public void setNickShadow() {
        tv_nick.setTextAppearance(getContext(), R.style.shadow);
    }

    public void setNick(String nick) {
        tv_nick.setText(nick);
    }


    /**
     * null hides the icon and frees its space. "1" picks the boy drawable, and any other non-null
     * value picks the girl drawable.
     */
    public void setGender(String gender) {
        if (gender == null) {
            iv_gender.setVisibility(GONE);
        } else {
            iv_gender.setVisibility(VISIBLE);
            if ("1".equals(gender)) {
                iv_gender.setImageBitmap(ResBitmapCache.get(R.drawable.boy));
            } else {
                iv_gender.setImageBitmap(ResBitmapCache.get(R.drawable.girl));
            }
        }
    }

    public void setLevel(String level) {
        levelView.setLevel(level);
    }

    /**
     * GONE removes the badge from the row, so the nick and gender icon close up.
     */
    public void setNeedLevel(boolean needLevel) {
        if (!needLevel) {
            levelView.setVisibility(GONE);
        } else {
            levelView.setVisibility(VISIBLE);
        }
    }
}
