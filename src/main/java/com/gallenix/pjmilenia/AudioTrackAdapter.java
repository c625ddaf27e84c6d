/*
 * Binds each track of the Playlist to a recycled row holder. onBindViewHolder compares each
 * position with playlist.getCurrentIndex() to bold and tint the current row. Each holder forwards
 * taps and context-menu creation to the two listeners with its adapter position. setPlaylist swaps
 * the list, and a null playlist shows no rows.
 */
package com.gallenix.pjmilenia;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row for each track of the playlist: its title and description, the current track
 * highlighted. A tap selects the track; a long press opens its context menu.
 */
public class AudioTrackAdapter extends RecyclerView.Adapter<AudioTrackAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    private final int currentColor;
    private Playlist playlist;

    public AudioTrackAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        // The highlight colour is resolved once, here, and reused for every bind.
        this.currentColor = ContextCompat.getColor(context, R.color.current_track);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because both the tracks and the current index may differ in the new
        // list.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent supplies its layout params, and attachToRoot is false because
        // RecyclerView attaches the view itself.
        return new TrackViewHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // playlist needs no null check here: with a null playlist getItemCount is 0, so no row is
        // bound.
        boolean current = playlist.getCurrentIndex() == position;
        holder.title.setText(item != null ? item.title : "");
        // Both typefaces are set explicitly because a recycled holder may still carry the bold of
        // a former current row.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : "");
        holder.itemView.setActivated(current);
        // A colour of 0 is fully transparent, which clears any tint left on a recycled row.
        holder.itemView.setBackgroundColor(current ? currentColor : 0);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is read at tap time, so it follows any moves made after the row
            // was bound.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
