// Stand-in for the AMap location SDK's client com.amap.api.location.AMapLocationClient (not served by any
// registry). The device position comes from a setting: the Java system properties app.lat / app.lng
// (decimal degrees; default 23.1247, 113.3612, in Guangzhou's Tianhe district). The province, city, city
// code and district are those of the nearest district in the region data bundled with the district search
// stand-in. Fixes are delivered to the listener on the main thread: one, or one per interval until stopped.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.district.RegionData;

public class AMapLocationClient {

    private static final double DEFAULT_LAT = 23.1247;
    private static final double DEFAULT_LNG = 113.3612;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener mListener;
    private AMapLocationClientOption mOption = new AMapLocationClientOption();
    private boolean mStarted;

    private final Runnable mFix = new Runnable() {
        @Override
        public void run() {
            if (!mStarted) {
                return;
            }
            AMapLocation location = currentLocation();
            if (mOption.onceLocation) {
                mStarted = false;
            } else {
                mMainHandler.postDelayed(this, mOption.interval);
            }
            if (mListener != null) {
                mListener.onLocationChanged(location);
            }
        }
    };

    public AMapLocationClient(Context context) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        mListener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        mOption = option;
    }

    public void startLocation() {
        if (!mStarted) {
            mStarted = true;
            mMainHandler.post(mFix);
        }
    }

    public void stopLocation() {
        mStarted = false;
        mMainHandler.removeCallbacks(mFix);
    }

    public void onDestroy() {
        stopLocation();
        mListener = null;
    }

    private static AMapLocation currentLocation() {
        double lat = readDegrees("app.lat", DEFAULT_LAT);
        double lng = readDegrees("app.lng", DEFAULT_LNG);
        String[] place = RegionData.nearest(lat, lng);
        return new AMapLocation(lat, lng, place[0], place[1], place[2], place[3], place[4]);
    }

    private static double readDegrees(String key, double fallback) {
        try {
            return Double.parseDouble(System.getProperty(key, String.valueOf(fallback)).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
