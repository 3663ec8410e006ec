/*
 * Shows one picture full screen. A path under external storage is loaded straight from the file;
 * any other value is loaded as a network image with a circular progress bar. Network progress,
 * success and failure are posted as a PicLoadEvent on EventBus and handled by onLoadStatusChange
 * on the main thread. Every registered fragment receives every event, so each acts only on events
 * whose picItem is the same object as its own. During a network load the image stays invisible
 * until READY or EXCEPTION arrives.
 */
package com.bratetix.taobaobei.widget.activity.largepic;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.util.ImageUtil;

import lib.okhttp.simple.HttpListener;
import lib.progressbar.circleprogressbar.CircleProgressBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lint's ValidFragment check is suppressed because a non-default constructor takes a PicItem.
 */
@SuppressLint("ValidFragment")
public class LargePicFragment extends BaseFragment {
    private ImageView iv_photo;
    private CircleProgressBar cpb_progress;
    private PicItem mImage;
    /**
     * Created on the first callback of a load, then updated and reposted by later callbacks.
     */
    private PicLoadEvent picLoadEvent;

    /**
     * Leaves mImage null, in which case loadPic loads nothing and the bar stays hidden.
     */
    public LargePicFragment() {
    }

    public LargePicFragment(PicItem path) {
        // Keeps the caller's reference, because onLoadStatusChange matches events by this exact
        // object.
        this.mImage = path;
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_largepic);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        loadPic();
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
    }

    private void loadPic() {
        // The bar starts hidden and counts in percent; only the network branch makes it visible.
        cpb_progress.setMax(100);
        cpb_progress.setVisibility(View.GONE);
        if (mImage != null) {
            String large = mImage.large;
            if (!TextUtils.isEmpty(large)) {

                // Any path containing the external storage directory is treated as a local file,
                // and no progress is shown for it.
                if (large.contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                    ImageUtil.showFile(getContext(), iv_photo, large);
                } else {

                    cpb_progress.setProgress(0);
                    cpb_progress.setVisibility(View.VISIBLE);
                    iv_photo.setVisibility(View.INVISIBLE);
                    ImageUtil.showUrlWithProgress(getContext(), iv_photo, NetConfig.getImageUrl(large), new HttpListener() {
                                @Override
                                public void onResponseProgress(long progress, long total, boolean done) {
                                    super.onResponseProgress(progress, total, done);
                                    // Dividing as doubles gives a fraction of the bytes received.
                                    // For example, 512 of 1024 gives 0.5, which becomes 50. If
                                    // total is unknown (0 or less), the fraction stays 0.
                                    double p = total > 0 ? (double) progress / total : 0;
                                    if (picLoadEvent == null) {
                                        picLoadEvent = new PicLoadEvent();
                                        picLoadEvent.picItem = mImage;
                                    }
                                    // The fraction becomes a whole percent by truncation, so 0.999
                                    // gives 99.
                                    picLoadEvent.progress = (int) (p * 100);
                                    picLoadEvent.status = PicLoadEvent.LOADING;
                                    EventBus.getDefault().post(picLoadEvent);
                                }
                            }
                            , new RequestListener() {
                                @Override
                                public boolean onException(Exception e, Object o, Target target, boolean b) {
                                    if (picLoadEvent == null) {
                                        picLoadEvent = new PicLoadEvent();
                                        picLoadEvent.picItem = mImage;
                                    }
                                    picLoadEvent.status = PicLoadEvent.EXCEPTION;
                                    EventBus.getDefault().post(picLoadEvent);
                                    // Returning false leaves Glide's own failure handling in place
                                    // after the event is posted.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Object o, Object o2, Target target, boolean b, boolean b1) {
                                    if (picLoadEvent == null) {
                                        picLoadEvent = new PicLoadEvent();
                                        picLoadEvent.picItem = mImage;
                                    }
                                    picLoadEvent.status = PicLoadEvent.READY;
                                    EventBus.getDefault().post(picLoadEvent);
                                    // Returning false lets Glide go on to put the loaded image
                                    // into the view.
                                    return false;
                                }
                            }
                    );

                }
            }
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_photo = (ImageView) findViewById(R.id.iv_photo);
        cpb_progress = (CircleProgressBar) findViewById(R.id.cpb_progress);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and unregistered in onDestroy, so events can arrive for
        // the fragment's whole life.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadStatusChange(PicLoadEvent event) {
        // Reference comparison, so only events for this fragment's own PicItem are handled and
        // events from other pages are ignored.
        if (event.picItem == mImage) {
            if (event.status == PicLoadEvent.LOADING) {
                cpb_progress.setVisibility(View.VISIBLE);
                cpb_progress.setProgress(event.progress);
            } else if (event.status == PicLoadEvent.EXCEPTION) {
                // On failure the bar hides, the image view is shown again and a short toast
                // appears.
                cpb_progress.setVisibility(View.GONE);
                iv_photo.setVisibility(View.VISIBLE);
                showToastShort(getResources().getString(R.string.LargePic_txt_1));
            } else if (event.status == PicLoadEvent.READY) {
                cpb_progress.setVisibility(View.GONE);
                iv_photo.setVisibility(View.VISIBLE);
            }
        }
    }
}
