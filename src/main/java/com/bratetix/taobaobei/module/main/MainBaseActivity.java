/*
 * Base for secondary screens that close with a fade animation and hand the back key to BackPressed
 * instead of closing themselves.
 */
package com.bratetix.taobaobei.module.main;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;

public abstract class MainBaseActivity extends BaseActivity {
    @Override
    public void finish() {
        super.finish();
        //        关闭时使用淡入淡出动画
        overridePendingTransition(R.anim.activity_in_alpha, R.anim.activity_out_alpha);
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the back key alone never finishes these screens.
        BackPressed.getInstance().post();
    }
}
