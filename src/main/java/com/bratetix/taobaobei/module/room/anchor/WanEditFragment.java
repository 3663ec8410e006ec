/*
 * Form for adding or editing one entry with a title, an amount and a description capped at 40
 * characters. The mode, the current values and the id arrive in the bundle. Saving requires all
 * three fields to be filled, then sends "room_wan_edit". Deleting first asks for confirmation in a
 * dialog that is built once, then sends "room_wan_del". Both requests end by posting the shared
 * WanEditDoneData on EventBus, with needClose set from the result, and this fragment's own
 * subscriber closes the page through the listener only when needClose is true.
 */
package com.bratetix.taobaobei.module.room.anchor;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.dialog.ConfirmDialog;

import java.lang.reflect.Type;

import lib.okhttp.simple.HttpListener;
import lib.textview.ClearEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 添加编辑条目
 */
public class WanEditFragment extends BaseFragment {

    /**
     * Values of the "mode" bundle key. onInitViews sets the title and delete button only for these
     * two, so any other value leaves both as the layout defines them.
     */
    public static final int MODE_ADD = 0;
    public static final int MODE_EDIT = 1;
    private ConfirmDialog mDeleteConfirm;
    private int mMode = MODE_ADD;
    private String mName;
    private String mMoney;
    private String mDesc;
    /**
     * Read from the bundle key "gameid" and sent to the server as "userid" by both save and
     * delete; it is left out of the request when empty.
     */
    private String mId;
    /**
     * One event object is reused for every result. needClose is overwritten before each post, so
     * it reflects only the latest request.
     */
    private WanEditDoneData wanEditDoneData = new WanEditDoneData();
    private ImageView iv_back;
    private TextView tv_title;
    private ClearEditText et_name;
    private ClearEditText et_balance;
    private ClearEditText et_desc;
    private TextView tv_balancename;
    private TextView tv_delete;
    private TextView tv_count;
    private TextView tv_save;//保存


    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_wan_edit);
    }

    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);
        // A missing "mode" key falls back to 0, which is MODE_ADD.
        mMode = bundle.getInt("mode", 0);
        mName = bundle.getString("name");
        mMoney = bundle.getString("money");
        mDesc = bundle.getString("desc");
        mId = bundle.getString("gameid");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Paired with the unregister in onDestroy, so onEditChange receives WanEditDoneData posts
        // only while the fragment exists.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // In add mode the fields start empty. In edit mode an empty passed value also leaves its
        // field blank.
        if (mMode == MODE_EDIT) {//如果是编辑，就显示当前的参数
            if (!TextUtils.isEmpty(mName)) {
                et_name.setText(mName);
            }
            // "-1" is treated as no amount, the same value the list shows as its default text. The
            // field then stays empty and must be filled before saving.
            if (!TextUtils.isEmpty(mMoney) && !"-1".equals(mMoney)) {
                et_balance.setText(mMoney);
            }
            if (!TextUtils.isEmpty(mDesc)) {
                et_desc.setText(mDesc);
            }
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);//编辑/添加标题
        tv_save = (TextView) findViewById(R.id.tv_save);
        tv_delete = (TextView) findViewById(R.id.tv_delete);
        et_name = (ClearEditText) findViewById(R.id.et_name);
        et_balance = (ClearEditText) findViewById(R.id.et_balance);
        et_desc = (ClearEditText) findViewById(R.id.et_desc);
        tv_count = (TextView) findViewById(R.id.tv_count);
        tv_balancename = (TextView) findViewById(R.id.tv_balancename);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The label next to the amount field comes from the app configuration, not from a fixed
        // resource.
        tv_balancename.setText(App.getApp().getAppConfig().balance_name);
        if (mMode == MODE_ADD) {
            tv_delete.setVisibility(View.GONE);
            tv_title.setText(getResources().getString(R.string.Wan_txt_2));
        } else if (mMode == MODE_EDIT) {
            tv_delete.setVisibility(View.VISIBLE);
            tv_title.setText(getResources().getString(R.string.Wan_txt_3));
        }
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        tv_delete.setOnClickListener(this);
        // Example: pasting text that reaches 45 characters calls setText with the first 40. That
        // call fires this watcher again with length 40, which updates the counter to 40.
        et_desc.addTextChangedListener(new TextWatcher() {//编辑框文字改变时调用，限制介绍最多40字并显示字数
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String txt = et_desc.getText().toString();
                int len = txt.length();
                if (len > 40) {
                    et_desc.setText(txt.substring(0, 40));
                    // Moves the cursor to the end of the shortened text, so typing continues after
                    // it.
                    et_desc.setSelection(40);
                } else {
                    tv_count.setText(String.valueOf(len));
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                // With no listener set, the back button does nothing.
                if (listener != null) {
                    listener.onClose();
                }
                break;
            case R.id.tv_delete://删除该条目
                showDelete();
                break;
            case R.id.tv_save://保存按钮
                save();
                break;
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)//保存或删除请求结束后调用，成功时关闭编辑页
    public void onEditChange(WanEditDoneData event) {
        if (event.needClose) {
            if (listener != null) {
                listener.onClose();
            }
        }
    }

    /**
     * Fields are checked in order: title, amount, description. The first empty one shows its tip
     * and returns before any progress or request. Text made only of spaces passes, because
     * TextUtils.isEmpty checks only the length.
     */
    private void save() {
        String title = et_name.getText().toString();
        if (TextUtils.isEmpty(title)) {
            showToastShort(getResources().getString(R.string.Wan_tip_6));
            return;
        }
        String balance = et_balance.getText().toString();
        if (TextUtils.isEmpty(balance)) {
            showToastShort(getResources().getString(R.string.Wan_tip_7));
            return;
        }
        String intr = et_desc.getText().toString();
        if (TextUtils.isEmpty(intr)) {
            showToastShort(getResources().getString(R.string.Wan_tip_8));
            return;
        }
        showProgress();
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.action("room_wan_edit");
        params.add("title", title);
        params.add("introduce", intr);
        params.add("money", balance);
        if (!TextUtils.isEmpty(mId)) {
            params.add("userid", mId);
        }
        params.add("token", App.getApp().getUserInfo().token);
        // Every path of both callbacks dismisses the progress shown above and posts
        // wanEditDoneData.
        HttpUtils.getInstance().get(NetConfig.HOST + "iumobile/apis/index.php?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                super.onException(e);
                dismissProgress();
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
                // A network failure keeps the page open, with needClose false.
                wanEditDoneData.needClose = false;
                EventBus.getDefault().post(wanEditDoneData);
            }

            @Override
            public void onHttpSuccess(String string) {
                super.onHttpSuccess(string);
                try {
                    Gson gson = new Gson();
                    Type responsetype = new TypeToken<ResponseResult>() {
                    }.getType();
                    ResponseResult responseResult = gson.fromJson(string, responsetype);
                    // Only api_code "200" counts as success. The server message is shown through
                    // getApi_msg, which is given the matching resource string.
                    if (responseResult.getApi_code().equals("200")) {
                        showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Wan_tip_4)));
                        wanEditDoneData.needClose = true;
                    } else {
                        showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Wan_tip_5)));
                        wanEditDoneData.needClose = false;
                    }
                } catch (Exception e) {
                    wanEditDoneData.needClose = false;
                    showToastShort(App.getApp().getResources().getString(R.string.Wan_tip_5));
                }
                dismissProgress();
                EventBus.getDefault().post(wanEditDoneData);
            }
        });
    }

    /**
     * The dialog and its listener are created on the first tap and reused afterwards; later taps
     * only show it again.
     */
    private void showDelete() {//显示删除确认框
        if (mDeleteConfirm == null) {
            mDeleteConfirm = new ConfirmDialog(getActivity());
            mDeleteConfirm.setTip(getResources().getString(R.string.Wan_txt_4));
            mDeleteConfirm.setListener(new ConfirmDialog.Listener() {
                @Override
                public void onConfirm() {
                    delete();
                }
            });
        }
        mDeleteConfirm.show();
    }

    /**
     * Runs only from the dialog's confirm. The delete button is visible only in MODE_EDIT, so this
     * path starts from edit mode.
     */
    private void delete() {//确认删除后向服务器发送信息
        showProgress();
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.action("room_wan_del");
        if (!TextUtils.isEmpty(mId)) {
            params.add("userid", mId);
        }
        params.add("token", App.getApp().getUserInfo().token);
        HttpUtils.getInstance().get(NetConfig.HOST + "iumobile/apis/index.php?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                super.onException(e);
                dismissProgress();
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));
                wanEditDoneData.needClose = false;
                EventBus.getDefault().post(wanEditDoneData);
            }

            @Override
            public void onHttpSuccess(String string) {
                super.onHttpSuccess(string);
                try {
                    Gson gson = new Gson();
                    Type responsetype = new TypeToken<ResponseResult>() {
                    }.getType();
                    ResponseResult responseResult = gson.fromJson(string, responsetype);
                    if (responseResult.getApi_code().equals("200")) {
                        showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Wan_tip_2)));
                        wanEditDoneData.needClose = true;
                    } else {
                        showToastShort(responseResult.getApi_msg(App.getApp().getResources().getString(R.string.Wan_tip_3)));
                        wanEditDoneData.needClose = false;
                    }
                } catch (Exception e) {
                    // Unlike save, a failure to parse here shows the JSON parse message rather
                    // than the delete failure tip.
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                    wanEditDoneData.needClose = false;
                }
                dismissProgress();
                EventBus.getDefault().post(wanEditDoneData);
            }
        });
    }

    /**
     * Set by the host. Back and a successful save or delete all close the page through onClose, so
     * without a listener none of them leaves the page.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onClose();
    }
}
