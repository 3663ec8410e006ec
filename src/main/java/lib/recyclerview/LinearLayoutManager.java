/*
 * Subclass of the support library list manager that only forwards its two constructors, giving the
 * package a list type of its own to extend.
 */
package lib.recyclerview;

import android.content.Context;

/**
 * 列表布局管理器：与支持库的 LinearLayoutManager 相同的构造方法与常量（HORIZONTAL / VERTICAL）。
 */
public class LinearLayoutManager extends android.support.v7.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context) {
        super(context);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
