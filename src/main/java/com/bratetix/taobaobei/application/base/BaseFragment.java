package com.bratetix.taobaobei.application.base;

import android.view.View;

import com.bratetix.taobaobei.application.abs.AbsFragment;

/**
 * The app's fragments: the AbsFragment hooks plus a click listener for their views.
 */
public abstract class BaseFragment extends AbsFragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
    }

    /**
     * Refreshes the signed-in user from the server; the new UserInfo is posted on the EventBus.
     */
    public void getSelfUserInfo() {
        App.getApp().requestSelfUserInfo();
    }
}
