/*
 * Binds a Playlist to RecyclerView rows inflated from the layout id given to the constructor, and
 * passes taps and context-menu requests to the two listeners with the row's position. setPlaylist
 * can swap the playlist or clear it, and then redraws every row. While the playlist is null the
 * list is empty and getItem gives null. Binding asks the playlist for the item and whether that
 * index is current, so moving the current mark needs a notify call from outside.
 */
package com.ixlerel.dev6716.app753457;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The player's track list: a row per track with its title, the current track marked. A tap on a
 * row plays the track, a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface TrackClickListener {
		void onTrackClicked(int index);
	}

	/**
	 * Adds the items of a track's context menu; the activity's onContextItemSelected receives
	 * the chosen one.
	 */
	public interface TrackContextMenuListener {
		void onTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	/**
	 * Not final because setPlaylist replaces it; it may be null, which getItemCount treats as an
	 * empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener,
			TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	/**
	 * Shows another playlist, or none.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * The AudioItem at a position, or null when there is none.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// Returning 0 for a null playlist keeps RecyclerView from calling onBindViewHolder, which
		// uses playlist without a check.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Listeners are attached once per holder and read the position only when the event fires,
		// so a recycled row reports the track it shows now; during a removal getAdapterPosition
		// can give RecyclerView.NO_POSITION (-1), which is passed on unchanged.
		final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.onTrackClicked(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// A missing item clears the title, so a recycled row doesn't keep its old text.
		holder.title.setText(item != null ? item.title : "");
		// INVISIBLE rather than GONE keeps the marker's space, so titles line up whether or not
		// the row is current.
		holder.currentMarker.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final View currentMarker;

		TrackViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.row_title);
			currentMarker = itemView.findViewById(R.id.row_current_marker);
		}
	}
}
