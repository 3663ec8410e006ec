/*
 * Modal notice with one button that calls Listener.onExit, if set, and then cancels the dialog.
 * Back key and outside taps are disabled, so the button is the only way to close it. The layout
 * and flow match CutOffTip except for the content view dialog_forceclose.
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
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseDialog;

public class ForceCloseTip extends BaseDialog {

    private TextView tv_cancel;
    private Listener listener;

    public ForceCloseTip(@NonNull Context context) {
        super(context);
    }

    public ForceCloseTip(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected ForceCloseTip(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_forceclose);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_cancel = findViewById(R.id.tv_cancel);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Centered at width share 0.85 with a height argument of 0.
        initWindow(0.85f, 0, Gravity.CENTER);
        setCanceledOnTouchOutside(false);
        // With setCanceledOnTouchOutside(false) above, neither the back key nor an outside tap
        // closes the dialog.
        setCancelable(false);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Base click handling runs before the switch.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_cancel:
                if (listener != null) {
                    // onExit is called before cancel, so the listener acts while the dialog is
                    // still up; cancel then fires any cancel listener from the constructor.
                    listener.onExit();
                }
                cancel();
                break;
        }
    }

    /**
     * If never called, the button just closes the dialog.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onExit();
    }
}
