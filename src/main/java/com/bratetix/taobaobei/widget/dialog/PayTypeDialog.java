/*
 * All three buttons share this dialog's onClick, which always dismisses first and then picks the
 * callback by the clicked view's id. The only state is the listener, which can be set or replaced
 * at any time before a click; with none set, every button simply closes the sheet.
 */
package com.bratetix.taobaobei.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseDialog;

/**
 * Bottom sheet to choose how to pay: WeChat or Alipay. A choice closes the sheet and then tells
 * the listener; cancel only closes it.
 */
public class PayTypeDialog extends BaseDialog {

    private TextView tv_wx;
    private TextView tv_ali;
    private TextView tv_cancel;
    private Listener listener;

    public PayTypeDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.widget_dialog_paytype);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_wx = (TextView) findViewById(R.id.tv_wx);
        tv_ali = (TextView) findViewById(R.id.tv_ali);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        initWindow(1, 0, Gravity.BOTTOM);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // One handler serves the three buttons; the switch in onClick tells them apart by id.
        tv_wx.setOnClickListener(this);
        tv_ali.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Dismissing ahead of the switch closes the sheet on every click; cancel has no case, so
        // it reaches no callback.
        dismiss();
        switch (v.getId()) {
            case R.id.tv_wx:
                // Without a listener, choosing a payment type only closes the sheet.
                if (listener != null) {
                    listener.onSelectWX();
                }
                break;
            case R.id.tv_ali:
                if (listener != null) {
                    listener.onSelectAli();
                }
                break;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onSelectWX();

        void onSelectAli();
    }
}
