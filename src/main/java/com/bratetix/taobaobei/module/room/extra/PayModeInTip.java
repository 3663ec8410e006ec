/*
 * Confirmation dialog with a tip message and two buttons, which back press and outside touches
 * cannot dismiss. Confirm calls the listener's onEnter, cancel calls onExit, and either then
 * closes the dialog. The tip can be set before or after the views exist: setTip stores it in mTip
 * and writes it at once if tv_tip is bound, while afterOnCreate applies any stored text later.
 */
package com.bratetix.taobaobei.module.room.extra;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseDialog;

public class PayModeInTip extends BaseDialog {

    private TextView tv_cancel;
    private TextView tv_confirm;
    private TextView tv_tip;
    /**
     * Holds the tip until tv_tip exists; null means the layout's own text is kept.
     */
    private String mTip;

    private Listener listener;

    public PayModeInTip(@NonNull Context context) {
        super(context);
    }

    public PayModeInTip(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected PayModeInTip(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_paymode_intip);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Applies a tip set before creation; this needs tv_tip to have been found by onFindView
        // already.
        if (mTip != null) {
            tv_tip.setText(mTip);
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_tip = (TextView) findViewById(R.id.tv_tip);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        initWindow(0.85f, 0, Gravity.CENTER);
        setCanceledOnTouchOutside(false);
        // With both flags off, only the two buttons can close the dialog.
        setCancelable(false);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_cancel.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_confirm:
                if (listener != null) {
                    // The listener runs before cancel, and the dialog closes even when no listener
                    // is set.
                    listener.onEnter();
                }
                cancel();
                break;
            case R.id.tv_cancel:
                if (listener != null) {
                    listener.onExit();
                }
                cancel();
                break;
        }
    }

    public void setTip(String tip) {
        mTip = tip;
        if (tv_tip != null) {
            tv_tip.setText(mTip);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onEnter();

        void onExit();
    }
}
