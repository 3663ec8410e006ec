/*
 * Plain tip dialog with no views or buttons of its own: it only inflates its layout and sizes the
 * window, centered at 0.85, through BaseDialog's initWindow. It does not change cancelability, so
 * any other behaviour, including how it closes, comes from BaseDialog and the default dialog
 * settings.
 */
package com.bratetix.taobaobei.module.room.extra;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseDialog;

public class PayModeEndTip extends BaseDialog {


    public PayModeEndTip(@NonNull Context context) {
        super(context);
    }

    public PayModeEndTip(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected PayModeEndTip(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_paymode_endtip);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    /**
     * Nothing to bind, since this dialog neither reads nor updates any view in its layout.
     */
    @Override
    protected void onFindView(Bundle savedInstanceState) {

    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        initWindow(0.85f, 0, Gravity.CENTER);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
    }
}
