/*
 * List manager that reports automatic measuring as enabled. It otherwise forwards both
 * constructors unchanged to lib.recyclerview.LinearLayoutManager and keeps all of its layout
 * behavior.
 */
package lib.recyclerview;

import android.content.Context;

/**
 * 按内容测量的列表布局管理器：用于嵌在可滚动页面里的列表。
 * 开启自动测量后，wrap_content 的 RecyclerView 按全部条目的总尺寸测量（外层不限高度时整个展开），
 * 高度受限时仍可在自身范围内滚动。
 */
public class AutoMeasureLinearLayoutManager extends LinearLayoutManager {

    public AutoMeasureLinearLayoutManager(Context context) {
        super(context);
    }

    public AutoMeasureLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }
}
