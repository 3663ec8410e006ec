package com.bratetix.taobaobei.application.base;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

/**
 * A screen drawn over the one below it (share cards): its window has no background and it
 * opens and closes without the window animation. Its manifest theme must be translucent for
 * the screen below to stay visible.
 */
public abstract class TransActivity extends BaseActivity {

    @Override
    protected void beforeSetContentView(Bundle savedInstanceState) {
        super.beforeSetContentView(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        overridePendingTransition(0, 0);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
