/*
 * Gates two StartShowActivity actions behind Android runtime permissions: location for
 * onLocationPermission, and camera plus microphone for skipToPlay. Each WithPermissionCheck method
 * runs its action at once when the group is already held. Otherwise it either gives the activity a
 * PermissionRequest so it can show a rationale first, or asks the system directly. The activity
 * must pass its permission result into onRequestPermissionsResult. That method uses the request
 * code to pick the group, then calls the action, the never-ask handler or the refuse handler. The
 * request codes and permission arrays are shared by the check methods, the result router and both
 * PermissionRequest classes.
 */
package com.bratetix.taobaobei.module.room;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class StartShowActivityPermissionsDispatcher {
   /**
    * The request code routes a result back to the location branch, so it must differ from
    * REQUEST_SKIPTOPLAY or results would land in the wrong case.
    */
   private static final int REQUEST_ONLOCATIONPERMISSION = 12;

  /**
   * Fine and coarse location are checked and requested together as one group, not one at a time.
   */
  private static final String[] PERMISSION_ONLOCATIONPERMISSION = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

  private static final int REQUEST_SKIPTOPLAY = 13;

  /**
   * Camera and audio form one group, so a partial grant still counts as not granted for
   * skipToPlay.
   */
  private static final String[] PERMISSION_SKIPTOPLAY = new String[] {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

  /**
   * Only static helpers; the class is never instantiated.
   */
  private StartShowActivityPermissionsDispatcher() {
  }

  static void onLocationPermissionWithPermissionCheck(StartShowActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONLOCATIONPERMISSION)) {
      target.onLocationPermission();
    } else {
      // A rationale is due after an earlier plain denial, so the activity shows its tip and later
      // calls proceed or cancel on the request object.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONLOCATIONPERMISSION)) {
        target.showLocationPermissionTip(new StartShowActivityOnLocationPermissionPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_ONLOCATIONPERMISSION, REQUEST_ONLOCATIONPERMISSION);
      }
    }
  }

  static void skipToPlayWithPermissionCheck(StartShowActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SKIPTOPLAY)) {
      target.skipToPlay();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SKIPTOPLAY)) {
        target.showMediaPermissionTip(new StartShowActivitySkipToPlayPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_SKIPTOPLAY, REQUEST_SKIPTOPLAY);
      }
    }
  }

  static void onRequestPermissionsResult(StartShowActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ONLOCATIONPERMISSION:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.onLocationPermission();
      } else {
        // After a denial, a false rationale means the system will no longer show its dialog, so
        // this is treated as never-ask; true means a plain refusal that may be asked again.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONLOCATIONPERMISSION)) {
          target.onLocationPermissionNeverAsk();
        } else {
          target.onLocationPermissionRefuse();
        }
      }
      break;
      case REQUEST_SKIPTOPLAY:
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
      // Unknown codes are ignored, so the activity can forward every permission result here.
      default:
      break;
    }
  }

  /**
   * Holds the activity weakly so a pending rationale tip does not keep a destroyed activity alive;
   * once it is collected, proceed and cancel do nothing.
   */
  private static final class StartShowActivityOnLocationPermissionPermissionRequest implements PermissionRequest {
    private final WeakReference<StartShowActivity> weakTarget;

    private StartShowActivityOnLocationPermissionPermissionRequest(StartShowActivity target) {
      this.weakTarget = new WeakReference<StartShowActivity>(target);
    }

    @Override
    public void proceed() {
      StartShowActivity target = weakTarget.get();
      if (target == null) return;
      // Reuses the same request code so the system result is routed back to the location case.
      ActivityCompat.requestPermissions(target, PERMISSION_ONLOCATIONPERMISSION, REQUEST_ONLOCATIONPERMISSION);
    }

    @Override
    public void cancel() {
      StartShowActivity target = weakTarget.get();
      if (target == null) return;
      // Dismissing the rationale counts as a refusal, not as never-ask.
      target.onLocationPermissionRefuse();
    }
  }

  private static final class StartShowActivitySkipToPlayPermissionRequest implements PermissionRequest {
    private final WeakReference<StartShowActivity> weakTarget;

    private StartShowActivitySkipToPlayPermissionRequest(StartShowActivity target) {
      this.weakTarget = new WeakReference<StartShowActivity>(target);
    }

    @Override
    public void proceed() {
      StartShowActivity target = weakTarget.get();
      if (target == null) return;
      // Same request code as the direct request, so the result reaches the REQUEST_SKIPTOPLAY
      // case.
      ActivityCompat.requestPermissions(target, PERMISSION_SKIPTOPLAY, REQUEST_SKIPTOPLAY);
    }

    @Override
    public void cancel() {
      StartShowActivity target = weakTarget.get();
      if (target == null) return;
      // Cancelling the tip reports a plain media refusal.
      target.onMediaPermissionRefuse();
    }
  }
}
