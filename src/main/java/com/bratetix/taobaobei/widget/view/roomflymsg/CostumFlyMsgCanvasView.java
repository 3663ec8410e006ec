/*
 * Turns a FlyMsgItem and its background bitmap into a fixed-size view. setMsgInfo does all the
 * layout work: it fills a colour per character, measures the text against the background to get
 * mWidth and mHeight, and starts the avatar load. onMeasure only reports that stored size, and
 * onDraw paints three layers in order: the background cells, the clipped avatar, then the text in
 * colour runs. setMsgInfo must run before anything is drawn. The avatar arrives later through
 * Glide and triggers its own redraw.
 */
package com.bratetix.taobaobei.widget.view.roomflymsg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Draws one custom fly message: the background image stretched as a nine-patch around the text,
 * the sender's round avatar and the text with its coloured ranges. All sizes of the item are in
 * pixels of the background image, which is drawn at xhdpi scale (one image pixel = density / 2).
 */
public class CostumFlyMsgCanvasView extends View {

    private FlyMsgItem mItem;
    private Bitmap mBg;
    private Bitmap mAvatar;
    /**
     * Multiplier from image pixels to screen pixels, e.g. density 3 gives 1.5, so a 40-pixel inset
     * draws as 60 px.
     */
    private float mScale;
    private int mWidth;
    private int mHeight;
    /**
     * One colour per character of mItem.msg; onDraw indexes it by character position, so it is
     * rebuilt together with mItem in setMsgInfo.
     */
    private int[] mCharColors;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public CostumFlyMsgCanvasView(Context context) {
        super(context);
        mScale = getResources().getDisplayMetrics().density / 2f;
    }

    /**
     * Lays out the message for the given background; the size is known right after this call.
     */
    public void setMsgInfo(FlyMsgItem item, Bitmap bg) {
        mItem = item;
        mBg = bg;
        String msg = item.msg == null ? "" : item.msg;
        // A missing size means 28 image pixels, which is 42 px at density 3.
        mPaint.setTextSize(px(item.txtsize == null ? 28f : item.txtsize));
        int defColor = parseColor(item.txtcolor, Color.WHITE);
        mCharColors = new int[msg.length()];
        for (int i = 0; i < mCharColors.length; i++) {
            mCharColors[i] = defColor;
        }
        if (item.colors != null) {
            for (MColor c : item.colors) {
                int color = parseColor(c.color, defColor);
                // Ranges are clipped to the text: a null start means 0 and a null end means the
                // last character. A range with start >= end colours nothing, and a later entry
                // overwrites an earlier one where they overlap.
                int start = c.start == null ? 0 : Math.max(0, c.start);
                int end = c.end == null ? mCharColors.length : Math.min(mCharColors.length, c.end);
                for (int i = start; i < end; i++) {
                    mCharColors[i] = color;
                }
            }
        }
        float textWidth = mPaint.measureText(msg);
        int bgWidth = bg == null ? 0 : bg.getWidth();
        int bgHeight = bg == null ? 0 : bg.getHeight();
        // Example at scale 1: a 200-wide background, paddings 60 and 20 and text measuring 150
        // give max(200, 230) = 230.
        mWidth = (int) Math.max(px(bgWidth), px(val(item.paddingleft)) + textWidth + px(val(item.paddingright)));
        // Only the top padding and one line spacing are added, so there is no bottom padding.
        mHeight = (int) Math.max(px(bgHeight), px(val(item.paddingtop)) + mPaint.getFontSpacing());
        loadAvatar();
        // The parent must measure again, because onMeasure returns the new mWidth and mHeight.
        requestLayout();
        invalidate();
    }

    /**
     * Available before layout; it stays 0 until setMsgInfo has run.
     */
    public int getMyHeight() {
        return mHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, so the view is 0 by 0 until setMsgInfo.
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mItem == null) {
            return;
        }
        // The paint still holds the colour of the last text run, and drawBitmap applies the
        // paint's alpha, so it is reset to opaque before any bitmap is drawn.
        mPaint.setColor(Color.WHITE);
        if (mBg != null && !mBg.isRecycled()) {
            drawNinePatch(canvas);
        }
        int size = (int) px(val(mItem.avatarsize));
        if (mAvatar != null && size > 0) {
            float left = px(val(mItem.avatar_marleft));
            float top = px(val(mItem.avatar_martop));
            Path clip = new Path();
            clip.addCircle(left + size / 2f, top + size / 2f, size / 2f, Path.Direction.CW);
            // The save and restore keep the circular clip limited to the avatar, so the text is
            // not clipped by it.
            canvas.save();
            canvas.clipPath(clip);
            canvas.drawBitmap(mAvatar, null, new RectF(left, top, left + size, top + size), mPaint);
            canvas.restore();
        }
        String msg = mItem.msg == null ? "" : mItem.msg;
        float x = px(val(mItem.paddingleft));
        // ascent() is negative, so subtracting it places the top of the text at paddingtop.
        float y = px(val(mItem.paddingtop)) - mPaint.ascent();
        int start = 0;
        // Draws each run of characters that share one colour.
        while (start < msg.length()) {
            int end = start + 1;
            // Extends the run while the colour stays the same; colours W W R R W give three
            // drawText calls.
            while (end < msg.length() && mCharColors[end] == mCharColors[start]) {
                end++;
            }
            mPaint.setColor(mCharColors[start]);
            canvas.drawText(msg, start, end, x, y, mPaint);
            // Each run starts where the previous one ended.
            x += mPaint.measureText(msg, start, end);
            start = end;
        }
    }

    /**
     * The corners keep their size, the edges stretch along one axis and the centre along both.
     */
    private void drawNinePatch(Canvas canvas) {
        int bw = mBg.getWidth();
        int bh = mBg.getHeight();
        // Each inset is clamped to half the image, so left plus right never exceeds the width; nl
        // 70 on a 100-wide image becomes 50.
        int l = clamp(val(mItem.nl), bw / 2);
        int r = clamp(val(mItem.nr), bw / 2);
        int t = clamp(val(mItem.nt), bh / 2);
        int b = clamp(val(mItem.nb), bh / 2);
        int[] sx = {0, l, bw - r, bw};
        int[] sy = {0, t, bh - b, bh};
        float[] dx = {0, px(l), mWidth - px(r), mWidth};
        float[] dy = {0, px(t), mHeight - px(b), mHeight};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Skips zero-size cells, such as an inset of 0 or two insets that meet in the
                // middle.
                if (sx[i + 1] > sx[i] && sy[j + 1] > sy[j]) {
                    canvas.drawBitmap(mBg, new Rect(sx[i], sy[j], sx[i + 1], sy[j + 1]),
                            new RectF(dx[i], dy[j], dx[i + 1], dy[j + 1]), mPaint);
                }
            }
        }
    }

    private void loadAvatar() {
        int size = (int) px(val(mItem.avatarsize));
        if (TextUtils.isEmpty(mItem.avatar) || size <= 0) {
            return;
        }
        try {
            // Glide decodes the image at size by size. onResourceReady stores it and redraws, so
            // the first frames are drawn without the avatar.
            Glide.with(getContext()).load(mItem.avatar).asBitmap().into(new SimpleTarget<Bitmap>(size, size) {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    mAvatar = resource;
                    invalidate();
                }
            });
        } catch (Exception e) {
        }
    }

    private float px(float imagePx) {
        return imagePx * mScale;
    }

    /**
     * A null field counts as 0.
     */
    private static int val(Integer i) {
        return i == null ? 0 : i;
    }

    private static int clamp(int v, int max) {
        return v < 0 ? 0 : Math.min(v, max);
    }

    /**
     * Accepts "#RRGGBB", "RRGGBB" and the other forms Color.parseColor reads; anything else gives
     * the fallback.
     */
    private static int parseColor(String color, int fallback) {
        if (TextUtils.isEmpty(color)) {
            return fallback;
        }
        try {
            // A "#" is added when missing, so a colour name such as "red" becomes "#red", fails to
            // parse and gives the fallback.
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
