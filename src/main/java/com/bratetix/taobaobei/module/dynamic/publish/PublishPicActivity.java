/*
 * Screen for writing a text post with up to nine pictures and an optional tag, then uploading it
 * as a multipart POST. mPhotos backs the three-column grid and holds the photos followed, while
 * fewer than nine, by one placeholder item that opens the camera-or-gallery chooser; tapping a
 * photo asks to delete it. Camera and gallery results come back through onActivityResult, which
 * updates mPhotos and calls checkPhotoNum to restore or drop the placeholder. Tags are fetched at
 * start, and the first becomes the default. A successful upload posts a PublishDynamicEvent and
 * closes the screen.
 */
package com.bratetix.taobaobei.module.dynamic.publish;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.DIR;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.dynamic.PublishDynamicEvent;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.common.TagItem;
import com.bratetix.taobaobei.pojo.common.TagResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.widget.activity.multipick.MultiImagePickActivity;
import com.bratetix.taobaobei.widget.dialog.ConfirmDialog;
import com.bratetix.taobaobei.widget.dialog.PhotoChooseDialog;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.recyclerview.AutoMeasureGrideLayoutManager;
import lib.util.DateUtil;
import lib.util.SysUtil;

import org.greenrobot.eventbus.EventBus;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class PublishPicActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_tag;
    private TextView tv_submit;
    private EditText et_text;
    private MyRecyclerView rv_photo;

    private Adapter mAdapter;
    private ArrayList<PhotoDataItem> mPhotos;

    /**
     * The item the delete dialog will remove. ItemClickListener sets it just before the dialog
     * opens. It is matched by reference, since PhotoDataItem does not override equals.
     */
    private PhotoDataItem mDeletePosition;
    private ConfirmDialog mDeletePhotoDialog;
    private PhotoChooseDialog mPhotoChooseDialog;
    private String mTakePhoto;//拍照后的图片路径

    private ArrayList<TagItem> mTags;
    private TagItem mSelectedTag;
    private TagChooseDialog mTagDialog;

    /**
     * selectedPic and tip1 are kept as fields so the upload's progress callback can rebuild its
     * text from tip1.
     */
    private ArrayList<String> selectedPic;
    private String tip1;
    private String text;
    /**
     * Click listeners cached by the item's hashCode, which PhotoDataItem does not override, so
     * rebinding a cell reuses one listener. The cache is emptied when the gallery replaces the
     * list and on destroy.
     */
    private HashMap<Integer, ItemClickListener> mUserInfoListeners;

    /**
     * Reuses the caller's intent so its extras go along, only retargeting it to this screen; a
     * null intent gets a fresh one.
     */
    public static void startFrom(Context context, Intent starter) {
        if (starter == null) {
            starter = new Intent(context, PublishPicActivity.class);
        } else {
            starter.setClass(context, PublishPicActivity.class);
        }
        context.startActivity(starter);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_publish_pic);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        initPhotoList();
        getTags();
    }


    @Override
    protected void onFindView(Bundle savedInstanceState) {

        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_tag = (TextView) findViewById(R.id.tv_tag);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        et_text = (EditText) findViewById(R.id.et_text);
        rv_photo = (MyRecyclerView) findViewById(R.id.rv_photo);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);

        iv_back.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
        tv_tag.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_submit:
                publish();
                break;
            case R.id.tv_tag:
                showTagChoose();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the cached listeners, each of which holds a reference to a photo item.
        clearItemListener();
        super.onDestroy();
    }

    private void publish() {
        hideSoftInput(et_text);
        text = et_text.getText().toString();
        if (TextUtils.isEmpty(text)) {
            showToastShort(getResources().getString(R.string.Dynamic_tip_10));
            return;
        }
        // mPhotos still holds the placeholder while there are fewer than nine photos, so a size
        // below 2 means no photo has been added yet. With nine photos the placeholder is gone and
        // the size is 9.
        if (mPhotos.size() < 2) {
            showToastShort(getResources().getString(R.string.Dynamic_tip_11));
            return;
        }
        selectedPic = getSelectedPic();
        tip1 = getResources().getString(R.string.Dynamic_tip_12);
        showProgress(tip1);
        final HttpUtils.RequestParam requestParam = new HttpUtils.RequestParam();
        text = et_text.getText().toString();
        requestParam.add("content", text);
        // Each photo becomes a numbered part in grid order. Example: two photos become img0 and
        // img1; getSelectedPic has already skipped the placeholder.
        for (int i = 0; i < selectedPic.size(); i++) {
            requestParam.add("img" + i, new File(selectedPic.get(i)));
        }
        // With no chosen tag, no cateid is sent. Normally mSelectedTag already holds the first
        // fetched tag.
        if (mSelectedTag != null) {
            requestParam.add("cateid", mSelectedTag.id);
        }
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/post?", requestParam, new HttpListener() {

            @Override
            public void onException(Throwable e) {
                dismissProgressAll();
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(string, ResponseResult.class);
                    // Only an api_code of "200" counts as success. Any other code, or a body Gson
                    // cannot parse, shows a toast and leaves the screen open so the user can
                    // retry.
                    if (responseResult.getApi_code().equals("200")) {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Dynamic_tip_13)));
                        PublishDynamicEvent entity = new PublishDynamicEvent();
                        if (mSelectedTag != null) {
                            entity.tagId = mSelectedTag.id;
                        }
                        // Listeners learn the tag of the new post; tagId stays null if no tag was
                        // chosen.
                        EventBus.getDefault().post(entity);
                        finish();
                    } else {
                        showToastShort(responseResult.getMsg(getResources().getString(R.string.Dynamic_tip_14)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // Reached after success, an error code or a parse failure, so the progress dialog
                // closes in each case.
                dismissProgressAll();
            }

            @Override
            public void onRequestProgress(long current, long count, boolean done) {
                // The percentage is turned into text and cut to five characters. Example: current
                // 1 of count 3 gives about 33.3333, shown as "33.33"; 1 of 4 gives "25.0", which
                // is short enough to keep.
                float per = (((float) current / (float) count)) * 100;
                String pers = String.valueOf(per);
                if (pers.length() > 5) {
                    pers = pers.substring(0, 5);
                }
                showProgress(tip1 + " " + pers + "%");
            }
        });
    }

    /**
     * Fetches the tag categories once. On api_code 200 the list is replaced and the first tag
     * becomes the default, but tv_tag only changes when the tag dialog is dismissed. Network and
     * parse errors are ignored and leave mTags empty, so showTagChoose then shows a toast instead
     * of a dialog.
     */
    private void getTags() {
        mTags = new ArrayList<>();
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/post/cate?", null, new HttpListener() {

            @Override
            public void onException(Throwable e) {
                super.onException(e);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    TagResponse responseResult = gson.fromJson(string, TagResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        mTags.clear();
                        if (responseResult.data != null && responseResult.data.size() != 0) {
                            mTags.addAll(responseResult.data);
                            mSelectedTag = mTags.get(0);
                        }
                    }
                } catch (Exception e) {
                }

            }
        });

    }

    /**
     * Paths of the real photos in grid order, skipping the placeholder.
     */
    private ArrayList<String> getSelectedPic() {
        ArrayList<String> selected = new ArrayList<>();
        for (PhotoDataItem item : mPhotos) {
            if (item.isPhoto) {
                selected.add(item.path);
            }
        }
        return selected;
    }

    private void initPhotoList() {
        mPhotos = new ArrayList<>();
        // The list starts with only the placeholder, so the grid first shows just the add icon.
        mPhotos.add(new PhotoDataItem());//添加一行增加图标

        mAdapter = new PublishPicActivity.Adapter(this, mPhotos);
        rv_photo.setLayoutManager(new AutoMeasureGrideLayoutManager(this, 3, LinearLayoutManager.VERTICAL, false));
        rv_photo.setAdapter(mAdapter);

    }

    /**
     * Only real photos are counted. Below 9 photos an add icon is ensured; at 9 or more it is
     * removed. For example, 8 photos keep the icon, and a ninth photo drops it.
     */
    private void checkPhotoNum() {
        if (getSelectedPic().size() < 9) {
            checkAddIcon(true);
        } else {
            checkAddIcon(false);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps at most one placeholder, at the end of mPhotos. Adding appends one only when none
     * exists. Removing drops the last element, which is the placeholder because every insertion
     * keeps it last.
     */
    private void checkAddIcon(boolean add) {
        PhotoDataItem addIcon = null;
        for (PhotoDataItem item : mPhotos) {
            if (!item.isPhoto) {
                addIcon = item;
                break;
            }
        }
        if (add && addIcon == null) { //不满足要求的都要在后面加
            mPhotos.add(new PhotoDataItem());
        }
        if (!add && addIcon != null) {
            int size = mPhotos.size();
            mPhotos.remove(size - 1);
        }
    }

    /**
     * The dialog and its listener are built once and reused. The listener reads mDeletePosition
     * when confirm is pressed, so it removes whichever photo was tapped last. checkPhotoNum then
     * restores the placeholder once the count falls below nine.
     */
    private void showAlertDialog() {
        if (mDeletePhotoDialog == null) {
            mDeletePhotoDialog = new ConfirmDialog(this);
            mDeletePhotoDialog.setTip(getResources().getString(R.string.Dynamic_tip_9));
            mDeletePhotoDialog.setListener(new ConfirmDialog.Listener() {
                @Override
                public void onConfirm() {
                    mPhotos.remove(mDeletePosition);
                    checkPhotoNum();
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
        mDeletePhotoDialog.show();
    }

    /**
     * Built once. The camera choice goes through the permission dispatcher; the gallery choice
     * opens directly.
     */
    private void showPhotoChooseDialog() {
        if (mPhotoChooseDialog == null) {
            mPhotoChooseDialog = new PhotoChooseDialog(this);
            mPhotoChooseDialog.setListener(new PhotoChooseDialog.Listener() {
                @Override
                public void onSelectedCamera() {
                    PublishPicActivityPermissionsDispatcher.startCameraWithPermissionCheck(PublishPicActivity.this);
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
     * The dialog is built once with mTags. A selection updates mSelectedTag at once, but the label
     * only when the dialog is dismissed.
     */
    private void showTagChoose() {
        if (mTags == null || mTags.size() == 0) {
            showToastShort(getResources().getString(R.string.Dynamic_txt_14));
            return;
        }
        if (mTagDialog == null) {
            mTagDialog = new TagChooseDialog(this);
            mTagDialog.setData(mTags);
            mTagDialog.setListener(new TagChooseDialog.Listener() {
                @Override
                public void onSelected(TagItem selected) {
                    mSelectedTag = selected;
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

    /**
     * Opens the multi-picker with request code 5, a limit of 9 and the current photo paths. The
     * picker's result is treated as the full new selection, not as photos to add.
     */
    private void choosePic() {
        Intent intent = new Intent(this, MultiImagePickActivity.class);
        intent.putExtra("count", 9);
        ArrayList<String> selected = new ArrayList<>();
        for (PhotoDataItem item : mPhotos) {
            if (item.isPhoto) {
                selected.add(item.path);
            }
        }

        intent.putExtra("pics", selected);
        startActivityForResult(intent, 5);

    }

    /**
     * Writes the shot to a jpg in DIR.TEMP named by the current milliseconds. The path is kept in
     * mTakePhoto for the result with request code 6.
     */
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    public void startCamera() {

        mTakePhoto = DIR.TEMP + DateUtil.getCurrentMS() + ".jpg";
        SysUtil.startCamera(this, new File(mTakePhoto), 6);

    }

    /**
     * Shows no explanation and asks for the permissions straight away.
     */
    @OnShowRationale({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    public void showMediaPermissionTip(PermissionRequest request) {
        request.proceed();
    }

    /**
     * A denial shows the same toast as never-ask-again.
     */
    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    public void onMediaPermissionRefuse() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }


    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    public void onMediaPermissionNeverAsk() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so that a camera request the user grants resumes with startCamera.
        PublishPicActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves the list unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        PhotoDataItem dataItem = new PhotoDataItem();
        if (requestCode == 6) {//是拍照的情况
            dataItem.path = mTakePhoto;
            dataItem.isPhoto = true;
            // Example: with photos A and B plus the placeholder, the new shot goes to index 2,
            // just before the placeholder. checkPhotoNum then drops the placeholder if this was
            // the ninth photo.
            mPhotos.add(mPhotos.size() - 1, dataItem); //添加到倒数第二个位置
            checkPhotoNum();
        } else if (requestCode == 5) { //是相册的情况
            // The gallery result replaces every item, the old placeholder included. checkPhotoNum
            // re-adds a placeholder while fewer than nine remain, so an empty result leaves only
            // the add icon. Cached listeners are cleared because their items are gone.
            ArrayList<String> selected = data.getStringArrayListExtra("pics");
            mPhotos.clear();
            clearItemListener();
            if (selected != null && selected.size() != 0) {
                for (String path : selected) {
                    mPhotos.add(new PhotoDataItem(path));
                }
            }
            checkPhotoNum();
        }
    }

    private class Adapter extends BaseAdapter<PublishPicActivity.Holder, PhotoDataItem> {

        public Adapter(Context context, ArrayList<PhotoDataItem> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_up_photo, parent, false);
            return view;
        }

        @Override
        protected PublishPicActivity.Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new PublishPicActivity.Holder(itemView);
        }

        /**
         * Photos load from file at 150 by 150, and the placeholder shows the add drawable. The
         * click listener comes from the cache, keyed by the item's hashCode.
         */
        @Override
        protected void afterBindViewHolder(PublishPicActivity.Holder holder, final int position) {
            final PhotoDataItem item = getItem(position);
            if (item.isPhoto) {
                ImageUtil.showFile(getContext(), holder.iv_image, 150, 150, item.path);
            } else {
                holder.iv_image.setImageResource(R.drawable.add_upphoto);
            }
            holder.itemView.setOnClickListener(addItemListener(item.hashCode(), item));

        }
    }

    private class Holder extends RecyclerView.ViewHolder {

        public ImageView iv_image;

        public Holder(View itemView) {
            super(itemView);
            iv_image = (ImageView) itemView.findViewById(R.id.iv_image);
        }

    }


    /**
     * A tap on a photo arms the delete dialog for that item; a tap on the placeholder opens the
     * camera-or-gallery chooser.
     */
    private class ItemClickListener implements View.OnClickListener {

        private PhotoDataItem mItem;

        public ItemClickListener(PhotoDataItem item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            if (mItem.isPhoto) {
                mDeletePosition = mItem;
                showAlertDialog();
            } else {
                showPhotoChooseDialog();
            }

        }
    }

    /**
     * Returns the cached listener for the key, or creates and stores one. The map itself is
     * created on the first bind.
     */
    private ItemClickListener addItemListener(int userid, PhotoDataItem item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(userid);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mUserInfoListeners.put(userid, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }
}
