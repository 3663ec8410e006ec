/*
 * Exposes one method to JavaScript in a WebView; jsCallNativePlayBtn forwards each call to the
 * activity's playBtn when an activity was given.
 */
package com.bratetix.taobaobei.module.room.viewer.js;

import android.webkit.JavascriptInterface;

import com.bratetix.taobaobei.module.room.viewer.ZhuaWaWaWebActivity;

public class JSNative {

    private ZhuaWaWaWebActivity mActivity;


    public JSNative(ZhuaWaWaWebActivity activity) {
        mActivity = activity;
    }


    @JavascriptInterface
    public void jsCallNativePlayBtn() {
        if (mActivity != null) {
            mActivity.playBtn();
        }
    }

}
