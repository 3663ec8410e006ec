/*
 * Adapts ViewPager's page-transform callback to a single protected hook, so subclasses only
 * implement onTransform with the page and its offset.
 */
package lib.viewpager.transform;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 翻页效果基类：ViewPager 每次滚动时对每一页调用 onTransform。
 * position 为该页相对当前页的位置：0 为当前页，-1 为左边一页，1 为右边一页。
 */
public abstract class ABaseTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        onTransform(page, position);
    }

    protected abstract void onTransform(View view, float position);
}
