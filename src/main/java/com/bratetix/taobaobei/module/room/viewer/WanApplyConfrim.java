/*
 * Shows a centred confirmation dialog for one WanItem, with its title in two sizes, its cost
 * followed by the app's configured balance name, and its introduction. The item can arrive before
 * or after the views exist. setInfo fills the views directly when they are ready, and otherwise
 * afterOnCreate fills them. Any click on the close icon or the OK text cancels the dialog, and
 * only OK first hands the item to the Listener.
 */
package com.bratetix.taobaobei.module.room.viewer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseDialog;
import com.bratetix.taobaobei.pojo.wan.WanItem;

public class WanApplyConfrim extends BaseDialog {

    private TextView tv_title;
    private TextView tv_title_large;
    private TextView tv_balance;
    private TextView tv_intr;
    private TextView tv_ok;
    private ImageView iv_close;
    /**
     * Null until setInfo is called; it is passed unchanged to onConfirm.
     */
    private WanItem zhuboPlayEvent;

    public WanApplyConfrim(@NonNull Context context) {
        super(context);
    }

    public WanApplyConfrim(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected WanApplyConfrim(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_wan_apply);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Covers the case where setInfo ran before the views were found and so skipped showing the
        // item.
        if (zhuboPlayEvent != null) {
            showInfo();
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title_large = (TextView) findViewById(R.id.tv_title_large);
        tv_balance = (TextView) findViewById(R.id.tv_balance);
        tv_intr = (TextView) findViewById(R.id.tv_intr);
        tv_ok = (TextView) findViewById(R.id.tv_ok);
        iv_close = (ImageView) findViewById(R.id.iv_close);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Centres the window through BaseDialog's initWindow, with 0.7f as its first argument.
        initWindow(0.7f, 0, Gravity.CENTER);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_close.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only tv_ok notifies the listener, and it passes null if setInfo was never called. Both
        // registered views then fall through to cancel().
        switch (v.getId()) {
            case R.id.tv_ok:
                if (listener != null) {
                    listener.onConfirm(zhuboPlayEvent);
                }
                break;
        }
        cancel();
    }

    public void setInfo(WanItem event) {
        this.zhuboPlayEvent = event;
        // tv_title is null until onFindView runs. In that case only the field is set, and
        // afterOnCreate's own check shows the item later.
        if (tv_title != null) {
            showInfo();
        }
    }

    /**
     * Needs a non-null item and found views. Money is joined directly to the balance name, so
     * money "100" with the name "coins" gives "100coins".
     */
    private void showInfo() {
        tv_title.setText(zhuboPlayEvent.title);
        tv_title_large.setText(zhuboPlayEvent.title);
        tv_balance.setText(zhuboPlayEvent.money + App.getApp().getAppConfig().balance_name);
        tv_intr.setText(zhuboPlayEvent.introduce);

    }

    /**
     * Optional; onClick checks it before confirming.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onConfirm(WanItem zhuboPlayEvent);
    }
}
