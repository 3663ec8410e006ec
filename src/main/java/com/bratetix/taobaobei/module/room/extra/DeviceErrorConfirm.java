/*
 * Modal two-button prompt: confirm calls Listener.onReConnect, cancel calls Listener.onExit, and
 * either then cancels the dialog. Back key and outside taps are disabled in onInitViews, so one of
 * the two buttons has to be pressed to close it.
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

public class DeviceErrorConfirm extends BaseDialog {

    private Listener listener;
    private TextView tv_cancel;
    private TextView tv_confirm;

    public DeviceErrorConfirm(@NonNull Context context) {
        super(context);
    }

    public DeviceErrorConfirm(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected DeviceErrorConfirm(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_device_error);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_confirm = findViewById(R.id.tv_confirm);
        tv_cancel = findViewById(R.id.tv_cancel);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Same centered layout as CutOffTip and ForceCloseTip: width share 0.85, height argument
        // 0.
        initWindow(0.85f, 0, Gravity.CENTER);
        setCanceledOnTouchOutside(false);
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
        // Base click handling runs before the dialog's own switch.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_confirm:
                if (listener != null) {
                    // Each callback runs before cancel, while the dialog is still showing; cancel
                    // then also fires any cancel listener passed to the constructor.
                    listener.onReConnect();
                }
                cancel();
                break;
            case R.id.tv_cancel:
                // A null listener turns either button into a plain close.
                if (listener != null) {
                    listener.onExit();
                }
                cancel();
                break;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Implementers must supply both methods, since each button maps to exactly one of them.
     */
    public interface Listener {
        void onReConnect();

        void onExit();

    }
}
