/*
 * Builds list rows from two arrays matched by position: titles held by ArrayAdapter and icons
 * passed in. The text colour is chosen by night mode. icons needs at least as many entries as
 * titles, or getView fails for the extra rows.
 */
package it.mm.android.relaxnight;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of icon and title for the sound lists. Items are the titles.
 */
public class SoundListAdapter extends ArrayAdapter<String> {

  private final Integer[] icons;
  private final boolean nightMode;

  public SoundListAdapter(Context context, String[] titles, Integer[] icons, boolean nightMode) {
    super(context, R.layout.list_row_sound, titles);
    this.icons = icons;
    this.nightMode = nightMode;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A recycled row is reused when the list offers one, and a new row is inflated only otherwise.
    // Icon, text and colour are all set below, so a reused row keeps nothing from its last
    // position.
    View row = convertView != null ? convertView
            : LayoutInflater.from(getContext()).inflate(R.layout.list_row_sound, parent, false);
    ImageView icon = row.findViewById(R.id.rowIcon);
    TextView title = row.findViewById(R.id.rowTitle);
    icon.setImageResource(icons[position]);
    title.setText(getItem(position));
    title.setTextColor(nightMode ? Color.WHITE : Color.BLACK);
    return row;
  }
}
