package com.bratetix.taobaobei.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseDialog;

/**
 * The waiting dialog of every screen: a spinning progress indicator above a message. Touches
 * outside do not close it; AbsActivity shows and dismisses it.
 */
public class AnimateProgressDialog extends BaseDialog {

    private TextView tv_message;
    private String mMessage;

    public AnimateProgressDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.widget_dialog_progress);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_message = (TextView) findViewById(R.id.tv_message);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        initWindow(0, 0);
        setCanceledOnTouchOutside(false);
        showMessage();
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    /**
     * May be called before the dialog is first shown; an empty message hides the text line.
     */
    public void setMessage(String msg) {
        mMessage = msg;
        showMessage();
    }

    private void showMessage() {
        if (tv_message != null) {
            tv_message.setText(mMessage);
            tv_message.setVisibility(TextUtils.isEmpty(mMessage) ? View.GONE : View.VISIBLE);
        }
    }
}
