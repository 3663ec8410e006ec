/*
 * Drives the camera-and-microphone check for RecordVideoPreActivity. It calls nextActivity
 * directly when both permissions are held. When a rationale is due, it hands a PermissionRequest
 * to the rationale method; otherwise it requests both permissions with code 11. The activity
 * forwards the system result to onRequestPermissionsResult, which runs nextActivity or one of the
 * two failure handlers.
 */
package com.bratetix.taobaobei.module.dynamic.publish;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class RecordVideoPreActivityPermissionsDispatcher {
    /**
     * One request code is used by both the direct request and the rationale's proceed, so both
     * results reach the same branch.
     */
    private static final int REQUEST_NEXTACTIVITY = 11;
    private static final String[] PERMISSION_NEXTACTIVITY = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

    private RecordVideoPreActivityPermissionsDispatcher() {
    }

    static void nextActivityWithPermissionCheck(RecordVideoPreActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_NEXTACTIVITY)) {
            target.nextActivity();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_NEXTACTIVITY)) {
            target.showMediaPermissionTip(new RecordVideoPreActivityNextActivityPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_NEXTACTIVITY, REQUEST_NEXTACTIVITY);
        }
    }

    static void onRequestPermissionsResult(RecordVideoPreActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_NEXTACTIVITY:
                // Counts as granted only when every result is granted. After a denial, if the
                // system would no longer show a rationale, the user chose not to be asked again.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.nextActivity();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_NEXTACTIVITY)) {
                        target.onMediaPermissionNeverAsk();
                    } else {
                        target.onMediaPermissionRefuse();
                    }
                }
                break;
            default:
                // Results for other request codes are ignored.
                break;
        }
    }

    /**
     * Holds the activity weakly so a pending rationale request does not keep it alive. proceed and
     * cancel do nothing once it has been collected.
     */
    private static final class RecordVideoPreActivityNextActivityPermissionRequest implements PermissionRequest {
        private final WeakReference<RecordVideoPreActivity> weakTarget;

        private RecordVideoPreActivityNextActivityPermissionRequest(RecordVideoPreActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            RecordVideoPreActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_NEXTACTIVITY, REQUEST_NEXTACTIVITY);
        }

        @Override
        public void cancel() {
            RecordVideoPreActivity target = weakTarget.get();
            if (target == null) return;
            target.onMediaPermissionRefuse();
        }
    }
}
