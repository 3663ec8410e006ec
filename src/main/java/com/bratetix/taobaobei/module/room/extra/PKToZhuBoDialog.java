/*
 * Dialog that reads a number and a time from two text fields and passes them unchecked to a
 * registered Listener. The confirm button sends both values, the random button sends only the
 * time, and the close icon cancels the dialog. The BaseDialog hooks split setup into four steps:
 * inflating the layout, binding the five views, sizing the window and attaching click handlers.
 * The handlers can only be attached once the views have been found. Neither listener callback
 * closes the dialog, so the caller must do that.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseDialog;

public class PKToZhuBoDialog extends BaseDialog {

    private ImageView iv_close;
    private TextView tv_ok;
    private TextView tv_random;
    private EditText et_time;
    private EditText et_number;

    /**
     * Null until setListener is called; while it is null, the confirm and random buttons do
     * nothing and the dialog stays open.
     */
    private Listener listener;

    public PKToZhuBoDialog(@NonNull Context context) {
        super(context);
    }

    public PKToZhuBoDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected PKToZhuBoDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_pk_to);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        et_time = (EditText) findViewById(R.id.et_time);
        et_number = (EditText) findViewById(R.id.et_number);
        tv_random = (TextView) findViewById(R.id.tv_random);
        tv_ok = (TextView) findViewById(R.id.tv_ok);

        iv_close = (ImageView) findViewById(R.id.iv_close);

    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        initWindow(0.8f, 0, Gravity.CENTER);
    }


    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // All three clickable views route to onClick below, which tells them apart by view id.
        iv_close.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
        tv_random.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_ok:
                if (listener != null) {
                    // Field text is sent as typed, so an empty field arrives as an empty string
                    // rather than null.
                    String number = et_number.getText().toString();
                    String time = et_time.getText().toString();
                    listener.onPKTo(number, time);
                }
                break;
            case R.id.iv_close:
                cancel();
                break;
            case R.id.tv_random:
                if (listener != null) {
                    // The number field is ignored here; only the time is forwarded.
                    String time = et_time.getText().toString();
                    listener.onPKRandom(time);
                }
                break;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onPKTo(String number, String time);

        void onPKRandom(String time);
    }
}
