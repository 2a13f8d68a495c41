/*
 * Bundles the views of one sound row with the seek bar's maximum and two caller-managed fields: a
 * progress value and an updating flag. The holder never touches the views and never checks these
 * values; callers read and write them through the accessors.
 */
package it.mm.android.relaxnight.audio;

import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class PlayerViewHolder {
    private final ImageView iconView, artView;
    private final SeekBar seekBar;

    private final int maxProgress;
    private final TextView titleView, timeView;

    /**
     * Starts false; nothing here sets it except setUpdating.
     */
    private boolean updating = false;
    /**
     * Starts at 0 and is not tied to seekBar or checked against maxProgress.
     */
    private int progress;

    public PlayerViewHolder(ImageView artView, SeekBar seekBar, TextView titleView, TextView timeView, ImageView iconView, int maxProgress) {
        this.artView = artView;
        this.seekBar = seekBar;
        this.titleView = titleView;
        this.timeView = timeView;
        this.iconView = iconView;
        this.maxProgress = maxProgress;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public ImageView getArtView() {
        return artView;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public ImageView getIconView() {
        return iconView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getTimeView() {
        return timeView;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isUpdating() {
        return updating;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
