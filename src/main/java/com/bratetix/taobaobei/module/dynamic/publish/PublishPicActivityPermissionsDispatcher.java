/*
 * Calls startCamera only when both CAMERA and RECORD_AUDIO are granted. If both are already held
 * it calls startCamera at once. Otherwise it either gives the activity a pending request for its
 * rationale callback or asks the system directly with code 10. The activity forwards
 * onRequestPermissionsResult here. There, code 10 starts the camera on a full grant, and otherwise
 * reports never-ask-again when no rationale would be shown, or a plain refusal. Other codes are
 * ignored.
 */
package com.bratetix.taobaobei.module.dynamic.publish;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class PublishPicActivityPermissionsDispatcher {
    private static final int REQUEST_STARTCAMERA = 10;

    private static final String[] PERMISSION_STARTCAMERA = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

    private PublishPicActivityPermissionsDispatcher() {
    }

    static void startCameraWithPermissionCheck(PublishPicActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTCAMERA)) {
            target.startCamera();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTCAMERA)) {
                target.showMediaPermissionTip(new PublishPicActivityStartCameraPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_STARTCAMERA, REQUEST_STARTCAMERA);
            }
        }
    }

    static void onRequestPermissionsResult(PublishPicActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STARTCAMERA:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.startCamera();
                } else {
                    // After a denial, a false rationale flag means the user chose never ask again.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTCAMERA)) {
                        target.onMediaPermissionNeverAsk();
                    } else {
                        target.onMediaPermissionRefuse();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds the activity weakly so that a pending request does not keep it alive. proceed and
     * cancel do nothing once the activity has been collected.
     */
    private static final class PublishPicActivityStartCameraPermissionRequest implements PermissionRequest {
        private final WeakReference<PublishPicActivity> weakTarget;

        private PublishPicActivityStartCameraPermissionRequest(PublishPicActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            PublishPicActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_STARTCAMERA, REQUEST_STARTCAMERA);
            }

        }

        @Override
        public void cancel() {
            PublishPicActivity target = this.weakTarget.get();
            if (target != null) {
                target.onMediaPermissionRefuse();
            }
        }
    }
}
