/*
 * Grid manager that reports automatic measuring as enabled. It otherwise forwards both
 * constructors unchanged to lib.recyclerview.GridLayoutManager and keeps all span and layout
 * behavior.
 */
package lib.recyclerview;

import android.content.Context;

/**
 * 按内容测量的网格布局管理器：用于嵌在可滚动页面里的网格。
 * 开启自动测量后，wrap_content 的 RecyclerView 按全部条目的总尺寸测量（外层不限高度时整个展开），
 * 高度受限时仍可在自身范围内滚动。
 */
public class AutoMeasureGrideLayoutManager extends GridLayoutManager {

    public AutoMeasureGrideLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public AutoMeasureGrideLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }
}
