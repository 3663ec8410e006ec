/*
 * Keeps the tip and the listener in fields so both can be set before the views exist; onInitViews
 * copies the stored tip into tv_tip, and setTip writes to the view directly once it has been
 * found. Both buttons register this dialog as their click listener, and onClick tells them apart
 * by view id.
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
 * Asks the user to confirm an action (a delete, mostly): the tip with cancel and confirm buttons.
 * Either button closes the dialog; only confirm reaches the listener.
 */
public class ConfirmDialog extends BaseDialog {

    private TextView tv_tip;
    private TextView tv_cancel;
    private TextView tv_confirm;
    /**
     * Holds a tip passed in before tv_tip was found, so onInitViews can still show it.
     */
    private String mTip;
    private Listener listener;

    public ConfirmDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.widget_dialog_confirm);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_tip = (TextView) findViewById(R.id.tv_tip);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        initWindow(0.8f, 0, Gravity.CENTER);
        // Applies the stored tip; if setTip was never called, mTip is null and the tip line shows
        // no text.
        tv_tip.setText(mTip);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // One shared handler serves both buttons; the ids decide what each click does.
        tv_cancel.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_confirm:
                // Dismissing before the callback means the dialog closes whether or not a listener
                // was set.
                dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
                break;
            case R.id.tv_cancel:
                dismiss();
                break;
        }
    }

    public void setTip(String tip) {
        mTip = tip;
        // Before onFindView runs the view is still null, so the tip waits in mTip until
        // onInitViews.
        if (tv_tip != null) {
            tv_tip.setText(tip);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onConfirm();
    }
}
