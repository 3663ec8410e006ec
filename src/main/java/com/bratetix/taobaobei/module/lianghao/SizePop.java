/*
 * A full-width drop-down that offers a choice of digit count. A click sends either null (for all)
 * or the digit count as a string to the listener, then closes the popup. The popup's dismiss event
 * is passed on to the listener as onDismiss, which the list fragment uses to clear its size-tab
 * highlight. The layout, view lookup, labels and click wiring are set through BasePopWindow hooks.
 */
package com.bratetix.taobaobei.module.lianghao;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BasePopWindow;

public class SizePop extends BasePopWindow implements PopupWindow.OnDismissListener {

    /**
     * May be null; every callback checks for it before calling.
     */
    private Listener listener;
    private TextView tv_all;
    private TextView tv_5;
    private TextView tv_6;
    private TextView tv_7;
    private TextView tv_8;

    public SizePop(Context context) {
        super(context);
    }


    @Override
    public void onSetAttr() {
        setWidth(1.0f);
    }

    @Override
    protected void onSetContentView() {
        setContentView(R.layout.pop_lianghaosize);
    }

    @Override
    protected void initViews() {
        // Each label is the digit count followed by one localized suffix, for example "5" plus the
        // suffix.
        String wei = getContext().getResources().getString(R.string.LiangHao_txt_7);
        tv_5.setText("5" + wei);
        tv_6.setText("6" + wei);
        tv_7.setText("7" + wei);
        tv_8.setText("8" + wei);
    }

    @Override
    protected void onFindView(View view) {
        tv_all = (TextView) view.findViewById(R.id.tv_all);
        tv_5 = (TextView) view.findViewById(R.id.tv_5);
        tv_6 = (TextView) view.findViewById(R.id.tv_6);
        tv_7 = (TextView) view.findViewById(R.id.tv_7);
        tv_8 = (TextView) view.findViewById(R.id.tv_8);
    }

    @Override
    protected void onSetListener() {

        tv_all.setOnClickListener(this);
        tv_5.setOnClickListener(this);
        tv_6.setOnClickListener(this);
        tv_7.setOnClickListener(this);
        tv_8.setOnClickListener(this);
        getPopupWindow().setOnDismissListener(this);
    }

    @Override
    public void onClick(View v) {
        // All sends null so the host drops the digit filter, while the other choices send their
        // digit count, "5" to "8".
        switch (v.getId()) {
            case R.id.tv_all:
                if (listener != null) {
                    listener.onSelected(null);
                }
                break;
            case R.id.tv_5:
                if (listener != null) {
                    listener.onSelected("5");
                }
                break;
            case R.id.tv_6:
                if (listener != null) {
                    listener.onSelected("6");
                }
                break;
            case R.id.tv_7:
                if (listener != null) {
                    listener.onSelected("7");
                }
                break;
            case R.id.tv_8:
                if (listener != null) {
                    listener.onSelected("8");
                }
                break;
        }
        // Closing after any click fires onDismiss below, so the listener gets onDismiss after
        // onSelected.
        dismiss();
    }

    @Override
    protected void afterOnCreate() {

    }


    /**
     * Should be set before the popup is shown; without one, clicks only close the popup.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss() {
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * onSelected delivers null or a digit count; onDismiss fires whenever the popup closes.
     */
    public interface Listener {
        void onSelected(String msg);

        void onDismiss();
    }
}
