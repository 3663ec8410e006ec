/*
 * Runs takeCamera only when the CAMERA permission is held and asks for it otherwise, then routes
 * the system's answer to the activity's camera, denied or never-ask handlers. It holds no state
 * beyond constants, and the activity must forward onRequestPermissionsResult for a request to
 * complete.
 */
package com.bratetix.taobaobei.module.personal.edit;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class EditInfoActivityPermissionsDispatcher {
  /**
   * Permission request code matched in onRequestPermissionsResult; it is separate from the
   * activity-result codes the activity uses.
   */
  private static final int REQUEST_TAKECAMERA = 5;

  private static final String[] PERMISSION_TAKECAMERA = new String[] {"android.permission.CAMERA"};

  private EditInfoActivityPermissionsDispatcher() {
  }

  static void takeCameraWithPermissionCheck(EditInfoActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_TAKECAMERA)) {
      target.takeCamera();
    } else {
      // When the system suggests a rationale, the activity decides through showCameraPermissionTip
      // whether to proceed; otherwise the prompt is shown directly.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_TAKECAMERA)) {
        target.showCameraPermissionTip(new EditInfoActivityTakeCameraPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_TAKECAMERA, REQUEST_TAKECAMERA);
      }
    }
  }

  static void onRequestPermissionsResult(EditInfoActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_TAKECAMERA:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.takeCamera();
        } else {
          // A denial with no rationale to show means the user chose never to be asked again.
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

  private static final class EditInfoActivityTakeCameraPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so a pending request does not keep a destroyed activity alive; once it is gone,
     * both methods do nothing.
     */
    private final WeakReference<EditInfoActivity> weakTarget;

    private EditInfoActivityTakeCameraPermissionRequest(EditInfoActivity target) {
      this.weakTarget = new WeakReference<EditInfoActivity>(target);
    }

    @Override
    public void proceed() {
      EditInfoActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_TAKECAMERA, REQUEST_TAKECAMERA);
    }

    @Override
    public void cancel() {
      EditInfoActivity target = weakTarget.get();
      if (target == null) return;
      target.onCameraPermissionRefuse();
    }
  }
}
