/*
 * Screen that shows the image named by the picpath extra in a CropImageView, lets the user crop it
 * and returns the saved crop's path. A progress dialog covers both the image load and the save,
 * and the view's listener dismisses it on success or on any error. Confirming writes a JPEG under
 * DIR.TEMP. Once the view reports the save, the path goes back to the caller in the picpath extra
 * with RESULT_OK.
 */
package com.bratetix.taobaobei.widget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.DIR;

import lib.glide.costumcrop.CropImageView;
import lib.util.DateUtil;
import lib.util.DisplayUtil;

public class ImageCropActivity extends BaseActivity {

    private ImageView iv_back;
    private CropImageView iv_src;
    private TextView tv_confirm;
    private String mPicSrc;
    private int mode;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_imagecrop);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mPicSrc = intent.getStringExtra("picpath");
        // type is passed unchanged to setCropMode, and is 0 when the extra is absent.
        mode = intent.getIntExtra("type", 0);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Relies on iv_src having been found in onFindView. With no path, the screen closes at
        // once and the caller gets no result data.
        if (TextUtils.isEmpty(mPicSrc)) {
            finish();
        } else {
            showProgress(getResources().getString(R.string.Crop_txt_3));
            iv_src.showImage(mPicSrc);
            // Square crop frame two thirds of the screen width, with the integer division done
            // first: 1080 px gives 720, and 1000 px gives 666.
            iv_src.setCropSize(DisplayUtil.getDisplayMetrics(this).widthPixels / 3 * 2, DisplayUtil.getDisplayMetrics(this).widthPixels / 3 * 2);
            iv_src.setCropMode(mode);
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_src = (CropImageView) findViewById(R.id.iv_src);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);

        tv_confirm.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        iv_src.setListener(new CropImageView.Listener() {
            @Override
            public void onResourceReady() {
                dismissProgress();
            }

            // Load and crop failures only hide the progress; the screen stays open so the user can
            // go back.
            @Override
            public void onLoadException(Exception e) {
                dismissProgress();
            }

            @Override
            public void onCropException(Exception e) {
                dismissProgress();
            }

            @Override
            public void onSaveReady(String filepath) {
                dismissProgress();
                Intent intent = new Intent();
                intent.putExtra("picpath", filepath);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                // Back closes without setResult, so the caller sees RESULT_CANCELED.
                finish();
                break;
            case R.id.tv_confirm://保存剪裁
                savePic();
                break;
        }
    }

    private void savePic() {
        // A millisecond timestamp in the file name puts each save on a new temp path.
        String temp = DIR.TEMP + DateUtil.getCurrentMS() + ".jpg";
        showProgress(getResources().getString(R.string.Crop_txt_4));
        iv_src.getCropImage(0.5f, temp);
    }
}
