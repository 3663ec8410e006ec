/*
 * Shows the finished-play page, which has a count taken from the arguments and a background image
 * decoded off the main thread. loadBitmap submits the decode to a cached thread pool. It stores
 * the result in the shared BitmapData holder under a lock on the fragment, then posts that holder
 * through EventBus. onLoadBitmap receives the holder on the main thread and sets the bitmap on the
 * image view. onDestroy takes the same lock to recycle the bitmap and drop the holder, so a decode
 * that finishes late sees the holder has changed and discards its bitmap. Tapping the back-home
 * text reports to the registered Listener.
 */
package com.bratetix.taobaobei.module.room.viewer.finished;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseFragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.util.BitmapUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FinishedFragment extends BaseFragment {

    /**
     * Optional; taps on the back-home text do nothing while it is null.
     */
    private Listener listener;

    private RelativeLayout parentRL;
    private ImageView iv_bg;
    private TextView tv_count;
    private TextView tv_backhome;

    private ExecutorService mExecutorService;
    /**
     * Shared by the main thread and the decode task; the task compares its identity to decide
     * whether the page is still alive, and both sides change it only while holding the fragment's
     * lock.
     */
    private BitmapData bitmapData;

    /**
     * Raw "count" argument; afterOnCreate replaces a null or empty value with "0".
     */
    private String mCount;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_anchor_bye);
    }

    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);
        mCount = bundle.getString("count");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy, so onLoadBitmap receives BitmapData
        // events only while the fragment exists.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Starts the asynchronous decode; the image appears later, when onLoadBitmap handles the
        // posted holder.
        loadBitmap();
        // With no count argument, or an empty one, the page shows 0.
        if (TextUtils.isEmpty(mCount)) {
            mCount = "0";
        }
        tv_count.setText(mCount);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        parentRL = (RelativeLayout) findViewById(R.id.parentRL);
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        tv_count = (TextView) findViewById(R.id.tv_count);
        tv_backhome = (TextView) findViewById(R.id.tv_backhome);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_backhome.setOnClickListener(this);
        parentRL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the back-home text has an action; clicks from other registered views fall through
        // the switch.
        switch (v.getId()) {
            case R.id.tv_backhome:
                if (listener != null) {
                    listener.onHome();
                }
                break;
        }
    }


    @Override
    public void onDestroy() {
        if (mExecutorService != null) {
            // shutdown refuses new tasks, and shutdownNow then interrupts a decode still running.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Uses the same lock as the decode task, so recycling here and storing a new bitmap there
        // cannot interleave; nulling the field makes a late task see bitmapData != data and
        // recycle its own result.
        synchronized (this) {
            if (bitmapData != null) {
                if (bitmapData.bitmap != null && !bitmapData.bitmap.isRecycled()) {
                    bitmapData.bitmap.recycle();
                }
                bitmapData = null;
            }
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void loadBitmap() {
        // The pool and the holder are created lazily and reused if this method runs again.
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        if (bitmapData == null) {
            bitmapData = new BitmapData();
        }
        // Captured so the task can check after decoding whether the fragment still owns this
        // holder.
        final BitmapData data = bitmapData;
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                int resid = R.drawable.playfinishbg;
                Bitmap bitmap = data.bitmap;
                // Decodes only when the holder has no usable bitmap; otherwise the cached bitmap
                // is posted again.
                if (bitmap == null || bitmap.isRecycled()) {
                    // The decode runs outside the lock, so onDestroy is not blocked while the
                    // image is being read.
                    bitmap = BitmapUtil.resToBitmapHD(getActivity().getResources(), resid);
                    synchronized (FinishedFragment.this) {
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
                // Posted from the worker thread; MAIN thread mode delivers it to onLoadBitmap on
                // the UI thread.
                EventBus.getDefault().post(data);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        if (data != null) {
            Bitmap bitmap = data.bitmap;
            // Skips a null or recycled bitmap, for example one recycled by onDestroy before the
            // event was delivered.
            if (bitmap != null && (!bitmap.isRecycled())) {
                iv_bg.setImageBitmap(bitmap);
            }
        }
    }


    /**
     * Set by the host; onClick calls it on the main thread.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }


    /**
     * Callback for the back-home action.
     */
    public interface Listener {
        void onHome();
    }
}
