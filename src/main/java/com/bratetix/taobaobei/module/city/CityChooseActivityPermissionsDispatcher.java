/*
 * Runs the location permission flow for CityChooseActivity. If permission is already granted it
 * calls the granted callback at once. Otherwise it shows the rationale handler or requests both
 * location permissions under request code 4. Later it maps the system result back to the
 * activity's granted, denied or never-ask callback.
 */
package com.bratetix.taobaobei.module.city;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class CityChooseActivityPermissionsDispatcher {
    /**
     * Identifies this request in onRequestPermissionsResult. Any other code is ignored.
     */
    private static final int REQUEST_ONLOCATIONPERMISSION = 4;

    private static final String[] PERMISSION_ONLOCATIONPERMISSION = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private CityChooseActivityPermissionsDispatcher() {
    }

    static void onLocationPermissionWithPermissionCheck(CityChooseActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONLOCATIONPERMISSION)) {
            target.onLocationPermission();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONLOCATIONPERMISSION)) {
                target.showLocationPermissionTip(new CityChooseActivityOnLocationPermissionPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_ONLOCATIONPERMISSION, REQUEST_ONLOCATIONPERMISSION);
            }
        }
    }

    static void onRequestPermissionsResult(CityChooseActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ONLOCATIONPERMISSION:
                // True only when every requested permission was granted.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onLocationPermission();
                } else {
                    // A denial with no rationale flag is treated as never-ask-again.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONLOCATIONPERMISSION)) {
                        target.onLocationPermissionNeverAsk();
                    } else {
                        target.onLocationPermissionRefuse();
                    }
                }
                break;
            default:
                break;
        }
    }

    private static final class CityChooseActivityOnLocationPermissionPermissionRequest implements PermissionRequest {
        /**
         * Holds the activity weakly, so a pending request does not keep a destroyed activity
         * alive. Both methods do nothing once it has been collected.
         */
        private final WeakReference<CityChooseActivity> weakTarget;

        private CityChooseActivityOnLocationPermissionPermissionRequest(CityChooseActivity target) {
            this.weakTarget = new WeakReference<CityChooseActivity>(target);
        }

        @Override
        public void proceed() {
            CityChooseActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_ONLOCATIONPERMISSION, REQUEST_ONLOCATIONPERMISSION);
        }

        @Override
        public void cancel() {
            CityChooseActivity target = weakTarget.get();
            if (target == null) return;
            target.onLocationPermissionRefuse();
        }
    }
}
