/*
 * Confirmation dialog that puts a count from the app config into its tip text and reports the
 * user's choice through an optional Listener. Back-key and outside-touch cancel are both disabled,
 * so the two buttons are the user's only way out. Each button calls the matching Listener method,
 * if one is set, and then cancels. afterOnCreate reads tv_tip, so onFindView must have run before
 * it.
 */
package com.bratetix.taobaobei.module.personal.wawa;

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
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseDialog;

public class WaWaCountTip extends BaseDialog {

    private TextView tv_confirm;
    private TextView tv_cancel;
    private TextView tv_tip;
    private Listener listener;

    public WaWaCountTip(@NonNull Context context) {
        super(context);
    }

    public WaWaCountTip(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected WaWaCountTip(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_wawa_count);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The layout text acts as a template: each letter n in it is replaced by the configured
        // zww_express_wwcount value, read when the dialog is created.
        String tip = tv_tip.getText().toString();
        tip = tip.replace("n", String.valueOf(App.getApp().getAppConfig().zww_express_wwcount));
        tv_tip.setText(tip);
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
        // With both cancel paths off, a user can only dismiss the dialog through a button, and so
        // through its Listener call.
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
                    listener.onOk();
                }
                // Calling cancel() also fires any OnCancelListener passed to the constructor,
                // after onOk has run.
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
     * A null listener means taps only close the dialog. Setting a new one replaces the earlier
     * one.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Called from the button click, before the dialog cancels.
     */
    public interface Listener {
        void onOk();

        void onCancel();
    }
}
