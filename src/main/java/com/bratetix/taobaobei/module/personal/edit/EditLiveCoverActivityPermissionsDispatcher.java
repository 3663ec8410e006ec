/*
 * Wraps takeCamera in a CAMERA runtime permission check for EditLiveCoverActivity.
 * takeCameraWithPermissionCheck runs takeCamera at once if the permission is already held.
 * Otherwise it requests the permission, first passing through the activity's rationale hook when
 * the system asks for one. onRequestPermissionsResult, forwarded from the activity, then calls
 * takeCamera or a denial handler.
 */
package com.bratetix.taobaobei.module.personal.edit;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class EditLiveCoverActivityPermissionsDispatcher {

  private static final String[] PERMISSION_TAKECAMERA = new String[] {"android.permission.CAMERA"};

  /**
   * Permission results come back through onRequestPermissionsResult, not onActivityResult, so
   * sharing the value 6 with the camera's activity request causes no clash.
   */
  private static final int REQUEST_TAKECAMERA = 6;

  private EditLiveCoverActivityPermissionsDispatcher() {
  }

  static void takeCameraWithPermissionCheck(EditLiveCoverActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_TAKECAMERA)) {
      target.takeCamera();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_TAKECAMERA)) {
        target.showCameraPermissionTip(new EditLiveCoverActivityTakeCameraPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_TAKECAMERA, REQUEST_TAKECAMERA);
      }
    }
  }

  static void onRequestPermissionsResult(EditLiveCoverActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_TAKECAMERA:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.takeCamera();
        } else {
          // After a denial, a false rationale flag means the user chose not to be asked again.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_TAKECAMERA)) {
            target.onCameraPermissionNeverAsk();
          } else {
            target.onCameraPermissionRefuse();
          }
        }
        break;
      default:
        break;
    }
  }

  private static final class EditLiveCoverActivityTakeCameraPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so a pending request does not keep a finished activity alive; proceed and cancel
     * do nothing once it is gone.
     */
    private final WeakReference<EditLiveCoverActivity> weakTarget;

    private EditLiveCoverActivityTakeCameraPermissionRequest(EditLiveCoverActivity target) {
      this.weakTarget = new WeakReference<EditLiveCoverActivity>(target);
    }

    @Override
    public void proceed() {
      EditLiveCoverActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_TAKECAMERA, REQUEST_TAKECAMERA);
    }

    @Override
    public void cancel() {
      EditLiveCoverActivity target = weakTarget.get();
      if (target == null) return;
      target.onCameraPermissionRefuse();
    }
  }
}
