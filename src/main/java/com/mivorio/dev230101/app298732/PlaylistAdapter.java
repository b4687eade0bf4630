/*
 * Binds a Playlist to RecyclerView rows: the row count and each row's title come from the
 * playlist, and the row at the playlist's current index gets a highlight background. Taps and
 * context-menu requests go to the two listeners given to the constructor, carrying the position
 * the row was bound at. setPlaylist swaps the data and rebinds every row, and a null playlist
 * shows an empty list.
 */
package com.mivorio.dev230101.app298732;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per track of a playlist, with its title; the playlist's current track is marked.
 * A tap selects the track and a row's context menu is filled by the listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    interface OnCreateTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        RowHolder(View itemView) {
            super(itemView);
            // The row layout must hold a TextView with id row_title; it is looked up once here so
            // that binding a row needs no lookup.
            titleView = (TextView) itemView.findViewById(R.id.row_title);
        }
    }

    private final Context context;
    private final OnTrackSelectedListener trackSelectedListener;
    private final OnCreateTrackMenuListener createTrackMenuListener;
    /**
     * Not final because setPlaylist replaces it; it may be null, which getItem and getItemCount
     * treat as an empty list.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
                    OnCreateTrackMenuListener createTrackMenuListener, Playlist playlist) {
        this.context = context;
        this.trackSelectedListener = trackSelectedListener;
        this.createTrackMenuListener = createTrackMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ in size and in which track is
        // current.
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null outside the playlist.
     */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With a null playlist the count is 0, so RecyclerView never calls onBindViewHolder, which
        // reads playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params are applied.
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, final int position) {
        holder.titleView.setText(getItem(position).title);
        // Every row is set explicitly, so a recycled row that was current loses its highlight.
        holder.itemView.setBackgroundResource(playlist.isCurrentIndex(position) ?
                R.color.row_current_background : android.R.color.transparent);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the position captured when this row was last bound.
                trackSelectedListener.onTrackSelected(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The menu is filled by the listener, which gets the same bound position as a tap
                // does.
                createTrackMenuListener.onCreateTrackMenu(menu, position);
            }
        });
    }
}
