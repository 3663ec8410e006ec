/*
 * Shows a fixed list of banks in a RecyclerView and hands the tapped one back to the caller as the
 * "code" and "name" extras with RESULT_OK. The BaseActivity hooks share the view fields:
 * onFindView fills iv_back and rv_banks, which afterOnCreate and onSetListener then use, so it
 * must run first. The adapter's row click calls back into choose, which sets the result and
 * finishes. The back arrow finishes without a result, so the caller sees RESULT_CANCELED.
 */
package com.bratetix.taobaobei.module.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseAdapter;

import java.util.ArrayList;

import lib.recyclerview.LinearLayoutManager;

/**
 * 选择银行: the banks a withdrawal card can belong to. A tap returns the bank's code (sent as
 * banktype with the verification) and name, the same "code"/"name" pair the agent picker returns.
 */
public class BankChooseActivity extends BaseActivity {

    /**
     * Each row is {code, name}: index 0 is returned as "code" and index 1 is shown and returned as
     * "name". Row order is display order.
     */
    private static final String[][] BANKS = {
            {"ICBC", "中国工商银行"},
            {"ABC", "中国农业银行"},
            {"BOC", "中国银行"},
            {"CCB", "中国建设银行"},
            {"BOCOM", "交通银行"},
            {"PSBC", "中国邮政储蓄银行"},
            {"CMB", "招商银行"},
            {"CITIC", "中信银行"},
            {"CEB", "中国光大银行"},
            {"CMBC", "中国民生银行"},
            {"CIB", "兴业银行"},
            {"SPDB", "上海浦东发展银行"},
            {"GDB", "广发银行"},
            {"PAB", "平安银行"},
            {"HXB", "华夏银行"},
    };

    private ImageView iv_back;
    private RecyclerView rv_banks;
    /**
     * Holds the same row arrays as BANKS, not copies, in the ArrayList form the adapter takes.
     */
    private ArrayList<String[]> mBanks;

    /**
     * Request code 15, which IdentityActivity checks in onActivityResult. An intent passed in keeps
     * its extras; only its target class is replaced.
     */
    public static void startFromResult(Activity context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, BankChooseActivity.class);
        } else {
            intent.setClass(context, BankChooseActivity.class);
        }
        context.startActivityForResult(intent, 15);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bankchoose);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Rebuilt on each create, so the list always starts from BANKS.
        mBanks = new ArrayList<>();
        for (String[] bank : BANKS) {
            mBanks.add(bank);
        }
        // rv_banks must already be set by onFindView, or this throws.
        rv_banks.setLayoutManager(new LinearLayoutManager(this));
        rv_banks.setAdapter(new Adapter(this, mBanks));
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        rv_banks = (RecyclerView) findViewById(R.id.rv_banks);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        // The base listeners are set first, then the back arrow is routed to onClick below.
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base click handling runs before the back arrow is checked.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                // No setResult here, so the caller gets RESULT_CANCELED and no data.
                finish();
                break;
        }
    }

    /**
     * For example, tapping "招商银行" returns code "CMB" and name "招商银行". setResult comes before
     * finish so the result reaches the caller.
     */
    private void choose(String[] bank) {
        Intent intent = new Intent();
        intent.putExtra("code", bank[0]);
        intent.putExtra("name", bank[1]);
        setResult(RESULT_OK, intent);
        finish();
    }

    private class Adapter extends BaseAdapter<Holder, String[]> {

        public Adapter(Context context, ArrayList<String[]> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // The parent is used only for layout params; attaching is left to the RecyclerView.
            return LayoutInflater.from(getContext()).inflate(R.layout.item_dialog_text, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            // Final so the click listener captures this row. The listener is reset on every bind,
            // so a recycled view never returns the bank it showed before.
            final String[] bank = getItem(position);
            holder.tv_name.setText(bank[1]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(bank);
                }
            });
        }
    }

    private class Holder extends RecyclerView.ViewHolder {
        public TextView tv_name;

        public Holder(View itemView) {
            super(itemView);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }
}
