/*
 * Shows a popup offering a send or a receive choice. A tap on either option reports SEND (0) or
 * RECEIVE (1), with its label text, to the registered Listener and then closes the popup. The
 * labels come from string resources loaded in afterOnCreate.
 */
package com.bratetix.taobaobei.module.rank;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BasePopWindow;

public class SendReceivePop extends BasePopWindow {

    private TextView tv_send;
    private TextView tv_receive;
    public static final int SEND = 0;
    public static final int RECEIVE = 1;
    private String sendTxt;
    private String receiveTxt;

    /**
     * Optional; when null, a tap only dismisses the popup.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public SendReceivePop(Context context) {
        super(context);
    }

    @Override
    public void onSetAttr() {
        setWidth(1f);
    }

    @Override
    protected void onSetContentView() {
        setContentView(R.layout.pop_sendreceive);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void onSetListener() {
        tv_send.setOnClickListener(this);
        tv_receive.setOnClickListener(this);
    }

    /**
     * dismiss runs after the switch for any click, including ids that match no case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_send:
                if (listener != null) {
                    listener.onSelected(SEND, sendTxt);
                }
                break;
            case R.id.tv_receive:
                if (listener != null) {
                    listener.onSelected(RECEIVE, receiveTxt);
                }
                break;
        }
        this.dismiss();
    }

    @Override
    protected void afterOnCreate() {
        sendTxt = getContext().getResources().getString(R.string.Rank_txt_1);
        receiveTxt = getContext().getResources().getString(R.string.Rank_txt_2);
    }

    @Override
    protected void onFindView(View view) {
        tv_send = (TextView) view.findViewById(R.id.tv_send);
        tv_receive = (TextView) view.findViewById(R.id.tv_receive);
    }

    /**
     * type is SEND or RECEIVE, and txt is the matching label from Rank_txt_1 or Rank_txt_2.
     */
    public interface Listener {
        void onSelected(int type, String txt);
    }
}
