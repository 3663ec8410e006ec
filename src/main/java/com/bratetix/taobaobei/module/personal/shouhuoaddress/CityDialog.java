/*
 * Bottom-anchored dialog that lets the user pick one city string from a wheel. The caller passes
 * the list through setCitys, before or after the dialog's views exist; afterOnCreate and setCitys
 * both attach the adapter and data to whichever is ready. The current choice is kept in city,
 * updated by the wheel's selection listener, and handed to the Listener when confirm is tapped,
 * after which the dialog is cancelled.
 */
package com.bratetix.taobaobei.module.personal.shouhuoaddress;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseDialog;

import java.util.ArrayList;

import lib.wheelview.one.adapter.ArrayWheelAdapter;
import lib.wheelview.one.widget.WheelView;

public class CityDialog extends BaseDialog {
    private TextView tv_cancel, tv_confirm;
    private WheelView wv_city;
    /**
     * May be set before the views exist; afterOnCreate then applies it to the wheel.
     */
    private ArrayList<String> mCitis;
    private CityAdapter mCityAdapter;
    /**
     * The city reported on confirm; starts as the first list entry and follows each wheel
     * selection.
     */
    private String city;
    private Listener listener;

    public CityDialog(@NonNull Context context) {
        super(context);
    }

    public CityDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected CityDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_siglecity);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        wv_city.setWheelSize(5);
        // The adapter is created only once, whether here or in setCitys. The list must be
        // non-empty here, since its first entry is read as the initial choice.
        if (mCitis != null) {
            if (mCityAdapter == null) {
                mCityAdapter = new CityAdapter(getActivity());
                wv_city.setWheelAdapter(mCityAdapter);
            }
            wv_city.setWheelData(mCitis);
            city = mCitis.get(0);
            wv_city.setSelection(0);
        }

        WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
        style.backgroundColor = getContext().getResources().getColor(R.color.transparent);
        style.selectedTextColor = getContext().getResources().getColor(R.color.city_select_on);
        wv_city.setStyle(style);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        wv_city = (WheelView) findViewById(R.id.wv_city);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Places the dialog window at the bottom of the screen.
        initWindow(1, 0, Gravity.BOTTOM);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_cancel.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
        // Keeping city in step with the wheel means confirm reports the latest scrolled-to entry.
        wv_city.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int position, String o) {
                city = o;
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only confirm notifies the listener; cancel() then runs after every click handled here,
        // so both buttons close the dialog.
        switch (v.getId()) {
            case R.id.tv_confirm:
                if (listener != null) {
                    listener.onSelected(city);
                }
                break;
        }
        cancel();
    }

    /**
     * Shows each city string on the wheel unchanged.
     */
    private class CityAdapter extends ArrayWheelAdapter<String> {
        public CityAdapter(Context context) {
            super(context);
        }

        @Override
        public String setData(String item) {
            return item;
        }
    }

    /**
     * If the views already exist the wheel is updated at once and city is read back from the
     * wheel's current selection; otherwise the list is only stored and applied later in
     * afterOnCreate.
     */
    public void setCitys(ArrayList<String> citis) {
        this.mCitis = citis;
        if (wv_city != null) {
            if (mCityAdapter == null) {
                mCityAdapter = new CityAdapter(getActivity());
                wv_city.setWheelAdapter(mCityAdapter);
            }
            wv_city.setWheelData(mCitis);
            city = (String) wv_city.getSelectionItem();
        }
    }

    /**
     * With no listener set, confirm just closes the dialog.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onSelected(String city);
    }
}
