/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. The current playlist sits in a static
 * field that the load and expand broadcasts replace and the expand and save jobs read. Every
 * status change goes both to a volatile field and to private SharedPreferences, so the static
 * status queries can read it from any context. A cancel intent is handled in onStartCommand on the
 * main thread: it marks the running loader and expander cancelled, and the worker checks those
 * flags once its current step returns.
 */
package com.rennonor.djopus.fulloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio620168_PlaylistManager extends IntentService {
    /**
     * Prefix shared by every action name; with its trailing dot removed it also names the
     * preferences file that holds the status.
     */
    private static final String ACTION_PREFIX="com.rennonor.djopus.fulloffline.Audio620168.PlaylistManager.";
    
    /**
     * Result actions are sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String ACTION_PLAYLIST_LOAD_BROADCAST=ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST=ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED_BROADCAST=ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST=ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR_BROADCAST=ACTION_PREFIX+"broadcast.ERROR";
    
    /**
     * Requests handled in onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD=ACTION_PREFIX+"action.LOAD",
    			ACTION_EXPAND=ACTION_PREFIX+"action.EXPAND",
    			ACTION_SAVE=ACTION_PREFIX+"action.SAVE",
    			ACTION_CANCEL=ACTION_PREFIX+"action.CANCEL";
    
    private static final String EXTRA_PREFIX="com.rennonor.djopus.fulloffline.PlaylistManager.extra.";
    
    private static final String EXTRA_STATUS=EXTRA_PREFIX+"STATUS";
    private static final String EXTRA_FILENAME=EXTRA_PREFIX+"FILENAME";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; a LOAD intent without
     * this extra gets 24 hours (86,400,000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"PLAYLIST_ID";
    /**
     * Ids of string array resources passed to the expander; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID=EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    
    /**
     * PlaylistManager use an SharedPreferences with the following name.
     * Will be used to save the current expand/load/save playlist operation status
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES_NAME=ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1);
    
    /**
     * The value stored under this key is the status enum's name(), which getStatus maps back with
     * valueOf.
     */
    private static final String PLAYLIST_MANAGER_STATUS_KEY="STATUS";
    
    /**
     * Static, so it outlives each service instance and the static accessors can reach it; it is
     * replaced by setCurrentPlaylist and by the loaded and expanded broadcasts.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcaster;
    /**
     * Holds the last setStatus value for this instance; broadcasts copy its name into
     * EXTRA_STATUS, and onDestroy reads it.
     */
    private volatile ErrorStatus status=ErrorStatus.UNKNOWN;

    /**
     * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent; checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;
    
    public final static String getActionPrefix(){
	return ACTION_PREFIX;
    }
    
    /**
     * Creates an intent to start the PlaylistManager to load a playlist
     * @param ctx the context to create the intent with
     * @param filename the path of the playlist file to load
     * @return the intent that will start the PlaylistManager to load the playlist
     */
    static Intent createLoadIntent(Context ctx, String filename){
	Intent i=new Intent(ACTION_LOAD,null,ctx,Audio620168_PlaylistManager.class);
	
	i.putExtra(Audio620168_PlaylistManager.EXTRA_FILENAME, filename);
	// An age limit of 0 means a file loaded through this intent is accepted however old it is.
	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	
	return i;
    }

    public Audio620168_PlaylistManager() {
	super("Audio620168_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist playlist){
	currentPlaylist=playlist;
    }

    static Playlist getCurrentPlaylist(){
	return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it answers from any component, even
     * after the service instance is gone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper){
	ErrorStatus status=getStatus(ctxWrapper);
	return (status == ErrorStatus.LOADING || status == ErrorStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctxWrapper){
	return getStatus(ctxWrapper) == ErrorStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper){
	ErrorStatus status=getStatus(ctxWrapper);
	return (status == ErrorStatus.SAVING || status == ErrorStatus.EXPANDING);
    }
    
    /**
     * Sets SAVING, then writes the playlist through a loader that wraps it. Success moves to SAVED
     * and sends the saved broadcast. A null playlist, a null or empty filename, or an IOException
     * all end in ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
	if(playlist == null || (filename == null || "".equals(filename))){
	    setStatus(ErrorStatus.ERROR_SAVING);
	    broadcastError(filename,null);
	    return;
	}
	setStatus(ErrorStatus.SAVING);
	
	// Kept in the field so onDestroy can see it; onDestroy leaves it alone while the status is
	// SAVING.
	playlistLoader=new Playlist.PlaylistLoader(playlist);
	if(playlistLoader==null){ return; }
	try {
	    playlistLoader.save(this, filename);
	    setStatus(ErrorStatus.SAVED);
	    broadcastPlaylistSaved(filename);
	} catch (IOException e) {
	    e.printStackTrace();
	    setStatus(ErrorStatus.ERROR_SAVING);
	    broadcastError(filename,null);
	}
    }

    private void setStatus(ErrorStatus status) {
	this.status=status;
	// Committed synchronously, so getStatus sees the new value as soon as this returns.
	saveStatus(PLAYLIST_MANAGER_STATUS_KEY,status);
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent.
     */
    private static ErrorStatus getStatus(ContextWrapper ctxWrapper) {
	ErrorStatus status=ErrorStatus.UNKNOWN;
	
	SharedPreferences sp=ctxWrapper.getSharedPreferences(
		PLAYLIST_MANAGER_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE
	);

	if(sp==null){ return status; }

	if(sp.contains(PLAYLIST_MANAGER_STATUS_KEY)){
	    status=ErrorStatus.valueOf(
		sp.getString(PLAYLIST_MANAGER_STATUS_KEY, ErrorStatus.UNKNOWN.name())
	    );
	}
	
	return status;
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file, with the reason left in the
     * status. A playlist that loads is also handed to AudioService.onPlaylistLoaded.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
	Playlist playlist=null;
	playlistLoader=new Playlist.PlaylistLoader();
	
	if(playlistLoader!=null){
	    try {
		// Taken before the load, so time spent reading the file does not count toward the
		// playlist's age.
		long now=System.currentTimeMillis();
		
		playlistLoader.load(this, fileName);
		
		if(playlistLoader.hasFailed()){ setStatus(ErrorStatus.ERROR_LOADING); }
		if(! (playlistLoader.isCancelled() || playlistLoader.hasFailed())){
		    long ageInMillisecs=now - playlistLoader.savedTimeMillis;
		    
		    // Example: limit 86,400,000 ms, file saved 25 hours ago gives an age of 90,000,000 ms,
		    // which is over the limit, so the result is STALE and null. A negative age, from a
		    // saved time later than now, is also stale.
		    if(maxAgeMillisecs>0l && (ageInMillisecs<0l || ageInMillisecs>maxAgeMillisecs)){
			setStatus(ErrorStatus.STALE);
			return playlist;
		    }
		    
		    playlist=playlistLoader.createPlaylist(this);
		    // hasFailed is checked again because createPlaylist can fail after a good read.
		    setStatus(playlistLoader.hasFailed() ? ErrorStatus.ERROR_LOADING : ErrorStatus.FRESH);
		    
		    AudioService.onPlaylistLoaded(playlist);
		}
	    } catch (FileNotFoundException e) {
		// Caught before IOException because it is a subclass; a missing file maps to NOT_FOUND,
		// not ERROR_LOADING.
		setStatus(ErrorStatus.NOT_FOUND);
	    } catch (IOException e) {
		e.printStackTrace();
		setStatus(ErrorStatus.ERROR_LOADING);
	    }
	}
	
	return playlist;
    }
    
    @Override
    public void onCreate(){
	super.onCreate();
	
	broadcaster=LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy(){
	// A save in progress is left to finish; a running or pending load and expansion are marked
	// cancelled so the worker's checks stop them.
	if(status != ErrorStatus.SAVING){
	    if(playlistLoader!=null && (playlistLoader.isRunning() || playlistLoader.isPending())){
		playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    }
	}
	
	if(expander!=null && (expander.isRunning() || expander.isPending())){
	    expander.cancel();
	}
	
	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel reaches a job that
    	// onHandleIntent is still running; the cancel intent itself is still queued by super and
    	// does nothing there.
    	if(intent!=null){
    	    if(Audio620168_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())){
    		cancelled=true;
    		
    		if(playlistLoader!=null){
    		    playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    		
    		if(expander!=null){
    		    expander.cancel();
    		}
    		stopSelf();
    	    }
    	}
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
	if(intent==null){ return; }
	
	String action=intent.getAction();
	
	if(ACTION_LOAD.equals(action)){
	    setStatus(ErrorStatus.LOADING);
	    
	    String fileName=intent.getStringExtra(Audio620168_PlaylistManager.EXTRA_FILENAME);
	    long maxAgeMillisecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
	    
	    // An empty or null name fails before any loader is created.
	    if(fileName==null || "".equals(fileName)){
		setStatus(ErrorStatus.ERROR_LOADING);
		broadcastError(fileName,null);
		return;
	    }
	    
	    Playlist playlist=loadPlaylist(fileName,maxAgeMillisecs);
	    
	    // Any of these three cancellation signals reports CANCELLED_LOADING, even if the load
	    // itself finished and AudioService already got the playlist.
	    if(cancelled){
		setStatus(ErrorStatus.CANCELLED_LOADING);
		broadcastError(fileName,null);
		return;
	    }
	    
	    if(playlistLoader!=null && playlistLoader.isCancelled()){
		setStatus(ErrorStatus.CANCELLED_LOADING);
		broadcastError(fileName,null);

		return;
	    }
	    
	    if(expander!=null && expander.isCancelled()){
		setStatus(ErrorStatus.CANCELLED_LOADING);
		broadcastError(fileName,null);

		return;
	    }
	    
	    // A null playlist here means stale, not found or failed; loadPlaylist has already set the
	    // status the broadcast carries.
	    if(playlist!=null){
		broadcastPlaylistLoaded(playlist,fileName);
	    }else{
		broadcastPlaylistNotLoaded(fileName);
	    }

	    return;
	}
	
	if(ACTION_EXPAND.equals(action)){
	    setStatus(ErrorStatus.EXPANDING);
	    
	    Playlist expandedPlaylist=null;
	    // Expansion always starts from the static current playlist; with none set, there is
	    // nothing to expand.
	    Playlist origPlaylist=Audio620168_PlaylistManager.currentPlaylist;
	    
	    if(origPlaylist==null){
		setStatus(ErrorStatus.ERROR_EXPANDING);
		broadcastError(null,null);
		
		return;
	    }
	    
	    // Kept in a local so that the error broadcasts after expansion still name the original
	    // playlist.
	    String originPlaylistId=origPlaylist.id;
	    
	    int filesResId=intent.getIntExtra(
		    EXTRA_FILES_RES_ID, 0
		),
		titlesResId=intent.getIntExtra(
		EXTRA_TITLES_RES_ID, 0
	    ),
	    descrsResId=intent.getIntExtra(
		EXTRA_DESCRIPTIONS_RES_ID, 0
	    ),
	    trackTypesResId=intent.getIntExtra(
		EXTRA_TRACK_TYPES_RES_ID, 0
	    );
	    String playlistFileName=intent.getStringExtra(EXTRA_FILENAME);
	    // An empty filename forces this to false; otherwise the extra decides, defaulting to
	    // false.
	    boolean saveAfterExpand="".equals(playlistFileName) ? false :
			    intent.getBooleanExtra(
				EXTRA_SAVE_AFTER_EXPANDING, false
			    );
	    
	    if(cancelled){
		setStatus(ErrorStatus.CANCELLED_EXPANDING);
		broadcastError(null,origPlaylist.id);
		return;
	    }else if(origPlaylist!=null){
		Resources res=getResources();
	    
		if(res!=null){
		    expander=
			new Playlist.PlaylistExpander(
			    origPlaylist.id,
			    origPlaylist.source
			);
	    
		    if(expander!=null){
			String
			    files[]=res.getStringArray(filesResId),
			    titles[]=res.getStringArray(titlesResId),
			    descrs[]=res.getStringArray(descrsResId),
			    trackTypes[]=res.getStringArray(trackTypesResId);
			// The original playlist's folder, shuffle and repeat modes and owner are handed to the
			// expander.
			expander.folder=origPlaylist.folder;
			// Shuffle and repeat modes and owner are carried over so the expanded playlist keeps
			// them.
			expander.shuffleMode=origPlaylist.shuffleMode;
			expander.repeatMode=origPlaylist.repeatMode;
			expander.ownerClassName=origPlaylist.ownerClassName;
			expandedPlaylist=
			    expander.expand(
				files, titles, descrs, trackTypes
			    ).toPlaylist();
		    }
		}
	    }
	
	    // Checked before the null test, so a cancelled expansion is reported as cancelled rather
	    // than as a generic error.
	    if(expander!=null && expander.isCancelled()){
		setStatus(ErrorStatus.CANCELLED_EXPANDING);
		broadcastError(null,originPlaylistId);
		return;
	    }
	    
	    if(expandedPlaylist==null){
		setStatus(ErrorStatus.ERROR_EXPANDING);
		broadcastError(null,originPlaylistId);
	
		return;
	    }

	    setStatus(ErrorStatus.EXPANDED);
	    
	    // AudioService gets the expanded playlist, which the broadcast below makes current.
	    AudioService.onPlaylistExpanded(expandedPlaylist);
	    
	    broadcastExpandedPlaylist(expandedPlaylist);
	    
	    // Runs after the expanded broadcast on the same worker thread, so the status goes
	    // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
	    if(saveAfterExpand){
		savePlaylist(expandedPlaylist,playlistFileName);
	    }

	    return;
	}
	
	if(ACTION_SAVE.equals(action)){
	    setStatus(ErrorStatus.SAVING);
	    // Saves whatever playlist is current; if none is set, savePlaylist reports ERROR_SAVING.
	    Playlist playlist=currentPlaylist;
	    String fileName=intent.getStringExtra(Audio620168_PlaylistManager.EXTRA_FILENAME);
	    
	    savePlaylist(playlist,fileName);
	    
	    return;
	}

	// CANCEL already took effect in onStartCommand; the queued copy needs no work.
	if(Audio620168_PlaylistManager.ACTION_CANCEL.equals(action)){
	    return;
	}
    }
    
    private void broadcastPlaylistSaved(String fileName){
	Intent i=new Intent();
	
	i.setAction(Audio620168_PlaylistManager.ACTION_PLAYLIST_SAVED_BROADCAST);
	i.addCategory(Intent.CATEGORY_DEFAULT);
	i.putExtra(Audio620168_PlaylistManager.EXTRA_FILENAME, fileName);
	
	broadcaster.sendBroadcast(i);
    }
    
    private void broadcastError(String fileName, String playlistId){
	Intent i=new Intent();
	
	i.setAction(Audio620168_PlaylistManager.ACTION_ERROR_BROADCAST);
	i.addCategory(Intent.CATEGORY_DEFAULT);
	// The filename and playlist id extras are added only when non-null, so receivers must allow
	// for their absence.
	i.putExtra(Audio620168_PlaylistManager.EXTRA_STATUS, status.name());
	
	if(fileName!=null){
	    i.putExtra(Audio620168_PlaylistManager.EXTRA_FILENAME, fileName);
	}
	if(playlistId!=null){
	    i.putExtra(Audio620168_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
	}
	
	broadcaster.sendBroadcast(i);
    }
    
    private void broadcastPlaylistNotLoaded(String fileName){
	Intent i=new Intent();
	
	i.setAction(Audio620168_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
	i.addCategory(Intent.CATEGORY_DEFAULT);
	i.putExtra(Audio620168_PlaylistManager.EXTRA_STATUS, status.name());
	i.putExtra(Audio620168_PlaylistManager.EXTRA_FILENAME, fileName);
	
	broadcaster.sendBroadcast(i);
    }

    private void broadcastExpandedPlaylist(Playlist playlist){
	Intent i=new Intent();
	
	i.setAction(Audio620168_PlaylistManager.ACTION_PLAYLIST_EXPANDED_BROADCAST);
	i.addCategory(Intent.CATEGORY_DEFAULT);
	// Replaced before sending, so receivers that call getCurrentPlaylist get the expanded
	// playlist.
	currentPlaylist=playlist;
	i.putExtra(Audio620168_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	
	broadcaster.sendBroadcast(i);
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String fileName){
	Intent i=new Intent();
	
	i.setAction(Audio620168_PlaylistManager.ACTION_PLAYLIST_LOAD_BROADCAST);
	i.addCategory(Intent.CATEGORY_DEFAULT);
	// Replaced before sending, so receivers that call getCurrentPlaylist get the loaded playlist.
	currentPlaylist=playlist;
	i.putExtra(Audio620168_PlaylistManager.EXTRA_FILENAME, fileName);
	i.putExtra(Audio620168_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	
	broadcaster.sendBroadcast(i);
    }
    
    private void saveStatus(String key, ErrorStatus status){
	SharedPreferences sp=getSharedPreferences(
		PLAYLIST_MANAGER_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE
	);

	if(sp!=null){
	    SharedPreferences.Editor spe=sp.edit();
	    if(spe!=null){
		spe.putString(key, status.name());
		// commit() blocks until the write finishes, which is acceptable on the worker thread that
		// calls setStatus.
		spe.commit();
	    }
	}
    }
}
