/*
 * A two-tab panel. Tapping tv_detail or tv_success shows the matching child panel, hides the
 * other, recolors both labels and slides the underline under the chosen tab. It opens on the
 * detail tab. queryData starts loading both children. regist and release pass EventBus
 * registration on to them, and release also calls the record list's own release.
 */
package com.bratetix.taobaobei.widget.view.wawaroombottom;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.widget.view.wawaroombottom.detail.WaWaRoomDetailRL;
import com.bratetix.taobaobei.widget.view.wawaroombottom.record.RoomRecordListRL;

import lib.util.DisplayUtil;

public class WaWaRoomBottomRL extends RelativeLayout implements View.OnClickListener {
    private LinearLayout parentLL;
    private TextView tv_detail;
    private TextView tv_success;
    private WaWaRoomDetailRL wawaRoomDetailRL;
    private RoomRecordListRL roomRecordListRL;
    private View underline;

    private int tColorOn;
    private int tColorNo;

    public WaWaRoomBottomRL(Context context) {
        super(context);
        init();
    }

    public WaWaRoomBottomRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaWaRoomBottomRL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WaWaRoomBottomRL(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // The inflated layout must hold a WaWaRoomDetailRL and a RoomRecordListRL under these ids,
        // or the casts below throw ClassCastException.
        parentLL = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_wawaroombottom, this, false);
        addView(parentLL);
        tv_detail = (TextView) parentLL.findViewById(R.id.tv_detail);
        tv_success = (TextView) parentLL.findViewById(R.id.tv_success);
        wawaRoomDetailRL = (WaWaRoomDetailRL) parentLL.findViewById(R.id.wawaRoomDetailRL);
        roomRecordListRL = (RoomRecordListRL) parentLL.findViewById(R.id.roomRecordListRL);
        underline = parentLL.findViewById(R.id.underline);
        tv_detail.setOnClickListener(this);
        tv_success.setOnClickListener(this);

        // Read once. tColorOn marks the selected tab label and tColorNo the other one.
        tColorOn = getResources().getColor(R.color.wawaroom_top_txt_on);
        tColorNo = getResources().getColor(R.color.wawaroom_top_txt_no);

        // A translation of 0 keeps the underline at its layout position, which selectedDetail
        // treats as the detail tab.
        selectedDetail();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_detail:
                selectedDetail();
                break;
            case R.id.tv_success:
                selectedSuccess();
                break;
        }
    }

    /**
     * Only the record list gets roomnumber; the detail query takes no argument. The room number is
     * set before the first list load is asked for.
     */
    public void queryData(String roomnumber) {
        wawaRoomDetailRL.queryDetail();
        roomRecordListRL.setRoomNumber(roomnumber);
        roomRecordListRL.firstGetUserList();
    }

    private void selectedSuccess() {
        tv_success.setTextColor(tColorOn);
        tv_detail.setTextColor(tColorNo);
        // Moves the underline from its base position by the offset DisplayUtil.getViewDistX
        // returns for the two labels. selectedDetail animates it back to 0.
        underline.animate().translationX(DisplayUtil.getViewDistX(tv_success, tv_detail));

        // INVISIBLE rather than GONE, so the hidden panel keeps its layout space.
        roomRecordListRL.setVisibility(VISIBLE);
        wawaRoomDetailRL.setVisibility(INVISIBLE);

    }

    private void selectedDetail() {
        tv_success.setTextColor(tColorNo);
        tv_detail.setTextColor(tColorOn);
        underline.animate().translationX(0);

        roomRecordListRL.setVisibility(INVISIBLE);
        wawaRoomDetailRL.setVisibility(VISIBLE);
    }

    /**
     * Each child must be registered for its own EventBus updates to arrive.
     */
    public void regist() {
        roomRecordListRL.registerEventBus();
        wawaRoomDetailRL.registerEventBus();
    }

    /**
     * The record list is unregistered before its release call.
     */
    public void release(){
        wawaRoomDetailRL.unregisterEventBus();
        roomRecordListRL.unregisterEventBus();
        roomRecordListRL.release();
    }
}
