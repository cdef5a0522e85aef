/*
 * Adapts a Playlist to RecyclerView rows and builds each row's context menu when it opens. The
 * Playlist can be replaced or null. Binding and the menu both read the playlist's current index
 * and player state at that moment, so only the current track gets a state icon or any playback
 * entry besides Play. The download entries also depend on what the bound AudioCacheService reports
 * for the track's uri. Every entry carries the row position as its item id, so whoever handles a
 * picked item must look the track up again by that position.
 */
package com.galdezo.Aitana;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a Playlist as rows: title, description, and a state icon on the current
 * track while it plays or is paused. A tap goes to the click listener. A long press opens the
 * row's context menu: the screen's menu listener fills it, then the adapter adds the playback and
 * offline cache entries (groups 11 to 19) that apply to the track, with the row position as the
 * item id. The cache entries follow the track's record in the cache service, when one is set.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

    /**
     * Each menu entry's group id names its action and its item id names the row, so a picked item
     * carries both.
     */
    private static final int DOWNLOAD_IMMEDIATE_GROUP = 11;
    private static final int DOWNLOAD_TO_CACHE_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_QUEUED_FILE_GROUP = 14;
    private static final int PLAY_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int RESET_AUDIO_FILE_AND_TRACK_GROUP = 18;
    private static final int CLEAR_CACHE_GROUP = 19;
    private static final int DEFAULT_ORDER = 0;

    /**
     * Told the position of a tapped row.
     */
    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    /**
     * Fills a row's context menu; picked items arrive in the activity's onContextItemSelected.
     */
    public interface TrackMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final: setPlaylist replaces it, and while it is null the list counts as empty.
     */
    private Playlist playlist;
    private AudioCacheService cacheService;

    public TrackListAdapter(Context context, TrackClickListener clickListener,
            TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because the new playlist may differ in size and order from the
        // old one.
        notifyDataSetChanged();
    }

    /**
     * The cache service whose records decide the download entries of the row menu; null while
     * none is bound, and then a downloadable track offers the two download entries.
     */
    public void setCacheService(AudioCacheService cacheService) {
        this.cacheService = cacheService;
    }

    /**
     * The track at position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // When there is no item, the row's texts are left empty instead of throwing.
        holder.titleView.setText(item != null ? item.title : "");
        holder.descriptionView.setText(item != null ? item.description : "");
        AudioService.PlayerState state = getPlayerState(position);
        // Preparing shows the play icon too, so a track shows as playing from the moment it is
        // started.
        if (state == AudioService.PlayerState.Playing
                || state == AudioService.PlayerState.Preparing) {
            holder.stateView.setImageResource(android.R.drawable.ic_media_play);
            holder.stateView.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlayerState.Paused) {
            holder.stateView.setImageResource(android.R.drawable.ic_media_pause);
            holder.stateView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the row's texts don't shift
            // when the state changes.
            holder.stateView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The player's state for the current track of the playlist, Stopped for any other row.
     */
    private AudioService.PlayerState getPlayerState(int position) {
        // The field is read once into a local so that all three checks see the same playlist.
        Playlist list = playlist;
        // A null playerState counts as Stopped, and so does every row other than the current
        // index.
        if (list != null && list.playerState != null && list.getCurrentIndex() == position) {
            return list.playerState;
        }
        return AudioService.PlayerState.Stopped;
    }

    /**
     * Adds the entries that apply to the track: Play (while it downloads, Play without waiting),
     * or Pause while it plays; Stop while it plays or is paused. For a downloadable track that
     * isn't live: Cancel download while it is queued or downloading, Delete downloaded file once
     * it is downloaded, Download and play and Download otherwise; Play from the beginning when it
     * has a saved position or plays or is paused.
     */
    private void addTrackEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        AudioService.PlayerState state = getPlayerState(position);
        boolean playing = state == AudioService.PlayerState.Playing
                || state == AudioService.PlayerState.Preparing;
        boolean paused = state == AudioService.PlayerState.Paused;
        // A live stream never gets the cache entries, even when its item reports that it can be
        // downloaded.
        boolean cacheable = item.isDownloadable() && !item.stream.isLive();
        boolean downloading = false;
        boolean downloaded = false;
        int savedPosition = 0;
        AudioCacheService cache = cacheService;
        // With no bound service, or no record for the uri, the track counts as neither downloading
        // nor downloaded and has no saved position, so it gets both download entries.
        if (cacheable && cache != null && cache.isTracked(item.uri)) {
            CacheItem cacheItem = cache.getCacheItem(item.uri);
            downloading = cacheItem.state == CacheItem.CacheState.QUEUED
                    || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
            // The track counts as downloaded when the service reports it cached, even if the
            // record's state says something else.
            downloaded = cache.isCached(item.uri)
                    || cacheItem.state == CacheItem.CacheState.DOWNLOADED;
            savedPosition = cacheItem.position;
        }
        // Exactly one play-type entry is added: Pause while playing comes first, then Play without
        // waiting, then plain Play.
        if (playing) {
            menu.add(PAUSE_MENU_GROUP, position, DEFAULT_ORDER, R.string.track_menu_pause);
        } else if (downloading) {
            menu.add(PLAY_QUEUED_FILE_GROUP, position, DEFAULT_ORDER,
                    R.string.track_menu_play_queued);
        } else {
            menu.add(PLAY_MENU_GROUP, position, DEFAULT_ORDER, R.string.track_menu_play);
        }
        if (playing || paused) {
            menu.add(STOP_MENU_GROUP, position, DEFAULT_ORDER, R.string.track_menu_stop);
        }
        // A track that can't be cached gets only the playback entries; the download and reset
        // entries below apply to cacheable tracks.
        if (!cacheable) {
            return;
        }
        if (downloading) {
            menu.add(CANCEL_DOWNLOAD_GROUP, position, DEFAULT_ORDER,
                    R.string.track_menu_cancel_download);
        } else if (downloaded) {
            menu.add(CLEAR_CACHE_GROUP, position, DEFAULT_ORDER,
                    R.string.track_menu_delete_download);
        } else {
            menu.add(DOWNLOAD_IMMEDIATE_GROUP, position, DEFAULT_ORDER,
                    R.string.track_menu_download_and_play);
            menu.add(DOWNLOAD_TO_CACHE_GROUP, position, DEFAULT_ORDER,
                    R.string.track_menu_download);
        }
        // For example, a paused track with a saved position of 0 still gets Play from the
        // beginning, because paused is true.
        if (savedPosition > 0 || playing || paused) {
            menu.add(RESET_AUDIO_FILE_AND_TRACK_GROUP, position, DEFAULT_ORDER,
                    R.string.track_menu_reset_position);
        }
    }

    /**
     * One row: its views, its tap and its context menu.
     */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final ImageView stateView;

        RowHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.title);
            descriptionView = view.findViewById(R.id.description);
            stateView = view.findViewById(R.id.state);
            // The holder is its own listener, so it reads the row's current adapter position when
            // the event happens rather than the one from binding.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION means the row no longer has a place in the adapter's data, and such a
            // tap is dropped.
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onTrackSelected(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The screen's entries are added first and the track entries after, so at equal order
            // the screen's items lead the menu.
            menuListener.onCreateRowContextMenu(menu, position);
            addTrackEntries(menu, position);
        }
    }
}
