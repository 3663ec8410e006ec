/*
 * Lets the user pick or receive a local video, shows a thumbnail of it, choose a tag, and publish
 * it with a text post. A submit first uploads the file, either to an Alibaba Cloud OSS bucket or
 * to an HTTP upload endpoint chosen by the app config, and only on upload success calls publish(),
 * which sends the text, tag id and stored file name to the post API. Thumbnails are decoded on a
 * cached thread pool and handed back to the main thread through EventBus as a BitmapData object.
 * That object is shared with onDestroy under a lock on the activity, so that a decode finishing
 * after destruction recycles its own bitmap.
 */
package com.bratetix.taobaobei.module.dynamic.publish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.AppConfig;
import com.bratetix.taobaobei.module.dynamic.PublishDynamicEvent;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.common.TagItem;
import com.bratetix.taobaobei.pojo.common.TagResponse;
import com.bratetix.taobaobei.pojo.file.UpLoadFileResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.activity.VideoPreviewActivity;
import com.bratetix.taobaobei.widget.activity.multipick.MultiVideoPickActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PublishVideoActivity extends BaseActivity {

    /**
     * Local file path of the chosen video; empty or null means nothing is chosen yet, which makes
     * the photo view open the picker instead of the preview.
     */
    private String mVideoPath;
    private EditText et_text;
    private TextView tv_tag;
    private TextView tv_submit;
    private ImageView iv_back;
    private ImageView iv_photo;

    public static void startFrom(Context context) {
        Intent intent = new Intent(context, PublishVideoActivity.class);
        context.startActivity(intent);
    }

    /**
     * The path is passed under the "videopath" extra, which onGetIntent reads back into
     * mVideoPath.
     */
    public static void startFrom(Context context, String videopath) {
        Intent intent = new Intent(context, PublishVideoActivity.class);
        intent.putExtra("videopath", videopath);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_publish_video);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mVideoPath = intent.getStringExtra("videopath");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate, so the thumbnail subscriber exists before
        // anything the base create step starts can post a BitmapData; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Tags are requested on every creation, whether or not a video path was passed in.
        getTags();
        // With no path the default image is shown and the picker opens at once; with a path the
        // thumbnail is decoded in the background.
        if (TextUtils.isEmpty(mVideoPath)) {
            iv_photo.setImageResource(R.drawable.add_upphoto);
            chooseVideo();
        } else {
            loadBitmap();
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_tag = (TextView) findViewById(R.id.tv_tag);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        et_text = (EditText) findViewById(R.id.et_text);
        iv_photo = (ImageView) findViewById(R.id.iv_photo);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
        tv_tag.setOnClickListener(this);
        iv_photo.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_submit:
                upload();
                break;
            case R.id.tv_tag:
                showTagChoose();
                break;
            case R.id.iv_photo:
                if (TextUtils.isEmpty(mVideoPath)) {
                    chooseVideo();
                } else {
                    VideoPreviewActivity.startFrom(this, mVideoPath);
                }
                break;
        }

    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // shutdownNow after shutdown also interrupts a decode still running, besides refusing new
        // tasks.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Same lock as the worker in loadBitmap: once bitmapData is null here, a worker that
        // finishes later sees the identity mismatch and recycles its own bitmap instead of storing
        // it.
        synchronized (this) {
            if (bitmapData != null) {
                Bitmap bitmap = bitmapData.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmapData = null;
            }
        }
        super.onDestroy();
    }

    private void chooseVideo() {
        Intent intent = new Intent(this, MultiVideoPickActivity.class);
        // Asks the picker for one video and passes an empty pre-selection; the result comes back
        // to onActivityResult under request code 5.
        intent.putExtra("count", 1);
        ArrayList<String> selected = new ArrayList<>();
        intent.putExtra("videos", selected);
        startActivityForResult(intent, 5);
    }

    /**
     * MAIN thread mode is needed because the event is posted from the executor thread but touches
     * iv_photo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData bitmapData) {
        if (bitmapData != null) {
            Bitmap bitmap = bitmapData.bitmap;
            // The recycled check matters because onDestroy may recycle the bitmap between the
            // worker's post and this delivery.
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_photo.setImageBitmap(bitmap);
            }
        }
    }

    private ExecutorService mExecutorService;
    /**
     * Shared between the main thread and the decode task; it is set to null only in onDestroy,
     * under the activity lock, which marks any running decode as stale.
     */
    private BitmapData bitmapData = null;

    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        // The holder is reused across calls, so when it still has a live bitmap the task skips
        // decoding and posts that bitmap again.
        if (bitmapData == null) {
            bitmapData = new BitmapData();
        }
        // A final copy is captured so the task can later compare it against the current field and
        // tell whether onDestroy cleared it in the meantime.
        final BitmapData data = bitmapData;
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = data.bitmap;
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = getVideoThumbnail(mVideoPath);
                    synchronized (PublishVideoActivity.this) {
                        if (bitmapData != data) {
                            // The page was destroyed during the decode, so the bitmap is not kept.
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            return;
                        }
                        data.bitmap = bitmap;
                    }
                }
                // Posting happens outside the lock; a null bitmap from a failed decode is still
                // posted, and the subscriber ignores it.
                EventBus.getDefault().post(data);
            }
        });
    }

    /**
     * Returns null when the source cannot be opened or no frame is available; errors are
     * swallowed, and release runs in finally whatever happens.
     */
    private Bitmap getVideoThumbnail(String filePath) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            // With no time argument the retriever picks a representative frame itself.
            bitmap = retriever.getFrameAtTime();
        } catch (IllegalArgumentException e) {
        } catch (RuntimeException e) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
            }
        }

        return bitmap;
    }

    /**
     * A missing video stops the submit before any text check or upload.
     */
    private void upload() {
        if (TextUtils.isEmpty(mVideoPath)) {
            showToastShort(getResources().getString(R.string.Dynamic_tip_15));
            return;
        }
        AppConfig configInfo = App.getApp().getAppConfig();
        // "aliyun" uses the bucket and keys from the app config, "api" posts the file over HTTP,
        // and any other value, including null, falls back to the fixed-configuration OSS upload.
        if ("aliyun".equals(configInfo.upload_file_type)) {
            upLoadAli(configInfo);
        } else if ("api".equals(configInfo.upload_file_type)) {
            upLoadApi(configInfo);
        } else {
            upLoadAli();
        }
    }

    /**
     * File name that publish() sends as video_address: first the local file name, replaced by the
     * server's name after an API upload.
     */
    private String mTempName;
    /**
     * Base progress text that the progress callbacks add a percentage to.
     */
    private String tip1;
    private String text;

    private void upLoadApi(AppConfig configInfo) {
        hideSoftInput(et_text);
        text = et_text.getText().toString();
        // Empty post text stops the upload here, so no file is sent for a post that publish()
        // would then reject.
        if (TextUtils.isEmpty(text)) {
            showToastShort(getResources().getString(R.string.Dynamic_tip_10));
            return;
        }
        tip1 = getResources().getString(R.string.Dynamic_tip_12);
        showProgress(tip1);
        File file = new File(mVideoPath);
        // Set before the request so it has a value even if the server response omits the file
        // name.
        mTempName = file.getName();

        HttpUtils.RequestParam params = new HttpUtils.RequestParam();

        params.add("file", file);
        // User id and token from the logged-in user are appended with "&", so the configured
        // address must already contain a query string.
        HttpUtils.getInstance().post(configInfo.upload_file_api_address + "&userid=" + App.getApp().getUserInfo().userid + "&token=" + App.getApp().getUserInfo().token, params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                super.onException(e);
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgressAll();
            }

            @Override
            public void onRequestProgress(long current, long total, boolean intercept) {
                super.onRequestProgress(current, total, intercept);
                // Float division, so a zero total yields NaN or Infinity rather than an exception;
                // for 1 of 3 bytes this gives 33.333332, cut to "33.33" below.
                float per = (float) current / total;
                per = per * 100;
                String pers = String.valueOf(per);
                // Keeps at most five characters, so "100.0" stays whole while long fractions are
                // truncated, not rounded.
                if (pers.length() > 5) {
                    pers = pers.substring(0, 5);
                }

                showProgress(tip1 + " " + pers + "%");
            }

            @Override
            public void onHttpSuccess(String result) {
                super.onHttpSuccess(result);
                try {
                    Gson gson = new Gson();
                    UpLoadFileResponse responseResult = gson.fromJson(result, UpLoadFileResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        // The name returned by the server replaces the local name, and the early
                        // return leaves the progress dialog up because publish() shows and
                        // dismisses its own.
                        mTempName = responseResult.file;
                        publish();
                        return;
                    } else {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Dynamic_tip_14)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // Reached on an error code or a parse failure, closing the progress that was
                // opened before the request.
                dismissProgressAll();
            }
        });

    }

    /**
     * Builds an AppConfig with fixed OSS credentials, endpoint and bucket name, then delegates,
     * for configs whose upload type is neither "aliyun" nor "api".
     */
    private void upLoadAli() {
        AppConfig configInfo = new AppConfig();
        configInfo.upload_file_aliyun_access_id = "YOUR_OSS_ACCESS_KEY_ID";
        configInfo.upload_file_aliyun_access_key = "YOUR_OSS_ACCESS_KEY_SECRET";
        configInfo.upload_file_aliyun_oss_domain = "oss-cn-shanghai.aliyuncs.com";
        configInfo.upload_file_aliyun_oss_name = "YOUR_OSS_BUCKET_NAME";
        upLoadAli(configInfo);
    }

    private void upLoadAli(AppConfig configInfo) {
        hideSoftInput(et_text);
        text = et_text.getText().toString();
        if (TextUtils.isEmpty(text)) {
            showToastShort(getResources().getString(R.string.Dynamic_tip_10));
            return;
        }
        tip1 = getResources().getString(R.string.Dynamic_tip_12);
        showProgress(tip1);
        String endpoint = configInfo.upload_file_aliyun_oss_domain;

        // The OSS client signs the request with the plain access id and key pair taken from the
        // config.
        OSSCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(configInfo.upload_file_aliyun_access_id, configInfo.upload_file_aliyun_access_key);
        OSS oss = new OSSClient(getApplicationContext(), endpoint, credentialProvider);

        File file = new File(mVideoPath);
        mTempName = file.getName();

        // The object key is a fixed prefix plus the bare file name, so files with the same name
        // overwrite each other in the bucket; only the bare name goes on to publish().
        PutObjectRequest put = new PutObjectRequest(configInfo.upload_file_aliyun_oss_name, "static_data/uploaddata/photo/" + mTempName, mVideoPath);

        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                float per = (float) currentSize / totalSize;
                per = per * 100;
                String pers = String.valueOf(per);
                if (pers.length() > 5) {
                    pers = pers.substring(0, 5);
                }

                showProgress(tip1 + " " + pers + "%");
            }
        });
        // 异步上传时可以设置回调
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // On success publish() runs straight away; it re-reads the text and replaces the
                // progress message.
                publish();
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    Log.e("", clientExcepion.toString(), clientExcepion);
                    // Client and service failures are checked separately because either argument
                    // may be null; both may show a toast before the dialog is dismissed.
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                    showToastShort(serviceException.getErrorCode());
                }
                dismissProgressAll();
            }
        });
    }

    /**
     * Called only after a successful upload, and it repeats the empty-text check because the text
     * field may have changed during the upload.
     */
    public void publish() {
        hideSoftInput(et_text);
        text = et_text.getText().toString();
        if (TextUtils.isEmpty(text)) {
            showToastShort(getResources().getString(R.string.Dynamic_tip_10));
            return;
        }
        tip1 = getResources().getString(R.string.Dynamic_tip_12);
        showProgress(tip1);
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        text = et_text.getText().toString();
        params.add("content", text);
        // The tag is optional: cateid is sent only when a tag was loaded or chosen.
        if (mSelectedTag != null) {
            params.add("cateid", mSelectedTag.id);
        }
        // video_address is the uploaded name: the server-supplied name after an API upload, or the
        // bare local file name after an OSS upload.
        params.add("video_address", mTempName);

        HttpUtils.getInstance().post(NetConfig.HOST + "w1/post?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                dismissProgressAll();
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(result, ResponseResult.class);
                    if (responseResult.getApi_code().equals("200")) {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Dynamic_tip_13)));
                        // The event carries the chosen tag id so listeners can tell which tag the
                        // new post belongs to; the page then finishes.
                        PublishDynamicEvent entity = new PublishDynamicEvent();
                        if (mSelectedTag != null) {
                            entity.tagId = mSelectedTag.id;
                        }
                        EventBus.getDefault().post(entity);
                        finish();
                    } else {
                        // Error text comes from getMsg here, unlike the upload path, which uses
                        // getApi_msg.
                        showToastShort(responseResult.getMsg(getResources().getString(R.string.Dynamic_tip_14)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // Runs after success as well, since finish() does not close the dialog itself.
                dismissProgressAll();
            }
        });
    }

    private ArrayList<TagItem> mTags;
    private TagChooseDialog mTagDialog;
    private TagItem mSelectedTag;

    private void getTags() {
        // A fresh empty list is set before the request, so showTagChoose reports no tags until the
        // response arrives; any network or parse failure leaves it empty.
        mTags = new ArrayList<>();
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/post/cate?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                super.onException(e);
            }

            @Override
            public void onHttpSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    TagResponse responseResult = gson.fromJson(result, TagResponse.class);
                    if (responseResult.getApi_code().equals("200")) {//请求成功
                        mTags.clear();
                        if (responseResult.data != null && responseResult.data.size() != 0) {
                            mTags.addAll(responseResult.data);
                            // The first tag becomes the default selection, so a post sends a
                            // cateid even if the user never opens the dialog.
                            mSelectedTag = mTags.get(0);
                        }
                    }

                } catch (Exception e) {

                }
            }
        });
    }

    private void showTagChoose() {
        // A null or empty list means tags never loaded, so only a toast is shown.
        if (mTags == null || mTags.size() == 0) {
            showToastShort(getResources().getString(R.string.Dynamic_txt_14));
            return;
        }
        // The dialog is built once with the current list and reused on later clicks.
        if (mTagDialog == null) {
            mTagDialog = new TagChooseDialog(this);
            mTagDialog.setData(mTags);
            mTagDialog.setListener(new TagChooseDialog.Listener() {
                @Override
                public void onSelected(TagItem item) {
                    // The selection is stored right away, but the label only updates when the
                    // dialog closes.
                    mSelectedTag = item;
                }

                @Override
                public void onDismiss() {
                    if (mSelectedTag != null) {
                        tv_tag.setText(mSelectedTag.name);
                    }
                }
            });
        }
        mTagDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Request code 5 matches chooseVideo; only the first path in the returned list is
            // used, and an empty or missing list keeps the previous video.
            if (requestCode == 5) {
                ArrayList<String> selected = data.getStringArrayListExtra("videos");
                if (selected != null && selected.size() != 0) {
                    mVideoPath = selected.get(0);
                    // A new path reuses the existing BitmapData, so if it still holds a live
                    // thumbnail the old image is posted again instead of a new decode.
                    loadBitmap();
                }
            }
        }
    }

}
