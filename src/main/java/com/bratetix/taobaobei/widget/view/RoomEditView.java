/*
 * Chat input bar for a room that lets the user pick one of four message kinds, type text and pass
 * it to a Listener, while following the soft keyboard. A global layout listener, registered only
 * while attached, compares the visible window frame with the screen height to detect the keyboard.
 * When the keyboard opens it lifts editLL by the keyboard height and shows it; when the keyboard
 * closes it makes the bar invisible. msgType, set by the type buttons, decides which Listener send
 * method tv_send calls, and isShow stops show and hide from repeating on every layout pass.
 */
package com.bratetix.taobaobei.widget.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;

import lib.util.DisplayUtil;
import lib.util.SysUtil;

public class RoomEditView extends RelativeLayout implements View.OnClickListener, View.OnLayoutChangeListener, ViewTreeObserver.OnGlobalLayoutListener {
    private View editRL;
    private TextView tv_msgtype;
    private EditText et_content;
    private TextView tv_send;

    private LinearLayout typeLL;
    private LinearLayout editLL;
    private TextView tv_pub;
    private TextView tv_danmu;
    private TextView tv_laba;
    private TextView tv_skip;

    /**
     * Message kinds; msgType holds one of these and onClick maps each one to its own Listener send
     * call.
     */
    private final int MSG_TYPE_PUB = 0;
    private final int MSG_TYPE_DANMU = 1;
    private final int MSG_TYPE_LABA = 2;
    private final int MSG_TYPE_SKIP = 3;

    private int msgType = MSG_TYPE_PUB;

    /**
     * Labels for the four kinds, read once from resources and shown in tv_msgtype.
     */
    private String pub;
    private String danmu;
    private String laba;
    private String skip;

    /**
     * Hint texts for the paid kinds: the label followed by the price and balance name from the app
     * config.
     */
    private String skipprice;
    private String labaprice;
    private String danmuprice;

    public RoomEditView(Context context) {
        super(context);
        init();
    }

    public RoomEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoomEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RoomEditView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();

    }

    /**
     * Shared setup for every constructor: builds the label and hint strings, inflates the layout,
     * wires the clicks and parks the edit bar off screen until the keyboard appears.
     */
    private void init() {
        pub = getResources().getString(R.string.ROOM_txt_7);
        danmu = getResources().getString(R.string.ROOM_txt_8);
        laba = getResources().getString(R.string.ROOM_txt_9);
        skip = getResources().getString(R.string.ROOM_txt_10);

        // Skip and laba hints both use announce_price; only danmu uses flymsg_price. With label L,
        // price 10 and balance name B the hint reads L10B.
        skipprice = skip + App.getApp().getAppConfig().announce_price + App.getApp().getAppConfig().balance_name;
        labaprice = laba + App.getApp().getAppConfig().announce_price + App.getApp().getAppConfig().balance_name;
        danmuprice = danmu + App.getApp().getAppConfig().flymsg_price + App.getApp().getAppConfig().balance_name;


        // Inflated without attaching, so addView adds it exactly once as a child of this layout.
        editRL = LayoutInflater.from(getContext()).inflate(R.layout.layout_room_edit, this, false);
        addView(editRL);

        editLL = (LinearLayout) editRL.findViewById(R.id.editLL);
        tv_msgtype = (TextView) editRL.findViewById(R.id.tv_msgtype);
        et_content = (EditText) editRL.findViewById(R.id.et_content);
        tv_send = (TextView) editRL.findViewById(R.id.tv_send);

        typeLL = (LinearLayout) editRL.findViewById(R.id.typeLL);
        tv_pub = (TextView) editRL.findViewById(R.id.tv_pub);
        tv_danmu = (TextView) editRL.findViewById(R.id.tv_danmu);
        tv_laba = (TextView) editRL.findViewById(R.id.tv_laba);
        tv_skip = (TextView) editRL.findViewById(R.id.tv_skip);


        // The type picker starts hidden; tv_msgtype toggles it.
        typeLL.setVisibility(View.INVISIBLE);


        tv_pub.setOnClickListener(this);
        tv_danmu.setOnClickListener(this);
        tv_laba.setOnClickListener(this);
        tv_skip.setOnClickListener(this);
        tv_msgtype.setOnClickListener(this);
        tv_send.setOnClickListener(this);

        // Watches editRL so that a growth of its bottom edge hides the bar.
        editRL.addOnLayoutChangeListener(this);

        // A bottom margin of twice the screen height pushes editLL below the visible area;
        // onGlobalLayout replaces it with the keyboard height when the keyboard opens.
        setEditLLBottom(DisplayUtil.getScreenHeight(getContext()) * 2);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Every send closes the picker and hides the keyboard. Empty text sends nothing and
            // leaves the field as is; non-empty text goes to the send method matching msgType, and
            // the field is then cleared even when no listener is set.
            case R.id.tv_send:
                typeLL.setVisibility(View.INVISIBLE);
                String txt = et_content.getText().toString();
                if (!TextUtils.isEmpty(txt)) {
                    if (listener != null) {
                        if (msgType == MSG_TYPE_PUB) {
                            listener.onSendPub(txt);
                        } else if (msgType == MSG_TYPE_DANMU) {
                            listener.onSendDanMu(txt);
                        } else if (msgType == MSG_TYPE_LABA) {
                            listener.onSendLaBa(txt);
                        } else if (msgType == MSG_TYPE_SKIP) {
                            listener.onSendSKip(txt);
                        }
                    }
                    et_content.setText("");
                }
                hideKeyBoard();
                break;
            case R.id.tv_skip:
                typeLL.setVisibility(View.INVISIBLE);
                msgType = MSG_TYPE_SKIP;
                et_content.setHint(skipprice);
                et_content.setText("");
                tv_msgtype.setText(skip);
                break;
            // Toggles the picker between visible and invisible without changing msgType.
            case R.id.tv_msgtype:
                if (typeLL.getVisibility() == View.VISIBLE) {
                    typeLL.setVisibility(View.INVISIBLE);
                } else {
                    typeLL.setVisibility(View.VISIBLE);
                }

                break;
            // Unlike the paid kinds, choosing pub clears the hint but keeps any typed text.
            case R.id.tv_pub:
                typeLL.setVisibility(View.INVISIBLE);
                msgType = MSG_TYPE_PUB;
                et_content.setHint("");
                tv_msgtype.setText(pub);
                break;
            case R.id.tv_danmu:
                typeLL.setVisibility(View.INVISIBLE);
                msgType = MSG_TYPE_DANMU;
                et_content.setHint(danmuprice);
                et_content.setText("");
                tv_msgtype.setText(danmu);
                break;
            case R.id.tv_laba:
                typeLL.setVisibility(View.INVISIBLE);
                msgType = MSG_TYPE_LABA;
                et_content.setHint(labaprice);
                et_content.setText("");
                tv_msgtype.setText(laba);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a downward move of editRL's bottom edge hides the bar; a bottom that shrinks or
        // stays the same is ignored.
        if (bottom - oldBottom > 0) {
            hide();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached, so keyboard tracking stops once the view leaves the
        // window.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDetachedFromWindow();
    }

    public void setText(String text) {
        if (et_content != null) {
            et_content.setText(text);
        }
    }

    /**
     * Precondition: editLL's layout params are RelativeLayout.LayoutParams, otherwise the cast
     * fails.
     */
    private void setEditLLBottom(int bottom) {
        RelativeLayout.LayoutParams lp = (LayoutParams) editLL.getLayoutParams();
        lp.bottomMargin = bottom;
        editLL.setLayoutParams(lp);
    }

    /**
     * Reused across layout passes to receive the visible window frame.
     */
    private Rect inputRect = new Rect();

    @Override
    public void onGlobalLayout() {
        // Keyboard height is the screen height minus the visible frame bottom. For example, a 1920
        // screen with a frame bottom of 1100 gives 820, which is above 1920 / 5 = 384, so the
        // keyboard counts as open and editLL sits 820 pixels above the bottom. isShow makes each
        // branch act once per transition.
        getWindowVisibleDisplayFrame(inputRect);
        int screenHeight = DisplayUtil.getDisplayMetrics(getContext()).heightPixels;
        int keyboardHeight = screenHeight - inputRect.bottom;
        if (Math.abs(keyboardHeight) > screenHeight / 5) {// 超过屏幕五分之一则表示弹出了输入法
            if (!isShow) {
                setEditLLBottom(keyboardHeight);
                show();
                if (listener != null) {
                    listener.onKeyBoardShow(keyboardHeight);
                }
            }
        } else {
            if (isShow) {
                hide();
                if (listener != null) {
                    listener.onKeyBoardHide();
                }
            }
        }
    }

    /**
     * Optional; each callback is skipped while it is null.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onSendPub(String txt);

        void onSendDanMu(String txt);

        void onSendLaBa(String txt);

        void onSendSKip(String txt);

        void onKeyBoardShow(int keyboardHeight);

        void onKeyBoardHide();
    }

    /**
     * Starts true, so the first layout pass without a keyboard runs hide and reports
     * onKeyBoardHide.
     */
    private boolean isShow = true;


    public boolean isEditShow() {
        return isShow;
    }

    /**
     * Hiding also closes the type picker; the bottom margin is left as it was.
     */
    private void hide() {
        editLL.setVisibility(View.INVISIBLE);
        typeLL.setVisibility(View.INVISIBLE);
        isShow = false;
    }

    private void show() {
        editLL.setVisibility(View.VISIBLE);
        // Places the cursor after the existing text.
        et_content.setSelection(et_content.getText().toString().length());
        isShow = true;
    }

    /**
     * Takes focus first so the soft input targets et_content; once the keyboard shrinks the
     * visible frame, onGlobalLayout shows the bar.
     */
    public void showKeyBoard() {
        et_content.requestFocus();
        SysUtil.showSoftInput(et_content);
    }

    /**
     * Hides the soft input before dropping focus from the field.
     */
    public void hideKeyBoard() {
        SysUtil.hideSoftInput(et_content);
        et_content.clearFocus();
    }
}
