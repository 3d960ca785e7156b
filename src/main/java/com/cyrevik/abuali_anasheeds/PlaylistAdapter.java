/*
 * Shows a Playlist in a RecyclerView. The adapter keeps the playlist it is given, and setPlaylist
 * swaps it and redraws every row. Each row is inflated from audio_list_row and filled from
 * getItem, and isCurrent sets whether the row is activated. Each ViewHolder registers itself as
 * its row's click and context-menu listener, so a tap or long press reaches the two constructor
 * listeners with the row's current adapter position.
 */
package com.cyrevik.abuali_anasheeds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the track list: each shows a track's title and description, and the current
 * track's row is activated. A tap and a long press go to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void buildItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Package-private and may be null: getItemCount then answers 0, so onBindViewHolder is never
     * called while it is null.
     */
    Playlist playlist;

    private final LayoutInflater inflater;
    /**
     * Neither listener may be null, since the holders call both of them without a check.
     */
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the new playlist may differ anywhere and no per-item
        // change is reported.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies the layout params.
        return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // This is set on every bind, so a recycled row that showed the current track loses its
        // activated state when it is reused for another track.
        holder.itemView.setActivated(playlist.isCurrent(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            // A long press opens the row's context menu; the activity receives the choice in
            // onContextItemSelected.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at tap time, not captured at bind time, so it follows
            // inserts and removals made since the row was bound.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            // The listener adds the menu items for this position; the selection itself is handled
            // elsewhere.
            contextMenuListener.buildItemContextMenu(menu, getAdapterPosition());
        }
    }
}
