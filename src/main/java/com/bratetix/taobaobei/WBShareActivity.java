/*
 * Adds no behavior of its own to the inherited WBShareCallBackActivity.
 */
package com.bratetix.taobaobei;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
    public WBShareActivity() {
        super();
    }
}
