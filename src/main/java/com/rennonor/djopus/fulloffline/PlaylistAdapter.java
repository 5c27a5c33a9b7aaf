/*
 * Shows a Playlist as RecyclerView rows. The adapter takes its count and items from whichever
 * playlist it holds at the moment, inflates each row from the given layout id, and fills in the
 * title, description and current-track marker when a row is bound. Each RowHolder registers itself
 * as its row's click and context-menu listener. It forwards the row's adapter position to the two
 * callbacks passed to the constructor. Handing over a new playlist through setPlaylist redraws
 * every row.
 */
package com.rennonor.djopus.fulloffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist in the screen's row layout: title, description and a marker on the current
 * track. A tap reports the row to the ItemClickListener; a long press builds the row's context
 * menu through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    /**
     * Made once from the constructor's context and reused for every row that is created.
     */
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * The layout must contain views with the ids title, description and indicator, because
     * RowHolder looks each of them up by id.
     */
    private final int rowLayoutId;
    /**
     * Not final, so setPlaylist can replace it; while it is null the list is empty (count 0,
     * getItem gives null).
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener clickListener, final ContextMenuListener menuListener, final Playlist playlist, final int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public final void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // No finer change events are worked out, so every row is rebound; without this call the
        // rows of the old playlist would stay on screen.
        notifyDataSetChanged();
    }

    public final Object getItem(final int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // INVISIBLE rather than GONE keeps the marker's space in the layout, so only the current
        // row shows it.
        holder.indicator.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View indicator;

        RowHolder(final View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            indicator = row.findViewById(R.id.indicator);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            // The position is read at tap time rather than at bind time. It is
            // RecyclerView.NO_POSITION (-1) while the row has no position, and that value is
            // passed on as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
