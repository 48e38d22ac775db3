package com.mivorio.dev396765.app385832;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as a list of rows: title and description, with the current track marked
 * (its row activated, its title bold while it plays). A click hands the row's position to the
 * screen; a long press opens the row's context menu, which the screen fills with its items and
 * the adapter completes with the cache and playback items.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder>
{
	public interface TrackClickListener
	{
		void onTrackClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	/*
	 * Group ids of the items the adapter adds; the item id is the row position. The screens
	 * handle them in onContextItemSelected.
	 */
	private static final int MENU_STREAM_NOW = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET = 18;
	private static final int MENU_DELETE = 19;

	private final Context context;
	private final TrackClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	private Playlist playlist;

	/** playlist may be null: the list is empty until setPlaylist. */
	public TrackListAdapter(Context context, TrackClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The AudioItem of the row, or null. */
	public Object getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView)
	{
		super.onAttachedToRecyclerView(recyclerView);
		recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL));
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current && playlist.playbackState == AudioService.PlaybackState.Playing
				? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		holder.itemView.setActivated(current);
	}

	/** Adds the cache items for a downloadable file and the playback items the row's state allows. */
	private void addTrackItems(ContextMenu menu, int position)
	{
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item == null)
			return;

		if (item.isDownloadable() && !item.type.isLiveStream())
		{
			menu.add(MENU_STREAM_NOW, position, 0, R.string.track_menu_stream_now);
			menu.add(MENU_DOWNLOAD, position, 0, R.string.track_menu_download);
			menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.track_menu_cancel_download);
			menu.add(MENU_RESET, position, 0, R.string.track_menu_reset);
			menu.add(MENU_DELETE, position, 0, R.string.track_menu_delete);
		}

		AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playbackState : AudioService.PlaybackState.Stopped;
		if (state == AudioService.PlaybackState.Playing)
			menu.add(MENU_PAUSE, position, 0, R.string.track_menu_pause);
		else
			menu.add(MENU_PLAY, position, 0, R.string.track_menu_play);
		if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused)
			menu.add(MENU_STOP, position, 0, R.string.track_menu_stop);
	}

	/** A row; every row draws the list divider above it. */
	class TrackViewHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable
	{
		final TextView title;
		final TextView description;

		TrackViewHolder(View view)
		{
			super(view);
			title = (TextView) view.findViewById(R.id.track_title);
			description = (TextView) view.findViewById(R.id.track_description);
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int position = getAdapterPosition();
					if (position != RecyclerView.NO_POSITION)
						clickListener.onTrackClick(position);
				}
			});
			view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
			{
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
				{
					int position = getAdapterPosition();
					if (position == RecyclerView.NO_POSITION)
						return;
					contextMenuListener.onCreateTrackContextMenu(menu, position);
					addTrackItems(menu, position);
				}
			});
		}

		@Override
		public boolean isSelectable()
		{
			return true;
		}
	}
}
