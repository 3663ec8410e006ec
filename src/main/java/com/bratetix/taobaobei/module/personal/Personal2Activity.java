/*
 * Builds the personal profile screen: a header with the signed-in user's avatar, nickname, number,
 * doll count and balance, a bottom navigation bar and a short list of function entries. The header
 * is always drawn from the user record held by App, both when the screen is set up and again
 * whenever a UserInfo event arrives on EventBus. The pull-down header and the initial progress
 * call getSelfUserInfo, and the UserInfo subscriber closes both. Other EventBus events (logout,
 * task and ride redirects) make the screen open another activity and finish itself. Rows in the
 * function list are bound by FunctionAdapter to cached ItemClickListener objects that open a page
 * chosen by each row's tag.
 */
package com.bratetix.taobaobei.module.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.module.dynamic.mine.MyPublishActivity;
import com.bratetix.taobaobei.module.home.ZhuaWaWaActivity;
import com.bratetix.taobaobei.module.identity.IdentingActivity;
import com.bratetix.taobaobei.module.identity.IdentityActivity;
import com.bratetix.taobaobei.module.identity.PIdentityActivity;
import com.bratetix.taobaobei.module.login.LoginOutData;
import com.bratetix.taobaobei.module.main.MainBaseActivity;
import com.bratetix.taobaobei.module.main.view.MainTag;
import com.bratetix.taobaobei.module.personal.balance.MyBalance2Activity;
import com.bratetix.taobaobei.module.personal.edit.EditInfoActivity;
import com.bratetix.taobaobei.module.personal.level.MyLevelActivity;
import com.bratetix.taobaobei.module.personal.lianghao.MyLiangHaoActivity;
import com.bratetix.taobaobei.module.personal.livetime.MyLiveTimeActivity;
import com.bratetix.taobaobei.module.personal.shouhuoaddress.ShouHuoAddressActivity;
import com.bratetix.taobaobei.module.personal.shouyi.MyShouYiActivity;
import com.bratetix.taobaobei.module.personal.sign.SignActivity;
import com.bratetix.taobaobei.module.personal.task.MyTaskActivity;
import com.bratetix.taobaobei.module.personal.task.TaskToLiveEvent;
import com.bratetix.taobaobei.module.personal.tuiguang.MyTuiGuangActivity;
import com.bratetix.taobaobei.module.personal.wawa.MyWaWaActivity;
import com.bratetix.taobaobei.module.personal.zuojia.MyZuoJiaActivity;
import com.bratetix.taobaobei.module.personal.zuojia.MyZuoJiaToZuoJiaEvent;
import com.bratetix.taobaobei.module.rank.Rank2Activity;
import com.bratetix.taobaobei.module.setting.SettingActivity;
import com.bratetix.taobaobei.module.setting.help.FeedBackActivity;
import com.bratetix.taobaobei.module.setting.help.HelpActivity;
import com.bratetix.taobaobei.module.shop.ShopActivity;
import com.bratetix.taobaobei.module.shop.WaWaShopActivity;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.pojo.rank.ContributionItem;
import com.bratetix.taobaobei.pojo.sign.SignResponse;
import com.bratetix.taobaobei.util.NumberFixUtil;
import com.bratetix.taobaobei.widget.view.AvatarView;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.pulllayout.PullLayout;
import lib.recyclerview.AutoMeasureLinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 个人信息
 */
public class Personal2Activity extends MainBaseActivity {


    /**
     * Posts a MainTag marked PERSONAL on EventBus before the activity is started, so subscribers
     * receive that tag ahead of the new screen.
     */
    public static void startFrom(Context context) {
        EventBus.getDefault().post(new MainTag(MainTag.PERSONAL));
        Intent intent = new Intent(context, Personal2Activity.class);
        context.startActivity(intent);
    }

    private LinearLayout homeLL;//首页
    private LinearLayout foundLL;//发现
    private LinearLayout personalLL;//个人信息
    private ImageView iv_home;
    private ImageView iv_found;
    private ImageView iv_shop;
    private ImageView iv_personal;
    private TextView tv_home;
    private TextView tv_found;
    private TextView tv_shop;
    private TextView tv_personal;
    private AvatarView avatarView;
    private TextView infoView;
    private TextView tv_number;
    private TextView tv_number_type;
    private TextView tv_balance;
    private TextView tv_wawa;
    private TextView tv_balancename;
    private ImageView iv_setting;
    private ImageView iv_edit;
    private PullLayout pullView;
    private MyRecyclerView rv_function;

    private ArrayList<Function> functions;

    private LinearLayout wawaLL;
    private LinearLayout shopLL;
    private LinearLayout balanceLL;
    private FunctionAdapter mFunctionAdapter;
    /**
     * Lazily created map from adapter position to the listener bound at that position; emptied in
     * onDestroy.
     */
    private HashMap<Integer, ItemClickListener> mUserInfoListeners;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_personal1);
    }

    /**
     * Registration happens before super.onCreate, so subscriber methods can be invoked from here
     * on; it is balanced by the unregister in onDestroy, and EventBus throws if the same object
     * registers twice.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }


    /**
     * Relies on onFindView having already assigned pullView and rv_function. The stay time of 0
     * and the disabled header and footer change only how PullLayout draws; the pull listener set
     * in onSetListener still triggers a reload. The header is drawn from cached data first, then
     * the progress stays visible until onUserInfoChange dismisses it.
     */
    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        pullView.setStayTime(0);
        pullView.setNeedHeader(false);
        pullView.setNeedFooter(false);
        initFunctionList();
        showInfo();
        showProgress();
        getSelfUserInfo();
    }

    /**
     * Each view is cast straight from its layout id, so a missing id gives null and a mismatched
     * type throws ClassCastException at this point. personalLL is looked up but gets no listener,
     * so tapping the current tab does nothing.
     */
    @Override
    protected void onFindView(Bundle savedInstanceState) {
        homeLL = (LinearLayout) findViewById(R.id.homeLL);
        foundLL = (LinearLayout) findViewById(R.id.foundLL);
        shopLL = (LinearLayout) findViewById(R.id.shopLL);
        personalLL = (LinearLayout) findViewById(R.id.personalLL);

        iv_home = (ImageView) findViewById(R.id.iv_home);
        iv_found = (ImageView) findViewById(R.id.iv_found);
        iv_shop = (ImageView) findViewById(R.id.iv_shop);
        iv_personal = (ImageView) findViewById(R.id.iv_personal);

        tv_home = (TextView) findViewById(R.id.tv_home);
        tv_found = (TextView) findViewById(R.id.tv_found);
        tv_shop = (TextView) findViewById(R.id.tv_shop);
        tv_personal = (TextView) findViewById(R.id.tv_personal);

        avatarView = (AvatarView) findViewById(R.id.avatarView);
        infoView = (TextView) findViewById(R.id.infoView);
        tv_number = (TextView) findViewById(R.id.tv_number);
        tv_balancename = (TextView) findViewById(R.id.tv_balancename);
        iv_setting = (ImageView) findViewById(R.id.iv_setting);
        iv_edit = (ImageView) findViewById(R.id.iv_edit);
        pullView = (PullLayout) findViewById(R.id.pullView);

        rv_function = (MyRecyclerView) findViewById(R.id.rv_function);

        wawaLL = (LinearLayout) findViewById(R.id.wawaLL);
        balanceLL = (LinearLayout) findViewById(R.id.balanceLL);
        tv_balance = (TextView) findViewById(R.id.tv_balance);
        tv_wawa = (TextView) findViewById(R.id.tv_wawa);
        tv_number_type = (TextView) findViewById(R.id.tv_numbertype);

    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The label joins a localized prefix string with the configured balance name taken from
        // the app config at this moment; later config changes are not reflected until the activity
        // is recreated.
        tv_balancename.setText(getResources().getString(R.string.Personal_txt_25) +App.getApp().getAppConfig().balance_name);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        homeLL.setOnClickListener(this);
        foundLL.setOnClickListener(this);
        shopLL.setOnClickListener(this);
        iv_setting.setOnClickListener(this);
        iv_edit.setOnClickListener(this);
        avatarView.setOnClickListener(this);

        wawaLL.setOnClickListener(this);
        balanceLL.setOnClickListener(this);

        // Pulling the header down asks for fresh user info again; the pull animation is closed
        // only when onUserInfoChange runs.
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                getSelfUserInfo();
            }
        });
    }

    /**
     * Profile detail taps open a new page without finishing, so Back returns here. Bottom-bar taps
     * open the target screen and finish this one, so the tabs do not pile up on the back stack.
     * The shopLL tab opens Rank2Activity, while foundLL opens WaWaShopActivity.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_setting:
                SettingActivity.startFrom(this);
                break;
            case R.id.iv_edit:
            case R.id.avatarView:
                EditInfoActivity.startFrom(this, null);
                break;
            case R.id.wawaLL:
                MyWaWaActivity.startFrom(this, null);
                break;
            case R.id.balanceLL:
                MyBalance2Activity.startFrom(this, null);
                break;
            case R.id.homeLL:
                ZhuaWaWaActivity.startFrom(this);
                finish();
                break;
            case R.id.foundLL:
                WaWaShopActivity.startFrom(this);
                finish();
                break;
            case R.id.shopLL:
                Rank2Activity.startFrom(this);
                finish();
                break;
        }
    }

    /**
     * Unregisters first so no event reaches a view that is being torn down, then drops the cached
     * row listeners.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        clearItemListener();
        super.onDestroy();
    }


    /**
     * Only tags 3, 12, 13 and 14 are created here, and the list order is the display order. The
     * tag, not the position, decides the destination in ItemClickListener: for example, the second
     * row carries tag 12 and opens FeedBackActivity.
     */
    private void initFunctionList() {
        functions = new ArrayList<>();
        functions.add(new Function(3, getResources().getString(R.string.Personal_txt_10), R.drawable.mycharge));
        functions.add(new Function(12, getResources().getString(R.string.Personal_txt_21), R.drawable.mywtfk));
        functions.add(new Function(13, getResources().getString(R.string.Personal_txt_22), R.drawable.myxsbz));
        functions.add(new Function(14, getResources().getString(R.string.Personal_txt_23), R.drawable.myshdz));

        mFunctionAdapter = new FunctionAdapter(this, functions);
        rv_function.setLayoutManager(new AutoMeasureLinearLayoutManager(this));
        rv_function.setAdapter(mFunctionAdapter);

    }


    /**
     * Reads the user record held by App rather than any event argument. Any exception, such as a
     * null record or a failure while formatting, is swallowed. Fields set before the failing line
     * keep their new values, and the rest keep their old ones. Balance passes through
     * NumberFixUtil.fixWan before display.
     */
    private void showInfo() {
        try {
            UserInfo mine = App.getApp().getUserInfo();
            avatarView.setAvatarUrl(NetConfig.getImageUrl(mine.avatar));
            avatarView.setVipTime(mine.vip_util);
            infoView.setText(mine.nickname);
            tv_number.setText(mine.usernumber);
            tv_wawa.setText(mine.ww_count);
            tv_balance.setText(NumberFixUtil.fixWan(mine.balance));
        } catch (Exception e) {

        }
    }


    /**
     * Runs on the main thread for every UserInfo posted, whether or not this screen asked for it.
     * It ends the pull header and progress and then redraws from App's stored record.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfo userInfo) {
        pullView.headFinish();
        dismissProgress();
        showInfo();
    }


    /**
     * Reuses the home tab's click handling through callOnClick, so logging out starts
     * ZhuaWaWaActivity and finishes this screen exactly as a tap on the home tab would.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginOut(LoginOutData loginOutData)//退出登录
    {
        homeLL.callOnClick();
    }


    /**
     * Only the TASK_TO_PERSONAL tag is acted on here; other tags on the same event type are
     * ignored by this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskToLive(TaskToLiveEvent taskToLiveEvent) {
        if (taskToLiveEvent.tag == TaskToLiveEvent.TASK_TO_PERSONAL) {
            ZhuaWaWaActivity.startFrom(this);
            finish();
        }
    }

    /**
     * Reacts only to the MYZUOJIA_TO_PERSONAL tag, opening ShopActivity with argument 0 and
     * closing this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyZuoJiaToZuoJia(MyZuoJiaToZuoJiaEvent myZuoJiaToZuoJiaEvent) {
        if (myZuoJiaToZuoJiaEvent.tag == MyZuoJiaToZuoJiaEvent.MYZUOJIA_TO_PERSONAL) {
            ShopActivity.startFrom(this, 0);
            finish();
        }
    }


    /**
     * Returns the cached listener for a position, or creates one the first time that position is
     * bound. Later rebinds with a different Function at the same position keep the first listener,
     * which holds as long as the list built in initFunctionList is not changed.
     */
    private ItemClickListener addItemListener(int postion, Function item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener itemClickListener = mUserInfoListeners.get(postion);
        if (itemClickListener == null) {
            itemClickListener = new ItemClickListener(item);
            mUserInfoListeners.put(postion, itemClickListener);
        }
        return itemClickListener;
    }

    /**
     * Clearing the map releases the listeners, and with them their references to this activity,
     * once onDestroy calls it. A null map means no row was ever bound.
     */
    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }

    }


    /**
     * Holds the views of one item_personal_list row; line_right is looked up but never set by the
     * adapter.
     */
    private class FunctionHolder extends RecyclerView.ViewHolder {
        public ImageView iv_icon;
        public TextView tv_name;
        public View line_right;

        public FunctionHolder(View itemView) {
            super(itemView);
            iv_icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            line_right = (View) itemView.findViewById(R.id.line_right);
        }
    }

    private class FunctionAdapter extends BaseAdapter<FunctionHolder, Function> {

        public FunctionAdapter(Context context, ArrayList<Function> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_personal_list, parent, false);
        }

        @Override
        protected FunctionHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new FunctionHolder(itemView);
        }

        /**
         * Binding sets the name and icon from the Function and attaches the cached listener for
         * this position instead of making a new one on each rebind.
         */
        @Override
        protected void afterBindViewHolder(FunctionHolder holder, int position) {
            Function function = getItem(position);
            holder.tv_name.setText(function.name);
            holder.iv_icon.setImageResource(function.icon);
            holder.itemView.setOnClickListener(addItemListener(position, function));
        }
    }


    /**
     * Maps a row's tag to the page it opens. Tags 0 to 14 are handled, and any other tag does
     * nothing on tap.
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
                    MyPublishActivity.startFrom(Personal2Activity.this, null);
                    break;
                case 1:
                    MyTuiGuangActivity.startFrom(Personal2Activity.this, null);
                    break;
                case 2:
                    MyShouYiActivity.startFrom(Personal2Activity.this, null);
                    break;
                case 3:
                    MyBalance2Activity.startFrom(Personal2Activity.this, null);
                    break;
                case 4:
                    MyLevelActivity.startFrom(Personal2Activity.this, null);
                    break;
                case 5:
                    MyLiangHaoActivity.startFrom(Personal2Activity.this, null);
                    break;
                case 6:
                    MyZuoJiaActivity.startFrom(Personal2Activity.this, null);
                    break;
                case 7:
                    MyTaskActivity.startFrom(Personal2Activity.this, null);
                    break;
                case 8:
                    SignActivity.startFrom(Personal2Activity.this, new SignResponse());
                    break;
                case 9:
                    MyLiveTimeActivity.startFrom(Personal2Activity.this, null);
                    break;
                case 10:
                    // A user who is verified or whose verification is in progress goes to the
                    // status page; anyone else goes to the identity form.
                    if (App.getApp().getUserInfo().isVerified() || App.getApp().getUserInfo().isVerifing()) {
                        IdentingActivity.startFrom(Personal2Activity.this, null);
                    } else {
                        IdentityActivity.startFrom(Personal2Activity.this, null);
                    }
                    break;
                case 11:
                    // Only verified users can proceed. If the second check is already passed or in
                    // progress, the tap does nothing. Unverified users see a short toast instead.
                    if (App.getApp().getUserInfo().isVerified()) {
                        if (!App.getApp().getUserInfo().isPVerified() && !App.getApp().getUserInfo().isPVerifing()) {
                            PIdentityActivity.startFrom(Personal2Activity.this, null);
                        }
                    } else {
                        showToastShort(getResources().getString(R.string.Personal_txt_19));
                    }
                    break;
                case 12:
                    FeedBackActivity.startFrom(Personal2Activity.this);
                    break;
                case 13:
                    HelpActivity.startFrom(Personal2Activity.this);
                    break;
                case 14:
                    ShouHuoAddressActivity.startFrom(Personal2Activity.this);
                    break;
            }
        }
    }

    /**
     * Holds the avatar view of one item_personal_contribution row.
     */
    private class ContribuHolder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;

        public ContribuHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
        }
    }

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
         * The avatar URL is built from the consumer's user id and avatar update time, and the VIP
         * time comes from the same consumer, so each contribution item needs a non-null consumer.
         */
        @Override
        protected void afterBindViewHolder(ContribuHolder holder, int position) {
            User item = getItem(position).consumer;
            holder.avatarView.setAvatarUrl(NetConfig.getAvatar(item.userid, item.update_avatar_time));
            holder.avatarView.setVipTime(item.vip_util);
        }
    }

}
