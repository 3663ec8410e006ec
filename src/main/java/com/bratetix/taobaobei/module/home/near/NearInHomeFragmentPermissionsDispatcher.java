/*
 * Decides how the fragment's location request proceeds. If both permissions are already held, it
 * calls onLocationPermission directly. Otherwise it either hands the fragment a request object
 * through showLocationPermissionTip, or asks the system using request code 9.
 * onRequestPermissionsResult then maps the answer to one of three fragment methods: granted,
 * refused, or never ask again.
 */
package com.bratetix.taobaobei.module.home.near;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class NearInHomeFragmentPermissionsDispatcher {
  /**
   * Used to match replies in onRequestPermissionsResult; replies with any other code are ignored.
   */
  private static final int REQUEST_ONLOCATIONPERMISSION = 9;

  private static final String[] PERMISSION_ONLOCATIONPERMISSION = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

  private NearInHomeFragmentPermissionsDispatcher() {
  }

  static void onLocationPermissionWithPermissionCheck(NearInHomeFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_ONLOCATIONPERMISSION)) {
      target.onLocationPermission();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONLOCATIONPERMISSION)) {
        target.showLocationPermissionTip(new NearInHomeFragmentOnLocationPermissionPermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_ONLOCATIONPERMISSION, REQUEST_ONLOCATIONPERMISSION);
      }
    }
  }

  static void onRequestPermissionsResult(NearInHomeFragment target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ONLOCATIONPERMISSION:
      // This needs every requested permission to be granted; if either is missing, the request
      // counts as denied.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.onLocationPermission();
      } else {
        // After a denial, if the system no longer offers a rationale, the denial is treated as
        // "never ask again".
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

  private static final class NearInHomeFragmentOnLocationPermissionPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so a pending request does not keep the fragment reachable; proceed and cancel do
     * nothing once it has been collected.
     */
    private final WeakReference<NearInHomeFragment> weakTarget;

    private NearInHomeFragmentOnLocationPermissionPermissionRequest(NearInHomeFragment target) {
      this.weakTarget = new WeakReference<NearInHomeFragment>(target);
    }

    @Override
    public void proceed() {
      NearInHomeFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_ONLOCATIONPERMISSION, REQUEST_ONLOCATIONPERMISSION);
    }

    @Override
    public void cancel() {
      NearInHomeFragment target = weakTarget.get();
      if (target == null) return;
      target.onLocationPermissionRefuse();
    }
  }
}
