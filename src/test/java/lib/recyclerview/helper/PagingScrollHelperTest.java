package lib.recyclerview.helper;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page index that the gift panel of a room follows: a horizontal list 100 px wide whose
 * items are one page each.
 */
@RunWith(RobolectricTestRunner.class)
public class PagingScrollHelperTest {

    private RecyclerView mList;
    private PagingScrollHelper mHelper;
    private final ArrayList<Integer> mPages = new ArrayList<>();

    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mList = new RecyclerView(activity);
        mList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        mList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = new View(parent.getContext());
                v.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                return new RecyclerView.ViewHolder(v) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 10;
            }
        });
        activity.setContentView(mList, new ViewGroup.LayoutParams(100, 100));
        settle();
        mHelper = new PagingScrollHelper();
        mHelper.setUpRecycleView(mList);
        mHelper.setOnPageChangeListener(new PagingScrollHelper.onPageChangeListener() {
            @Override
            public void onPageChange(int index) {
                mPages.add(index);
            }
        });
    }

    @Test
    public void thePageIndexFollowsTheWholePageTheListStopsOn() {
        assertEquals(100, mList.getWidth());

        // Let go past the middle of page 1: the list moves on to page 1.
        mList.smoothScrollBy(130, 0);
        settle();
        assertEquals(100, mList.computeHorizontalScrollOffset());
        assertEquals("[1]", mPages.toString());

        // Let go short of the middle: back to page 1, no new index.
        mList.smoothScrollBy(40, 0);
        settle();
        assertEquals(100, mList.computeHorizontalScrollOffset());
        assertEquals("[1]", mPages.toString());

        // A fling turns exactly one page.
        mList.fling(8000, 0);
        settle();
        assertEquals(200, mList.computeHorizontalScrollOffset());
        assertEquals("[1, 2]", mPages.toString());

        // After the list is put on page 6 directly, the index counts from there.
        ((LinearLayoutManager) mList.getLayoutManager()).scrollToPositionWithOffset(6, 0);
        settle();
        mHelper.setStartPageIndex(6);
        mHelper.setPageIndex(6);
        mList.smoothScrollBy(-70, 0);
        settle();
        assertEquals(500, mList.computeHorizontalScrollOffset());
        assertEquals("[1, 2, 5]", mPages.toString());
    }
}
