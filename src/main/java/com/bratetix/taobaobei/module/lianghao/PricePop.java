/*
 * A full-width drop-down that offers five price choices. A click on any choice sends a fixed code
 * string to the listener and closes the popup. The popup's own dismiss event is forwarded to the
 * listener as onDismiss, which the list fragment uses to clear the highlight on its price tab.
 * Views are set up through the BasePopWindow hooks: the layout is set, views are looked up, labels
 * are filled in and click listeners are attached.
 */
package com.bratetix.taobaobei.module.lianghao;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BasePopWindow;

public class PricePop extends BasePopWindow implements PopupWindow.OnDismissListener {

    /**
     * May be null; every callback checks for it before calling.
     */
    private Listener listener;
    private TextView tv_all;
    private TextView tv_1;
    private TextView tv_2;
    private TextView tv_3;
    private TextView tv_4;

    public PricePop(Context context) {
        super(context);
    }


    @Override
    public void onSetAttr() {
        setWidth(1.0f);
    }

    @Override
    protected void onSetContentView() {
        setContentView(R.layout.pop_lianghaoprice);
    }

    @Override
    protected void onFindView(View view) {
        tv_all = (TextView) view.findViewById(R.id.tv_all);
        tv_1 = (TextView) view.findViewById(R.id.tv_1);
        tv_2 = (TextView) view.findViewById(R.id.tv_2);
        tv_3 = (TextView) view.findViewById(R.id.tv_3);
        tv_4 = (TextView) view.findViewById(R.id.tv_4);
    }

    @Override
    protected void initViews() {
        // Labels are built from fixed ranges plus the configured balance name, and the top band
        // adds a localized suffix instead of an upper bound.
        tv_1.setText("1-999" + App.getApp().getAppConfig().balance_name);
        tv_2.setText("1000-9999" + App.getApp().getAppConfig().balance_name);
        tv_3.setText("10000-49999" + App.getApp().getAppConfig().balance_name);
        tv_4.setText("50000" + App.getApp().getAppConfig().balance_name+getContext().getResources().getString(R.string.LiangHao_txt_6));
    }

    @Override
    protected void onSetListener() {
        tv_all.setOnClickListener(this);
        tv_1.setOnClickListener(this);
        tv_2.setOnClickListener(this);
        tv_3.setOnClickListener(this);
        tv_4.setOnClickListener(this);
        getPopupWindow().setOnDismissListener(this);
    }

    @Override
    public void onClick(View v) {
        // Codes follow the order of the choices: "0" for all, then "1" to "4" for the bands from
        // lowest to highest. All sends "0" rather than null, so the host still sends a price
        // parameter.
        switch (v.getId()) {
            case R.id.tv_all:
                if (listener != null) {
                    listener.onSelected("0");
                }
                break;
            case R.id.tv_1:
                if (listener != null) {
                    listener.onSelected("1");
                }
                break;
            case R.id.tv_2:
                if (listener != null) {
                    listener.onSelected("2");
                }
                break;
            case R.id.tv_3:
                if (listener != null) {
                    listener.onSelected("3");
                }
                break;
            case R.id.tv_4:
                if (listener != null) {
                    listener.onSelected("4");
                }
                break;
        }
        // Closing after any click fires onDismiss below, so the listener always gets onDismiss
        // after onSelected.
        dismiss();
    }

    @Override
    protected void afterOnCreate() {

    }

    /**
     * Should be set before the popup is shown; without one, clicks only close the popup.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss() {
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * onSelected delivers the chosen code; onDismiss fires whenever the popup closes, by selection
     * or otherwise.
     */
    public interface Listener {
        void onSelected(String msg);

        void onDismiss();
    }
}
