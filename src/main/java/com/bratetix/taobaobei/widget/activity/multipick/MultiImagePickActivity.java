/*
 * Lets the user pick up to a set number of photos from the device's external image store and
 * returns their paths. A cursor loader queries the store newest first, and onLoadFinished rebuilds
 * the image list, the folder list (with an all-images entry first) and the preselected images from
 * the incoming path list. The grid adapter binds images through click listeners cached per
 * position, which are cleared whenever the shown list changes. Tapping a cell toggles its
 * selection, updates the result path list and the counter, and the confirm button returns that
 * list.
 */
package com.bratetix.taobaobei.widget.activity.multipick;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.util.ResBitmapCache;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import lib.recyclerview.GridLayoutManager;
import lib.util.DateUtil;
import lib.util.DisplayUtil;

public class MultiImagePickActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private ImageView iv_back;
    private TextView tv_ok;
    private TextView tv_folder, tv_time;
    private MyRecyclerView rv_photos;
    private View bottomview;

    /**
     * Column order matters: index 0 is the file path, 1 the display name and 2 the date added, and
     * later code reads the columns by these indexes.
     */
    private final String[] IMAGE_PROJECTION = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media._ID,};

    private static final int LOAD_ALL = 0;
    private static final int LOAD_CATEGORY = 1;
    private ArrayList<PFolder> mFolders;
    private ArrayList<Image> mAllImages;//所有的图片
    private ArrayList<Image> mShowingImages;// 当前显示的图片
    private ArrayList<Image> mSelectedImages;// 已选中的图片
    /**
     * Keyed by the index of the matching path in mDefaults, so preselected images can be re-added
     * in their original order.
     */
    private HashMap<Integer, Image> mSelectedMaps;// 已选中的图片

    /**
     * Result list of selected paths; afterOnCreate passes this same list to setDefaults, so
     * mDefaults and mImages are one object and taps change both.
     */
    private ArrayList<String> mImages; // 返回
    private PhotoAdapter mPAdapter;
    private ArrayList<String> mDefaults; // 传递的默认值
    private PFolderPop mFolderPop;
    /**
     * Keyed by adapter position; each listener stays bound to the image it was created with until
     * the map is cleared.
     */
    private HashMap<Integer, ItemClickListener> mUserInfoListeners;
    private String allPicTxt;
    private int maxCount = 9; // 默认最多选9张

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_multiimagepick);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        // The caller can set the limit with "count"; without it the limit stays at 9.
        maxCount = intent.getIntExtra("count", maxCount); // 若没传，默认9张
        mImages = intent.getStringArrayListExtra("pics");
        if (mImages == null) {
            mImages = new ArrayList<>();
        }
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        allPicTxt = getResources().getString(R.string.MultiPick_txt_4);
        // The lists must exist and the defaults be set before the loader starts, because
        // onLoadFinished fills those lists and matches against mDefaults.
        setDefaults(mImages);
        initPhotoList();
        tv_time.setVisibility(View.INVISIBLE);
        getSupportLoaderManager().initLoader(LOAD_ALL, null, this);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = findViewById(R.id.iv_back);
        tv_ok = findViewById(R.id.tv_ok);
        tv_folder = findViewById(R.id.tv_folder);
        tv_time = findViewById(R.id.tv_time);
        rv_photos = findViewById(R.id.rv_photos);
        bottomview = findViewById(R.id.bottomview);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
        tv_folder.setOnClickListener(this);
        rv_photos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The date label shows only while the grid is moving and hides once scrolling
                // stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    tv_time.setVisibility(View.INVISIBLE);
                } else {
                    tv_time.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (tv_time.getVisibility() == View.VISIBLE) {
                    // Shows the date-added of the first visible cell, formatted as year-month-day.
                    int showposition = rv_photos.getFirstVisiblePosition();
                    Image image = mShowingImages.get(showposition);
                    tv_time.setText(DateUtil.formatDate(image.time, "yyyy-MM-dd"));
                }
                // Shows the bottom view near the end of the list; with 30 images it appears once
                // the last visible position reaches 26.
                if (rv_photos.getLastVisiblePosition() >= mShowingImages.size() - 4) {
                    bottomview.setVisibility(View.VISIBLE);
                } else {
                    bottomview.setVisibility(View.GONE);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back: {
                finish();
                break;
            }
            case R.id.tv_ok: {
                Intent intent = new Intent();
                // Paths come back in the order they were selected, the preselected ones first.
                intent.putExtra("pics", mImages);
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
            case R.id.tv_folder: {
                // 显示相册列表
                showFolders();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == LOAD_ALL) {
            // Loads every external image, newest first by date added.
            return new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, null, null, IMAGE_PROJECTION[2] + " DESC");
        } else if (id == LOAD_CATEGORY) {
            // Keeps only rows whose path contains the "path" string from args, so args must not be
            // null for this id.
            return new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, IMAGE_PROJECTION[0] + " like ?", new String[]{"%" + args.getString("path") + "%"}, IMAGE_PROJECTION[2] + " DESC");
        }
        // Any other loader id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            int count = data.getCount();
            // An empty or null cursor leaves the current lists untouched; only the counter and
            // folder label are refreshed below.
            if (count > 0) {
                // Each load rebuilds everything from scratch, so selections, folders and the
                // popup's listeners are reset first.
                mAllImages.clear();
                mFolders.clear();
                if (mFolderPop != null) {
                    mFolderPop.clearItemListener();
                }
                mSelectedMaps.clear();
                if (mSelectedImages != null) {
                    mSelectedImages.clear();
                }
                data.moveToFirst();
                do {
                    String path = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));
                    File imageFile = new File(path);
                    // Rows whose file is gone from disk are skipped, so they never appear in any
                    // folder or count.
                    if (imageFile.exists()) {// 判断是否从系统图库删除
                        String name = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[1]));
                        long date = data.getLong(data.getColumnIndexOrThrow(IMAGE_PROJECTION[2]));
                        // The store gives seconds, so 60 becomes 60000 milliseconds for the date
                        // formatter.
                        Image image = new Image(path, name, date * 1000);// 注意：得到的时间只有秒
                        mAllImages.add(image);
                        // 判断是否是之前已选择过的图片
                        if (mDefaults != null && mDefaults.size() != 0) {
                            // Matches by exact path string; a path listed twice in mDefaults maps
                            // both indexes to the same image.
                            for (int i = 0; i < mDefaults.size(); i++) {
                                if (mDefaults.get(i).equals(image.path)) {
                                    image.selected = true;
                                    mSelectedMaps.put(i, image);
                                }
                            }
                        }
                        // 保存文件夹数据
                        File folderFile = imageFile.getParentFile();
                        PFolder folder;
                        // The first row creates the all-images entry, which uses allPicTxt as both
                        // name and path; each later row adds one to its count.
                        if (mFolders.size() == 0) {
                            folder = new PFolder();
                            folder.name = allPicTxt;
                            folder.path = allPicTxt;
                            folder.cover = image;
                            folder.isselected = true;
                            folder.count = 1;// 全部图片
                            mFolders.add(folder);
                        } else {
                            folder = mFolders.get(0);
                            folder.count++;
                        }

                        // A probe holding only the parent directory path is used to find an
                        // existing folder entry; if one is found its count is incremented,
                        // otherwise the entry becomes a new folder with this image, the newest in
                        // it, as cover.
                        folder = new PFolder();
                        folder.path = folderFile.getAbsolutePath();
                        if (mFolders.contains(folder)) {
                            PFolder f = mFolders.get(mFolders.indexOf(folder));
                            f.count++;
                        } else {
                            folder.name = folderFile.getName();
                            folder.cover = image;
                            folder.isselected = false;
                            mFolders.add(folder);
                        }
                    }
                } while (data.moveToNext());
                // Walks mDefaults by index so mSelectedImages keeps the order the paths were
                // passed in.
                if (mDefaults != null && mDefaults.size() != 0) {
                    for (int i = 0; i < mDefaults.size(); i++) {
                        Image image = mSelectedMaps.get(i);
                        addSelected(image);
                    }
                }
                mShowingImages.clear();
                mShowingImages.addAll(mAllImages);
                // Listeners are cleared before the refresh so that rebound cells get listeners for
                // the new images at each position.
                clearItemListener();
                mPAdapter.notifyDataSetChanged();
            }
        }
        // Counter reads as selected count over the limit, e.g. "完成(3/9)".
        tv_ok.setText("完成(" + getSelectedCount() + "/" + maxCount + ")");
        if (mFolders != null && mFolders.size() != 0) {
            // The all-images entry is always first and is shown as the current folder after a
            // load.
            tv_folder.setText(mFolders.get(0).name);
            mFolders.get(0).isselected = true;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected void onDestroy() {
        // Drops the popup's and the grid's cached listeners, which hold references to images and
        // views.
        if (mFolderPop != null) {
            mFolderPop.clearItemListener();
        }
        clearItemListener();
        super.onDestroy();
    }

    private void initPhotoList() {
        mFolders = new ArrayList<>();
        mAllImages = new ArrayList<>();
        mShowingImages = new ArrayList<>();
        mSelectedMaps = new HashMap<>();
        mPAdapter = new PhotoAdapter(MultiImagePickActivity.this, mShowingImages);
        // Three-column grid; the adapter makes each cell's height a third of the screen width.
        rv_photos.setLayoutManager(new GridLayoutManager(MultiImagePickActivity.this, 3));
        rv_photos.setAdapter(mPAdapter);
    }

    // 根据文件夹显示相应的照片
    private void showPhotos(PFolder folder) {
       showPhotos(folder.path);
    }

    private void showPhotos(String folder){
        mShowingImages.clear();
        // allPicTxt doubles as the path of the all-images entry. Any other folder keeps the images
        // whose parent directory is the folder path.
        if (folder.equals( allPicTxt)) {// 表示全部图片
            mShowingImages.addAll(mAllImages);
        } else {
            for (Image image : mAllImages) {
                // Compares the folder path ignoring case against each image's parent directory, so
                // only direct children are shown, not subfolders.
                if (folder.equalsIgnoreCase(new File(image.path).getParentFile().getAbsolutePath())) {
                    mShowingImages.add(image);
                }
            }
        }
        // Positions now point to different images, so the cached listeners must be dropped before
        // rebinding.
        clearItemListener();
        mPAdapter.notifyDataSetChanged();
    }

    private ArrayList<PFolder> getFolders() {
        return mFolders;
    }

    private void addSelected(Image image) {
        if (mSelectedImages == null) {
            mSelectedImages = new ArrayList<>();
        }
        // Uses Image.equals, so an image whose path matches one already in the list, ignoring
        // case, is not added twice.
        if (!mSelectedImages.contains(image)) {
            mSelectedImages.add(image);
        }
    }

    private void removeSelected(Image image) {
        if (mSelectedImages != null && mSelectedImages.contains(image)) {
            mSelectedImages.remove(image);
        }
    }

    private int getSelectedCount() {
        int count = 0;
        if (mSelectedImages != null) {
            count = mSelectedImages.size();
        }
        return count;
    }

    private void setDefaults(ArrayList<String> defaults) {
        mDefaults = defaults;
    }

    //展示文件夹列表
    private void showFolders() {
        // Nothing to show until a load has produced folders.
        if (mFolders == null || mFolders.size() == 0) {
            return;
        }
        // The popup is built once and holds the mFolders list itself, so folders from later loads
        // appear without calling setFolders again.
        if (mFolderPop == null) {
            mFolderPop = new PFolderPop(this);
            mFolderPop.setFolders(mFolders);// 设置数据
            mFolderPop.setListener(new PFolderPop.Listener() {
                @Override
                public void onSelect(PFolder folder) {
                    // Only one folder carries the selected flag at a time.
                    for(PFolder one:mFolders){
                        one.isselected=false;
                    }
                    folder.isselected=true;
                    showPhotos(folder);
                    tv_folder.setText(folder.name);
                }
            });
        }
        // Each row is 40dp tall with at most 7 rows shown, so 10 folders give a height of 280dp.
        int size = mFolders.size();
        int maxSize=7;
        if(size>maxSize){
            size=maxSize;
        }
        int height = DisplayUtil.dip2px(size*40, this);
        mFolderPop.setHeight(height);
        // The negative offset moves the popup up by the anchor's height plus its own, placing it
        // above the folder label.
        int offy = -(tv_folder.getHeight() + height);
        mFolderPop.showAsDropDown(tv_folder, 0, offy);
    }

    private class PhotoAdapter extends BaseAdapter<PhotoHolder, Image> {

        public PhotoAdapter(Context context, ArrayList<Image> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_multipick_grid, parent, false);
        }

        @Override
        protected PhotoHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new PhotoHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(PhotoHolder holder, int position) {
            Image image = getItem(position);
            // Cells are made square to match the three-column width.
            holder.itemView.getLayoutParams().height = DisplayUtil.getDisplayMetrics(getContext()).widthPixels / 3;
            // Thumbnails are loaded at 200x200 without a transform, and the resized result is
            // cached on disk.
            Glide.with(getContext()).load(image.path).override(200, 200).dontAnimate().dontTransform().diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.iv_photo);
            if (image.selected) {
                holder.iv_switch.setImageBitmap(ResBitmapCache.get(R.drawable.multi_check_on));
                holder.v_trans.setVisibility(View.VISIBLE);
            } else {
                holder.iv_switch.setImageBitmap(ResBitmapCache.get(R.drawable.multi_check_no));
                holder.v_trans.setVisibility(View.GONE);
            }
            // The photo and the check area share one cached listener for this position.
            holder.iv_photo.setOnClickListener(addItemListener(position, image));
            holder.checkRL.setOnClickListener(addItemListener(position, image));
        }
    }

    private class PhotoHolder extends RecyclerView.ViewHolder {
        public ImageView iv_photo;
        public ImageView iv_switch;
        public RelativeLayout checkRL;
        public View v_trans;

        public PhotoHolder(View itemView) {
            super(itemView);
            iv_photo = itemView.findViewById(R.id.iv_photo);
            iv_switch = itemView.findViewById(R.id.iv_switch);
            checkRL = itemView.findViewById(R.id.checkRL);
            v_trans = itemView.findViewById(R.id.v_trans);
        }
    }

    /**
     * Returns the listener cached for a position or creates one for the given image; the map must
     * be cleared whenever the shown list changes, or a position keeps its old image.
     */
    private ItemClickListener addItemListener(int userid, Image item) {
        if (this.mUserInfoListeners == null) {
            this.mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener ucl = mUserInfoListeners.get(userid);
        if (ucl == null) {
            ucl = new ItemClickListener(item);
            mUserInfoListeners.put(userid, ucl);
        }
        return ucl;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    private class ItemClickListener implements View.OnClickListener {
        private Image mItem;

        public ItemClickListener(Image item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_photo:
                case R.id.checkRL: {
                    // Deselecting removes the image from both the selected list and the result
                    // paths, then updates the counter.
                    if (mItem.selected) {//若之前已被选中，取消选择
                        mItem.selected = false;
                        removeSelected(mItem);
                        mImages.remove(mItem.path);
                        tv_ok.setText("完成(" + getSelectedCount() + "/" + maxCount + ")");
                    } else {// 没被选择
                        // At the limit a tap on an unselected image does nothing; with a limit of
                        // 9 and 9 selected it returns here.
                        if (getSelectedCount() >= maxCount) {
                            return;
                        }
                        mItem.selected = true;
                        addSelected(mItem);
                        mImages.add(mItem.path);
                        tv_ok.setText("完成(" + getSelectedCount() + "/" + maxCount + ")");
                    }
                    // Refreshes the whole grid so the check mark and overlay follow the new
                    // selection.
                    mPAdapter.notifyDataSetChanged();
                    break;
                }
                default:
                    break;
            }
        }
    }
}
