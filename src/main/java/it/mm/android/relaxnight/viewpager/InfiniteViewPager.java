/*
 * Both overrides cast the adapter to InfinitePagerAdapter, so this pager works only with that
 * adapter. setCurrentItem takes a sound index, not a raw position.
 */
package it.mm.android.relaxnight.viewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager for an {@link InfinitePagerAdapter}: it starts in the middle of the repeated pages
 * on the first sound, and setCurrentItem(i) goes to the nearest page of sound i, so every
 * position stays equal to its sound index modulo the number of sounds.
 */
public class InfiniteViewPager extends ViewPager {

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        int count = ((InfinitePagerAdapter) adapter).getRealCount();
        // With 14 real pages the start is 14 * 500 = 7000, which shows sound 0 with 7000 pages of
        // room on either side. false jumps there without animation.
        super.setCurrentItem(count * (InfinitePagerAdapter.LOOPS / 2), false);
    }

    @Override
    public void setCurrentItem(int item) {
        int count = ((InfinitePagerAdapter) getAdapter()).getRealCount();
        // Rounds the current position down to the start of its block, then adds the sound index.
        // At 7005, setCurrentItem(2) goes to 7005 - 5 + 2 = 7002, three pages back, with the
        // smooth scroll of the one-argument call.
        super.setCurrentItem(getCurrentItem() - getCurrentItem() % count + item);
    }
}
