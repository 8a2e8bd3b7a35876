/*
 * Shows a playlist of audio tracks and drives its playback, downloads and sound assignment through
 * services. onCreate builds the playlist from track resources or asks the playlist manager to load
 * a stored one; onStart binds the playback and cache services and registers local broadcast
 * receivers, which onStop undoes after saving the playlist. Service references arrive later in the
 * ServiceConnection callbacks, so most methods null-check audioService and audioCacheService.
 * Broadcasts from the playback service and playlist manager refresh the controls and rows.
 * Ringtone, notification and alarm requests pass through write-settings and storage permission
 * steps carried by permRequestCode and permRequestIndex.
 */
package com.dranelix.LaguJudikaOffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * An activity representing the built-in audio player and its playlist.
 */
public class Audio565924 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean INITIAL_SETTING_SHUFFLE_MODE = true;
	/**
	 * Prefix of the playlist id: onCreate and expandPlaylist both append "/playlist_0", so a
	 * playlist built from resources and one expanded by the manager carry the same id string.
	 */
	private static final String PLAYLIST_LISTING_ID = "Audio565924";
	/**
	 * File name handed to the playlist manager for save, load and expand, and also used for the
	 * reload PendingIntent built in the download-for-play action; all of these must name the same
	 * file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio565924_playlist.json";
	/**
	 * This activity's own cache file; cacheServiceConnection asks AudioCacheLoader to merge it
	 * into the shared cache and delete it, unless it was already reported missing or is the open
	 * cache.
	 */
	private static final String CACHE_FILENAME = "Audio565924_cache.dat";
	/**
	 * Cache file the cache service is switched to as soon as it connects, so downloads made here
	 * land in the cache shared under this name.
	 */
	private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * SharedPreferences file that holds the repeat and shuffle modes; the scroll position is
	 * stored separately through getPreferences, which uses a file private to this activity.
	 */
	private static final String PREFERENCES_NAME = "com.dranelix.LaguJudikaOffline.AudioActivity";

	/**
	 * Dialog ids for showDialog: DIALOG_GET_TRACK_INFO shows a spinner while a task fetches
	 * metadata, and showTrackInfo then replaces it with DIALOG_TRACK_INFO holding the fetched
	 * fields.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; only onActivityResult checks it, while
	 * the runtime storage permission uses ContextMenuIDs values through onRequestPermissionsResult
	 * instead.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * One checker instance shared by all instances of this class; isParentReachable passes it this
	 * activity and the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new ParentChecker();
	/**
	 * Position of this class within R.array.activity_000_classes, found by the scan in onCreate;
	 * stays -1 if no entry matches, and is passed to AppNames.get for the fallback share text.
	 */
	int parentIndex = -1;

	/**
	 * Together with permRequestIndex, -1 means no ringtone, notification or alarm request is in
	 * progress. Both are always set and cleared as a pair.
	 */
	private int permRequestCode = -1; // permission code passed to requestPermissions()
	private int permRequestIndex = -1; // track index for ensureStoragePermission()

	/**
	 * Context menu group IDs.
	 */
	private static final class ContextMenuIDs {
		/**
		 * Each value is used as a menu group id while the menu item id carries the track index, so
		 * onContextItemSelected reads both. RINGTONE, NOTIFICATION and ALARM also go to
		 * requestPermissions as request codes, which is why onRequestPermissionsResult switches on
		 * these same constants.
		 */
		static final int RINGTONE = 1;
		static final int NOTIFICATION = 2;
		static final int ALARM = 3;
		static final int SHARE = 4;
		static final int TRACK_INFO = 6;
		static final int DOWNLOAD_FOR_PLAY = 11;
		static final int DOWNLOAD = 12;
		static final int CANCEL_DOWNLOAD = 13;
		static final int PLAY = 14;
		static final int QUEUE = 15;
		static final int PAUSE = 16;
		static final int STOP = 17;
		static final int RESTART = 18;
		static final int DELETE_DOWNLOAD = 19;
	}

	/**
	 * Sound types passed to the ringtone service.
	 */
	private static final class SoundType {
		/**
		 * Values put into the RINGTONE_TYPE extra for SetRingtoneService; getSoundTypeName maps
		 * exactly these three to display names and throws IllegalArgumentException for any other
		 * number.
		 */
		static final int RINGTONE = 1;
		static final int NOTIFICATION = 2;
		static final int ALARM = 4;
	}

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be reached is decided entirely by the shared static
		// checker.
		return parentChecker.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The same array is scanned in onCreate to compute parentIndex from this class's name.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected boolean isDetailActivity() {
		return false;
	}

	@Override
    protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds share text as "title (artist, album, year)" followed by the URI for shareable items,
	 * dropping any empty part. Example: title "T", artist "B", album "C", no year gives "T (B,
	 * C)"; with only a year "Y" it gives "T (Y)". The result is always wrapped by the listening_to
	 * format string.
	 */
	private String describeTrack(AudioItem item) {
		String info = "";
		boolean hasArtist = false;
		boolean hasAlbum = false;
		boolean hasYear = false;

		// A null item leaves info empty, so the returned string is listening_to with an empty
		// argument.
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				if ((artist != null) && (artist.length() > 0)) {
					hasArtist = true;
				}
				if ((album != null) && (album.length() > 0)) {
					hasAlbum = true;
				}
				if ((year != null) && (year.length() > 0)) {
					hasYear = true;
				}

				info += title;
				// The parentheses are written only when at least one of artist, album or year is
				// present, and commas go only between present parts.
				if (hasArtist || hasAlbum || hasYear) {
					info += " (";
					if (hasArtist) {
						info += artist;
						if (hasAlbum) {
							info += ", " + album;
						}
						if (hasYear) {
							info += ", " + year;
						}
					} else if (hasAlbum) {
						info += album;
						if (hasYear) {
							info += ", " + year;
						}
					} else if (hasYear) {
						info += year;
					}
					info += ")";
				}

				// The URI is appended after a space only when the item reports itself shareable.
				if (item.isShareable()) {
					if (info.length() > 0) {
						info += " ";
					}
					info += item.uri;
				}
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				info = item.uri;
			}
		}

		return getString(R.string.listening_to, info);
	}

    @Override
	public final void onItemClicked(int index) {
		// Negative indexes from the adapter are ignored rather than passed to playTrack.
		if (index < 0) {
			return;
		}
		playTrack(index);
	}

    @Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The first fully visible row is stored so refreshAdapter can scroll back to it later.
		saveScrollPosition();

		// Reset here because onRetainCustomNonConfigurationInstance sets it only during a
		// configuration change.
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only stored playlists can change behind the activity; a playlist built from resources is
		// left as it is.
		if (playlistExpandable) {
			// Check for new ads
			AdManager.refresh();

			// If we're expanding or have already expanded, reflect this
			PlaylistStatus status = Audio565924_PlaylistManager.getStatus(this);
			// EXPANDED re-runs the expansion and SAVED reloads the saved file; any other status
			// leaves the current playlist and waits for manager broadcasts.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, well within int range before widening to
				// the long parameter.
				loadPlaylist(1000 * 60 * 60 * 24); // invalidate expanded playlists after one day
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Get the current player type. This might have changed in Settings.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.dranelix.LaguJudikaOffline.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.dranelix.LaguJudikaOffline.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so under standard Android rules it keeps
		// running after onStop unbinds it.
		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("com.dranelix.LaguJudikaOffline.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up broadcast receivers
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dranelix.LaguJudikaOffline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dranelix.LaguJudikaOffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dranelix.LaguJudikaOffline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dranelix.LaguJudikaOffline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dranelix.LaguJudikaOffline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dranelix.LaguJudikaOffline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dranelix.LaguJudikaOffline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Set up broadcast receiver for playlist manager
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dranelix.LaguJudikaOffline.Audio565924.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dranelix.LaguJudikaOffline.Audio565924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dranelix.LaguJudikaOffline.Audio565924.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dranelix.LaguJudikaOffline.Audio565924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dranelix.LaguJudikaOffline.Audio565924.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Repopulate the player controls based on the current state
		updatePlaybackUi();
    }

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable) {
			// While the manager is saving or expanding, a save now could overlap that work, so the
			// save is skipped.
			if (!Audio565924_PlaylistManager.isSavingOrExpanding(this)) {
				// Don't save at this point if we're in the process of expanding or saving
				savePlaylist();
			}
		}

		// Stop syncing the cache with the playlist
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unbinding does not stop the cache service because onStart also started it.
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// Remove broadcast receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so setTrackTitle and the state receiver look them up again
		// after restart.
		trackTitleView = null;
		seekBar = null;

		// Also clears refreshSpinning, so onCreateOptionsMenu does not restart the spinner unless
		// an expansion starts again.
		stopRefreshAnimation();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is a ContextMenuIDs value, because ensureStoragePermission passes its
		// requestCode straight to requestPermissions. permRequestIndex holds the track index that
		// was chosen.
		switch (requestCode) {
			case ContextMenuIDs.RINGTONE:
				// If request is cancelled, the result arrays are empty
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(permRequestIndex, SoundType.RINGTONE);
				}
				break;
			case ContextMenuIDs.NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(permRequestIndex, SoundType.NOTIFICATION);
				}
				break;
			case ContextMenuIDs.ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(permRequestIndex, SoundType.ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pair is cleared for every request code, including ones handed to the superclass,
		// ending the pending request.
		permRequestCode = -1;
		permRequestIndex = -1;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if ((playlist == null) || (!playlist.isValidIndex(index))) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(ContextMenuIDs.TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);

			// Playback entries, each offered when its handler acts: pause, stop and restart only
			// on the track the service plays from this playlist.
			boolean isThisTrack = isPlayingThisPlaylist() && (playlist.getCurrentIndex() == index) && audioService.hasTrack();
			// Playback entries need a bound service and an available track. Example: another track
			// playing offers PLAY and QUEUE; this track paused offers PLAY, STOP and RESTART; this
			// track playing offers PAUSE, STOP and RESTART.
			if ((audioService != null) && playlist.isAvailable(index)) {
				if (!isThisTrack || !audioService.isPlaying()) {
					menu.add(ContextMenuIDs.PLAY, index, 0, R.string.audio_context_menu_play);
				}
				if (!isThisTrack && audioService.isPlaying()) {
					menu.add(ContextMenuIDs.QUEUE, index, 0, R.string.audio_context_menu_queue);
				}
				if (isThisTrack && audioService.isPlaying()) {
					menu.add(ContextMenuIDs.PAUSE, index, 0, R.string.audio_context_menu_pause);
				}
				if (isThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(ContextMenuIDs.STOP, index, 0, R.string.audio_context_menu_stop);
					menu.add(ContextMenuIDs.RESTART, index, 0, R.string.audio_context_menu_restart);
				}
			}

			// Download entries, by the track's state in the audio cache
			if (item.isDownloadable() && !item.source.isLiveStream()) {
				// Without a bound cache service the status is NONE and cached is false, so the
				// DOWNLOAD and DOWNLOAD_FOR_PLAY entries are offered.
				CacheItem.CacheStatus cacheStatus = ((audioCacheService != null) && (audioCacheService.cacheMap != null))
						? audioCacheService.cacheMap.getStatus(item.uri) : CacheItem.CacheStatus.NONE;
				boolean cached = (audioCacheService != null) && audioCacheService.isItemCached(item.uri);
				// Exactly one download branch applies: in progress offers cancel, a cached file
				// offers delete, anything else offers both download kinds.
				if ((cacheStatus == CacheItem.CacheStatus.QUEUED) || (cacheStatus == CacheItem.CacheStatus.DOWNLOADING)) {
					if (audioCacheService != null) {
						menu.add(ContextMenuIDs.CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
					}
				} else if (cached) {
					menu.add(ContextMenuIDs.DELETE_DOWNLOAD, index, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(ContextMenuIDs.DOWNLOAD, index, 0, R.string.audio_context_menu_download);
					menu.add(ContextMenuIDs.DOWNLOAD_FOR_PLAY, index, 0, R.string.audio_context_menu_download_for_play);
				}
			}
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// These four entries appear even when the item is null; the ringtone entry also requires a
		// phone radio as reported by hasPhoneService.
		if (showRingtoneOption && hasPhoneService()) {
			menu.add(ContextMenuIDs.RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationOption) {
			menu.add(ContextMenuIDs.NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
			menu.add(ContextMenuIDs.ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption) {
			menu.add(ContextMenuIDs.SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId(); // Index in currently displayed list on which we operated
		// Entries built in onCreateItemContextMenu carry a valid row index, so -1 marks a menu
		// item from elsewhere, which the superclass handles.
		if (index == -1) {
			return super.onContextItemSelected(item);
    	}

		int groupId = item.getGroupId(); // Action we're performing
		switch (groupId) {
			case ContextMenuIDs.TRACK_INFO: {
				if (playlist != null) {
					AudioItem chosenItem = playlist.getItem(index);
					if (chosenItem != null) {
						// The chosen item is stored before showDialog because onPrepareDialog
						// reads pendingTrackInfoItem to decide which info task to start.
						pendingTrackInfoItem = chosenItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			}
			case ContextMenuIDs.RINGTONE: {
				if (showRingtoneOption) {
					// Write-settings permission is checked first; if missing,
					// requestSettingsPermission stores the request and onActivityResult later
					// continues to ensureStoragePermission with the same code and index.
					if (canWriteSettings()) {
						ensureStoragePermission(ContextMenuIDs.RINGTONE, index);
					} else {
						requestSettingsPermission(ContextMenuIDs.RINGTONE, index);
					}
				}
				break;
			}
			case ContextMenuIDs.NOTIFICATION: {
				if (showNotificationOption) {
					if (canWriteSettings()) {
						ensureStoragePermission(ContextMenuIDs.NOTIFICATION, index);
					} else {
						requestSettingsPermission(ContextMenuIDs.NOTIFICATION, index);
					}
				}
				break;
			}
			case ContextMenuIDs.ALARM: {
				if (showAlarmOption) {
					if (canWriteSettings()) {
						ensureStoragePermission(ContextMenuIDs.ALARM, index);
					} else {
						requestSettingsPermission(ContextMenuIDs.ALARM, index);
					}
				}
				break;
			}
			case ContextMenuIDs.SHARE: {
				if (showShareOption) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem chosenItem = playlist.getItem(index);
						if (chosenItem != null) {
							String info = describeTrack(chosenItem);
							// If the description comes back empty, the share falls back to the
							// listening_to text built from this screen's name.
							if (info.length() == 0) {
								info = this.getString(R.string.listening_to, AppNames.get(this, parentIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, info);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					// No share sheet is launched when an error toast was shown instead.
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case ContextMenuIDs.DOWNLOAD_FOR_PLAY: {
				if (playlist == null) {
					break;
				}

				AudioItem chosenItem = playlist.getItem(index);
				// Don't download a live stream.
				if ((chosenItem != null) && chosenItem.isDownloadable() && !chosenItem.source.isLiveStream()) {
					// Create a unique code to make this PendingIntent unique and avoid aliasing
					int requestCode = RequestCodes.next();

					// currentPlaylist is always non-null here because the case breaks out earlier
					// when playlist is null.
					Playlist currentPlaylist = playlist;
					String title = chosenItem.title;

					// Create intent for autoplay
					Intent playWhenReadyIntent = new Intent("com.dranelix.LaguJudikaOffline.audio.action.PLAY", null, this, AudioService.class);
					playWhenReadyIntent.putExtra("com.dranelix.LaguJudikaOffline.extra.TRACK_INDEX", index);
					playWhenReadyIntent.putExtra("com.dranelix.LaguJudikaOffline.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playWhenReadyIntent.putExtra("com.dranelix.LaguJudikaOffline.extra.PLAYLIST_ID", currentPlaylist.playlistId);
					}
					playWhenReadyIntent.putExtra("com.dranelix.LaguJudikaOffline.extra.PLAYLIST_MANAGER_PREFIX", Audio565924_PlaylistManager.getActionPrefix());
					if ((title != null) && (!title.isEmpty())) {
						playWhenReadyIntent.putExtra("com.dranelix.LaguJudikaOffline.extra.TITLE", title);
					}

					// Intent that can be used to trigger the reloading of the playlist
					Intent loadPlaylistIntent = Audio565924_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					// The reload intent gets its own request code from RequestCodes.next(),
					// separate from the play intent's code.
					playWhenReadyIntent.putExtra("com.dranelix.LaguJudikaOffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

					// Turn the play intent into a PendingIntent
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playWhenReadyIntent, 0);
					if (pendingIntent != null) {
						// Submit download to the cache service
						if (audioCacheService != null) {
							// Both branches hand over the same play PendingIntent; the intent
							// branch marks it with AUTOPLAY true so the started service receives
							// the same request.
							audioCacheService.startDownload(chosenItem.uri, false, true, pendingIntent);
						} else {
							// No service yet; start the cache service.
							Intent intent = new Intent("com.dranelix.LaguJudikaOffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dranelix.LaguJudikaOffline.extra.FROM_URI", chosenItem.uri);
							intent.putExtra("com.dranelix.LaguJudikaOffline.extra.AUTOPLAY", true);
							intent.putExtra("com.dranelix.LaguJudikaOffline.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case ContextMenuIDs.DOWNLOAD: {
				if (playlist == null) {
					break;
				}

				AudioItem chosenItem = playlist.getItem(index);
				// Don't download a live stream.
				if ((chosenItem != null) && chosenItem.isDownloadable() && !chosenItem.source.isLiveStream()) {
					// A plain download carries AUTOPLAY false and no PendingIntent, so nothing
					// starts playing when it finishes.
					if (audioCacheService == null) {
						// No service yet; start the cache service.
						Intent intent = new Intent("com.dranelix.LaguJudikaOffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dranelix.LaguJudikaOffline.extra.FROM_URI", chosenItem.uri);
						intent.putExtra("com.dranelix.LaguJudikaOffline.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCacheService.download(chosenItem.uri);
					}
				}
				break;
			}
			case ContextMenuIDs.CANCEL_DOWNLOAD: {
				// Cancelling reads cacheMap and currentFilename directly, so it does nothing
				// without a bound cache service.
				if ((playlist == null) || (audioCacheService == null)) {
					break;
				}

				AudioItem chosenItem = playlist.getItem(index);
				if (chosenItem != null) {
					AudioCacheService cacheService = audioCacheService;
					String trackUri = chosenItem.uri;
					if ((cacheService.cacheMap != null) && (trackUri != null) && (trackUri.length() > 0)) {
						CacheItem.CacheStatus status = cacheService.cacheMap.getStatus(trackUri);
						// The status is read again because the download may have finished between
						// building the menu and choosing this entry.
						if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
							// The cancel goes to FileDownloader through the cache service's
							// context, with a timestamp and the open cache file name.
							Intent intent = new Intent("com.dranelix.LaguJudikaOffline.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
							intent.putExtra("com.dranelix.LaguJudikaOffline.extra.FROM_URI", trackUri);
							intent.putExtra("com.dranelix.LaguJudikaOffline.extra.TIMESTAMP", System.currentTimeMillis());
							intent.putExtra("com.dranelix.LaguJudikaOffline.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
							cacheService.startService(intent);
						}
					}
				}
				break;
			}
			case ContextMenuIDs.PLAY:
			case ContextMenuIDs.QUEUE: {
				// Queue and play take the same path: playTrack hands this playlist to the service
				// and starts the chosen index.
				playTrack(index);
				break;
			}
			case ContextMenuIDs.PAUSE: {
				// Acts only when the service holds this playlist; queueIndex and the new-queue
				// flag are reset before the pause action is sent, as the other playback actions
				// do.
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isAvailable(index)) {
					audioService.queueIndex = 0;
					audioService.setNewQueue(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case ContextMenuIDs.STOP: {
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isAvailable(index)) {
					audioService.queueIndex = 0;
					audioService.setNewQueue(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case ContextMenuIDs.RESTART: {
				if ((audioService != null) && (playlist != null)) {
					boolean actionTaken = false;
					// On the service's own playlist it seeks to 0 and clears stored progress; on
					// any other playlist only the cache service's progress record is reset.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isAvailable(index)) {
						audioService.queueIndex = 0;
						audioService.setNewQueue(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
						actionTaken = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						actionTaken = true;
					}
					// No repaint happens when neither service could act, for example when both are
					// unbound and the playlist differs.
					if (actionTaken) {
						// The number of playlist options displayed has probably changed
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case ContextMenuIDs.DELETE_DOWNLOAD: {
				if (playlist == null) {
					break;
				}

				AudioItem chosenItem = playlist.getItem(index);
				if (chosenItem != null) {
					if (audioCacheService == null) {
						// No service yet; start the cache service.
						Intent intent = new Intent("com.dranelix.LaguJudikaOffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dranelix.LaguJudikaOffline.extra.FROM_URI", chosenItem.uri);
						startService(intent);
					} else {
						audioCacheService.deleteItem(chosenItem.uri);
					}
				}
				break;
			}
			default: {
				// Group ids not listed in ContextMenuIDs belong to the superclass menu.
				return super.onContextItemSelected(item);
			}
		}

		// Every handled group reports true, even when a null check let it do nothing.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is either pinned to the action bar with its icon or removed entirely.
		if (showShareActionItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept so start and stopRefreshAnimation can change its action view. If
		// an expansion began before the menu existed, refreshSpinning is still true and the
		// spinner starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Start animation if necessary
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, adLayout);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the appropriate checked state for shuffle and repeat modes
		// Shuffle modes
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL is shown as shuffle on.
				int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleSubMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Repeat modes
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// OFF and any unlisted mode fall back to the repeat-off item.
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = repeatSubMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean actionTaken = false;
		int id = item.getItemId();

		// This entry shows only the no-current-track toast.
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			actionTaken = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			actionTaken = true;
		} else if (id == R.id.refresh) {
			// The scroll position is stored first so refreshAdapter can restore it when the
			// expanded playlist arrives.
			saveScrollPosition();

			expandPlaylist();
			actionTaken = true;
		} else if (id == R.id.shuffle_mode_on) {
			// The shuffle choices leave actionTaken false, so the final return also consults the
			// superclass handler.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_all) {
			// Repeat choices are applied and reported as handled only while a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				actionTaken = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				actionTaken = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				actionTaken = true;
			}
		} else if (id == R.id.share) {
			// Share text is taken from the service's current track when it has one, skipping the
			// no_track placeholder; otherwise from the playlist's current item; otherwise the
			// screen-name fallback.
			String info = "";

			if ((audioService != null) && audioService.hasTrack()) {
				String currentTitle = audioService.getCurrentTitle();
				if ((currentTitle != null) && (currentTitle.length() > 0) && (!currentTitle.equals(getString(R.string.no_track)))) {
					info = getString(R.string.listening_to, currentTitle);
				}

				AudioItem currentTrack = audioService.getCurrentItem();
				if ((currentTrack != null) && (currentTrack.isShareable())) {
					if (info.length() > 0) {
						info += " ";
					}
					// As in describeTrack, the URI is appended only for shareable items and
					// separated by a space.
					info += currentTrack.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				info = describeTrack(playlist.getCurrentItem());
			}

			if (info.length() == 0) {
				info = this.getString(R.string.listening_to, AppNames.get(this, parentIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, info);
			startActivity(intent);
			actionTaken = true;
		}

		return actionTaken || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			// The service is handed this playlist before playing, so the play button always plays
			// from this list, starting at its current index or 0 when the playlist is null.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.queueIndex = 0; // always start in playlist
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dranelix.LaguJudikaOffline.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dranelix.LaguJudikaOffline.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist the step goes to the service; otherwise only
			// the local cursor moves and the rows repaint to show the new current track.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.TrackAdvance.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode currentMode = getShuffleMode();
			// The indicator toggles between the two shuffle modes and shows a toast naming the new
			// state.
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode currentMode = getRepeatMode();
			// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
			switch (currentMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onDestroy() {
		// A running info task is cancelled so its callback does not reach this destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		// The reference is kept through onStop and dropped only here.
		audioService = null;

		super.onDestroy();  // Always call the superclass
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Every key written here is read back in onCreate under the same spelling, including
		// "LastBad7Html"; renaming one side loses that value.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog view only while the info dialog is
		// showing; otherwise the last stored value is written.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Start progress animation if necessary
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being retained; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio565924_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Whatever the user did in the settings screen, canWriteSettings decides the next
			// step: continue to the storage check with the stored pair, or clear the pair.
			case REQUEST_WRITE_SETTINGS:
				// Doesn't matter what the result code is.
				if (canWriteSettings()) {
					if ((permRequestCode != -1) && (permRequestIndex != -1)) {
						// Double-check that we can write external storage
						ensureStoragePermission(permRequestCode, permRequestIndex);
					}
				} else {
					permRequestCode = -1;
					permRequestIndex = -1;
				}
				break;
			default:
				break;
		}

		// The superclass sees every result, including REQUEST_WRITE_SETTINGS.
		super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up broadcast receiver manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio565924_activity_title);

		// Set up the music control box on the bottom
		// Note that any call to those views must check to see if they exist first!
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id given in its own layout rather than taking
			// one from the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				// Something went wrong; make sure the box is hidden
				stub.setVisibility(View.GONE);
			}
		}

		// Set up button listeners
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// Display the playlist
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Automatically deduce our position in the nav drawer based on the class name
		if (parentIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String myClassName = getClass().getName();
			int i = 0;
			int l = classNames.length;
			boolean found = false;
			String packagePrefix = getPackageName() + ".";
			while (!found && (i < l)) {
				found = myClassName.equals(packagePrefix + classNames[i]);
				if (!found) {
					++i;
				}
			}
			parentIndex = found ? i : -1;
		}

		// Restore saved instance state, if any
		boolean showTrackInfo = false;
		if (savedInstanceState != null) {
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			// A pending info fetch forces showTrackInfo, which also selects the zero max age for
			// loading below.
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restoring the status text puts the last title or error back on the player bar before
			// the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Look at intent for AutoPlayTrack
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no autoplay; the value is consumed either in onServiceConnected or in
			// refreshAdapter, whichever sees both a playlist and a service.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoLoadPending = false;

		// Either make a playlist or wait for the PlaylistManager to report back.
		if (!Audio565924_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasStoredPlaylist(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A restored info dialog passes 0 as the maximum age instead of one day.
				loadPlaylist(showingTrackInfo || showTrackInfo ? 0 : (1000 * 60 * 60 * 24)); // invalidate expanded playlists after one day
			} else {
				// Build the playlist from the track resources
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistId = PLAYLIST_LISTING_ID + "/playlist_0";
				playlistExpander.initialState = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
				Resources resources = getResources();

				String[] files = resources.getStringArray(R.array.Audio565924_track_files);
				String[] titles = resources.getStringArray(R.array.Audio565924_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio565924_track_descriptions);
				String[] types = resources.getStringArray(R.array.Audio565924_track_types);
				playlistExpander.setTracks(files, titles, descriptions, types);

				playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Modes come from preferences first, so the new playlist starts with the user's
				// saved shuffle and repeat choices.
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.sourceClass = getClass().getName();

				// The built playlist is shown immediately; refreshAdapter creates the adapter on
				// this first call.
				playlist = playlistExpander.build();
				refreshAdapter();
			}
		} else {
			// We might be waiting for a PlaylistManager broadcast; initialize this
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasStoredPlaylist(this);
				needRefreshAction = playlistExpandable;
			}
			// Restarts the spinner for an expansion begun before the activity was recreated; it
			// stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
			if (Audio565924_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Have volume controls adjust music volume by default
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, adLayout);

		// Current rotation stored in displayRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Initialize indicators and actions that depend on theme color
		applyThemeColors(-1);
	}

	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO: {
            	// The view is kept in a field so onPrepareDialog can fill it and
            	// onSaveInstanceState can read its scroll offset.
            	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(builder.getContext().getText(R.string.track_info_dialog_title));
				dialog = builder
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// Both dismissing and cancelling clear showingTrackInfo, so the
								// dialog is not restored after a configuration change.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();

                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running task, clears the pending item and
                // removes the dialog, so the next request creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
                        	trackInfoTask = null;
                        	pendingTrackInfoItem = null;
                        	removeDialog(DIALOG_GET_TRACK_INFO);
						}
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time one of the dialogs is shown, so the track info view is refilled with the
        // current fields on every display.
        super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_TRACK_INFO: {
				// Each of the five sections is shown only when its string is non-empty; otherwise
				// its heading, divider and text are all hidden.
				if (showingTrackInfo && (trackInfoView != null)) {
					// Set up the top text view
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or null title shows the track_has_no_title string instead.
						textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Set the scroll point
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so scrollTo runs after the new description has been laid
								// out; scrolling at once could be cut short by the old content
								// height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}

				break;
			}
			case DIALOG_GET_TRACK_INFO: {
				// Live streams fetch HTML status info, local assets read metadata from an asset
				// file descriptor, and other URIs are read as streams; every task reports back
				// through a callback object.
				if (pendingTrackInfoItem != null) {
					if (pendingTrackInfoItem.source.isLiveStream()) {
						// hasNewHtml is false when the URI equals lastBadHtml, so that URL is not
						// fetched again and empty info is shown instead.
						if (hasNewHtml(pendingTrackInfoItem.uri)) {
							// Fetch HTML for shoutcast track info
							final AudioItem chosenItem = pendingTrackInfoItem;
							ShoutcastInfoCallback htmlCallback = new ShoutcastInfoCallback(Audio565924.this, chosenItem);
							HtmlInfoTask task = new HtmlInfoTask(htmlCallback);
							trackInfoTask = task;
							task.execute(chosenItem.uri);
						} else {
							// Show no html info
							showTrackInfo(pendingTrackInfoItem, StreamInfo.empty());
						}
					} else {
						final AudioItem chosenItem = pendingTrackInfoItem;
						TrackInfoCallback trackCallback = new TrackInfoCallback(Audio565924.this, chosenItem);

						if (chosenItem.isLocalAsset()) {
							AssetInfoTask task = new AssetInfoTask(trackCallback);
							trackInfoTask = task;
							try {
								String filename = chosenItem.uri;
								// Assets in a playlist folder are opened as "folder/name"; a null
								// or empty folder uses the bare URI.
								if (playlist.folder != null && !"".equals(playlist.folder)) {
									filename = playlist.folder + "/" + filename;
								}
								task.execute(getAssets().openFd(filename));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new AssetErrorRunnable(Audio565924.this, chosenItem));
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(trackCallback);
							trackInfoTask = task;
							task.execute(chosenItem.uri);
						}
					}
				} else {
					// Without a pending item, for example after the spinner was cancelled, a
					// no-track runnable is posted instead.
					if (uiHandler != null) {
						uiHandler.post(new NoTrackRunnable(Audio565924.this));
					}
				}

				break;
			}
			default:
				break;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The playback service may be playing another playlist; its broadcasts are ignored
			// unless it holds this one.
			if (!isPlayingThisPlaylist()) {
				return;
            }
			if ("com.dranelix.LaguJudikaOffline.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.STATE");
				// Enum.valueOf throws if the STATE extra is null or not an exact State name.
				AudioService.State newState = AudioService.State.valueOf(stateString);
				switch (newState) {
					// Preparing shows the pause button and resets the time to 0:00 before the
					// track starts.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						// onStop nulls seekBar, so it is looked up again before resetting.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();

						// Clear the title unless it already shows "no track"
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}

						break;
					}
					case Playing: {
						// updatePlaybackUi also posts progressUpdater, which keeps the seek bar
						// moving while the track plays.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						// Paused state blinks the current time; Playing and Preparing reset it to
						// steady.
						startTimeBlink();
						break;
					}
					default:
						break;
				}

				// Rows are repainted after every state change so the current-track row reflects
				// playing, paused or stopped.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dranelix.LaguJudikaOffline.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while the seek bar is not cached, for example after
				// onStop.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.dranelix.LaguJudikaOffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.dranelix.LaguJudikaOffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// Stopped and a real title is showing, so a stopped player keeps a clear title.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.dranelix.LaguJudikaOffline.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.dranelix.LaguJudikaOffline.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            boolean hasPlaylist;
			if ("com.dranelix.LaguJudikaOffline.Audio565924.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap: true when the service has no playlist or holds the old
				// one, meaning the service should follow the new copy.
				hasPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
				// The loaded playlist takes the modes the user had before loading, not the ones
				// stored in the file.
				Playlist.RepeatMode priorRepeatMode = getRepeatMode();
				Playlist.ShuffleMode priorShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio565924_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = priorRepeatMode;
					playlist.shuffleMode = priorShuffleMode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is saved back straight away through savePlaylist.
					savePlaylist();
					if (hasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}

					updatePlaybackUi();

					// A service already paused on this playlist gets the blinking time, as
					// onServiceConnected does.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.State.Paused)) {
						startTimeBlink();
					}
				}
			} else if ("com.dranelix.LaguJudikaOffline.Audio565924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Create a playlist by loading files and titles from a resource array
				expandPlaylist();
			} else if ("com.dranelix.LaguJudikaOffline.Audio565924.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same comparison as for PLAYLIST_LOADED, made against the playlist before
				// replacement.
				hasPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode priorRepeatMode = getRepeatMode();
				Playlist.ShuffleMode priorShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio565924_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = priorRepeatMode;
					playlist.shuffleMode = priorShuffleMode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Sync copy of playlist with service
					if (hasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}

				// The spinner stops even when the manager produced no playlist.
				stopRefreshAnimation();
			} else if ("com.dranelix.LaguJudikaOffline.Audio565924.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.dranelix.LaguJudikaOffline.Audio565924.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extraStatus = intent.getStringExtra("com.dranelix.LaguJudikaOffline.PlaylistManager.extra.STATUS");
                if (extraStatus != null) {
                    // The status extra must be an exact PlaylistStatus name; only ERROR_EXPANDING
                    // stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dranelix.LaguJudikaOffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dranelix.LaguJudikaOffline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    /**
	 * Connection to the audio playback service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		/** Called when the connection with the service is established */
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service reference is read from the binder's serviceReference; a cleared
			// reference leaves audioService null, which the checks below handle.
			LocalBinder serviceBinder = (LocalBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;

			// Update user interface
			updatePlaybackUi();

			// Start blinking the time only if the audio service is paused.
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.State.Paused)) {
				startTimeBlink();
			}

			// Play track if autoPlayTrack is set
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// When the service already holds a non-empty copy of this playlist, that object is
				// adopted so the list and the service share one instance; a different playlist is
				// left untouched.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Use the service's copy of the playlist if they match
						playlist = servicePlaylist;
						audioService.queueIndex = 0;
						audioService.setNewQueue(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// An empty or missing service playlist is replaced with this one, so the
					// controls have something to play.
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setNewQueue(false);
				}
				// An AutoPlayTrack from the launch intent wins over the pending first-track
				// autoplay; both flags are cleared once used.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoLoadPending = false;
				} else if (autoLoadPending) {
					playTrack(0);
					autoLoadPending = false;
				}
			}
			// Indicators are refreshed here because the shuffle and repeat fallbacks may read the
			// newly connected service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		/** Called when the connection with the service disconnects unexpectedly */
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the audio cache service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		/** Called when the connection with the service is established */
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			LocalBinder serviceBinder = (LocalBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheServiceBound = true;

			// Switch to the shared cache, saving and closing any other open cache
			AudioCacheService cacheService = audioCacheService;
			if (SHARED_CACHE_FILENAME.length() > 0) {
				if (cacheService.cacheMap != null) {
					if (!SHARED_CACHE_FILENAME.equals(cacheService.currentFilename)) {
						// No current file name selects the shared cache with true; a different
						// open file is saved and closed first, then the shared cache is selected
						// with false.
						if ((cacheService.currentFilename == null) || (cacheService.currentFilename.length() <= 0)) {
							cacheService.selectCache(SHARED_CACHE_FILENAME, true);
						} else {
							cacheService.saveFile(cacheService.currentFilename);
							cacheService.closeCache(cacheService.currentFilename);
							cacheService.selectCache(SHARED_CACHE_FILENAME, false);
						}
					}
				} else {
					cacheService.selectCache(SHARED_CACHE_FILENAME, false);
				}
			}

			// Merge this activity's own cache into the shared one and delete it
			cacheService = audioCacheService;
			// Merging happens only when the file was not previously reported missing and is not
			// the cache already open.
			if ((CACHE_FILENAME.length() > 0) && !AudioCacheService.wasNotFound(cacheService, CACHE_FILENAME)
					&& !CACHE_FILENAME.equals(cacheService.currentFilename)) {
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.dranelix.LaguJudikaOffline.extra.FILENAME", CACHE_FILENAME);
				intent.putExtra("com.dranelix.LaguJudikaOffline.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}

			// Bring the rows' cache states in line with the files
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			// An AsyncTask instance executes only once, so each connection gets a new one after
			// cancelling any previous run.
			cacheSyncTask = new PlaylistCacheSyncTask();
			cacheSyncTask.activity = Audio565924.this;
			cacheSyncTask.execute();
		}

		/** Called when the connection with the service disconnects unexpectedly */
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// cacheLoader is dropped together with the binding flag; audioCacheService itself is
			// kept.
			cacheLoader = null;
		}
	};

	/**
	 * Created in onCreate and used for every receiver registration in onStart and removal in
	 * onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver; // receives broadcasts from the audio service
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private PlaylistCacheSyncTask cacheSyncTask;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBound is true only between onServiceConnected and unbind or disconnection;
	 * serviceBinding covers the gap from bindService to the callback.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheServiceBound = false;
	private AudioCacheController cacheLoader;

	/**
	 * The color associated with the toolbar.
	 */
	private int toolbarColor;

	/**
	 * The color used for active buttons.
	 */
	private int accentColor = -536870913;

	/**
	 * The color used for inactive buttons and other secondary screen elements.
	 */
	private int secondaryColor = -536870913;

	/**
	 * If true, display an option to set a ringtone on the context menu.
	 */
	private boolean showRingtoneOption = true;

	/**
	 * If true, display an option to set a notification sound on the context menu.
	 */
	private boolean showNotificationOption = true;

	/**
	 * If true, display an option to set an alarm sound on the context menu.
	 */
	private boolean showAlarmOption = true;

	/**
	 * If true, display an option to share the track on the context menu.
	 */
	private boolean showShareOption = true;

	/**
	 * If true, show the share item on the action bar.
	 */
	private boolean showShareActionItem = true;

	/**
	 * Toggles in alternate seconds when displaying the time display so the user knows they're
	 * in "pause" mode.
	 */
	private boolean timeVisible = false;

	/**
	 * Task used to fetch track info.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Vertical scroll of the info dialog: stored from the scroll view, saved in the bundle and
	 * reapplied by a posted scrollTo.
	 */
	int trackInfoScrollY;

	/**
	 * Text shown by DIALOG_TRACK_INFO; an empty or null value hides its section, and all six are
	 * saved and restored through the bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * A URL skipped by hasNewHtml; volatile, so a value written on any thread is visible to reads
	 * on the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * View used for the track info dialog.
	 */
	private View trackInfoView;

	/**
	 * True if a stored playlist exists that can be loaded or expanded.
	 */
	private boolean playlistExpandable;

	/**
	 * Set true while autoplay of the first track is still pending.
	 */
	private boolean autoLoadPending;

	/**
	 * Set while the activity instance is being retained across a configuration change.
	 */
	private boolean retainingInstance;

	/**
	 * Stores pending track info while TrackInfoTask is running.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Display rotation
	 */
	private int displayRotation = -1;

	/**
	 * Index of track to autoplay
	 */
	private int autoPlayTrack = -1;

	/**
	 * Both views are set up in onCreate and read by the scroll helpers, the adapter refreshes and
	 * the cache sync task.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when an expansion started before refreshMenuItem existed; onCreateOptionsMenu then
	 * starts the spinner.
	 */
	private boolean refreshSpinning;
	private boolean needRefreshAction;

	/**
	 * True while the info dialog should be visible; saved in the bundle so the dialog comes back
	 * after recreation.
	 */
	boolean showingTrackInfo;

    /**
	 * The current playlist.
	 */
	private Playlist playlist;

	/**
	 * Looked up again by updatePlaybackUi and set to null in onStop; handlers check it before use.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Toast used for status messages
	 */
	private Toast toast = null;

	/**
	 * Type of player to use
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Handler for posting work to the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	@Override
	protected void setContentView() {
		// Layout supplied to the superclass; onCreate expects it to contain the music_controls
		// stub, the recycler and the player buttons.
		setContentView(R.layout.audio_main);
	}

	private String getSoundTypeName(int soundType) {
		int resId;
		// Converts the SoundType value into the user-facing name used in the error toasts of
		// setTrackAsSound.
		switch (soundType) {
			case SoundType.RINGTONE:
				resId = R.string.ringtone;
				break;
			case SoundType.NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case SoundType.ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * Make sure the system will allow us to modify the device settings. If not, prompt the user to fix it.
	 */
	private void requestSettingsPermission(int requestCode, int index) {
		// Cache the track index for when we return from the settings dialog
		permRequestCode = requestCode;
		// The pair survives the trip to the settings screen, and onActivityResult reads it to
		// continue.
		permRequestIndex = index;

		// Launch the dialog
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button keeps the pair, because the settings result
						// must know which track and sound type to finish; negative, other buttons
						// and cancel all clear it.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								permRequestCode = -1;
								permRequestIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// Launch the settings screen for the user to agree
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens the write-settings page for this app's own package; the
								// result comes back through REQUEST_WRITE_SETTINGS.
								intent.setData(Uri.parse("package:com.dranelix.LaguJudikaOffline"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}
							default: {
								permRequestCode = -1;
								permRequestIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permRequestCode = -1;
						permRequestIndex = -1;
					}
				}
		);
	}

	private void ensureStoragePermission(int requestCode, int index) {
		// Cache the track index for when the permission result arrives
		permRequestCode = requestCode;
		// Stored so onRequestPermissionsResult can find the track when the system answers.
		permRequestIndex = index;

		// Ensure we can write to external storage
		int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// When the system recommends a rationale, the explanation dialog comes first and
			// requests the permission only on OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user before requesting the permission again.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE: {
										permRequestCode = -1;
										permRequestIndex = -1;
										break;
									}
									case DialogInterface.BUTTON_POSITIVE: {
										// Uses the stored permRequestCode, which is the
										// ContextMenuIDs value set at the top of this method.
										ActivityCompat.requestPermissions(Audio565924.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permRequestCode);
										break;
									}
									default: {
										permRequestCode = -1;
										permRequestIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permRequestCode = -1;
								permRequestIndex = -1;
							}
						}
				);
			} else {
				// Result will be handled in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// We already have permission
			switch (requestCode) {
				// With permission already granted the sound is set at once and the pair is
				// cleared, since no callback will follow.
				case ContextMenuIDs.RINGTONE:
					setTrackAsSound(index, SoundType.RINGTONE);
					break;
				case ContextMenuIDs.NOTIFICATION:
					setTrackAsSound(index, SoundType.NOTIFICATION);
					break;
				case ContextMenuIDs.ALARM:
					setTrackAsSound(index, SoundType.ALARM);
					break;
				default:
					break;
			}
			permRequestCode = -1;
			permRequestIndex = -1;
		}
	}

	/**
	 * Sets the track at the specified index in this playlist as a sound on this device.
	 * @param index The index of the track to be set as a sound
	 * @param soundType The type of sound (ringtone, notification, etc.)
	 */
	private void setTrackAsSound(int index, int soundType) {
		// Checks run in order: storage mounted, playlist present, valid item, not a live stream,
		// and a phone radio for ringtones; each failure shows its own toast.
		if (isExternalStorageMounted()){
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						// Devices without a phone radio can't use a ringtone.
						if (!hasPhoneService() && (soundType == SoundType.RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// Launch a service to create and assign the sound
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dranelix.LaguJudikaOffline.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dranelix.LaguJudikaOffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dranelix.LaguJudikaOffline.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Display text in the toast
	 * @param message The message to display
	 */
	private void showToast(String message) {
		// One Toast object is reused, so a new message replaces the one on screen instead of
		// queuing behind it.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

    @Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		// -1 means no background colour; the control bar then keeps its colour, while fgColor
		// still goes to applyThemeColors, where -1 also means use the theme.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(fgColor);
	}

	/**
	 * Sets the colors of the player controls from the theme.
	 * @param highlightColor The color to be used for highlighting active elements, or -1 to take it from the theme.
	 */
	private void applyThemeColors(int highlightColor) {
		// With -1 the accent is the toolbar theme's primary colour; if the theme attribute cannot
		// be resolved, accentColor keeps its previous value.
		if (highlightColor == -1) {
			int attrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (attrId != 0) {
				int themeId = ThemeUtils.getThemeFromStyle(this, attrId);
				accentColor = ThemeUtils.getPrimaryColor(themeId);
			}
		} else {
			accentColor = highlightColor;
		}
		// The secondary colour defaults to the accent and is replaced by the theme's secondary
		// colour when the toolbar theme resolves.
		secondaryColor = accentColor;
		int attrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (attrId != 0) {
			int themeId = ThemeUtils.getThemeFromStyle(this, attrId);
			secondaryColor = ThemeUtils.getSecondaryColor(themeId, accentColor);
		}

		// Apply the colors to the player controls
		{
			// Play, pause, prev, next and the time and title texts use the accent colour; the two
			// mode indicators use the secondary colour.
			ImageView imageView = findViewById(R.id.play);
			if (imageView != null) {
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
			imageView = findViewById(R.id.pause);
			if (imageView != null) {
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
			TextView textView = findViewById(R.id.track_title);
			if (textView != null) {
				textView.setTextColor(accentColor);
			}
			textView = findViewById(R.id.time_current);
			if (textView != null) {
				textView.setTextColor(accentColor);
			}
			imageView = findViewById(R.id.prev);
			if (imageView != null) {
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
			imageView = findViewById(R.id.next);
			if (imageView != null) {
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
			imageView = findViewById(R.id.indicator_shuffle);
			if (imageView != null) {
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
			imageView = findViewById(R.id.indicator_repeat);
			if (imageView != null) {
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
			textView = findViewById(R.id.time_total);
			if (textView != null) {
				textView.setTextColor(accentColor);
			}
		}
	}

	/**
	 * Display text in the dialog
	 * @param message The message to display
	 * @param callbackListener The DialogInterface.OnClickListener to call
	 * @param cancelListener The DialogInterface.OnCancelListener to call
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener callbackListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, callbackListener)
				.setNegativeButton(android.R.string.cancel, callbackListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Show the pause button if this playlist is playing, otherwise the play button.
	 * @param playing If true, the track is playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button appears only when playing and the service holds this playlist, so
		// another list's playback shows play here.
		boolean isThisPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isThisPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isThisPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Save the playlist to JSON.
	 */
	private void savePlaylist() {
		// The playlist travels through the manager's static setCurrentPlaylist rather than the
		// intent, and is set before startService so the service finds it.
		Intent savePlaylistIntent = new Intent("com.dranelix.LaguJudikaOffline.Audio565924.PlaylistManager.action.SAVE", null, this, Audio565924_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.dranelix.LaguJudikaOffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio565924_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Load up a playlist asynchronously using the playlist manager service
	 * @param maxAgeMillis Maximum age of saved file in msec
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second triggers
		// expandPlaylist.
		Intent loadPlaylistIntent = new Intent("com.dranelix.LaguJudikaOffline.Audio565924.PlaylistManager.action.LOAD", null, this, Audio565924_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.dranelix.LaguJudikaOffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadPlaylistIntent.putExtra("com.dranelix.LaguJudikaOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	/**
	 * Ask the playlist manager to expand the playlist from the track resources.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent("com.dranelix.LaguJudikaOffline.Audio565924.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio565924_PlaylistManager.class);

		// A playlist with this id and the current modes is registered with the manager before
		// expansion, and the track arrays are passed as resource ids.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = PLAYLIST_LISTING_ID + "/playlist_0";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.sourceClass = getClass().getName();
		Audio565924_PlaylistManager.setCurrentPlaylist(expander.build());

		expandPlaylistIntent.putExtra("com.dranelix.LaguJudikaOffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565924_track_files);
		expandPlaylistIntent.putExtra("com.dranelix.LaguJudikaOffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565924_track_titles);
		expandPlaylistIntent.putExtra("com.dranelix.LaguJudikaOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565924_track_descriptions);
		expandPlaylistIntent.putExtra("com.dranelix.LaguJudikaOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565924_track_types);
		expandPlaylistIntent.putExtra("com.dranelix.LaguJudikaOffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandPlaylistIntent.putExtra("com.dranelix.LaguJudikaOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The spinner keeps turning until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startService(expandPlaylistIntent);

		startRefreshAnimation();
	}

	/**
	 * Reloads the adapter, restores the scroll position and starts any pending autoplay.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter; later calls swap in the new playlist so the existing
		// adapter stays attached.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay runs only if the service is active, or paused on another playlist; a
				// service paused on this playlist is left paused. AutoPlayTrack is cleared whether
				// or not it played.
				if (audioService.isActive() || (audioService.isPaused() && (!isSamePlaylist))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1; // unset now we've played
			} else if (autoLoadPending) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && (!isSamePlaylist))) {
					playTrack(0);
				}
			} else {
				// Without pending autoplay the method returns early, leaving autoLoadPending
				// unchanged.
				return;
			}
			autoLoadPending = false;
		}
	}

	/**
	 * Get the SharedPreferences used by this Activity.
	 * @return The SharedPreferences, or null on error.
	 */
	private SharedPreferences getPrefs() {
		// The same file is shared by every caller of getPrefs for repeat and shuffle modes.
		return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The preference key used to store repeat mode
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Get the saved repeat mode. Defaults to Repeat Off.
	 * @return The RepeatMode enum, or null if there are no preferences
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key yields OFF, so mode is null only if getPrefs returns null; a stored
			// string that is not an exact RepeatMode name makes valueOf throw.
			String modeString = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		return mode;
	}

	/**
	 * Get the currently set repeat mode. Defaults to Repeat Off.
	 * @return The RepeatMode enum
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// The playlist and service fallbacks apply only when no preferences object is available;
		// otherwise the saved value wins.
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Set the repeat mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
		// The mode goes to the service, the playlist, the indicator and preferences, so all four
		// agree afterwards.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				// commit writes synchronously, so the new mode is stored before the status toast
				// appears.
				editor.commit();
			}
		}
		if ((statusMessage != null) && (statusMessage.length() > 0)){
			showToast(statusMessage);
		}
	}

	/**
	 * The preference key used to store shuffle mode
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Get the saved shuffle mode. Defaults to Sequential (no shuffle).
	 * @return The ShuffleMode enum, or null if there are no preferences
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same pattern as repeat mode: a missing key yields SEQUENTIAL and an unknown stored
			// name makes valueOf throw.
			String modeString = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		return mode;
	}

	/**
	 * Get the currently set shuffle mode. Defaults to Sequential (no shuffle).
	 * @return The ShuffleMode enum
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Set the shuffle mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Choosing SHUFFLE reshuffles every time, even when shuffle was already on.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Reuse this playlist's shuffle order if it fits the service's playlist
				boolean copied = false;
				if ((playlist != null) && (playlist.shuffledItems != null)) {
					// The local order is copied only when it fits: both lists have ten items, or
					// the service list is empty. With ten local and eight service items the
					// service shuffles on its own.
					if ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) || (playlist.shuffledItems.size() == servicePlaylist.items.size())) {
                        // A new ArrayList is made so later reshuffles of either playlist do not
                        // change the other's order.
                        servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
						copied = true;
					}
				}

				// If not, shuffle independently
				if (!copied) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if ((statusMessage != null) && (statusMessage.length() > 0)){
			showToast(statusMessage);
		}
	}

	/**
	 * Remember where to scroll to.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns NO_POSITION for an empty list or when
			// no row is fully visible; 0 is stored then.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			// Save the list position and playlist state in shared preferences
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Restore the scroll position from the last time we were in this list.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to row 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stop the current time field blinking and make it visible.
	 */
	private void resetTimeBlink() {
		// The view is made visible again because the blink may have left it hidden.
		if ((timeBlinker != null) && (timeCurrentView != null)) {
			timeBlinker.reset();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Start blinking the current time field unless it is already blinking.
	 */
	private void startTimeBlink() {
		if (timeBlinker != null) {
			BlinkTimer blinker = timeBlinker;
			// The running flag stops a second post while a blink is already scheduled.
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
				blinker.running = true;
			}
		}
	}

	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each run flips the time view between visible and invisible and inverts timeVisible
			// for the next run.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int position = -1;
			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getPosition();
					// A position of -1 shows 0:00; ProgressBar clamps the -1 progress to its
					// minimum.
					if (position != -1) {
						seekBar.setProgress(position);
						String timeString = TimeFormatter.format(position);
						setCurrentTime(timeString);
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Do this again in a little while if still playing
					if (audioService.isPlaying()) {
						// The updater posts itself again one second later only while the service
						// reports playing, so it stops on pause or stop.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Hand the given playlist to the service, carrying over the current track and player state
	 * from the service's playlist.
	 * @param newPlaylist The playlist to push to the service.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.initialize();
				Playlist current = playlist;
				boolean same = true;
				// The playlist field is compared with the service's copy field by field; any
				// difference, or a null field, marks them as different.
				if (current != servicePlaylist) {
					if (current != null) {
						if (!ObjectUtils.equal(servicePlaylist.sourceClass, current.sourceClass)
								|| !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
								|| !ObjectUtils.equal(servicePlaylist.title, current.title)
								|| !ObjectUtils.equal(servicePlaylist.folder, current.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
								|| !ObjectUtils.equal(servicePlaylist.loadMode, current.loadMode)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
								|| !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
								|| !ObjectUtils.equal(servicePlaylist.items, current.items)
								|| !ObjectUtils.equal(servicePlaylist.shuffledItems, current.shuffledItems)) {
							same = false;
						}
					} else {
						same = false;
					}
				}
				if (!same) {
					// A differing service playlist that does not match newPlaylist is left alone,
					// and this method returns without handing anything over.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Keeps the service's index when its item there is the service's current item;
					// otherwise the current item is searched in newPlaylist, first by equals and
					// then by case-insensitive URI. Example: current URI "A.mp3" matches an item
					// "a.mp3" at index 3, so index becomes 3.
					if ((index == -1) || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// Find the service's current track in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								String uri = currentItem.uri;
								if ((newPlaylist.items != null) && (uri != null)) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index not found stays -1 and the new playlist's current index is left
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's current state.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached both when the service had no playlist and after the checks above; queueIndex
			// is reset with every hand-over.
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

	/**
	 * @return True if the current playlist is the one the service is using.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;
		if ((audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// True when the service's playlist is the same as this one by isSameAs; false when
			// either side is missing.
			result = playlist.isSameAs(servicePlaylist);
		}
		return result;
	}

	/**
	 * Check that we can set ringtones. Android 6.0 requires that the app be allowed first.
	 * @return True if we have permission, or if Android OS is older than Marshmallow.
	 */
	private boolean canWriteSettings() {
		// Before Marshmallow no separate write-settings grant exists, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * @return True if the current device has a phone with radio capabilities.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
		// no radio.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Check whether a cached file exists in the audio cache.
	 * @param filename The cached file name
	 * @return True if the file exists.
	 */
	private boolean cachedFileExists(String filename) {
		// Needs a bound cache service and a non-empty name; the path comes from the service and is
		// checked on storage.
		return (audioCacheService != null) && (filename != null) && (filename.length() > 0) && new File(audioCacheService.getCachePath(filename)).exists();
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts, so read-only storage is treated as unavailable for setting
		// sounds.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Mark the menu that the expansion process is running.
	 */
	private void startRefreshAnimation() {
		// If the menu item does not exist yet, refreshSpinning records the request and
		// onCreateOptionsMenu starts the spinner later.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshSpinning = false;
		} else {
			// Start once the menu item is available
			refreshSpinning = true;
		}
	}

	/**
	 * Mark the menu that the expansion process is complete.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshSpinning = false;
	}

	/**
	 * Adapt most of the fields on the player controls to the current playback state.
	 */
	private void updatePlaybackUi() {
		// The seek bar is looked up on every call; without it no control is updated.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only if no title view is cached, no status text exists
					// or it shows no_track, so an error or restored text is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getCurrentTitle());
					}

					int servicePosition = audioService.getPosition();
					String timeString;
					if (servicePosition != -1) {
						seekBar.setProgress(servicePosition);
						timeString = TimeFormatter.format(servicePosition);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);

					// The variable is reused for the duration; -1 again shows 0:00.
					servicePosition = audioService.getDuration();
					timeString = (servicePosition != -1) ? TimeFormatter.format(servicePosition) : "0:00";
					setTotalTime(timeString);

					// Starts the once-a-second progress loop while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Only user drags seek, and only on this playlist; the time text
							// follows the drag either way.
							if ((fromUser) && (audioService != null)) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {}
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {}
					}
			    );
				// audioService is non-null in this branch because isPlayingThisPlaylist was true.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();

				// Repaint the list; this will blank out the current item.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	void showTrackInfo(final AudioItem track, final StreamInfo streamInfo) {
		// Cleared at once on the calling thread so a new request can start; the dialog work itself
		// is posted to the UI thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(Audio565924.DIALOG_GET_TRACK_INFO);

					String trackInfo = "";
					// StreamInfo.empty() is compared by reference, so only that exact object
					// counts as no stream info.
					if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
						String lineSeparator = System.getProperty("line.separator");

						trackInfoTitle = track.title;
						if (streamInfo.getStreamTitle().length() > 0) {
							// The stream title is added under the track title after two line
							// breaks. Example: "T" and "Now" give "T", a blank line, then "Now".
							trackInfoTitle += lineSeparator + lineSeparator + streamInfo.getStreamTitle();
						}

						// The status line reads online for any nonzero streamStatus, followed by
						// listener counts, peak, maximum and bitrate, one per line.
						trackInfo = getString((streamInfo.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
						trackInfo += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator;
						trackInfo += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator;
						trackInfo += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator;
						trackInfo += getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
						trackInfoTitle = track.title;
					}

					trackInfoShoutcast = trackInfo;
					// Artist, album and year are emptied, so their sections are hidden in the
					// dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(Audio565924.DIALOG_TRACK_INFO);
					hasNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Set the shuffle indicator.
	 * @param mode The shuffle mode: SEQUENTIAL or SHUFFLE
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int color;
		ImageView iv = findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			// SEQUENTIAL resets the icon and dims it; SHUFFLE keeps the current icon and tints it
			// with the accent.
			switch (mode) {
				case SEQUENTIAL: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				}
				case SHUFFLE: {
					color = accentColor;
					break;
				}
				default: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the repeat indicator.
	 * @param mode The repeat mode: OFF, ONE_TRACK or ALL_TRACKS
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		int color;
		ImageView iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			// OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF
			// is dimmed and the other two take the accent colour.
			switch (mode) {
				case OFF: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				}
				case ONE_TRACK: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				}
				case ALL_TRACKS: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
					color = accentColor;
                    break;
                }
				default: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
            }
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Display the current time in the time display
	 * @param timeString The time string to display
	 */
	private void setCurrentTime(String timeString) {
		// The view is looked up once and then reused; without the view the text is dropped.
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	/**
	 * The text last shown as the track title
	 */
	private String statusText;
	/**
	 * Cached view for the track title
	 */
	private TextView trackTitleView;

	/**
	 * Display the track title
	 * @param titleString The title to display
	 */
	private void setTrackTitle(String titleString) {
		// Save the title
		statusText = titleString;

		// statusText is updated even when the view is missing, so the bundle and later checks
		// still see the latest title.
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleString);
		}
	}

	/**
	 * Display the current total time.
	 * @param timeString The time in the form "M:SS"
	 */
	private void setTotalTime(String timeString) {
		if (timeTotalView == null) {
			timeTotalView = findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeString);
		}
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The playlist's current index is set before the adapter lookup, so the highlight
			// moves even if nothing plays.
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter; a null adapter or item means nothing is sent to the
		// service.
		AudioItem audioTrack = adapter != null ? adapter.getItem(trackIndex) : null;

		if (audioTrack != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.queueIndex = 0;
				audioService.setNewQueue(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dranelix.LaguJudikaOffline.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// The title view is dropped so it is found again when the UI updates.
				trackTitleView = null;

				if (!serviceBound) {
					// Bind to the service; the UI is updated once it connects
					serviceBinding = true;
					// When not yet bound, the play intent is also used to bind; onServiceConnected
					// then refreshes the UI.
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
 		}
	}

	/**
	 * Compare the current HTML URL with the old one
	 * @param url The URL of the HTML page
	 * @return True if the URLs are different
	 */
	private boolean hasNewHtml(String url) {
		// A null URL counts as not new, so no HTML fetch is attempted for it.
		return ((url != null) && (!url.equals(lastBadHtml)));
	}

	/**
	 * Brings the cache status of each playlist track in line with the files on storage and
	 * the playback state of the service.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; the task reads the activity's playlist and services from the
		 * background thread.
		 */
		Audio565924 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Does nothing without both a playlist and a bound cache service, and then returns
			// false.
			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				String storageState = Environment.getExternalStorageState();
				// Mounted, also read-only, counts as readable.
				boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Off the service's playlist the current item is AudioItem.empty(), and the
					// isCurrentTrack result is combined with isServicePlaylist below.
					AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentTrack;
							if ((currentItem != null) && (track.uri != null) && (currentItem.uri != null)) {
								// URIs are normalized and compared case-insensitively, so
								// differing letter case still matches the same track.
								isCurrentTrack = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
							} else {
								isCurrentTrack = false;
							}
							if (activity.audioCacheService.isItemTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Marked downloaded but the file is missing or storage unreadable:
								// the item is unpinned.
								if (cacheItem.downloaded) {
									if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// A queued item is handed to download again only when NetworkState
								// allows downloads and the track is downloadable and not live.
								if (downloadAllowed && (status == CacheItem.CacheStatus.QUEUED)) {
									if (track.isDownloadable() && !track.source.isLiveStream()) {
										activity.audioCacheService.download(track.uri);
									}
								} else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING))
										&& (!isServicePlaylist || !isCurrentTrack)) {
									// A PLAYING or STREAMING mark on a track the service is not
									// playing from this playlist is turned into STOPPED.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; any other state leaves it
							// unchanged through continue.
							if (isServicePlaylist && isCurrentTrack) {
								CacheItem.CacheStatus newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheStatus.STREAMING;
									} else {
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheStatus.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service only file-backed states are checked; playing
					// states are not touched.
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							if (activity.audioCacheService.isItemTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A downloaded item whose file is still readable needs no
									// change, so the loop moves on without setting changed.
									if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemPinned(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Autoboxed to Boolean and cast back in onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is repainted only when a state changed and the task was not cancelled, so a
			// sync stopped by onStop leaves the rows alone.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
