/*
 * Runs the signed-in user's profile screen. Its header is filled from the user record cached in
 * App. Below it are a horizontal strip of up to three top contributors fetched from the ranking
 * endpoint and a three-column grid of feature shortcuts. A bottom tab bar switches to the home,
 * found and shop screens. The activity registers on EventBus before creation and unregisters on
 * destroy, and uses events to redraw the header when a UserInfo arrives and to close the refresh
 * spinner and progress dialog once the contributor request returns; a pull reruns the user-info
 * and contributor requests, and each grid cell's numeric tag picks the screen it opens.
 */
package com.bratetix.taobaobei.module.personal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.module.dynamic.mine.MyPublishActivity;
import com.bratetix.taobaobei.module.found.FoundActivity;
import com.bratetix.taobaobei.module.home.HomeActivity;
import com.bratetix.taobaobei.module.identity.IdentingActivity;
import com.bratetix.taobaobei.module.identity.IdentityActivity;
import com.bratetix.taobaobei.module.identity.PIdentityActivity;
import com.bratetix.taobaobei.module.main.MainBaseActivity;
import com.bratetix.taobaobei.module.main.start.PlusFunctionActivity;
import com.bratetix.taobaobei.module.main.view.MainTag;
import com.bratetix.taobaobei.module.personal.balance.MyBalanceActivity;
import com.bratetix.taobaobei.module.personal.edit.EditInfoActivity;
import com.bratetix.taobaobei.module.personal.level.MyLevelActivity;
import com.bratetix.taobaobei.module.personal.lianghao.MyLiangHaoActivity;
import com.bratetix.taobaobei.module.personal.livetime.MyLiveTimeActivity;
import com.bratetix.taobaobei.module.personal.shouyi.MyShouYiActivity;
import com.bratetix.taobaobei.module.personal.sign.MySignActivity;
import com.bratetix.taobaobei.module.personal.task.MyTaskActivity;
import com.bratetix.taobaobei.module.personal.task.TaskToLiveEvent;
import com.bratetix.taobaobei.module.personal.tuiguang.MyTuiGuangActivity;
import com.bratetix.taobaobei.module.personal.zuojia.MyZuoJiaActivity;
import com.bratetix.taobaobei.module.personal.zuojia.MyZuoJiaToZuoJiaEvent;
import com.bratetix.taobaobei.module.rank.contribu.ContributionActivity;
import com.bratetix.taobaobei.module.setting.SettingActivity;
import com.bratetix.taobaobei.module.shop.ShopActivity;
import com.bratetix.taobaobei.module.user.friend.FriendListActivity;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.pojo.rank.ContributionItem;
import com.bratetix.taobaobei.pojo.rank.ContributionResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.NumberFixUtil;
import com.bratetix.taobaobei.util.ResBitmapCache;
import com.bratetix.taobaobei.widget.view.AvatarView;
import com.bratetix.taobaobei.widget.view.InfoView;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.AutoMeasureGrideLayoutManager;
import lib.recyclerview.AutoMeasureLinearLayoutManager;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PersonalActivity extends MainBaseActivity {
    private ImageView iv_plus;
    private ImageView iv_home;
    private ImageView iv_found;
    private ImageView iv_shop;
    private ImageView iv_personal;
    private ImageView iv_setting;
    private ImageView iv_edit;
    private TextView tv_home;
    private TextView tv_found;
    private TextView tv_shop;
    private TextView tv_personal;
    private TextView tv_fannum;
    private TextView tv_favnum;
    private LinearLayout homeLL;
    private LinearLayout foundLL;
    private LinearLayout shopLL;
    private LinearLayout personalLL;
    private PullLayout pullView;
    private MyRecyclerView rv_contribution;
    private AvatarView avatarView;
    private InfoView infoView;
    private TextView tv_number;
    private TextView tv_costtip;
    private TextView tv_numbertype;
    private TextView tv_contribute;
    private TextView tv_cost;
    private LinearLayout contributionLL;
    private LinearLayout fansLL;
    private LinearLayout focusLL;
    private LinearLayout costLL;


    private MyRecyclerView rv_function;
    private FunctionAdapter mFunctionAdapter;
    /**
     * Grid entries built once in initFunctionList; their order sets each cell's position, while
     * each entry's tag, not its position, picks the screen it opens.
     */
    private ArrayList<Function> functions;
    /**
     * The list handed to the contributor adapter; getContribution clears and refills it in place,
     * and onContribuListChange then asks the adapter to redraw.
     */
    private ArrayList<ContributionItem> mContributionItems;
    private ContributionAdapter mContributionAdapter;

    /**
     * One shared marker posted after every contributor request, success or failure; it carries no
     * data, so subscribers read mContributionItems instead.
     */
    private ContribuListData contribuListData = new ContribuListData();


    /**
     * Posts a MainTag for the personal tab before launching, so subscribers see the tab change
     * ahead of the new activity.
     */
    public static void startFrom(Context context) {
        EventBus.getDefault().post(new MainTag(MainTag.PERSONAL));
        Intent in = new Intent(context, PersonalActivity.class);
        context.startActivity(in);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_personal);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, so the subscriptions are live before any of the base
        // class's create work runs; onDestroy undoes this.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The pull layout gets a stay time of zero and no header or footer view; a pull still
        // reaches the onHeading listener set in onSetListener.
        pullView.setStayTime(0);
        pullView.setNeedHeader(false);
        pullView.setNeedFooter(false);
        initContributionList();
        initFunctionList();
        showInfo();
        showProgress();
        getContribution();
        // The header redraws again whenever a UserInfo event reaches onUserInfoChange.
        getSelfUserInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        homeLL = (LinearLayout) findViewById(R.id.homeLL);
        foundLL = (LinearLayout) findViewById(R.id.foundLL);
        shopLL = (LinearLayout) findViewById(R.id.shopLL);
        personalLL = (LinearLayout) findViewById(R.id.personalLL);

        iv_plus = (ImageView) findViewById(R.id.iv_plus);
        iv_home = (ImageView) findViewById(R.id.iv_home);
        iv_found = (ImageView) findViewById(R.id.iv_found);
        iv_shop = (ImageView) findViewById(R.id.iv_shop);
        iv_personal = (ImageView) findViewById(R.id.iv_personal);

        tv_home = (TextView) findViewById(R.id.tv_home);
        tv_found = (TextView) findViewById(R.id.tv_found);
        tv_shop = (TextView) findViewById(R.id.tv_shop);
        tv_personal = (TextView) findViewById(R.id.tv_personal);


        avatarView = (AvatarView) findViewById(R.id.avatarView);
        infoView = (InfoView) findViewById(R.id.infoView);
        tv_number = (TextView) findViewById(R.id.tv_number);
        tv_costtip = (TextView) findViewById(R.id.tv_costtip);
        tv_contribute = (TextView) findViewById(R.id.tv_contribute);

        iv_setting = (ImageView) findViewById(R.id.iv_setting);
        iv_edit = (ImageView) findViewById(R.id.iv_edit);

        contributionLL = (LinearLayout) findViewById(R.id.contributionLL);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_contribution = (MyRecyclerView) findViewById(R.id.rv_contribution);
        rv_function = (MyRecyclerView) findViewById(R.id.rv_function);
        fansLL = (LinearLayout) findViewById(R.id.fansLL);
        focusLL = (LinearLayout) findViewById(R.id.focusLL);
        costLL = (LinearLayout) findViewById(R.id.costLL);
        tv_cost = (TextView) findViewById(R.id.tv_cost);
        tv_fannum = (TextView) findViewById(R.id.tv_fannum);
        tv_favnum = (TextView) findViewById(R.id.tv_favnum);
        tv_numbertype = (TextView) findViewById(R.id.tv_numbertype);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        iv_plus.setImageBitmap(ResBitmapCache.get(R.drawable.main_start));
        // Each label joins a localized string with the balance or point name from the app config,
        // so changing those names in the config changes these texts.
        tv_costtip.setText(getResources().getString(R.string.Personal_txt_5) + App.getApp().getAppConfig().balance_name);
        tv_contribute.setText(App.getApp().getAppConfig().point_name + getResources().getString(R.string.Personal_txt_6));

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        homeLL.setOnClickListener(this);
        foundLL.setOnClickListener(this);
        shopLL.setOnClickListener(this);
        iv_plus.setOnClickListener(this);
        iv_setting.setOnClickListener(this);
        iv_edit.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        fansLL.setOnClickListener(this);
        focusLL.setOnClickListener(this);
        contributionLL.setOnClickListener(this);
        // A pull refreshes both the header data and the contributor strip; only the contributor
        // request's completion calls headFinish, so the pull indicator closes when that request
        // returns.
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                getSelfUserInfo();
                getContribution();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The avatar and the edit icon share one target.
            case R.id.avatarView:
            case R.id.iv_edit:
                EditInfoActivity.startFrom(this, null);
                break;
            // Following and fans open the same friend list screen, told apart by the second
            // argument: 1 for focusLL, 0 for fansLL.
            case R.id.focusLL:
                FriendListActivity.startFrom(this, 1);
                break;
            case R.id.fansLL:
                FriendListActivity.startFrom(this, 0);
                break;
            case R.id.contributionLL:
                ContributionActivity.startFrom(this, App.getApp().getUserInfo().userid);
                break;
            case R.id.iv_setting:
                SettingActivity.startFrom(this);
                break;
            case R.id.iv_plus:
                PlusFunctionActivity.startFrom(this, null);
                break;
            // Tab switches start the target screen and finish this one, so tabs replace each other
            // instead of stacking; every other target opens on top of this screen.
            case R.id.homeLL:
                HomeActivity.startFrom(this);
                finish();
                break;
            case R.id.foundLL:
                FoundActivity.startFrom(this);
                finish();
                break;
            case R.id.shopLL:
                ShopActivity.startFrom(this);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Empties the position-keyed cache of grid click listeners after leaving EventBus.
        clearItemListener();
        super.onDestroy();
    }

    private void initContributionList() {
        mContributionItems = new ArrayList<>();
        mContributionAdapter = new ContributionAdapter(this, mContributionItems);
        // Horizontal, non-reversed layout for the contributor avatars; the adapter starts empty
        // and getContribution fills it.
        rv_contribution.setLayoutManager(new AutoMeasureLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rv_contribution.setAdapter(mContributionAdapter);
    }


    private void initFunctionList() {
        // List order sets the grid layout and the tag sets the action, so tag 1 sits first and tag
        // 9 last. Twelve entries in three columns give four full rows, and the third cell of each
        // row drops its divider.
        functions = new ArrayList<>();
        functions.add(new Function(1, getResources().getString(R.string.Personal_txt_8), R.drawable.mytuiguang));
        functions.add(new Function(0, getResources().getString(R.string.Personal_txt_7), R.drawable.mypublish));
        functions.add(new Function(2, getResources().getString(R.string.Personal_txt_9), R.drawable.myearn));
        functions.add(new Function(3, getResources().getString(R.string.Personal_txt_10), R.drawable.mybalance));
        functions.add(new Function(4, getResources().getString(R.string.Personal_txt_11), R.drawable.mylevel));
        functions.add(new Function(5, getResources().getString(R.string.Personal_txt_12), R.drawable.myhaoma));
        functions.add(new Function(6, getResources().getString(R.string.Personal_txt_13), R.drawable.myzuojia));
        functions.add(new Function(7, getResources().getString(R.string.Personal_txt_14), R.drawable.mytask));
        functions.add(new Function(8, getResources().getString(R.string.Personal_txt_15), R.drawable.mysign));
        functions.add(new Function(10, getResources().getString(R.string.Personal_txt_16), R.drawable.iden));
        functions.add(new Function(11, getResources().getString(R.string.Personal_txt_17), R.drawable.idenda));

        functions.add(new Function(9, getResources().getString(R.string.Personal_txt_18), R.drawable.mytimelong));
        mFunctionAdapter = new FunctionAdapter(this, functions);
        // Three columns; FunctionAdapter sizes each cell to a third of the screen width.
        rv_function.setLayoutManager(new AutoMeasureGrideLayoutManager(this, 3));
        rv_function.setAdapter(mFunctionAdapter);
    }

    private void showInfo() {
        // Reads only the user record cached in App and sends no request, so it can run at creation
        // and again whenever onUserInfoChange fires.
        UserInfo mine = App.getApp().getUserInfo();
        // The avatar URL is built from the user id and the avatar update time, so a new update
        // time yields a new URL.
        avatarView.setAvatarUrl(NetConfig.getAvatar(mine.userid, mine.update_avatar_time));
        avatarView.setVipTime(mine.vip_util);
        infoView.setNickShadow();
        infoView.setNickStyle(160, Color.parseColor("#ffffff"));
        infoView.setNick(mine.nickname);
        infoView.setGender(mine.gender);
        infoView.setLevel(mine.rank_id);
        tv_number.setText(mine.usernumber);
        tv_fannum.setText(mine.fans_num);
        tv_favnum.setText(mine.follow_num);
        // totalcost passes through NumberFixUtil.fixWan before display, while the fan and follow
        // counts are shown as stored.
        tv_cost.setText(NumberFixUtil.fixWan(mine.totalcost));
    }

    private void getContribution() {
        // Asks for the first page of three total-ranking contributors for the current user. Both
        // callbacks end by posting contribuListData, so on either one the spinner and the progress
        // dialog are closed.
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("page", "0");
        params.add("num", "3");
        params.add("userid", App.getApp().getUserInfo().userid);
        params.add("type", "total");
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/rankinglist/person?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                EventBus.getDefault().post(contribuListData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    ContributionResponse responseResult = gson.fromJson(string, ContributionResponse.class);
                    // Only an api_code of "200" touches the list; any other code leaves the
                    // previous contributors showing.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<ContributionItem> items = responseResult.data;
                        // Cleared before the copy, so a 200 response with null or empty data shows
                        // an empty strip.
                        mContributionItems.clear();

                        if (items != null && items.size() != 0) {
                            int size = items.size();
                            // Caps the copy at three even if the server sends more: with five
                            // items size becomes 3 and items 0 to 2 are copied; with two items
                            // both are copied.
                            if (size >= 3) {
                                size = 3;
                            }
                            for (int i = 0; i < size; i++) {
                                mContributionItems.add(items.get(i));
                            }
                        }
                    }
                } catch (Exception e) {
                    // a bad response leaves the list as it is
                }
                // Posted after the try block, so a response that fails to parse still closes the
                // refresh and progress UI.
                EventBus.getDefault().post(contribuListData);
            }
        });
    }

    /**
     * Click listeners for grid cells, keyed by adapter position and created on first use. A
     * position keeps its first listener, which holds the Function bound at that time; this holds
     * because functions does not change after initFunctionList.
     */
    private HashMap<Integer, ItemClickListener> mUserInfoListeners;

    /**
     * Returns the cached listener for a position or creates one for item, so rebinding a cell on
     * scroll reuses the same object instead of allocating a new one.
     */
    private ItemClickListener addItemListener(int position, Function item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(position);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mUserInfoListeners.put(position, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * Runs on the main thread whatever thread posts the UserInfo; the event's contents are ignored
     * and showInfo reads the App cache.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfo info) {
        showInfo();
    }

    /**
     * Ends a pull refresh and the progress dialog, then redraws the strip from mContributionItems;
     * it runs after every contributor request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContribuListChange(ContribuListData event) {
        pullView.headFinish();
        dismissProgress();
        mContributionAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskToLive(TaskToLiveEvent event) {
        // Only the TASK_TO_PERSONAL tag acts: the home screen opens and this one closes, the same
        // way a tab switch does.
        if (event.tag == TaskToLiveEvent.TASK_TO_PERSONAL) {
            HomeActivity.startFrom(this);
            finish();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyZuoJiaToZuoJia(MyZuoJiaToZuoJiaEvent event) {
        // With the MYZUOJIA_TO_PERSONAL tag, opens the shop screen with argument 0 and finishes
        // this one.
        if (event.tag == MyZuoJiaToZuoJiaEvent.MYZUOJIA_TO_PERSONAL) {
            ShopActivity.startFrom(this, 0);
            finish();
        }
    }

    /**
     * Shows each contributor as an avatar; only the consumer user of each ContributionItem is
     * read.
     */
    private class ContributionAdapter extends BaseAdapter<ContribuHolder, ContributionItem> {
        public ContributionAdapter(Context context, ArrayList<ContributionItem> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_personal_contribution, parent, false);
        }

        @Override
        protected ContribuHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new ContribuHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(ContribuHolder holder, int position) {
            User item = getItem(position).consumer;
            holder.avatarView.setAvatarUrl(NetConfig.getAvatar(item.userid, item.update_avatar_time));
            // vip_util goes to the avatar view alongside the URL, as the header does for the
            // signed-in user.
            holder.avatarView.setVipTime(item.vip_util);
        }
    }

    private class ContribuHolder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;

        public ContribuHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
        }
    }


    private class FunctionAdapter extends BaseAdapter<FunctionHolder, Function> {
        public FunctionAdapter(Context context, ArrayList<Function> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_personal_grid, parent, false);
        }

        @Override
        protected FunctionHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new FunctionHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(FunctionHolder holder, int position) {
            // Column index in the three-wide grid: position 5 gives 2, the last column, so its
            // right divider is hidden; position 4 gives 1 and keeps it. INVISIBLE keeps the
            // divider's space, so cells stay equal in width.
            int p = position % 3;
            // the last column of each row has no right divider
            if (p == 2) {
                holder.line_right.setVisibility(View.INVISIBLE);
            } else {
                holder.line_right.setVisibility(View.VISIBLE);
            }
            // Square cells: on a 1080-pixel-wide screen the width is 1080 / 3 - 2 = 358, and the
            // height is then set to the same 358.
            holder.itemView.getLayoutParams().width = DisplayUtil.getDisplayMetrics(getContext()).widthPixels / 3 - 2;
            holder.itemView.getLayoutParams().height = holder.itemView.getLayoutParams().width;
            Function function = getItem(position);
            holder.tv_name.setText(function.name);
            holder.iv_icon.setImageResource(function.icon);
            // The listener comes from the position cache, so rebinding the same cell does not
            // create a new one.
            holder.itemView.setOnClickListener(addItemListener(position, function));
        }
    }

    private class FunctionHolder extends RecyclerView.ViewHolder {
        public ImageView iv_icon;
        public TextView tv_name;
        public View line_right;

        public FunctionHolder(View itemView) {
            super(itemView);
            iv_icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            line_right = itemView.findViewById(R.id.line_right);
        }
    }

    /**
     * Handles a grid tap by the Function's tag, not by its position; a tag with no case does
     * nothing.
     */
    private class ItemClickListener implements View.OnClickListener {
        private Function mItem;

        public ItemClickListener(Function item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            switch (mItem.tag) {
                case 0:
                    MyPublishActivity.startFrom(PersonalActivity.this, null);
                    break;
                case 1:
                    MyTuiGuangActivity.startFrom(PersonalActivity.this, null);
                    break;
                case 2:
                    MyShouYiActivity.startFrom(PersonalActivity.this, null);
                    break;
                case 3:
                    MyBalanceActivity.startFrom(PersonalActivity.this, null);
                    break;
                case 4:
                    MyLevelActivity.startFrom(PersonalActivity.this, null);
                    break;
                case 5:
                    MyLiangHaoActivity.startFrom(PersonalActivity.this, null);
                    break;
                case 6:
                    MyZuoJiaActivity.startFrom(PersonalActivity.this, null);
                    break;
                case 7:
                    MyTaskActivity.startFrom(PersonalActivity.this, null);
                    break;
                case 8:
                    MySignActivity.startFrom(PersonalActivity.this, null);
                    break;
                case 9:
                    MyLiveTimeActivity.startFrom(PersonalActivity.this, null);
                    break;
                case 10:
                    // Tag 10 opens the identity form only when the user is neither verified nor
                    // being verified; in both other states it opens IdentingActivity.
                    if (!App.getApp().getUserInfo().isVerified() && !App.getApp().getUserInfo().isVerifing()) {
                        IdentityActivity.startFrom(PersonalActivity.this, null);
                    } else {
                        IdentingActivity.startFrom(PersonalActivity.this, null);
                    }
                    break;
                case 11:
                    // Tag 11 needs a finished first verification, otherwise a toast is shown. Once
                    // verified, PIdentityActivity opens only if that second check is neither done
                    // nor in progress; in those two states the tap does nothing.
                    if (!App.getApp().getUserInfo().isVerified()) {
                        showToastShort(getResources().getString(R.string.Personal_txt_19));
                    } else {
                        if (!App.getApp().getUserInfo().isPVerified() && !App.getApp().getUserInfo().isPVerifing()) {
                            PIdentityActivity.startFrom(PersonalActivity.this, null);
                        }
                    }
                    break;
                default:

                    break;
            }
        }
    }

}
