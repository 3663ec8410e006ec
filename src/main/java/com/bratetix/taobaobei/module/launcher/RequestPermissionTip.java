/*
 * Shows a modal permission prompt with confirm and cancel buttons. A tap on either button reports
 * to the optional PermissionListener, if one is set, and then closes the dialog. The BaseDialog
 * hooks set the layout, look up the two buttons, fix the window and cancel behaviour, and attach
 * the click handlers. onSetListener uses the buttons that onFindView looked up.
 */
package com.bratetix.taobaobei.module.launcher;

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

public class RequestPermissionTip extends BaseDialog {
    private TextView tv_confirm;
    private TextView tv_cancel;
    /**
     * This may stay null; the buttons then only close the dialog.
     */
    private PermissionListener listener;

    public RequestPermissionTip(@NonNull Context context) {
        super(context);
    }

    public RequestPermissionTip(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected RequestPermissionTip(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_requestpermission);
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
        super.initWindow(0.85f, 0f, Gravity.CENTER);
        // With both flags off, neither an outside touch nor the back key closes the prompt, so a
        // button tap is the only way out.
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
                    listener.onConfirm();
                }
                // cancel() goes through the dialog's cancel path, so any OnCancelListener runs as
                // well as the dismissal.
                cancel();
                break;
            case R.id.tv_cancel:
                if (listener != null) {
                    listener.onCancel();
                }
                cancel();
                break;
        }
    }

    /**
     * This can be set or replaced at any time before a tap, since the listener field is read only
     * when a button is clicked.
     */
    public void setListener(PermissionListener listener) {
        this.listener = listener;
    }

}
