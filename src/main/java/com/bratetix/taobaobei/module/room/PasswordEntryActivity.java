/*
 * Shows a numeric keypad that either sends the typed password to the server to look up a room, or
 * checks it against a password given by the caller. startFrom opens it in request mode.
 * startFromForResult opens it in verify mode and gets RESULT_OK or RESULT_CANCELED back. Digits
 * collect in inputPassword up to passwordlen, refreshNumber copies them into the slot views, and
 * ok() acts on the mode. The background image is decoded on a worker thread and delivered to the
 * main thread through EventBus. bitmapData is guarded by the activity's lock; it lets onDestroy
 * recycle the image and tells a late decode to throw its result away.
 */
package com.bratetix.taobaobei.module.room;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.util.HttpUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.util.BitmapUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordEntryActivity extends BaseActivity {

    /**
     * Opens the page in request mode with no expected password, so the entry length stays at its
     * default of four.
     */
    public static void startFrom(Context context) {
        Intent intent = new Intent(context, PasswordEntryActivity.class);
        intent.putExtra("mode", MODE_REQUEST);
        context.startActivity(intent);
    }

    /**
     * Opens the page in verify mode. The expected password's length sets the number of slots, and
     * the caller gets the result under request code 16.
     */
    public static void startFromForResult(Activity context, String pwd) {
        Intent intent = new Intent(context, PasswordEntryActivity.class);
        intent.putExtra("mode", MODE_VERIFY);
        intent.putExtra("password", pwd);
        context.startActivityForResult(intent, 16);
    }

    public static final int MODE_REQUEST = 0;
    public static final int MODE_VERIFY = 1;


    private ImageView iv_close;
    private ImageView iv_bg;

    private TextView tv_p_1;
    private TextView tv_p_2;
    private TextView tv_p_3;
    private TextView tv_p_4;
    private TextView tv_p_5;
    private TextView tv_p_6;

    private View v_p_1;
    private View v_p_2;
    private View v_p_3;
    private View v_p_4;
    private View v_p_5;

    private TextView tv_0;
    private TextView tv_1;
    private TextView tv_2;
    private TextView tv_3;
    private TextView tv_4;
    private TextView tv_5;
    private TextView tv_6;
    private TextView tv_7;
    private TextView tv_8;
    private TextView tv_9;
    private TextView tv_ok;
    private ImageView iv_ok;
    private RelativeLayout backRL;

    /**
     * Chosen by the "mode" extra in onGetIntent, which falls back to MODE_REQUEST when the extra
     * is absent.
     */
    private int mode = MODE_VERIFY;
    /**
     * Null or empty in request mode. In verify mode it both sets passwordlen and is the value
     * verify() compares against.
     */
    private String expectedPassword;

    /**
     * Stays null until the first digit or a clear. addNumber, refreshNumber and ok each handle the
     * null case.
     */
    private String inputPassword;

    /**
     * Changed only in onGetIntent; onInitViews shows one slot for each digit.
     */
    private int passwordlen = 4;// 密码长度

    /**
     * Set only after a successful verify, so onDestroy does not overwrite RESULT_OK with
     * RESULT_CANCELED.
     */
    private boolean verifyed = false;
    /**
     * Shared with the decode task under the activity's lock. onDestroy sets it to null, which the
     * task reads as the page having gone.
     */
    private PwdBgBitmapData bitmapData;

    private ExecutorService mExecutorService;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_passwordentry);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // The default here is MODE_REQUEST, unlike the field initialiser, so an intent without
        // "mode" submits to the server.
        mode = intent.getIntExtra("mode", MODE_REQUEST);

        expectedPassword = intent.getStringExtra("password");
        // Example: an expected password of "123456" gives six slots; without a password the length
        // stays four.
        if (!TextUtils.isEmpty(expectedPassword)) {
            passwordlen = expectedPassword.length();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, so the subscription is in place before anything
        // super.onCreate triggers.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Starts the background decode; the image appears later through onLoadBitmap.
        loadBitmap();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_close = findViewById(R.id.iv_close);
        iv_bg = findViewById(R.id.iv_bg);

        //密码
        tv_p_1 = findViewById(R.id.tv_p_1);
        tv_p_2 = findViewById(R.id.tv_p_2);
        tv_p_3 = findViewById(R.id.tv_p_3);
        tv_p_4 = findViewById(R.id.tv_p_4);
        tv_p_5 = findViewById(R.id.tv_p_5);
        tv_p_6 = findViewById(R.id.tv_p_6);

        //密码位底部
        v_p_1 = findViewById(R.id.v_p_1);
        v_p_2 = findViewById(R.id.v_p_2);
        v_p_3 = findViewById(R.id.v_p_3);
        v_p_4 = findViewById(R.id.v_p_4);
        v_p_5 = findViewById(R.id.v_p_5);

        //软键盘
        tv_0 = findViewById(R.id.tv_0);
        tv_1 = findViewById(R.id.tv_1);
        tv_2 = findViewById(R.id.tv_2);
        tv_3 = findViewById(R.id.tv_3);
        tv_4 = findViewById(R.id.tv_4);
        tv_5 = findViewById(R.id.tv_5);
        tv_6 = findViewById(R.id.tv_6);
        tv_7 = findViewById(R.id.tv_7);
        tv_8 = findViewById(R.id.tv_8);
        tv_9 = findViewById(R.id.tv_9);
        tv_ok = findViewById(R.id.tv_ok);
        iv_ok = findViewById(R.id.iv_ok);
        backRL = findViewById(R.id.backRL);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Shows the first passwordlen slots and hides the rest. With the default length of four,
        // slots 1 to 4 and their underline views are visible and slots 5 and 6 are gone. The sixth
        // slot has only a text view to toggle.
        for (int i = 0; i < 6; i++) {
            if (i < passwordlen) {
                if (i == 0) {
                    tv_p_1.setVisibility(View.VISIBLE);
                    v_p_1.setVisibility(View.VISIBLE);
                } else if (i == 1) {
                    tv_p_2.setVisibility(View.VISIBLE);
                    v_p_2.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    tv_p_3.setVisibility(View.VISIBLE);
                    v_p_3.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    tv_p_4.setVisibility(View.VISIBLE);
                    v_p_4.setVisibility(View.VISIBLE);
                } else if (i == 4) {
                    tv_p_5.setVisibility(View.VISIBLE);
                    v_p_5.setVisibility(View.VISIBLE);
                } else if (i == 5) {
                    tv_p_6.setVisibility(View.VISIBLE);
                }
            } else {
                if (i == 0) {
                    tv_p_1.setVisibility(View.GONE);
                    v_p_1.setVisibility(View.GONE);
                } else if (i == 1) {
                    tv_p_2.setVisibility(View.GONE);
                    v_p_2.setVisibility(View.GONE);
                } else if (i == 2) {
                    tv_p_3.setVisibility(View.GONE);
                    v_p_3.setVisibility(View.GONE);
                } else if (i == 3) {
                    tv_p_4.setVisibility(View.GONE);
                    v_p_4.setVisibility(View.GONE);
                } else if (i == 4) {
                    tv_p_5.setVisibility(View.GONE);
                    v_p_5.setVisibility(View.GONE);
                } else if (i == 5) {
                    tv_p_6.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_close.setOnClickListener(this);
        tv_0.setOnClickListener(this);
        tv_1.setOnClickListener(this);
        tv_2.setOnClickListener(this);
        tv_3.setOnClickListener(this);
        tv_4.setOnClickListener(this);
        tv_5.setOnClickListener(this);
        tv_6.setOnClickListener(this);
        tv_7.setOnClickListener(this);
        tv_8.setOnClickListener(this);
        tv_9.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
        iv_ok.setOnClickListener(this);
        backRL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // After the base handling, each digit key appends its digit and backRL clears the entry.
        // iv_close closes the page; in verify mode onDestroy then reports RESULT_CANCELED.
        super.onClick(v);
        switch (v.getId()) {
            // The text form and the icon form of the confirm key both submit.
            case R.id.tv_ok:
            case R.id.iv_ok:
                ok();
                break;
            case R.id.tv_0:
                addNumber("0");
                break;
            case R.id.tv_1:
                addNumber("1");
                break;
            case R.id.tv_2:
                addNumber("2");
                break;
            case R.id.tv_3:
                addNumber("3");
                break;
            case R.id.tv_4:
                addNumber("4");
                break;
            case R.id.tv_5:
                addNumber("5");
                break;
            case R.id.tv_6:
                addNumber("6");
                break;
            case R.id.tv_7:
                addNumber("7");
                break;
            case R.id.tv_8:
                addNumber("8");
                break;
            case R.id.tv_9:
                addNumber("9");
                break;
            case R.id.backRL:
                deleteNumber();
                break;
            case R.id.iv_close:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Creates the executor and the holder lazily, then decodes on a worker thread. The holder is
     * captured in data so the task can later tell whether it is still the current one.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        if (bitmapData == null) {
            bitmapData = new PwdBgBitmapData();
        }
        final PwdBgBitmapData data = bitmapData;
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                int resid = R.drawable.passwardentrybg;
                Bitmap bitmap = data.bitmap;
                // A bitmap that is still live is reused and posted again without a second decode.
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapUtil.resToBitmap(getResources(), resid);
                    // The check and the store happen under the same lock that onDestroy takes. A
                    // bitmap decoded after the page is destroyed is therefore recycled here
                    // instead of being left in a holder that nothing will clean up.
                    synchronized (PasswordEntryActivity.this) {
                        if (bitmapData != data) {
                            // The page was destroyed during the decode, so the bitmap is not kept.
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            return;
                        }
                        data.bitmap = bitmap;
                    }
                }
                // Posted from the worker thread; the MAIN thread mode on onLoadBitmap moves
                // delivery to the UI thread.
                EventBus.getDefault().post(data);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(PwdBgBitmapData data) {
        if (data != null) {
            Bitmap bitmap = data.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_bg.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * 添加数字
     */
    private void addNumber(String number) {
        // Digits beyond passwordlen are ignored: with length 4 and "1234" already typed, pressing
        // 5 changes nothing.
        if (inputPassword == null) {
            inputPassword = "";
        }
        int len = inputPassword.length();
        if (len < passwordlen) {
            inputPassword += number;
            refreshNumber();
        }

    }

    /**
     * 删除数字
     */
    private void deleteNumber() {
        // Clears the whole entry rather than the last digit, so backRL empties every slot.
        inputPassword = "";
        refreshNumber();
    }

    /**
     * 刷新数字
     */
    private void refreshNumber() {
        if (inputPassword == null) {
            inputPassword = "";
        }
        int len = inputPassword.length();
        // Blanks the unused slots from len up to passwordlen, then writes one character into each
        // filled slot. For input "12" with length 4, slots 3 and 4 are cleared and slots 1 and 2
        // show 1 and 2.
        for (int i = len; i < passwordlen; i++) {
            if (i == 0) {
                tv_p_1.setText("");
            } else if (i == 1) {
                tv_p_2.setText("");
            } else if (i == 2) {
                tv_p_3.setText("");
            } else if (i == 3) {
                tv_p_4.setText("");
            } else if (i == 4) {
                tv_p_5.setText("");
            } else if (i == 5) {
                tv_p_6.setText("");
            }
        }
        for (int i = 0; i < len; i++) {
            if (i == 0) {
                tv_p_1.setText(String.valueOf(inputPassword.charAt(i)));
            } else if (i == 1) {
                tv_p_2.setText(String.valueOf(inputPassword.charAt(i)));
            } else if (i == 2) {
                tv_p_3.setText(String.valueOf(inputPassword.charAt(i)));
            } else if (i == 3) {
                tv_p_4.setText(String.valueOf(inputPassword.charAt(i)));
            } else if (i == 4) {
                tv_p_5.setText(String.valueOf(inputPassword.charAt(i)));
            } else if (i == 5) {
                tv_p_6.setText(String.valueOf(inputPassword.charAt(i)));
            }
        }
    }

    private void ok() {
        // An empty or partial entry gets the same hint. Submission needs exactly passwordlen
        // digits, since addNumber never allows more.
        if (inputPassword == null) {
            showToastShort(getResources().getString(R.string.ROOM_tip_7));
            return;
        }
        int len = inputPassword.length();
        if (len < passwordlen) {
            showToastShort(getResources().getString(R.string.ROOM_tip_7));
            return;
        }
        // Request mode asks the server and keeps the page open until the reply. Verify mode
        // answers the caller at once.
        if (mode == MODE_REQUEST) {
            request();
        } else if (mode == MODE_VERIFY) {
            if (verify()) {
                verifyed = true;
                // RESULT_OK goes to the activity that called startFromForResult, under request
                // code 16.
                setResult(RESULT_OK);
                finish();
            } else {
                showToastShort(getResources().getString(R.string.ROOM_tip_8));
                return;
            }
        }
    }

    /**
     * 向服务器提交输入的密码，获取房间号
     */
    private void request() {
        // Sends the typed password and the user's token as a get_roomnumber action.
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.action("get_roomnumber");
        params.add("pwd", inputPassword);
        params.add("token", App.getApp().getUserInfo().token);
        HttpUtils.getInstance().get(NetConfig.HOST + "iumobile/apis/index.php?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                super.onException(e);
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                super.onHttpSuccess(string);
                try {
                    JSONObject object = new JSONObject(string);
                    String roomnumber = object.optString("roomnumber");
                    // An empty or "0" room number means no room matched the password. The page
                    // stays open so the user can try again.
                    if (TextUtils.isEmpty(roomnumber) || "0".equals(roomnumber)) {
                        showToastShort(getResources().getString(R.string.ROOM_tip_9));
                        return;
                    }
                    // 跳转到观看直播页面，roomnumber 是房间号
                    Intent intent = new Intent(PasswordEntryActivity.this, WatchLiveActivity.class);
                    intent.putExtra("roomnumber", roomnumber);
                    // Tells the watch page that the room was reached through password entry.
                    intent.putExtra("pwdentry",true);
                    startActivity(intent);
                    finish();
                } catch (JSONException e) {
                    // Malformed JSON only shows a hint; the entry stays as typed.
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    private boolean verify() {
        // A missing expected password never matches, and a null input fails equals.
        return expectedPassword != null && expectedPassword.equals(inputPassword);
    }

    @Override
    protected void onDestroy() {
        // A verify page closed in any way other than a successful match reports RESULT_CANCELED.
        if (mode == MODE_VERIFY && !verifyed) {
            setResult(RESULT_CANCELED);
        }
        // shutdown stops new tasks and shutdownNow interrupts a running one. A decode that still
        // finishes is caught by the lock check in loadBitmap.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Uses the same lock as the decode task, and recycles the stored bitmap and nulls
        // bitmapData together. The task has either stored its bitmap first, so it is recycled
        // here, or it sees the change and recycles its own.
        synchronized (this) {
            if (bitmapData != null) {
                Bitmap bitmap = bitmapData.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmapData = null;
            }
        }
        // Unregistering stops delivery of any post the worker makes after this point.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
