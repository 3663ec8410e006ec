/*
 * Dialog offering two text actions, tv_jubao and tv_lahei, to a caller-supplied Listener. The base
 * dialog's hooks load dialog_user_op, find the two views, route their clicks to onClick and pass
 * window settings to initWindow. Each click calls the matching Listener method when a listener is
 * set, then cancels the dialog.
 */
package com.bratetix.taobaobei.module.user;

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

public class UserOpDialog extends BaseDialog {

    private TextView tv_jubao;
    private TextView tv_lahei;
    /**
     * Set via setListener and read at click time, so it can be assigned any time before the user
     * taps; while null, taps only close the dialog.
     */
    private Listener listener;

    public UserOpDialog(@NonNull Context context) {
        super(context);
    }

    public UserOpDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected UserOpDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_user_op);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_jubao = findViewById(R.id.tv_jubao);
        tv_lahei = findViewById(R.id.tv_lahei);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_lahei.setOnClickListener(this);
        tv_jubao.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_jubao:
                if (listener != null) {
                    listener.onJuBao();
                }
                break;
            case R.id.tv_lahei:
                if (listener != null) {
                    listener.onLaHei();
                }
                break;
        }
        // cancel runs after the switch for every click that reaches this method, so the dialog
        // closes whether or not a listener exists, and Dialog.cancel also notifies any
        // OnCancelListener.
        cancel();
    }


    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Passes 1f, 0 and Gravity.BOTTOM to the base initWindow.
        initWindow(1f, 0, Gravity.BOTTOM);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public static interface Listener {
        void onJuBao();

        void onLaHei();
    }
}
