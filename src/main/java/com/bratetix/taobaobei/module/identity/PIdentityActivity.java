/*
 * Collects a user's contact details (QQ, WeChat, mobile, verification code, email) and up to two
 * category tags, then submits them as an identity verification request. On creation it fetches the
 * tag list over HTTP into mTags, then posts an empty TagListData event so the main thread
 * dismisses the progress and refreshes the adapter. A successful code request starts a background
 * countdown that posts SendCodeTimeData each second, which onTimeChange shows on the send button.
 * A successful submission refreshes the stored user from the server and then closes the screen.
 * Every edit re-checks whether submitting is allowed.
 */
package com.bratetix.taobaobei.module.identity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.login.SendCodeTimeData;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.common.TagItem;
import com.bratetix.taobaobei.pojo.common.TagResponse;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.recyclerview.LinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PIdentityActivity extends BaseActivity implements TextWatcher {
    private ImageView iv_back;
    private EditText et_qq;
    private EditText et_mobile;
    private EditText et_code;
    private EditText et_wx;
    private EditText et_email;
    private TextView tv_sendcode;
    private TextView tv_submit;
    private MyRecyclerView rv_tags;


    private int tagOnColor;
    private int tagNoColor;
    private TagsAdapter mTagsAdapter;
    private ArrayList<TagItem> mTags;
    private ArrayList<String> mSelectedTagIds;

    /**
     * Reuses the caller's intent, keeping its extras, by pointing it at this class, or builds a
     * bare intent when none is given.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, PIdentityActivity.class);
        } else {
            intent.setClass(context, PIdentityActivity.class);
        }
        context.startActivity(intent);
    }

    /**
     * One empty instance is reused for every post; it carries no data and only signals that the
     * tag request has finished, whether or not mTags was refilled.
     */
    private TagListData tagListData = new TagListData();

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_pidentity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate means the object is already subscribed while the base
        // class's onCreate runs; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Must run before queryTags, because the response callback writes into mTags and the event
        // handler uses mTagsAdapter, and both are created here.
        initTagsList();
        // onTagsChange dismisses this on success, on network failure and on unparseable JSON
        // alike.
        showProgress();
        queryTags();//加载分类列表，以供选择
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        et_qq = (EditText) findViewById(R.id.et_qq);
        et_mobile = (EditText) findViewById(R.id.et_mobile);
        et_code = (EditText) findViewById(R.id.et_code);
        et_wx = (EditText) findViewById(R.id.et_wx);
        et_email = (EditText) findViewById(R.id.et_email);
        tv_sendcode = (TextView) findViewById(R.id.tv_sendcode);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        rv_tags = (MyRecyclerView) findViewById(R.id.rv_tags);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_sendcode.setOnClickListener(this);
        tv_submit.setOnClickListener(this);

        // All five fields share one watcher, so any edit re-runs checkSubmit; email is watched but
        // never affects whether submit is enabled.
        et_code.addTextChangedListener(this);
        et_qq.addTextChangedListener(this);
        et_wx.addTextChangedListener(this);
        et_mobile.addTextChangedListener(this);
        et_email.addTextChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.tv_sendcode:
                sendCode();
                break;
            case R.id.tv_submit:
                submit();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        checkSubmit();
    }

    /**
     * Created lazily by timeStart and shut down in onDestroy.
     */
    private ExecutorService mExecutorService;
    /**
     * Seconds left in the countdown, decremented by the worker thread and reset to 60 once it
     * completes.
     */
    private int delayTime = 60;
    /**
     * False while a code request is in flight or a countdown is running, which blocks duplicate
     * requests; it is written from HTTP callbacks, the countdown thread and the main thread.
     */
    private boolean sendcodeEnable = true;//默认允许发送验证码

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops the cached per-tag click listeners.
        clearTagListener();
        if (mExecutorService != null) {
            // Interrupts a countdown thread that is sleeping, so it exits through its catch.
            mExecutorService.shutdownNow();
        }
        super.onDestroy();
    }

    private void initTagsList() {
        tagOnColor = getResources().getColor(R.color.piden_tag_txt_on);
        tagNoColor = getResources().getColor(R.color.piden_tag_txt_no);
        mTags = new ArrayList<>();
        mSelectedTagIds = new ArrayList<>();
        mTagsAdapter = new TagsAdapter(PIdentityActivity.this, mTags);
        rv_tags.setLayoutManager(new LinearLayoutManager(PIdentityActivity.this, 0, false));
        rv_tags.setAdapter(mTagsAdapter);
    }

    //检查所有参数符合要求，填全了，则可以提交了
    private void checkSubmit() {
        // Disabled first, so every early return leaves it disabled. For example, with QQ empty,
        // WeChat filled, mobile filled and code filled it ends enabled; with both QQ and WeChat
        // empty it stays disabled.
        tv_submit.setEnabled(false);
        if (TextUtils.isEmpty(et_qq.getText().toString()) && TextUtils.isEmpty(et_wx.getText().toString())) {
            return;
        }
        if (TextUtils.isEmpty(et_mobile.getText().toString())) {
            return;
        }
        if (TextUtils.isEmpty(et_code.getText().toString())) {
            return;
        }
        tv_submit.setEnabled(true);
    }

    private void queryTags() {
        // Passes no parameters; the exception path and the success path both post tagListData.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/post/cate?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                super.onException(e);
                EventBus.getDefault().post(tagListData);
            }

            @Override
            public void onHttpSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    TagResponse responseResult = gson.fromJson(response, TagResponse.class);
                    // Only code "200" replaces the list; any other code leaves mTags unchanged. A
                    // null code or bad JSON throws and is swallowed below.
                    if (responseResult.getApi_code().equals("200")) {
                        // Cleared even when data is null or empty, so such a "200" response leaves
                        // no tags to choose.
                        mTags.clear();
                        if (responseResult.data != null && responseResult.data.size() != 0) {
                            mTags.addAll(responseResult.data);
                        }
                    }
                } catch (Exception e) {
                    //json解析失败
                }
                // Placed after the try so that a parse failure still dismisses the progress.
                EventBus.getDefault().post(tagListData);
            }
        });
    }

    private void sendCode() {
        // Taps while a request or countdown is active are ignored without feedback.
        if (sendcodeEnable) {
            String mobile = et_mobile.getText().toString();
            if (TextUtils.isEmpty(mobile)) {
                showToastShort(getResources().getString(R.string.Iden_tip_4));
                return;
            }
            // Cleared before the request so a second tap cannot send again; each failure branch
            // sets it back to true.
            sendcodeEnable = false;
            HttpUtils.RequestParam params = new HttpUtils.RequestParam();
            params.add("mobile", mobile);
            HttpUtils.getInstance().post(NetConfig.HOST + "w1/users/code?", params, new HttpListener() {
                @Override
                public void onException(Throwable e) {
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                    sendcodeEnable = true;
                }

                @Override
                public void onHttpSuccess(String response) {
                    try {
                        Gson gson = new Gson();
                        ResponseResult responseResult = gson.fromJson(response, ResponseResult.class);
                        if (responseResult.getApi_code().equals("200")) {
                            //验证码发送成功
                            showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Iden_tip_2)));
                            // The flag stays false here; the countdown re-enables sending when it
                            // ends.
                            timeStart();
                        } else {
                            //验证码发送失败
                            showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Iden_tip_3)));
                            sendcodeEnable = true;
                        }
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                        sendcodeEnable = true;
                    }
                }
            });
        }
    }

    private void timeStart() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // The same event object is reused across countdowns, and its time field is
                // overwritten each second.
                if (timeData == null) {
                    timeData = new SendCodeTimeData();
                }
                // Set before the loop but not posted; the first post comes only after the first
                // one-second sleep.
                timeData.time = String.valueOf(delayTime);
                // Posts "60", "59" … "0": 61 events, one second apart. The "0" event makes
                // onTimeChange restore the label and re-enable sending.
                while (delayTime >= 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return; // the screen is gone (onDestroy's shutdownNow): its countdown ends too
                    }
                    timeData.time = String.valueOf(delayTime);
                    EventBus.getDefault().post(timeData);
                    delayTime--;
                }
                // Reset so that the next countdown starts again from 60.
                delayTime = 60;
                sendcodeEnable = true;
            }
        });
    }

    private SendCodeTimeData timeData;

    //申请认证
    private void submit() {
        // Both callbacks dismiss this progress.
        showProgress(getResources().getString(R.string.PIden_tip_1));
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("qq", et_qq.getText().toString());
        params.add("phone", et_mobile.getText().toString());
        params.add("token", et_code.getText().toString());
        params.add("email", et_email.getText().toString());
        params.add("weixin", et_wx.getText().toString());

        // Selected ids are sent as indexed keys in selection order. For example, a selection
        // ["5","9"] becomes tags[0]=5 and tags[1]=9. Since at most two can be selected, no more
        // than two such keys appear.
        int position = 0;
        for (String tagid : mSelectedTagIds) {
            params.add("tags[" + position + "]", tagid);
            position++;
        }
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/beibeiVerify?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // On failure the screen stays open, so the user can submit again.
                dismissProgress();
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String response) {
                dismissProgress();
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(response, ResponseResult.class);
                    if (responseResult.getApi_code().equals("200")) {
                        //认证申请成功
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Iden_tip_6)));
                        //重新查询一次用户信息，从后台重新获取身份验证状态
                        getUserInfo();
                    } else {
                        //认证申请失败
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Iden_tip_7)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    //用户信息更新
    private void getUserInfo() {
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        // Authenticates with the token stored on the app's current user, not the code field that
        // was sent as "token" in submit.
        param.add("token", App.getApp().getUserInfo().token);
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/users?", param, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // The screen closes even when the refresh fails.
                finish();
            }

            @Override
            public void onHttpSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    User responseResult = gson.fromJson(response, User.class);
                    if (responseResult.getApi_code().equals("200")) {
                        // The event carries the user held by App after saving, not the parsed
                        // response, and is posted only if saveUserInfo returns true.
                        if (saveUserInfo(responseResult)) {
                            EventBus.getDefault().post(App.getApp().getUserInfo());
                        }
                    }
                } catch (Exception e) {
                    //json解析失败了
                }
                // Runs after the try, so the screen finishes whether parsing succeeded or not.
                finish();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeChange(SendCodeTimeData data) {
        if (data != null) {
            // Only "0" ends the countdown on screen; any other value shows the remaining seconds
            // and keeps sending disabled.
            if ("0".equals(data.time)) {
                sendcodeEnable = true;
                tv_sendcode.setText(getResources().getString(R.string.Iden_txt_8));
            } else {
                sendcodeEnable = false;
                tv_sendcode.setText(data.time);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTagsChange(TagListData event) {
        // Runs on the main thread, so the adapter is only notified there, whatever thread
        // delivered the response.
        dismissProgress();
        mTagsAdapter.notifyDataSetChanged();
    }

    private class TagsHolder extends RecyclerView.ViewHolder {
        public TextView tv_tag;

        public TagsHolder(View itemView) {
            super(itemView);
            tv_tag = (TextView) itemView.findViewById(R.id.tv_tag);
        }
    }

    /**
     * Binds directly over mTags, the same list that queryTags clears and refills.
     */
    private class TagsAdapter extends BaseAdapter<TagsHolder, TagItem> {

        public TagsAdapter(Context context, ArrayList<TagItem> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_piden_tag, parent, false);
        }

        @Override
        protected TagsHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new TagsHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(TagsHolder holder, int position) {
            TagItem item = getItem(position);
            holder.tv_tag.setText(item.name);
            // The color reflects membership in mSelectedTagIds; each click re-binds every row
            // through notifyDataSetChanged.
            if (mSelectedTagIds.contains(item.id)) {
                holder.tv_tag.setTextColor(tagOnColor);
            } else {
                holder.tv_tag.setTextColor(tagNoColor);
            }
            // Fetched from a per-id cache, so rebinding a row reuses the same listener instead of
            // allocating a new one.
            holder.itemView.setOnClickListener(addTagClick(item.id));
        }
    }

    /**
     * Toggles a tag. A selected tag is removed; otherwise the oldest selections are evicted until
     * fewer than two remain, and the new one is appended. For example, [a,b] followed by a click
     * on c gives [b,c].
     */
    private class ItemTagClick implements View.OnClickListener {
        private String mTagId;

        public ItemTagClick(String id) {
            mTagId = id;
        }

        @Override
        public void onClick(View v) {
            if (mSelectedTagIds.contains(mTagId)) {
                // With a String argument this is remove(Object), which removes by equality rather
                // than by index.
                mSelectedTagIds.remove(mTagId);
            } else {
                while (mSelectedTagIds.size() >= 2) {
                    // With an int argument this removes by index, dropping the earliest selection.
                    mSelectedTagIds.remove(0);
                }
                mSelectedTagIds.add(mTagId);
            }
            mTagsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Created lazily by addTagClick and keyed by tag id; onDestroy clears it.
     */
    private HashMap<String, ItemTagClick> itemTagListeners;

    private ItemTagClick addTagClick(String id) {
        if (itemTagListeners == null) {
            itemTagListeners = new HashMap<>();
        }
        ItemTagClick listener = itemTagListeners.get(id);
        if (listener == null) {
            listener = new ItemTagClick(id);
            itemTagListeners.put(id, listener);
        }
        return listener;
    }

    private void clearTagListener() {
        if (itemTagListeners != null) {
            itemTagListeners.clear();
        }
    }
}
