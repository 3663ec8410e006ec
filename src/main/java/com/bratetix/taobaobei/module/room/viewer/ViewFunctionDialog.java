/*
 * Shows a dialog anchored to the bottom of the screen with four options that report taps to a
 * Listener and show on or off icons. The BaseDialog hooks load the layout, find the rows and
 * icons, place the window and register this dialog as click handler. Then onClick routes each tap
 * by view id. The three flags mirror the last state pushed in through the update methods, and
 * those methods also refresh the icons once the views exist.
 */
package com.bratetix.taobaobei.module.room.viewer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseDialog;

/**
 * 游戏、视频、音乐/打赏、动画 设置
 */
public class ViewFunctionDialog extends BaseDialog {
    private LinearLayout parentLL;
    private LinearLayout videoLL;//视频
    private LinearLayout gameLL;
    private LinearLayout giftmusicLL;
    private LinearLayout animateLL;
    private ImageView iv_game;
    private ImageView iv_video;
    private ImageView iv_giftmusic;
    private ImageView iv_animate;

    /**
     * Each flag starts true and is written only by its update method; no shown code reads it
     * anywhere else.
     */
    private boolean mMusicon = true;
    private boolean mAnimate = true;
    private boolean mVideoon = true;

    public ViewFunctionDialog(@NonNull Context context) {
        super(context);
    }

    public ViewFunctionDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected ViewFunctionDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_viewfunction);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        parentLL = (LinearLayout) findViewById(R.id.parentLL);
        videoLL = (LinearLayout) findViewById(R.id.videoLL);

        gameLL = (LinearLayout) findViewById(R.id.gameLL);
        giftmusicLL = (LinearLayout) findViewById(R.id.giftmusicLL);
        animateLL = (LinearLayout) findViewById(R.id.animateLL);

        iv_game = (ImageView) findViewById(R.id.iv_game);
        iv_video = (ImageView) findViewById(R.id.iv_video);
        iv_giftmusic = (ImageView) findViewById(R.id.iv_giftmusic);
        iv_animate = (ImageView) findViewById(R.id.iv_animate);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Places the window at the bottom of the screen through BaseDialog's initWindow.
        initWindow(1, 0, Gravity.BOTTOM);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // Tapping the outer container closes the dialog without notifying the listener.
        parentLL.setOnClickListener(this);
        videoLL.setOnClickListener(this);
        giftmusicLL.setOnClickListener(this);
        animateLL.setOnClickListener(this);
        gameLL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Video and game taps notify and then dismiss. Animation and gift-music taps leave the
        // dialog open, so a listener that calls the matching update method changes the icon in
        // place.
        switch (v.getId()) {
            case R.id.parentLL:
                dismiss();
                break;
            case R.id.videoLL:
                if (listener != null) {
                    listener.onClickVideo();
                }
                dismiss();
                break;
            case R.id.animateLL:
                if (listener != null) {
                    listener.onClickAnimate();
                }
                break;
            case R.id.giftmusicLL:
                if (listener != null) {
                    listener.onClickGiftMusic();
                }
                break;
            case R.id.gameLL:
                if (listener != null) {
                    listener.onClickGame();
                }
                dismiss();
                break;
        }
    }


    /**
     * Stores the flag, but swaps the icon only after onFindView has set iv_video; before that,
     * only the flag changes.
     */
    public void updateStatusVideo(boolean videoon) {
        mVideoon = videoon;
        if (iv_video != null) {
            iv_video.setImageResource(mVideoon ? R.drawable.function_video_on : R.drawable.function_video_off);
        }
    }

    /**
     * Stores the flag and picks the music on or off drawable, but only once iv_giftmusic has been
     * found.
     */
    public void updateStatusMusic(boolean musicon) {
        mMusicon = musicon;
        if (iv_giftmusic != null) {
            iv_giftmusic.setImageResource(mMusicon ? R.drawable.function_music_on : R.drawable.function_music_off);
        }
    }

    /**
     * Stores the flag and picks the animate on or no drawable, but only once iv_animate has been
     * found.
     */
    public void updateStatusAnimate(boolean animateon) {
        mAnimate = animateon;
        if (iv_animate != null) {
            iv_animate.setImageResource(mAnimate ? R.drawable.function_animate_on : R.drawable.function_animate_no);
        }
    }

    /**
     * May stay null; every click branch checks it before calling, so taps without a listener only
     * dismiss or do nothing.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * None of the callbacks carries a value, so the receiver must track the toggle state itself
     * and push it back through the update methods.
     */
    public interface Listener {
        void onClickVideo();

        void onClickGiftMusic();

        void onClickAnimate();

        void onClickGame();
    }


}
