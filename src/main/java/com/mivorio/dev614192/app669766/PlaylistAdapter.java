/*
 * Binds each track of a Playlist to a row inflated from the layout given at construction. Title
 * and description go into the row's text1 and text2 views, and the playlist's current track is
 * marked by activating its row. Taps and context-menu requests from a row are forwarded, with the
 * row's adapter position, to listeners the owner supplies; either listener may be null.
 * setPlaylist swaps the data and redraws every row, and a null playlist shows as an empty list.
 */
package com.mivorio.dev614192.app669766;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked. A tap selects the row;
 * a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	interface ItemClickListener {
		void onItemSelected(int index);
	}

	interface ContextMenuListener {
		void onPopulateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Without this the RecyclerView keeps showing rows bound to the old playlist, since no
		// finer change information is given.
		notifyDataSetChanged();
	}

	Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// A null playlist counts as zero rows, so onBindViewHolder, which has no null check, is
		// never reached without data.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView attaches the row itself; the parent is
		// passed only so the layout's params are resolved against it.
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// An activated row can show a distinct state, such as a TintableImageView switching its
		// tint, so only the current track's row looks marked.
		holder.itemView.setActivated(playlist.isCurrentAt(position));
	}

	final class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			// The row layout must contain views with these framework ids, or binding fails on a
			// null view.
			title = (TextView) row.findViewById(android.R.id.text1);
			description = (TextView) row.findViewById(android.R.id.text2);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			if (clickListener != null) {
				// getAdapterPosition can be RecyclerView.NO_POSITION, which is -1, while the row
				// is being removed or before layout, so listeners may receive it.
				clickListener.onItemSelected(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			if (menuListener != null) {
				menuListener.onPopulateContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
