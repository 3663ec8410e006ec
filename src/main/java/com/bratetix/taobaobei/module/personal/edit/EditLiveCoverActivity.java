/*
 * Lets the user replace the live cover image and upload it. Tapping the cover opens a chooser. The
 * camera branch goes through the permission dispatcher and writes a temp file, while the gallery
 * branch picks an existing photo. Both branches feed the crop screen, whose returned path is kept
 * in changedPath and previewed. Submit uploads that path with the user's token and shows
 * percentage progress, or just closes when nothing was chosen. Request codes 5, 6 and 12 tie each
 * launched screen to its branch in onActivityResult.
 */
package com.bratetix.taobaobei.module.personal.edit;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.DIR;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.widget.activity.ImageCropActivity;
import com.bratetix.taobaobei.widget.dialog.PhotoChooseDialog;

import java.io.File;

import lib.okhttp.simple.HttpListener;
import lib.util.DateUtil;
import lib.util.SysUtil;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * This annotation lets the PermissionsDispatcher library route takeCamera through
 * EditLiveCoverActivityPermissionsDispatcher.
 */
@RuntimePermissions
public class EditLiveCoverActivity extends BaseActivity {

    private ImageView iv_back;
    private ImageView iv_cover;
    private TextView tv_submit;

    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, EditLiveCoverActivity.class);
        } else {
            intent.setClass(context, EditLiveCoverActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_livecover);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Shows the current cover from the cached user info, at the 250 by 310 size passed to
        // ImageUtil, before any new image is chosen.
        ImageUtil.showUrl(this, iv_cover, 250, 310, NetConfig.getImageUrl(App.getApp().getUserInfo().live_banner));
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        iv_cover = (ImageView) findViewById(R.id.iv_cover);
        iv_back = (ImageView) findViewById(R.id.iv_back);
    }


    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        iv_cover.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base class gets the click first, so any click handling it does still runs.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_cover:
                showPhotoChooseDialog();
                break;
            case R.id.tv_submit:
                saveCover();
                break;
        }
    }

    /**
     * Built lazily on the first tap and reused afterwards, so its listener is attached only once.
     */
    private PhotoChooseDialog mPhotoChooseDialog;

    private void showPhotoChooseDialog() {
        if (mPhotoChooseDialog == null) {
            mPhotoChooseDialog = new PhotoChooseDialog(this);
            mPhotoChooseDialog.setListener(new PhotoChooseDialog.Listener() {
                @Override
                public void onSelectedCamera() {
                    // The camera is not started directly: the dispatcher checks or requests CAMERA
                    // first and calls takeCamera only when it is granted.
                    EditLiveCoverActivityPermissionsDispatcher.takeCameraWithPermissionCheck(EditLiveCoverActivity.this);

                }

                @Override
                public void onSelectedDCIM() {
                    choosePic();
                }
            });
        }
        mPhotoChooseDialog.show();
    }

    /**
     * Path of the cropped image, set only when the crop screen returns RESULT_OK. It stays null
     * until then, and saveCover treats that as nothing to upload.
     */
    private String changedPath;

    private void saveCover() {
        if (TextUtils.isEmpty(changedPath)) {
            finish();
        } else {
            upLoadCover(changedPath);
        }
    }

    /**
     * Held in a field so that each progress callback can prefix its percentage with the same text.
     */
    private String tip1;

    /**
     * This repeats saveCover's empty check, so a direct call with an empty path does nothing. The
     * request carries the action name, the file under the "upload_cover" key and the token.
     */
    private void upLoadCover(String path) {
        if (!TextUtils.isEmpty(path)) {
            tip1 = getResources().getString(R.string.Edit_tip_8);
            showProgress(tip1);
            HttpUtils.RequestParam params = new HttpUtils.RequestParam();
            params.action("upload_cover");
            params.add("upload_cover", new File(path));
            params.add("token", App.getApp().getUserInfo().token);
            HttpUtils.getInstance().post(NetConfig.HOST + "iumobile/apis/index.php?", params, new HttpListener() {
                @Override
                public void onException(Throwable e) {
                    super.onException(e);
                    dismissProgressAll();
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onRequestProgress(long progress, long total, boolean done) {
                    // For example, 512 of 2048 bytes gives 25.0, shown as "25.0%". A value like
                    // 33.33333 is cut to its first five characters, giving "33.33%".
                    float per = (float) progress / (float) total * 100;
                    String pers = String.valueOf(per);
                    if (pers.length() > 5) {
                        pers = pers.substring(0, 5);
                    }
                    showProgress(tip1 + " " + pers + "%");
                }


                @Override
                public void onHttpSuccess(String string) {
                    // Progress is dismissed before parsing, so it closes whether the parse
                    // succeeds or fails. A null result or null api_code throws inside the try and
                    // is reported as a parse error.
                    dismissProgressAll();
                    try {
                        Gson gson = new Gson();
                        ResponseResult responseResult = gson.fromJson(string, ResponseResult.class);
                        if (responseResult.getApi_code().equals("200")) {
                            showToastShort(getResources().getString(R.string.Edit_tip_6));
                            // After a successful upload the screen stays open and calls the base
                            // class's getSelfUserInfo; it does not finish here.
                            getSelfUserInfo();
                        } else {
                            // Edit_tip_7 is passed to getApi_msg as the fallback text for this
                            // toast.
                            showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Edit_tip_7)));
                        }
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                }
            });
        }
    }

    /**
     * Temp file path given to the camera in takeCamera and read back when code 6 returns; it is
     * the only link between those two steps.
     */
    private String mTakePhoto;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for all three codes, so changedPath keeps its
        // previous value.
        if (resultCode == RESULT_OK) {
            if (requestCode == 6) {
                cropImage(mTakePhoto);
            } else if (requestCode == 5) {
                // The gallery returns a content Uri, which is turned into a file path because the
                // crop screen takes a path.
                String picPath = SysUtil.getRealpathFromUri(EditLiveCoverActivity.this, data.getData());
                cropImage(picPath);
            } else if (requestCode == 12) {
                changedPath = data.getStringExtra("picpath");
                ImageUtil.showFile(this, iv_cover, 250, 310, changedPath);
            }
        }
    }

    /**
     * The crop screen gets the source path and type 0, and answers under code 12 with the cropped
     * file in "picpath".
     */
    private void cropImage(String path) {
        Intent intent = new Intent(this, ImageCropActivity.class);
        intent.putExtra("picpath", path);
        intent.putExtra("type", 0);
        startActivityForResult(intent, 12);
    }

    private void choosePic() {
        SysUtil.choosePhoto(this, 5);
    }

    //先申请权限，再拍照
    @NeedsPermission(Manifest.permission.CAMERA)
    public void takeCamera() {
        // The millisecond timestamp gives each capture a new file name under DIR.TEMP.
        mTakePhoto = DIR.TEMP + DateUtil.getCurrentMS() + ".jpg";
        SysUtil.startCamera(this, new File(mTakePhoto), 6);

    }

    /**
     * No explanation is shown to the user; the request goes straight on to the system permission
     * prompt.
     */
    @OnShowRationale(Manifest.permission.CAMERA)
    public void showCameraPermissionTip(PermissionRequest request) {
        request.proceed();
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    public void onCameraPermissionRefuse() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    /**
     * This case shows the same toast as a plain denial, and no way to open settings is offered.
     */
    @OnNeverAskAgain(Manifest.permission.CAMERA)
    public void onCameraPermissionNeverAsk() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards the result so the dispatcher can call takeCamera or a denial handler.
        // Permission results arrive here, apart from onActivityResult.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EditLiveCoverActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

}
