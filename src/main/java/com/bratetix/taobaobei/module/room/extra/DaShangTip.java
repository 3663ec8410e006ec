/*
 * Dialog showing a gift image and its price followed by the configured balance_name, with a
 * confirm button and a close button. setInfo stores the gift id, image and price. If the views
 * already exist it fills them at once; otherwise afterOnCreate fills them from the stored fields.
 * Confirm passes the stored id to Listener.onConfirm and dismisses, while close only dismisses;
 * all sizes scale from a design width of 225 units to 70% of the screen width.
 */
package com.bratetix.taobaobei.module.room.extra;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseDialog;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.util.ImageUtil;

import lib.util.DisplayUtil;

public class DaShangTip extends BaseDialog {

    private TextView tv_price;
    private ImageView iv_gift;
    private View iv_close;
    private ImageView iv_ok;

    /**
     * Filled only by setInfo; read when the views are populated and when confirm is pressed.
     */
    private String price;
    private String img;
    private String id;

    private Listener listener;

    public DaShangTip(@NonNull Context context) {
        super(context);
    }

    public DaShangTip(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected DaShangTip(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_dashang);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        ImageUtil.showUrl(getActivity(), iv_gift, NetConfig.getImageUrl(img));
        tv_price.setText(price + App.getApp().getAppConfig().balance_name);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_close = findViewById(R.id.iv_close);
        iv_ok = findViewById(R.id.iv_ok);
        iv_gift = findViewById(R.id.iv_gift);
        tv_price = findViewById(R.id.tv_price);

    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        float ws = 0.7f;
        float w = DisplayUtil.getDisplayMetrics(getContext()).widthPixels * ws;
        // Height follows a fixed width-to-height ratio of 0.7373: on a 1080×1920 screen, w is 756
        // px, h about 1025 px and hs about 0.53.
        float h = w / 0.7373f;
        float hs = h / DisplayUtil.getScreenHeight(getContext());
        initWindow(ws, hs, Gravity.CENTER);

        // Scale from 225 design units to real pixels: with w at 756, s is 3.36, so the close icon
        // becomes 100 px square and the ok button 504 by 110 px after int truncation.
        float s = w / 225f;

        iv_close.getLayoutParams().width = (int) (30 * s);
        iv_close.getLayoutParams().height = (int) (30 * s);

        iv_ok.getLayoutParams().width = (int) (150 * s);
        iv_ok.getLayoutParams().height = (int) (33 * s);

        iv_gift.getLayoutParams().width = (int) (60 * s);
        iv_gift.getLayoutParams().height = (int) (60 * s);

        // Pixel units keep the text on the same scale as the images instead of following the
        // user's font setting.
        tv_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * s);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_close.setOnClickListener(this);
        iv_ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Unlike the other dialogs here, base onClick is not called before the switch.
        switch (v.getId()) {
            case R.id.iv_ok:
                if (listener != null) {
                    // id is whatever the last setInfo call supplied.
                    listener.onConfirm(id);
                }
                dismiss();
                break;
            case R.id.iv_close:

                dismiss();
                break;
        }
    }

    public void setInfo(String giftid, String giftimg, String giftprice) {
        this.price = giftprice;
        this.img = giftimg;
        this.id = giftid;
        // iv_gift is still null before onFindView runs; in that case the stored values wait for
        // afterOnCreate.
        if (iv_gift != null) {
            ImageUtil.showUrl(getActivity(), iv_gift, NetConfig.getImageUrl(img));
            tv_price.setText(price + App.getApp().getAppConfig().balance_name);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A class with an empty onConfirm rather than an interface, so callers override it and the
     * default does nothing.
     */
    public static class Listener {

        public void onConfirm(String id) {

        }
    }
}
