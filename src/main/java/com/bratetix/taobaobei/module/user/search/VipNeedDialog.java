/*
 * Shows a dialog with a confirm and a cancel button in the middle of the screen. Confirm calls the
 * registered Listener, if one is set, then cancels the dialog; cancel only closes it. Touching
 * outside or pressing back also cancels it.
 */
package com.bratetix.taobaobei.module.user.search;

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

public class VipNeedDialog extends BaseDialog {

    private TextView tv_confirm;
    private TextView tv_cancel;
    /**
     * Optional; when it is null, confirm just closes the dialog.
     */
    private Listener listener;

    public VipNeedDialog(@NonNull Context context) {
        super(context);
    }

    public VipNeedDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected VipNeedDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_vip_need);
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
        // Sizes and centers the window through the base class helper.
        initWindow(0.85f, 0, Gravity.CENTER);
        setCanceledOnTouchOutside(true);
        setCancelable(true);

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_cancel.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first, then the id decides which button was pressed.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.tv_confirm:

                // The callback runs before cancel(), so it sees the dialog still open.
                if (listener != null) {
                    listener.onConfirm();
                }

                cancel();
                break;
            case R.id.tv_cancel:
                cancel();
                break;
        }
    }

    public interface Listener {
        public void onConfirm();
    }
}
