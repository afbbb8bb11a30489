/*
 * Binds a Playlist to a list view. getCount and getItem read the list directly, and getView fills
 * a reused or newly inflated row with the item's title and a playing or paused marker. The marker
 * depends on both the playlist's current index and its state. So after either changes, callers
 * must call setPlaylist or notifyDataSetChanged for the rows to be redrawn.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item: its title, and a marker on the current item while it plays or is
 * paused.
 */
final class PlaylistAdapter extends BaseAdapter {

    /**
     * Inflates the rows.
     */
    private final LayoutInflater inflater;

    /**
     * Row layout, holding row_title and row_state.
     */
    private final int rowLayout;

    /**
     * Shown list; may be null.
     */
    private Playlist playlist;

    PlaylistAdapter(final Context context, final Playlist playlist, final int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Replacing the list triggers a redraw. Passing null empties the view, because getCount then
     * reports zero.
     */
    final void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public final AudioItem getItem(final int position) {
        return this.playlist.getItem(position);
    }

    @Override
    public final long getItemId(final int position) {
        // Ids are just positions, so an id follows the row, not the track, when the list is
        // reordered.
        return position;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        // Rows are recycled, so a convertView keeps every view state from its last position. That
        // is why each branch below must set the marker's visibility.
        final View row = convertView != null ? convertView :
                this.inflater.inflate(this.rowLayout, parent, false);

        ((TextView) row.findViewById(R.id.row_title)).setText(this.getItem(position).getTitle());

        final ImageView state = (ImageView) row.findViewById(R.id.row_state);
        // Only the row at getCurrentIndex gets the playlist state. For example, with index 2
        // playing, row 2 shows the playing icon and every other row takes the GONE branch.
        final PlaybackState playback = position == this.playlist.getCurrentIndex() ?
                this.playlist.getState() : null;
        if (playback == PlaybackState.Playing) {
            state.setImageResource(R.drawable.ic_row_playing);
            state.setVisibility(View.VISIBLE);
        } else if (playback == PlaybackState.Paused) {
            state.setImageResource(R.drawable.ic_row_paused);
            state.setVisibility(View.VISIBLE);
        } else {
            state.setVisibility(View.GONE);
        }
        return row;
    }
}
