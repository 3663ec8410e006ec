/*
 * Blocking prompt offering two choices: confirm calls the listener's onReConnect and cancel calls
 * onExit, and the dialog then cancels itself either way. Back press and outside touches are
 * disabled, so the two buttons are the only way out. Click handlers need the two buttons already
 * bound by onFindView.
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

public class RtmpErrorConfirm extends BaseDialog {

    private TextView tv_cancel;
    private TextView tv_confirm;

    /**
     * Optional; while it is null, both buttons still close the dialog but notify no one.
     */
    private Listener listener;

    public RtmpErrorConfirm(@NonNull Context context) {
        super(context);
    }

    public RtmpErrorConfirm(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected RtmpErrorConfirm(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_rtmp_error);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Centers the window at 0.85 through BaseDialog's initWindow; the next two calls make the
        // dialog modal.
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
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_confirm:
                if (listener != null) {
                    // Listener first, then cancel, so the callback runs while the dialog is still
                    // showing.
                    listener.onReConnect();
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

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for the two buttons; each button press triggers at most one of them.
     */
    public interface Listener {
        void onReConnect();

        void onExit();
    }
}
