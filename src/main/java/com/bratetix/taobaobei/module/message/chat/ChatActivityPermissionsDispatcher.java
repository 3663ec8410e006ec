/*
 * Runs the camera and voice-mode actions of ChatActivity only after the matching runtime
 * permission is granted. Each check method does one of three things: it calls the action at once,
 * hands the activity a PermissionRequest so it can explain the permission first, or asks the
 * system directly. The system's answer must be passed back through onRequestPermissionsResult with
 * the same request codes. A denial is then reported as either a plain refusal or a permanent one,
 * depending on whether a rationale would still be shown.
 */
package com.bratetix.taobaobei.module.message.chat;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class ChatActivityPermissionsDispatcher {
  /**
   * Request codes match a system result to its action, so each code must be distinct from the
   * other.
   */
  private static final int REQUEST_TAKECAMERA = 0;

  private static final String[] PERMISSION_TAKECAMERA = new String[] {Manifest.permission.CAMERA};

  private static final int REQUEST_VOICEMODE = 1;

  private static final String[] PERMISSION_VOICEMODE = new String[] {Manifest.permission.RECORD_AUDIO};

  private ChatActivityPermissionsDispatcher() {
  }

  static void voiceModeWithPermissionCheck(ChatActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_VOICEMODE)) {
      target.voiceMode();
    } else {
      // True when the user has denied before without choosing never ask again. The activity shows
      // its tip first, and the request object's proceed or cancel then continues the flow.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_VOICEMODE)) {
        target.showAudioPermissionTip(new ChatActivityVoiceModePermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_VOICEMODE, REQUEST_VOICEMODE);
      }
    }
  }

  static void takeCameraWithPermissionCheck(ChatActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_TAKECAMERA)) {
      target.takeCamera();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_TAKECAMERA)) {
        target.showCameraPermissionTip(new ChatActivityTakeCameraPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_TAKECAMERA, REQUEST_TAKECAMERA);
      }
    }
  }

  /**
   * Handles the system's answer for both request codes; codes from any other request reach the
   * default branch and are ignored.
   */
  static void onRequestPermissionsResult(ChatActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_TAKECAMERA:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.takeCamera();
      } else {
        // After a denial, a false rationale check means the user chose never ask again, so the
        // permanent-denial callback runs instead of the plain refusal.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_TAKECAMERA)) {
          target.onCameraPermissionNeverAsk();
        } else {
          target.onCameraPermissionRefuse();
        }
      }
      break;
      case REQUEST_VOICEMODE:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.voiceMode();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_VOICEMODE)) {
            target.onAudioPermissionNeverAsk();
          } else {
            target.onAudioPermissionRefuse();
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Passed to the activity while its tip is shown. The weak reference keeps this object from
   * holding a destroyed activity alive, and both methods do nothing once the activity is gone.
   */
  private static final class ChatActivityTakeCameraPermissionRequest implements PermissionRequest {
    private final WeakReference<ChatActivity> weakTarget;

    private ChatActivityTakeCameraPermissionRequest(ChatActivity target) {
      this.weakTarget = new WeakReference<ChatActivity>(target);
    }

    @Override
    public void proceed() {
      ChatActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_TAKECAMERA, REQUEST_TAKECAMERA);
    }

    @Override
    public void cancel() {
      ChatActivity target = weakTarget.get();
      if (target == null) return;
      target.onCameraPermissionRefuse();
    }
  }

  private static final class ChatActivityVoiceModePermissionRequest implements PermissionRequest {
    private final WeakReference<ChatActivity> weakTarget;

    private ChatActivityVoiceModePermissionRequest(ChatActivity target) {
      this.weakTarget = new WeakReference<ChatActivity>(target);
    }

    @Override
    public void proceed() {
      ChatActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_VOICEMODE, REQUEST_VOICEMODE);
    }

    @Override
    public void cancel() {
      ChatActivity target = weakTarget.get();
      if (target == null) return;
      target.onAudioPermissionRefuse();
    }
  }
}
