package com.bratetix.taobaobei.application.base;

import android.app.Activity;
import android.app.Application;
import android.arch.persistence.room.Room;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.bratetix.taobaobei.application.abs.AbsActivity;
import com.bratetix.taobaobei.config.DIR;
import com.bratetix.taobaobei.util.ResBitmapCache;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.db.AppDataBase;
import com.bratetix.taobaobei.db.UserDataBase;
import com.bratetix.taobaobei.entity.AddressConfig;
import com.bratetix.taobaobei.entity.AppConfig;
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.entity.UserLevel;
import com.bratetix.taobaobei.entity.WXOAuth;
import com.bratetix.taobaobei.pojo.launcher.ConfigResponse;
import com.bratetix.taobaobei.pojo.launcher.Level;
import com.bratetix.taobaobei.pojo.login.Oauths;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.pojo.shop.Gift;
import com.bratetix.taobaobei.pojo.shop.GiftCateItem;
import com.bratetix.taobaobei.pojo.shop.HorseGroup;
import com.bratetix.taobaobei.util.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import java.lang.reflect.Type;
import java.util.ArrayList;

import lib.okhttp.simple.HttpListener;

/**
 * The application. It keeps the signed-in user (null when signed out) and the server config
 * across restarts in SharedPreferences as JSON, the gift/mount catalogues the main screen
 * downloads, the two Room databases, the XMPP connection made by XmppService, the last located
 * city and the stack of open activities.
 */
public class App extends Application {

    private static final String TAG = "App";
    private static final String PREFS = "app";
    private static final String KEY_USER = "userinfo";
    private static final String KEY_CONFIG = "appconfig";
    private static final String KEY_ADDRESS = "addressconfig";
    private static final String KEY_LOGIN_TYPE = "logintype";
    private static final String KEY_REGIST = "registtag";
    private static final String KEY_GIFT_CATE = "giftcate";
    private static final String KEY_GIFT = "giftlist";
    private static final String KEY_HORSE = "horselist";
    private static final String KEY_LEVELS = "levels";

    private static App sApp;

    private final Gson mGson = new Gson();
    private final ArrayList<Activity> mActivityStack = new ArrayList<>();
    private SharedPreferences mPrefs;
    private UserInfo mUserInfo;
    private AppConfig mAppConfig;
    private ArrayList<Level> mLevels;
    private boolean mLevelsLoading;
    private AppDataBase mAppDB;
    private UserDataBase mUserDB;
    private String mUserDBName;
    private XMPPConnection mXmppConnection;
    private String mLocation = "";

    public static App getApp() {
        return sApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApp = this;
        DIR.init(this);
        ResBitmapCache.init(getResources());
        mPrefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mUserInfo = read(KEY_USER, UserInfo.class);
        mAppConfig = read(KEY_CONFIG, AppConfig.class);
        mLevels = read(KEY_LEVELS, new TypeToken<ArrayList<Level>>() {
        }.getType());
        EventBus.getDefault().register(this);
    }

    // ---- user and config ----

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public void saveUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
        write(KEY_USER, userInfo);
    }

    /**
     * Signs out: the user is dropped from memory and preferences, and the chat connection and the
     * user's database are closed.
     */
    public void cancelAccount() {
        saveUserInfo(null);
        final XMPPConnection connection = mXmppConnection;
        mXmppConnection = null;
        if (connection instanceof AbstractXMPPConnection) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ((AbstractXMPPConnection) connection).disconnect();
                }
            }).start();
        }
        synchronized (this) {
            if (mUserDB != null) {
                mUserDB.close();
                mUserDB = null;
                mUserDBName = null;
            }
        }
    }

    /**
     * Copies a user answer of the server into the kept UserInfo (keeping its token and the
     * settings the answer does not carry) and saves it. False when nobody is signed in.
     */
    boolean saveUser(User user) {
        UserInfo old = mUserInfo;
        if (user == null || old == null) {
            return false;
        }
        // Fields of the same name are copied whatever UserInfo declares; the rest are derived.
        JsonObject json = mGson.toJsonTree(user).getAsJsonObject();
        UserInfo info = mGson.fromJson(json, UserInfo.class);
        info.token = old.token;
        info.usernumber = TextUtils.isEmpty(user.haoma) ? user.unique_id : user.haoma;
        info.point = user.ticket;
        info.totalpoint = user.total_ticket;
        info.totalcost = user.total_send_gift;
        info.ispushon = user.switchs == null ? old.ispushon : "1".equals(user.switchs.push_on);
        if (user.oauths != null) {
            for (Oauths oauths : user.oauths) {
                if ("1".equals(oauths.type)) {
                    info.bindmobile = oauths.external_name;
                } else if ("4".equals(oauths.type)) {
                    // A "force" binding cannot be changed by the user.
                    WXOAuth wx = new WXOAuth();
                    wx.nick = oauths.external_name;
                    wx.canChange = !"1".equals(oauths.force);
                    info.wxOAuth = wx;
                }
            }
        }
        AppConfig config = mAppConfig == null ? new AppConfig() : mAppConfig;
        config.duihuan_bili = user.JF_XNB;
        config.room_share_des = user.room_share_des;
        config.room_share_name = user.room_share_name;
        saveAppConfig(config);
        saveUserInfo(info);
        return true;
    }

    /**
     * Asks the server for the signed-in user ("w1/users"), keeps the answer and posts the
     * UserInfo on the EventBus.
     */
    void requestSelfUserInfo() {
        UserInfo user = mUserInfo;
        if (user == null) {
            return;
        }
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("token", user.token);
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/users?", params, new HttpListener() {
            @Override
            public void onHttpSuccess(String string) {
                try {
                    User result = mGson.fromJson(string, User.class);
                    if ("200".equals(result.getApi_code()) && saveUser(result)) {
                        EventBus.getDefault().post(mUserInfo);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "requestSelfUserInfo: ", e);
                }
            }
        });
    }

    public AppConfig getAppConfig() {
        return mAppConfig;
    }

    public void saveAppConfig(AppConfig appConfig) {
        mAppConfig = appConfig;
        write(KEY_CONFIG, appConfig);
    }

    public void saveAddresspConfig(AddressConfig addressConfig) {
        write(KEY_ADDRESS, addressConfig);
    }

    /**
     * The level whose id is rank_id, from the level table of the server config. The table is
     * fetched once in the background when it is not kept yet; until then this gives null.
     */
    public UserLevel getLevel(String rankId) {
        ArrayList<Level> levels = mLevels;
        if (levels == null) {
            loadLevels();
            return null;
        }
        for (Level l : levels) {
            if (rankId != null && rankId.equals(l.id)) {
                UserLevel level = new UserLevel();
                level.img = l.img;
                level.level = l.level;
                level.max = l.max;
                level.min = l.min;
                level.name = l.name;
                return level;
            }
        }
        return null;
    }

    private void loadLevels() {
        if (mLevelsLoading) {
            return;
        }
        mLevelsLoading = true;
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/config?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                mLevelsLoading = false;
            }

            @Override
            public void onHttpSuccess(String string) {
                mLevelsLoading = false;
                try {
                    ConfigResponse result = mGson.fromJson(string, ConfigResponse.class);
                    if ("200".equals(result.getApi_code()) && result.data != null) {
                        mLevels = result.data;
                        write(KEY_LEVELS, mLevels);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "loadLevels: ", e);
                }
            }
        });
    }

    // ---- sign-in extras ----

    /**
     * "2" Weibo, "3" QQ, "4" WeChat, "" password.
     */
    public String getLoginType() {
        return mPrefs.getString(KEY_LOGIN_TYPE, "");
    }

    public void setLoginType(String type) {
        mPrefs.edit().putString(KEY_LOGIN_TYPE, type).apply();
    }

    /**
     * Set when the sign-in created a new account, until the welcome gift tip has been shown.
     */
    public boolean getRegistTag() {
        return mPrefs.getBoolean(KEY_REGIST, false);
    }

    public void saveRegistTag(boolean regist) {
        mPrefs.edit().putBoolean(KEY_REGIST, regist).apply();
    }

    // ---- catalogues (each call gives a fresh copy; an empty list when none is kept) ----

    public ArrayList<GiftCateItem> getGiftCateFromPreference() {
        return readList(KEY_GIFT_CATE, new TypeToken<ArrayList<GiftCateItem>>() {
        }.getType());
    }

    public void saveGiftCateToPreference(ArrayList<GiftCateItem> list) {
        write(KEY_GIFT_CATE, list);
    }

    public ArrayList<Gift> getGiftListFromPreference() {
        return readList(KEY_GIFT, new TypeToken<ArrayList<Gift>>() {
        }.getType());
    }

    public void saveGiftListToPreference(ArrayList<Gift> list) {
        write(KEY_GIFT, list);
    }

    public ArrayList<HorseGroup> getHorseListFromPreference() {
        return readList(KEY_HORSE, new TypeToken<ArrayList<HorseGroup>>() {
        }.getType());
    }

    public void saveHorseListToPreference(ArrayList<HorseGroup> list) {
        write(KEY_HORSE, list);
    }

    // ---- databases (queries must run off the main thread) ----

    public synchronized AppDataBase getAppDB() {
        if (mAppDB == null) {
            mAppDB = Room.databaseBuilder(this, AppDataBase.class, "app.db")
                    .fallbackToDestructiveMigration().build();
        }
        return mAppDB;
    }

    /**
     * The chat database of the signed-in user, one file per user id.
     */
    public synchronized UserDataBase getUserDB() {
        UserInfo user = mUserInfo;
        String name = user == null || TextUtils.isEmpty(user.userid) ? "user.db" : "user_" + user.userid + ".db";
        if (mUserDB == null || !name.equals(mUserDBName)) {
            if (mUserDB != null) {
                mUserDB.close();
            }
            mUserDB = Room.databaseBuilder(this, UserDataBase.class, name)
                    .fallbackToDestructiveMigration().build();
            mUserDBName = name;
        }
        return mUserDB;
    }

    // ---- chat ----

    public void initXmpp(XMPPTCPConnection connection) {
        mXmppConnection = connection;
    }

    /**
     * The signed-in chat connection, or null when XmppService has none.
     */
    public XMPPConnection getXmppConnection() {
        return mXmppConnection;
    }

    // ---- location ----

    /**
     * The city of the last successful location, or "" before one.
     */
    public String getLocation() {
        return mLocation;
    }

    @Subscribe
    public void onLocationChanged(AMapLocation location) {
        if (location != null && location.getErrorCode() == 0 && !TextUtils.isEmpty(location.getCity())) {
            mLocation = location.getCity();
        }
    }

    // ---- activities ----

    public void addActivity(AbsActivity activity) {
        synchronized (mActivityStack) {
            mActivityStack.add(activity);
        }
    }

    public void removeActivity(AbsActivity activity) {
        synchronized (mActivityStack) {
            mActivityStack.remove(activity);
        }
    }

    /**
     * The open activities, oldest first (a copy).
     */
    public ArrayList<Activity> getActivityStack() {
        synchronized (mActivityStack) {
            return new ArrayList<>(mActivityStack);
        }
    }

    public void exitApplication() {
        exitApplication(false);
    }

    /**
     * Finishes every open activity; with killProcess the process ends as well.
     */
    public void exitApplication(boolean killProcess) {
        for (Activity activity : getActivityStack()) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        if (killProcess) {
            Process.killProcess(Process.myPid());
        }
    }

    // ---- toasts ----

    public void showToastShort(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showToastLong(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    // ---- preferences ----

    private void write(String key, Object value) {
        if (value == null) {
            mPrefs.edit().remove(key).apply();
        } else {
            mPrefs.edit().putString(key, mGson.toJson(value)).apply();
        }
    }

    private <T> T read(String key, Type type) {
        String json = mPrefs.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return mGson.fromJson(json, type);
        } catch (Exception e) {
            Log.e(TAG, "read " + key, e);
            return null;
        }
    }

    private <T> ArrayList<T> readList(String key, Type type) {
        ArrayList<T> list = read(key, type);
        return list == null ? new ArrayList<T>() : list;
    }
}
