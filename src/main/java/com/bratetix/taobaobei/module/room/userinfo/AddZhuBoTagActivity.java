/*
 * Loads the impression tags for a room's host, lets the user toggle them and submits the chosen
 * ids. startFrom passes the room number, onGetIntent stores it, and afterOnCreate calls getTags.
 * getTags fetches the list over HTTP, fills mTags and posts a TagListData event on EventBus;
 * onTagChange receives it on the main thread and showTags builds rows of clickable tag views.
 * Clicks keep three parallel selection lists in step and cap new selections at three. The OK
 * button sends the chosen ids through setTags and then closes the screen.
 */
package com.bratetix.taobaobei.module.room.userinfo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.room.YXItem;
import com.bratetix.taobaobei.pojo.room.ZhuboYXResponse;
import com.bratetix.taobaobei.util.HttpUtils;

import java.util.ArrayList;

import lib.okhttp.simple.HttpListener;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddZhuBoTagActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_ok;

    /**
     * Stays empty until onGetIntent copies the "roomnumber" extra; it is sent with both the fetch
     * and the submit requests.
     */
    private String mRoomNumber = "";

    private LinearLayout tagsLL;
    /**
     * Filled by getTags only on a successful, non-empty response; showTags reads it in order, so
     * an item's index decides its row, its spacing and its colour number.
     */
    private ArrayList<YXItem> mTags;
    /**
     * Row that showTags is currently filling; it is replaced at every index that starts a new row.
     */
    private LinearLayout mOpLinear;
    /**
     * This list, mSelectedTags and mSelectedBGs are created lazily and kept in the same order, so
     * position 0 in each is the oldest selection, and the click handler evicts that position from
     * all three together.
     */
    private ArrayList<TextView> mSelectedTextViews;
    private ArrayList<YXItem> mSelectedTags;//已选中的标签
    private ArrayList<String> mSelectedBGs;//已选中的背景编号
    /**
     * One instance is reused as the EventBus event that getTags posts once tags are loaded; it
     * carries no data.
     */
    private TagListData tagListData = new TagListData();

    /**
     * Passes the room number under the "roomnumber" key, which is the key onGetIntent reads back.
     */
    public static void startFrom(Context context, String roomnumber) {
        Intent intent = new Intent(context, AddZhuBoTagActivity.class);
        intent.putExtra("roomnumber", roomnumber);
        context.startActivity(intent);
    }


    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_zhubo_tag);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mRoomNumber = intent.getStringExtra("roomnumber");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the subscriber already exists if a base-class
        // lifecycle hook runs getTags and its event is posted.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        getTags();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = findViewById(R.id.iv_back);
        tv_ok = findViewById(R.id.tv_ok);
        tagsLL = findViewById(R.id.tagsLL);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_ok:
                // setTags only builds and sends the request; the screen is finished right after it
                // is issued, whatever the response.
                setTags();
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Balances the register call in onCreate so the bus stops delivering events to this
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTagChange(TagListData event) {
        // Runs on the main thread because showTags creates views and adds them to the layout.
        showTags();
    }

    /**
     * 提交标签
     */
    private void setTags() {
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        param.add("token", App.getApp().getUserInfo().token);
        param.add("roomnumber", mRoomNumber);
        // Ids are joined with commas and the last comma is trimmed, so ids 4, 7 and 9 give
        // "4,7,9"; with no selection or a null list an empty string is sent.
        String tag = "";
        if (mSelectedTags != null) {
            for (int i = 0; i < mSelectedTags.size(); i++) {
                YXItem item = mSelectedTags.get(i);
                tag += item.id + ",";
            }
            int len = tag.length();
            if (len > 0) {
                tag = tag.substring(0, len - 1);
            }
        }
        param.add("yinxiang", tag);
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/zhuboyingxiang_set?", param, new HttpListener() {
            @Override
            public void onHttpSuccess(String t) {
                super.onHttpSuccess(t);
                try {
                    Gson gson = new Gson();
                    ResponseResult result = gson.fromJson(t, ResponseResult.class);
                    // The server message is shown whatever the result code, with YinXiang_tip_1
                    // passed to getApi_msg as the fallback text.
                    showToastShort(result.getApi_msg(getResources().getString(R.string.YinXiang_tip_1)));
                } catch (Exception e) {
                    // Any exception while parsing or reading the result, including a null result,
                    // ends here with the parse-error toast.
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }

            }

            @Override
            public void onException(Throwable t) {
                super.onException(t);
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }
        });
    }

    /**
     * 获取标签
     */
    private void getTags() {
        // Created before the request so showTags never reads a null list.
        mTags = new ArrayList<>();
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        param.add("roomnumber", mRoomNumber);
        param.add("token", App.getApp().getUserInfo().token);
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/zhuboyingxiang?", param, new HttpListener() {
            @Override
            public void onException(Throwable t) {
                super.onException(t);
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String t) {
                super.onHttpSuccess(t);
                try {
                    Gson gson = new Gson();
                    ZhuboYXResponse response = gson.fromJson(t, ZhuboYXResponse.class);
                    // Only code "200" with a non-empty data list replaces mTags and triggers
                    // drawing; an empty or missing list leaves the screen blank with no message.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<YXItem> item = response.data;
                        if (item == null || item.size() == 0) {
                        } else {
                            mTags.clear();
                            mTags.addAll(item);
                            // Posting instead of calling showTags directly brings the redraw onto
                            // the main thread through onTagChange.
                            EventBus.getDefault().post(tagListData);
                        }
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.YinXiang_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * 显示标签
     */
    private void showTags() {
        int len = mTags.size();
        for (int i = 0; i < len; i++) {
            // Rows alternate between three and two tags: items 0–2 share a row, 3–4 the next, 5–7
            // the next. For i below 3, (i - 3) % 5 is negative in Java, so only the first test can
            // start a row there.
            if (i % 5 == 0 || (i - 3) % 5 == 0) {
                LinearLayout childLayout = new LinearLayout(this);
                childLayout.setGravity(Gravity.CENTER_VERTICAL);

                childLayout.setPadding(10, 0, 10, 0);
                LinearLayout.LayoutParams childLayoutLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(70, this));

                tagsLL.addView(childLayout, childLayoutLp);
                mOpLinear = childLayout;
            }
            if (mOpLinear == null) {
                continue;
            }
            final YXItem item = mTags.get(i);
            final TextView textView = new TextView(this);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DisplayUtil.dip2px(50, this));
            int padding = DisplayUtil.dip2px(25, this);
            textView.setPadding(padding, 0, padding, 0);

            // Zero-size weighted views spread each row: a three-tag row ends as 1|T|1|T|1|T|1 and
            // a two-tag row as 4|T|1|T|4, the digits being spacer weights. Spacers before the tag
            // are added here and closing ones after it.
            if (i % 5 == 0 || i % 5 == 1 || i % 5 == 2) {
                View view = new View(this);
                LinearLayout.LayoutParams childLayoutLp = new LinearLayout.LayoutParams(0, 0, 1);
                mOpLinear.addView(view, childLayoutLp);
            } else if ((i - 3) % 5 == 0) {
                View view = new View(this);
                LinearLayout.LayoutParams childLayoutLp = new LinearLayout.LayoutParams(0, 0, 4);
                mOpLinear.addView(view, childLayoutLp);
            } else if ((i - 3) % 5 == 1) {
                View view = new View(this);
                LinearLayout.LayoutParams childLayoutLp = new LinearLayout.LayoutParams(0, 0, 1);
                mOpLinear.addView(view, childLayoutLp);
            }

            mOpLinear.addView(textView, lp);

            if (i % 5 == 2) {
                View view = new View(this);
                LinearLayout.LayoutParams childLayoutLp = new LinearLayout.LayoutParams(0, 0, 1);
                mOpLinear.addView(view, childLayoutLp);
            } else if ((i - 3) % 5 == 1) {
                View view = new View(this);
                LinearLayout.LayoutParams childLayoutLp = new LinearLayout.LayoutParams(0, 0, 4);
                mOpLinear.addView(view, childLayoutLp);
            } else if (i % 5 == 0 || i % 5 == 1) {
                if (i == len - 1) {
                    View view = new View(this);
                    LinearLayout.LayoutParams childLayoutLp = new LinearLayout.LayoutParams(0, 0, 1);
                    mOpLinear.addView(view, childLayoutLp);
                }

            } else if ((i - 3) % 5 == 0) {
                if (i == len - 1) {
                    View view = new View(this);
                    LinearLayout.LayoutParams childLayoutLp = new LinearLayout.LayoutParams(0, 0, 4);
                    mOpLinear.addView(view, childLayoutLp);
                }

            }

            textView.setText(item.name);
            // The colour number cycles 1 to 12 by position, so i = 13 gives "2". It picks the
            // shape_tag_<p> colour and the shape_tag_<p>_on and _no drawables by name, so those
            // resources are needed for all twelve values.
            final String p = String.valueOf((i) % 12 + 1);
            // Tags the server already marks as chosen are recorded in the selection lists while
            // drawing; the limit of three is applied only when a tag is clicked.
            if ("1".equals(item.ischoose)) {
                if (mSelectedTextViews == null) {
                    mSelectedTextViews = new ArrayList<>();
                }
                if (mSelectedTags == null) {
                    mSelectedTags = new ArrayList<>();
                }
                if (mSelectedBGs == null) {
                    mSelectedBGs = new ArrayList<>();
                }
                textView.setTextColor(Color.parseColor("#ffffff"));
                textView.setBackgroundResource(getResources().getIdentifier("shape_tag_" + p + "_on", "drawable", getPackageName()));
                if (!mSelectedTags.contains(item)) {
                    mSelectedTags.add(item);
                }
                if (!mSelectedTextViews.contains(textView)) {
                    mSelectedTextViews.add(textView);
                    mSelectedBGs.add(p);
                }

            } else {
                textView.setTextColor(getResources().getColor(getResources().getIdentifier("shape_tag_" + p, "color", getPackageName())));
                textView.setBackgroundResource(getResources().getIdentifier("shape_tag_" + p + "_no", "drawable", getPackageName()));

            }
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSelectedTextViews == null) {
                        mSelectedTextViews = new ArrayList<>();
                    }
                    if (mSelectedTags == null) {
                        mSelectedTags = new ArrayList<>();
                    }
                    if (mSelectedBGs == null) {
                        mSelectedBGs = new ArrayList<>();
                    }
                    // Clicking toggles item.ischoose, which is the same flag read when the list is
                    // drawn.
                    if ("1".equals(item.ischoose)) {
                        item.ischoose = "0";
                        if (mSelectedTags.contains(item)) {
                            mSelectedTags.remove(item);
                        }
                        if (mSelectedTextViews.contains(textView)) {
                            // The index is read from mSelectedTextViews before the view is
                            // removed, and remove(int) drops that position from mSelectedBGs, so
                            // the lists stay aligned.
                            mSelectedBGs.remove(mSelectedTextViews.indexOf(textView));
                            mSelectedTextViews.remove(textView);
                        }
                        textView.setTextColor(getResources().getColor(getResources().getIdentifier("shape_tag_" + p, "color", getPackageName())));
                        textView.setBackgroundResource(getResources().getIdentifier("shape_tag_" + p + "_no", "drawable", getPackageName()));
                    } else {
                        item.ischoose = "1";
                        if (!mSelectedTags.contains(item)) {
                            mSelectedTags.add(item);
                        }
                        if (!mSelectedTextViews.contains(textView)) {
                            mSelectedTextViews.add(textView);
                            mSelectedBGs.add(p);
                        }
                        textView.setTextColor(Color.parseColor("#ffffff"));
                        textView.setBackgroundResource(getResources().getIdentifier("shape_tag_" + p + "_on", "drawable", getPackageName()));

                        // Selecting a fourth tag evicts the oldest selection: after A, B and C are
                        // chosen, choosing D unselects A and restores A's look from the colour
                        // number saved for it in mSelectedBGs.
                        if (mSelectedTextViews.size() > 3) {
                            TextView tv = mSelectedTextViews.remove(0);
                            YXItem itemt = mSelectedTags.remove(0);
                            itemt.ischoose = "0";

                            String pt = mSelectedBGs.remove(0);
                            tv.setTextColor(getResources().getColor(getResources().getIdentifier("shape_tag_" + pt, "color", getPackageName())));
                            tv.setBackgroundResource(getResources().getIdentifier("shape_tag_" + pt + "_no", "drawable", getPackageName()));
                        }
                    }
                }
            });
        }
    }

}
