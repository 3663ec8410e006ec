/*
 * Lets the user pick a city and returns the pick to the caller as extras named cityid, cityname
 * and citycode. afterOnCreate builds the lists, asks for location permission and reads all cities
 * from the database on a pool thread. The cities are then sorted by the first letter of their
 * pinyin and copied into the lists on the main thread. Next a CityListData event goes out through
 * EventBus, and onCityListChange builds the sidebar letters and redraws the list. Row 0 of the
 * main list is the located city, filled from AMapLocation events by setCity. Typing in the search
 * box filters the sorted cities into a second list that is shown over the main one.
 */
package com.bratetix.taobaobei.module.city;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseGroupAdapter;
import com.bratetix.taobaobei.db.city.CityAllDao;
import com.bratetix.taobaobei.db.city.CityAllTable;
import com.bratetix.taobaobei.module.main.LocationManager;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.recyclerview.LinearLayoutManager;
import lib.recyclerview.quickguide.QuickSideBarView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class CityChooseActivity extends BaseActivity {

    /**
     * Keeps the caller's intent and its extras, and only points it at this activity. The caller's
     * onActivityResult must match request code 3.
     */
    public static void startFromResult(Activity context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, CityChooseActivity.class);
        } else {
            intent.setClass(context, CityChooseActivity.class);
        }
        context.startActivityForResult(intent, 3);
    }

    /**
     * Same as the Activity variant, but the result goes to the fragment's onActivityResult with
     * request code 3.
     */
    public static void startFromResult(Fragment context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context.getActivity(), CityChooseActivity.class);
        } else {
            intent.setClass(context.getActivity(), CityChooseActivity.class);
        }
        context.startActivityForResult(intent, 3);
    }

    private ImageView iv_back;
    private EditText et_search;
    private MyRecyclerView rv_citys;
    private MyRecyclerView rv_search;
    private QuickSideBarView qsb_sidebar;
    /**
     * Backs CityAdapter. Index 0 holds a null placeholder for the located-city row, and the sorted
     * cities follow it.
     */
    private ArrayList<CityAllTable> mAllCitys;
    /**
     * Sorted cities without the placeholder. This is the source list for search.
     */
    private ArrayList<CityAllTable> mCitys;
    /**
     * Backs SearchAdapter. Its contents are replaced on each search.
     */
    private ArrayList<CityAllTable> mSearchs;
    private CityAdapter mCityAdapter;
    private SearchAdapter mSearchAdapter;
    /**
     * Maps each header label to the first index in mAllCitys where it appears. Insertion order is
     * kept, so the sidebar shows the labels in list order.
     */
    private LinkedHashMap<String, Integer> letters;

    private ExecutorService mExecutorService;
    /**
     * A single instance, posted to mark that loading has finished.
     */
    private CityListData cityListData = new CityListData();
    /**
     * Click listeners keyed by city code, shared by both adapters. The first item seen for a code
     * stays bound to that code.
     */
    private HashMap<String, CityClick> mUserInfoListeners;
    /**
     * Stays null until a location result or a never-ask result calls setCity.
     */
    private String locationCityName;
    private String locationCityCode;

    /**
     * Label used as the header and sidebar entry for row 0.
     */
    private String dingwei;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_citychoose);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration must come before any event arrives. It is undone in onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Must be read before the list loads, because setLetters and the header binding use it for
        // row 0.
        dingwei = getResources().getString(R.string.City_txt_2);
        // Must run before queryAllCityFromDB, because the posted runnable fills the lists created
        // here.
        initList();
        // If permission is already granted, location starts at once. Fixes arrive in
        // onLocationChanged.
        CityChooseActivityPermissionsDispatcher.onLocationPermissionWithPermissionCheck(this);
        // Dismissed in onCityListChange, which always runs because the load event is posted even
        // when no cities are found.
        showProgress();
        queryAllCityFromDB();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        et_search = (EditText) findViewById(R.id.et_search);
        rv_citys = (MyRecyclerView) findViewById(R.id.rv_citys);
        rv_search = (MyRecyclerView) findViewById(R.id.rv_search);
        qsb_sidebar = (QuickSideBarView) findViewById(R.id.qsb_sidebar);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text hides the results. Any other text re-runs the search over the full
                // list on each edit.
                if (TextUtils.isEmpty(et_search.getText().toString())) {
                    rv_search.setVisibility(View.GONE);
                } else {
                    rv_search.setVisibility(View.VISIBLE);
                    search(et_search.getText().toString());
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            // shutdownNow also interrupts a query that is still running.
            mExecutorService.shutdownNow();
        }
        EventBus.getDefault().unregister(this);
        // Drops the cached listeners along with the CityAllTable items they hold.
        clearCityListener();
        super.onDestroy();

    }

    /**
     * Matches pinyin case-insensitively and the name case-sensitively. For example, the key "Sh"
     * becomes "sh" and matches the pinyin "shanghai". Matches are collected first and then swapped
     * in, so the adapter gets one change notice.
     */
    private void search(String key) {
        ArrayList<CityAllTable> temps = new ArrayList<>();
        for (CityAllTable city : mCitys) {
            try {
                // If pinyin is null, toLowerCase throws here, and the city is skipped silently
                // even when its name would match.
                if (city.pinyin.toLowerCase().contains(key.toLowerCase()) || city.name.contains(key)) {
                    temps.add(city);
                }
            } catch (Exception e) {

            }
        }
        mSearchs.clear();
        mSearchs.addAll(temps);
        mSearchAdapter.notifyDataSetChanged();

    }

    /**
     * The lists start empty, so both RecyclerViews show nothing until the load finishes.
     */
    private void initList() {
        mAllCitys = new ArrayList<>();
        mCitys = new ArrayList<>();
        mCityAdapter = new CityAdapter(this, mAllCitys);
        rv_citys.setLayoutManager(new LinearLayoutManager(this));
        rv_citys.setAdapter(mCityAdapter);

        mSearchs = new ArrayList<>();
        mSearchAdapter = new SearchAdapter(this, mSearchs);
        rv_search.setLayoutManager(new LinearLayoutManager(this));
        rv_search.setAdapter(mSearchAdapter);
    }

    /**
     * Sorts in place and returns the same list.
     */
    private ArrayList<CityAllTable> sortCitis(ArrayList<CityAllTable> cities) {
        Collections.sort(cities, new CityComparator());
        return cities;
    }

    /**
     * Index 0 always gets dingwei, and the null placeholder there is never read. Other rows use
     * the upper-cased first pinyin letter, and only the first index for each label is stored.
     * Example: [null, Anqing, Beijing, Baoding] gives {dingwei:0, A:1, B:2}. An empty list gives
     * an empty map.
     */
    private void setLetters() {
        letters = new LinkedHashMap<>();
        int i = 0;
        for (CityAllTable city : mAllCitys) {
            String letter;
            if (i == 0) {
                letter = dingwei;
            } else {
                letter = city.pinyin.substring(0, 1).toUpperCase();
            }
            if (!letters.containsKey(letter)) {
                letters.put(letter, i);
            }
            i++;
        }
        qsb_sidebar.setLetters(letters);
    }

    /**
     * Creates the pool on first use. The database read and the sort run off the main thread. The
     * cast requires findAllCity to return an ArrayList at runtime.
     */
    private void queryAllCityFromDB() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }

        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                CityAllDao cityAllDao = App.getApp().getAppDB().getCityAllDao();
                final ArrayList<CityAllTable> cityall = (ArrayList<CityAllTable>) cityAllDao.findAllCity();
                // A null or empty result skips the sort and leaves the lists empty.
                if (cityall != null) {
                    if (cityall.size() != 0) {
                        sortCitis(cityall);
                    }
                }
                // The lists are shared with the adapters and the search, so they are filled on the
                // main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (cityall != null && cityall.size() != 0) {
                            mCitys.clear();
                            mCitys.addAll(cityall);
                            // This placeholder makes list positions line up with row 0 being the
                            // located city.
                            mAllCitys.add(null);// 所在城市
                            mAllCitys.addAll(mCitys);
                        }
                        // Posted even when no cities loaded, so the progress indicator is always
                        // dismissed.
                        EventBus.getDefault().post(cityListData);
                    }
                });
            }
        });
    }

    /**
     * Runs on the main thread after the lists are filled. The letters must be built from the final
     * mAllCitys before the redraw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCityListChange(CityListData event) {
        dismissProgress();
        setLetters();
        mCityAdapter.notifyDataSetChanged();
    }

    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermission() {
        LocationManager.get().startLocation();
    }

    @OnShowRationale({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void showLocationPermissionTip(final PermissionRequest request) {
        request.proceed();

    }

    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermissionRefuse() {

    }

    @OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermissionNeverAsk() {
        setCity(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher handles only its own location request code.
        CityChooseActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationChanged(@Nullable AMapLocation aMapLocation) {
        LocationManager.get().stopLocation();
        setCity(aMapLocation);
    }

    /**
     * A null location or a non-zero error code counts as failure. The redraw repaints row 0 with
     * the new values.
     */
    private void setCity(AMapLocation aMapLocation) {
        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
            locationCityCode = aMapLocation.getCityCode();
            locationCityName = aMapLocation.getCity();
        } else {
            locationCityName = getResources().getString(R.string.Location_failure_default);
            locationCityCode = "0";
        }
        mCityAdapter.notifyDataSetChanged();
    }

    /**
     * Compares only the first pinyin character, and case is not folded. Collections.sort is
     * stable, so cities sharing a letter keep their database order.
     */
    private class CityComparator implements Comparator<CityAllTable> {
        @Override
        public int compare(CityAllTable lhs, CityAllTable rhs) {
            String a = lhs.pinyin.substring(0, 1);
            String b = rhs.pinyin.substring(0, 1);
            return a.compareTo(b);
        }
    }

    private class HeaderHolder extends RecyclerView.ViewHolder {
        public TextView tv_head;

        public HeaderHolder(View itemView) {
            super(itemView);
            tv_head = (TextView) itemView.findViewById(R.id.tv_head);
        }
    }


    private class CityHolder extends RecyclerView.ViewHolder {
        public TextView tv_city;

        public CityHolder(View itemView) {
            super(itemView);
            tv_city = (TextView) itemView.findViewById(R.id.tv_city);
        }
    }

    /**
     * Each override treats position 0 as the located-city row, because getItem(0) is the null
     * placeholder.
     */
    private class CityAdapter extends BaseGroupAdapter<HeaderHolder, CityHolder, CityAllTable> {

        public CityAdapter(Context context, ArrayList<CityAllTable> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_city_choose, parent, false);
        }

        @Override
        public View createGroupItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_citychoose_head, parent, false);
        }

        /**
         * Unlike getHeaderString, this upper-cases the letter for display.
         */
        @Override
        public void onBindHeaderViewHolder(HeaderHolder holder, int position) {
            if (position == 0) {
                holder.tv_head.setText(dingwei);
            } else {
                holder.tv_head.setText(getItem(position).pinyin.substring(0, 1).toUpperCase());
            }
        }

        @Override
        protected HeaderHolder createGroupHolder(ViewGroup parent, View itemView, int viewType) {
            return new HeaderHolder(itemView);
        }

        @Override
        protected CityHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new CityHolder(itemView);
        }

        /**
         * Row 0 gets a new item built from the location fields. Before a fix arrives it shows the
         * fallback text with code "0", and cityid keeps its default.
         */
        @Override
        protected void afterBindViewHolder(CityHolder holder, int position) {
            if (position == 0) {
                CityAllTable item = new CityAllTable();
                item.name = TextUtils.isEmpty(locationCityName) ?
                        getResources().getString(R.string.Location_failure_default) : locationCityName;
                item.code = TextUtils.isEmpty(locationCityCode) ? "0" : locationCityCode;
                holder.tv_city.setText(item.name);
                // Not cached: the row is rebuilt at each bind, and a cached listener for its code
                // would hand this id-less item to the list city with the same code.
                holder.itemView.setOnClickListener(new CityClick(item));
            } else {
                CityAllTable item = getItem(position);
                holder.tv_city.setText(item.name);
                // Reuses the listener cached for this code, which may be bound to an earlier item
                // with the same code.
                holder.itemView.setOnClickListener(addCityListener(item.code, item));
            }
        }

        /**
         * Row 0 returns dingwei. Other rows return the raw first pinyin character, which is not
         * upper-cased.
         */
        @Override
        public String getHeaderString(int position) {
            if (position == 0) {
                return dingwei;
            }
            CityAllTable item = getItem(position);
            return item.pinyin.substring(0, 1);
        }
    }

    /**
     * Returns the bound city's id, name and code with RESULT_OK, then closes the screen.
     */
    private class CityClick implements View.OnClickListener {
        private CityAllTable mCity;

        public CityClick(CityAllTable city) {
            mCity = city;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("cityid", mCity.cityid);
            intent.putExtra("cityname", mCity.name);
            intent.putExtra("citycode", mCity.code);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Creates the map on first use. If two items share a code, both rows reuse the listener bound
     * to the first item, and so report that item's cityid and name. CityAdapter and SearchAdapter
     * get the same instance for a code.
     */
    private CityClick addCityListener(String citycode, CityAllTable item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }

        CityClick listener = mUserInfoListeners.get(citycode);
        if (listener == null) {
            listener = new CityClick(item);
            mUserInfoListeners.put(citycode, listener);
        }
        return listener;
    }

    /**
     * Empties the map but keeps it, so addCityListener can still fill it afterwards.
     */
    private void clearCityListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * A flat list over mSearchs with no placeholder, so position 0 here is a real city.
     */
    private class SearchAdapter extends BaseAdapter<CityHolder, CityAllTable> {

        public SearchAdapter(Context context, ArrayList<CityAllTable> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_city_choose, parent, false);
        }

        @Override
        protected CityHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new CityHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(CityHolder holder, int position) {
            CityAllTable item = getItem(position);
            holder.tv_city.setText(item.name);
            holder.itemView.setOnClickListener(addCityListener(item.code, item));
        }
    }
}
