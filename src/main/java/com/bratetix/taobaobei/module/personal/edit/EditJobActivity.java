/*
 * Lets the user edit a job text and hands it back to the caller instead of saving it.
 * startFromResult opens the screen for a result with request code 9, and afterOnCreate fills the
 * field from the cached user info. submit returns whatever was typed under the "job" extra with
 * RESULT_OK. The caller's onActivityResult must match code 9 and read that extra to apply the
 * change.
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

public class EditJobActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_submit;
    private EditText et_what;

    /**
     * A given Intent is reused so its extras reach this screen, and a null one is replaced by a
     * new Intent. Code 9 is what the caller sees in onActivityResult.
     */
    public static void startFromResult(Activity context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, EditJobActivity.class);
        } else {
            intent.setClass(context, EditJobActivity.class);
        }
        context.startActivityForResult(intent, 9);
    }

    /**
     * The result goes to the fragment's onActivityResult, and the fragment must be attached so
     * getActivity() supplies a context.
     */
    public static void startFromResult(Fragment context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context.getActivity(), EditJobActivity.class);
        } else {
            intent.setClass(context.getActivity(), EditJobActivity.class);
        }
        context.startActivityForResult(intent, 9);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_editjob);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Depends on onFindView having already bound et_what; a null or empty job leaves the field
        // as the layout defines it.
        if (!TextUtils.isEmpty(App.getApp().getUserInfo().job)) {
            et_what.setText(App.getApp().getUserInfo().job);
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
                finish();
                break;
            case R.id.tv_submit:
                submit();
                break;
        }
    }

    /**
     * An empty field is not rejected: the caller receives an empty string, so the job can be
     * cleared.
     */
    private void submit() {
        hideSoftInput(et_what);
        String what = et_what.getText().toString();
        Intent intent = new Intent();
        intent.putExtra("job", what);
        setResult(RESULT_OK, intent);
        finish();
    }


}
