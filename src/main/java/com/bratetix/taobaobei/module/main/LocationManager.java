package com.bratetix.taobaobei.module.main;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bratetix.taobaobei.application.base.App;

import org.greenrobot.eventbus.EventBus;

/**
 * One AMap location client for the whole app. Each startLocation asks for one fix, which is posted
 * on EventBus as the AMapLocation itself; the screens that asked subscribe to it and call
 * stopLocation when it arrives. The main shells create it (init) and free it (release).
 */
public class LocationManager implements AMapLocationListener {

    private static LocationManager mInstance;

    private AMapLocationClient mClient;

    private LocationManager(Context context) {
        // The application context, so that no activity is held by the client.
        mClient = new AMapLocationClient(context.getApplicationContext());
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setOnceLocation(true);
        mClient.setLocationOption(option);
        mClient.setLocationListener(this);
    }

    /**
     * Called by the main shells on create and on each new intent; an existing client is kept.
     */
    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new LocationManager(context);
        }
    }

    /**
     * A screen reached after the shell released the client gets a new one on the application.
     */
    public static synchronized LocationManager get() {
        if (mInstance == null) {
            mInstance = new LocationManager(App.getApp());
        }
        return mInstance;
    }

    public void startLocation() {
        mClient.startLocation();
    }

    public void stopLocation() {
        mClient.stopLocation();
    }

    /**
     * Stops and frees the client; the next get() makes a new one.
     */
    public void release() {
        mClient.onDestroy();
        synchronized (LocationManager.class) {
            if (mInstance == this) {
                mInstance = null;
            }
        }
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // EventBus cannot post null; the subscribers treat a missing fix as a failed one anyway.
        if (location != null) {
            EventBus.getDefault().post(location);
        }
    }
}
