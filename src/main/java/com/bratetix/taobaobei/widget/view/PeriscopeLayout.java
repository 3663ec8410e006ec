package com.bratetix.taobaobei.widget.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bratetix.taobaobei.R;

import java.util.Random;

import lib.util.DisplayUtil;

/**
 * Floating hearts of the live room: each addHeart() pops a random heart up at the bottom centre,
 * lets it drift to the top along a random curve while it fades, then removes it.
 */
public class PeriscopeLayout extends RelativeLayout {

    private static final int[] HEARTS = {R.drawable.heart0, R.drawable.heart1, R.drawable.heart2,
            R.drawable.heart3, R.drawable.heart4, R.drawable.heart5, R.drawable.heart6,
            R.drawable.heart7, R.drawable.heart8};

    private final Random mRandom = new Random();
    private int mHeartSize;

    public PeriscopeLayout(Context context) {
        super(context);
        init();
    }

    public PeriscopeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PeriscopeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mHeartSize = DisplayUtil.dip2px(30, getContext());
    }

    /**
     * Does nothing before the layout has a size, since the path depends on it.
     */
    public void addHeart() {
        final int width = getWidth();
        final int height = getHeight();
        if (width <= mHeartSize || height <= mHeartSize) {
            return;
        }
        final ImageView heart = new ImageView(getContext());
        heart.setImageResource(HEARTS[mRandom.nextInt(HEARTS.length)]);
        LayoutParams lp = new LayoutParams(mHeartSize, mHeartSize);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        lp.addRule(CENTER_HORIZONTAL);
        addView(heart, lp);

        // Pops in: grows from a fifth of its size while becoming opaque.
        AnimatorSet enter = new AnimatorSet();
        enter.playTogether(ObjectAnimator.ofFloat(heart, View.ALPHA, 0.2f, 1f),
                ObjectAnimator.ofFloat(heart, View.SCALE_X, 0.2f, 1f),
                ObjectAnimator.ofFloat(heart, View.SCALE_Y, 0.2f, 1f));
        enter.setDuration(300);

        // Rises from the bottom centre to a random point on the top edge; the two control points
        // lie in the lower and the upper half, so the curve sways.
        PointF start = new PointF((width - mHeartSize) / 2f, height - mHeartSize);
        PointF end = new PointF(mRandom.nextInt(width - mHeartSize), 0);
        PointF c1 = new PointF(mRandom.nextInt(width - mHeartSize), height / 2f + mRandom.nextInt(height / 2));
        PointF c2 = new PointF(mRandom.nextInt(width - mHeartSize), mRandom.nextInt(height / 2));
        ValueAnimator rise = ValueAnimator.ofObject(new BezierEvaluator(c1, c2), start, end);
        rise.setInterpolator(new AccelerateDecelerateInterpolator());
        rise.setDuration(3000);
        rise.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                PointF p = (PointF) animation.getAnimatedValue();
                // The layout params place the heart at the bottom centre; translation moves it.
                heart.setTranslationX(p.x - (width - mHeartSize) / 2f);
                heart.setTranslationY(p.y - (height - mHeartSize));
                heart.setAlpha(1 - animation.getAnimatedFraction());
            }
        });

        AnimatorSet all = new AnimatorSet();
        all.playSequentially(enter, rise);
        all.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeView(heart);
            }
        });
        all.start();
    }

    /**
     * Cubic Bezier curve between the start and end values with two fixed control points.
     */
    private static class BezierEvaluator implements TypeEvaluator<PointF> {
        private final PointF c1;
        private final PointF c2;

        BezierEvaluator(PointF c1, PointF c2) {
            this.c1 = c1;
            this.c2 = c2;
        }

        @Override
        public PointF evaluate(float t, PointF p0, PointF p3) {
            float u = 1 - t;
            float x = u * u * u * p0.x + 3 * u * u * t * c1.x + 3 * u * t * t * c2.x + t * t * t * p3.x;
            float y = u * u * u * p0.y + 3 * u * u * t * c1.y + 3 * u * t * t * c2.y + t * t * t * p3.y;
            return new PointF(x, y);
        }
    }
}
