package com.bratetix.taobaobei.application.base;

import android.view.View;

import com.bratetix.taobaobei.application.abs.AbsActivity;
import com.bratetix.taobaobei.pojo.login.User;

/**
 * The app's screens: the AbsActivity hook sequence, a click listener for the views of the
 * screen (subclasses switch on the view id and call super first), and the signed-in user.
 */
public abstract class BaseActivity extends AbsActivity implements View.OnClickListener {

    @Override
    public void onClick(View v) {
    }

    /**
     * Refreshes the signed-in user from the server; the new UserInfo is posted on the EventBus.
     */
    public void getSelfUserInfo() {
        App.getApp().requestSelfUserInfo();
    }

    /**
     * Keeps a user answer of the server as the signed-in user. False when nobody is signed in.
     */
    public boolean saveUserInfo(User user) {
        return App.getApp().saveUser(user);
    }
}
