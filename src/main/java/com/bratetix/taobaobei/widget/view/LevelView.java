/*
 * Draws a level badge: a network image stretched over the whole view, with the level text laid
 * over it in white and pushed right. setSize fixes the badge's own layout params from one height,
 * so it works whether or not a parent has attached params yet. setLevel looks the level up through
 * App to choose the image and text, or hides the badge when the lookup returns null.
 */
package com.bratetix.taobaobei.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.UserLevel;
import com.bratetix.taobaobei.util.ImageUtil;

public class LevelView extends RelativeLayout {

    private ImageView iv_level;

    private TextView tv_level;
    private int defaultMaxTSize = 18;
    private int defaultMinTSize = 8;
    private int defaultHeight;

    public LevelView(Context context) {
        super(context);
        init();
    }

    public LevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        obtainStyledAttributes(context, attrs, 0, 0);
        init();
    }

    public LevelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        obtainStyledAttributes(context, attrs, defStyleAttr, 0);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LevelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        obtainStyledAttributes(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void obtainStyledAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ConstraintSet, defStyleAttr, 0);
        // Index 4 of the ConstraintSet styleable, read as pixels with a default of 0, is the
        // starting height.
        defaultHeight = a.getDimensionPixelSize(4, 0);
        a.recycle();
    }

    private void init() {

        iv_level = new ImageView(getContext());
        // Both children fill the view, and the image is added first so the text draws on top of
        // it.
        LayoutParams lpivlevel = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(iv_level, lpivlevel);

        tv_level = new TextView(getContext());
        LayoutParams lptvlevel = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(tv_level, lptvlevel);
        tv_level.setMaxLines(1);
        tv_level.setGravity(Gravity.CENTER);
        tv_level.setSingleLine(true);
        tv_level.setTextColor(Color.parseColor("#ffffff"));

        // setSize must run after tv_level is added, because it casts that child's params to
        // RelativeLayout.LayoutParams.
        setSize(defaultHeight);
    }

    public void setSize(int height) {
        defaultHeight = height;

        // Before the view has a parent there are no params, so plain ones are made here.
        // InfoView's addView then replaces them with its LinearLayout params, and later setSize
        // calls edit those in place, keeping their left margin.
        ViewGroup.LayoutParams lplevel = getLayoutParams();
        if (lplevel == null) {
            lplevel = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Width is about 2.357 times the height, and the text starts 45.45% of that width in. For
        // example, height 26 gives width 61, a margin of (int)(61.28*0.4545)=27 using the
        // unrounded width, and a text size of (int)16.9=16px.
        lplevel.width = (int) (height * 2.3571f);
        lplevel.height = height;
        setLayoutParams(lplevel);
        LayoutParams lptvlevel = (LayoutParams) tv_level.getLayoutParams();
        lptvlevel.leftMargin = (int) (height * 2.3571f * 0.4545f);
        tv_level.setLayoutParams(lptvlevel);

        defaultMaxTSize = (int) (height * 0.65f);
        tv_level.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultMaxTSize);
    }

    public void setLevel(String level) {
        UserLevel levelTable = App.getApp().getLevel(level);
        if (levelTable == null) {
            // INVISIBLE rather than GONE keeps the badge's space, so an unknown level leaves a gap
            // instead of shifting neighbours.
            setVisibility(INVISIBLE);
        } else {
            ImageUtil.showUrl(getContext(), iv_level, NetConfig.getImageUrl(levelTable.img));
            tv_level.setText(levelTable.level);
            setVisibility(VISIBLE);
        }
    }
}
