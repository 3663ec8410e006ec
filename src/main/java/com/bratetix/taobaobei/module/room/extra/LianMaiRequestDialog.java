/*
 * Shows one co-host invitation and passes the viewer's answer back. setLianmaiInfo stores the
 * request and, once tv_msg exists, writes it into the message; afterOnCreate writes whatever was
 * stored before that. Each button hands the stored request to its matching Listener method and
 * then dismisses, so the same dialog can be shown again for the next request.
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

import com.bratetix.live.entity.LianMaiRequestInfo;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseDialog;

/**
 * Asks the viewer whether to join the anchor's co-host (连麦) invitation. Back and outside touches
 * are disabled, so the anchor always gets an answer: tv_cancel refuses, tv_confirm accepts.
 */
public class LianMaiRequestDialog extends BaseDialog {

    private TextView tv_msg;
    private TextView tv_cancel;
    private TextView tv_confirm;
    /**
     * Null until setLianmaiInfo is called. The buttons pass it on as it is, so a listener may
     * receive null.
     */
    private LianMaiRequestInfo mInfo;
    private Listener listener;

    public LianMaiRequestDialog(@NonNull Context context) {
        super(context);
    }

    public LianMaiRequestDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected LianMaiRequestDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_lianmai_request);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        showInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_msg = (TextView) findViewById(R.id.tv_msg);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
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
            case R.id.tv_cancel:
                if (listener != null) {
                    // The listener is called before dismiss, and dismiss runs even when no
                    // listener is set.
                    listener.onCancel(mInfo);
                }
                dismiss();
                break;
            case R.id.tv_confirm:
                if (listener != null) {
                    listener.onConfirm(mInfo);
                }
                // Same order as refusing: report first, then close.
                dismiss();
                break;
        }
    }

    /**
     * The dialog is reused, so each request replaces the info; before the views exist it is only
     * stored and afterOnCreate shows it.
     */
    public void setLianmaiInfo(LianMaiRequestInfo info) {
        mInfo = info;
        // tv_msg stays null until onFindView has run, so this check tells whether the views exist
        // yet.
        if (tv_msg != null) {
            showInfo();
        }
    }

    private void showInfo() {
        // With no info the name is empty, which gives "主播  邀请你连麦" with two spaces.
        String name = mInfo == null ? "" : mInfo.getNickname();
        tv_msg.setText("主播 " + name + " 邀请你连麦");
    }

    public void setListener(Listener listener) {
        // Replaces any earlier listener; the answer goes only to the last one set.
        this.listener = listener;
    }

    public interface Listener {
        void onCancel(LianMaiRequestInfo info);

        void onConfirm(LianMaiRequestInfo info);
    }
}
