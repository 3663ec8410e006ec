/*
 * Shows an age-bracket picker with five range options and a cancel entry, anchored to the bottom
 * of the window. The dialog itself is the click listener for all six text views. A click reports a
 * code and a display label to the registered Listener, then cancels the dialog. The views are
 * looked up in onFindView and wired in onSetListener, so the fields stay null until those hooks
 * have run.
 */
package com.bratetix.taobaobei.module.user.search;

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

public class AgeSelectDialog extends BaseDialog {

    private TextView tv_cancel;
    private TextView tv_18_20;
    private TextView tv_20_24;
    private TextView tv_24_28;
    private TextView tv_28_35;
    private TextView tv_35above;
    /**
     * Receives the chosen bracket. It is optional because every report is null-checked, and each
     * setListener call replaces it.
     */
    private Listener listener;

    public AgeSelectDialog(@NonNull Context context) {
        super(context);
    }

    public AgeSelectDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected AgeSelectDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_ageselect);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_18_20 = (TextView) findViewById(R.id.tv_18_20);
        tv_20_24 = (TextView) findViewById(R.id.tv_20_24);
        tv_24_28 = (TextView) findViewById(R.id.tv_24_28);
        tv_28_35 = (TextView) findViewById(R.id.tv_28_35);
        tv_35above = (TextView) findViewById(R.id.tv_35above);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Anchors the dialog window to the bottom of the screen through the base class helper.
        initWindow(0.7f, 0, Gravity.BOTTOM);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // Passing the dialog itself works because onClick dispatches on the clicked view's id.
        tv_cancel.setOnClickListener(this);
        tv_18_20.setOnClickListener(this);
        tv_20_24.setOnClickListener(this);
        tv_24_28.setOnClickListener(this);
        tv_28_35.setOnClickListener(this);
        tv_35above.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel reports an empty code and an empty label, so a receiver can tell that no age
            // was chosen.
            case R.id.tv_cancel:
                if (listener != null) {
                    listener.onSelected("", "");
                }
                break;
            // Brackets map to codes in order, from "1" for 18-20 up to "5" for 35 and above,
            // matching the 1-5 range noted on SearchParams.age.
            case R.id.tv_18_20:
                if (listener != null) {
                    listener.onSelected("1", "18-20");
                }
                break;
            case R.id.tv_20_24:
                if (listener != null) {
                    listener.onSelected("2", "20-24");
                }
                break;
            case R.id.tv_24_28:
                if (listener != null) {
                    listener.onSelected("3", "24-28");
                }
                break;
            case R.id.tv_28_35:
                if (listener != null) {
                    listener.onSelected("4", "28-35");
                }
                break;
            case R.id.tv_35above:
                if (listener != null) {
                    listener.onSelected("5", "35以上");
                }
                break;
        }
        // Runs for every click, whether or not a listener is set, so the dialog closes after one
        // choice.
        cancel();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The callback for a choice. value is "" for cancel or "1" to "5" for a bracket, and label is
     * the text shown for it.
     */
    public interface Listener {
        void onSelected(String value, String label);
    }
}
