/*
 * Wraps a finite PagerAdapter and reports LOOPS times its page count, mapping every position to a
 * real page with position % getRealCount(). With 14 sounds the count is 14,000, and position 7005
 * builds real page 5. Each call is delegated, so the wrapped adapter only ever sees indexes from 0
 * to count - 1.
 */
package it.mm.android.relaxnight.viewpager;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Repeats the pages of another adapter many times over, so that the pager seems endless. Page
 * position p shows the wrapped page p % getRealCount().
 */
public class InfinitePagerAdapter extends PagerAdapter {

    /**
     * Package-private so InfiniteViewPager can start at LOOPS / 2, which leaves 500 copies of the
     * pages on each side.
     */
    static final int LOOPS = 1000;
    private final PagerAdapter adapter;

    public InfinitePagerAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
    }

    public int getRealCount() {
        return adapter.getCount();
    }

    @Override
    public int getCount() {
        return getRealCount() * LOOPS;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return adapter.instantiateItem(container, position % getRealCount());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Gets the same real index that instantiateItem used, so the wrapped adapter receives
        // matching create and destroy pairs.
        adapter.destroyItem(container, position % getRealCount(), object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return adapter.isViewFromObject(view, object);
    }
}
