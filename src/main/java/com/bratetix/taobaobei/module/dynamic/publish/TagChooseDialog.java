/*
 * Bottom-anchored dialog with a scrolling wheel of TagItem names for picking one tag. setData must
 * supply a non-empty list before the dialog is created, because afterOnCreate binds that list and
 * preselects its first entry. Each wheel selection is stored in mSelected and forwarded to the
 * optional Listener, and dismissal is reported to the same listener.
 */
package com.bratetix.taobaobei.module.dynamic.publish;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseDialog;
import com.bratetix.taobaobei.pojo.common.TagItem;

import java.util.ArrayList;

import lib.wheelview.one.adapter.ArrayWheelAdapter;
import lib.wheelview.one.widget.WheelItem;
import lib.wheelview.one.widget.WheelView;

public class TagChooseDialog extends BaseDialog {
    private WheelView wv_tag;
    private ArrayList<TagItem> mData;
    /**
     * Starts as the first item without notifying the listener; only later wheel selections call
     * onSelected.
     */
    private TagItem mSelected;
    private Listener listener;


    public TagChooseDialog(@NonNull Context context) {
        super(context);
    }

    public TagChooseDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected TagChooseDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_publish_tag);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Five rows are visible at once; the Adapter renders each TagItem by its name.
        wv_tag.setWheelSize(5);
        wv_tag.setWheelAdapter(new Adapter(getActivity()));
        wv_tag.setWheelData(mData);
        // Index 0 is read directly, so an empty list throws IndexOutOfBoundsException here.
        mSelected = mData.get(0);
        wv_tag.setSelection(0);

        // Sets a transparent background and a separate colour for the selected row's text; the
        // other style fields keep their WheelViewStyle values.
        WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
        // 背景色
        style.backgroundColor = getContext().getResources().getColor(R.color.transparent);
        // 文字选中时颜色
        style.selectedTextColor = getContext().getResources().getColor(R.color.tag_select_on);
        wv_tag.setStyle(style);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        wv_tag = (WheelView) findViewById(R.id.wv_tag);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        initWindow(1, 0, Gravity.BOTTOM);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        wv_tag.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener<TagItem>() {
            @Override
            public void onItemSelected(int position, TagItem o) {
                mSelected = o;
                // The listener is optional; without one, the selection is only kept in mSelected.
                if (listener != null) {
                    listener.onSelected(mSelected);
                }
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    /**
     * Only stores the reference; afterOnCreate is where the list is bound to the wheel.
     */
    public void setData(ArrayList<TagItem> data) {
        mData = data;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }


    /**
     * A class with empty methods rather than an interface, so callers override only the callbacks
     * they need.
     */
    public static class Listener {
        public void onSelected(TagItem item) {

        }

        public void onDismiss() {

        }
    }


    private class Adapter extends ArrayWheelAdapter<TagItem> {

        private Context mContext;

        public Adapter(Context context) {
            super(context);
            this.mContext = context;
        }


        @Override
        public View bindView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and creates a WheelItem otherwise. The cast
            // relies on recycled rows having come from this method.
            if (convertView == null) {
                convertView = new WheelItem(mContext);
            }
            WheelItem wheelItem = (WheelItem) convertView;
            TagItem item = getItem(position);
            wheelItem.setText(item.name);
            return convertView;
        }
    }

}
