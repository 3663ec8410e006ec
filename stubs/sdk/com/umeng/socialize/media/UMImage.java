// Stand-in for the Umeng social SDK's image media com.umeng.socialize.media.UMImage (not served): holds the
// image url of a share.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final String mUrl;

    public UMImage(Context context, String url) {
        mUrl = url;
    }
}
