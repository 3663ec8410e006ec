/*
 * Shows a modal update prompt with download, go and skip controls, and passes each tap to an
 * optional UpDateListener. None of the taps closes the dialog, so the caller decides when to close
 * it. A force flag, read each time the dialog is shown, hides the skip control. The dialog
 * registers itself as its own show listener in onSetListener so that the flag is applied on every
 * show.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseDialog;

public class UpDateTip extends BaseDialog implements DialogInterface.OnShowListener {
    private TextView tv_download;
    private TextView tv_go;
    private LinearLayout skipLL;

    private UpDateListener listener;
    /**
     * The default is false, so skip stays visible unless setForce(true) is called before show().
     */
    private boolean isForce = false;

    public UpDateTip(@NonNull Context context) {
        super(context);
    }

    public UpDateTip(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected UpDateTip(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_apkupdate);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        super.initWindow(0.85f, 0f, Gravity.CENTER);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onShow(DialogInterface dialog) {
        // skipLL is assigned only in onFindView, so this guard covers a show event that arrives
        // before the view lookup.
        if (skipLL != null) {
            skipLL.setVisibility(isForce ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_download = (TextView) findViewById(R.id.tv_download);
        tv_go = (TextView) findViewById(R.id.tv_go);
        skipLL = (LinearLayout) findViewById(R.id.skipLL);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_download.setOnClickListener(this);
        tv_go.setOnClickListener(this);
        skipLL.setOnClickListener(this);
        // Registering here ties the skip visibility to every later show() call, not just the first
        // one.
        setOnShowListener(this);
    }

    @Override
    public void onClick(View v) {
        // Unlike RequestPermissionTip, this neither calls super.onClick nor closes the dialog. A
        // tap with no listener set therefore does nothing visible.
        switch (v.getId()) {
            case R.id.tv_download:
                if (listener != null) {
                    listener.onDownLoad();
                }
                break;
            case R.id.tv_go:
                if (listener != null) {
                    listener.onGO();
                }
                break;
            case R.id.skipLL:
                if (listener != null) {
                    listener.onCancel();
                }
                break;
        }
    }

    /**
     * This takes effect at the next show(), because only onShow reads isForce.
     */
    public void setForce(boolean isforce) {
        this.isForce = isforce;
    }

    public void setListener(UpDateListener listener) {
        this.listener = listener;
    }
}
