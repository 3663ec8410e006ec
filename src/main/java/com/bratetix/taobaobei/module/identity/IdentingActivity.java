/*
 * Shows where the current user's identity check stands by choosing images for two indicator views
 * from the person_verify value of the cached user. The back arrow closes the screen. afterOnCreate
 * uses the views that onFindView looks up, so the lookup has to run first.
 */
package com.bratetix.taobaobei.module.identity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;

public class IdentingActivity extends BaseActivity {
    private ImageView iv_back;
    private ImageView iv_ing;
    private ImageView iv_ok;

    /**
     * A caller's Intent is reused, keeping its extras and flags but pointed at this screen; with
     * null a plain Intent is built.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, IdentingActivity.class);
        } else {
            intent.setClass(context, IdentingActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_identing);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Only "2" (iden_ing and iden_fail) and "3" (iden_pass on both) change the images. Any
        // other value, null included, leaves the layout's images.
        String status = App.getApp().getUserInfo().person_verify;
        // Calling equals on the literal keeps a null status from throwing.
        if ("2".equals(status)) {
            iv_ing.setImageResource(R.drawable.iden_ing);
            iv_ok.setImageResource(R.drawable.iden_fail);
        } else if ("3".equals(status)) {
            iv_ing.setImageResource(R.drawable.iden_pass);
            iv_ok.setImageResource(R.drawable.iden_pass);
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_ing = (ImageView) findViewById(R.id.iv_ing);
        iv_ok = (ImageView) findViewById(R.id.iv_ok);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // Only the back arrow has a listener, so it is the only case onClick handles.
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }
}
