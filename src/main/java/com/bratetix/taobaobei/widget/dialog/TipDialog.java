/*
 * Each setter stores its text in a field and writes it to the view at once when the view has
 * already been found. onInitViews copies the stored values into the views, so text set before the
 * dialog was built still shows. The button is the only registered click, and it closes the dialog
 * without any callback.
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
 * A notice with a title, a tip and one button that closes it. Texts may be set before the dialog
 * is first shown; unset ones keep the layout's defaults.
 */
public class TipDialog extends BaseDialog {

    private TextView tv_title;
    private TextView tv_tip;
    private TextView tv_confirm;
    /**
     * CharSequence, matching setTitle, so a styled title passes through to the view.
     */
    private CharSequence mTitle;
    private String mTip;
    private String mConfirm;

    public TipDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.widget_dialog_tip);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_tip = (TextView) findViewById(R.id.tv_tip);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        initWindow(0.8f, 0, Gravity.CENTER);
        // The title and button text are applied only when they were set, so the layout's text
        // stays otherwise. The tip is applied unconditionally, so an unset tip leaves that line
        // empty.
        if (mTitle != null) {
            tv_title.setText(mTitle);
        }
        if (mConfirm != null) {
            tv_confirm.setText(mConfirm);
        }
        tv_tip.setText(mTip);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_confirm.setOnClickListener(this);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The id check lets onClick ignore any other view's click, so only the button closes the
        // dialog.
        if (v.getId() == R.id.tv_confirm) {
            dismiss();
        }
    }

    /**
     * Shows the title in the dialog's own title line (the window has no title bar).
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        if (tv_title != null) {
            tv_title.setText(title);
        }
    }

    public void setConfirm(String confirm) {
        // Before onFindView the button is still null; the text waits in mConfirm until onInitViews
        // applies it.
        mConfirm = confirm;
        if (tv_confirm != null) {
            tv_confirm.setText(confirm);
        }
    }

    public void setTip(String tip) {
        mTip = tip;
        // Like the other setters, this either updates the view now or leaves mTip for onInitViews
        // to apply.
        if (tv_tip != null) {
            tv_tip.setText(tip);
        }
    }
}
