/*
 * Base activity that runs creation as a fixed chain of hooks and gives subclasses and fragments
 * one shared progress dialog and toast helpers. onCreate reads the intent, registers the activity
 * with App, then runs the content, find-view, init-view and listener stages, each wrapped by
 * before and after hooks, and finally afterOnCreate. Subclasses must implement onSetContentView,
 * onFindView and afterOnCreate. A counter keeps the dialog up through nested showProgress and
 * dismissProgress calls until the last matching dismiss. onDestroy unregisters from App and
 * dismisses the dialog.
 */
package com.bratetix.taobaobei.application.abs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.widget.dialog.AnimateProgressDialog;

import java.lang.reflect.Field;

import lib.util.SysUtil;

public abstract class AbsActivity extends AppCompatActivity {

    protected static final String TAG = "AbsActivity";

    /**
     * 无参构造方法
     */
    public AbsActivity() {
        super();
    }

    /**
     * 获取Intent，供子类重写
     *
     * @param intent
     */
    protected void onGetIntent(Intent intent) {
        //供子类重写
    }

    //创建界面之前调用
    protected void beforeSetContentView(Bundle savedInstanceState) {
//        供子类重写
    }

    //创建界面
    protected abstract void onSetContentView(Bundle savedInstanceState);

    //创建界面之后调用
    protected void afterSetContentView(Bundle savedInstanceState) {
//        供子类重写
    }

    //查找控件之前调用
    protected void beforeFindView(Bundle savedInstanceState) {
//        供子类重写
    }

    //查找控件
    protected abstract void onFindView(Bundle savedInstanceState);

    //查找控件之后调用
    protected void afterFindView(Bundle savedInstanceState) {
//        供子类重写
    }

    //初始化控件之前调用
    protected void beforeInitViews(Bundle savedInstanceState) {
//        供子类重写
    }

    //初始化控件方法
    protected void onInitViews(Bundle savedInstanceState) {
//        供子类重写
    }

    //初始化控件之后调用
    protected void afterInitViews(Bundle savedInstanceState) {
//        供子类重写
    }

    //设置监听之前调用
    protected void beforeSetListener(Bundle savedInstanceState) {
//        供子类重写
    }

    //设置监听方法
    protected void onSetListener(Bundle savedInstanceState) {
//        供子类重写
    }

    //设置监听方法之后调用
    protected void afterSetListener(Bundle savedInstanceState) {
//        供子类重写
    }

    //OnCreate方法之后调用
    protected abstract void afterOnCreate(Bundle savedInstanceState);

    /**
     * Number of showProgress calls not yet matched by dismissProgress. Example: show, show,
     * dismiss leaves 1 and the dialog stays; a second dismiss reaches 0 and hides it.
     */
    private long progressCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before every view hook, so whatever a subclass reads from the intent is ready for
        // all later stages.
        onGetIntent(getIntent());//获取传递参数

        // Paired with removeActivity in onDestroy.
        App.getApp().addActivity(this);//将当前Activity加入Activity管理类

        // The stages run strictly in this order, so each can rely on what the earlier ones set up,
        // for example onFindView on the layout set in onSetContentView.
        beforeSetContentView(savedInstanceState);
        onSetContentView(savedInstanceState);
        afterSetContentView(savedInstanceState);

        beforeFindView(savedInstanceState);
        onFindView(savedInstanceState);
        afterFindView(savedInstanceState);

        beforeInitViews(savedInstanceState);
        onInitViews(savedInstanceState);
        afterInitViews(savedInstanceState);

        beforeSetListener(savedInstanceState);
        onSetListener(savedInstanceState);
        afterSetListener(savedInstanceState);

        afterOnCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // Hides the soft keyboard of the focused view before pausing; with no focused view nothing
        // is done.
        View view = getCurrentFocus();
        if (view != null) {
            hideSoftInput(view);
        }
        super.onPause();
    }

    /**
     * 隐藏键盘
     *
     * @param view
     */
    protected void hideSoftInput(View view) {
        SysUtil.hideSoftInput(view);
    }

    @Override
    protected void onDestroy() {
        App.getApp().removeActivity(this);//将当前Activity从Activity管理类移除
        // Swaps the content for an empty layout before the base destroy runs.
        setContentView(R.layout.layout_view_null);
        // A dialog still showing when its activity is destroyed is reported as a leaked window, so
        // it is dismissed here first.
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog.clearAllField();
        }
        clearAllField();
        super.onDestroy();
    }

    /**
     * 遍历Activity内所有字段
     */
    private void clearAllField() {
        Field[] fields = getClass().getDeclaredFields();
        if (fields != null && fields.length > 0) {
            for (Field field : fields) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(this);
                    if (value != null) {
                        if (value instanceof View) {
                            value = null;
                        }
                    }
                } catch (NullPointerException e) {
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (Exception e) {
                }
            }
        }
    }

    public void showToastShort(final String msg) {
        // Posting to the UI thread lets toasts be requested from worker threads; failures are
        // logged, not thrown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    App.getApp().showToastShort(msg);
                } catch (Exception e) {
                    Log.e(TAG, "showToastShort: ", e);
                }
            }
        });
    }

    public void showToastLong(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    App.getApp().showToastLong(msg);
                } catch (Exception e) {
                    Log.e(TAG, "showToastLong: ", e);
                }
            }
        });
    }

    public void showProgress() {
        showProgress(getResources().getString(R.string.Progress_Wait));
    }


    private AnimateProgressDialog mProgressDialog;


    /**
     * Created lazily once and then reused. Each call replaces the message, so with nested
     * showProgress calls the last message is the one shown.
     */
    public AnimateProgressDialog getProgressDialog(String msg) {
        if (mProgressDialog == null) {
            mProgressDialog = new AnimateProgressDialog(this);
        }
        mProgressDialog.setMessage(msg);

        return mProgressDialog;
    }

    public void showProgress(final String msg) {
        // A count pushed negative by extra dismiss calls is reset first. Example: two dismisses
        // with no show give -2; the next show makes it 0, then 1.
        if (progressCount < 0) {
            progressCount = 0;
        }
        progressCount++;
        // The count changes on the calling thread, while the dialog is shown later on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    getProgressDialog(msg).show();
                } catch (Exception e) {
                    Log.e(TAG, "showProgress: ", e);
                }
            }
        });

    }

    public void dismissProgress() {
        progressCount--;
        // Only a call that brings the count to 0 or below posts the dismiss; earlier calls just
        // decrement.
        if (progressCount <= 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "dismissProgress: ", e);
                    }
                }
            });
        }
    }

    public void dismissProgressAll() {
        // Drops every outstanding showProgress at once and hides the dialog whatever the count
        // was.
        progressCount = 0;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "dismissProgressAll: ", e);
                }
            }
        });
    }

}
