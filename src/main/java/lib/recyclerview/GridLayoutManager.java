/*
 * Subclass of the support library grid manager that only forwards its two constructors, giving the
 * lib.recyclerview package a grid type of its own to extend.
 */
package lib.recyclerview;

import android.content.Context;

/**
 * 网格布局管理器：与支持库的 GridLayoutManager 相同的构造方法、常量与 SpanSizeLookup。
 */
public class GridLayoutManager extends android.support.v7.widget.GridLayoutManager {

    public GridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
