/*
 * Renders one WanApplyInfo into tv_msg and hands the same object back when the anchor answers. The
 * info may arrive before or after the views exist: setInfo renders at once only when tv_msg has
 * been found, and afterOnCreate renders whatever was stored earlier. The listener receives mInfo
 * as it is when the button is pressed, so a setInfo call while the dialog is showing changes both
 * the text and the object reported.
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

import com.bratetix.live.entity.WanApplyInfo;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseDialog;

/**
 * Shows one viewer's paid play (玩法) request to the anchor. The anchor's queue goes on only after
 * an answer, so back and outside touches are disabled: tv_cancel refuses, tv_confirm takes it.
 */
public class WanFromViewer extends BaseDialog {

    private TextView tv_msg;
    private TextView tv_cancel;
    private TextView tv_confirm;
    /**
     * The request last given to setInfo. It is returned unchanged to the listener, and is null if
     * setInfo was never called.
     */
    private WanApplyInfo mInfo;
    private Listener listener;

    public WanFromViewer(@NonNull Context context) {
        super(context);
    }

    public WanFromViewer(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected WanFromViewer(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_wan_from);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Renders an info that setInfo stored while tv_msg was still null.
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
        // No dismiss listener is set here, so a close by any other route would report neither
        // onRefuse nor onReceive.
        setCancelable(false);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_cancel.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
    }

    /**
     * The dialog is dismissed before the listener runs, because the listener may show it again
     * at once with the next request.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // tv_cancel maps to onRefuse and tv_confirm to onReceive. Both pass the same stored
            // mInfo.
            case R.id.tv_cancel:
                dismiss();
                if (listener != null) {
                    listener.onRefuse(mInfo);
                }
                break;
            case R.id.tv_confirm:
                dismiss();
                if (listener != null) {
                    listener.onReceive(mInfo);
                }
                break;
        }
    }

    public void setInfo(WanApplyInfo info) {
        mInfo = info;
        // tv_msg is null until onFindView, and showInfo would throw on it, so rendering waits for
        // afterOnCreate.
        if (tv_msg != null) {
            showInfo();
        }
    }

    private void showInfo() {
        if (mInfo == null) {
            // Clears the text so that a reused dialog with no info does not keep showing the
            // previous request.
            tv_msg.setText("");
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Example: nickname A, title B, money 10, balance_name coins and introduce hi give three
        // lines: A 申请玩法：B, then 10coins, then hi. A null or empty introduce drops the third line.
        sb.append(mInfo.getNickname()).append(" 申请玩法：").append(mInfo.getTitle());
        sb.append("\n").append(mInfo.getMoney()).append(App.getApp().getAppConfig().balance_name);
        if (mInfo.getIntroduce() != null && mInfo.getIntroduce().length() != 0) {
            sb.append("\n").append(mInfo.getIntroduce());
        }
        tv_msg.setText(sb.toString());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onReceive(WanApplyInfo info);

        void onRefuse(WanApplyInfo info);
    }
}
