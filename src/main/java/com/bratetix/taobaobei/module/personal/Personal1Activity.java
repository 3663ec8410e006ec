/*
 * Implements the personal-center tab screen: the signed-in user's profile from App's UserInfo, a
 * horizontal strip of the top three contributors, and a three-column grid of feature entries.
 * MainBaseActivity hooks find the views and attach listeners; afterOnCreate then builds both
 * lists, fills in the profile and starts the network loads. The contribution request fills the
 * shared mContributionItems list inside its HTTP callback and then posts contribuListData. A
 * main-thread subscriber reacts to that post by ending the pull refresh, hiding the progress
 * indicator and redrawing the strip. Bottom-tab clicks and two EventBus events open another main
 * screen and finish this one, while grid cells dispatch through listeners cached per position.
 */
package com.bratetix.taobaobei.module.personal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.OrientationHelper;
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
import com.bratetix.taobaobei.module.found.Found1Activity;
import com.bratetix.taobaobei.module.game.GameActivity;
import com.bratetix.taobaobei.module.home.Home1Activity;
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
import com.bratetix.taobaobei.module.personal.shouyi.MyShouYi1Activity;
import com.bratetix.taobaobei.module.personal.sign.MySignActivity;
import com.bratetix.taobaobei.module.personal.task.MyTaskActivity;
import com.bratetix.taobaobei.module.personal.task.TaskToLiveEvent;
import com.bratetix.taobaobei.module.personal.tuiguang.MyTuiGuangActivity;
import com.bratetix.taobaobei.module.personal.zuojia.MyZuoJiaActivity;
import com.bratetix.taobaobei.module.personal.zuojia.MyZuoJiaToZuoJiaEvent;
import com.bratetix.taobaobei.module.rank.contribu.ContributionActivity;
import com.bratetix.taobaobei.module.setting.SettingActivity;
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

public class Personal1Activity extends MainBaseActivity {
    private LinearLayout homeLL;
    private LinearLayout foundLL;
    private LinearLayout shopLL;
    private LinearLayout personalLL;

    private ImageView iv_plus;
    private ImageView iv_home;
    private ImageView iv_found;
    private ImageView iv_shop;
    private ImageView iv_personal;

    private TextView tv_home;
    private TextView tv_found;
    private TextView tv_shop;
    private TextView tv_personal;

    private AvatarView avatarView;
    private InfoView infoView;
    private TextView tv_number;
    private TextView tv_costtip;
    private TextView tv_contribute;
    private ImageView iv_setting;

    private LinearLayout contributionLL;
    private PullLayout pullView;
    private MyRecyclerView rv_contribution;
    private ArrayList<ContributionItem> mContributionItems;
    private ContributionAdapter mContributionAdapter;

    private MyRecyclerView rv_function;
    private ArrayList<Function> functions;
    private FunctionAdapter mFunctionAdapter;
    private ImageView iv_edit;
    private LinearLayout fansLL;
    private TextView tv_fannum;
    private LinearLayout focusLL;
    private TextView tv_favnum;
    private LinearLayout costLL;
    private TextView tv_numbertype;
    private TextView tv_cost;

    /**
     * A single reusable event object that carries no fields. Posting it only tells
     * onContribuListChange that mContributionItems has been updated, or that the request has
     * ended.
     */
    private ContribuListData contribuListData = new ContribuListData();
    /**
     * Maps a grid position to its click listener. addItemListener creates it lazily, and onDestroy
     * empties it.
     */
    private HashMap<Integer, ItemClickListener> mUserInfoListeners;

    /**
     * Posts MainTag.PERSONAL before launching, so subscribers tracking the current main tab see
     * the switch. The activity is then started with a plain Intent with no extras.
     */
    public static void startFrom(Context context) {
        EventBus.getDefault().post(new MainTag(MainTag.PERSONAL));
        Intent intent = new Intent(context, Personal1Activity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_personal);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate. onContribuListChange and onUserInfoChange have
        // to be registered before any ContribuListData or UserInfo post, otherwise the progress
        // indicator and pull header would never be cleared.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Zero stay time with header and footer turned off. Refreshing still goes through the
        // PullListener attached in onSetListener.
        pullView.setStayTime(0);
        pullView.setNeedHeader(false);
        pullView.setNeedFooter(false);
        // Both adapters are created here before showInfo and the requests. getContribution's
        // callback writes into mContributionItems and notifies mContributionAdapter, so both must
        // exist by then.
        initContributionList();
        initFunctionList();
        showInfo();
        // Matched by dismissProgress in onContribuListChange. getContribution posts that event on
        // success, parse failure and network failure, so the indicator is cleared in each case.
        showProgress();
        getContribution();//获取贡献榜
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
        // Each label joins a string resource with a display name from the app config. The balance
        // name goes after its text and the point name goes before its text.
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

        // A pull triggers both reloads, but only the contribution path reaches
        // onContribuListChange, which calls headFinish. The pull header therefore ends when the
        // contribution request finishes.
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
        // The base class gets the click first. The switch below ignores ids it does not list, such
        // as personalLL, which has no listener set here.
        super.onClick(v);
        switch (v.getId()) {
            // The avatar and the edit icon lead to the same screen: EditInfoActivity with a null
            // argument.
            case R.id.avatarView:
            case R.id.iv_edit:
                EditInfoActivity.startFrom(Personal1Activity.this, null);
                break;
            // FriendListActivity gets 1 from the focus block and 0 from the fans block.
            case R.id.focusLL:
                FriendListActivity.startFrom(Personal1Activity.this, 1);
                break;
            case R.id.fansLL:
                FriendListActivity.startFrom(Personal1Activity.this, 0);
                break;
            case R.id.contributionLL:
                // Opens the full contribution ranking for the current user's id from App's
                // UserInfo.
                ContributionActivity.startFrom(Personal1Activity.this, App.getApp().getUserInfo().userid);
                break;
            case R.id.iv_setting:
                SettingActivity.startFrom(Personal1Activity.this);
                break;
            case R.id.iv_plus:
                PlusFunctionActivity.startFrom(Personal1Activity.this, null);
                break;
            // Switching tabs starts the target screen and then finishes this one, so each tab
            // switch replaces the current main screen rather than adding to it.
            case R.id.homeLL:
                Home1Activity.startFrom(Personal1Activity.this);
                finish();
                break;
            case R.id.foundLL:
                Found1Activity.startFrom(Personal1Activity.this);
                finish();
                break;
            case R.id.shopLL:
                GameActivity.startFrom(Personal1Activity.this);
                finish();
                break;
        }
    }


    @Override
    protected void onDestroy() {
        // Unregisters from EventBus and empties the listener cache before the base teardown, so no
        // further events reach this destroyed screen.
        EventBus.getDefault().unregister(this);
        clearItemListener();
        super.onDestroy();

    }

    /**
     * The adapter wraps mContributionItems directly. getContribution clears and refills this same
     * list, so a notifyDataSetChanged call is enough to show the new rows.
     */
    private void initContributionList() {
        mContributionItems = new ArrayList<>();
        mContributionAdapter = new ContributionAdapter(this, mContributionItems);
        // Horizontal, not reversed, with an auto-measuring layout manager so the strip sizes
        // itself to its few avatars.
        rv_contribution.setLayoutManager(new AutoMeasureLinearLayoutManager(this, OrientationHelper.HORIZONTAL, false));
        rv_contribution.setAdapter(mContributionAdapter);
    }

    /**
     * Each Function's first argument is the tag that ItemClickListener.onClick switches on. The
     * order of the add calls fixes each entry's grid position. Nine entries fill three full rows
     * of three.
     */
    private void initFunctionList() {
        functions = new ArrayList<>();
        functions.add(new Function(0, getResources().getString(R.string.Personal_txt_7), R.drawable.mypublish));
        functions.add(new Function(2, getResources().getString(R.string.Personal_txt_9), R.drawable.myearn));
        functions.add(new Function(3, getResources().getString(R.string.Personal_txt_10), R.drawable.mybalance));
        functions.add(new Function(4, getResources().getString(R.string.Personal_txt_11), R.drawable.mylevel));
        functions.add(new Function(5, getResources().getString(R.string.Personal_txt_12), R.drawable.myhaoma));
        functions.add(new Function(6, getResources().getString(R.string.Personal_txt_13), R.drawable.myzuojia));
        functions.add(new Function(7, getResources().getString(R.string.Personal_txt_14), R.drawable.mytask));
        functions.add(new Function(8, getResources().getString(R.string.Personal_txt_15), R.drawable.mysign));
        functions.add(new Function(9, getResources().getString(R.string.Personal_txt_18), R.drawable.mytimelong));
        mFunctionAdapter = new FunctionAdapter(this, functions);
        // A three-column grid. afterBindViewHolder's position % 3 column logic and width / 3
        // sizing depend on this span count of 3.
        rv_function.setLayoutManager(new AutoMeasureGrideLayoutManager(this, 3));
        rv_function.setAdapter(mFunctionAdapter);
    }

    /**
     * Reads the cached UserInfo from App, never the network. It runs once at startup and again
     * whenever a UserInfo event is posted.
     */
    private void showInfo() {
        UserInfo mine = App.getApp().getUserInfo();
        avatarView.setAvatarUrl(NetConfig.getAvatar(mine.userid, mine.update_avatar_time));
        avatarView.setVipTime(mine.vip_util);
        infoView.setNickShadow();
        // Draws the nickname with a shadow, in white, with a style value of 160.
        infoView.setNickStyle(160, Color.parseColor("#ffffff"));
        infoView.setNick(mine.nickname);
        infoView.setGender(mine.gender);
        infoView.setLevel(mine.rank_id);
        tv_number.setText(mine.usernumber);
        tv_fannum.setText(mine.fans_num);
        tv_favnum.setText(mine.follow_num);
        // totalcost goes through NumberFixUtil.fixWan before it is displayed. Fans and follow
        // counts are set as they are.
        tv_cost.setText(NumberFixUtil.fixWan(mine.totalcost));
    }

    /**
     * Requests the current user's total-type person ranking: page 0, three entries. Results are
     * copied into mContributionItems, and the UI refresh is triggered by an EventBus post rather
     * than by touching views in the callback.
     */
    private void getContribution() {
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        param.add("page", "0");
        param.add("num", "3");//贡献榜获取前三个
        param.add("userid", App.getApp().getUserInfo().userid);
        param.add("type", "total");
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/rankinglist/person?", param, new HttpListener() {
            @Override
            public void onHttpSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    ContributionResponse responseResult = gson.fromJson(result, ContributionResponse.class);
                    // mContributionItems is replaced only when api_code is "200". With any other
                    // code the previous items stay in place and the strip shows them again.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<ContributionItem> items = responseResult.data;
                        mContributionItems.clear();
                        // A null or empty data list leaves the strip empty after the clear above.
                        if (items != null && items.size() != 0) {
                            int size = items.size();
                            // Caps the copy at three items. With five returned, size becomes 3 and
                            // items 0 to 2 are copied. With two returned, both are copied.
                            if (size >= 3) {
                                size = 3;
                            }
                            for (int i = 0; i < size; i++) {
                                mContributionItems.add(items.get(i));
                            }
                        }
                    }
                } catch (Exception e) {

                }
                // Reached on every success path, including a parse exception caught above, so the
                // progress indicator and pull header are always released once a response arrives.
                EventBus.getDefault().post(contribuListData);
            }

            @Override
            public void onException(Throwable e) {
                // On network failure the list is left as it was, but the event is still posted so
                // the progress indicator and pull header are released.
                EventBus.getDefault().post(contribuListData);
            }
        });
    }

    /**
     * The posted object is ignored. showInfo reads the user again from App, so this only signals
     * that the cached UserInfo has changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfo data) {
        showInfo();
    }

    /**
     * Runs on the main thread even when the HTTP callback that posted the event does not, so the
     * view calls here are made on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContribuListChange(ContribuListData data) {
        pullView.headFinish();
        dismissProgress();
        mContributionAdapter.notifyDataSetChanged();
    }

    /**
     * Only TASK_TO_PERSONAL is handled. It switches to the home screen and finishes this one, like
     * tapping the home tab.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskToLive(TaskToLiveEvent event) {
        if (event.tag == TaskToLiveEvent.TASK_TO_PERSONAL) {
            Home1Activity.startFrom(Personal1Activity.this);
            finish();
        }
    }

    /**
     * Only MYZUOJIA_TO_PERSONAL is handled. It opens Found1Activity with argument 0 and finishes
     * this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyZuoJiaToZuoJia(MyZuoJiaToZuoJiaEvent event) {
        if(event.tag==MyZuoJiaToZuoJiaEvent.MYZUOJIA_TO_PERSONAL){
            Found1Activity.startFrom(Personal1Activity.this,0);
            finish();
        }
    }

    /**
     * Binds Function entries into square grid cells with a right-hand divider. Clicks are routed
     * through the listener cache in the outer activity.
     */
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
            // position % 3 is the column index in the three-span grid. Position 5 gives 2, the
            // last column, so its right divider is hidden. Position 4 gives 1, so its divider
            // stays visible.
            int type = position % 3;
            if (type == 2) {
                //每行最后一项
                holder.line_right.setVisibility(View.INVISIBLE);
            } else {
                holder.line_right.setVisibility(View.VISIBLE);
            }
            // Sets each cell to a third of the screen width minus 2 pixels and makes it square. On
            // a 1080-pixel-wide screen, 1080 / 3 - 2 gives 358 by 358.
            holder.itemView.getLayoutParams().width = DisplayUtil.getDisplayMetrics(getContext()).widthPixels / 3 - 2;
            holder.itemView.getLayoutParams().height = holder.itemView.getLayoutParams().width;

            Function function = getItem(position);
            holder.tv_name.setText(function.name);
            holder.iv_icon.setImageResource(function.icon);
            // The listener is looked up by position. A cell therefore keeps the listener first
            // created for the Function bound at that position.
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
     * Shows only each contributor's avatar and VIP marker, both taken from the item's consumer
     * user.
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

        /**
         * Relies on every item in the list having a consumer.
         */
        @Override
        protected void afterBindViewHolder(ContribuHolder holder, int position) {
            ContributionItem data = getItem(position);
            User user = data.consumer;
            holder.avatarView.setAvatarUrl(NetConfig.getAvatar(user.userid, user.update_avatar_time));
            holder.avatarView.setVipTime(user.vip_util);
        }


    }

    private class ContribuHolder extends RecyclerView.ViewHolder {

        public AvatarView avatarView;

        public ContribuHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
        }
    }

    /**
     * Creates the map on first use, then returns the cached listener for a position, creating and
     * storing one only on the first bind. Rebinding the same cell reuses its listener.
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

    /**
     * Called from onDestroy. It is a no-op when no grid item was ever bound.
     */
    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * Holds the Function captured when its position was first bound, and opens the screen chosen
     * by that Function's tag.
     */
    private class ItemClickListener implements View.OnClickListener {
        private Function mItem;

        public ItemClickListener(Function item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            // Each tag from initFunctionList maps to one case. A tag with no case does nothing.
            switch (mItem.tag) {
                // 我的发布
                case 0:
                    MyPublishActivity.startFrom(Personal1Activity.this, null);
                    break;
                // 我的推广
                case 1:
                    MyTuiGuangActivity.startFrom(Personal1Activity.this, null);
                    break;
                // 我的收益
                case 2:
                    MyShouYi1Activity.startFrom(Personal1Activity.this, null);
                    break;
                // 我的余额
                case 3:
                    MyBalanceActivity.startFrom(Personal1Activity.this, null);
                    break;
                // 我的等级
                case 4:
                    MyLevelActivity.startFrom(Personal1Activity.this, null);
                    break;
                // 我的靓号
                case 5:
                    MyLiangHaoActivity.startFrom(Personal1Activity.this, null);
                    break;
                // 我的坐骑
                case 6:
                    MyZuoJiaActivity.startFrom(Personal1Activity.this, null);
                    break;
                // 我的任务
                case 7:
                    MyTaskActivity.startFrom(Personal1Activity.this, null);
                    break;
                // 我的签到
                case 8:
                    MySignActivity.startFrom(Personal1Activity.this, null);
                    break;
                // 我的时长
                case 9:
                    MyLiveTimeActivity.startFrom(Personal1Activity.this, null);
                    break;
                // 普通认证
                case 10:
                    // Ordinary verification opens the application form only when the user is
                    // neither verified nor in review. Otherwise it opens the in-review/status
                    // screen.
                    if (!App.getApp().getUserInfo().isVerified() && !App.getApp().getUserInfo().isVerifing()) {
                        IdentityActivity.startFrom(Personal1Activity.this, null);
                    } else {
                        IdentingActivity.startFrom(Personal1Activity.this, null);
                    }
                    break;
                // 个人认证
                case 11:
                    // Personal verification requires ordinary verification first; without it a
                    // toast is shown and nothing opens.
                    if (!App.getApp().getUserInfo().isVerified()) {
                        showToastShort(getResources().getString(R.string.Personal_txt_19));
                        return;
                    }
                    // If personal verification is already done or under review, the click does
                    // nothing, with no message.
                    if (!App.getApp().getUserInfo().isPVerified() && !App.getApp().getUserInfo().isPVerifing()) {
                        PIdentityActivity.startFrom(Personal1Activity.this, null);
                    }
                    break;
            }
        }
    }
}
