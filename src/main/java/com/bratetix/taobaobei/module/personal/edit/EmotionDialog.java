/*
 * Bottom-anchored dialog that offers three text options. A tap on any of them hands that option's
 * displayed text to the registered Listener and then cancels the dialog. Views are looked up in
 * onFindView and given click handlers in onSetListener. The handlers rely on that lookup having
 * already filled the fields.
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
 * 情绪选择弹框
 */

public class EmotionDialog extends BaseDialog {

    /**
     * Receiver of the chosen text. It may stay null, in which case a tap only closes the dialog.
     */
    private Listener listener;

    public EmotionDialog(@NonNull Context context) {
        super(context);
    }

    public EmotionDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected EmotionDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_emotion);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    /**
     * Null until onFindView runs, so onSetListener and onClick depend on that lookup having
     * happened first.
     */
    private TextView tv_secret;
    private TextView tv_single;
    private TextView tv_love;

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_secret = (TextView) findViewById(R.id.tv_secret);
        tv_single = (TextView) findViewById(R.id.tv_single);
        tv_love = (TextView) findViewById(R.id.tv_love);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_secret.setOnClickListener(this);
        tv_single.setOnClickListener(this);
        tv_love.setOnClickListener(this);
    }

    /**
     * The value passed on is whatever the tapped TextView currently shows, so changing the layout
     * strings changes what the Listener receives. cancel() runs after the switch for every click
     * that reaches this method, including ids outside the three cases.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_secret:
                if (listener != null) {
                    listener.onSelected(tv_secret.getText().toString());
                }
                break;
            case R.id.tv_single:
                if (listener != null) {
                    listener.onSelected(tv_single.getText().toString());
                }
                break;
            case R.id.tv_love:
                if (listener != null) {
                    listener.onSelected(tv_love.getText().toString());
                }
                break;
        }
        cancel();
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Gravity.BOTTOM pins the dialog window to the bottom edge of the screen, the same setup
        // GenderDialog uses.
        initWindow(1, 0f, Gravity.BOTTOM);
    }

    /**
     * Selection callback. onSelected receives the option's label text, not an id or an index.
     */
    public interface Listener {
        public void onSelected(String value);
    }

    /**
     * Replaces any earlier listener. Passing null turns the callback off, but a tap still closes
     * the dialog.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
