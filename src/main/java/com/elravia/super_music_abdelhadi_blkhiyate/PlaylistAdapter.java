/*
 * Binds a playlist to RecyclerView rows. onCreateViewHolder inflates the layout given to the
 * constructor and routes a row's tap and long-press menu to the two listeners. onBindViewHolder
 * fills each row from the playlist item at that position. setPlaylist swaps the list and redraws
 * all rows, while getItem and getItemCount treat a null playlist as empty. A row's cache line is
 * read from the shared AudioCacheService cache every time the row is bound, so it is only as fresh
 * as the last rebind.
 */
package com.elravia.super_music_abdelhadi_blkhiyate;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a screen's playlist: a row per track from the screen's row layout, with the current
 * track's row marked and what the shared audio cache holds of each track. A tap on a row and its
 * long-press context menu go to the screen's listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    // The cache file all the screens switch the cache service to.
    static final String CACHE_FILE = "audio_cache.dat";

    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu contextMenu, int position);
    }

    /**
     * Finds the title and cache-state views once for each inflated row, so binding does not search
     * the layout again; the row layout must contain row_title and row_cache_state.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView cacheState;

        RowHolder(View row) {
            super(row);
            this.title = (TextView) row.findViewById(R.id.row_title);
            this.cacheState = (TextView) row.findViewById(R.id.row_cache_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row, chosen by the screen that builds the adapter; it
     * must hold both views RowHolder looks up.
     */
    private final int rowLayout;
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because the new list may differ from the old one in length, order and
        // current index.
        notifyDataSetChanged();
    }

    /** The track at the position, or null when there is none. */
    AudioItem getItem(int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(this.inflater.inflate(this.rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, not when the holder is made, because
                // one holder is rebound to other positions as the list scrolls.
                PlaylistAdapter.this.clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Same position lookup as for taps, so the menu the listener fills applies to the
                // row that was long-pressed.
                PlaylistAdapter.this.contextMenuListener.onCreateItemContextMenu(contextMenu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = this.playlist.getItem(position);
        // TextUtils.isEmpty covers both a null title and an empty one, so a track without a title
        // shows its URI instead.
        holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        // Only the row at the playlist's current index is activated; the mark moves only when rows
        // are rebound after the index changes.
        holder.itemView.setActivated(this.playlist.isCurrentIndex(position));
        holder.cacheState.setText(cacheStateText(item.uri));
    }

    /**
     * Returns a string resource id, which setText(int) resolves. The cached flag is checked before
     * the state, so a downloaded track whose state is PLAYING still reads Downloaded. When no
     * cache is loaded, CacheItem.empty() supplies the state, and a state not listed here reads as
     * none.
     */
    private int cacheStateText(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        CacheItem cacheItem = cache != null ? cache.getItem(uri) : CacheItem.empty();
        if (cacheItem.cached) {
            return R.string.cache_state_downloaded;
        }
        switch (cacheItem.state) {
            case QUEUED:
                return R.string.cache_state_queued;
            case DOWNLOADING:
                return R.string.cache_state_downloading;
            case ERROR:
                return R.string.cache_state_error;
            default:
                return R.string.cache_state_none;
        }
    }
}
