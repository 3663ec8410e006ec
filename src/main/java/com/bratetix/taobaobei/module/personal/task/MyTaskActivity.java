/*
 * Lists the user's tasks fetched from the server and lets each row's button act on its task.
 * afterOnCreate sets up an empty list and adapter and then calls queryTask, which refills mTask in
 * place and posts the shared TaskData event so that onTaskChange refreshes the adapter on the main
 * thread. Each row's button gets a per-task-id ItemClickListener that reads the task's status on
 * click. Unfinished tasks open profile editing or post a TaskToLiveEvent and close the page, and
 * claimable tasks call lingExp, which queries the list again on success.
 */
package com.bratetix.taobaobei.module.personal.task;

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
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.personal.edit.EditInfoActivity;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.task.Task;
import com.bratetix.taobaobei.pojo.task.TaskResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.recyclerview.LinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyTaskActivity extends BaseActivity {
    private ImageView iv_back;
    private MyRecyclerView rv_tasks;
    private ArrayList<Task> mTask;
    private Adapter mAdapter;
    /**
     * Cache of row click listeners keyed by task id, built lazily by addItemListener and emptied
     * in onDestroy.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;

    /**
     * One instance is reused for every list-refresh post; it carries no data, only the signal.
     */
    private TaskData taskData=new TaskData();

    /**
     * A caller-supplied intent keeps its extras and is only retargeted to this class; a null
     * intent gets a fresh one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (null == intent) {
            intent = new Intent(context, MyTaskActivity.class);
        } else {
            intent.setClass(context, MyTaskActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mytask);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, so a TaskData post is handled from the start.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        initList();
        queryTask();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        rv_tasks = (MyRecyclerView) findViewById(R.id.rv_tasks);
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
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        clearItemListener();
        super.onDestroy();
    }

    /**
     * mTask is created here and also handed to the adapter; queryTask then clears and refills this
     * same list object rather than replacing the field.
     */
    private void initList() {
        mTask = new ArrayList<>();
        mAdapter = new Adapter(MyTaskActivity.this, mTask);
        rv_tasks.setLayoutManager(new LinearLayoutManager(this));
        rv_tasks.setAdapter(mAdapter);
    }

    private void queryTask() {
        // Every outcome calls dismissProgress, so the spinner opened here closes on a network
        // error, a parse failure or a non-200 code.
        showProgress();
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/task/list?", null, new HttpListener() {
            @Override
            public void onException(Throwable throwable) {
                super.onException(throwable);
                dismissProgress();
                // 网络错误提示
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    TaskResponse res = gson.fromJson(string, TaskResponse.class);
                    if (res.getApi_code().equals("200")) {
                        ArrayList<Task> tasks = res.data;
                        // The list is cleared before the null or empty check, so an empty or
                        // missing data array leaves the screen with no rows.
                        mTask.clear();
                        if (tasks != null && tasks.size() != 0) {
                            mTask.addAll(tasks);
                        }
                        // The refresh goes through EventBus so that notifyDataSetChanged runs on
                        // the main thread.
                        EventBus.getDefault().post(taskData);
                    } else {
                        showToastShort(res.getApi_msg(getResources().getString(R.string.Task_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskChange(TaskData event) {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Claims the reward for a finished task; the task id is sent under the parameter name
     * "userid". On success it toasts the server message, with Task_tip_2 passed to getApi_msg, and
     * calls queryTask to reload the statuses.
     */
    private void lingExp(String taskid) {
        showProgress();
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("userid", taskid);
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/task/ling?", params, new HttpListener() {
            @Override
            public void onException(Throwable throwable) {
                super.onException(throwable);
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(string, ResponseResult.class);
                    if (responseResult.getApi_code().equals("200")) {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Task_tip_2)));
                        queryTask();
                    } else {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Task_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }
        });
    }

    /**
     * One listener is kept per task id. Later binds for the same id get the first listener, which
     * is given the Task of that bind.
     */
    private ItemClickListener addItemListener(String userid, Task item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(userid);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mUserInfoListeners.put(userid, listener);
        } else {
            // Pointing the cached listener at the newly bound Task makes clicks act on the status
            // from the latest query, not the status seen when the listener was created.
            listener.mItem = item;
        }
        return listener;
    }


    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }

    }

    /**
     * Posts TASK_TO_PERSONAL for whichever subscriber handles it, then closes this page.
     */
    private void skipToLive() {
        EventBus.getDefault().post(new TaskToLiveEvent(TaskToLiveEvent.TASK_TO_PERSONAL));
        finish();
    }

    private class Holder extends RecyclerView.ViewHolder {

        public TextView tv_task;
        public TextView tv_status;

        public Holder(View itemView) {
            super(itemView);
            tv_task = (TextView) itemView.findViewById(R.id.tv_task);
            tv_status = (TextView) itemView.findViewById(R.id.tv_status);
        }
    }

    /**
     * Rows come from the list given to BaseAdapter; each bind sets the row's name and button text
     * from its Task.
     */
    private class Adapter extends BaseAdapter<Holder, Task> {

        public Adapter(Context context, ArrayList<Task> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_tasklist, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            Task item = getItem(position);
            holder.tv_task.setText(item.name);
            holder.tv_status.setText(item.btntxt);
            // Status 0 and 1 leave the button clickable and status 2 disables it; any other value
            // keeps whatever enabled state the recycled row last had.
            switch (item.status) {
                case 0:
                    holder.tv_status.setEnabled(true);
                    break;
                case 1:
                    holder.tv_status.setEnabled(true);
                    break;
                case 2:
                    holder.tv_status.setEnabled(false);
                    break;
            }

            // Listeners are shared by task id, so binding the same task again reuses one object
            // instead of creating a new one on each bind.
            holder.tv_status.setOnClickListener(addItemListener(item.id, item));
        }
    }

    private class ItemClickListener implements View.OnClickListener {
        private Task mItem;

        public ItemClickListener(Task item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            // Reads mItem.status at click time. Under status 0, ids other than "101" and "102" do
            // nothing, and status 2 does nothing.
            switch (mItem.status) {
                case 0:
                    // 0为未完成：101去编辑资料，102去直播
                    if (mItem.id.equals("101")) {
                        EditInfoActivity.startFrom(MyTaskActivity.this, null);
                    } else if (mItem.id.equals("102")) {
                        skipToLive();
                    }
                    break;
                case 1:
                    lingExp(mItem.id);
                    break;
                case 2:
                    break;
            }
        }
    }
}
