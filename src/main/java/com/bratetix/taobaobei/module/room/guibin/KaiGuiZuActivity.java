/*
 * Hosts KaiGuiZuFragment in R.id.framelayout for one room, with a back button that finishes the
 * activity. startFrom puts the room number in the "roomnumber" extra, and onGetIntent reads it
 * back. afterOnCreate creates the project FragmentManager, then passes the room number on to the
 * fragment under the same key.
 */
package com.bratetix.taobaobei.module.room.guibin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.FragmentManager;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.module.guizu.KaiGuiZuFragment;

public class KaiGuiZuActivity extends BaseActivity {

    private ImageView iv_back;
    private FragmentManager mFragmentManager;
    private KaiGuiZuFragment mKaiGuiZuFragment;
    private String mRoomNumber;

    /**
     * Entry point used by GuiBinListFragment. The room number may be null and is passed through
     * unchanged.
     */
    public static void startFrom(Context context, String roomNumber) {
        Intent intent = new Intent(context, KaiGuiZuActivity.class);
        intent.putExtra("roomnumber", roomNumber);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_kai_guizu);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mRoomNumber = intent.getStringExtra("roomnumber");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The manager must exist before showKaiGuiZuFragment runs, so the two calls keep this
        // order.
        mFragmentManager = new FragmentManager(this, R.id.framelayout);
        showKaiGuiZuFragment();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses the fragment instance if there is one. Its arguments are replaced with the current
     * room number before it is shown.
     */
    private void showKaiGuiZuFragment() {
        if (mKaiGuiZuFragment == null) {
            mKaiGuiZuFragment = new KaiGuiZuFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putString("roomnumber", mRoomNumber);
        mKaiGuiZuFragment.setArguments(bundle);
        mFragmentManager.showFragment(mKaiGuiZuFragment);
    }

}
