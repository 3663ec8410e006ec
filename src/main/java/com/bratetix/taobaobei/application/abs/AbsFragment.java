/*
 * Base fragment that splits staged creation across the fragment lifecycle and tracks visibility
 * from setUserVisibleHint. onCreateView runs the content hooks, in which a subclass calls
 * setContentView with a layout id to inflate or with a ready view. onViewCreated then runs the
 * find-view, init-view and listener stages and afterOnCreate. onFirstVisible fires on the first
 * visible hint, onVisible and onInVisible on every hint, and afterOnCreateAndFirstVisible once
 * both the view stages and the first visible hint have happened. Toast and progress helpers
 * forward to the host AbsActivity, so the fragment shares the activity's progress counter.
 */
package com.bratetix.taobaobei.application.abs;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratetix.taobaobei.widget.dialog.AnimateProgressDialog;

import java.lang.reflect.Field;

public abstract class AbsFragment extends Fragment {

    protected static final String TAG = "AbsFragment";

    /**
     * -1 marks that no layout id was set; any other value is inflated in onCreateView.
     */
    private int mLayoutId = -1;
    private View mLayoutView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // onGetBundle is called only when arguments exist, never with null.
        if (bundle != null) {
            onGetBundle(getArguments());
        }
    }

    /**
     * @param bundle 接收Activity传来的Bundle参数
     */
    protected void onGetBundle(Bundle bundle) {
        // 供子类重写
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        beforeSetContentView(savedInstanceState);
        onSetContentView(savedInstanceState);
        // A layout id wins: if setContentView(View) was also called, the inflated layout replaces
        // that view. attachToRoot is false because the fragment manager attaches the returned
        // view.
        if (mLayoutId != -1) {
            mLayoutView = inflater.inflate(mLayoutId, container, false);
        }
        afterSetContentView(savedInstanceState);
        // If neither setContentView was called this returns null: the fragment has no view, and
        // onViewCreated does not run, so none of the later stages run either.
        return mLayoutView;
    }

    //创建界面之前调用
    protected void beforeSetContentView(Bundle savedInstanceState) {
        //供子类重写
    }

    /**
     * 创建界面，可以通过mLayoutId指定内容界面，也可以通过setContentView 设置具体界面
     *
     * @param savedInstanceState
     */
    protected abstract void onSetContentView(Bundle savedInstanceState);

    //创建界面之后调用
    protected void afterSetContentView(Bundle savedInstanceState) {
        //供子类重写
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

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
        isAfterOnCreate = true;
        // Covers a fragment that became visible before its view existed, where the earlier hint
        // already cleared isFirstVisible. It also fires again if the view is created again later.
        if (isAfterOnCreate && !isFirstVisible) {
            afterOnCreateAndFirstVisible();
        }
    }

    //查找控件之前调用
    protected void beforeFindView(Bundle savedInstanceState) {
        //供子类重写
    }

    //查找控件
    protected abstract void onFindView(Bundle savedInstanceState);

    //查找控件之后调用
    protected void afterFindView(Bundle savedInstanceState) {
        //供子类重写
    }

    //初始化控件之前调用
    protected void beforeInitViews(Bundle savedInstanceState) {
        //供子类重写
    }

    //初始化控件
    protected void onInitViews(Bundle savedInstanceState) {
        //供子类重写
    }

    //初始化控件之后调用
    protected void afterInitViews(Bundle savedInstanceState) {
        //供子类重写
    }

    //设置监听之前调用
    protected void beforeSetListener(Bundle savedInstanceState) {
        //供子类重写
    }

    //设置监听
    protected void onSetListener(Bundle savedInstanceState) {
        //供子类重写
    }

    //设置监听之后调用
    protected void afterSetListener(Bundle savedInstanceState) {
        //供子类重写
    }

    //OnCreate方法执行之后调用
    protected abstract void afterOnCreate(Bundle savedInstanceState);

    //==== view可见性逻辑处理start=======
    private boolean isFirstVisible = true;

    /**
     * Called from setUserVisibleHint the first time the fragment becomes visible, before
     * onVisible.
     */
    public void onFirstVisible() {

    }

    public void onVisible() {

    }

    public void onInVisible() {

    }

    private boolean isAfterOnCreate = false;

    public void afterOnCreateAndFirstVisible() {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // On the first visible hint, isFirstVisible is cleared for good, and the combined
            // callback fires here only if the view stages have already run.
            if (isFirstVisible) {
                isFirstVisible = false;
                onFirstVisible();
                if (isAfterOnCreate && !isFirstVisible) {
                    afterOnCreateAndFirstVisible();
                }
            }
            onVisible();
        } else {
            // Every false hint calls this, including one that comes before the first visible hint.
            onInVisible();
        }
    }

    //==== view可见性逻辑处理end

    @Override
    public void onDestroy() {

        clearAllField();
        super.onDestroy();
    }

    /**
     * 遍历Fragment内所有字段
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


    protected void setContentView(int id) {
        // Only records the id; inflation happens in onCreateView, so this must be called before
        // that, for example in onSetContentView.
        mLayoutId = id;
    }

    protected void setContentView(View view) {
        mLayoutView = view;
    }

    protected final <T extends View> T findViewById(@IdRes int id) {
        // Searches mLayoutView, which is set only in onCreateView or setContentView(View), so an
        // earlier call throws NullPointerException.
        return mLayoutView.findViewById(id);
    }

    public void showToastShort(final String msg) {
        // The host must be an AbsActivity. With another host or none, the cast or call fails, the
        // exception is logged and the toast is skipped.
        try {
            ((AbsActivity) getActivity()).showToastShort(msg);
        } catch (Exception e) {
            Log.e(TAG, "showToastShort: ", e);
        }
    }

    public void showToastLong(final String msg) {
        try {
            ((AbsActivity) getActivity()).showToastLong(msg);
        } catch (Exception e) {
            Log.e(TAG, "showToastLong: ", e);
        }
    }

    public void showProgress() {
        try {
            ((AbsActivity) getActivity()).showProgress();
        } catch (Exception e) {
            Log.e(TAG, "showProgress: ", e);
        }
    }


    public AnimateProgressDialog getProgressDialog(String msg) {
        AnimateProgressDialog dialog = null;
        try {
            // Stays null when the host is missing or is not an AbsActivity.
            dialog = ((AbsActivity) getActivity()).getProgressDialog(msg);
        } catch (Exception e) {
            Log.e(TAG, "getProgressDialog: ", e);
        }
        return dialog;
    }

    public void showProgress(String msg) {
        try {
            ((AbsActivity) getActivity()).showProgress(msg);
        } catch (Exception e) {
            Log.e(TAG, "showProgress: ", e);
        }
    }

    public void dismissProgress() {
        // Decrements the host's shared counter, so each showProgress from a fragment needs one
        // matching dismissProgress here or in the activity.
        try {
            ((AbsActivity) getActivity()).dismissProgress();
        } catch (Exception e) {
            Log.e(TAG, "dismissProgress: ", e);
        }
    }
}
