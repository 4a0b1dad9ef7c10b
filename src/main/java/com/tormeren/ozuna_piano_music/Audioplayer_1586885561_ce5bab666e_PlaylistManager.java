package com.tormeren.ozuna_piano_music;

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
 * Handles load, expand, save and cancel requests. Work runs one intent at a time on a worker
 * thread. Each status change is also written to shared preferences so that other components can
 * read it through getStatus.
 */
public class Audioplayer_1586885561_ce5bab666e_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.tormeren.ozuna_piano_music.";
	private static final String PREFIX = PACKAGE_NAME + "Audioplayer_1586885561_ce5bab666e.PlaylistManager.";
	private static final String PREFS_NAME = PACKAGE_NAME + "Audioplayer_1586885561_ce5bab666e.PlaylistManager";
	private static final String EXTRA_PREFIX = PACKAGE_NAME + "PlaylistManager.";
	private static final String STATUS = "STATUS";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String FILENAME_KEY = EXTRA_PREFIX + "extra.FILENAME";
	private static final String MAX_AGE_KEY = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID_KEY = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_KEY = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_KEY = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCS_RES_ID_KEY = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_KEY = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_KEY = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String ERROR_BROADCAST = PREFIX + "broadcast.ERROR";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	private static final String PLAYLIST_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = PREFIX + "broadcast.PLAYLIST_SAVED";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared by every instance of this service. Load and expand set it, and expand and save read
	 * it. Its contents therefore outlive the service between requests.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
    
	public Audioplayer_1586885561_ce5bab666e_PlaylistManager() {
		super("Audioplayer_1586885561_ce5bab666e_PlaylistManager");
	}
	
	// Load intent is a helper for code using this class.
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audioplayer_1586885561_ce5bab666e_PlaylistManager.class);
		intent.putExtra(FILENAME_KEY, filename);
		// A maximum age of 0 turns off the age check in load. Without this extra, onHandleIntent
		// uses its one-day default.
		intent.putExtra(MAX_AGE_KEY, 0L);
		return intent;
	}

	// getStatus is a helper function for code using this class.
    static LoadStatus getStatus(ContextWrapper ctx) {
    	// Load status from shared preferences.
    	LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences sharedPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			if(sharedPrefs.contains(STATUS)) {
				// The stored string must match a LoadStatus constant name, otherwise valueOf
				// throws IllegalArgumentException.
				status = LoadStatus.valueOf(sharedPrefs.getString(STATUS, LoadStatus.UNKNOWN.name()));
			}
		}

		return status;
    }
    
    public static String getPrefix() {
    	return PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    private Playlist load(String filename, long maxAge) {
    	Playlist playlist = null;

    	this.playlistFile = new Playlist.PlaylistFile();

    	if(playlistFile != null) {
	    	try {
	    		// The start time is taken before reading, so age is measured from when loading
	    		// began. For example, with maxAge 86400000 and a timestamp 90000000 ms before the
	    		// start, the age exceeds maxAge and the file is STALE.
	    		long startTime = System.currentTimeMillis();

	    		playlistFile.load(this, filename);
	    		
	    		// If the operation was cancelled or failed, abort before
	    		// anything else happens.
	        	if(playlistFile.isCancelled() || playlistFile.hasError()) {
	        		// A file that failed is ERROR_LOADING. A cancel leaves the status, and the
	        		// caller decides which broadcast to send.
	        		if(playlistFile.hasError()) {
	        			setStatus(LoadStatus.ERROR_LOADING);
	        		}
	        		return playlist;
	        	}

	        	// Abort if the file is too old.
				long age = startTime - playlistFile.timestamp;
				// A negative age means the file's timestamp is later than the start time, and it
				// is also treated as stale.
				if(maxAge > 0 && (age < 0 || age > maxAge)) {
		    		setStatus(LoadStatus.STALE);

		    		return playlist;
				}

				// At this point, the playlist is not too old and the operation
				// wasn't cancelled, so create a playlist from the file contents.
	        	playlist = playlistFile.toPlaylist(this);

				setStatus(LoadStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
	    	} catch(FileNotFoundException e) {
	    		// This catch must stay ahead of IOException, because FileNotFoundException is a
	    		// subclass of it.
	    		setStatus(LoadStatus.NOT_FOUND);
	    	} catch(IOException exception) {
	    		exception.printStackTrace();

	    		setStatus(LoadStatus.ERROR_LOADING);
	    	}
    	}

    	return playlist;
    }

    private void save(Playlist playlist, String filename) {
    	// Report an error if the playlist or filename arguments aren't valid.
    	if(playlist == null || filename == null || "".equals(filename)) {
    		setStatus(LoadStatus.ERROR_SAVING);
    		
    		// Send a notification.
    		broadcastError(filename, null);

    		return;
    	}

		setStatus(LoadStatus.SAVING);

		// Create the playlist file wrapper.
		playlistFile = new Playlist.PlaylistFile(playlist);

		if(playlistFile == null) {
			return;
		}

    	try {
    		playlistFile.save(this, filename);
    		
			setStatus(LoadStatus.SAVED);

			// Send a notification that the playlist was saved.
			broadcastSaved(filename);

			// Returning here skips the error path, so the code below runs only when save threw
			// IOException.
			return;
    	} catch(IOException exception) {
    		exception.printStackTrace();
    	}

    	setStatus(LoadStatus.ERROR_SAVING);
		
		// Send a notification that an error occurred.
		broadcastError(filename, null);
    }

	/**
	 * The field is read by broadcastError and onDestroy, and the preference is read by getStatus.
	 * Both must change together.
	 */
	private void setStatus(LoadStatus newStatus) {
		this.status = newStatus;

		putStatus(STATUS, newStatus);
	}
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if(intent == null) {
    		return;
    	}
    	
        final String action = intent.getAction();
        
        if(ACTION_LOAD.equals(action)) {
			// LOADING is set before the filename is checked, so isLoadingOrExpanding reports the
			// request at once.
			setStatus(LoadStatus.LOADING);

        	// Get the load parameters from the intent; the default maximum age is one day.
        	String filename = intent.getStringExtra(FILENAME_KEY);
        	// The default of 86400000 ms applies only when the extra is absent, and loadIntent
        	// always supplies 0.
        	long maxAge = intent.getLongExtra(MAX_AGE_KEY, 86400000L);

        	// No filename? Abort.
        	if(filename == null || "".equals(filename)) {
        		setStatus(LoadStatus.ERROR_LOADING);

        		// Send a notification.
        		broadcastError(filename, null);

        		return;
        	}

        	// Load the file, creating the playlist.
        	Playlist playlist = load(filename, maxAge);

        	// Did the operation get cancelled?
        	if(cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
        		(playlistBuilder != null && playlistBuilder.isCancelled())) {
    			setStatus(LoadStatus.CANCELLED_LOADING);

        		// Send a notification.
        		broadcastError(filename, null);

        		return;
        	} 
        	// Playlist loaded.
        	else if(playlist != null) {
        		// Send a notification that the playlist was loaded.
        		if(playlist != null) {
        		    final Intent NOTIFY_INTENT = new Intent();
        		    NOTIFY_INTENT.setAction(PLAYLIST_LOADED_BROADCAST);
        		    NOTIFY_INTENT.addCategory(Intent.CATEGORY_DEFAULT);
        		    loadedPlaylist = playlist;
        		    NOTIFY_INTENT.putExtra(FILENAME_KEY, filename);
        		    NOTIFY_INTENT.putExtra(PLAYLIST_ID_KEY, playlist.id);
        		    broadcastManager.sendBroadcast(NOTIFY_INTENT);
        		}

        		return;
        	} else {
        		// Send a notification that the playlist was not loaded.
        		final Intent NOTIFY_INTENT = new Intent();
        		NOTIFY_INTENT.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        		NOTIFY_INTENT.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever load left behind: STALE, NOT_FOUND or
                // ERROR_LOADING.
                NOTIFY_INTENT.putExtra(STATUS_EXTRA, status.name());
            	NOTIFY_INTENT.putExtra(FILENAME_KEY, filename);
        		broadcastManager.sendBroadcast(NOTIFY_INTENT);
        		
        		return;
        	}
        } else if(ACTION_EXPAND.equals(action)) {
        	// Indicate we are expanding the playlist.
        	setStatus(LoadStatus.EXPANDING);

        	// Get the playlist to expand, which is expected to
        	// be the one that is currently loaded.
        	Playlist originalPlaylist = loadedPlaylist;
        	String playlistId = null;

        	Playlist playlist = null;
        	String filename = null;
        	boolean save = false;
        	
        	if(originalPlaylist != null) {
        		playlistId = originalPlaylist.id;

        		// To build a playlist, we need the resource arrays
        		// describing the tracks.
        		int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
        		int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
        		int descsResId = intent.getIntExtra(DESCS_RES_ID_KEY, 0);
        		int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);

        		// Also, if the playlist should be saved after being expanded,
        		// we need the playlist filename.
        		filename = intent.getStringExtra(FILENAME_KEY);
        		// An empty filename turns saving off. A null filename still reads the save flag,
        		// and save then reports ERROR_SAVING.
        		if("".equals(filename)) {
        			save = false;
        		} else {
        			save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
        		}

        		// Get the resources unless the operation was cancelled.
        		Resources rsrcs = null;
        		// When cancelled, rsrcs stays null, so no builder is created and no playlist is
        		// built.
        		if(!cancelled) {
        			if(originalPlaylist != null) {
	        			rsrcs = this.getResources();
        			}
        		} else {
	        		// Send a notification that the operation was cancelled.
	        		setStatus(LoadStatus.CANCELLED_EXPANDING);

	        		broadcastError(null, originalPlaylist.id);

	        		return;
	        	}

        		if(rsrcs != null) {
        			playlistBuilder = originalPlaylist != null
        				? new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title)
        				: null;
        			if(playlistBuilder != null) {
     	        		String[] files = rsrcs.getStringArray(filesResId);
            			String[] titles = rsrcs.getStringArray(titlesResId);
            			String[] descriptions = rsrcs.getStringArray(descsResId);
            			String[] trackTypes = rsrcs.getStringArray(trackTypesResId);

            			playlistBuilder.description = originalPlaylist.description;
            			playlistBuilder.author = originalPlaylist.author;
            			playlistBuilder.category = originalPlaylist.category;
            			playlistBuilder.artwork = originalPlaylist.artwork;

            			playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
        			}
        		}
        	} else {
        		// Send a notification that an error occurred.
        		setStatus(LoadStatus.ERROR_EXPANDING);

        		broadcastError(null, null);
        		
        		return;
        	}

        	// Did the operation get cancelled?
        	if(playlistBuilder != null && playlistBuilder.isCancelled()) {
        		// Send a notification that an error occurred.
        		setStatus(LoadStatus.CANCELLED_EXPANDING);

        		broadcastError(null, playlistId);
        		
        		return;
        	}

        	// Playlist not generated.
        	if(playlist == null) {
        		// Send a notification that an error occurred.
        		setStatus(LoadStatus.ERROR_EXPANDING);

        		broadcastError(null, playlistId);
        		
        		return;
        	}
        		
        	// Hand the playlist over to the audio service.
    		setStatus(LoadStatus.EXPANDED);
    		// The audio service receives the expanded playlist, which also replaces
    		// loadedPlaylist below.
    		AudioService.onPlaylistExpanded(playlist);

    		// Send a notification that the playlist was expanded.
    		if(playlist != null) {
    			final Intent NOTIFY_INTENT = new Intent();
    			NOTIFY_INTENT.setAction(PLAYLIST_EXPANDED_BROADCAST);
    			NOTIFY_INTENT.addCategory(Intent.CATEGORY_DEFAULT);
    			// After this, a later save or expand acts on the expanded playlist.
    			loadedPlaylist = playlist;
    			NOTIFY_INTENT.putExtra(PLAYLIST_ID_KEY, playlist.id);
    			broadcastManager.sendBroadcast(NOTIFY_INTENT);
    		}

    		// Save the new playlist if necessary.
    		if(save) {
    			// Saving happens after the expanded broadcast, so listeners see EXPANDED before
    			// SAVED or the error.
    			save(playlist, filename);

    			return;
    		}
        } else if(ACTION_SAVE.equals(action)) {
        	// Indicate we are saving the playlist.
            setStatus(LoadStatus.SAVING);

            // Saves whatever playlist is currently loaded. If none is loaded, the result is an
            // ERROR_SAVING broadcast.
            save(loadedPlaylist, intent.getStringExtra(FILENAME_KEY));
            
            return;
        } else if(ACTION_CANCEL.equals(action)) {
        	// Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	String action = null;
    	if(intent != null) {
    		action = intent.getAction();

    		if(ACTION_CANCEL.equals(action)) {
        		cancelled = true;

            	if(playlistFile != null) {
        			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            	}

        		if(playlistBuilder != null) {
        			playlistBuilder.cancel();
            	}

        		stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);  
    }
    
    @Override
    public void onDestroy() {
    	// Does the file operation need to be stopped?
    	// Note that we don't stop the playlist file if a save
    	// operation is in progress.
    	if(status != LoadStatus.SAVING) {
	    	if(playlistFile != null) {
	    		if(playlistFile.isPending() || playlistFile.isRunning()) {
	    			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
	    		}
	    	}
	    }

    	// Does the builder need to be cancelled?
    	if(playlistBuilder != null) {
    		if(playlistBuilder.isRunning() || playlistBuilder.isPending()) {
    	    	playlistBuilder.cancel();
    		}
    	}

    	super.onDestroy();
    }
    
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
    
	/**
	 * These helpers read from preferences, so they reflect the last status written, even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		LoadStatus status = getStatus(ctx);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		LoadStatus status = getStatus(ctx);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	/**
	 * The status extra comes from the current field, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent NOTIFY_INTENT = new Intent();
		NOTIFY_INTENT.setAction(ERROR_BROADCAST);
		NOTIFY_INTENT.addCategory(Intent.CATEGORY_DEFAULT);
		NOTIFY_INTENT.putExtra(STATUS_EXTRA, status.name());
		if(filename != null) {
			NOTIFY_INTENT.putExtra(FILENAME_KEY, filename);
		}
		if(playlistId != null) {
			NOTIFY_INTENT.putExtra(PLAYLIST_ID_KEY, playlistId);
		}
		broadcastManager.sendBroadcast(NOTIFY_INTENT);
	}

	private void broadcastSaved(String filename) {
		final Intent NOTIFY_INTENT = new Intent();
		NOTIFY_INTENT.setAction(PLAYLIST_SAVED_BROADCAST);
		NOTIFY_INTENT.addCategory(Intent.CATEGORY_DEFAULT);
		NOTIFY_INTENT.putExtra(FILENAME_KEY, filename);
		broadcastManager.sendBroadcast(NOTIFY_INTENT);
	}

	private void putStatus(String key, LoadStatus val) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			SharedPreferences.Editor ed = sharedPrefs.edit();
			if(ed != null) {
				ed.putString(key, val.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows.
				ed.commit();
			}
		}
	}
}
