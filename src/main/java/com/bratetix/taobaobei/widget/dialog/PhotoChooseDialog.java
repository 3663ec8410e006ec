/*
 * The camera, gallery and cancel buttons all call this dialog's onClick. It closes the sheet
 * unconditionally, then maps the clicked id to one listener method. Apart from the listener, which
 * may be set at any time before a click, nothing is stored, so the same instance can be shown
 * again without being reset.
 */
package com.bratetix.taobaobei.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseDialog;

/**
 * Bottom sheet to choose where a picture comes from: the camera or the gallery. A choice closes
 * the sheet and then tells the listener; cancel only closes it.
 */
public class PhotoChooseDialog extends BaseDialog {

    private TextView tv_camera;
    private TextView tv_dcim;
    private TextView tv_cancel;
    private Listener listener;

    public PhotoChooseDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.widget_dialog_photochoose);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_camera = (TextView) findViewById(R.id.tv_camera);
        tv_dcim = (TextView) findViewById(R.id.tv_dcim);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        initWindow(1, 0, Gravity.BOTTOM);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // A single handler serves all three buttons; onClick tells them apart by view id.
        tv_camera.setOnClickListener(this);
        tv_dcim.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Dismissed before the switch, so every click, including cancel, which has no case, closes
        // the sheet.
        dismiss();
        switch (v.getId()) {
            case R.id.tv_camera:
                // With no listener set, picking a source only closes the sheet and nothing
                // follows.
                if (listener != null) {
                    listener.onSelectedCamera();
                }
                break;
            case R.id.tv_dcim:
                if (listener != null) {
                    listener.onSelectedDCIM();
                }
                break;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onSelectedCamera();

        void onSelectedDCIM();
    }
}
