/*
 * Base dialog that runs the same staged creation hooks as the activity base and adds helpers to
 * size and place its window. Each constructor casts the context to Activity and keeps it for
 * getActivity, so the context must be an Activity. initWindow sets gravity, a transparent
 * background, outside-touch cancelling, and a width and height as fractions of the display. It
 * works on the window the Dialog constructor creates, so it can run before show.
 */
package com.bratetix.taobaobei.application.abs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bratetix.taobaobei.R;

import java.lang.reflect.Field;

import lib.util.DisplayUtil;

public abstract class AbsDialog extends Dialog {

    /**
     * Activity
     */
    private Activity mActivity;

    public AbsDialog(@NonNull Context context) {
        // Without a theme argument the CommonDialog style is used.
        super(context, R.style.CommonDialog);
        // A context that is not an Activity makes this cast throw ClassCastException.
        mActivity = (Activity) context;
    }

    public AbsDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        mActivity = (Activity) context;
    }

    protected AbsDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mActivity = (Activity) context;
    }

    /**
     * 获取Activity
     *
     * @return
     */
    public Activity getActivity() {
        // The same object that was passed as context to the constructor.
        return mActivity;
    }

    /**
     * 初始化Dialog的Window样式
     */
    public void initWindow(float widthscale, float heightscale, int gravity){
        // Outside touches cancel the dialog by default.
        initWindow(widthscale,heightscale,gravity,true);
    }

    /**
     * 初始化Dialog的Window样式
     */
    public void initWindow(float widthscale, float heightscale){
        // Centered, and outside touches cancel.
        initWindow(widthscale,heightscale, Gravity.CENTER,true);
    }

    /**
     * 初始化Dialog的Window样式
     * @param widthscale 宽度所占比例
     * @param heightscale 高度所占比例
     */
    public void initWindow(float widthscale, float heightscale, int gravity,boolean outcancel) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Gravity 0 means no gravity, so CENTER is used instead.
        if(gravity==0){
            window.setGravity(Gravity.CENTER);
        }else{
            window.setGravity(gravity);
        }
        window.setBackgroundDrawableResource(R.drawable.shape_transparent);
        setCanceledOnTouchOutside(outcancel);// 点击外部可取消

        // A scale of 0 or less leaves lp.width as the window already had it. Example: widthPixels
        // 1080 and scale 0.8 give 864; the int cast truncates, so 0.75 of 1081 gives 810.
        if (widthscale > 0) {
            DisplayMetrics dm = DisplayUtil.getDisplayMetrics(getContext());
            int width = dm.widthPixels;
            lp.width = (int) (width * widthscale);
        }
        // Same rule for height: heightPixels 1920 and scale 0.5 give 960.
        if (heightscale > 0) {
            DisplayMetrics dm = DisplayUtil.getDisplayMetrics(getContext());
            int height = dm.heightPixels;
            lp.height = (int) (height * heightscale);
        }

        // Applies the changed width and height to the window.
        window.setAttributes(lp);
    }

    /**
     * 设置Dialog对齐显示位置
     * @param gravity
     */
    public void setGravity(int gravity) {
        // Changes only the placement, with the same 0-to-CENTER rule as initWindow; the size is
        // left as it is.
        Window window = getWindow();
        if(gravity==0){
            window.setGravity(Gravity.CENTER);
        }else{
            window.setGravity(gravity);
        }
    }


    /**
     * 设置Dialog窗口动画
     * @param id
     */
    public void setAnimate(@StyleRes int id) {
        Window window = getWindow();
        // Takes a style resource that holds the window's enter and exit animations.
        window.setWindowAnimations(id);
    }

    /**
     * 执行onCreate方法
     *
     * @param savedInstanceState 绑定的信息
     * @see #beforeSetContentView(Bundle) 设置布局之前
     * @see #onSetContentView(Bundle) 设置布局
     * @see #afterSetContentView(Bundle) 设置布局之后
     * @see #beforeFindView(Bundle) 查找控件之前
     * @see #onFindView(Bundle) 查找控件
     * @see #afterFindView(Bundle) 查找控件之后
     * @see #beforeInitViews(Bundle) 初始化控件之前
     * @see #onInitViews(Bundle) 初始化控件
     * @see #afterInitViews(Bundle) 初始化控件之后
     * @see #beforeSetListener(Bundle) 设置监听之前
     * @see #onSetListener(Bundle) 设置监听
     * @see #afterSetListener(Bundle) 设置监听之后
     * @see #afterOnCreate(Bundle) OnCreate方法之后调用
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Dialog.onCreate runs when the dialog is first shown or created, not in the constructor,
        // so the hooks below see fields a subclass set in its constructor.
        super.onCreate(savedInstanceState);

        // The stages run in this order, so onFindView can rely on the layout set in
        // onSetContentView, and listeners can rely on the views found earlier.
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

    //创建界面之前调用
    protected void beforeSetContentView(Bundle savedInstanceState) {
        //供子类重写
    }

    //创建界面
    protected abstract void onSetContentView(Bundle savedInstanceState);

    //创建界面之后调用
    protected void afterSetContentView(Bundle savedInstanceState) {
        //供子类重写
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

    public void clearAllField() {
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
}
