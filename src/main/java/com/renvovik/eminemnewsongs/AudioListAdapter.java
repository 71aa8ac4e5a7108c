/*
 * Binds playlist positions to list rows. One click listener and one context-menu listener are
 * attached per row view when it is created. Each reports the position the row was last bound to,
 * so a recycled row reports its new track. Whether a row is the current track is decided at bind
 * time against playlist.getCurrentIndex(), so the highlight moves only when rows are rebound, as
 * setPlaylist does for the whole list.
 */
package com.renvovik.eminemnewsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of the audio list: each shows a track's title, the current track marked. A click plays the
 * track; a long press opens the activity's context menu for it.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private static final String CURRENT_MARKER = "\u25B6 ";

    /**
     * May be null: getItemCount then returns 0, so no row is ever bound against it.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since any position may now hold a different track.
        notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads holder.position at click time rather than a captured index, because one
                // holder is rebound to many positions.
                itemClickListener.onItemClick(holder.position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        holder.position = position;
        AudioItem item = playlist.getItem(position);
        // A missing item or title shows as an empty row.
        String title = item != null && item.title != null ? item.title : "";
        boolean current = position == playlist.getCurrentIndex();
        // For example, with current index 2, row 2 shows the marker before its title in bold, and
        // every other row shows the plain title.
        holder.title.setText(current ? CURRENT_MARKER + title : title);
        // NORMAL is set explicitly because a recycled row may still be bold from the track it
        // showed before.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        // the list position this row shows
        int position = -1;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }
    }
}
