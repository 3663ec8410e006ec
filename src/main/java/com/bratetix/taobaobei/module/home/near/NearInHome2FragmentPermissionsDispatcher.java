/*
 * Runs the location permission flow for NearInHome2Fragment using PermissionsDispatcher helpers. A
 * check calls onLocationPermission at once when both location permissions are held. If they are
 * not, it calls the rationale hook when Android says a rationale should be shown, and otherwise
 * requests them under code 8. The request result is routed back to the granted, refused or
 * never-ask method on the fragment. The rationale hook receives a PermissionRequest that holds the
 * fragment weakly.
 */
package com.bratetix.taobaobei.module.home.near;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class NearInHome2FragmentPermissionsDispatcher {
  private static final int REQUEST_ONLOCATIONPERMISSION = 8;

  private static final String[] PERMISSION_ONLOCATIONPERMISSION = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

  private NearInHome2FragmentPermissionsDispatcher() {
  }

  /**
   * Called from initData. Each branch ends in a callback on the fragment or in a system permission
   * request.
   */
  static void onLocationPermissionWithPermissionCheck(NearInHome2Fragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_ONLOCATIONPERMISSION)) {
      target.onLocationPermission();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONLOCATIONPERMISSION)) {
        target.showLocationPermissionTip(new NearInHome2FragmentOnLocationPermissionPermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_ONLOCATIONPERMISSION, REQUEST_ONLOCATIONPERMISSION);
      }
    }
  }

  /**
   * Codes other than 8 are ignored. On denial, if Android no longer asks for a rationale, the user
   * chose not to be asked again and the never-ask method runs. Otherwise the plain refusal method
   * runs.
   */
  static void onRequestPermissionsResult(NearInHome2Fragment target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ONLOCATIONPERMISSION:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.onLocationPermission();
      } else {
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONLOCATIONPERMISSION)) {
          target.onLocationPermissionNeverAsk();
        } else  {
          target.onLocationPermissionRefuse();
        }
      }
      break;
      default:
      break;
    }
  }

  private static final class NearInHome2FragmentOnLocationPermissionPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so that a pending request doesn't keep the fragment alive. proceed and cancel do
     * nothing once it has been collected.
     */
    private final WeakReference<NearInHome2Fragment> weakTarget;

    private NearInHome2FragmentOnLocationPermissionPermissionRequest(NearInHome2Fragment target) {
      this.weakTarget = new WeakReference<NearInHome2Fragment>(target);
    }

    @Override
    public void proceed() {
      NearInHome2Fragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_ONLOCATIONPERMISSION, REQUEST_ONLOCATIONPERMISSION);
    }

    @Override
    public void cancel() {
      NearInHome2Fragment target = weakTarget.get();
      if (target == null) return;
      target.onLocationPermissionRefuse();
    }
  }
}
