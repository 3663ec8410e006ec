/*
 * Lets the user pick up to maxCount videos from the device's MediaStore and returns their file
 * paths. The intent supplies the cap and the starting paths. A CursorLoader then queries all
 * videos newest first, and onLoadFinished builds mAllImages, a folder list headed by an all-videos
 * entry, and selection marks for videos whose path is among the starting paths. A 3-column grid
 * shows mShowingImages, which holds either every video or the videos of one folder chosen in the
 * VFolderPop popup. Taps toggle a video's selected flag and keep mSelectedImages and the path list
 * mImages in step, and the done button returns mImages under the "videos" extra.
 */
package com.bratetix.taobaobei.widget.activity.multipick;

import android.app.Activity;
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

public class MultiVideoPickActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader ids: onCreateLoader builds an all-videos query for LOAD_ALL and a path-filtered query
     * for LOAD_CATEGORY, which reads a "path" string from the loader args.
     */
    private final static int LOAD_ALL = 0;
    private final static int LOAD_CATEGORY = 1;

    /**
     * onLoadFinished reads these columns by their index here: 0 is the file path, 1 the display
     * name, 2 the date added in seconds, 3 the row id.
     */
    private final String[] IMAGE_PROJECTION = new String[]{
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.DISPLAY_NAME,
            MediaStore.Video.VideoColumns.DATE_ADDED,
            MediaStore.Video.VideoColumns._ID
    };

    private ImageView iv_back;
    private TextView tv_ok;
    private TextView tv_folder;
    private TextView tv_time;
    private MyRecyclerView rv_photos;
    private PhotoAdapter mPAdapter;
    /**
     * This list backs the grid adapter, so it is cleared and refilled in place rather than
     * replaced.
     */
    private ArrayList<Video> mShowingImages;
    private ArrayList<VFolder> mFolders;
    private ArrayList<Video> mAllImages;
    /**
     * Maps an index in mDefaults to the loaded video with that path, so starting selections can be
     * added in the order the caller gave them.
     */
    private HashMap<Integer, Video> mSelectedMaps;
    /**
     * Selected videos in tap order. The list is created on the first add, and its size is the
     * count shown on the done button.
     */
    private ArrayList<Video> mSelectedImages;
    /**
     * afterOnCreate points this at the same list as mImages, so taps that edit mImages also change
     * it.
     */
    private ArrayList<String> mDefaults;
    /**
     * Click listeners cached by grid position, so rebinding reuses one listener per position.
     */
    private HashMap<Integer, ItemClickListener> mUserInfoListeners;
    private String allPicTxt;//指代所有图片
    private VFolderPop mFolderPop;
    private View bottomview;
    private int maxCount = 9;
    /**
     * Paths of the chosen videos. It starts with the caller's list and is what the done button
     * returns.
     */
    private ArrayList<String> mImages;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_multivideopick);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        // The cap stays 9 when the intent has no "count" extra.
        maxCount = intent.getIntExtra("count", maxCount);
        mImages = intent.getStringArrayListExtra("videos");
        // A missing "videos" extra becomes an empty list, so the later add and remove calls and
        // the returned result never see null.
        if (mImages == null) {
            mImages = new ArrayList<>();
        }
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        allPicTxt = getResources().getString(R.string.MultiPick_txt_5);
        // Needs onFindView to have set the views: initPhotoList attaches the adapter to rv_photos,
        // and the loader started last fills the lists that initPhotoList creates.
        setDefaults(mImages);
        initPhotoList();
        tv_time.setVisibility(View.INVISIBLE);
        getSupportLoaderManager().initLoader(LOAD_ALL, null, this);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_ok = (TextView) findViewById(R.id.tv_ok);
        tv_folder = (TextView) findViewById(R.id.tv_folder);
        tv_time = (TextView) findViewById(R.id.tv_time);
        rv_photos = (MyRecyclerView) findViewById(R.id.rv_photos);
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
                    // Shows the date added of the first visible item as yyyy-MM-dd. Since the list
                    // is newest first, the date goes back as the user scrolls down.
                    int p = rv_photos.getFirstVisiblePosition();
                    Video image = mShowingImages.get(p);
                    tv_time.setText(DateUtil.formatDate(image.time, "yyyy-MM-dd"));
                }
                // Shows bottomview near the end of the list. With 30 videos it appears once
                // position 26 or later is visible, and it hides again when the view scrolls back
                // above that.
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
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_ok:
                Intent intent = new Intent();
                // Returns the whole path list, including starting paths the user did not deselect,
                // rather than only the paths of mSelectedImages.
                intent.putExtra("videos", mImages);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case R.id.tv_folder:

                showFolders();
                break;
            default:
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == LOAD_ALL) {
            // All external videos, newest first by date added.
            return new CursorLoader(this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, null, null, IMAGE_PROJECTION[2] + " DESC");
        } else if (id == LOAD_CATEGORY) {
            // Matches any video whose file path contains the given text anywhere, also newest
            // first.
            return new CursorLoader(this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, IMAGE_PROJECTION[0] + " like ?", new String[]{"%" + args.getString("path") + "%"}, IMAGE_PROJECTION[2] + " DESC");
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor leaves the lists and the grid as they were, but the button label
        // and folder title below are still refreshed.
        if (data != null) {
            int count = data.getCount();
            if (count > 0) {
                mAllImages.clear();
                mFolders.clear();
                // The do-while reads the first row before calling moveToNext, which is sound
                // because count > 0 was checked.
                data.moveToFirst();
                do {
                    String path = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));
                    File imageFile = new File(path);
                    // Rows whose file no longer exists on disk are skipped entirely: they enter
                    // neither the video list nor any folder count.
                    if (imageFile.exists()) {//判断是否已删除
                        String name = data.getString(data.getColumnIndexOrThrow(IMAGE_PROJECTION[1]));
                        long dateTime = data.getLong(data.getColumnIndexOrThrow(IMAGE_PROJECTION[2]));
                        // DATE_ADDED is in seconds, so multiplying by 1000 gives the milliseconds
                        // that DateUtil formats in the scroll label.
                        Video image = new Video(path, name, dateTime * 1000);
                        mAllImages.add(image);
                        // Every starting path equal to this video's path marks the video selected
                        // and records it under that path's index in mDefaults.
                        if (mDefaults != null && mDefaults.size() != 0) {
                            for (int index = 0; index < mDefaults.size(); index++) {
                                if (mDefaults.get(index).equals(image.path)) {
                                    image.selected = true;
                                    mSelectedMaps.put(index, image);
                                }
                            }
                        }


                        VFolder folder;

                        File folderFile = imageFile.getParentFile();

                        // The first kept video creates the all-videos entry, with allPicTxt as
                        // both name and path and the video itself as cover. Each later video only
                        // raises that entry's count, so three kept videos leave it at 3.
                        if (mFolders.size() == 0) {//第一个文件夹使用 手机所有图片
                            folder = new VFolder();
                            folder.name = allPicTxt;
                            folder.path = allPicTxt;
                            folder.cover = image;
                            folder.isselected = true;
                            folder.count = 1;
                            mFolders.add(folder);
                        } else {
                            folder = mFolders.get(0);
                            folder.count++;
                        }

                        // A probe folder holding only a path is used for lookup, because VFolder
                        // equality compares paths ignoring case. A hit reuses the existing entry;
                        // a miss adds a new one named after the directory, with this video, the
                        // newest in it, as cover.
                        folder = new VFolder();
                        folder.path = folderFile.getAbsolutePath();

                        if (mFolders.contains(folder)) {
                            folder = mFolders.get(mFolders.indexOf(folder));
                            folder.count++;
                        } else {
                            folder.name = folderFile.getName();
                            folder.cover = image;
                            folder.isselected = false;
                            mFolders.add(folder);
                        }
                    }

                } while (data.moveToNext());

                // Starting selections go into mSelectedImages in the caller's order, not the
                // cursor order, and addSelected skips any duplicate.
                if (mDefaults != null && mDefaults.size() != 0) {
                    for (int index = 0; index < mDefaults.size(); index++) {
                        addSelected(mSelectedMaps.get(index));
                    }
                }

                // After a reload the grid shows all videos again, whatever folder was shown
                // before.
                mShowingImages.clear();
                mShowingImages.addAll(mAllImages);
                mPAdapter.notifyDataSetChanged();


            }
        }
        // The label shows the selected count over maxCount; two picks with the default cap give
        // "(2/9)".
        tv_ok.setText("完成(" + getSelectedCount() + "/" + maxCount + ")");

        // The first folder is the all-videos entry, so its name becomes the folder button's title
        // and it is marked as the chosen one.
        if (mFolders != null && mFolders.size() != 0) {
            tv_folder.setText(mFolders.get(0).name);
            mFolders.get(0).isselected = true;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected void onDestroy() {
        // Drops the cached click listeners of both the popup and the grid; each listener holds a
        // reference to its item.
        if (mFolderPop != null) {
            mFolderPop.clearItemListener();
        }
        clearItemListener();
        super.onDestroy();
    }

    /**
     * The lists are created before the adapter so that it is built on mShowingImages; later code
     * only refills these same instances.
     */
    private void initPhotoList() {
        mFolders = new ArrayList<>();
        mAllImages = new ArrayList<>();
        mShowingImages = new ArrayList<>();
        mSelectedMaps = new HashMap<>();
        mPAdapter = new PhotoAdapter(this, mShowingImages);
        rv_photos.setLayoutManager(new GridLayoutManager(this, 3));
        rv_photos.setAdapter(mPAdapter);
    }

    private void showPhotos(VFolder folder) {
        showPhotos(folder.path);
    }

    private void showPhotos(String folder) {
        mShowingImages.clear();

        // The all-videos entry is recognised by its path equal to allPicTxt. Other folders keep
        // videos whose parent directory is the folder path.
        if (folder.equals(allPicTxt)) {
            mShowingImages.addAll(mAllImages);
        } else {
            for (Video image : mAllImages) {
                // Compares with the video's parent directory ignoring case, the same way folders
                // were grouped, so videos in subdirectories are not included.
                if (folder.equalsIgnoreCase(new File(image.path).getParent())) {
                    mShowingImages.add(image);
                }
            }
        }

        mPAdapter.notifyDataSetChanged();

    }

    private ArrayList<VFolder> getFolders() {
        return mFolders;
    }

    /**
     * Ignores an image already present, so repeated default matches or taps do not count it twice.
     */
    private void addSelected(Video image) {
        if (mSelectedImages == null) {
            mSelectedImages = new ArrayList<>();
        }
        if (!mSelectedImages.contains(image)) {
            mSelectedImages.add(image);
        }
    }

    private void removeSelected(Video image) {
        if (mSelectedImages != null && mSelectedImages.contains(image)) {
            mSelectedImages.remove(image);
        }
    }

    /**
     * Returns zero before anything is selected, since mSelectedImages is created lazily.
     */
    private int getSelectedCount() {
        return mSelectedImages == null ? 0 : mSelectedImages.size();
    }


    private void setDefaults(ArrayList<String> images) {
        mDefaults = images;
    }


    /**
     * Does nothing until the loader has produced at least one folder.
     */
    private void showFolders() {
        if (mFolders != null && mFolders.size() != 0) {
            // The popup is built once and given the live mFolders list. Its listener clears every
            // folder's flag, marks the chosen one, refilters the grid and retitles the button.
            if (mFolderPop == null) {
                mFolderPop = new VFolderPop(this);
                mFolderPop.setFolders(mFolders);
                mFolderPop.setListener(new VFolderPop.Listener() {
                    @Override
                    public void onSelect(VFolder folder) {
                        for (VFolder f : mFolders) {
                            f.isselected = false;
                        }
                        folder.isselected = true;
                        showPhotos(folder);
                        tv_folder.setText(folder.name);
                    }
                });
            }
            int popH = mFolders.size();
            if (popH > 7) {
                popH = 7;
            }//弹窗最多显示7个
            // Allows 40dp per folder, capped at 7 rows: 3 folders give 120dp, and 12 folders give
            // 280dp.
            int height = DisplayUtil.dip2px(popH * 40, this);
            mFolderPop.setHeight(height);
            // The negative y offset lifts the popup by its own height plus the button's height, so
            // it opens above tv_folder.
            int y = -(height + tv_folder.getHeight());
            mFolderPop.showAsDropDown(tv_folder, 0, y);//设置向上弹出
        }
    }

    /**
     * Returns the cached listener for a grid position, creating it on first use. The same instance
     * is set on both the thumbnail and the check area.
     */
    private ItemClickListener addItemListener(int position, Video item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(position);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mUserInfoListeners.put(position, listener);
        } else {
            // the item at a position changes when another folder is shown
            listener.mItem = item;
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    private class PhotoAdapter extends BaseAdapter<PhotoHolder, Video> {

        public PhotoAdapter(Context context, ArrayList<Video> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_multipick_grid, parent, false);
            return view;
        }

        @Override
        protected PhotoHolder createViewHolder(ViewGroup parent, View v, int viewType) {
            PhotoHolder holder = new PhotoHolder(v);
            return holder;
        }

        @Override
        protected void afterBindViewHolder(PhotoHolder holder, int position) {
            Video image = getItem(position);

            // Cell height is a third of the screen width, matching the 3-column grid so that cells
            // come out roughly square.
            holder.itemView.getLayoutParams().height = DisplayUtil.getDisplayMetrics(getContext()).widthPixels / 3;

            // Thumbnails are decoded at 200x200 with no animation or transform, and the resized
            // result is what goes to the disk cache.
            Glide.with(getContext())
                    .load(image.path)
                    .override(200, 200)
                    .dontAnimate()
                    .dontTransform()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(holder.iv_photo);
            // The check icon and the overlay follow the video's selected flag, which
            // ItemClickListener flips.
            if (image.selected) {
                holder.iv_switch.setImageBitmap(ResBitmapCache.get(R.drawable.multi_check_on));
                holder.v_trans.setVisibility(View.VISIBLE);
            } else {
                holder.iv_switch.setImageBitmap(ResBitmapCache.get(R.drawable.multi_check_no));
                holder.v_trans.setVisibility(View.GONE);
            }
            holder.iv_photo.setOnClickListener(addItemListener(position, image));
            holder.checkRL.setOnClickListener(addItemListener(position, image));
        }
    }


    private class PhotoHolder extends RecyclerView.ViewHolder {

        public ImageView iv_photo, iv_switch;
        public RelativeLayout checkRL;
        public View v_trans;

        public PhotoHolder(View itemView) {
            super(itemView);
            iv_photo = (ImageView) itemView.findViewById(R.id.iv_photo);
            iv_switch = (ImageView) itemView.findViewById(R.id.iv_switch);
            checkRL = (RelativeLayout) itemView.findViewById(R.id.checkRL);
            v_trans = itemView.findViewById(R.id.v_trans);
        }
    }

    /**
     * Toggles the selection of the video bound at its position, keeping that video's flag,
     * mSelectedImages, mImages and the done label in step.
     */
    private class ItemClickListener implements View.OnClickListener {
        private Video mItem;

        public ItemClickListener(Video item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_photo:
                case R.id.checkRL:
                    // Deselecting always succeeds. mImages drops the path by value, so a starting
                    // path is removed as well.
                    if (mItem.selected) {
                        mItem.selected = false;
                        removeSelected(mItem);
                        mImages.remove(mItem.path);
                        tv_ok.setText("完成(" + getSelectedCount() + "/" + maxCount + ")");

                    } else {
                        // Once the cap is reached, a further select is ignored with no feedback.
                        if (getSelectedCount() >= maxCount) {
                            return;
                        }
                        mItem.selected = true;
                        addSelected(mItem);
                        mImages.add(mItem.path);
                        tv_ok.setText("完成(" + getSelectedCount() + "/" + maxCount + ")");
                    }
                    // Rebinds the whole grid so the check icons and overlays update.
                    mPAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }
}
