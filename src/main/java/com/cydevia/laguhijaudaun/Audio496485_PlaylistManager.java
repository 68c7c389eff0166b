package com.cydevia.laguhijaudaun;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread. Each
 * status change is mirrored into shared preferences so other components can poll it through
 * getStoredStatus. Results go out as local broadcasts, and cancel is handled in onStartCommand on
 * the main thread so it can reach a running job.
 */
public class Audio496485_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives any single service instance. It is replaced by
	 * broadcastLoaded, broadcastExpanded and setCurrentPlaylist.
	 */
	private static Playlist   currentPlaylist;
	/**
	 * Volatile because these fields are written on the worker thread and read on the main thread
	 * in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader   loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never reset, so once set every later load or expand in this instance reports cancelled.
	 */
	private volatile boolean cancelRequested;
	private      LocalBroadcastManager broadcastManager;
	
	/**
	 * Used to place the 'LOAD' action into an Intent.
	 */
	static final String ACTION_LOAD   = "com.cydevia.laguhijaudaun.Audio496485.PlaylistManager.action.LOAD",
	/**
	 * Used to place the 'EXPAND' action into an Intent.
	 */
	                    ACTION_EXPAND = "com.cydevia.laguhijaudaun.Audio496485.PlaylistManager.action.EXPAND",
	/**
	 * Used to place the 'SAVE' action into an Intent.
	 */
	                    ACTION_SAVE   = "com.cydevia.laguhijaudaun.Audio496485.PlaylistManager.action.SAVE",
	/**
	 * Used to place the 'CANCEL' action into an Intent.
	 */
	                    ACTION_CANCEL = "com.cydevia.laguhijaudaun.Audio496485.PlaylistManager.action.CANCEL";
	/**
	 * Used to place the file-name extra into an Intent.
	 */
	static final String EXTRA_FILENAME          = "com.cydevia.laguhijaudaun.PlaylistManager.extra.FILENAME",
	/**
	 * Used to place the maximum-age (in milliseconds) extra into an Intent.
	 */
	                    EXTRA_MAX_AGE_MILLISECS = "com.cydevia.laguhijaudaun.PlaylistManager.extra.MAX_AGE_MILLISECS",
	/**
	 * Used to place the album-tracks file-resource identifier extra into an Intent.
	 */
	                    EXTRA_FILES_RES_ID = "com.cydevia.laguhijaudaun.PlaylistManager.extra.FILES_RES_ID",
	/**
	 * Used to place the track-titles file-resource identifier extra into an Intent.
	 */
	                    EXTRA_TITLES_RES_ID = "com.cydevia.laguhijaudaun.PlaylistManager.extra.TITLES_RES_ID",
	/**
	 * Used to place the track-descriptions file-resource identifier extra into an Intent.
	 */
	                    EXTRA_DESCRIPTIONS_RES_ID = "com.cydevia.laguhijaudaun.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	/**
	 * Used to place the track-types file-resource identifier extra into an Intent.
	 */
	                    EXTRA_TRACK_TYPES_RES_ID = "com.cydevia.laguhijaudaun.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	/**
	 * Used to place the save-after-expanding flag extra into an Intent.
	 */
	                    EXTRA_SAVE_AFTER_EXPANDING = "com.cydevia.laguhijaudaun.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	/**
	 * Used to place the playlist-identifier extra into an Intent.
	 */
					    EXTRA_PLAYLIST_ID = "com.cydevia.laguhijaudaun.PlaylistManager.extra.PLAYLIST_ID",
	/**
	 * Used to place the status extra into an Intent.
	 */
	                    EXTRA_STATUS = "com.cydevia.laguhijaudaun.PlaylistManager.extra.STATUS";
	
	/**
	 * Broadcast action: a playlist has been loaded.
	 */
	static final String BROADCAST_LOADED = "com.cydevia.laguhijaudaun.Audio496485.PlaylistManager.broadcast.PLAYLIST_LOADED",
	/**
	 * Broadcast action: a playlist could not be loaded.
	 */
	                    BROADCAST_NOT_LOADED = "com.cydevia.laguhijaudaun.Audio496485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
	/**
	 * Broadcast action: a playlist has been saved.
	 */
	                    BROADCAST_SAVED = "com.cydevia.laguhijaudaun.Audio496485.PlaylistManager.broadcast.PLAYLIST_SAVED",
	/**
	 * Broadcast action: a playlist has been expanded.
	 */					
					    BROADCAST_EXPANDED = "com.cydevia.laguhijaudaun.Audio496485.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
	/**
	 * Broadcast action: an error has occurred.
	 */					
					    BROADCAST_ERROR = "com.cydevia.laguhijaudaun.Audio496485.PlaylistManager.broadcast.ERROR";
	
	public Audio496485_PlaylistManager() {
		super("Audio496485_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the age check in loadPlaylist. That differs from the one-day default
	 * onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(Context packageContext, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio496485_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or not fully loaded. In
	 * the last two cases the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs){
		Playlist pl = null;
		
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// Taken before loading, so a slow load does not add to the measured age.
				long	now = System.currentTimeMillis();
				
				// Throws IOException
				loader.load(this, playlistFilename);
				if (false == loader.isCancelled() && Playlist.PlaylistLoader.LoadState.LOADED == loader.loadState){
					long	age = now - loader.loadedAt; // how old is the playlist?
					// A negative age, meaning loadedAt lies in the future, also counts as stale.
					// Example: max age 86,400,000 and a file loaded 25 hours earlier gives an age
					// of 90,000,000, so STALE.
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)){
						setStatus(PlaylistStatus.STALE);					
					}
					else {
						pl = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						
						// Published to AudioService before the caller broadcasts LOADED.
						AudioService.publishPlaylist(pl);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	/**
	 * @param caller the ContextWrapper from which this package context is retrieved
	 * @return the current status of the playlist manager
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper caller) {
		PlaylistStatus	status = PlaylistStatus.UNKNOWN;
		// The file name and the "STATUS" key must match those used in storeStatus.
		SharedPreferences	prefs = caller.getSharedPreferences("com.cydevia.laguhijaudaun.Audio496485.PlaylistManager", Context.MODE_PRIVATE);
			
		if (null != prefs){
			if (prefs.contains("STATUS")){
				// Enum valueOf throws IllegalArgumentException if the stored name is not a current
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	public static String getPrefix() {
		return "com.cydevia.laguhijaudaun.Audio496485.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;		
	}
	
	/**
	 * Saves a playlist.
	 * @param inputPlaylist the playlist object which to be saved
	 * @param playlistFilename name of the file under which to store the playlist
	 */
	private void savePlaylist(Playlist inputPlaylist, String playlistFilename){
		// Nothing is written for a null playlist or a null or empty name; the request only yields
		// ERROR_SAVING and an error broadcast.
		if (null == inputPlaylist || null == playlistFilename || "".equals(playlistFilename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(inputPlaylist);
			if (loader != null) {
				try {
					loader.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(playlistFilename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
	}

	/**
	 * Sets the current status of the playlist manager.
	 * @param newStatus the new status to use
	 */
	private void setStatus(final PlaylistStatus newStatus) {
	    // Every status change is persisted as well as kept in the field, because other components
	    // read the stored copy.
	    status = newStatus;
	    storeStatus("STATUS", status);
	}

	/**
	 * Broadcasts a notification that a new playlist has been saved.
	 * @param playlistFilename name of the file under which the playlist has been saved
	 */
	private void broadcastSaved(String playlistFilename){
		Intent	broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}

	/**
	 * Stores the current status of the playlist manager in shared preferences.
	 * @param key the key under which to store the status
	 * @param value the status to store
	 */
	private void storeStatus(final String key, final PlaylistStatus value) {
		SharedPreferences	prefs = this.getSharedPreferences("com.cydevia.laguhijaudaun.Audio496485.PlaylistManager", Context.MODE_PRIVATE);

		if (null != prefs){
			SharedPreferences.Editor	editor = prefs.edit();

			if (null != editor) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is current before the next
				// step, at the cost of blocking the worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String playlistFilename, String playlistId) {
		Intent	broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so setStatus must run before broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper caller) {
		return getStoredStatus(caller) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus	status = getStoredStatus(caller);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaved(ContextWrapper caller) {
		return getStoredStatus(caller) == PlaylistStatus.SAVED;
	}

	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus	status = getStoredStatus(caller);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// All broadcasts depend on this instance, and onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a load still loading or parsing is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(Playlist.PlaylistLoader.LoadState.LOADING == loader.loadState || Playlist.PlaylistLoader.LoadState.PARSING == loader.loadState))
			loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && 
				Playlist.PlaylistExpander.State.EXPANDING == expander.state)
			expander.cancel();
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            	// 24*60*60*1000 = 86,400,000 ms. createLoadIntent always puts 0, which turns the
            	// check off.
            	final long   maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L); // one day
            	
            	if (playlistFilename == null || "".equals(playlistFilename)){
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(playlistFilename, null);
            	} else {
	               	Playlist pl = loadPlaylist(playlistFilename, maxAgeMillisecs);
	               	
	               	// Cancellation is checked after loading and takes priority over any result,
	               	// including a loaded playlist.
	               	if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(playlistFilename, null);
	               	} else {
	               		// Without a playlist the NOT_LOADED broadcast carries the status left by
	               		// loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING or still LOADING.
	               		if (pl != null)
							broadcastLoaded(playlistFilename, pl);
	               		else
	               			broadcastNotLoaded(playlistFilename);
	               	}
				}
            } else if (ACTION_EXPAND.equals(action)) {
            	Playlist	pl = null;
            	setStatus(PlaylistStatus.EXPANDING);

            	// take a snapshot of currentPlaylist (may become null, outdated, or changed)
            	final Playlist	playlist = currentPlaylist;

            	if (playlist != null) {
            		final String playlistId = playlist.playlistId;

            		// Resource identifiers of the file, title, description and track-type arrays
            		final int    filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int    titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int    trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String fileName          = intent.getStringExtra(EXTRA_FILENAME);
            		// A missing file name passes the empty-string test, and savePlaylist then
            		// reports ERROR_SAVING.
            		final boolean saveAfterExpand  = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            		if (cancelRequested) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist.playlistId);
            		} else if (null == playlist) {
                		pl = null;
            		} else {
    	            	Resources	res = getResources();
    	            	if (res != null) {
    	            		expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.folder);
    	            		if (expander != null) {
			            		// Each id must name a string-array resource.
			            		// Resources.getStringArray throws NotFoundException otherwise,
			            		// including for the default 0.
			            		final String[]	files        = res.getStringArray(filesResId);
			            		final String[]	titles       = res.getStringArray(titlesResId);
			            		final String[]	descriptions = res.getStringArray(descriptionsResId);
			            		final String[]	trackTypes   = res.getStringArray(trackTypesResId);
    	            			
		    	            	// Copied so the expanded playlist keeps the source's root, title,
		    	            	// sort order and options.
		    	            	expander.root  = playlist.root;
		    	            	expander.title = playlist.title;
		    	            	expander.sortOrder = playlist.sortOrder;
		    	            	expander.options   = playlist.options;
			            		
			            		pl = expander.configure(files, titles, descriptions, trackTypes).expand();
    	            		}
    	            	}
            		}
            		
	            	// A cancelled expander wins over any result it returned.
	            	if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	} else if (pl != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		// AudioService receives the expanded result, which broadcastExpanded makes
	            		// current.
	            		AudioService.replacePlaylist(pl);
	            		if (pl != null) {
							broadcastExpanded(pl);
            			}
	            		// Saving runs after the EXPANDED broadcast, so the stored status moves on
	            		// to SAVING and then SAVED or ERROR_SAVING.
	            		if (saveAfterExpand) {
	            			savePlaylist(pl, fileName);
	            		}
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
            	} else { // error expanding playlist
            		// No current playlist existed when the request was handled.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            	
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
    
            	final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	// use a snapshot of the playlist, since it may become null
            	// or change at any time
            	savePlaylist(currentPlaylist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

	private void broadcastExpanded(Playlist expandedPlaylist) {
		Intent	intent = new Intent();
		intent.setAction(BROADCAST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers calling getCurrentPlaylist see the new playlist.
		currentPlaylist = expandedPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent	intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent	intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers calling getCurrentPlaylist see the new playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null)
					loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
