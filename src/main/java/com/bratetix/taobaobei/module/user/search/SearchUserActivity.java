/*
 * Collects the filters for a user search, either listing matches inline while the user types or
 * opening a result screen with every filter applied. The gender and activity-time rows each act as
 * a single-choice group: a click updates the selected views and writes a code into the shared
 * SearchParams. City and star values come back through onActivityResult, and age comes from a
 * dialog. Age and star are gated on VIP status, computed once in afterOnCreate. A non-VIP tap
 * shows a dialog whose confirm closes this screen and posts an EventBus event.
 */
package com.bratetix.taobaobei.module.user.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.FragmentManager;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.module.city.CityChooseActivity;

import lib.util.DateUtil;

import org.greenrobot.eventbus.EventBus;

public class SearchUserActivity extends BaseActivity {
    private ImageView iv_back;
    private TextView tv_submit;//搜索按钮

    private TextView tv_star;//明星梦中情人

    private TextView tv_age;//年龄
    private TextView tv_city;//城市
    private String cityId;
    private String cityName;

    private TextView tv_time_3d;// 三天内活跃
    private TextView tv_time_1d;//一天内活跃
    private TextView tv_time_1h;//一小时内活跃
    private TextView tv_time_15m;//十五分钟内活跃
    private TextView tv_time_now;//在线

    private TextView tv_gender_girl;
    private TextView tv_gender_boy;
    private TextView tv_gender_all;

    private EditText et_search;

    private UserListFragment mUserListFragment;
    private FragmentManager mFragmentManager;

    private VipNeedDialog mVipConfirmDialog;//需要VIP
    private AgeSelectDialog mAgeSelectDialog;

    private String starId;
    private String starName;
    private boolean isVip;

    /**
     * Shared filter state, filled by clicks, the age dialog and returned results, and sent as a
     * whole when submit is pressed.
     */
    private SearchParams params = new SearchParams();


    /**
     * Reuses the caller's Intent when given, so any extras it carries reach this screen; only its
     * target class is replaced.
     */
    public static void startFrom(Context context, Intent data) {
        if (data == null) {
            data = new Intent(context, SearchUserActivity.class);
        } else {
            data.setClass(context, SearchUserActivity.class);
        }
        context.startActivity(data);

    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_searchuser);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

        // Hosts the inline result list in the framelayout container; showSearchResult and
        // hideSearchResult rely on this being set before any text change.
        mFragmentManager = new FragmentManager(this, R.id.framelayout);

        // Defaults match the params set just below: all genders and online now.
        tv_gender_all.setSelected(true);
        tv_time_now.setSelected(true);

        // Gender codes used in onClick: "-1" all, "1" boy, "0" girl; time codes run from "1"
        // online now to "5" three days.
        params.gender = "-1";
        params.time = "1";
        // The stored VIP expiry is multiplied by 1000 to compare against the current time in
        // milliseconds, e.g. 1,700,000,000 becomes 1,700,000,000,000 ms. Zero or negative means
        // not VIP.
        long viptime = App.getApp().getUserInfo().getVipTimeUtilLong() * 1000;
        if (viptime > 0) {
            long current = DateUtil.getCurrentMS();
            // VIP only while the expiry is still ahead of now; an expiry equal to now counts as
            // expired.
            long off = viptime - current;
            if (off > 0) {
                isVip = true;
            } else {
                isVip = false;
            }
        } else {
            isVip = false;
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {

        iv_back = findViewById(R.id.iv_back);
        tv_submit = findViewById(R.id.tv_submit);
        tv_star = findViewById(R.id.tv_star);

        tv_age = findViewById(R.id.tv_age);
        tv_city = findViewById(R.id.tv_city);

        tv_time_3d = findViewById(R.id.tv_time_3d);
        tv_time_1d = findViewById(R.id.tv_time_1d);
        tv_time_1h = findViewById(R.id.tv_time_1h);
        tv_time_15m = findViewById(R.id.tv_time_15m);
        tv_time_now = findViewById(R.id.tv_time_now);

        tv_gender_girl = findViewById(R.id.tv_gender_girl);
        tv_gender_boy = findViewById(R.id.tv_gender_boy);
        tv_gender_all = findViewById(R.id.tv_gender_all);

        et_search = findViewById(R.id.et_search);

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_city.setOnClickListener(this);

        tv_gender_all.setOnClickListener(this);
        tv_gender_boy.setOnClickListener(this);
        tv_gender_girl.setOnClickListener(this);

        tv_time_now.setOnClickListener(this);
        tv_time_15m.setOnClickListener(this);
        tv_time_1h.setOnClickListener(this);
        tv_time_1d.setOnClickListener(this);
        tv_time_3d.setOnClickListener(this);

        tv_age.setOnClickListener(this);
        tv_star.setOnClickListener(this);
        tv_submit.setOnClickListener(this);

        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key on the keyboard refreshes the inline list; returning false lets
                // the editor keep its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    showSearchResult();
                }
                return false;
            }
        });
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit refreshes or hides the inline list, so the list tracks the box with
                // no explicit submit. Clearing the box hides the list instead of searching on an
                // empty key.
                if (TextUtils.isEmpty(et_search.getText().toString())) {
                    hideSearchResult();
                } else {
                    showSearchResult();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Each selectable group clears its siblings so exactly one option in the group stays
        // selected and params holds that option's code.
        switch (v.getId()) {
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.tv_submit:
                toResultActivity();
                break;
            case R.id.tv_city:
                CityChooseActivity.startFromResult(this, null);
                break;
            case R.id.tv_gender_all:
                tv_gender_all.setSelected(true);
                tv_gender_boy.setSelected(false);
                tv_gender_girl.setSelected(false);
                params.gender = "-1";
                break;
            case R.id.tv_gender_boy:
                tv_gender_all.setSelected(false);
                tv_gender_boy.setSelected(true);
                tv_gender_girl.setSelected(false);
                params.gender = "1";
                break;
            case R.id.tv_gender_girl:
                tv_gender_all.setSelected(false);
                tv_gender_boy.setSelected(false);
                tv_gender_girl.setSelected(true);
                params.gender = "0";
                break;

            case R.id.tv_time_now:
                tv_time_now.setSelected(true);
                tv_time_15m.setSelected(false);
                tv_time_1h.setSelected(false);
                tv_time_1d.setSelected(false);
                tv_time_3d.setSelected(false);
                params.time = "1";
                break;
            case R.id.tv_time_15m:
                tv_time_now.setSelected(false);
                tv_time_15m.setSelected(true);
                tv_time_1h.setSelected(false);
                tv_time_1d.setSelected(false);
                tv_time_3d.setSelected(false);
                params.time = "2";
                break;
            case R.id.tv_time_1h:
                tv_time_now.setSelected(false);
                tv_time_15m.setSelected(false);
                tv_time_1h.setSelected(true);
                tv_time_1d.setSelected(false);
                tv_time_3d.setSelected(false);
                params.time = "3";
                break;
            case R.id.tv_time_1d:
                tv_time_now.setSelected(false);
                tv_time_15m.setSelected(false);
                tv_time_1h.setSelected(false);
                tv_time_1d.setSelected(true);
                tv_time_3d.setSelected(false);
                params.time = "4";
                break;
            case R.id.tv_time_3d:
                tv_time_now.setSelected(false);
                tv_time_15m.setSelected(false);
                tv_time_1h.setSelected(false);
                tv_time_1d.setSelected(false);
                tv_time_3d.setSelected(true);
                params.time = "5";
                break;

            case R.id.tv_age:
                // Age and star filters need VIP; otherwise the buy prompt is shown and no filter
                // changes.
                if (isVip) {
                    showAgeSelectDialog();
                } else {
                    skipToVipBuy();
                }

                break;
            case R.id.tv_star:
                if (isVip) {
                    toStarMatchActivity();
                } else {
                    skipToVipBuy();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Both dialogs are created lazily, so either may still be null here.
        if (mVipConfirmDialog != null) {
            mVipConfirmDialog.clearAllField();
        }
        if (mAgeSelectDialog != null) {
            mAgeSelectDialog.clearAllField();
        }
        super.onDestroy();
    }

    private void toStarMatchActivity() {
        Intent data = new Intent();
        data.putExtra("starid", starId);
        // Passes the current star id so the match screen can start from it; the chosen star
        // returns through onActivityResult.
        StarMatchActivity.startFromResult(this, data);
    }

    private void toResultActivity() {
        Intent data = new Intent(this, SearchResultActivity.class);
        // Sends every filter at once under "searchkey"; the text in the search box is not part of
        // params.
        data.putExtra("searchkey", params);
        startActivity(data);
    }

    private void showSearchResult() {
        // The fragment is created once and reused; each call just updates its key and shows it
        // again.
        if (mUserListFragment == null) {
            mUserListFragment = new UserListFragment();
        }
        // Reads the box directly, so the key is always the text at the moment of the call.
        mUserListFragment.setSearchKey(et_search.getText().toString());
        mFragmentManager.showFragment(mUserListFragment);
    }

    private void hideSearchResult() {
        // Hides the same instance that showSearchResult created and showed.
        mFragmentManager.hideFragment(mUserListFragment);
    }

    private void showAgeSelectDialog() {
        if (mAgeSelectDialog == null) {
            mAgeSelectDialog = new AgeSelectDialog(this);
            // The listener is attached only on first creation; later calls just reshow the same
            // dialog.
            mAgeSelectDialog.setListener(new AgeSelectDialog.Listener() {
                @Override
                public void onSelected(String id, String age) {
                    // The dialog's id goes into params for the request, while its label is only
                    // displayed.
                    params.age = id;
                    tv_age.setText(age);
                }
            });
        }
        mAgeSelectDialog.show();
    }

    private void skipToVipBuy() {
        if (mVipConfirmDialog == null) {
            mVipConfirmDialog = new VipNeedDialog(this);
            mVipConfirmDialog.setListener(new VipNeedDialog.Listener() {
                @Override
                public void onConfirm() {
                    // Confirming leaves this screen before posting SEARCH_TO_HOME, so whoever
                    // receives the event acts after the search screen is closing.
                    finish();
                    EventBus.getDefault().post(new SearchToVipEvent(SearchToVipEvent.SEARCH_TO_HOME));
                }
            });
        }
        mVipConfirmDialog.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result must carry the id and name extras; request code 3 fills the city and
        // 4 fills the star.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 3:
                    cityId = data.getStringExtra("cityid");
                    tv_city.setText(data.getStringExtra("cityname"));
                    params.city = cityId;
                    break;
                case 4:
                    starId = data.getStringExtra("starid");
                    tv_star.setText(data.getStringExtra("starname"));
                    params.star = starId;
                    break;
            }
        } else {
            // Any non-OK result, such as backing out, clears the matching filter to an empty
            // string rather than keeping the old value.
            switch (requestCode) {
                case 3:
                    cityId = "";
                    tv_city.setText("");
                    params.city = cityId;
                    break;
                case 4:
                    starId = "";
                    tv_star.setText("");
                    params.star = starId;
                    break;
            }
        }
    }
}
