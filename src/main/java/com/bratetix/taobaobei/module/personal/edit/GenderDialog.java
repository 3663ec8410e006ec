/*
 * Bottom-anchored dialog for choosing between two options. It reports a fixed code string rather
 * than the shown text: the tv_boy view sends "1" and the tv_girl view sends "0" to the Listener,
 * and then the dialog cancels itself. Views are found in onFindView and wired in onSetListener,
 * which needs them to be non-null.
 */
package com.bratetix.taobaobei.module.personal.edit;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseDialog;

/**
 * 性别选择弹框
 */

public class GenderDialog extends BaseDialog {

    /**
     * Optional. When it is null, a tap just cancels the dialog.
     */
    private Listener listener;

    public GenderDialog(@NonNull Context context) {
        super(context);
    }

    public GenderDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected GenderDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_gender);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    private TextView tv_girl;
    private TextView tv_boy;

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_girl = (TextView) findViewById(R.id.tv_girl);
        tv_boy = (TextView) findViewById(R.id.tv_boy);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_boy.setOnClickListener(this);
        tv_girl.setOnClickListener(this);
    }

    /**
     * The codes are hard-coded, so they stay the same whatever the layout text says, and callers
     * must interpret "1" and "0" themselves. cancel() follows the switch, so any click reaching
     * here closes the dialog, even with no listener set.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_boy:
                if (listener != null) {
                    listener.onSelected("1");
                }
                break;
            case R.id.tv_girl:
                if (listener != null) {
                    listener.onSelected("0");
                }
                break;
        }
        cancel();
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Same window setup as EmotionDialog: Gravity.BOTTOM anchors the window to the bottom
        // edge.
        initWindow(1, 0f, Gravity.BOTTOM);
    }

    public interface Listener {
        public void onSelected(String value);
    }

    /**
     * The last call wins, and null disables reporting.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

}
