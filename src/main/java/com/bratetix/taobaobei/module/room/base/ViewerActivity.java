/*
 * Base for the viewer's live-room screen: it keeps the display on and disconnects from the service
 * whenever the screen is finished.
 */
package com.bratetix.taobaobei.module.room.base;

import android.os.Bundle;
import android.view.WindowManager;

import com.bratetix.live.BaseConnectActivity;

public abstract class ViewerActivity extends BaseConnectActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //保持屏幕不会自动熄灭
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void finish() {
        // Runs before super.finish, on every finish call.
        disconnectFromService();
        super.finish();
    }
}
