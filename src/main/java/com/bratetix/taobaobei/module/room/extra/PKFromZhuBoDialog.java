/*
 * Shows one PK request from another anchor and passes the answer back. setFrom stores the request
 * and writes it into tv_msg once that view exists; afterOnCreate writes whatever was stored
 * earlier. The cancel button hands the stored request to onRefuse and the confirm button hands it
 * to onAgree. Each then dismisses the dialog, so it can be shown again for the next request.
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

import com.bratetix.live.entity.PKApplyInfo;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseDialog;

/**
 * Shows another anchor's PK request. Back and outside touches are disabled, so the requesting
 * anchor always gets an answer: tv_cancel refuses, tv_confirm agrees.
 */
public class PKFromZhuBoDialog extends BaseDialog {

    private TextView tv_msg;
    private TextView tv_cancel;
    private TextView tv_confirm;
    /**
     * Null until setFrom is called. Both buttons pass it on unchanged, so a listener may receive
     * null.
     */
    private PKApplyInfo mFrom;
    private Listener listener;

    public PKFromZhuBoDialog(@NonNull Context context) {
        super(context);
    }

    public PKFromZhuBoDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected PKFromZhuBoDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_pk_from);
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
                    // dismiss follows whether or not a listener is set, so the dialog always
                    // closes after either answer.
                    listener.onRefuse(mFrom);
                }
                dismiss();
                break;
            case R.id.tv_confirm:
                if (listener != null) {
                    listener.onAgree(mFrom);
                }
                dismiss();
                break;
        }
    }

    /**
     * The dialog is reused, so each request replaces the shown one.
     */
    public void setFrom(PKApplyInfo from) {
        mFrom = from;
        // tv_msg is null before onFindView, so an early call only stores the request.
        if (tv_msg != null) {
            showInfo();
        }
    }

    /**
     * time is the PK length in seconds as the requesting anchor typed it.
     */
    private void showInfo() {
        if (mFrom == null) {
            // With no request the message is blanked, so text from an earlier request does not
            // stay on screen.
            tv_msg.setText("");
            return;
        }
        // The message has two lines, the nickname and then the length; for example, time 300 gives
        // "PK时长：300秒".
        tv_msg.setText("主播 " + mFrom.from_nickname + " 邀请你进行PK\nPK时长：" + mFrom.time + "秒");
    }

    public void setListener(Listener listener) {
        // Replaces any earlier listener; only the last one set hears the answer.
        this.listener = listener;
    }

    public interface Listener {
        void onAgree(PKApplyInfo from);

        void onRefuse(PKApplyInfo from);
    }
}
