/*
 * Connects LauncherActivity's annotated permission methods to the system permission flow for one
 * fixed set of three permissions under request code 7. onPermissionOKWithPermissionCheck runs
 * onPermissionOK at once when all three are held. Otherwise it shows the rationale tip when the
 * system advises it, or asks the system directly. onRequestPermissionsResult then routes the
 * answer back to the matching activity method.
 */
package com.bratetix.taobaobei.module.launcher;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LauncherActivityPermissionsDispatcher {
    private static final String[] PERMISSION_ONPERMISSIONOK = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};
    private static final int REQUEST_ONPERMISSIONOK = 7;

    private LauncherActivityPermissionsDispatcher() {
    }

    static void onPermissionOKWithPermissionCheck(LauncherActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONPERMISSIONOK)) {
            target.onPermissionOK();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONPERMISSIONOK)) {
            target.showPermissionTip(new LauncherActivityOnPermissionOKPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ONPERMISSIONOK, REQUEST_ONPERMISSIONOK);
        }
    }

    /**
     * Only request code 7 is handled. When not every permission is granted, a false rationale flag
     * after a denial is taken to mean the system will not ask again, so onPermissionNeverAsk runs;
     * otherwise onPermissionRefuse runs.
     */
    static void onRequestPermissionsResult(LauncherActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ONPERMISSIONOK:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onPermissionOK();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONPERMISSIONOK)) {
                    target.onPermissionNeverAsk();
                } else {
                    target.onPermissionRefuse();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passed to showPermissionTip. It holds the activity weakly so a pending request does not keep
     * it alive, and does nothing once the activity is gone.
     */
    private static final class LauncherActivityOnPermissionOKPermissionRequest implements PermissionRequest {
        private final WeakReference<LauncherActivity> weakTarget;

        private LauncherActivityOnPermissionOKPermissionRequest(LauncherActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            LauncherActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_ONPERMISSIONOK, REQUEST_ONPERMISSIONOK);
            }

        }

        @Override
        public void cancel() {
            LauncherActivity target = this.weakTarget.get();
            if (target != null) {
                target.onPermissionRefuse();
            }

        }
    }
}
