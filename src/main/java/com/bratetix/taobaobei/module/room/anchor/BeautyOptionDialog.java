/*
 * Bottom sheet of three beauty sliders. The values are held as floats in mGrind, mWhite and mRed.
 * setInfo stores them and, once the views exist, pushes them to the seek bars through showInfo;
 * otherwise afterOnCreate shows them. A drag by the user writes the new whole-number progress back
 * into the matching field and passes it to the Listener. Programmatic changes are not passed on.
 * onFindView must run before onInitViews and afterOnCreate, which both use the seek bars.
 */
package com.bratetix.taobaobei.module.room.anchor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.widget.SeekBar;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseDialog;

/**
 * Bottom sheet with three sliders for the beauty filter: grind (磨皮), white (美白) and red (红润),
 * each from 0 to 100. Only changes made by the user are reported; the room turns the values into
 * filter ratios.
 */
public class BeautyOptionDialog extends BaseDialog {

    private SeekBar sb_grind;
    private SeekBar sb_white;
    private SeekBar sb_red;

    /**
     * The last values from setInfo or the user. They are shown cut to whole numbers, so 37.8
     * appears as 37.
     */
    private float mGrind;
    private float mWhite;
    private float mRed;

    private Listener listener;

    public BeautyOptionDialog(@NonNull Context context) {
        super(context);
    }

    public BeautyOptionDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected BeautyOptionDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_beauty_option);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Shows the values stored by a setInfo call made before the views were found.
        showInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        sb_grind = (SeekBar) findViewById(R.id.sb_grind);
        sb_white = (SeekBar) findViewById(R.id.sb_white);
        sb_red = (SeekBar) findViewById(R.id.sb_red);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        initWindow(1, 0, Gravity.BOTTOM);
        // The 0-100 range matches the one setInfo expects. SeekBar clamps setProgress to it, so
        // 130 would show as 100.
        sb_grind.setMax(100);
        sb_white.setMax(100);
        sb_red.setMax(100);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // One listener serves all three bars and tells them apart by view id.
        SeekBar.OnSeekBarChangeListener change = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Values set by setInfo are not echoed back to the listener.
                if (!fromUser || listener == null) {
                    return;
                }
                switch (seekBar.getId()) {
                    case R.id.sb_grind:
                        // Updating the field as well keeps a later showInfo from reverting the
                        // user's choice.
                        mGrind = progress;
                        listener.onGrindChange(mGrind);
                        break;
                    case R.id.sb_white:
                        mWhite = progress;
                        listener.onWhiteChange(mWhite);
                        break;
                    case R.id.sb_red:
                        mRed = progress;
                        listener.onRedChange(mRed);
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        sb_grind.setOnSeekBarChangeListener(change);
        sb_white.setOnSeekBarChangeListener(change);
        sb_red.setOnSeekBarChangeListener(change);
    }

    /**
     * The current values, each 0-100; before the views exist they are stored and shown later.
     */
    public void setInfo(float grind, float white, float red) {
        mGrind = grind;
        mWhite = white;
        mRed = red;
        // Before onFindView the bars are null, so the values are only stored.
        if (sb_grind != null) {
            showInfo();
        }
    }

    private void showInfo() {
        // The cast truncates rather than rounds.
        sb_grind.setProgress((int) mGrind);
        sb_white.setProgress((int) mWhite);
        sb_red.setProgress((int) mRed);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        /**
         * Each callback gets the whole-number progress (0-100) as a float.
         */
        void onGrindChange(float value);

        void onRedChange(float value);

        void onWhiteChange(float value);
    }
}
