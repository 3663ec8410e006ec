/*
 * Routes ChatFragment's camera and voice-mode actions through Android runtime permission checks.
 * Each *WithPermissionCheck method runs the action at once when the permission is held. Otherwise
 * it either gives the fragment a PermissionRequest for its rationale tip to proceed or cancel, or
 * it asks the system directly with a per-action request code. The fragment must forward its
 * permission results to onRequestPermissionsResult, which maps the request code back to the action
 * and calls the grant, never-ask or refuse callback. The request objects keep only a weak
 * reference, so an open tip does not keep a destroyed fragment alive.
 */
package com.bratetix.taobaobei.module.room.privatemsg;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class ChatFragmentPermissionsDispatcher {
    private static final String[] PERMISSION_TAKECAMERA = new String[]{"android.permission.CAMERA"};
    private static final String[] PERMISSION_VOICEMODE = new String[]{"android.permission.RECORD_AUDIO"};
    /**
     * Request codes 2 and 3 are the values onRequestPermissionsResult switches on. They must stay
     * distinct from each other and match the codes passed to requestPermissions, both here and in
     * the request classes below.
     */
    private static final int REQUEST_TAKECAMERA = 2;
    private static final int REQUEST_VOICEMODE = 3;

    private ChatFragmentPermissionsDispatcher() {
    }

    /**
     * There are three outcomes. If the permission is held, voiceMode runs directly. If a rationale
     * is due (the user denied before without choosing not to be asked again), the fragment gets a
     * request object so its tip can continue or cancel. Otherwise the system dialog is shown under
     * REQUEST_VOICEMODE.
     */
    static void voiceModeWithPermissionCheck(ChatFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_VOICEMODE)) {
            target.voiceMode();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_VOICEMODE)) {
            target.showAudioPermissionTip(new ChatFragmentVoiceModePermissionRequest(target));
        } else {
            target.requestPermissions(PERMISSION_VOICEMODE, REQUEST_VOICEMODE);
        }
    }

    /**
     * This makes the same three-way decision as voiceModeWithPermissionCheck, for the camera
     * permission and takeCamera.
     */
    static void takeCameraWithPermissionCheck(ChatFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_TAKECAMERA)) {
            target.takeCamera();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_TAKECAMERA)) {
            target.showCameraPermissionTip(new ChatFragmentTakeCameraPermissionRequest(target));
        } else {
            target.requestPermissions(PERMISSION_TAKECAMERA, REQUEST_TAKECAMERA);
        }
    }

    /**
     * After a denial, a false rationale result means the user chose not to be asked again, so the
     * never-ask callback runs; a true result means a plain refusal. Request codes other than 2 and
     * 3 fall to the default branch and are ignored.
     */
    static void onRequestPermissionsResult(ChatFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_TAKECAMERA:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.takeCamera();
                    return;
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_TAKECAMERA)) {
                    target.onCameraPermissionNeverAsk();
                    return;
                } else {
                    target.onCameraPermissionRefuse();
                    return;
                }
            case REQUEST_VOICEMODE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.voiceMode();
                    return;
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_VOICEMODE)) {
                    target.onAudioPermissionNeverAsk();
                    return;
                } else {
                    target.onAudioPermissionRefuse();
                    return;
                }
            default:
                return;
        }
    }

    /**
     * This is handed to the camera tip. proceed re-issues the same request as the direct branch,
     * and cancel reports a refusal. Once the fragment has been collected, both calls do nothing.
     */
    private static final class ChatFragmentTakeCameraPermissionRequest implements PermissionRequest {
        private final WeakReference<ChatFragment> weakTarget;

        private ChatFragmentTakeCameraPermissionRequest(ChatFragment target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            ChatFragment target = this.weakTarget.get();
            if (target != null) {
                target.requestPermissions(ChatFragmentPermissionsDispatcher.PERMISSION_TAKECAMERA, ChatFragmentPermissionsDispatcher.REQUEST_TAKECAMERA);
            }
        }

        @Override
        public void cancel() {
            ChatFragment target = this.weakTarget.get();
            if (target != null) {
                target.onCameraPermissionRefuse();
            }
        }
    }

    /**
     * This is the voice-mode counterpart of the camera request: proceed asks for RECORD_AUDIO
     * under REQUEST_VOICEMODE, and cancel reports an audio refusal.
     */
    private static final class ChatFragmentVoiceModePermissionRequest implements PermissionRequest {
        private final WeakReference<ChatFragment> weakTarget;

        private ChatFragmentVoiceModePermissionRequest(ChatFragment target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            ChatFragment target = this.weakTarget.get();
            if (target != null) {
                target.requestPermissions(ChatFragmentPermissionsDispatcher.PERMISSION_VOICEMODE, ChatFragmentPermissionsDispatcher.REQUEST_VOICEMODE);
            }
        }

        @Override
        public void cancel() {
            ChatFragment target = this.weakTarget.get();
            if (target != null) {
                target.onAudioPermissionRefuse();
            }
        }
    }
}
