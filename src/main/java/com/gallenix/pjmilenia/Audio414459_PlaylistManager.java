/*
 * Loads a playlist from a file, adds tracks to the current playlist from string-array resources,
 * and saves a playlist, handling one intent at a time on the IntentService worker thread. Each
 * step records a PlaylistStatus in a volatile field and in SharedPreferences through setStatus, so
 * other components can poll it with the static readStatus helpers. Outcomes go out as local
 * broadcasts carrying the filename, the playlist id or the status name. The loaded or expanded
 * playlist is held in a static field that EXPAND and SAVE read, so a successful LOAD or
 * setCurrentPlaylist must come first. A CANCEL intent is acted on in onStartCommand, on the main
 * thread, by flagging the running loader or expander.
 */
package com.gallenix.pjmilenia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.gallenix.pjmilenia.Playlist.PlaylistExpander;
import com.gallenix.pjmilenia.Playlist.PlaylistLoader;
import com.gallenix.pjmilenia.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio414459_PlaylistManager extends IntentService {
	
	/**
	 * Shared by all instances of the service. A successful LOAD or EXPAND or setCurrentPlaylist
	 * writes it. While it is null, EXPAND ends with ERROR_EXPANDING and SAVE ends with
	 * ERROR_SAVING.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader = null;
	private volatile PlaylistExpander playlistExpander = null;
	/**
	 * Only ever set to true in the code shown, so once a CANCEL arrives, later LOAD and EXPAND
	 * intents handled by this instance also end as cancelled.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
	 * onHandleIntent would fall back to one day.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent result = new Intent("com.gallenix.pjmilenia.Audio414459.PlaylistManager.action.LOAD",
				null, context, Audio414459_PlaylistManager.class);
		result.putExtra("com.gallenix.pjmilenia.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.gallenix.pjmilenia.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				0L);
		return result;
	}

	/**
	 * Returns UNKNOWN when the preferences are unavailable or no status has been written yet. The
	 * stored string is always an enum name written by setStatus, so valueOf can parse it.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(
				"com.gallenix.pjmilenia.Audio414459.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				result = PlaylistStatus.valueOf(sp.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}	

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}	
	
	public Audio414459_PlaylistManager() {
		super("Audio414459_PlaylistManager");
	}
	
	@Override
	public int onStartCommand(
			Intent intent, 
			int flags,
			int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// The CANCEL intent is still passed to super.onStartCommand below and queued, but
			// onHandleIntent matches no branch for it.
			if ("com.gallenix.pjmilenia.Audio414459.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
		        if (this.playlistLoader != null) {
		        	this.playlistLoader.state = LoaderState.CANCELLED;
		        }
		        if (this.playlistExpander != null) {
		        	this.playlistExpander.cancel();
		        }
		        // Stopping the service leads to onDestroy, which cancels any loader or expander
		        // that is still pending or running.
		        this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While SAVING, playlistLoader is the loader that writes the file (see savePlaylist), so
		// it is left running and the save is not cut short.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null) {
			if ((this.playlistLoader.isPending() || playlistLoader.isRunning())) {
				this.playlistLoader.state = LoaderState.CANCELLED;
			}
		}
		if (this.playlistExpander != null) {
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
				this.playlistExpander.cancel();
			}  
		}
		super.onDestroy();
	}
	
    /**
     * Intent handler method defined in IntentService.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			// LOAD
			//
			if ("com.gallenix.pjmilenia.Audio414459.PlaylistManager.action.LOAD".equals(action)) {
				
				String filename = null; 
				String id = null;
    			// LOADING is recorded before anything else, so isLoadingOrExpanding reports true
    			// for the whole load.
    			PlaylistStatus status = PlaylistStatus.LOADING;
    			Intent msg = null;
    			this.setStatus(status);
    			// Obtain filename from intent extras
        		filename = intent.getStringExtra("com.gallenix.pjmilenia.PlaylistManager.extra.FILENAME");
        		// Obtain maximum allowed playlist age from intent extras
        		long maxAgeMillisecs = intent.getLongExtra("com.gallenix.pjmilenia.PlaylistManager.extra.MAX_AGE_MILLISECS", 
        				DateUtils.DAY_IN_MILLIS);
                
				// If there is no filename, return
				if (filename == null || "".equals(filename)) {
					// The id is still null here, so the error broadcast carries only the status
					// and the filename, if there is one.
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(filename, id);
					return; 
				}
    			
    			// LOADING: load playlist
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
    			
    			// If a cancel was requested or the loader or expander reports cancellation,
				// finish without delivering the playlist.
    			if (this.cancelled || 
    					(this.playlistLoader != null && this.playlistLoader.isCancelled()) || 
    					(this.playlistExpander != null && this.playlistExpander.isCancelled())) { 
        			// A cancel wins over a result: a playlist that did load is dropped.
        			// loadPlaylist may already have passed it to AudioService.onPlaylistLoaded.
        			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
        			this.broadcastError(filename, id);
        		} else if (playlist != null) {
	    			// Broadcast callback to activity
					// send PLAYLIST_LOADED broadcast
					msg = new Intent();
					msg.setAction("com.gallenix.pjmilenia.Audio414459.PlaylistManager.broadcast.PLAYLIST_LOADED");
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast goes out, so a receiver
					// that calls getCurrentPlaylist gets the new playlist.
					currentPlaylist = playlist;
					msg.putExtra("com.gallenix.pjmilenia.PlaylistManager.extra.FILENAME", filename);
					msg.putExtra("com.gallenix.pjmilenia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcastManager.sendBroadcast(msg);
        		} else { // playlist is null
    				// send PLAYLIST_NOT_LOADED broadcast
        			msg = new Intent();
        			msg.setAction("com.gallenix.pjmilenia.Audio414459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        			msg.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left behind, for example STALE for a file
					// older than the max age or NOT_FOUND for a missing file, so receivers can
					// tell why nothing loaded.
					msg.putExtra("com.gallenix.pjmilenia.PlaylistManager.extra.STATUS", this.status.name());
        			msg.putExtra("com.gallenix.pjmilenia.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(msg);
    			}
			
			// EXPAND
			//
			} else if ("com.gallenix.pjmilenia.Audio414459.PlaylistManager.action.EXPAND".equals(action)) {
				
				String id = null;
    			String filename = null;
    			boolean saveAfterExpanding = false;
    			PlaylistStatus status = PlaylistStatus.EXPANDING;
    			Intent msg = null;
				// Record that expanding is starting
    			this.setStatus(status);
				// obtain playlist to be expanded from the current playlist
				Playlist inputPlaylist = Audio414459_PlaylistManager.currentPlaylist;
				// EXPAND works only on the static current playlist. Without one, it fails with no
				// filename and no id.
				if (inputPlaylist != null) {
					id = inputPlaylist.id;
				} else {
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, id);
					return; 
				}
				// get resource id for files
				int resIdFiles = intent.getIntExtra("com.gallenix.pjmilenia.PlaylistManager.extra.FILES_RES_ID", 0);
				// get resource id for titles
				int resIdTitles = intent.getIntExtra("com.gallenix.pjmilenia.PlaylistManager.extra.TITLES_RES_ID", 0);
				// get resource id for descriptions
				int resIdDescriptions = intent.getIntExtra("com.gallenix.pjmilenia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				// get resource id for track types
				int resIdTrackTypes = intent.getIntExtra("com.gallenix.pjmilenia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				// get filename
				filename = intent.getStringExtra("com.gallenix.pjmilenia.PlaylistManager.extra.FILENAME");
				// get save_after_expanding flag
				saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
						"com.gallenix.pjmilenia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// expand playlist unless the action was cancelled
        		Playlist outputPlaylist = null; 
        		// The cancel flag is checked before any resource access or expander creation.
        		if (cancelled) {
        			status = PlaylistStatus.CANCELLED_EXPANDING;
        			setStatus(status);
        			broadcastError(null, inputPlaylist.id);
        			return;
        		} else if (inputPlaylist != null) {
					Resources res = this.getResources();
					if (res != null) {
						// Stored in the field so that a CANCEL or onDestroy on the main thread can
						// cancel it while addTracks and build run here.
						this.playlistExpander = 
								new PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
						// All four resource ids must be supplied. Their default of 0 is not a
						// valid resource, and getStringArray throws Resources.NotFoundException
						// for it.
						String[] files = res.getStringArray(resIdFiles);
						String[] titles = res.getStringArray(resIdTitles);
						String[] descriptions = res.getStringArray(resIdDescriptions);
						String[] trackTypes = res.getStringArray(resIdTrackTypes);
						this.playlistExpander.description = inputPlaylist.description;
						this.playlistExpander.category = inputPlaylist.category;
						this.playlistExpander.author = inputPlaylist.author;
						this.playlistExpander.coverImage = inputPlaylist.coverImage;
						// expand the playlist against the resource arrays,
						// then take the expanded playlist from the result
						outputPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();	
					}
				}

				// A cancel that arrives during addTracks or build is caught here, and the output
				// is discarded even when it is not null.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
        			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			this.broadcastError(null, id);
        			return;
        		}
				
				if (outputPlaylist != null) {
					// IF ACTION SUCCEEDED...
					
					status = PlaylistStatus.EXPANDED;
	    			this.setStatus(status);
	    			// The other service is notified with the expanded playlist, before
	    			// currentPlaylist is replaced with it.
	    			AudioService.onPlaylistExpanded(outputPlaylist);
					// send PLAYLIST_EXPANDED broadcast
			    	msg = new Intent();
	    			msg.setAction("com.gallenix.pjmilenia.Audio414459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    			msg.addCategory(Intent.CATEGORY_DEFAULT);
	    			// Replaced before the broadcast, so receivers of PLAYLIST_EXPANDED read the
	    			// expanded playlist.
	    			currentPlaylist = outputPlaylist;
	    			msg.putExtra("com.gallenix.pjmilenia.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
	    			this.broadcastManager.sendBroadcast(msg);
					// The flag is forced to false for an empty filename. A missing filename still
					// lets it through, and savePlaylist then reports ERROR_SAVING. Saving changes
					// the stored status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						this.savePlaylist(outputPlaylist, filename);
					}
				} else {
					// send ERROR_EXPANDING status
					status = PlaylistStatus.ERROR_EXPANDING;
					this.setStatus(status);
					broadcastError(null, id);
				}
			
			// SAVE
			//
			} else if ("com.gallenix.pjmilenia.Audio414459.PlaylistManager.action.SAVE".equals(action)) {
				PlaylistStatus status = PlaylistStatus.SAVING;
				this.setStatus(status);
				// SAVE writes whatever playlist is current. A null playlist or a missing filename
				// results in ERROR_SAVING.
				Playlist playlist = Audio414459_PlaylistManager.currentPlaylist;
				// get filename
				String filename = intent.getStringExtra("com.gallenix.pjmilenia.PlaylistManager.extra.FILENAME");
				this.savePlaylist(playlist, filename);
			}
		}
	}
	
	// Playlist METHODS
	//
	static Playlist getCurrentPlaylist() {
		return Audio414459_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio414459_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Wraps the playlist in a new PlaylistLoader held in the field, so onDestroy sees SAVING and
	 * leaves it alone. An IOException from save becomes ERROR_SAVING and an error broadcast
	 * carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent msg = null;
		PlaylistStatus status = PlaylistStatus.SAVING;
		if (playlist == null || filename == null || "".equals(filename)) {
			status = PlaylistStatus.ERROR_SAVING;
			this.setStatus(status); 
			this.broadcastError(filename, null);
		} else {
			this.setStatus(status);
			this.playlistLoader = new PlaylistLoader(playlist);
			// save playlist to filesystem
			try {
				this.playlistLoader.save(this, filename);
				// notify listeners
				status = PlaylistStatus.SAVED;
				this.setStatus(status);
    	    	msg = new Intent();
    			msg.setAction("com.gallenix.pjmilenia.Audio414459.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			msg.addCategory(Intent.CATEGORY_DEFAULT);
    			msg.putExtra("com.gallenix.pjmilenia.PlaylistManager.extra.FILENAME", filename);
    			this.broadcastManager.sendBroadcast(msg);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_SAVING;
				this.setStatus(status); 
				this.broadcastError(filename, null);
			}
		}
	}
	
	// Called by onHandleIntent to load playlists
	//		
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Works in two stages: a quick load reads the file and its timestamp, and only a fresh
		// file gets the full createPlaylist. The result is null when the load is cancelled, fails,
		// is stale or throws, and the status set along the way records which of these happened.
		Playlist result = null;
		this.playlistLoader = new PlaylistLoader();
		PlaylistStatus status;
		try { 
			result = null;
			// Taken before loading, so the age is measured from the start of this call.
			long now = System.currentTimeMillis();
			// quick load
	    	this.playlistLoader.load(this, filename);
			// if cancelled or failed, return without a playlist; a failure is ERROR_LOADING
	    	if (this.playlistLoader.hasFailed()) {
	    		// A cancel without a failure leaves the status at LOADING, and onHandleIntent then
	    		// sets CANCELLED_LOADING.
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
	    	if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
	    		return result;
	    	} 
	    	// if too old, return failure
	    	long fileAgeMillisecs = now - this.playlistLoader.timestamp;
	    	// Example: maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms ago give
	    	// 90,000,000 > 86,400,000, so the file is STALE. A timestamp in the future gives a
	    	// negative age and is also STALE. A maxAge of 0 skips the check entirely.
	    	if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
	    		setStatus(PlaylistStatus.STALE);
	    		return null;		    		
	    	} 
	    	// else do a full load
	    	result = this.playlistLoader.createPlaylist(this);
	    	setStatus(PlaylistStatus.FRESH);
	    	// AudioService is told about the playlist here, before onHandleIntent checks for a
	    	// cancel.
	    	AudioService.onPlaylistLoaded(result);
	    	return result;
		} catch (FileNotFoundException fnfe) {
			// Caught before IOException, since FileNotFoundException is a subclass of it. This
			// lets a missing file be reported as NOT_FOUND instead of ERROR_LOADING.
			status = PlaylistStatus.NOT_FOUND;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}  
		setStatus(status);
		return result;
	}	
	
	// METHODS for PlaylistStatus and SharedPreferences

	private void setStatus(final PlaylistStatus status) {
		// The field serves broadcastError in this instance. The preference copy, written
		// synchronously with commit, is what readStatus sees from other components.
		this.status = status;
		SharedPreferences sp = getSharedPreferences(
				"com.gallenix.pjmilenia.Audio414459.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent msg = new Intent();
		msg.setAction("com.gallenix.pjmilenia.Audio414459.PlaylistManager.broadcast.ERROR");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so every caller sets the failure status before calling
		// this.
		msg.putExtra("com.gallenix.pjmilenia.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			msg.putExtra("com.gallenix.pjmilenia.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			msg.putExtra("com.gallenix.pjmilenia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(msg);
	}
	
	/**
	 * Only the action and broadcast names begin with this prefix. The extra keys use a different
	 * prefix without Audio414459.
	 */
	public static String getPrefix() {
		return "com.gallenix.pjmilenia.Audio414459.PlaylistManager.";
	}
	
}
