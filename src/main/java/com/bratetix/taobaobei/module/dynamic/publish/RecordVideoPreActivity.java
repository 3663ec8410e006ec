/*
 * Screen with no layout that makes sure camera and microphone permissions are granted before
 * opening RecordVideoActivity. afterOnCreate hands off to the dispatcher, which calls nextActivity
 * when both permissions are held. Otherwise the dispatcher requests them, and the result returns
 * through onRequestPermissionsResult. Granting opens the recorder; refusal or "never ask again"
 * shows a failure toast. Every outcome ends by finishing this activity.
 */
package com.bratetix.taobaobei.module.dynamic.publish;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class RecordVideoPreActivity extends BaseActivity {

    public static void startFrom(Context context, Intent intent) {

        if (intent == null) {
            intent = new Intent(context, RecordVideoPreActivity.class);
        } else {
            intent.setClass(context, RecordVideoPreActivity.class);
        }
        context.startActivity(intent);
    }


    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        RecordVideoPreActivityPermissionsDispatcher.nextActivityWithPermissionCheck(this);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {

    }


    /**
     * Called by the dispatcher only once both permissions are granted. Finishing removes this
     * screen, so going back from the recorder does not land here.
     */
    @NeedsPermission({"android.permission.CAMERA", "android.permission.RECORD_AUDIO"
    })
    public void nextActivity() {
        RecordVideoActivity.startFrom(this, null);
        finish();
    }

    @OnShowRationale({"android.permission.CAMERA", "android.permission.RECORD_AUDIO"})
    public void showMediaPermissionTip(PermissionRequest request) {
        // The rationale step shows nothing and re-requests the permissions straight away.
        request.proceed();
    }

    @OnPermissionDenied({"android.permission.CAMERA", "android.permission.RECORD_AUDIO"})
    public void onMediaPermissionRefuse() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
        finish();
    }

    /**
     * Same outcome as a plain denial. The dispatcher picks this when, after a denial, the system
     * would no longer show a rationale.
     */
    @OnNeverAskAgain({"android.permission.CAMERA", "android.permission.RECORD_AUDIO"})
    public void onMediaPermissionNeverAsk() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result must be forwarded to the dispatcher, which matches request code 11 and calls
        // nextActivity or one of the failure handlers.
        RecordVideoPreActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
