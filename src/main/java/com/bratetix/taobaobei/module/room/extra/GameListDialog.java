/*
 * Loads the category tags over HTTP and fills a RecyclerView with them. The request starts in
 * afterOnCreate. Its callback may run on any thread; it parses the reply and hands the result to
 * showGames. showGames refills mGames on the main thread and tells the adapter. mGames is the list
 * the adapter was built over, so it is refilled in place instead of being replaced. Each row binds
 * one GameItem; a tap reports it through the listener given to setListener and dismisses the
 * sheet, while tv_cancel dismisses without reporting anything.
 */
package com.bratetix.taobaobei.module.room.extra;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseDialog;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.game.GameItem;
import com.bratetix.taobaobei.pojo.game.GameListResponse;
import com.bratetix.taobaobei.util.HttpUtils;

import java.util.ArrayList;

import lib.okhttp.simple.HttpListener;
import lib.recyclerview.LinearLayoutManager;

/**
 * Bottom sheet listing the room games (w1/game/list, datatype=room). A tap reports the game to the
 * listener and closes the sheet. The list is loaded each time the sheet is created.
 */
public class GameListDialog extends BaseDialog {

    private TextView tv_tip;
    private TextView tv_cancel;
    private RecyclerView rv_games;
    /**
     * Created empty with the dialog, so the adapter has a list before any reply arrives; only
     * showGames changes its contents.
     */
    private ArrayList<GameItem> mGames = new ArrayList<>();
    private Adapter mAdapter;
    /**
     * May stay null: the row tap checks it and still dismisses, so a sheet without a listener
     * still closes on a tap.
     */
    private GameListListener listener;

    public GameListDialog(@NonNull Context context) {
        super(context);
    }

    public GameListDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected GameListDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_gamelist);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Starts the request. Its reply writes to tv_tip and mAdapter, which onFindView and
        // onInitViews set up.
        getGames();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_tip = (TextView) findViewById(R.id.tv_tip);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        rv_games = (RecyclerView) findViewById(R.id.rv_games);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        initWindow(1, 0, Gravity.BOTTOM);
        // The adapter is built over mGames, the same list object that showGames later clears and
        // refills.
        mAdapter = new Adapter(getActivity(), mGames);
        rv_games.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_games.setAdapter(mAdapter);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_cancel:
                // Closes without calling the listener, so the caller sees no selection at all.
                dismiss();
                break;
        }
    }

    private void getGames() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("datatype", "room");
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/game/list?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // A network failure is handled like an empty list: no rows are shown and the tip
                // becomes visible.
                showGames(null);
            }

            @Override
            public void onHttpSuccess(String result) {
                ArrayList<GameItem> games = null;
                // Any parse failure, such as malformed JSON, a null parse result or a missing
                // api_code, lands in the empty catch and leaves games null.
                try {
                    GameListResponse responseResult = new Gson().fromJson(result, GameListResponse.class);
                    // Only api_code "200" counts as success. Any other code, for example "500",
                    // leaves games null and the empty tip is shown.
                    if (responseResult.getApi_code().equals("200")) {
                        games = responseResult.data;
                    }
                } catch (Exception e) {
                }
                showGames(games);
            }
        });
    }

    /**
     * Runs the list change on the main thread, whatever thread the reply came on. A failed or
     * empty reply leaves the tip saying there are no games.
     */
    private void showGames(final ArrayList<GameItem> games) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing first means a reply replaces the old rows rather than adding to them.
                mGames.clear();
                if (games != null) {
                    mGames.addAll(games);
                }
                // The text is set every time but is visible only for an empty list. Three games
                // hide it; a null reply or zero games show it.
                tv_tip.setText("暂无游戏");
                tv_tip.setVisibility(mGames.size() == 0 ? View.VISIBLE : View.GONE);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    public void setListener(GameListListener listener) {
        this.listener = listener;
    }

    private class Adapter extends BaseAdapter<Holder, GameItem> {

        public Adapter(Context context, ArrayList<GameItem> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_dialog_text, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            // Held as final so the row's click reports the item this row was last bound to.
            final GameItem item = getItem(position);
            holder.tv_name.setText(item.name);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSelected(item);
                    }
                    // Dismisses whether or not a listener is set.
                    dismiss();
                }
            });
        }
    }

    private class Holder extends RecyclerView.ViewHolder {
        public TextView tv_name;

        public Holder(View itemView) {
            super(itemView);
            // tv_name comes from item_dialog_text, the row layout that createItemView inflates.
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }
}
