/*
 * Shows the agents fetched from the server and returns the tapped agent's userid and nickname to
 * the caller as the activity result. afterOnCreate builds the adapter over mUsers, shows progress
 * and sends the GET request. On success or failure, the callback dismisses progress and posts an
 * AgentListData event through EventBus. The main-thread subscriber then sets haveListData, which
 * the adapter reads for view type, layout and binding, choosing between normal rows and one
 * full-size empty placeholder. Click listeners are cached per userid and cleared on each reload
 * and on destroy.
 */
package com.bratetix.taobaobei.module.identity.agent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.iden.Agent;
import com.bratetix.taobaobei.pojo.iden.AgentListResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.recyclerview.LinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 选择代理
 */
public class AgentChooseActivity extends BaseActivity {
    private ImageView iv_back;
    private MyRecyclerView rv_agents;
    private ArrayList<Agent> mUsers;
    private Adapter mAdapter;
    /**
     * One reusable event instance posted after every load; it carries no data and only signals
     * that loading has ended.
     */
    private AgentListData agentListData = new AgentListData();
    /**
     * Listener cache keyed by userid so rebinding the same row reuses one listener; stays null
     * until the first row is bound.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;
    /**
     * Starts true so normal rows are used until a load says otherwise; when false, mUsers holds a
     * single null entry as the placeholder.
     */
    private boolean haveListData = true;

    /**
     * The caller's intent, if given, keeps its extras but its target class is overwritten; the
     * caller must match request code 17 in onActivityResult.
     */
    public static void startFromResult(Activity context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, AgentChooseActivity.class);
        } else {
            intent.setClass(context, AgentChooseActivity.class);
        }
        context.startActivityForResult(intent, 17);
    }

    /**
     * Fragment variant using request code 15, so the result is delivered to the fragment's
     * onActivityResult.
     */
    public static void startFromResult(Fragment context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context.getActivity(), AgentChooseActivity.class);
        } else {
            intent.setClass(context.getActivity(), AgentChooseActivity.class);
        }
        context.startActivityForResult(intent, 15);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_agentchoose);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Paired with the unregister in onDestroy; without it onListDataChange would never receive
        // the posted event.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // initList must come first, because the HTTP callback and the event handler both use
        // mUsers and mAdapter.
        initList();
        showProgress();
        getAgentList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        rv_agents = (MyRecyclerView) findViewById(R.id.rv_agents);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    public void onDestroy() {
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initList() {
        mUsers = new ArrayList<>();
        mAdapter = new Adapter(this, mUsers);
        rv_agents.setLayoutManager(new LinearLayoutManager(this));
        rv_agents.setAdapter(mAdapter);
    }

    private void getAgentList() {
        HttpUtils.getInstance().get(NetConfig.HOST + "ajax/get_all_agent.php?", null, new HttpListener() {
            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    AgentListResponse responseResult = gson.fromJson(string, AgentListResponse.class);
                    // Only result "200" replaces the list; any other code keeps the old rows, and
                    // a parse failure or null result falls into the empty catch.
                    if (responseResult.result.equals("200")) {
                        ArrayList<Agent> users = responseResult.content;
                        mUsers.clear();
                        // Listeners are cleared with the data so a reused userid cannot keep a
                        // listener bound to an old Agent object.
                        clearItemListener();
                        if (users != null && users.size() != 0) {
                            mUsers.addAll(users);
                        }
                    }
                } catch (Exception e) {

                }
                // Progress is dismissed and the event posted on every outcome, so the screen
                // always leaves the loading state.
                dismissProgress();
                EventBus.getDefault().post(agentListData);
            }


            @Override
            public void onException(Throwable e) {
                dismissProgress();
                EventBus.getDefault().post(agentListData);
            }

        });
    }

    /**
     * Runs on the main thread because it changes adapter data and calls notifyDataSetChanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(AgentListData event) {
        // Example: the server returns zero agents, so mUsers is empty, haveListData becomes false
        // and one null is added, giving the adapter exactly one item to draw as the empty
        // placeholder.
        if (mUsers == null || mUsers.size() == 0) {
            haveListData = false;
            mUsers.add(null);
        } else {
            haveListData = true;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 给每个item设置点击监听器
     */
    private ItemClickListener addItemListener(String userid, Agent item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<String, ItemClickListener>();
        }
        // The first listener created for a userid is reused until clearItemListener runs, so it
        // keeps the Agent it was built with.
        ItemClickListener listener = mUserInfoListeners.get(userid);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mUserInfoListeners.put(userid, listener);
        }
        return listener;
    }

    /**
     * 数据更新时，设置所有监听器清空，避免数据变动后，新数据拿不到监听器的问题
     */
    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    private class ItemClickListener implements View.OnClickListener {
        private Agent mItem;

        public ItemClickListener(Agent item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            // Hands back userid under "code" and nickname under "name" with RESULT_OK, then closes
            // the screen.
            Intent intent = new Intent();
            intent.putExtra("code", mItem.userid);
            intent.putExtra("name", mItem.nickname);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private class Adapter extends BaseAdapter<Holder, Agent> {


        public Adapter(Context context, ArrayList<Agent> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // Every position shares one view type taken from haveListData, so flipping the flag
            // and notifying makes the RecyclerView inflate the other layout.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            if (haveListData) {
                return LayoutInflater.from(getContext()).inflate(R.layout.item_agent_list, parent, false);
            } else {
                return LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            }
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            if (haveListData) {
                Agent item = getItem(position);
                // Skips null entries, such as the placeholder added when the list is empty.
                if (item != null) {
                    holder.tv_agent.setText(item.nickname + "(" + item.usernumber + ")");
                    holder.itemView.setOnClickListener(addItemListener(item.userid, item));
                }
            } else {
                // Sizes the placeholder row to the RecyclerView's current size so the empty layout
                // fills the whole list area.
                holder.itemView.getLayoutParams().height = rv_agents.getHeight();
                holder.itemView.getLayoutParams().width = rv_agents.getWidth();
            }
        }
    }

    private class Holder extends RecyclerView.ViewHolder {
        public TextView tv_agent;

        public Holder(View itemView) {
            super(itemView);
            // Looks up tv_agent in whichever layout was inflated; only normal rows write to it.
            tv_agent = (TextView) itemView.findViewById(R.id.tv_agent);
        }
    }
}
