/*
 * Binds a Playlist to a RecyclerView without copying it: count, rows and the marked row are read
 * from the Playlist at each bind. So after the list's content or current index changes, rows show
 * it only when rebound through setPlaylist or a notify call. Taps and long presses reach the two
 * listeners as adapter positions, which the listeners map back to tracks.
 */
package com.cydevia.laguhijaudaun;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track with its title and description; the current track's row is marked. A tap
 * plays the track, a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnCreateContextMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while a row is being removed or
            // before a data change is laid out; the listener gets that value unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnCreateContextMenuListener menuListener;
    private Playlist playlist;

    /**
     * The playlist may be null; the list then shows no rows.
     */
    public AudioListAdapter(Context context, OnItemClickListener clickListener, OnCreateContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, since the new list may differ in length and
        // content.
        notifyDataSetChanged();
    }

    /** Null for an index outside the list. */
    Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // No null check is needed here: RecyclerView binds only positions below getItemCount,
        // which is 0 without a playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The activated state lets the row's drawables mark the current track; it changes only
        // when the row is bound again.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
