/*
 * Collects a count, a total, an optional message and an on/off service choice, checks them, and
 * hands them to a registered Listener through onSendPack before asking it to close through
 * onClose. onFindView looks up every view into fields that onInitViews and onSetListener then use,
 * so those two must run after it. onInitViews fills the labels from App's user info and config,
 * and notifyBalance refreshes the balance shown later. Back, confirm and the charge row all end in
 * onClose, so the host decides how the fragment is removed.
 */
package com.bratetix.taobaobei.widget.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.module.personal.balance.MyBalanceActivity;

public class FaHongBaoFragment extends BaseFragment {

    private ImageView iv_back;
    private EditText et_count;
    private EditText et_total;
    private EditText et_msg;
    private LinearLayout parentLL;
    private TextView tv_mintip;
    private TextView tv_totalunit;
    private TextView tv_current;
    private TextView tv_servicetip;
    private LinearLayout serviceLL;//服务费
    private LinearLayout chargeLL;//充值
    private TextView tv_yue;
    private TextView tv_confirm;
    /**
     * While this is null, back and confirm do nothing and no data leaves the fragment.
     */
    private Listener listener;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_fahongbao);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        parentLL = (LinearLayout) findViewById(R.id.parentLL);
        tv_mintip = (TextView) findViewById(R.id.tv_mintip);
        tv_totalunit = (TextView) findViewById(R.id.tv_totalunit);
        tv_current = (TextView) findViewById(R.id.tv_current);
        tv_servicetip = (TextView) findViewById(R.id.tv_servicetip);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        tv_yue = (TextView) findViewById(R.id.tv_yue);
        serviceLL = (LinearLayout) findViewById(R.id.serviceLL);
        chargeLL = (LinearLayout) findViewById(R.id.chargeLL);
        et_msg = (EditText) findViewById(R.id.et_msg);
        et_total = (EditText) findViewById(R.id.et_total);
        et_count = (EditText) findViewById(R.id.et_count);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Shows the balance string as App stores it; notifyBalance repeats this line when the
        // balance changes.
        tv_yue.setText(App.getApp().getUserInfo().balance);
        // The minimum "10" in this text must match the check in the confirm branch of onClick,
        // which shows this same text as its toast.
        tv_mintip.setText(getResources().getString(R.string.HongBao_txt_13) + "10" + App.getApp().getAppConfig().balance_name);
        tv_totalunit.setText(App.getApp().getAppConfig().balance_name);
        tv_current.setText(getResources().getString(R.string.HongBao_txt_17) + App.getApp().getAppConfig().balance_name);
        tv_servicetip.setText("(" + getResources().getString(R.string.HongBao_txt_11) + App.getApp().getAppConfig().quanfu_hongbao_price + App.getApp().getAppConfig().balance_name + getResources().getString(R.string.HongBao_txt_12) + ")");
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // The fragment handles these clicks itself in onClick by view id; parentLL has no case in
        // that switch, so its click only reaches super.onClick.
        iv_back.setOnClickListener(this);
        parentLL.setOnClickListener(this);
        serviceLL.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
        chargeLL.setOnClickListener(this);
        et_count.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clamps the count into 1..500 as the user types: "0" becomes "1" and "750"
                // becomes "500". setText fires this watcher again, but the new value is in range,
                // so the second pass changes nothing. Empty, non-numeric or too-long input fails
                // to parse and is left as typed.
                String counts = et_count.getText().toString();
                try {
                    int count = Integer.parseInt(counts);
                    if (count <= 0) {
                        counts = "1";
                        et_count.setText(counts);
                    } else if (count > 500) {
                        counts = "500";
                        et_count.setText(counts);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                if (listener != null) {
                    listener.onClose();
                }
                break;
            case R.id.tv_confirm:
                if (listener != null) {
                    String count = et_count.getText().toString();
                    String total = et_total.getText().toString();
                    String msg = et_msg.getText().toString();
                    // The service row's selected state, toggled in the serviceLL case below, is
                    // the boolean passed on as quanfu.
                    boolean service = serviceLL.isSelected();

                    // Returning here keeps the form open so the user can fill in the missing
                    // field.
                    if (TextUtils.isEmpty(count) || TextUtils.isEmpty(total)) {
                        showToastShort(getResources().getString(R.string.HongBao_tip_1));
                        return;
                    }
                    try {
                        // A total under 10, such as "5", is replaced by "10" and the minimum tip
                        // is shown; the return makes the user confirm again instead of sending the
                        // corrected amount at once.
                        long total_lon = Long.parseLong(total);
                        if (total_lon < 10) {
                            total = "10";
                            et_total.setText(total);
                            showToastShort(tv_mintip.getText().toString());
                            return;
                        }
                    } catch (Exception e) {

                    }

                    // An empty message is sent as the field's hint text.
                    if (TextUtils.isEmpty(msg)) {
                        msg = et_msg.getHint().toString();
                    }


                    listener.onSendPack(count, total, service, msg);
                }
                // Closes through the back button's click path, so the host gets onClose right
                // after onSendPack.
                iv_back.callOnClick();
                break;
            case R.id.serviceLL:
                serviceLL.setSelected(!serviceLL.isSelected());
                break;
            case R.id.chargeLL:
                // Opens the balance screen and closes this fragment in the same click.
                MyBalanceActivity.startFrom(getContext(), null);
                iv_back.callOnClick();
                break;
        }
    }

    /**
     * tv_yue is null until onFindView runs, so a call before the view exists does nothing; later
     * calls reread the balance from App.
     */
    public void notifyBalance() {
        if (tv_yue != null) {
            tv_yue.setText(App.getApp().getUserInfo().balance);
        }
    }

    /**
     * onSendPack receives the form's strings, with the count already clamped to 1..500 by the
     * watcher and the total at least 10 whenever it parsed as a number.
     */
    public interface Listener {
        void onClose();

        void onSendPack(String total_num, String total_bobi, boolean quanfu, String msg);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
