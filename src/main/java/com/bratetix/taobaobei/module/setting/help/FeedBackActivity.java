/*
 * Feedback screen. On creation it opens the web feedback page in WebActivity and closes itself;
 * the current user's token is passed in the page's query string. It also holds a native form. Its
 * submit button reads the text field and rejects empty input with a toast. Otherwise it sends the
 * text to the feedback endpoint and closes the screen only when the server answers with code 200.
 */
package com.bratetix.taobaobei.module.setting.help;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.activity.WebActivity;

import lib.okhttp.simple.HttpListener;

import org.json.JSONObject;

/*
 * 意见反馈
 */
public class FeedBackActivity extends BaseActivity {
    private ImageView iv_back;//返回
    private TextView tv_submit;//立即提交
    private EditText et_what;

    /**
     * Starts this screen from any Context, with no extras.
     */
    public static void startFrom(Context context) {
        Intent intent = new Intent(context, FeedBackActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_feedback);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        Intent intent=new Intent();
        // The token comes from the user info held by App and is appended as the last query
        // parameter.
        intent.putExtra("url",NetConfig.HOST+"zww/feedback.php?testwx=1&from=android&token="+ App.getApp().getUserInfo().token);
        WebActivity.startFrom(FeedBackActivity.this, intent);
        // Finishing right away keeps this activity off the back stack, so Back from the web page
        // returns to whatever opened feedback.
        finish();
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
                finish();
                break;
            case R.id.tv_submit:
                submit();
                break;
        }
    }

    //提交意见
    private void submit() {
        // The keyboard is hidden first, even when the input turns out empty and the method returns
        // early.
        hideSoftInput(et_what);
        String content = et_what.getText().toString();
        // TextUtils.isEmpty only catches zero-length text, so whitespace-only feedback is still
        // sent.
        if (TextUtils.isEmpty(content)) {
            showToastShort(getResources().getString(R.string.Help_txt_4));
            return;
        }
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        param.action("save");
        param.add("textarea", content);
        param.add("returntype", "json");
        // The text goes out as a GET to the feedback endpoint, with action save and a json return
        // type.
        HttpUtils.getInstance().get(NetConfig.HOST + "ajax/feedback.php?", param, new HttpListener() {
            @Override
            public void onException(Throwable error) {
                super.onException(error);
                // A network failure only shows a toast; the screen and the typed text stay, so the
                // user can retry.
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    String code = obj.optString("code");
                    String info = obj.optString("info");
                    // code is compared as a string. A missing field (optString gives "") or any
                    // other value takes the else branch, which shows info without closing.
                    if ("200".equals(code)) {
                        showToastShort((info));
                        finish();
                    } else {
                        showToastShort(info);
                    }
                } catch (Exception e) {
                    // Malformed JSON gives a generic toast instead of an exception escaping the
                    // callback.
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }
}
