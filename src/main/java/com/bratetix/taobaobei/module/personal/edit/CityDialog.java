/*
 * Hometown picker built on the shipping-address CityDialog. It keeps the province list and a map
 * from province to its city rows. Picking a province on the left wheel turns that province's rows
 * into names and passes them to the base city wheel. On confirm the base dialog reports only a
 * city name, and listenCity, hooked in every constructor, matches it back to a CityTable of the
 * province shown. The data can arrive through setCitys before or after the views exist.
 */
package com.bratetix.taobaobei.module.personal.edit;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.db.city.CityTable;
import com.bratetix.taobaobei.db.city.ProvinceTable;

import java.util.ArrayList;
import java.util.HashMap;

import lib.wheelview.one.adapter.ArrayWheelAdapter;
import lib.wheelview.one.widget.WheelView;

/**
 * Hometown picker: the city wheel with cancel and confirm of the shipping-address CityDialog, plus
 * a province wheel to its left that fills the city wheel with that province's cities. Confirm
 * reports the province and city tables.
 */
public class CityDialog extends com.bratetix.taobaobei.module.personal.shouhuoaddress.CityDialog {

    private WheelView wv_province;
    private ArrayList<ProvinceTable> mProvinces;
    /**
     * Looked up with the ProvinceTable objects from mProvinces, so its keys must be those objects
     * or ones equal to them.
     */
    private HashMap<ProvinceTable, ArrayList<CityTable>> mCitys;
    /**
     * The province whose cities the city wheel was last asked to show. It is set even when that
     * province has no cities.
     */
    private ProvinceTable mProvince;
    private Listener listener;

    public CityDialog(@NonNull Context context) {
        super(context);
        // Every constructor does this, so the base listener is in place before the dialog can be
        // confirmed.
        listenCity();
    }

    public CityDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        listenCity();
    }

    protected CityDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        listenCity();
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        // Replaces the base layout. It must still hold the base's views, since super.onFindView
        // looks them up.
        setContentView(R.layout.dialog_provincecity);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        // The base finds its city wheel first; then the province wheel is found.
        super.onFindView(savedInstanceState);
        wv_province = (WheelView) findViewById(R.id.wv_province);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        super.afterOnCreate(savedInstanceState);
        // Five rows are visible. The style below gives a transparent background and the
        // selected-text colour.
        wv_province.setWheelSize(5);
        wv_province.setWheelAdapter(new ProvinceAdapter(getActivity()));
        WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
        style.backgroundColor = getContext().getResources().getColor(R.color.transparent);
        style.selectedTextColor = getContext().getResources().getColor(R.color.city_select_on);
        wv_province.setStyle(style);
        // Data set by setCitys before the views existed is shown here.
        showProvinces();
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        wv_province.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener<ProvinceTable>() {
            @Override
            public void onItemSelected(int position, ProvinceTable o) {
                // Each settled province refills the city wheel.
                selectProvince(o);
            }
        });
    }

    /**
     * Only provinces that have cities should be passed. May be called before the views exist;
     * afterOnCreate then shows them.
     */
    public void setCitys(ArrayList<ProvinceTable> provinces, HashMap<ProvinceTable, ArrayList<CityTable>> citys) {
        mProvinces = provinces;
        mCitys = citys;
        // A null wheel means the views are not found yet; afterOnCreate will show the data.
        if (wv_province != null) {
            showProvinces();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * With no province data yet (the tables are filled in the background) both wheels stay empty
     * and confirm reports nothing.
     */
    private void showProvinces() {
        if (mProvinces == null || mProvinces.size() == 0) {
            return;
        }
        wv_province.setWheelData(mProvinces);
        // selectProvince is called directly, so the first province's cities fill the wheel without
        // relying on the selection callback.
        wv_province.setSelection(0);
        selectProvince(mProvinces.get(0));
    }

    private void selectProvince(ProvinceTable province) {
        mProvince = province;
        // With no map or no entry for the province, the city wheel keeps whatever it showed
        // before.
        ArrayList<CityTable> citys = mCitys == null ? null : mCitys.get(province);
        if (citys == null || citys.size() == 0) {
            return;
        }
        // Names keep the table order, so wheel position i is citys.get(i).
        ArrayList<String> names = new ArrayList<>();
        for (CityTable city : citys) {
            names.add(city.name);
        }
        setCitys(names);
    }

    /**
     * The base dialog reports the city name; it is matched back to the table row of the province
     * shown.
     */
    private void listenCity() {
        super.setListener(new com.bratetix.taobaobei.module.personal.shouhuoaddress.CityDialog.Listener() {
            @Override
            public void onSelected(String name) {
                // Nothing is reported without a listener, a shown province, a name or data.
                if (listener == null || mProvince == null || name == null || mCitys == null) {
                    return;
                }
                ArrayList<CityTable> citys = mCitys.get(mProvince);
                if (citys == null) {
                    return;
                }
                // The first row whose name equals the reported one wins. For example, with rows
                // [A, B] and the name "B", the listener gets (mProvince, B). With no match,
                // nothing is reported.
                for (CityTable city : citys) {
                    if (name.equals(city.name)) {
                        listener.onSelected(mProvince, city);
                        return;
                    }
                }
            }
        });
    }

    public interface Listener {
        void onSelected(ProvinceTable province, CityTable city);
    }

    private class ProvinceAdapter extends ArrayWheelAdapter<ProvinceTable> {
        public ProvinceAdapter(Context context) {
            super(context);
        }

        @Override
        public String setData(ProvinceTable item) {
            // A null row shows as an empty label rather than failing.
            return item == null ? "" : item.name;
        }
    }
}
