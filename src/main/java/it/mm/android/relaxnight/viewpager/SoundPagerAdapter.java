/*
 * Builds each page when it is needed: it inflates the page layout, fills in art and title from the
 * parallel pageIds and titles arrays, and wires a favourite toggle to FavoritesStore using the
 * page index as the sound id. The store is queried both when the page is built and on every click,
 * so the icon follows the stored rows rather than a cached flag. Only the real pages are counted;
 * InfinitePagerAdapter supplies the repeats.
 */
package it.mm.android.relaxnight.viewpager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import it.mm.android.relaxnight.R;
import it.mm.android.relaxnight.database.FavoritesStore;

/**
 * One page per sound: its art, its title and a toggle that adds it to or removes it from the
 * favourites, by sound index.
 */
public class SoundPagerAdapter extends PagerAdapter {

    private final Context context;
    private final int[] pageIds;
    private final String[] titles;
    private final FavoritesStore favoritesStore;

    public SoundPagerAdapter(Context context, int[] pageIds, String[] titles, FavoritesStore favoritesStore) {
        this.context = context;
        this.pageIds = pageIds;
        this.titles = titles;
        this.favoritesStore = favoritesStore;
    }

    @Override
    public int getCount() {
        return pageIds.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.sound_page, container, false);
        ((ImageView) page.findViewById(R.id.pageArt)).setImageResource(pageIds[position]);
        ((TextView) page.findViewById(R.id.pageTitle)).setText(titles[position]);
        final ImageView favorite = page.findViewById(R.id.pageFavorite);
        // The first icon shows whether a row for this index is already stored.
        showFavorite(favorite, favoritesStore.countFavorite(position) > 0);
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the store again on each click rather than flipping a local flag, so a
                // change made since the page was built is taken into account.
                boolean isFavorite = favoritesStore.countFavorite(position) > 0;
                if (isFavorite) {
                    favoritesStore.removeFavorite(position);
                } else {
                    favoritesStore.addFavorite(position);
                }
                // Shows the inverse of the state before the click, without reading the store back.
                showFavorite(favorite, !isFavorite);
            }
        });
        // PagerAdapter requires the page to be added here and an object returned. The page is
        // itself that object, so isViewFromObject can match by identity and destroyItem can cast
        // it back to a View.
        container.addView(page);
        return page;
    }

    private void showFavorite(ImageView favorite, boolean isFavorite) {
        favorite.setImageResource(isFavorite ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
