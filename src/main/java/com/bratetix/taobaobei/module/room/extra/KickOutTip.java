package com.bratetix.taobaobei.module.room.extra;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bratetix.live.entity.KickOutInfo;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseDialog;

/**
 * Modal notice shown after the room server kicked this user out. Back and outside touches are
 * disabled, so tv_cancel is the only way out, and it reports onExit.
 */
public class KickOutTip extends BaseDialog {

    private TextView tv_msg;
    private TextView tv_cancel;
    private KickOutInfo mInfo;
    private Listener listener;

    public KickOutTip(@NonNull Context context) {
        super(context);
    }

    public KickOutTip(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected KickOutTip(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_kickout);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        showInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_msg = (TextView) findViewById(R.id.tv_msg);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        initWindow(0.85f, 0, Gravity.CENTER);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_cancel:
                if (listener != null) {
                    listener.onExit();
                }
                cancel();
                break;
        }
    }

    /**
     * May be called before the views exist; afterOnCreate then shows the stored info.
     */
    public void setKickOutInfo(KickOutInfo info) {
        mInfo = info;
        if (tv_msg != null) {
            showInfo();
        }
    }

    /**
     * The server text is shown when there is one; otherwise the tag picks a default: 1 is a room
     * only for nobles, 2 a balance that ran out, anything else a plain kick.
     */
    private void showInfo() {
        String msg = mInfo == null ? null : mInfo.getMsg();
        if (TextUtils.isEmpty(msg)) {
            int tag = mInfo == null ? 0 : mInfo.getTag();
            if (tag == 1) {
                msg = "该房间仅限贵族进入";
            } else if (tag == 2) {
                msg = "余额不足，你已被移出房间";
            } else {
                msg = "你已被踢出房间";
            }
        }
        tv_msg.setText(msg);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onExit();
    }
}
