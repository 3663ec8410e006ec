/*
 * Edits the recommender field and saves it straight to the server rather than returning it to a
 * caller. Submit posts the value and parses the reply as User. On code "200" it stores the reply
 * through the base class's saveUserInfo, posts the cached UserInfo on EventBus and closes. Both
 * back paths go through exit, which keeps the user here until UserInfo.canExitFromRecommentPage
 * allows leaving.
 */
package com.bratetix.taobaobei.module.personal.edit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.util.HttpUtils;

import lib.okhttp.simple.HttpListener;

import org.greenrobot.eventbus.EventBus;

public class EditRecommendActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_submit;
    private EditText et_what;

    /**
     * Started with startActivity, so the caller gets no result; other screens learn of the change
     * only from the EventBus post.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, EditRecommendActivity.class);
        } else {
            intent.setClass(context, EditRecommendActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_editrecommend);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Fills the field only from a non-empty stored value, and depends on onFindView having
        // bound et_what.
        if (!TextUtils.isEmpty(App.getApp().getUserInfo().tuijianren)) {
            et_what.setText(App.getApp().getUserInfo().tuijianren);
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        et_what = (EditText) findViewById(R.id.et_what);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                exit();
                break;
            case R.id.tv_submit:
                submit();
                break;
        }
    }

    private void submit() {
        hideSoftInput(et_what);
        String what = et_what.getText().toString();
        // Empty input is refused with the same Edit_tip_4 text that exit shows.
        if (TextUtils.isEmpty(what)) {
            showToastShort(getResources().getString(R.string.Edit_tip_4));
        } else {
            HttpUtils.RequestParam params = new HttpUtils.RequestParam();
            params.add("tuijianren", what);
            // Only the tuijianren field is sent, and the reply is parsed as User so that
            // saveUserInfo can store it.
            HttpUtils.getInstance().post(NetConfig.HOST + "w1/users/save?", params, new HttpListener() {
                @Override
                public void onException(Throwable e) {
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onHttpSuccess(String string) {
                    try {
                        Gson gson = new Gson();
                        User responseResult = gson.fromJson(string, User.class);
                        if (responseResult.getApi_code().equals("200")) {
                            // The screen closes only if saveUserInfo returns true; when it returns
                            // false the screen stays open and no message is shown here.
                            if (saveUserInfo(responseResult)) {
                                EventBus.getDefault().post(App.getApp().getUserInfo());
                                finish();
                            }
                        } else {
                            showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Edit_tip_3)));
                        }
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                }
            });
        }
    }

    /**
     * The hardware back button is also routed through exit, so the same rule controls leaving by
     * either path.
     */
    @Override
    public void onBackPressed() {
        exit();
    }

    private void exit() {
        UserInfo mine = App.getApp().getUserInfo();
        // UserInfo alone decides whether leaving is allowed. When it returns false, neither back
        // path can close the screen, and only a successful submit finishes it.
        if (mine.canExitFromRecommentPage()) {
            finish();
        } else {
            showToastLong(getResources().getString(R.string.Edit_tip_4));
        }
    }


}
