/*
 * Feeds wheel rows from the adapter's own list. setList refills that list and notifies observers,
 * getView hands each row to bindView, and bindView reuses or creates a WheelItem and fills it with
 * the text that setData returns.
 */
package lib.wheelview.one.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import lib.wheelview.one.widget.WheelItem;

/**
 * 滚轮数据适配器。默认每行是一个 WheelItem，显示 setData(条目) 返回的文字；
 * 子类可改写 setData 决定文字，或改写 bindView 自己生成行视图。
 */
public abstract class ArrayWheelAdapter<T> extends BaseAdapter {

    private final Context mContext;
    private final List<T> mList = new ArrayList<>();

    public ArrayWheelAdapter(Context context) {
        mContext = context;
    }

    /**
     * 换成新的数据（由 WheelView.setWheelData 调用）。
     */
    public void setList(List<T> list) {
        mList.clear();
        // Clearing first means a null list leaves the adapter empty instead of keeping the old
        // rows.
        if (list != null) {
            mList.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * @return 条目显示的文字
     */
    public String setData(T item) {
        // Null items show as empty text, and others go through String.valueOf, so the Integer 7
        // shows as "7".
        return item == null ? "" : String.valueOf(item);
    }

    public View bindView(int position, View convertView, ViewGroup parent) {
        // A null or foreign recycled view is replaced by a new WheelItem, so the cast below cannot
        // fail.
        if (!(convertView instanceof WheelItem)) {
            convertView = new WheelItem(mContext);
        }
        ((WheelItem) convertView).setText(setData(getItem(position)));
        return convertView;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }
}
