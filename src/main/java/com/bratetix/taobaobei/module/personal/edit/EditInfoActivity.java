/*
 * Shows the signed-in user's profile from App.getApp().getUserInfo() and lets each row change one
 * field, through a dialog, a child activity or, for the avatar, a camera or gallery pick that is
 * cropped and then uploaded. Each choice is stored in a pending field, and saveUserInfo posts
 * every non-null pending field. A successful save posts the cached user on EventBus, and
 * onUserInfoChanged redraws the screen from it. A background task loads provinces and cities from
 * the local database into mProvinces and mCitis, and the address dialog cannot open until they are
 * ready. Camera access is routed through EditInfoActivityPermissionsDispatcher.
 */
package com.bratetix.taobaobei.module.personal.edit;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.DIR;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.db.city.CityDao;
import com.bratetix.taobaobei.db.city.CityTable;
import com.bratetix.taobaobei.db.city.ProvinceDao;
import com.bratetix.taobaobei.db.city.ProvinceTable;
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.module.identity.IdentingActivity;
import com.bratetix.taobaobei.module.identity.IdentityActivity;
import com.bratetix.taobaobei.module.identity.PIdentityActivity;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.widget.activity.ImageCropActivity;
import com.bratetix.taobaobei.widget.dialog.DateDialog;
import com.bratetix.taobaobei.widget.dialog.PhotoChooseDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.util.DateUtil;
import lib.util.SysUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The camera flow leaves through EditInfoActivityPermissionsDispatcher and comes back through the
 * permission-annotated methods at the end of the class.
 */
@RuntimePermissions
public class EditInfoActivity extends BaseActivity {

    private LinearLayout avatarLL;
    private LinearLayout coverLL;
    private LinearLayout nickLL;
    private LinearLayout genderLL;
    private LinearLayout summaryLL;
    private LinearLayout birthLL;
    private LinearLayout emotionLL;
    private LinearLayout addressLL;
    private LinearLayout jobLL;
    private LinearLayout recommendLL;
    private LinearLayout idenLL;
    private LinearLayout beibeiLL;
    private ImageView iv_back;
    private ImageView iv_avatar;
    private ImageView iv_cover;
    private TextView tv_nick;
    private TextView tv_bbhao;
    private TextView tv_gender;
    private TextView tv_sign;
    private TextView tv_birth;
    private TextView tv_emotion;
    private TextView tv_address;
    private TextView tv_job;
    private TextView tv_iden;
    private TextView tv_beibei;

    private PhotoChooseDialog mPhotoChooseDialog;
    private GenderDialog mGenderChooseDialog;
    private EmotionDialog mEmotionChooseDialog;
    private DateDialog mDateDialog;
    private CityDialog mCityChooseDialog;
    /**
     * Path the camera is told to write to; set in takeCamera and read when request code 6 returns,
     * so it must hold until that result arrives.
     */
    private String mTakePhoto;
    /**
     * Progress label kept so each upload progress update can put it in front of the percentage.
     */
    private String tip1;
    /**
     * Provinces that have at least one city; null until the background query finishes, which is
     * how showCityChooseDialog knows the data is not ready. Volatile because a pool thread writes
     * it and the main thread reads it.
     */
    private volatile ArrayList<ProvinceTable> mProvinces;
    /**
     * Cities grouped by province, with an entry for every province including those with no cities;
     * written just before mProvinces.
     */
    private HashMap<ProvinceTable, ArrayList<CityTable>> mCitis;
    /**
     * Created lazily by queryCityFromDB and shut down in onDestroy.
     */
    private ExecutorService mExecutorService;
    private TextView tv_recommend;


    /**
     * Reuses the caller's intent and keeps its extras, only retargeting it to this activity; with
     * null a bare intent is made.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, EditInfoActivity.class);
        } else {
            intent.setClass(context, EditInfoActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_editinfo);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        showUserInfo();
        queryCityFromDB();
    }


    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
        iv_cover = (ImageView) findViewById(R.id.iv_cover);
        tv_nick = (TextView) findViewById(R.id.tv_nick);
        tv_bbhao = (TextView) findViewById(R.id.tv_bbhao);
        tv_gender = (TextView) findViewById(R.id.tv_gender);
        tv_sign = (TextView) findViewById(R.id.tv_sign);
        tv_birth = (TextView) findViewById(R.id.tv_birth);
        tv_emotion = (TextView) findViewById(R.id.tv_emotion);
        tv_address = (TextView) findViewById(R.id.tv_address);
        tv_job = (TextView) findViewById(R.id.tv_job);
        tv_beibei = (TextView) findViewById(R.id.tv_beibei);
        tv_iden = (TextView) findViewById(R.id.tv_iden);

        avatarLL = (LinearLayout) findViewById(R.id.avatarLL);
        coverLL = (LinearLayout) findViewById(R.id.coverLL);
        birthLL = (LinearLayout) findViewById(R.id.birthLL);
        nickLL = (LinearLayout) findViewById(R.id.nickLL);
        genderLL = (LinearLayout) findViewById(R.id.genderLL);
        summaryLL = (LinearLayout) findViewById(R.id.summaryLL);
        idenLL = (LinearLayout) findViewById(R.id.idenLL);
        beibeiLL = (LinearLayout) findViewById(R.id.beibeiLL);
        emotionLL = (LinearLayout) findViewById(R.id.emotionLL);
        addressLL = (LinearLayout) findViewById(R.id.addressLL);
        jobLL = (LinearLayout) findViewById(R.id.jobLL);
        recommendLL = (LinearLayout) findViewById(R.id.recommendLL);
        tv_recommend = (TextView) findViewById(R.id.tv_recommend);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        avatarLL.setOnClickListener(this);
        coverLL.setOnClickListener(this);
        birthLL.setOnClickListener(this);
        nickLL.setOnClickListener(this);
        genderLL.setOnClickListener(this);
        summaryLL.setOnClickListener(this);
        idenLL.setOnClickListener(this);
        beibeiLL.setOnClickListener(this);
        emotionLL.setOnClickListener(this);
        addressLL.setOnClickListener(this);
        jobLL.setOnClickListener(this);
        recommendLL.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.avatarLL:
                showPhotoChooseDialog();
                break;
            case R.id.coverLL:
                EditLiveCoverActivity.startFrom(this, null);
                break;
            case R.id.nickLL:
                EditNickActivity.startFromResult(this, null);
                break;
            case R.id.genderLL:
                showGenderChooseDialog();
                break;
            case R.id.summaryLL:
                EditSummaryActivity.startFromResult(this, null);
                break;
            case R.id.idenLL:
                // Users who are verified or pending see the status screen; everyone else starts
                // identity verification.
                if (App.getApp().getUserInfo().isVerified() || App.getApp().getUserInfo().isVerifing()) {
                    IdentingActivity.startFrom(this, null);
                } else {
                    IdentityActivity.startFrom(this, null);
                }
                break;
            case R.id.beibeiLL:
                // The second verification requires the first to be done; if it is already pending
                // or done the click does nothing.
                if (App.getApp().getUserInfo().isVerified()) {
                    if (!App.getApp().getUserInfo().isPVerifing() && !App.getApp().getUserInfo().isPVerified()) {
                        PIdentityActivity.startFrom(this, null);
                    }
                } else {
                    showToastShort(getResources().getString(R.string.Edit_tip_2));
                }
                break;
            case R.id.recommendLL:
                // A referrer can be set only once: when tuijianren is non-empty the row does
                // nothing.
                if(TextUtils.isEmpty(App.getApp().getUserInfo().tuijianren)){
                    EditRecommendActivity.startFrom(this, null);
                }


                break;
            case R.id.birthLL:
                showDateDialog();
                break;
            case R.id.emotionLL:
                showEmotionChooseDialog();
                break;
            case R.id.addressLL:
                showCityChooseDialog();
                break;
            case R.id.jobLL:
                EditJobActivity.startFromResult(this, null);
                break;
        }
    }


    @Override
    protected void onDestroy() {
        // shutdown stops new tasks and shutdownNow also tries to interrupt a city query still
        // running, so the pool does not outlive the activity.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChanged(UserInfo userInfo) {
        showUserInfo();
    }

    /**
     * Reads everything from the App-wide cached user, so it shows whatever the last save or fetch
     * stored there.
     */
    private void showUserInfo() {
        UserInfo info = App.getApp().getUserInfo();
        ImageUtil.showUrl(this, iv_avatar, 100, 100, NetConfig.getImageUrl(info.avatar));
        String coverurl = info.live_banner;
        // With no cover URL the image is hidden but keeps its space, because INVISIBLE views still
        // take part in layout.
        if (TextUtils.isEmpty(coverurl)) {
            iv_cover.setVisibility(View.INVISIBLE);
        } else {
            iv_cover.setVisibility(View.VISIBLE);
            ImageUtil.showUrl(this, iv_cover, 100, 100, NetConfig.getImageUrl(coverurl));
        }
        tv_nick.setText(info.nickname);
        tv_bbhao.setText(info.userid);
        // Only the string "1" selects Edit_txt_16; any other value, null included, shows
        // Edit_txt_17.
        if ("1".equals(info.gender)) {
            tv_gender.setText(getResources().getString(R.string.Edit_txt_16));
        } else {
            tv_gender.setText(getResources().getString(R.string.Edit_txt_17));
        }

        if (TextUtils.isEmpty(info.summary)) {
            tv_sign.setText("");
        } else {
            tv_sign.setText(info.summary);
        }

        if (TextUtils.isEmpty(info.age)) {
            tv_birth.setText("");
        } else {
            // Joins the age, the Edit_txt_18 text and the constellation into one string.
            tv_birth.setText(info.age + getResources().getString(R.string.Edit_txt_18) + info.getConstellation());
        }
        tv_emotion.setText(info.emotion);

        // Both parts are needed; a province without a city shows an empty address.
        if (TextUtils.isEmpty(info.hometown_province) || TextUtils.isEmpty(info.hometown_city)) {
            tv_address.setText("");
        } else {
            tv_address.setText(info.hometown_province + " " + info.hometown_city);
        }

        if (TextUtils.isEmpty(info.job)) {
            tv_job.setText("");
        } else {
            tv_job.setText(info.job);
        }

        tv_iden.setText(info.getVerify_Txt(getResources()));

        tv_beibei.setText(info.getPverify_Txt(getResources()));

        tv_recommend.setText(info.tuijianren);
    }

    /**
     * Each call submits a fresh pool task, and afterOnCreate is its only caller, so the tables are
     * read once per activity instance.
     */
    private void queryCityFromDB() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                ProvinceDao provinceDao = App.getApp().getAppDB().getProvinceDao();
                CityDao cityDao = App.getApp().getAppDB().getCityDao();
                ArrayList<ProvinceTable> provinceTables = (ArrayList<ProvinceTable>) provinceDao.findAllProvince();
                ArrayList<CityTable> cityTables = (ArrayList<CityTable>) cityDao.findAllCity();
                // An empty province table leaves mProvinces null, so the address row never opens.
                if (provinceTables == null || provinceTables.size() == 0) {
                    return;
                }
                // Built aside and published whole, so the dialog never gets a half-filled list.
                ArrayList<ProvinceTable> provinces = new ArrayList<>();
                HashMap<ProvinceTable, ArrayList<CityTable>> citis = new HashMap<>();
                // For each province, scans the remaining cities and keeps those whose province_id
                // equals the province id, then removes them from cityTables so later provinces
                // scan a shorter list. With provinces 1 and 2 and cities A(1), B(2), C(1),
                // province 1 takes A and C and province 2 then scans only B.
                for (ProvinceTable province : provinceTables) {
                    boolean valid = false;
                    ArrayList<CityTable> citys = new ArrayList<>();
                    for (CityTable city : cityTables) {
                        try {
                            long provinceid = city.province_id;
                            if (provinceid == province.id) {
                                citys.add(city);
                                valid = true;
                            }
                        } catch (Exception e) {

                        }
                    }
                    citis.put(province, citys);
                    cityTables.removeAll(citys);
                    // A province with no cities still gets an empty map entry but is left out of
                    // the list the dialog shows.
                    if (valid) {
                        provinces.add(province);
                    }
                }
                // mCitis is written before the volatile mProvinces, so once the main thread sees
                // mProvinces as non-null it also sees the filled map.
                mCitis = citis;
                mProvinces = provinces;
            }
        });
    }

    /**
     * Pending values for saveUserInfo; they are never cleared after a save, so each later save
     * sends them again along with the newest change.
     */
    private String nickname;
    private String summary;
    private String gender;
    private String birthday;
    private String job;
    private String emotion;
    private String city;
    private String province;
    private String recommend;

    private void saveUserInfo() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        // Pairs of server field name and pending value; only non-null values are added, so a first
        // gender change sends just gender.
        String[][] fields = {{"nickname", nickname}, {"gender", gender}, {"summary", summary}, {"birthday", birthday},
                {"emotion", emotion}, {"job", job}, {"hometown_province", province}, {"hometown_city", city}};
        for (String[] field : fields) {
            if (field[1] != null) {
                params.add(field[0], field[1]);
            }
        }
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/users_save?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    User responseResult = gson.fromJson(string, User.class);
                    if (responseResult.getApi_code().equals("200")) {
                        //更新本地缓存和界面
                        if (saveUserInfo(responseResult)) {
                            EventBus.getDefault().post(App.getApp().getUserInfo());
                        }
                    } else {
                        // Codes other than "200" show the text from getApi_msg, with Edit_tip_3
                        // passed in.
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Edit_tip_3)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
        recommend="";
    }


    /**
     * The dialog is built once, and mProvinces and mCitis are handed to it at that moment. Until
     * the background query has stored them, a click opens nothing.
     */
    private void showCityChooseDialog() {
        if (mProvinces == null) {
            return;
        }
        if (mCityChooseDialog == null) {
            mCityChooseDialog = new CityDialog(this);
            mCityChooseDialog.setCitys(mProvinces, mCitis);
            mCityChooseDialog.setListener(new CityDialog.Listener() {
                @Override
                public void onSelected(ProvinceTable provincet, CityTable cityt) {
                    // Sends the provinceid and cityid fields of the chosen rows as
                    // hometown_province and hometown_city.
                    province = provincet.provinceid;
                    city = cityt.cityid;
                    saveUserInfo();
                }
            });
        }
        mCityChooseDialog.show();

    }

    private void showGenderChooseDialog() {
        // Built once and reused; the listener stores the chosen id in gender and saves at once.
        if (mGenderChooseDialog == null) {
            mGenderChooseDialog = new GenderDialog(this);
            mGenderChooseDialog.setListener(new GenderDialog.Listener() {
                @Override
                public void onSelected(String genderid) {
                    gender = genderid;
                    saveUserInfo();
                }
            });
        }
        mGenderChooseDialog.show();
    }

    private void showEmotionChooseDialog() {
        // Same lazy pattern as the gender dialog: the chosen status goes into emotion and is saved
        // at once.
        if (mEmotionChooseDialog == null) {
            mEmotionChooseDialog = new EmotionDialog(this);
            mEmotionChooseDialog.setListener(new EmotionDialog.Listener() {
                @Override
                public void onSelected(String status) {
                    emotion = status;
                    saveUserInfo();
                }
            });
        }
        mEmotionChooseDialog.show();
    }

    private void showDateDialog() {
        // The text form of the chosen date goes into birthday for the save.
        if (mDateDialog == null) {
            mDateDialog = new DateDialog(this);
            mDateDialog.setListener(new DateDialog.Listener() {
                @Override
                public void onConfirm(long timel, String time) {
                    birthday = time;
                    saveUserInfo();
                }
            });
        }
        mDateDialog.show();
    }


    private void showPhotoChooseDialog() {
        // The camera goes through the permission dispatcher, which calls takeCamera only once
        // permission is granted; the gallery is opened directly.
        if (mPhotoChooseDialog == null) {
            mPhotoChooseDialog = new PhotoChooseDialog(this);
            mPhotoChooseDialog.setListener(new PhotoChooseDialog.Listener() {
                @Override
                public void onSelectedCamera() {
                    EditInfoActivityPermissionsDispatcher.takeCameraWithPermissionCheck(EditInfoActivity.this);
                }

                @Override
                public void onSelectedDCIM() {
                    choosePic();
                }
            });
        }
        mPhotoChooseDialog.show();
    }

    /**
     * 上传头像
     */
    private void upLoadAvatar(String path) {
        // An empty or null path, such as a crop result without picpath, uploads nothing.
        if (!TextUtils.isEmpty(path)) {
            tip1 = getResources().getString(R.string.Edit_tip_5);
            showProgress(tip1);
            HttpUtils.RequestParam params = new HttpUtils.RequestParam();
            params.add("avatar", new File(path));
            // The avatar request carries the cached token alongside the file.
            params.add("token", App.getApp().getUserInfo().token);
            HttpUtils.getInstance().post(NetConfig.HOST + "w1/avatar?", params, new HttpListener() {
                @Override
                public void onException(Throwable e) {
                    super.onException(e);
                    dismissProgressAll();
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onRequestProgress(long progress, long total, boolean done) {
                    // The percentage is a float string cut to five characters, not rounded: 1 of 3
                    // bytes gives "33.33". Each update replaces the progress text with tip1
                    // followed by that value.
                    float per = (float) progress / (float) total * 100;
                    String pers = String.valueOf(per);
                    if (pers.length() > 5) {
                        pers = pers.substring(0, 5);
                    }
                    showProgress(tip1 + " " + pers + "%");
                }

                @Override
                public void onHttpSuccess(String string) {
                    // The progress dialog is dismissed before parsing, so it closes on success, on
                    // an error code and on a parse failure alike.
                    dismissProgressAll();
                    try {
                        Gson gson = new Gson();
                        ResponseResult responseResult = gson.fromJson(string, ResponseResult.class);
                        if (responseResult.getApi_code().equals("200")) {
                            showToastShort(getResources().getString(R.string.Edit_tip_6));
                            // After a successful upload the user is fetched again with
                            // getSelfUserInfo; this reply is used only for its status.
                            getSelfUserInfo();
                        } else {
                            showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Edit_tip_7)));
                        }
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                }
            });

        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 7) {
                nickname = data.getStringExtra("nickname");
                saveUserInfo();
            } else if (requestCode == 9) {
                job = data.getStringExtra("job");
                saveUserInfo();
            } else if (requestCode == 8) {
                summary = data.getStringExtra("summary");
                saveUserInfo();
            } else if (requestCode == 6) {// 相机
                // The returned data is not read here; the file named in takeCamera is what gets
                // cropped.
                cropImage(mTakePhoto);//进行图片的裁剪操作
            } else if (requestCode == 5) {// 选择的本地照片
                // Gallery picks come back as a Uri, which SysUtil turns into a file path.
                String picPath = SysUtil.getRealpathFromUri(this, data.getData());
                cropImage(picPath);
            } else if (requestCode == 11) {// 裁剪图片成功之后执行的操作
                // The crop screen returns its output path under picpath, and that file is
                // uploaded.
                String cropedpath = data.getStringExtra("picpath");
                upLoadAvatar(cropedpath);
            }
        }
    }

    /**
     * Both avatar sources meet here; type 0 is passed to ImageCropActivity and its result returns
     * under code 11.
     */
    private void cropImage(String path) {
        Intent intent = new Intent(this, ImageCropActivity.class);
        intent.putExtra("picpath", path);
        intent.putExtra("type", 0);
        startActivityForResult(intent, 11);
    }

    private void choosePic() {
        SysUtil.choosePhoto(this, 5);
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    public void takeCamera() {
        // Naming the file by the current millisecond gives each shot its own file under DIR.TEMP.
        mTakePhoto = DIR.TEMP + DateUtil.getCurrentMS() + ".jpg";
        SysUtil.startCamera(this, new File(mTakePhoto), 6);
    }

    @OnShowRationale(Manifest.permission.CAMERA)
    public void showCameraPermissionTip(final PermissionRequest request) {
        request.proceed();
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    public void onCameraPermissionRefuse() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA)
    public void onCameraPermissionNeverAsk() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EditInfoActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

}
