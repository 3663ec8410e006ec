/*
 * Keeps one page's root view in a final field that is set once, at construction.
 */
package lib.viewpager.banner.adapter;

import android.view.View;

/**
 * 轮播页的视图持有者：保存一页的根视图，子类在构造方法里查找页内的控件。
 */
public class ViewHolder {

    public final View itemView;

    public ViewHolder(View itemView) {
        this.itemView = itemView;
    }
}
