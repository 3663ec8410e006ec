/*
 * Edits the nickname and returns it to the caller rather than saving it. The screen is opened for
 * a result with request code 7 and filled from the cached user info. On submit it returns the text
 * under "nickname" with RESULT_OK, but only when the text is not empty.
 */
package com.bratetix.taobaobei.module.personal.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;

public class EditNickActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_submit;
    private EditText et_what;

    /**
     * A given Intent keeps its extras, and a null one is replaced by a new Intent. The caller
     * recognises the reply by code 7.
     */
    public static void startFromResult(Activity context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, EditNickActivity.class);
        } else {
            intent.setClass(context, EditNickActivity.class);
        }
        context.startActivityForResult(intent, 7);
    }

    /**
     * The reply goes to the fragment's onActivityResult, and the fragment must be attached for
     * getActivity() to supply a context.
     */
    public static void startFromResult(Fragment context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context.getActivity(), EditNickActivity.class);
        } else {
            intent.setClass(context.getActivity(), EditNickActivity.class);
        }
        context.startActivityForResult(intent, 7);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_editnick);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Depends on onFindView having bound et_what. There is no empty check, so a null nickname
        // simply leaves the field blank.
        et_what.setText(App.getApp().getUserInfo().nickname);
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

    /**
     * Empty input shows Edit_tip_1 and keeps the screen open with no result set. TextUtils.isEmpty
     * checks only length, so text made only of spaces is accepted.
     */
    private void submit() {
        hideSoftInput(et_what);
        String what = et_what.getText().toString();
        if (TextUtils.isEmpty(what)) {
            showToastShort(getResources().getString(R.string.Edit_tip_1));
        } else {
            Intent intent = new Intent();
            intent.putExtra("nickname", what);
            setResult(RESULT_OK, intent);
            finish();
        }
    }


}
