/*
 * Launches a viewer activity whose content-view, find-view and after-create hooks are all empty,
 * so it adds no layout or behaviour of its own on top of ViewerActivity.
 */
package com.bratetix.taobaobei.module.room.viewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bratetix.taobaobei.module.room.base.ViewerActivity;

public class HalfScreenPullActivity extends ViewerActivity {
    /**
     * Reuses the caller's intent when one is given, so its extras and flags survive and only the
     * target component changes to this class; a null intent gets a fresh one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, HalfScreenPullActivity.class);
        } else {
            intent.setClass(context, HalfScreenPullActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {

    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {

    }


}
