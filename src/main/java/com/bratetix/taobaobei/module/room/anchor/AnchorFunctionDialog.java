/*
 * Bottom-sheet panel of text buttons for the streamer. Clicks only notify the Listener and never
 * change the panel's own flags. The room answers by calling the matching updateStatus method,
 * which stores the flag and repaints through showStatus. A switch therefore shows its new state
 * only once the room confirms it. Because the flags are kept in fields, the room can update them
 * before the dialog is created, and afterOnCreate paints them once the views are found.
 */
package com.bratetix.taobaobei.module.room.anchor;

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
 * 主播功能面板: camera, beauty, light, mirror, gift sound and animation and pay mode are switches
 * whose state the room sets through the updateStatus methods; admin, beauty options, game and PK
 * open other screens and close the panel.
 */
public class AnchorFunctionDialog extends BaseDialog {

    /**
     * Text colours showSwitch uses for a switch that is on and one that is off. COLOR_OFF also
     * greys the unusable torch.
     */
    private static final int COLOR_ON = 0xFFFF5A7D;
    private static final int COLOR_OFF = 0xFF999999;

    private TextView tv_fn_camera;
    private TextView tv_fn_beauty;
    private TextView tv_fn_beautyop;
    private TextView tv_fn_light;
    private TextView tv_fn_mirror;
    private TextView tv_fn_music;
    private TextView tv_fn_animate;
    private TextView tv_fn_paymode;
    private TextView tv_fn_admin;
    private TextView tv_fn_game;
    private TextView tv_fn_pk;

    /**
     * Last values passed to the updateStatus methods, shown once the views exist.
     */
    private boolean mBeautyOn;
    private boolean mLightOn;
    /**
     * Until the room reports otherwise, the panel assumes the front camera, gift sound and
     * animation on, and the rest off.
     */
    private boolean mFaceCamera = true;
    private boolean mMirrorOn;
    private boolean mMusicOn = true;
    private boolean mAnimateOn = true;
    private boolean mPayModeOn;

    /**
     * While null, a click does nothing beyond the base click handling.
     */
    private Listener listener;

    public AnchorFunctionDialog(@NonNull Context context) {
        super(context);
    }

    public AnchorFunctionDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected AnchorFunctionDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_anchor_function);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Paints any state stored by updateStatus calls made before the views existed.
        showStatus();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_fn_camera = (TextView) findViewById(R.id.tv_fn_camera);
        tv_fn_beauty = (TextView) findViewById(R.id.tv_fn_beauty);
        tv_fn_beautyop = (TextView) findViewById(R.id.tv_fn_beautyop);
        tv_fn_light = (TextView) findViewById(R.id.tv_fn_light);
        tv_fn_mirror = (TextView) findViewById(R.id.tv_fn_mirror);
        tv_fn_music = (TextView) findViewById(R.id.tv_fn_music);
        tv_fn_animate = (TextView) findViewById(R.id.tv_fn_animate);
        tv_fn_paymode = (TextView) findViewById(R.id.tv_fn_paymode);
        tv_fn_admin = (TextView) findViewById(R.id.tv_fn_admin);
        tv_fn_game = (TextView) findViewById(R.id.tv_fn_game);
        tv_fn_pk = (TextView) findViewById(R.id.tv_fn_pk);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Anchors the panel to the bottom of the screen.
        initWindow(1, 0, Gravity.BOTTOM);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // All eleven buttons share onClick, which tells them apart by view id.
        tv_fn_camera.setOnClickListener(this);
        tv_fn_beauty.setOnClickListener(this);
        tv_fn_beautyop.setOnClickListener(this);
        tv_fn_light.setOnClickListener(this);
        tv_fn_mirror.setOnClickListener(this);
        tv_fn_music.setOnClickListener(this);
        tv_fn_animate.setOnClickListener(this);
        tv_fn_paymode.setOnClickListener(this);
        tv_fn_admin.setOnClickListener(this);
        tv_fn_game.setOnClickListener(this);
        tv_fn_pk.setOnClickListener(this);
    }

    /**
     * Switches notify and leave the panel open so the new state can be seen; the others notify
     * after the panel is dismissed.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // With no listener, even the buttons that open other screens do nothing; the panel is not
        // dismissed.
        if (listener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_fn_camera:
                // Only a request: the label changes when the room calls updateStatusFaceLight.
                listener.onClickCamera();
                break;
            case R.id.tv_fn_beauty:
                listener.onClickBeauty();
                break;
            // The torch state itself is not changed here; a request sent on the back camera still
            // waits for updateStatusFaceLight.
            case R.id.tv_fn_light:
                // The torch exists on the back camera only.
                if (!mFaceCamera) {
                    listener.onClickLight();
                }
                break;
            case R.id.tv_fn_mirror:
                listener.onClickMirror();
                break;
            case R.id.tv_fn_music:
                listener.onClickGiftMusic();
                break;
            case R.id.tv_fn_animate:
                listener.onClickAnimate();
                break;
            case R.id.tv_fn_paymode:
                listener.onClickPayMode();
                break;
            case R.id.tv_fn_beautyop:
                // The panel is dismissed before the listener opens the next screen.
                dismiss();
                listener.onClickBeautyOP();
                break;
            case R.id.tv_fn_admin:
                dismiss();
                listener.onClickAdmin();
                break;
            case R.id.tv_fn_game:
                dismiss();
                listener.onClickGame();
                break;
            case R.id.tv_fn_pk:
                dismiss();
                listener.onClickPK();
                break;
        }
    }

    public void updateStatusBeauty(boolean on) {
        mBeautyOn = on;
        showStatus();
    }

    /**
     * Both values come together because the torch label depends on the camera. For example, (true,
     * false) shows "闪光灯：开" in COLOR_ON. (true, true) shows the greyed back-only note, although
     * mLightOn stays true for when the back camera returns.
     */
    public void updateStatusFaceLight(boolean lighton, boolean facecamera) {
        mLightOn = lighton;
        mFaceCamera = facecamera;
        showStatus();
    }

    public void updateStatusMusic(boolean on) {
        mMusicOn = on;
        showStatus();
    }

    public void updateStatusAnimate(boolean on) {
        mAnimateOn = on;
        showStatus();
    }

    public void updateStatusMirror(boolean on) {
        mMirrorOn = on;
        showStatus();
    }

    public void updateStatusPayMode(boolean on) {
        mPayModeOn = on;
        showStatus();
    }

    /**
     * Does nothing until the views are found; afterOnCreate shows the stored state then.
     */
    private void showStatus() {
        // tv_fn_camera stands for all the views, since onFindView finds them together.
        if (tv_fn_camera == null) {
            return;
        }
        // Names the camera in use, not a switch state, so it gets no on or off colour.
        tv_fn_camera.setText(mFaceCamera ? "前置摄像头" : "后置摄像头");
        showSwitch(tv_fn_beauty, "美颜", mBeautyOn);
        showSwitch(tv_fn_mirror, "镜像", mMirrorOn);
        showSwitch(tv_fn_music, "礼物音效", mMusicOn);
        showSwitch(tv_fn_animate, "礼物动画", mAnimateOn);
        showSwitch(tv_fn_paymode, "收费模式", mPayModeOn);
        // On the front camera, mLightOn is kept but not shown.
        if (mFaceCamera) {
            tv_fn_light.setText("闪光灯\n(后置可用)");
            tv_fn_light.setTextColor(COLOR_OFF);
        } else {
            showSwitch(tv_fn_light, "闪光灯", mLightOn);
        }
    }

    private void showSwitch(TextView tv, String name, boolean on) {
        // For example, ("美颜", true) shows "美颜：开" in COLOR_ON, and false shows "美颜：关" in COLOR_OFF.
        tv.setText(name + (on ? "：开" : "：关"));
        tv.setTextColor(on ? COLOR_ON : COLOR_OFF);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks are requests. To change a switch's display, the room calls the matching
     * updateStatus method.
     */
    public interface Listener {
        void onClickCamera();

        void onClickAdmin();

        void onClickBeauty();

        void onClickLight();

        void onClickGiftMusic();

        void onClickAnimate();

        void onClickBeautyOP();

        void onClickMirror();

        void onClickPayMode();

        void onClickGame();

        void onClickPK();
    }
}
