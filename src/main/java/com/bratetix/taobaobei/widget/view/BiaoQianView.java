/*
 * Shows up to three text tags in a row, each with a randomly chosen background drawable and white
 * text. setSize derives tag height, spacing, padding and text size from one height, taken at
 * construction from a dimension attribute or passed in later. setYingXiang fills the tags from the
 * list's name fields, hides unused tags and hides the whole view for an empty list, while
 * find3Color supplies three different backgrounds on every call.
 */
package com.bratetix.taobaobei.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.pojo.home.YingXiang;

import java.util.ArrayList;
import java.util.Random;

public class BiaoQianView extends LinearLayout {
    private TextView tv_tag1;
    private TextView tv_tag2;
    private TextView tv_tag3;
    private int mTColor;
    /**
     * Taken from index 4 of the ConstraintSet styleable; it stays 0 for the one-argument
     * constructor, leaving the tags at zero height and text size until setSize is called.
     */
    private int defaultHeight;
    private int mTPadding;

    public BiaoQianView(Context context) {
        super(context);
        init();
    }

    public BiaoQianView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        obtainStyledAttributes(context, attrs, 0, 0);
        init();
    }

    public BiaoQianView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        obtainStyledAttributes(context, attrs, defStyleAttr, 0);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BiaoQianView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        obtainStyledAttributes(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void obtainStyledAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ConstraintSet, defStyleAttr, 0);
        defaultHeight = a.getDimensionPixelSize(4, 0);
        a.recycle();
    }

    private void init() {
        mTColor = Color.parseColor("#ffffff");
        setGravity(Gravity.CENTER_VERTICAL);
        // addView stores this same object on each tag, so all three share one set of params:
        // changing one tag's height or margin in setSize changes all three.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tv_tag1 = new TextView(getContext());
        addView(tv_tag1, layoutParams);
        tv_tag1.setTextColor(mTColor);
        tv_tag1.setGravity(Gravity.CENTER);
        tv_tag2 = new TextView(getContext());
        addView(tv_tag2, layoutParams);
        tv_tag2.setTextColor(mTColor);
        tv_tag2.setGravity(Gravity.CENTER);
        tv_tag3 = new TextView(getContext());
        addView(tv_tag3, layoutParams);
        tv_tag3.setTextColor(mTColor);
        tv_tag3.setGravity(Gravity.CENTER);
        setSize(defaultHeight);
    }

    public void setSize(int height) {
        // Everything scales with the height: for 40 px, the margin before each tag and its side
        // padding are 10 px, the tag is 28 px high and the text is 16 px.
        mTPadding = (int) (height * 0.25f);
        LayoutParams layoutParams1 = (LayoutParams) tv_tag1.getLayoutParams();
        layoutParams1.height = (int) (height * 0.7f);
        layoutParams1.leftMargin = mTPadding;
        LayoutParams layoutParams2 = (LayoutParams) tv_tag2.getLayoutParams();
        layoutParams2.height = (int) (height * 0.7f);
        layoutParams2.leftMargin = mTPadding;
        LayoutParams layoutParams3 = (LayoutParams) tv_tag3.getLayoutParams();
        layoutParams3.height = (int) (height * 0.7f);
        layoutParams3.leftMargin = mTPadding;
        tv_tag1.setPadding(mTPadding, 0, mTPadding, 0);
        tv_tag2.setPadding(mTPadding, 0, mTPadding, 0);
        tv_tag3.setPadding(mTPadding, 0, mTPadding, 0);
        tv_tag1.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.4f);
        tv_tag2.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.4f);
        tv_tag3.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.4f);
    }

    public void setYingXiang(ArrayList<YingXiang> yingxiangs) {
        // A null or empty list hides the view with INVISIBLE, so it still keeps its space in the
        // layout.
        if (yingxiangs == null || yingxiangs.size() == 0) {
            setVisibility(View.INVISIBLE);
            return;
        }
        // Colors are drawn afresh on each call, so showing the same list again can change the tag
        // backgrounds.
        int[] color = find3Color();
        int size = yingxiangs.size();
        if (size >= 1) {
            tv_tag1.setBackgroundResource(color[0]);
            tv_tag1.setVisibility(View.VISIBLE);
            tv_tag1.setText(yingxiangs.get(0).name);
        }
        // With one item both later tags are gone; with two, the size >= 3 branch hides only the
        // third; items past the third are ignored.
        if (size >= 2) {
            tv_tag2.setBackgroundResource(color[1]);
            tv_tag2.setVisibility(View.VISIBLE);
            tv_tag2.setText(yingxiangs.get(1).name);
        } else {
            tv_tag2.setVisibility(View.GONE);
            tv_tag3.setVisibility(View.GONE);
        }
        if (size >= 3) {
            tv_tag3.setBackgroundResource(color[2]);
            tv_tag3.setVisibility(View.VISIBLE);
            tv_tag3.setText(yingxiangs.get(2).name);
        } else {
            tv_tag3.setVisibility(View.GONE);
        }
        // Needed because an earlier empty list may have left the view invisible.
        setVisibility(View.VISIBLE);
    }

    private int[] find3Color() {
        // Thirteen background drawables to draw from.
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(R.drawable.shape_tag_1_on);
        colors.add(R.drawable.shape_tag_2_on);
        colors.add(R.drawable.shape_tag_3_on);
        colors.add(R.drawable.shape_tag_4_on);
        colors.add(R.drawable.shape_tag_5_on);
        colors.add(R.drawable.shape_tag_6_on);
        colors.add(R.drawable.shape_tag_7_on);
        colors.add(R.drawable.shape_tag_8_on);
        colors.add(R.drawable.shape_tag_9_on);
        colors.add(R.drawable.shape_tag_10_on);
        colors.add(R.drawable.shape_tag_11_on);
        colors.add(R.drawable.shape_tag_12_on);
        colors.add(R.drawable.shape_tag_13_on);
        Random random = new Random();
        // Each bound matches the list size after the earlier removals, 13, then 12, then 11, so
        // every remove index is valid and the three picks are distinct; for example 12, 0, 0
        // yields the 13th, the 1st and then the 2nd drawable.
        int position1 = random.nextInt(13);
        int position2 = random.nextInt(12);
        int position3 = random.nextInt(11);
        int[] result = new int[]{colors.remove(position1), colors.remove(position2), colors.remove(position3)};
        return result;
    }
}
