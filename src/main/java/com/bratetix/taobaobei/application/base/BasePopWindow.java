package com.bratetix.taobaobei.application.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import lib.util.DisplayUtil;

/**
 * A popup with the app's hook sequence. The constructor runs onSetAttr (size and behaviour);
 * the content is built on the first show (onSetContentView, onFindView, initViews,
 * onSetListener, afterOnCreate), so data handed over between construction and showing is
 * there when the views are filled. It is focusable and a touch outside closes it.
 */
public abstract class BasePopWindow extends PopupWindow implements View.OnClickListener {

    private final Context mContext;
    private boolean mCreated;

    public BasePopWindow(Context context) {
        super(context);
        mContext = context;
        super.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        super.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        onSetAttr();
    }

    public Context getContext() {
        return mContext;
    }

    public PopupWindow getPopupWindow() {
        return this;
    }

    public void onSetAttr() {
    }

    protected abstract void onSetContentView();

    protected abstract void onFindView(View view);

    protected void initViews() {
    }

    protected void onSetListener() {
    }

    protected abstract void afterOnCreate();

    /**
     * The content from a layout resource.
     */
    public void setContentView(int layoutId) {
        setContentView(LayoutInflater.from(mContext).inflate(layoutId, null));
    }

    /**
     * The width as a share of the screen width (1.0f = the whole width).
     */
    public void setWidth(float scale) {
        setWidth((int) (DisplayUtil.getDisplayMetrics(mContext).widthPixels * scale));
    }

    /**
     * The height as a share of the screen height.
     */
    public void setHeight(float scale) {
        setHeight((int) (DisplayUtil.getScreenHeight(mContext) * scale));
    }

    @Override
    public void onClick(View v) {
    }

    private void create() {
        if (!mCreated) {
            mCreated = true;
            onSetContentView();
            onFindView(getContentView());
            initViews();
            onSetListener();
            afterOnCreate();
        }
    }

    @Override
    public void showAsDropDown(View anchor) {
        create();
        super.showAsDropDown(anchor);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        create();
        super.showAsDropDown(anchor, xoff, yoff);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        create();
        super.showAsDropDown(anchor, xoff, yoff, gravity);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        create();
        super.showAtLocation(parent, gravity, x, y);
    }
}
