/*
 * Binds each track of a Playlist to a row of a RecyclerView list. Rows are bound from the
 * playlist's size, items and current index. Taps and long-press menus go back as track indexes
 * through the two listener interfaces given at construction. The playlist can be null or replaced
 * with setPlaylist, which rebinds every row, and a null playlist shows no rows.
 */
package com.dranelix.LaguJudikaOffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each: the title, the description when there is one,
 * and the current track in bold. A tap plays a row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClicked(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Held by reference, so the row count and the bold row come from the playlist's state at the
     * time each row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since both the count and the current track may differ in the new
        // playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return (playlist != null) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getItem returns null for a null playlist or an index out of range, so past this check
        // playlist is known to be non-null.
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        boolean current = (position == playlist.getCurrentIndex());
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The bold style and the activated state are set to true or false on every bind, since a
        // recycled holder keeps what an earlier row gave it.
        holder.itemView.setActivated(current);
        boolean hasDescription = (item.description != null) && (item.description.length() > 0);
        // The text is cleared as well as hidden so a recycled row never holds an earlier track's
        // description.
        holder.description.setText(hasDescription ? item.description : "");
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is the row's current index, which can be RecyclerView.NO_POSITION
            // (-1) while the row is being removed; the listener gets it unchanged.
            itemClickListener.onItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
