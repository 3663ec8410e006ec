/*
 * Places clickable ad images over its area, each sized and positioned as fractions of the screen,
 * and a tap on one opens WebActivity with that ad's address and img. showAdv rebuilds all children
 * from the list it receives and keeps that list in mRoomAdvs.
 */
package com.bratetix.taobaobei.widget.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bratetix.taobaobei.pojo.room.RoomAdv;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.widget.activity.WebActivity;

import java.util.ArrayList;

import lib.util.DisplayUtil;

public class FloatAdvFL extends FrameLayout {

    private ArrayList<RoomAdv> mRoomAdvs;

    public FloatAdvFL(@NonNull Context context) {
        super(context);
    }

    public FloatAdvFL(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatAdvFL(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public FloatAdvFL(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void showAdv(ArrayList<RoomAdv> advs) {
        mRoomAdvs = advs;
        // Removing first makes each call replace the earlier ads, and a null or empty list then
        // leaves the layout empty.
        removeAllViews();
        int scw = DisplayUtil.getDisplayMetrics(getContext()).widthPixels;
        int sch = DisplayUtil.getScreenHeight(getContext());
        if (mRoomAdvs == null || mRoomAdvs.size() == 0) {
            return;
        }
        for (final RoomAdv adv : mRoomAdvs) {
            String img_w_scale = adv.img_w_scale;
            String uimgh = adv.uimgh;
            // img_w_scale is a fraction of screen width and uimgh is the width/height ratio. For a
            // 1080px screen, 0.25 and 1.5 give 270x180. An ad with a missing or non-numeric value
            // is skipped, and the later ads are still added.
            float wsc, wh, xf, yf;
            try {
                wsc = Float.valueOf(img_w_scale);
                wh = Float.valueOf(uimgh);
                xf = Float.valueOf(adv.x);
                yf = Float.valueOf(adv.y);
            } catch (NumberFormatException | NullPointerException e) {
                continue;
            }
            int w = (int) (scw * wsc);
            int h = (int) (w / wh);
            ImageView imageView = new ImageView(getContext());
            // Plain params carry no gravity, so each image starts at the top-left and the
            // translations below alone set its place.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(w, h);
            addView(imageView, lp);
            ImageUtil.showUrl(getContext(), imageView, adv.img);
            // The listener captures this loop's adv, so each image opens its own address.
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("url", adv.address);
                    intent.putExtra("sharepic", adv.img);
                    WebActivity.startFrom(getContext(), intent);
                }
            });
            // x and y are fractions of screen width and height, pulled back so the image ends at
            // the screen edge: on a 1080 px screen, x 0.9 with a 270 px wide image gives 972,
            // which 810 replaces.
            float trx = xf * scw;
            float trsy = yf * sch;
            if (w + trx > scw) {
                trx = scw - w;
            }
            if (h + trsy > sch) {
                trsy = sch - h;
            }
            imageView.setTranslationX(trx);
            imageView.setTranslationY(trsy);
        }
    }
}
