/*
 * Shows a WanRefuseInfo as text and reports nothing back, since there is no listener and
 * tv_confirm only dismisses. Like WanFromViewer, it accepts the info before or after its views
 * exist. setInfo renders at once only when tv_msg has been found, and afterOnCreate renders
 * anything stored earlier.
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

import com.bratetix.live.entity.WanRefuseInfo;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseDialog;

/**
 * Tells the viewer that the anchor turned down his play (玩法) request; tv_confirm closes it.
 */
public class WanRefusedDialog extends BaseDialog {

    private TextView tv_msg;
    private TextView tv_confirm;
    /**
     * Last info given to setInfo. Null leaves the message empty.
     */
    private WanRefuseInfo mInfo;

    public WanRefusedDialog(@NonNull Context context) {
        super(context);
    }

    public WanRefusedDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected WanRefusedDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_wan_refused);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Renders an info that setInfo stored while tv_msg was still null.
        showInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_msg = (TextView) findViewById(R.id.tv_msg);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        initWindow(0.85f, 0, Gravity.CENTER);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_confirm:
                dismiss();
                break;
        }
    }

    public void setInfo(WanRefuseInfo info) {
        mInfo = info;
        // Skips rendering before onFindView, when tv_msg is null and showInfo would throw.
        if (tv_msg != null) {
            showInfo();
        }
    }

    /**
     * The anchor's message comes first, then the play and its price.
     */
    private void showInfo() {
        if (mInfo == null) {
            tv_msg.setText("");
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Example: msg busy, title B, money 10 and balance_name coins give busy, a line break,
        // then 玩法：B（10coins）. A null or empty msg leaves only the second line.
        if (mInfo.getMsg() != null && mInfo.getMsg().length() != 0) {
            sb.append(mInfo.getMsg()).append("\n");
        }
        // The price sits in full-width brackets right after the title, followed by the balance
        // name with no space.
        sb.append("玩法：").append(mInfo.getTitle()).append("（").append(mInfo.getMoney())
                .append(App.getApp().getAppConfig().balance_name).append("）");
        tv_msg.setText(sb.toString());
    }
}
