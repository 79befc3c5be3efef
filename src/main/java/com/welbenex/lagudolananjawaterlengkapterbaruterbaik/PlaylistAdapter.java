/*
 * Feeds a RecyclerView with one row per playlist track, reading each track and whether it is
 * current from the Playlist on every bind. Rows are inflated from the layout resource given to the
 * constructor, which needs views with the ids title and description. The current track is drawn
 * bold on the current_track colour, and every other row is reset to normal text on a transparent
 * background. Taps and context-menu creation on a row reach the two listeners with the row's
 * adapter position. setPlaylist swaps the data and redraws all rows.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, in the row layout it is given: the title and description, with
 * the current track marked. A tap and a long press are handed to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextListener {
        void onTrackMenuCreate(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayoutRes;
    /**
     * Resolved once from R.color.current_track when the adapter is built and not read again
     * afterwards.
     */
    private final int currentColor;
    /**
     * May be null: getItemCount then reports 0 and getItem returns null, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
        this.currentColor = ContextCompat.getColor(context, R.color.current_track);
    }

    /**
     * Replaces the whole list and rebinds every row. A change of the current track alone does not
     * restyle rows, which only change when they are rebound.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at a position, or null when there is none. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // No null check is needed here because binding only happens for positions below
        // getItemCount, which is 0 when there is no playlist.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Both branches set the typeface and the background, because a reused holder may still
        // carry the bold style and colour of the row it showed before.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setBackgroundColor(current ? currentColor : Color.TRANSPARENT);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION (-1) while the row is being removed or before
            // layout has caught up, and the listener receives that value unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Runs when the row's context menu is built on a long press; the screen adds the items
            // for that position to menu.
            contextListener.onTrackMenuCreate(menu, getAdapterPosition());
        }
    }
}
