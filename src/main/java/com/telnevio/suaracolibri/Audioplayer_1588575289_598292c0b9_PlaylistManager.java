/*
 * Runs playlist work on the service's worker thread: LOAD reads a playlist file, EXPAND rebuilds
 * the current playlist from string-array resources, and SAVE writes the current playlist to a
 * file. Results are reported as local broadcasts whose actions start with BROADCAST_ACTION_BASE
 * and whose extras start with EXTRA_BASE. Each status change is kept in a field and also written
 * to shared preferences, so the static isLoading, isExpanding and isSaving can answer from any
 * context without an instance. A CANCEL intent is acted on in onStartCommand, on the main thread,
 * by marking the running loader and expander cancelled; onHandleIntent checks those marks after
 * each step. The loaded or expanded playlist is kept in a static field that callers read through
 * getCurrentPlaylist.
 */
package com.telnevio.suaracolibri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists.
 */
public class Audioplayer_1588575289_598292c0b9_PlaylistManager extends IntentService
{	static final String BROADCAST_ACTION_BASE = "com.telnevio.suaracolibri.Audioplayer_1588575289_598292c0b9" + ".PlaylistManager.broadcast.";

	// The actions associated with the intent this class handles
	public static final String ACTION_BASE = "com.telnevio.suaracolibri.Audioplayer_1588575289_598292c0b9" + ".PlaylistManager.action.";

	// Prefix of the extras put into the intents
	static final String EXTRA_BASE = "com.telnevio.suaracolibri.PlaylistManager.extra.";

	/**
	 * storeStatus and readStatus both strip the trailing dot from this prefix to name the
	 * preferences file, so the writer and the static readers open the same file.
	 */
	public static String getActionPrefix() {
		return "com.telnevio.suaracolibri.Audioplayer_1588575289_598292c0b9" + ".PlaylistManager.";
	}
	
	/**
	 * Static, so it outlives any one service instance; it is replaced only after a successful load
	 * or expansion.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because it is written on the worker thread and read by onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	// Static methods
	static Intent createLoadIntent(Context context, String filename)	{
		Intent loadIntent = new Intent(ACTION_BASE + "LOAD", null, context, Audioplayer_1588575289_598292c0b9_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_BASE + "FILENAME", filename);
		// With 0, loadPlaylist skips its age check, so intents built here accept a file of any
		// age; a LOAD intent without this extra falls back to one day in onHandleIntent.
		loadIntent.putExtra(EXTRA_BASE + "MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Whether a playlist is currently being loaded.
	static boolean isLoading(ContextWrapper context) {
		// Reads the persisted value rather than the field because static callers have no service
		// instance; it yields UNKNOWN when nothing has been stored yet.
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)	{
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate()	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this); 
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// The status is persisted by its name in shared preferences, so readStatus can read it back
		storeStatus(STATUS_KEY, status);
	}

	/**
	 * Volatile because CANCEL handling and onDestroy on the main thread read and mark these
	 * objects while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// Loads a playlist file
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time the load takes does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// If the load was cancelled or failed => just return null (a failure records its status)
				if (loader.isCancelled() || loader.state == Playlist.PlaylistFile.FileState.FAILED) {
					if (loader.state == Playlist.PlaylistFile.FileState.FAILED) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				long ts = loader.timestamp;
				long age = now - ts;
				// Example with one day (86,400,000 ms): a file stamped two days earlier has an age
				// of 172,800,000, which is over the limit, so the result is STALE; a timestamp in
				// the future gives a negative age and is also STALE.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = new Playlist(loader);
				setStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist here, before onHandleIntent stores it in
				// currentPlaylist.
				AudioService.playlistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced with a file built from the playlist, so a CANCEL that
			// arrives during the save marks this object.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException while writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public void onDestroy() {
		// Cleanup the loader when the service is destroyed for whatever reason
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.state == Playlist.PlaylistFile.FileState.PENDING
					|| loader.state == Playlist.PlaylistFile.FileState.RUNNING) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
	
		// Cancel the expansion if there is any under way
		if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
				|| expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)	{ // This processing happens in a separate thread
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_BASE + "LOAD").equals(action)) { // Load the specified playlist
		     	// LOADING is stored before the filename is checked, so isLoading reports true for
		     	// the whole request.
		     	setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_BASE + "FILENAME");
				long maxAgeMillis = intent.getLongExtra(EXTRA_BASE + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					// Load the playlist from its file (may be null if cancelled)
					Playlist newCurrentPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancelled => report it
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (newCurrentPlaylist != null) { // Load successful
						// Notify to caller that the playlist has been successfully loaded
						if (newCurrentPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_BASE + "PLAYLIST_LOADED");
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // The playlist is stored before the broadcast is sent, so receivers
					        // that call getCurrentPlaylist see the new one.
					        currentPlaylist = newCurrentPlaylist;
							broadcastIntent.putExtra(EXTRA_BASE + "FILENAME", filename);
					        broadcastIntent.putExtra(EXTRA_BASE + "PLAYLIST_ID", newCurrentPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else { // Load unsuccessful => send an error message
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED");
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist left behind, such as NOT_FOUND,
						// STALE or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_BASE + "STATUS", status.name());
						broadcastIntent.putExtra(EXTRA_BASE + "FILENAME", filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				} else { // Filename missing -> send ERROR_LOADING broadcast
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if ((ACTION_BASE + "EXPAND").equals(action)) { // Expand the current playlist 
				setStatus(PlaylistStatus.EXPANDING);

				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				String playlistId = null;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;

					int filesResId = intent.getIntExtra(EXTRA_BASE + "FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(EXTRA_BASE + "TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_BASE + "DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra(EXTRA_BASE + "TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_BASE + "FILENAME");
					// Saving requires both a non-empty filename and the SAVE_AFTER_EXPANDING flag.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_BASE + "SAVE_AFTER_EXPANDING", false);
					
					// Cancelled before expanding => return
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						// Retrieve the needed values from the current playlist / resources
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] trackFiles = res.getStringArray(filesResId);
								String[] trackDisplayNames = res.getStringArray(titlesResId);
								String[] trackDescriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(typesResId);
								Playlist.PlaylistExpander currentExpander = expander;
								// The metadata is copied from the current playlist, so the
								// expanded playlist keeps it.
								currentExpander.artist = oldPlaylist.artist;
								currentExpander.artwork = oldPlaylist.artwork;
								currentExpander.album = oldPlaylist.album;
								currentExpander.genre = oldPlaylist.genre;
								newPlaylist = currentExpander.expand(trackFiles, trackDisplayNames, 
										trackDescriptions, trackTypes).getPlaylist();
							}
						}
					}
		
					// A cancellation during expansion is reported even when expand returned a
					// playlist, and currentPlaylist is then left unchanged.
					if (expander != null && expander.isCancelled()) { // Cancelled during expansion => return 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist, before currentPlaylist is
							// replaced below.
							AudioService.playlistExpanded(newPlaylist);
							if (newPlaylist != null) {
								// Notify the activity about the playlist expansion completion
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED");
						        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_BASE + "PLAYLIST_ID", newPlaylist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs after the expanded broadcast, so the status moves on
							// to SAVING and then SAVED or ERROR_SAVING, and a PLAYLIST_SAVED or
							// ERROR broadcast follows PLAYLIST_EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						return;
					}
				} else { // Current playlist is null => Send an ERROR_EXPANDING broadcast
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if ((ACTION_BASE + "SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again itself and handles a null playlist or filename by
				// reporting ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_BASE + "FILENAME"));
				return;
			} else if ((ACTION_BASE + "CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, not after earlier
			// intents in the queue, so it can stop a load or expansion already in progress.
			if ((ACTION_BASE + "CANCEL").equals(action)) { // Cancel anything and then quit
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The intent is still queued, and its turn in onHandleIntent returns at once for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_BASE + "PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_BASE + "FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_BASE + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS is always the current status name; the filename and playlist id are added only
		// when non-null.
		broadcastIntent.putExtra(EXTRA_BASE + "STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_BASE + "FILENAME", filename);
		}

		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_BASE + "PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/** 
	 * Stores the service status in shared preferences.
	 * */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before setStatus
				// returns.
				editor.commit();
			}
		}
	}

	// Key under which the status is persisted in shared preferences
	private static final String STATUS_KEY = "STATUS";

	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			readStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return readStatus;
	}

	public Audioplayer_1588575289_598292c0b9_PlaylistManager() {
		// The name passed to the superclass names the worker thread.
		super("Audioplayer_1588575289_598292c0b9_PlaylistManager");
	}
}
