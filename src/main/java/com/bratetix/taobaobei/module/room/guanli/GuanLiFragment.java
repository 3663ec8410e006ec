/*
 * Shows a room management panel for one tapped user and turns each button tap into a call on a
 * Listener set by the host. onGetBundle fills the user id, the admin list and two flags.
 * onInitViews uses them to choose which buttons are shown and what they say, and onClick reuses
 * the same fields. Each button tap ends with a call to onClose so the host can dismiss the panel,
 * and taps do nothing until setListener has been called.
 */
package com.bratetix.taobaobei.module.room.guanli;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseFragment;

import java.util.ArrayList;

public class GuanLiFragment extends BaseFragment {

    private TextView tv_setadmin;
    private TextView tv_adminlist;
    private TextView tv_blocklist;
    private TextView tv_switchchat;
    private TextView tv_kick;
    private TextView tv_jinbo;
    private TextView tv_close;
    private TextView tv_cancel;
    private RelativeLayout parentRL;
    /**
     * Ids of users who are currently admins. This must be non-null whenever a user id is given,
     * because onInitViews calls contains on it.
     */
    private ArrayList<String> mAdmins;
    private String mUserId;
    /**
     * Not read from the bundle: onInitViews derives it from mAdmins, and it is passed to
     * onSetAdmin so the listener gets the user's current admin state.
     */
    private boolean mIsAdmin;
    /**
     * Set from the bundle; only used to pick the label of tv_switchchat.
     */
    private boolean mIsBan;
    /**
     * Set from the bundle; only used to pick the label of tv_jinbo.
     */
    private boolean mIsJinbo;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragmnet_guanli);
    }

    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);
        // Missing keys leave the strings null and the booleans false, so an absent user id takes
        // the no-user branch in onInitViews.
        mAdmins = bundle.getStringArrayList("admins");
        mUserId = bundle.getString("userid");
        mIsBan = bundle.getBoolean("isban");
        mIsJinbo = bundle.getBoolean("isjinbo");
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_setadmin = (TextView) findViewById(R.id.tv_setadmin);
        tv_adminlist = (TextView) findViewById(R.id.tv_adminlist);
        tv_blocklist = (TextView) findViewById(R.id.tv_blocklist);
        tv_switchchat = (TextView) findViewById(R.id.tv_switchchat);
        tv_kick = (TextView) findViewById(R.id.tv_kick);
        tv_jinbo = (TextView) findViewById(R.id.tv_jinbo);
        tv_close = (TextView) findViewById(R.id.tv_close);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        parentRL = (RelativeLayout) findViewById(R.id.parentRL);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_setadmin.setOnClickListener(this);
        tv_adminlist.setOnClickListener(this);
        tv_blocklist.setOnClickListener(this);
        tv_switchchat.setOnClickListener(this);
        tv_kick.setOnClickListener(this);
        tv_close.setOnClickListener(this);
        tv_jinbo.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        parentRL.setOnClickListener(this);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);

        if (TextUtils.isEmpty(mUserId)) {//没有点击到用户
            // The admin list, block list and cancel buttons are left as the layout defines them,
            // since they need no user id.
            tv_setadmin.setVisibility(View.GONE);
            tv_switchchat.setVisibility(View.GONE);
            tv_kick.setVisibility(View.GONE);
            tv_jinbo.setVisibility(View.GONE);
            tv_close.setVisibility(View.GONE);
        } else {
            // Only tv_close depends on root status; tv_jinbo is hidden in both branches, though
            // its label is still set below.
            if (App.getApp().getUserInfo().isRootUser()) {
                tv_jinbo.setVisibility(View.GONE);
                tv_close.setVisibility(View.VISIBLE);
            } else {
                tv_jinbo.setVisibility(View.GONE);
                tv_close.setVisibility(View.GONE);
            }

            tv_setadmin.setVisibility(View.VISIBLE);
            tv_switchchat.setVisibility(View.VISIBLE);
            tv_kick.setVisibility(View.VISIBLE);
            // With mAdmins = ["a","b"] and mUserId "b", mIsAdmin becomes true and the button gets
            // the GuanLi_txt_4 label; for "c" it is false with GuanLi_txt_3.
            if (mAdmins.contains(mUserId)) {
                mIsAdmin = true;
                tv_setadmin.setText(getResources().getString(R.string.GuanLi_txt_4));
            } else {
                mIsAdmin = false;
                tv_setadmin.setText(getResources().getString(R.string.GuanLi_txt_3));
            }
            // These flags only pick labels; the matching actions in onClick do not read them.
            if (mIsBan) {
                tv_switchchat.setText(getResources().getString(R.string.GuanLi_txt_6));
            } else {
                tv_switchchat.setText(getResources().getString(R.string.GuanLi_txt_5));
            }
            if (mIsJinbo) {
                tv_jinbo.setText(getResources().getString(R.string.GuanLi_txt_9));
            } else {
                tv_jinbo.setText(getResources().getString(R.string.GuanLi_txt_8));
            }
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Each case checks listener before every call, so with no listener set a tap does nothing.
        switch (v.getId()) {
            // There is no break after this case, so control falls into the cancel case and
            // onClose(mUserId) runs right after onSetAdmin.
            case R.id.tv_setadmin:
                if (listener != null) {
                    listener.onSetAdmin(mUserId, mIsAdmin);
                }
            case R.id.tv_cancel:
            case R.id.parentRL:
                if (listener != null) {
                    listener.onClose(mUserId);
                }
                break;
            case R.id.tv_adminlist:
                // The list screens are not tied to a user, so the panel closes with a null id here
                // and in the block list case.
                if (listener != null) {
                    listener.onOpenAdminList();
                }
                if (listener != null) {
                    listener.onClose(null);
                }
                break;
            case R.id.tv_blocklist:
                if (listener != null) {
                    listener.onOpenBlockList();
                }
                if (listener != null) {
                    listener.onClose(null);
                }
                break;
            case R.id.tv_switchchat:
                if (listener != null) {
                    listener.onSwitchChat(mUserId);
                }
                if (listener != null) {
                    listener.onClose(mUserId);
                }
                break;
            case R.id.tv_kick:
                if (listener != null) {
                    listener.onKickOut(mUserId);
                }
                if (listener != null) {
                    listener.onClose(mUserId);
                }
                break;
            case R.id.tv_jinbo:
                if (listener != null) {
                    listener.onJinBo();
                }
                if (listener != null) {
                    listener.onClose(mUserId);
                }
                break;
            case R.id.tv_close:
                if (listener != null) {
                    listener.onCloseRoom();
                }
                if (listener != null) {
                    listener.onClose(mUserId);
                }
                break;
        }
    }


    /**
     * Host callback; stays null until setListener is called.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * onClose receives the user id after user actions and the background or cancel tap, and null
     * after the admin list and block list actions.
     */
    public interface Listener {
        void onClose(String userid);

        void onSetAdmin(String userid, boolean isAdmin);

        void onSwitchChat(String userid);

        void onKickOut(String userid);

        void onOpenAdminList();

        void onOpenBlockList();

        void onJinBo();

        void onCloseRoom();

    }
}
