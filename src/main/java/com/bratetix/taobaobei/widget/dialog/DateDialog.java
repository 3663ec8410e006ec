/*
 * mTime carries the day in both directions. selecteTime stores it and calls showTime, which pushes
 * it into the picker once the picker has been found. onInitViews calls showTime too, so a day set
 * before the dialog was built is still shown. On confirm, the day is rebuilt from the picker's
 * year, month and day, mTime is overwritten with it, and the result goes to the listener.
 */
package com.bratetix.taobaobei.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseDialog;

import java.util.Calendar;

import lib.util.DateUtil;

/**
 * Bottom sheet with a year/month/day picker. Confirm hands the listener the chosen day as ms (its
 * local midnight) and as "yyyy-MM-dd"; the picker opens on the day last passed to selecteTime,
 * or on today.
 */
public class DateDialog extends BaseDialog {

    private DatePicker dp_date;
    private TextView tv_cancel;
    private TextView tv_confirm;
    /**
     * The day in ms. A value of 0 or less makes showTime fall back to the current date. After a
     * confirm it holds the picked day, so a later showTime starts there.
     */
    private long mTime;
    private Listener listener;

    public DateDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.widget_dialog_date);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        dp_date = (DatePicker) findViewById(R.id.dp_date);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        initWindow(1, 0, Gravity.BOTTOM);
        showTime();
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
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
                dismiss();
                Calendar calendar = Calendar.getInstance();
                // clear() zeroes hour, minute, second and millisecond, so the time becomes the
                // day's local midnight; without it, the current time of day would leak into the
                // result.
                calendar.clear();
                // DatePicker and Calendar both count months from 0, so the picker's values pass
                // straight into set without adjustment.
                calendar.set(dp_date.getYear(), dp_date.getMonth(), dp_date.getDayOfMonth());
                mTime = calendar.getTimeInMillis();
                if (listener != null) {
                    // The string is formatted from the same ms value, so both arguments always
                    // name the same day.
                    listener.onConfirm(mTime, DateUtil.formatDate(mTime, "yyyy-MM-dd"));
                }
                break;
            case R.id.tv_cancel:
                dismiss();
                break;
        }
    }

    /**
     * The day (ms) the picker shows; 0 or less means today.
     */
    public void selecteTime(long ms) {
        mTime = ms;
        showTime();
    }

    private void showTime() {
        // If the picker has not been found yet, the stored mTime is applied later when onInitViews
        // calls this again.
        if (dp_date == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // Calendar.getInstance() already holds the current time, so skipping setTimeInMillis makes
        // the picker show today.
        if (mTime > 0) {
            calendar.setTimeInMillis(mTime);
        }
        dp_date.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onConfirm(long ms, String time);
    }
}
