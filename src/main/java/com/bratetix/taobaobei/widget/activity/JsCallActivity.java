/*
 * Activity with no layout whose only work is reading the launching intent. It takes the scheme and
 * data URI, and from the URI the host, the full data string and the type and roomnumber query
 * parameters, into local variables.
 */
package com.bratetix.taobaobei.widget.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bratetix.taobaobei.application.base.BaseActivity;

public class JsCallActivity extends BaseActivity {

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {

    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        String scheme = intent.getScheme();
        Uri uri = intent.getData();
        // Intents without a data URI skip the URI parsing.
        if (uri != null) {
            String host = uri.getHost();
            String dataString = intent.getDataString();
            String type = uri.getQueryParameter("type");
            String roomnumber = uri.getQueryParameter("roomnumber");
        }

    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {

    }
}
