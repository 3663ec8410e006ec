/*
 * Passes each of the three Dialog constructor forms straight to AbsDialog and supplies an empty
 * click handler for subclasses.
 */
package com.bratetix.taobaobei.application.base;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.bratetix.taobaobei.application.abs.AbsDialog;

/**
 * The app's dialogs: the AbsDialog hooks plus a click listener for their views.
 */
public abstract class BaseDialog extends AbsDialog implements View.OnClickListener {

    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public BaseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Does nothing by default, so a subclass that sets itself as a view's listener must override
     * this to react.
     */
    @Override
    public void onClick(View v) {
    }
}
