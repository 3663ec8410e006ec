/*
 * Full-screen image viewer that pages through PicItem pictures in a ConvenientBanner, with one
 * LargePicFragment per picture and a back control that closes it. onGetIntent builds the list
 * before afterOnCreate hands it to the adapter. The list comes from the "list" extra or, when that
 * is missing or empty, from a single "picpath" item. The viewer then opens at the page given by
 * "position".
 */
package com.bratetix.taobaobei.widget.activity.largepic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseListFragmentAdapter;

import java.util.ArrayList;

import lib.viewpager.banner.ConvenientBanner;

public class LargePicActivity extends BaseActivity {
    private RelativeLayout backRL;
    private ConvenientBanner cb_photo;
    private int currentPosition;
    private ArrayList<PicItem> mImages;
    private PicItem mPhoto;

    /**
     * Keeps the caller's extras and only retargets the intent to this activity; a null intent
     * starts it with no extras, which leaves an empty list.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, LargePicActivity.class);
        } else {
            intent.setClass(context, LargePicActivity.class);
        }
        context.startActivity(intent);
    }

    public static void startFrom(Context context, int current, ArrayList<PicItem> imgs) {
        Intent intent = new Intent();
        intent.setClass(context, LargePicActivity.class);
        intent.putExtra("position", current);
        intent.putExtra("list", imgs);
        context.startActivity(intent);
    }

    /**
     * Wraps one image path as both thum and large of a single PicItem, sent as "picpath" rather
     * than "list".
     */
    public static void startFrom(Context context, String img) {
        Intent intent = new Intent();
        PicItem imgPic=new PicItem();
        imgPic.thum = img;
        imgPic.large=img;
        intent.setClass(context, LargePicActivity.class);
        intent.putExtra("position", 0);
        intent.putExtra("picpath", imgPic);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_largepic);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        currentPosition = intent.getIntExtra("position", 0);
        mImages = (ArrayList<PicItem>) intent.getSerializableExtra("list");
        mPhoto = (PicItem) intent.getSerializableExtra("picpath");
        // The single picture is used only when the list is null or empty; otherwise the list wins
        // and "picpath" is ignored.
        if ((mImages == null || mImages.size() == 0) && mPhoto != null) {
            mImages = new ArrayList<>();
            mImages.add(mPhoto);
        } else {
            if (mImages == null) {
                mImages = new ArrayList<>();
            }
            // Null entries are gathered first and removed after the loop, because removing inside
            // the for-each would throw ConcurrentModificationException. For example, [a, null, b]
            // becomes [a, b].
            ArrayList<PicItem> emptys = new ArrayList<>();
            for (PicItem img : mImages) {
                if (img == null) {
                    emptys.add(img);
                }
            }
            mImages.removeAll(emptys);
        }
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        FragmentAdapter adapter = new FragmentAdapter(this, getSupportFragmentManager(), mImages);
        cb_photo.setAdapter(adapter);
        // One picture gets no indicator and no looping. More pictures get one indicator dot per
        // picture, centred at the bottom, and a looping banner.
        if (mImages.size() == 1) {
            cb_photo.setPageIndicatorVisible(false);
            cb_photo.setCanLoop(false);
        } else {
            cb_photo.setPageIndicatorVisible(true);
            cb_photo.setPageIndicator(
                    new int[]{R.drawable.shape_indicator_no, R.drawable.shape_indicator_on},
                    mImages.size());
            cb_photo.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.BOTTOM, ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
            cb_photo.setPageIndicatorBacground(R.drawable.shape_largepic_indecator_bg);
            cb_photo.setCanLoop(true);
        }
        cb_photo.setCurrentItem(currentPosition);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        backRL = (RelativeLayout) findViewById(R.id.backRL);
        cb_photo = (ConvenientBanner) findViewById(R.id.cb_photo);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        backRL.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backRL:
                finish();
                break;
        }
    }

    private class FragmentAdapter extends BaseListFragmentAdapter<LargePicFragment, PicItem> {

        public FragmentAdapter(Context context, FragmentManager fm, ArrayList<PicItem> datas) {
            super(context, fm, datas);
        }

        /**
         * Each page is built from the item at its position, passed to the fragment through its
         * constructor.
         */
        @Override
        public LargePicFragment createFragment(int position) {
            return new LargePicFragment(getItem(position));
        }
    }
}
