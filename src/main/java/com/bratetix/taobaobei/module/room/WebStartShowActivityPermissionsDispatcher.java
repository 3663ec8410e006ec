/*
 * Guards two actions of WebStartShowActivity with runtime permissions: starting location (fine
 * plus coarse location) and skipToPlay (camera plus audio). Each check method runs the action
 * right away when every permission in its group is granted; otherwise it hands a request object to
 * the activity's rationale method or asks the system directly. The activity must forward
 * onRequestPermissionsResult here, where the request code picks the group and the results decide
 * between the action, the never-ask handler and the refuse handler. The request objects reach the
 * activity only through weak references.
 */
package com.bratetix.taobaobei.module.room;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class WebStartShowActivityPermissionsDispatcher {
    /**
     * The two codes must differ and match the switch in onRequestPermissionsResult.
     */
    private static final int REQUEST_ONLOCATIONPERMISSION = 14;

    private static final int REQUEST_SKIPTOPLAY = 15;

    /**
     * Checked as a group: hasSelfPermissions needs every entry granted.
     */
    private static final String[] PERMISSION_ONLOCATIONPERMISSION = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    private static final String[] PERMISSION_SKIPTOPLAY = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

    /**
     * Static helpers only; never instantiated.
     */
    private WebStartShowActivityPermissionsDispatcher() {
    }

    /**
     * Granted runs the action; a rationale case routes through the activity's tip method with a
     * request object; otherwise the system dialog is shown directly.
     */
    static void onLocationPermissionWithPermissionCheck(WebStartShowActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONLOCATIONPERMISSION)) {
            target.onLocationPermission();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONLOCATIONPERMISSION)) {
                target.showLocationPermissionTip(new WebStartShowActivityOnLocationPermissionPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_ONLOCATIONPERMISSION, REQUEST_ONLOCATIONPERMISSION);
            }
        }
    }

    static void skipToPlayWithPermissionCheck(WebStartShowActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SKIPTOPLAY)) {
            target.skipToPlay();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SKIPTOPLAY)) {
                target.showMediaPermissionTip(new WebStartShowActivitySkipToPlayPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_SKIPTOPLAY, REQUEST_SKIPTOPLAY);
            }
        }
    }

    static void onRequestPermissionsResult(WebStartShowActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ONLOCATIONPERMISSION:
                // The location action runs only if verifyPermissions accepts the results.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onLocationPermission();
                } else {
                    // After a denial, a false rationale flag means the system will no longer ask,
                    // so the never-ask handler runs; otherwise the plain refuse handler runs.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONLOCATIONPERMISSION)) {
                        target.onLocationPermissionNeverAsk();
                    } else {
                        target.onLocationPermissionRefuse();
                    }
                }
                break;
            case REQUEST_SKIPTOPLAY:
                // Same rule for the camera/audio group; request codes not listed here are ignored.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.skipToPlay();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SKIPTOPLAY)) {
                        target.onMediaPermissionNeverAsk();
                    } else {
                        target.onMediaPermissionRefuse();
                    }
                }
                break;
        }
    }

    /**
     * Weak reference so a pending request does not keep the activity alive; once it is collected,
     * proceed and cancel do nothing.
     */
    private static final class WebStartShowActivityOnLocationPermissionPermissionRequest implements PermissionRequest {
        private final WeakReference<WebStartShowActivity> weakTarget;

        private WebStartShowActivityOnLocationPermissionPermissionRequest(WebStartShowActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            WebStartShowActivity target = weakTarget.get();
            if (target == null) return;
            // Uses the same request code, so the answer comes back through
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(target, PERMISSION_ONLOCATIONPERMISSION, REQUEST_ONLOCATIONPERMISSION);
        }

        @Override
        public void cancel() {
            WebStartShowActivity target = weakTarget.get();
            if (target == null) return;
            // Cancelling counts as a refusal.
            target.onLocationPermissionRefuse();
        }
    }

    /**
     * Camera/audio version of the location request object, with the same weak-reference handling.
     */
    private static final class WebStartShowActivitySkipToPlayPermissionRequest implements PermissionRequest {
        private final WeakReference<WebStartShowActivity> weakTarget;

        private WebStartShowActivitySkipToPlayPermissionRequest(WebStartShowActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            WebStartShowActivity target = weakTarget.get();
            if (target == null) return;
            // The result returns under REQUEST_SKIPTOPLAY and may then run skipToPlay.
            ActivityCompat.requestPermissions(target, PERMISSION_SKIPTOPLAY, REQUEST_SKIPTOPLAY);
        }

        @Override
        public void cancel() {
            WebStartShowActivity target = weakTarget.get();
            if (target == null) return;
            // Cancelling shows the media refusal toast through the activity.
            target.onMediaPermissionRefuse();
        }
    }
}
