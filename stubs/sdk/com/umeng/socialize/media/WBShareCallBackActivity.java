// Stand-in for the Umeng social SDK's Weibo share callback screen com.umeng.socialize.media.WBShareCallBackActivity
// (not served). Weibo never calls back here, so the screen has nothing to deliver and closes at once.
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {

    public WBShareCallBackActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
