/*
 * Shows a picker screen that either closes itself, reveals a row of video source choices, or
 * starts another screen and then finishes. onFindView looks up the views and onSetListener
 * registers this activity as their click listener, so every tap arrives in onClick, which picks
 * the action by view id. The video choice row is hidden again whenever the screen resumes, so
 * returning here shows only the top-level options.
 */
package com.bratetix.taobaobei.module.main.start;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.module.dynamic.publish.PublishPicActivity;
import com.bratetix.taobaobei.module.dynamic.publish.PublishVideoActivity;
import com.bratetix.taobaobei.module.dynamic.publish.RecordVideoPreActivity;
import com.bratetix.taobaobei.module.room.StartShowActivity;

/**
 * 添加功能
 */
public class PlusFunctionActivity extends BaseActivity {
    private RelativeLayout parentRL;
    private LinearLayout closeLL;
    private LinearLayout liveLL;
    private LinearLayout videoLL;
    private LinearLayout picLL;
    private TextView tv_take_video;
    private TextView tv_local_video;
    private LinearLayout videochooseLL;

    /**
     * If the caller passes an Intent, it is retargeted to this class so its extras and flags carry
     * over; if it passes null, a fresh Intent is built. Either way the given context starts the
     * activity.
     */
    public static void startFrom(Context context, Intent i) {
        if (i == null) {
            i = new Intent(context, PlusFunctionActivity.class);
        } else {
            i.setClass(context, PlusFunctionActivity.class);
        }
        context.startActivity(i);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_plusfunction);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so a video row opened earlier does not stay open when the
        // user comes back. INVISIBLE keeps the row's space in the layout. videochooseLL must
        // already be found by this point, or this call throws.
        videochooseLL.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {

        parentRL = (RelativeLayout) findViewById(R.id.parentRL);
        closeLL = (LinearLayout) findViewById(R.id.closeLL);
        liveLL = (LinearLayout) findViewById(R.id.liveLL);
        videoLL = (LinearLayout) findViewById(R.id.videoLL);
        picLL = (LinearLayout) findViewById(R.id.picLL);
        tv_take_video = (TextView) findViewById(R.id.tv_take_video);
        tv_local_video = (TextView) findViewById(R.id.tv_local_video);
        videochooseLL = (LinearLayout) findViewById(R.id.videochooseLL);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // Tapping the background goes to the same branch as the close button, so a tap outside the
        // options dismisses the picker.
        parentRL.setOnClickListener(this);

        closeLL.setOnClickListener(this);
        liveLL.setOnClickListener(this);
        videoLL.setOnClickListener(this);
        picLL.setOnClickListener(this);

        tv_local_video.setOnClickListener(this);
        tv_take_video.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // parentRL and closeLL fall through to the same finish call.
            case R.id.parentRL:
            case R.id.closeLL:
                finish();
                break;
            case R.id.liveLL:
                // Starting the next screen and then finishing means that going back from that
                // screen skips this picker.
                StartShowActivity.startFrom(this, null);
                finish();
                break;
            case R.id.videoLL:
                // This only reveals the second-level video choices. The activity stays open until
                // the user taps one of them, the background, or close.
                videochooseLL.setVisibility(View.VISIBLE);
                break;
            case R.id.picLL:
                PublishPicActivity.startFrom(this, null);
                finish();
                break;
            // The two video choices each finish the picker after starting their screen, the same
            // as the live and picture options.
            case R.id.tv_local_video:
                PublishVideoActivity.startFrom(this);
                finish();
                break;
            case R.id.tv_take_video:
                RecordVideoPreActivity.startFrom(this, null);
                finish();
                break;
        }

    }
}
