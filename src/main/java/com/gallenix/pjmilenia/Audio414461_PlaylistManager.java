/*
 * Runs playlist jobs on one background worker: loading a playlist file, expanding the current
 * playlist with tracks from string-array resources, and saving a playlist to a file. Callers send
 * load, expand, save or cancel intents, and onHandleIntent handles them one at a time. Cancel is
 * caught earlier, in onStartCommand on the main thread. Each step records progress through
 * setStatus, which keeps a field and a shared-preferences entry in step so the static query
 * methods can read it from other components. Results go out as local broadcasts and through the
 * static current playlist.
 */
package com.gallenix.pjmilenia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio414461_PlaylistManager extends IntentService
{
	/**
	 * The loader and expander are written on the worker thread but cancelled from onStartCommand
	 * or onDestroy on the main thread, hence volatile. savePlaylist also reuses the loader field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it is reachable through getCurrentPlaylist without a service instance. A
	 * successful load or expand replaces it, and ACTION_SAVE reads it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value passed to setStatus; the error and not-loaded broadcasts put its name
	 * in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Set when a cancel intent arrives; checked after a load finishes and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;

	/**
	 * Sets max age 0, which turns off the age check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent newLoadIntent(Context context, String absoluteFilename)
	{
		Intent startIntent = new Intent(ACTION_LOAD, null, context, Audio414461_PlaylistManager.class);
		startIntent.putExtra(EXTRA_FILENAME, absoluteFilename);
		startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return startIntent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads what setStatus committed, so it works from any component. Returns UNKNOWN when nothing
	 * has been stored yet. The stored string goes through PlaylistStatus.valueOf, so it must be a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sPrefs != null && sPrefs.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(sPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private static final String ACTION_EXTRA_ROOT = "com.gallenix.pjmilenia.PlaylistManager";
	private static final String	ACTION_PREFIX = "com.gallenix.pjmilenia.Audio414461.PlaylistManager.";

	private static final String	ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String	ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String	ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String	ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String	BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String	BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String	BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String	BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String	BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * The action prefix without its trailing dot.
	 */
	private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";

	/**
	 * When this extra is absent, onHandleIntent defaults it to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = ACTION_EXTRA_ROOT + ".extra.MAX_AGE_MILLISECS";

	private static final String	EXTRA_FILES_RES_ID =
			ACTION_EXTRA_ROOT + ".extra.FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID =
			ACTION_EXTRA_ROOT + ".extra.TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID =
			ACTION_EXTRA_ROOT + ".extra.DESCRIPTIONS_RES_ID";

	private static final String	EXTRA_SAVE_AFTER_EXPANDING =
			ACTION_EXTRA_ROOT + ".extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_TRACK_TYPES_RES_ID =
			ACTION_EXTRA_ROOT + ".extra.TRACK_TYPES_RES_ID";

	private static final String	EXTRA_FILENAME = ACTION_EXTRA_ROOT + ".extra.FILENAME";

	static final String EXTRA_STATUS = ACTION_EXTRA_ROOT + ".extra.STATUS";
	private static final String	EXTRA_PLAYLIST_ID = ACTION_EXTRA_ROOT + ".extra.PLAYLIST_ID";

	public Audio414461_PlaylistManager()
	{
		super("Audio414461_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the load succeeded and the file is fresh enough; otherwise
	 * returns null and leaves the reason in status. Age is the time taken before the load minus
	 * loader.timestamp. With a max age of 86,400,000 ms and a timestamp two days old, age is
	 * 172,800,000, so status becomes STALE. A negative age (timestamp ahead of now) is also STALE.
	 */
	private Playlist loadPlaylist(String absoluteFilename, long maxAgeAllowed)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		try
		{
			long time = System.currentTimeMillis();
			loader.load(this, absoluteFilename);
			// A cancelled loader leaves status at LOADING; onHandleIntent detects the cancellation
			// afterwards.
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				long age = time - loader.timestamp;
				if (maxAgeAllowed > 0 && (age < 0L || age > maxAgeAllowed))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			else if (loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			// Caught ahead of the IOException handler, which would otherwise absorb it as a
			// subclass. A missing file therefore reports NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every outcome of every action broadcasts, so this must be set before any intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stops a pending or running load, but leaves the loader alone while status is SAVING,
		// because savePlaylist puts its own loader in the same field.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning()))

		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))

		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist = null;
		String filename;
		String playlistId;
		String action;
		long maxAge;
		Intent broadcastIntent;

		if (intent == null)
			return;

		action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// Set first, so readStatus reports loading while the file is read.
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAge);
			// Checked after the load, so a cancelled load is discarded even if it produced a
			// playlist.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null)
			{
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Assigned before the broadcast, so receivers that call getCurrentPlaylist see the
				// new playlist.
				currentPlaylist = playlist;

				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}

			// Construct an Intent containing the playlist's filename, and broadcast it to listeners.
			broadcastIntent = new Intent();

			// Reached when loadPlaylist returned null without cancellation. The status extra then
			// tells receivers why, for example STALE, NOT_FOUND or ERROR_LOADING.
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Puts the status into the Intent
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

			// Broadcasts the Intent to receivers in this app.
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		}

		if (ACTION_EXPAND.equals(action))
		{
			// Expansion works on the already loaded current playlist and fails with
			// ERROR_EXPANDING if none is set.
			setStatus(PlaylistStatus.EXPANDING);
			playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = playlist.id;
			int filesId, titlesId, descriptionsId, trackTypesId;
			boolean savePlaylistAfterExpanded = false;
			// An absent resource id reads as 0.
			filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// The save flag is skipped only for an empty filename. A null filename still reads it,
			// and savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename))
				savePlaylistAfterExpanded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						false);
			Playlist expandedPlaylist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null)
			{
				Resources res = getResources();
				if (res != null)
				{
					// The expander takes the id, title and metadata of the current playlist, so
					// the expanded playlist keeps its identity. Its tracks come from four parallel
					// resource arrays.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					String[] audioFiles = res.getStringArray(filesId);
					String[] trackTitles = res.getStringArray(titlesId);
					String[] trackDescriptions = res.getStringArray(descriptionsId);
					String[] trackTypes = res.getStringArray(trackTypesId);
					expander.description = playlist.description;
					expander.category = playlist.category;
					expander.author = playlist.author;
					expander.coverImage = playlist.coverImage;
					expandedPlaylist = expander.addTracks(audioFiles, trackTitles, trackDescriptions, trackTypes)
							.build();
				}
			}
			// A cancel handled by onStartCommand during addTracks or build is caught here, after
			// the work.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist. currentPlaylist is replaced only
				// after this call.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				currentPlaylist = expandedPlaylist;

				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);

				// The save runs in the same worker call after the expanded broadcast, so status
				// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				if (savePlaylistAfterExpanded)
					savePlaylist(expandedPlaylist, filename);

			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}

		if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; a null playlist or filename ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}

		if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as the intent arrives, while onHandleIntent would wait
		// for the running job. Setting the flags here lets the worker's checks see the
		// cancellation. The super call still queues the intent, which later reaches the empty
		// cancel branch.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String absoluteFilename)
	{
		if (playlist == null || absoluteFilename == null || "".equals(absoluteFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(absoluteFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Replacing the loader field with one that wraps the playlist lets onDestroy, which sees
		// status SAVING, skip cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);

		try
		{
			loader.save(this, absoluteFilename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, absoluteFilename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(absoluteFilename, null);
		}
	}

	/**
	 * Updates the field and the preference together. commit writes synchronously, so a readStatus
	 * call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sPrefs != null)
		{
			SharedPreferences.Editor editor = sPrefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers set status first, because its name is always included. The filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
