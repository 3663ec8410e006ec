/*
 * Help center screen. On creation it opens the web help page in WebActivity and finishes itself.
 * The class also carries a native question list. queryQuestions fetches the list, and fixQuestions
 * flattens each question and attaches its category name. The result replaces the contents of
 * mQuestions. An empty QuestionListData event posted on EventBus then makes the main-thread
 * subscriber dismiss the progress indicator and refresh the grouped adapter. Tapping a question
 * opens its url in WebActivity through a click listener cached per question id.
 */
package com.bratetix.taobaobei.module.setting.help;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseGroupAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.setting.QuestionCate;
import com.bratetix.taobaobei.pojo.setting.QuestionData;
import com.bratetix.taobaobei.pojo.setting.QuestionListResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.activity.WebActivity;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.recyclerview.LinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*
 * 帮助中心
 */
public class HelpActivity extends BaseActivity {
    private ImageView iv_back;//返回
    private TextView tv_feedback;//意见反馈
    private MyRecyclerView rv_questions;

    /**
     * Built in initList over mQuestions.
     */
    private Adapter adapter;

    /**
     * A single reusable marker instance; only the act of posting it matters, since it carries no
     * data.
     */
    private QuestionListData questionListData = new QuestionListData();

    public static void startFrom(Context context) {
        Intent intent = new Intent(context, HelpActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_help);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate puts the subscriber in place before the superclass
        // creation work runs; onDestroy undoes it.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        Intent intent=new Intent();
        // Unlike the feedback page, this url carries no user token.
        intent.putExtra("url",NetConfig.HOST+"zww/help.php?testwx=1&from=android");
        WebActivity.startFrom(HelpActivity.this, intent);
        finish();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_feedback = (TextView) findViewById(R.id.tv_feedback);
        rv_questions = (MyRecyclerView) findViewById(R.id.rv_questions);

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_feedback.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_feedback://意见反馈
                FeedBackActivity.startFrom(this);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Null until initList runs; queryQuestions and onListChage rely on it and on adapter being
     * created first.
     */
    private ArrayList<QuestionItem> mQuestions;

    private void initList() {
        mQuestions = new ArrayList<>();
        adapter = new Adapter(this, mQuestions);
        rv_questions.setLayoutManager(new LinearLayoutManager(this));
        rv_questions.setAdapter(adapter);
    }

    private void queryQuestions() {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/help/list?", null, new HttpListener() {
            @Override
            public void onException(Throwable error) {
                // The event is posted even on failure, so the subscriber still dismisses the
                // progress indicator while the list keeps its old contents.
                EventBus.getDefault().post(questionListData);
            }

            @Override
            public void onHttpSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    QuestionListResponse questionListResponse = gson.fromJson(result, QuestionListResponse.class);
                    // Only api_code 200 clears and refills the list; any other code leaves the
                    // previous items. A null api_code or an unparsable body throws, and the empty
                    // catch swallows it.
                    if (questionListResponse.getApi_code().equals("200")) {
                        mQuestions.clear();
                        ArrayList<QuestionItem> datas = fixQuestions(questionListResponse);
                        if (datas != null && datas.size() != 0) {
                            mQuestions.addAll(datas);
                        }
                    }
                } catch (Exception e) {

                }
                // Posted after the try as well, so the UI leaves its loading state even when
                // parsing failed.
                EventBus.getDefault().post(questionListData);
            }
        });
    }


    /**
     * ThreadMode.MAIN delivers this on the UI thread, whatever thread the HTTP callback ran on, so
     * the adapter refresh happens there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListChage(QuestionListData data) {
        dismissProgress();
        adapter.notifyDataSetChanged();
    }


    /**
     * Builds one QuestionItem per entry of response.data, in order. Each item's category name is
     * found by a linear search of response.cate, and the first cateid equal to the item's type
     * wins; with no match, typename stays null. For example, type "2" against cates [cateid "1"
     * name A, cateid "2" name B] gives typename B. A null response or empty data gives an empty
     * list, not null.
     */
    private ArrayList<QuestionItem> fixQuestions(QuestionListResponse response) {
        ArrayList<QuestionItem> datas = new ArrayList<>();
        if (response == null) {
            return datas;
        }
        ArrayList<QuestionData> dlist = response.data;
        ArrayList<QuestionCate> cates = response.cate;
        if (dlist == null || dlist.size() == 0) {
            return datas;
        }
        for (QuestionData d : dlist) {
            QuestionItem item = new QuestionItem();
            item.id = d.id;
            item.title = d.title;
            item.typeid = d.type;
            item.url = d.url;
            if (cates != null && cates.size() != 0) {
                for (QuestionCate c : cates) {
                    if (d.type.equals(c.cateid)) {
                        item.typename = c.name;
                        break;
                    }
                }
            }
            datas.add(item);
        }
        return datas;
    }

    private class Adapter extends BaseGroupAdapter<GroupHolder, ViewHolder, QuestionItem> {

        public Adapter(Context context, ArrayList<QuestionItem> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_help_content, parent, false);
        }

        @Override
        public View createGroupItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_help_head, parent, false);
        }

        @Override
        protected GroupHolder createGroupHolder(ViewGroup parent, View view, int viewType) {
            return new GroupHolder(view);
        }

        @Override
        protected ViewHolder createViewHolder(ViewGroup parent, View view, int viewType) {
            return new ViewHolder(view);
        }

        @Override
        protected void afterBindViewHolder(ViewHolder holder, int position) {
            QuestionItem item = getItem(position);
            holder.feedback_authenticate_tv.setText(item.title);
            // Binding goes through addItemListener, so rebinding the same question reuses one
            // listener instead of allocating a new one.
            holder.itemView.setOnClickListener(addItemListener(item.id, item));
        }

        @Override
        public String getHeaderString(int index) {
            // The category id serves as each item's header string, while the header view shows the
            // category name.
            return getItem(index).typeid;
        }

        @Override
        public void onBindHeaderViewHolder(GroupHolder headerholder, int index) {
            headerholder.rebind_mobile_tv.setText(getItem(index).typename);
        }

    }


    private class ViewHolder extends RecyclerView.ViewHolder {
        public TextView feedback_authenticate_tv;

        public ViewHolder(View itemView) {
            super(itemView);
            feedback_authenticate_tv = (TextView) itemView.findViewById(R.id.feedback_authenticate_tv);
        }
    }

    private class GroupHolder extends RecyclerView.ViewHolder {

        public TextView rebind_mobile_tv;

        public GroupHolder(View itemView) {
            super(itemView);
            rebind_mobile_tv = (TextView) itemView.findViewById(R.id.rebind_mobile_tv);
        }
    }

    /**
     * Listener cache keyed by question id; created lazily and emptied only by clearItemListener.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;

    /**
     * Returns the cached listener for the id and creates one bound to data on first use. Items
     * sharing an id share the first listener, so they open the first item's url.
     */
    private ItemClickListener addItemListener(String userid, QuestionItem data) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(userid);
        if (listener == null) {
            listener = new ItemClickListener(data);
            mUserInfoListeners.put(userid, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }


    private class ItemClickListener implements View.OnClickListener {
        private QuestionItem mItem;

        public ItemClickListener(QuestionItem data) {
            mItem = data;

        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // The web screen receives the question's own url, plus its title under the "title"
            // extra.
            intent.putExtra("url", mItem.url);
            intent.putExtra("title", mItem.title);
            WebActivity.startFrom(HelpActivity.this, intent);
        }
    }


}
