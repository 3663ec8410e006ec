/*
 * Shows an about screen with the installed version, the company name from the app config and a
 * server-provided list of links, and lets the user check for, download and install a newer APK.
 * The two network replies become EventBus events, an AboutListData after the list request and a
 * VersionData after the update check, which the activity receives on the main thread while
 * registered between onCreate and onDestroy. The update path runs checkVersonUpdate,
 * onChanged(VersionData), showUpDateTip, then downLoadApk or openURL, sharing mApkUrl,
 * mUpdateVersion and isForceUpDate. The last downloaded version is kept in a private preferences
 * file so an existing APK of that version can be installed without a new download.
 */
package com.bratetix.taobaobei.module.setting.about;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.DIR;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.launcher.UpDateListener;
import com.bratetix.taobaobei.module.launcher.UpDateTip;
import com.bratetix.taobaobei.pojo.launcher.AppUpdate;
import com.bratetix.taobaobei.pojo.setting.AboutDetailResponse;
import com.bratetix.taobaobei.pojo.setting.AboutItem;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.activity.WebActivity;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.recyclerview.AutoMeasureLinearLayoutManager;
import lib.util.FileUtil;
import lib.util.IntentUtil;
import lib.util.PackageUtil;
import lib.util.SysUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class About2Activity extends BaseActivity {


    private ImageView iv_back;
    private ImageView iv_logo;
    private TextView tv_version;
    private TextView tv_company;
    private LinearLayout updateLL;
    private MyRecyclerView rv_item;

    private Adapter mAdapter;
    /**
     * Backing list handed to the adapter; getDetails clears and refills this same object, so the
     * adapter never needs a new reference.
     */
    private ArrayList<AboutItem> mDetails;
    /**
     * Carries no data; posting it only signals onChanged(AboutListData) to refresh the adapter.
     */
    private AboutListData aboutListData = new AboutListData();

    private UpDateTip mUpDateTip;
    /**
     * Becomes true when the server marks the update as required; nothing here sets it back to
     * false, so it stays true for the rest of this activity's life.
     */
    private boolean isForceUpDate = false;
    /**
     * Version name cut at the first underscore, e.g. "2.3.1_beta" becomes "2.3.1".
     */
    private String mCurrentVersion;
    private String mUpdateVersion;
    private String mApkUrl;

    /**
     * Result of the update check posted to EventBus; apkUrl stays null until a reply with code
     * "200" fills it, and a null or empty apkUrl keeps the update dialog hidden.
     */
    private VersionData versionData = new VersionData();
    /**
     * Prefix of the download progress text, filled from a string resource when a download starts.
     */
    private String lodingtxt = "";

    public static void startFrom(Context context) {
        Intent intent = new Intent(context, About2Activity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_about2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The two onChanged subscribers receive events only while registered; the matching
        // unregister is in onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // initList must run before getDetails, because the reply clears and refills mDetails and
        // the resulting event calls notifyDataSetChanged on mAdapter.
        showVersion();
        initList();
        getDetails();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_logo = (ImageView) findViewById(R.id.iv_logo);
        tv_version = (TextView) findViewById(R.id.tv_version);
        tv_company = (TextView) findViewById(R.id.tv_company);
        updateLL = (LinearLayout) findViewById(R.id.updateLL);
        rv_item = (MyRecyclerView) findViewById(R.id.rv_item);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        tv_company.setText(App.getApp().getAppConfig().company_name);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // The activity itself handles both clicks and dispatches on the view id in onClick.
        iv_back.setOnClickListener(this);
        updateLL.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.updateLL:
                checkVersonUpdate();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops the cached per-item listeners, each of which holds an AboutItem.
        clearItemListener();
        super.onDestroy();
    }

    private void initList() {
        mDetails = new ArrayList<>();
        mAdapter = new Adapter(this, mDetails);
        rv_item.setLayoutManager(new AutoMeasureLinearLayoutManager(this));
        rv_item.setAdapter(mAdapter);
    }

    private void getDetails() {
        // Requests the about page list with no parameters. The JSON is parsed into
        // AboutDetailResponse; only code "200" replaces the rows, and a null or empty data list
        // leaves the list empty. A parse failure, including a null code that makes equals throw,
        // shows a toast instead.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/about_page_list?", null, new HttpListener() {
            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    AboutDetailResponse responseResult = gson.fromJson(string, AboutDetailResponse.class);
                    if (responseResult.getCode().equals("200")) {
                        ArrayList<AboutItem> list = (ArrayList<AboutItem>) responseResult.data;
                        // Clearing happens only for a "200" reply, so any other reply keeps the
                        // rows already shown.
                        mDetails.clear();
                        if (list != null && list.size() != 0) {
                            mDetails.addAll(list);
                        }
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // Posted outside the try, so the adapter is refreshed on the main thread whatever
                // the parse outcome.
                EventBus.getDefault().post(aboutListData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChanged(AboutListData event) {
        mAdapter.notifyDataSetChanged();
    }

    private void showVersion() {
        // Same trimming as in checkVersonUpdate: only the text before the first underscore is
        // shown.
        mCurrentVersion = PackageUtil.getVersionName(About2Activity.this).split("_")[0];
        tv_version.setText(mCurrentVersion);
    }

    private void checkVersonUpdate() {
        // The progress indicator is dismissed in onChanged(VersionData); the request callbacks and
        // the outer catch below each post versionData, so each of those paths reaches that
        // dismissal.
        showProgress();
        try {
            mCurrentVersion = PackageUtil.getVersionName(this).split("_")[0];

            // Background clean-up of DIR.TEMP_APK: for each file whose name contains ".apk", every
            // ".apk" is removed to get a version, e.g. "2.3.0.apk" gives "2.3.0", and the file is
            // deleted when compareVersionName(mCurrentVersion, version) returns 1 or 0; any other
            // result keeps it. It runs alongside the update request without waiting for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File dir = new File(DIR.TEMP_APK);
                    if (dir.exists()) {
                        File[] files = dir.listFiles();
                        for (File file : files) {
                            if (file.getName().contains(".apk")) {
                                String ver = file.getName().replace(".apk", "");
                                int hh = PackageUtil.compareVersionName(mCurrentVersion, ver);
                                if (hh == 1 || hh == 0) {
                                    FileUtil.deleteFile(file);
                                }
                            }
                        }
                    }
                }
            }).start();

            // The query sends action "app_update", platform "android" and the trimmed current
            // version.
            HttpUtils.RequestParam params = new HttpUtils.RequestParam();

            params.action("app_update");

            params.add("platform", "android");
            params.add("version", mCurrentVersion);


            HttpUtils.getInstance().get(NetConfig.HOST + "iumobile/apis/index.php?", params, new HttpListener() {
                @Override
                public void onException(Throwable e) {
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                    EventBus.getDefault().post(versionData);
                }

                @Override
                public void onHttpSuccess(String string) {

                    try {
                        Gson gson = new Gson();
                        AppUpdate responseResult = gson.fromJson(string, AppUpdate.class);
                        if (responseResult.getCode().equals("200")) {
                            // URL and version are kept in fields because showUpDateTip, openURL
                            // and downLoadApk read them later.
                            mApkUrl = responseResult.url;

                            mUpdateVersion = responseResult.version;

                            // Only the string "1" marks a required update; with the constant
                            // first, a null version_must simply does not match.
                            if ("1".equals(responseResult.version_must)) {
                                isForceUpDate = true;
                            }
                            // versionData is created with the activity, so this only matters if it
                            // is ever null.
                            if (versionData == null) {
                                versionData = new VersionData();
                            }
                            versionData.force = isForceUpDate;
                            versionData.apkUrl = mApkUrl;
                            versionData.upversion = mUpdateVersion;
                        } else {
                            showToastShort(getResources().getString(R.string.About_tip_2));
                        }
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                    EventBus.getDefault().post(versionData);
                }
            });
        } catch (Exception e1) {
            showToastShort(getResources().getString(R.string.About_tip_1));
            EventBus.getDefault().post(versionData);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChanged(VersionData data) {
        dismissProgress();
        // Only a non-empty download URL from a successful check opens the dialog; otherwise the
        // event just ends the progress display.
        if (!TextUtils.isEmpty(data.apkUrl)) {
            showUpDateTip();
        }
    }

    private void showUpDateTip() {
        // The dialog is built once and reused; the force flag is applied only here, so a later
        // change to isForceUpDate does not reach an existing dialog.
        if (mUpDateTip == null) {
            mUpDateTip = new UpDateTip(this);
            mUpDateTip.setForce(isForceUpDate);
            mUpDateTip.setListener(new UpDateListener() {
                @Override
                public void onGO() {
                    // Opens the download URL in a browser instead of downloading inside the app.
                    openURL();
                }

                @Override
                public void onDownLoad() {
                    // The dialog is dismissed before the download so the progress text can be
                    // shown.
                    mUpDateTip.dismiss();
                    downLoadApk();

                }

                @Override
                public void onCancel() {

                    mUpDateTip.dismiss();
                }
            });
        }
        mUpDateTip.show();
    }


    private void openURL() {
        startActivity(IntentUtil.getExplorerIntent(mApkUrl));
    }

    private void downLoadApk() {
        lodingtxt = getResources().getString(R.string.Launcher_tip_3);

        // The file name is the offered version plus ".apk", e.g. version "2.4.0" gives
        // DIR.TEMP_APK followed by "2.4.0.apk".
        String savepath = DIR.TEMP_APK + mUpdateVersion + ".apk";
        File file = new File(savepath);
        // A version string containing ".." or path separators could resolve outside the APK
        // directory; such a path is refused with a toast and nothing is downloaded.
        if (!isInApkDir(file)) {
            showToastShort(getResources().getString(R.string.Tip_Net_E));
            return;
        }
        // An existing file is installed directly only when preferences record this version as
        // downloaded; otherwise it is deleted and fetched again.
        if (file.exists()) {
            //如果找到文件夹，先判断是否是刚下载过的版本，如果是就不在下载直接调出安装界面，如果不是就删除后再下载
            if (isVersionLoaded(mUpdateVersion)) {
                SysUtil.installApk(About2Activity.this, file.getPath());
                return;
            } else {
                file.delete();
            }
        }


        HttpUtils.getInstance().load(mApkUrl, savepath, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                super.onException(e);
                dismissProgressAll();
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onResponseProgress(long progress, long total, boolean done) {
                // total is unknown (0 or less) when there is no content length.
                float per = total > 0 ? (float) progress / total * 100 : 0;
                String pers = String.valueOf(per);
                // Truncates rather than rounds to five characters, e.g. "33.333332" becomes
                // "33.33" and "8.571428" becomes "8.571"; "100.0" is already five characters.
                if (pers.length() > 5) {
                    pers = pers.substring(0, 5);
                }
                showProgress(lodingtxt + " " + pers + "%");
            }

            @Override
            public void onLoadFileDone(String path) {
                super.onLoadFileDone(path);
                showProgress(getResources().getString(R.string.Launcher_tip_4));
                // Recording the version after a finished download lets a later downLoadApk install
                // the saved file without downloading it again.
                setVersionLoaded(mUpdateVersion);
                dismissProgressAll();
                SysUtil.installApk(About2Activity.this, path);
            }
        });

    }


    private boolean isInApkDir(File file) {
        try {
            // Builds a name in DIR.TEMP_APK the same way savepath does and takes its canonical
            // parent, then compares that with the canonical parent of the target, e.g. a name
            // resolving through ".." to another folder gets a different parent and returns false.
            // A null parent or an IOException also gives false.
            File dir = new File(DIR.TEMP_APK + ".apk").getCanonicalFile().getParentFile();
            return dir != null && dir.equals(file.getCanonicalFile().getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only one version is stored; each call overwrites the previous one, and commit writes
     * synchronously before returning.
     */
    private void setVersionLoaded(String version) {//记录已经下载过的版本
        SharedPreferences sharedPreferences = getSharedPreferences("version",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("loadversion", version);
        editor.commit();
    }

    private boolean isVersionLoaded(String version) {
        SharedPreferences sharedPreferences = getSharedPreferences("version",
                Context.MODE_PRIVATE);
        // When nothing has been recorded the default is used, and equals returns false for a null
        // version.
        String type = sharedPreferences.getString("loadversion", "");
        return type.equals(version);
    }

    /**
     * Click listeners cached by item id so rebinding a row reuses the same listener instead of
     * creating a new one.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;

    /**
     * The first item seen for an id is kept: a later item with the same id gets the cached
     * listener, which still opens the earlier item's address.
     */
    private ItemClickListener addItemListener(String userid, AboutItem item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(userid);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mUserInfoListeners.put(userid, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * Opens WebActivity with the item's address and title as the "url" and "title" extras.
     */
    private class ItemClickListener implements View.OnClickListener {

        private AboutItem mItem;

        public ItemClickListener(AboutItem item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("url", mItem.http_address);
            intent.putExtra("title", mItem.title);
            WebActivity.startFrom(About2Activity.this, intent);
        }
    }

    /**
     * Adapter over mDetails; each bound row shows the item title and gets its cached click
     * listener.
     */
    private class Adapter extends BaseAdapter<Holder, AboutItem> {

        public Adapter(Context context, ArrayList<AboutItem> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_about_list, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            AboutItem item = getItem(position);
            holder.tv_name.setText(item.title);
            // Set on every bind so a recycled row view always opens the item now at this position.
            holder.itemView.setOnClickListener(addItemListener(item.id, item));
        }
    }

    private class Holder extends RecyclerView.ViewHolder {

        public TextView tv_name;

        public Holder(View itemView) {
            super(itemView);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }

}
