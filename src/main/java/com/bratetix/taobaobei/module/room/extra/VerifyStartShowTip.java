/*
 * Asks a not-yet-verified user for a yes-or-no answer through BaseDialog's hooks. Layout, view
 * lookup, window setup and listener wiring each sit in their own override, and afterOnCreate is
 * left empty. Both buttons are routed through onClick, and the caller learns the outcome only
 * through the Listener passed to setListener.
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

/**
 * Tells a user who is not verified that a show needs identity verification. tv_confirm reports
 * onConfirm and closes; every way of closing, confirm included, reports onDismiss.
 */
public class VerifyStartShowTip extends BaseDialog {

    private TextView tv_cancel;
    private TextView tv_confirm;
    /**
     * May stay null. Each callback checks it at call time, so setListener can be called at any
     * point before the dialog closes.
     */
    private Listener listener;

    public VerifyStartShowTip(@NonNull Context context) {
        super(context);
    }

    public VerifyStartShowTip(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected VerifyStartShowTip(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_verify_startshow);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        initWindow(0.85f, 0, Gravity.CENTER);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_cancel.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
        // Set on the dialog rather than in onClick so that closing by the back key or an outside
        // touch also reaches Listener.onDismiss. A Dialog keeps only one dismiss listener, so a
        // later setOnDismissListener call from outside would replace this one.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // onConfirm runs before dismiss, so on confirm the caller sees onConfirm first and
            // onDismiss after it.
            case R.id.tv_confirm:
                if (listener != null) {
                    listener.onConfirm();
                }
                dismiss();
                break;
            // Cancel sends no callback of its own. The caller tells it apart from confirm only by
            // getting onDismiss without onConfirm.
            case R.id.tv_cancel:
                dismiss();
                break;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onConfirm();

        void onDismiss();
    }
}
