/*
 * Shows a round-framed avatar image filling the view, with a small badge image pinned to its
 * bottom-right corner and hidden until a badge is set. The size comes from two dimension
 * attributes read at construction or from a later setSize call, which scales the badge to a third
 * of the avatar with an upper bound. The badge can be driven by a URL, a numeric level, a level
 * string or an expiry time, and the string and time forms both end in setVipLevel(int).
 */
package com.bratetix.taobaobei.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.util.ResBitmapCache;

import lib.shapeview.xfer.XfermodeImageView;
import lib.util.DateUtil;
import lib.util.DisplayUtil;

public class AvatarView extends RelativeLayout {
    private XfermodeImageView iv_avatar;
    private ImageView iv_vip;
    /**
     * Read from the styled attributes before init runs, so init's setSize call can use them; both
     * stay 0 for the one-argument constructor.
     */
    private int defaultWidth;
    private int defaultHeight;

    public AvatarView(Context context) {
        super(context);
        init();
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        obtainStyledAttributes(context, attrs, 0, 0);
        init();
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        obtainStyledAttributes(context, attrs, defStyleAttr, 0);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        obtainStyledAttributes(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void obtainStyledAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Indexes 3 and 4 of the ConstraintSet styleable are taken as width and height, each 0
        // when the attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ConstraintSet, defStyleAttr, 0);
        defaultWidth = a.getDimensionPixelSize(3, 0);
        defaultHeight = a.getDimensionPixelSize(4, 0);
        a.recycle();
    }

    private void init() {
        iv_avatar = new XfermodeImageView(getContext());
        LayoutParams lpavatar = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(iv_avatar, lpavatar);
        iv_avatar.setBackgroundResource(R.drawable.default_shape_round);

        iv_vip = new ImageView(getContext());
        // This 20x20 size is replaced by setSize at the end of init.
        LayoutParams lpvip = new LayoutParams(20, 20);
        lpvip.addRule(ALIGN_PARENT_BOTTOM);
        lpvip.addRule(ALIGN_PARENT_RIGHT);
        addView(iv_vip, lpvip);
        iv_vip.setVisibility(INVISIBLE);
        // Must run after both children are added, since setSize reads and edits their layout
        // params.
        setSize(defaultWidth, defaultHeight);
    }

    public void setSize(int w, int h) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // During construction no layout params are attached yet, so new ones are made to hold the
        // size.
        if (lp == null) {
            lp = new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        lp.width = w;
        lp.height = h;
        setLayoutParams(lp);

        ViewGroup.LayoutParams lpavatar = iv_avatar.getLayoutParams();
        lpavatar.width = w;
        lpavatar.height = h;
        iv_avatar.setLayoutParams(lpavatar);

        ViewGroup.LayoutParams lpvip = iv_vip.getLayoutParams();
        // The badge is a third of the avatar in each direction, capped at the pixel value
        // DisplayUtil.dip2px returns for 18; a 60x45 avatar gives a 20x15 badge whenever the cap
        // is larger than that.
        lpvip.width = w / 3;
        lpvip.height = h / 3;
        int maxvipSize = DisplayUtil.dip2px(18, getContext());
        if (lpvip.width > maxvipSize) {
            lpvip.width = maxvipSize;
        }
        if (lpvip.height > maxvipSize) {
            lpvip.height = maxvipSize;
        }
        iv_vip.setLayoutParams(lpvip);
    }

    public void setAvatarUrl(String url) {
        ImageUtil.showUrl(getContext(), iv_avatar, url);
    }

    public void setVipUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            iv_vip.setVisibility(View.INVISIBLE);
        } else {
            iv_vip.setVisibility(View.VISIBLE);
            ImageUtil.showUrl(getContext(), iv_vip, url);
        }
    }

    /**
     * Levels 1 to 3 each pick their own image, any level above 3 reuses the level 1 image, and 0
     * or below hides the badge.
     */
    public void setVipLevel(int level) {
        if (level <= 0) {
            iv_vip.setVisibility(View.INVISIBLE);
        } else {
            iv_vip.setVisibility(View.VISIBLE);
            if (level == 1) {
                iv_vip.setImageBitmap(ResBitmapCache.get(R.drawable.vip1));
            } else if (level == 2) {
                iv_vip.setImageBitmap(ResBitmapCache.get(R.drawable.vip2));
            } else if (level == 3) {
                iv_vip.setImageBitmap(ResBitmapCache.get(R.drawable.vip3));
            } else {
                iv_vip.setImageBitmap(ResBitmapCache.get(R.drawable.vip1));
            }
        }
    }

    /**
     * A null or non-numeric string hides the badge by passing level -1.
     */
    public void setVipLevel(String level) {
        try {
            int levelNum = Integer.valueOf(level);
            setVipLevel(levelNum);
        } catch (NumberFormatException e) {
            setVipLevel(-1);
        }
    }

    /**
     * The time is compared with DateUtil.getCurrentMS() divided by 1000: a value later than now
     * shows the level 1 badge, while a past, zero, negative or unparsable value hides it.
     */
    public void setVipTime(String time) {
        try {
            long viptime = Long.valueOf(time);
            if (viptime > 0) {
                long current = DateUtil.getCurrentMS() / 1000;
                if (current < viptime) {
                    setVipLevel(1);
                } else {
                    setVipLevel(0);
                }
            } else {
                setVipLevel(0);
            }
        } catch (NumberFormatException e) {
            setVipLevel(0);
        }
    }
}
