/*
 * Shows a track list with play, pause, previous, next, shuffle, repeat and seek controls, and
 * drives a bound AudioService by sending it action intents while reading its state back for the
 * display. The playlist is either built at once from resource arrays or loaded, expanded and saved
 * by Audio620168_PlaylistManager, which answers through local broadcasts that the receivers here
 * turn into list refreshes and hand-overs to the player. A bound AudioCacheService and the
 * CacheSyncTask reconcile cache records with the list and with the current playback state. A row's
 * context menu leads to a track info dialog fed by background lookup tasks, to sharing, to cache
 * downloads, and to setting the track as ringtone, notification or alarm behind a chain of
 * permission prompts. Both services are bound and the four receivers registered in onStart and
 * released in onStop, so the receivers deliver only between those two calls.
 */
package com.rennonor.djopus.fulloffline;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * Acts as its own click listener for the control buttons and, through PlaylistAdapter, as the row
 * click and row context menu listener; refreshList passes this instance for both adapter roles.
 */
public class Audio620168 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material" and this activity as context.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Obtained in onCreate, before onStart registers the four receivers on it, and used again in
     * onStop to unregister them; broadcasts sent through it stay inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Stays -1 until onCreate asks ResourceStrings for the id; the id only feeds
     * ResourceStrings.getSourceName for the fallback share text, the listening_to string with the
     * source name.
     */
    int sourceId = -1;

    /**
     * Null while no options menu exists or when onCreateOptionsMenu removed the refresh entry;
     * startRefreshProgress and stopRefreshProgress check it before expanding or collapsing the
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that arrived before the menu item existed, for
     * example from onCreate while the manager is still expanding; onCreateOptionsMenu replays it,
     * and the flag is saved and restored with the instance state.
     */
    private boolean refreshProgressPending;

    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh entry only in
     * that case, and the value survives recreation through the saved state.
     */
    private boolean needRefresh;

    /**
     * When set, refreshList or onServiceConnected start track 0 once both the playlist and the
     * player are available; both places clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Index taken from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
     * refreshList and onServiceConnected first sees both a playlist and a player consumes it and
     * resets it to -1, even when the player was busy and nothing was started.
     */
    private int autoPlayTrack = -1;
    /**
     * These hold the pending sound request across the permission round trips, and both are -1 when
     * nothing is pending. permissionRequestCode is 1, 2 or 3 for ringtone, notification or alarm.
     * pendingItemIndex holds the playlist index of the chosen track.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Guards against a second bindService for the player while the first bind is still in flight,
     * since serviceBound turns true only in onServiceConnected; onStop clears it after unbinding.
     */
    private boolean bindRequested = false;

    /**
     * These flags gate the ringtone, notification, alarm and share context entries and the share
     * action in the toolbar; the context handlers test them again when an entry is picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set true when the framework asks to retain state for a configuration change, which comes
     * after onPause, and cleared again in the next onPause.
     */
    private boolean retainedForConfig;

    /**
     * The same file name goes to the manager for LOAD, EXPAND and SAVE and to createLoadIntent, so
     * a list saved after expanding is the one a later load reads.
     */
    private static final String PLAYLIST_FILENAME = "Audio620168_playlist.json";

    /**
     * Request code for the write-settings screen, kept apart from 1, 2 and 3, which serve as
     * storage-permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Replaced wholesale on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and swapped for the player's
     * own instance in onServiceConnected when the two are the same list, so that the index and
     * state the player sets show in the rows.
     */
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view is missing; several
     * places compare it with the no_track string to decide whether to overwrite the title, and it
     * is saved with the instance state.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Taken from the LocalBinder in onServiceConnected; neither disconnect nor onStop clears it,
     * only onDestroy does, so checks here test the reference for null rather than serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * These views are looked up lazily, and onStop nulls seekBar and titleView so the next start
     * finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Display rotation as read in onCreate.
     */
    private int lastRotationIndex = -1;

    /**
     * Each receiver field is non-null from its creation and registration in onStart until onStop
     * unregisters and nulls it.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * True when Playlist.isExpandable accepts the resource arrays; it chooses between loading
     * through the manager and building in place, enables the save in onStop and the AdHelper call
     * in onRestart, and is saved with the instance state.
     */
    private boolean playlistExpandable;

    /**
     * Created on the thread that constructs the activity; task callbacks post their dialog changes
     * through it.
     */
    private final Handler handler = new Handler();

    /**
     * Set in cacheConnection.onServiceConnected and cleared in onStop; while it is null, downloads
     * and deletes fall back to started intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheController pendingRequest;
    /**
     * The latest sync task, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheTask;
    private boolean blinkVisible = false;

    /**
     * Each time the Blinker runs this, the current-time view flips: starting from false, the first
     * run hides it and sets the flag true, the second shows it and sets it false. stopBlink stops
     * the blinker and forces the view visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the player's position into the seek bar and time label, then posts itself again after
     * 1000 ms while the player reports playing; once playback stops, the player is null or the
     * seek bar is gone, the chain ends. refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is treated as no position, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability of the parent screen is decided by the shared checker for this activity with
     * the key "material".
     */
    @Override protected boolean isParentReachable() {return parentChecker.isReachable(this, "material");}
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620168_activity_title);
    }
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reacts to the manager's broadcasts. LOADED and EXPANDED both adopt the manager's current
     * playlist, reapply this screen's shuffle and repeat modes, hand the list to the player and
     * redraw; LOADED also saves the list and refreshes the playback controls, while EXPANDED ends
     * the refresh progress even when no list came back. NOT_LOADED starts an expansion, and ERROR
     * ends the progress after an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService;

            if ("com.rennonor.djopus.fulloffline.Audio620168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist currentPlaylist;
                Playlist.ShuffleMode shuffleMode;
                Playlist.RepeatMode repeatMode;

                // Computed before the field is replaced, so it compares the player's list with the
                // list being replaced: true when the player has no list yet or is on the old one,
                // and then the player is pointed at the new list below.
                updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                // Read before the replacement; the stored preference comes first, so the modes the
                // user picked here override whatever the loaded file carried.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio620168_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the adopted list back under PLAYLIST_FILENAME with the reapplied
                    // modes.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // A sync needs the cache service, so it runs here only when that service is
                    // bound; otherwise cacheConnection starts one once the binding completes.
                    if (audioCacheService != null) {
                        startCacheSync();
                    }

                    refreshPlaybackUi(); // updates buttons and status text

                    // When the player is paused on this list, the elapsed time starts blinking as
                    // the paused indicator.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            else if ("com.rennonor.djopus.fulloffline.Audio620168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from the file, so the list is rebuilt from the resource
                // arrays through the manager.
                expandPlaylist();
            }

            else if ("com.rennonor.djopus.fulloffline.Audio620168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist currentPlaylist;
                Playlist.ShuffleMode shuffleMode;
                Playlist.RepeatMode repeatMode;

                updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio620168_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    if (audioCacheService != null) {
                        startCacheSync();
                    }
                }
                // Runs whether or not a playlist arrived, so the refresh progress ends on every
                // EXPANDED broadcast.
                stopRefreshProgress();
            }

            else if ("com.rennonor.djopus.fulloffline.Audio620168.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.rennonor.djopus.fulloffline.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf needs the extra to hold the exact name of an ErrorStatus constant
                    // and throws IllegalArgumentException otherwise; only ERROR_EXPANDING has an
                    // effect here.
                    ErrorStatus status = ErrorStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    /**
     * Mirrors the player's broadcasts into the controls, but returns at once unless the player is
     * on this activity's list, so events about a list opened elsewhere leave this screen alone.
     * State changes set buttons, title, seek bar and blinking; position and text changes update
     * their labels; errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.rennonor.djopus.fulloffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.STATE");
                // The state extra must be the exact name of an AudioService.State constant;
                // valueOf throws on null or on an unknown name.
                switch (AudioService.State.valueOf(state)) {
                    case Stopped:
                        // The cached bar may be null here, so it is looked up again before being
                        // reset.
                        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked only when it shows a track; the no_track text is
                        // left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi sets the bar's maximum and position and restarts the
                        // once-a-second progress updates.
                        refreshPlaybackUi(); // updates buttons and status text
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null){
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so they reflect the player's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.rennonor.djopus.fulloffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position 0 is used when the extra is missing.
                    int position = intent.getIntExtra("com.rennonor.djopus.fulloffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }

            else if ("com.rennonor.djopus.fulloffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. With the player stopped, a title that
                // currently shows a track is cleared instead of replaced, matching the Stopped
                // branch of STATE_CHANGED.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.rennonor.djopus.fulloffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * The cache file is loaded: the sync task runs again on its entries.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    /**
     * Share becomes an always-shown action with its own icon, or is removed when disabled. The
     * refresh entry exists only when needRefresh is set, and progress requested before the menu
     * existed is started now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (!needRefresh) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshProgress();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu options that match the current modes. Shuffle: SEQUENTIAL checks
        // "off", any other mode "on". Repeat: ONE_TRACK checks "single", ALL_TRACKS checks "all",
        // OFF and any other value check "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem optionItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (optionItem != null) {
                    optionItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int optionId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem optionItem = subMenu.findItem(optionId);
                if (optionItem != null) {
                    optionItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Shuffle choices apply the mode without a toast and leave handled false, so the base class
     * also receives the item; repeat choices need a playlist and otherwise also pass to the base
     * class. Refresh saves the scroll position and re-expands, stop sends the player its stop
     * action, and share builds a plain-text send intent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int resId = item.getItemId();
        boolean handled = true;

        switch (resId) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else handled = false;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.share:
            {
                // Share text priority: the active player's now-playing text, followed by its uri
                // when the item shows one; else the playlist's current item through
                // buildNowPlayingText; else the listening_to string with the source name. Example:
                // an active player shows "Song A" and its item hides its uri, so the text is
                // listening_to formatted with "Song A".
                String status = "";
                final Intent intent;
                if (audioService != null && audioService.isActive()) {
                    String text = audioService.getNowPlayingText();
                    // The player's text is skipped when empty or equal to no_track.
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (status.length() > 0) status += " ";
                        status += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (status.length() == 0) status = getString(R.string.listening_to, ResourceStrings.getSourceName(this, sourceId));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(intent);
                break;
            }
            case R.id.goto_current_track:
            {
                // This action only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default:
                handled = false;
                break;
        }

        if (handled) return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * The test used throughout to decide whether player state belongs to this screen: both
     * references must be present and the playlist must report isSame with the player's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Binds the current playlist to the list, creating the adapter on the first call with this
     * activity as click and context menu listener, then restores the saved scroll position. It
     * also runs a pending autoplay once both a playlist and a player exist; with either missing,
     * nothing is consumed and onServiceConnected can act later.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio620168));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // A requested track wins over the generic pending autoplay. Playback starts only if
            // the player is stopped, or paused on another list, so reopening the screen does not
            // restart what is already playing. Example: launched with AutoPlayTrack 3 while paused
            // on another screen's list, track 3 plays and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }
            else return;

            autoPlayPending = false;
        }
    }

    /**
     * Publishes a fresh playlist shell through the manager's static setter, holding the path,
     * expand mode, current modes and owner class, then starts the EXPAND action with the resource
     * array ids, the file name and a request to save afterwards. The outcome comes back as
     * PLAYLIST_EXPANDED or ERROR, and the refresh progress runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rennonor.djopus.fulloffline.Audio620168.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio620168_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio620168/playlist_1061062_801274_620168";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio620168_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.rennonor.djopus.fulloffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio620168_track_files);
        intent.putExtra("com.rennonor.djopus.fulloffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio620168_track_titles);
        intent.putExtra("com.rennonor.djopus.fulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio620168_track_descriptions);
        intent.putExtra("com.rennonor.djopus.fulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio620168_track_types);
        intent.putExtra("com.rennonor.djopus.fulloffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.rennonor.djopus.fulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Hands the current list over through the manager's static setter before starting its SAVE
     * action; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.rennonor.djopus.fulloffline.Audio620168.PlaylistManager.action.SAVE", null, this,
                Audio620168_PlaylistManager.class);
        intent.putExtra("com.rennonor.djopus.fulloffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio620168_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the audio service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                // If the player's list does not match the list being replaced, the new list gets
                // the player's current track selected, provided the player is on that same new
                // list; a player on some other list is left untouched and receives nothing.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The player list's own index is reused when the item there is the player's
                    // current item; otherwise the new list is searched, first by item and then by
                    // uri. The result is -1 when the player has no current item or neither search
                    // finds it, and an index that is not valid in the new list is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is recorded on the new list in both paths before the
                // hand-over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Modes live in this named shared file, while saveListState and restoreScrollPosition use the
     * activity's own getPreferences(int) file; keys written to one are not seen in the other.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.rennonor.djopus.fulloffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns null only when no preferences object is available; otherwise it
     * returns the stored mode or OFF, so the fallbacks to the playlist, the player and OFF apply
     * only in that case. getShuffleMode follows the same pattern ending in SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf needs the stored text to be a RepeatMode constant name, which setRepeatMode writes
     * with name(); any other text throws IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Stored under "PLAYLIST_MODE" by setShuffleMode; the same valueOf rule applies.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write-settings screen's result code is not used; the permission is checked again
        // directly. A request still pending resumes with the storage step, and a refusal drops it.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    requestSoundPermission(permissionRequestCode, pendingItemIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        // Every request code, this one included, still reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pending sound request before asking, so the result can resume it. OK opens the
     * system screen for this package's write-settings grant and expects the result under
     * REQUEST_WRITE_SETTINGS; Cancel or dismissing the dialog drops the pending request.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, final int pendingItemIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.rennonor.djopus.fulloffline"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio620168.this.permissionRequestCode = -1;
                        Audio620168.this.pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                Audio620168.this.permissionRequestCode = -1;
                Audio620168.this.pendingItemIndex = -1;
            }
        });
    }
    /**
     * Second step of the sound chain. With storage permission already granted, the code maps at
     * once to its type (1 ringtone, 2 notification, 3 alarm) and the pending pair is cleared.
     * Without it, a rationale dialog or a direct request follows, using the code itself as request
     * code so onRequestPermissionsResult can tell the three apart.
     */
    private void requestSoundPermission(int permissionRequestCode, final int pendingItemIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        boolean permissionGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio620168.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio620168.this.permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio620168.this.permissionRequestCode = -1;
                                Audio620168.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        Audio620168.this.permissionRequestCode = -1;
                        Audio620168.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        }
        else {
            // A code outside 1 to 3 sets nothing but still clears the pending pair.
            switch (permissionRequestCode) {
                case 1:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }
    /**
     * Codes 1 to 3 come from requestSoundPermission. An empty result array, as when the request is
     * cancelled, or a denial leaves the sound unset; the pending pair is cleared for every code,
     * including those passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE; dismissing without a button reaches the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dlg.show();
    }

    /**
     * Below API 23 there is no separate grant to check, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }
    /**
     * Overridden with an empty body, so the base class's version is not invoked.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The text is stored even when the view cannot be found, so a later lookup and the saved state
     * still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTime(String totalDuration) {
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(totalDuration);
        }
    }
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }
    /**
     * Selects the row in the playlist and reads the item from the adapter at the same position.
     * When both an item and a player exist, the player gets this list and a play intent with the
     * index; it is bound with that intent if not yet bound, otherwise the controls refresh at
     * once. Without a player only the selection moves.
     */
    private void playTrack(int audioIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(audioIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(audioIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPendingPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.rennonor.djopus.fulloffline.extra.TRACK_INDEX", audioIndex);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up afresh.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }


    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service instance comes from the binder's serviceRef, and the code below tests it
            // for null before using it.
            audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // With the player known, the controls now reflect its real state.
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // A player with no list or an empty one takes this list. When its list isSame this
                // one, the activity adopts the player's instance instead, so the rows show the
                // index and state the player keeps; a player on another list keeps it.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                }
                else if (playlist.isSame(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // This is the second place a pending autoplay can run, for the case where the
                // playlist was ready before the service bound. refreshList covers the opposite
                // order. As there, a track of this list that is already playing is not restarted.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending){
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored modes now that the player is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * On connect, the service is given the shared cache file name and asked to merge in and delete
     * this activity's own cache file, and then the first sync runs. On disconnect, the flag and
     * any pending request are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio620168_cache.dat");

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Runs the cache sync task on the current playlist and the bound cache service.
     */
    private void startCacheSync() {
        // An AsyncTask instance can execute only once, so each sync creates a new task; cacheTask
        // holds the latest so onStop can cancel it.
        cacheTask = new CacheSyncTask();
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /**
     * Expands the refresh item's action view when the item exists, otherwise remembers the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        }
        else {
            refreshProgressPending = true;
        }
    }
    /**
     * Collapses the action view if present and drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }


    @Override protected boolean isToolbarEnabled() {return true;}
    /**
     * Binds the player with a START intent and player type 0 unless it is bound or a bind is in
     * flight, binds the cache service, registers the four receivers, then refreshes the controls.
     * Each receiver is created only when its field is null, so a repeated onStart without onStop
     * does not register it twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.rennonor.djopus.fulloffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rennonor.djopus.fulloffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        //will receive broadcast events only while running
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennonor.djopus.fulloffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.rennonor.djopus.fulloffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.rennonor.djopus.fulloffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.rennonor.djopus.fulloffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.rennonor.djopus.fulloffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennonor.djopus.fulloffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.rennonor.djopus.fulloffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennonor.djopus.fulloffline.Audio620168.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.rennonor.djopus.fulloffline.Audio620168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.rennonor.djopus.fulloffline.Audio620168.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.rennonor.djopus.fulloffline.Audio620168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.rennonor.djopus.fulloffline.Audio620168.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennonor.djopus.fulloffline.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        refreshPlaybackUi();
    }

    /**
     * Reads the seek bar fresh from the layout and then takes one of two paths. With the player
     * missing or on another list, everything resets to a disabled bar, 0:00 times and the no_track
     * title. Otherwise the bar is enabled and, for an active player, filled with duration and
     * position, the title set if it still shows no_track, and the periodic updater started while
     * playing.
     */
    private void refreshPlaybackUi() {

        //update progress bar
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    int total = audioService.getDuration();
                    seekBar.setMax(total);
                    // The player's text replaces the title only when none is shown yet or it still
                    // reads no_track, so a title written by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A value of -1 from the player is shown as 0:00, for the position here and
                    // the total below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormat.format(total));
                    }
                    else setTotalTime("0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is installed on every call. Only changes made by the user act: they
                // seek the player when it is on this list, and in any case move the current-time
                // label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist triggers AdHelper.reload here.
        if (playlistExpandable) AdHelper.reload();
    }
    @Override public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause so refreshList can restore it.
        saveListState();

        retainedForConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set, and the base class still supplies the retained object.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable list unless the manager is busy with it, cancels the sync task before
     * unbinding the cache service it reads, unbinds both services, unregisters the four receivers
     * and drops cached views so the next start looks them up again; the refresh progress is
     * collapsed as well.
     */
    @Override public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio620168_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }
    /**
     * Cancels a running track info lookup and drops its item and the player reference before the
     * base class tears down.
     */
    @Override public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }
    /**
     * Stores the first fully visible row, 0 when none is fully visible, and, when a playlist
     * exists, its player state name and current index; commit writes synchronously. Nothing is
     * stored while the layout manager is missing.
     */
    private void saveListState() {
        int index;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor spEditor = preferences.edit();
                if (spEditor != null) {
                    spEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        spEditor.putString("playerState", playlist.playerState.name());
                        spEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spEditor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to row 0 when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Keeps what the track info dialog needs to reappear after recreation, capturing the info
     * view's current scroll offset if it is showing, plus the refresh flags and the title text.
     * onCreate reads these keys back.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // The key must match the one read in onCreate.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * -1 means no dark muted color was found, leaving the control bar's background as it is; the
     * fill color goes to applyThemeColors, where -1 again selects the toolbar theme's color.
     */
    @Override protected void onToolbarSwatchReady(int darkMutedColor, int fillColor) {
        if (darkMutedColor != -1) {
            toolbarColor = darkMutedColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(fillColor);
    }

    /**
     * Wires the controls and the list, restores dialog and refresh state, reads the autoplay
     * request, then obtains the playlist. If the manager is idle, an expandable list is loaded
     * through it with a maximum age and a plain one is built from the resource arrays and shown at
     * once; if the manager is busy, the flags are computed on a fresh start and progress is shown
     * while it expands. Theme colors are applied last, once the control views exist.
     */
    @Override public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must be set before onStart registers the receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio620168_activity_title);

        // The stub is replaced by the music_controls layout, and a null inflation result hides the
        // stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        //get player controls
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ibControl = findViewById(R.id.prev);
        if (ibControl != null) ibControl.setOnClickListener(this);
        ibControl = findViewById(R.id.next);
        if (ibControl != null) ibControl.setOnClickListener(this);
        ibControl = findViewById(R.id.indicator_shuffle);
        if (ibControl!= null) ibControl.setOnClickListener(this);
        ibControl = findViewById(R.id.indicator_repeat);
        if (ibControl != null) ibControl.setOnClickListener(this);


        //get the recycler
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) sourceId = ResourceStrings.getSourceId(this);

        boolean isShowInfo = false;
        if (savedInstanceState != null) {
            isShowInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup still pending counts as showing info, which zeroes the playlist's maximum
            // age below.
            if (trackInfoItem  != null) isShowInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restored before anything else writes the title; refreshPlaybackUi later keeps it
            // unless it is no_track.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // While the manager loads or expands, no new request is sent; its broadcast will deliver
        // the list.
        if (!Audio620168_PlaylistManager.isLoadingOrExpanding(this)) {

            // On this path the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio620168_track_types, R.array.Audio620168_track_files);
            if (playlistExpandable) {
                this.needRefresh = true;

                // The age limit is one day. It is 0 while a track info dialog is shown or pending.
                long maxPlaylistAge = showingTrackInfo || isShowInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                Intent serviceIntent = new Intent("com.rennonor.djopus.fulloffline.Audio620168.PlaylistManager.action.LOAD", null, this, Audio620168_PlaylistManager.class);
                serviceIntent.putExtra("com.rennonor.djopus.fulloffline.PlaylistManager.extra.FILENAME",  PLAYLIST_FILENAME);
                serviceIntent.putExtra("com.rennonor.djopus.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
                startService(serviceIntent);
            }
            else {
                // Built in place, the list is shown immediately; since the player is not bound
                // yet, an autoplay request waits for onServiceConnected.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio620168/playlist_1061062_801274_620168";
                builder.fromResources(this, R.array.Audio620168_track_files, R.array.Audio620168_track_titles, R.array.Audio620168_track_descriptions, R.array.Audio620168_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // On recreation these flags already came from the saved state.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio620168_track_types, R.array.Audio620168_track_files);
            }
            if (Audio620168_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationIndex = display.getRotation();
        }

        // -1 applies the toolbar theme's colors before any swatch arrives; onToolbarSwatchReady
        // applies them again with its fill color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd();
    }

    /**
     * Id 2 builds the info dialog around an inflated view kept in trackInfoView for
     * onPrepareDialog; OK or cancel clear showingTrackInfo. Id 3 builds an indeterminate progress
     * dialog whose cancel stops the lookup and removes the dialog, so the next showDialog(3)
     * creates it anew.
     */
    @Override
    protected Dialog onCreateDialog(int item) {
        Dialog dialog = null;
        switch (item) {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog dlg = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialogInterface, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override public void onCancel(DialogInterface dialogInterface){
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                dialog = dlg;
                break;
            }
            case 3:
            {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(item);
                break;
        }

        return dialog;
    }

    /**
     * For id 2, fills the info view from the trackInfo fields: the title falls back to
     * track_has_no_title, and each other section's heading, line and text are hidden when its
     * field is empty. For id 3, starts the lookup for trackInfoItem; its result later removes
     * dialog 3 and shows dialog 2.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View vline;
                View vheader;

                tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    tv.setText(text);
                }
                vheader = trackInfoView.findViewById(R.id.artist_heading);
                vline = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (vheader != null) vheader.setVisibility(View.VISIBLE);
                    if (vline != null) vline.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (vheader != null) vheader.setVisibility(View.GONE);
                    if (vline != null) vline.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                vheader = trackInfoView.findViewById(R.id.album_heading);
                vline = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (vheader != null) vheader.setVisibility(View.VISIBLE);
                    if (vline != null) vline.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (vheader != null) vheader.setVisibility(View.GONE);
                    if (vline != null) vline.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                vheader = trackInfoView.findViewById(R.id.year_heading);
                vline = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (vheader != null) vheader.setVisibility(View.VISIBLE);
                    if (vline != null) vline.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (vheader != null) vheader.setVisibility(View.GONE);
                    if (vline != null) vline.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                vheader = trackInfoView.findViewById(R.id.shoutcast_heading);
                vline = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (vheader != null) vheader.setVisibility(View.VISIBLE);
                    if (vline != null) vline.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (vheader != null) vheader.setVisibility(View.GONE);
                    if (vline != null) vline.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                vheader = trackInfoView.findViewById(R.id.description_heading);
                vline = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (vheader != null) vheader.setVisibility(View.VISIBLE);
                    if (vline != null) vline.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the view has been
                            // laid out with the new text.
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (vheader != null) vheader.setVisibility(View.GONE);
                    if (vline != null) vline.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        }

        else if (id == 3) {
            final AudioItem audioItem = trackInfoItem;
            // Removal is posted so it happens after this prepare call returns; without an item
            // nothing is looked up.
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            if (audioItem.trackType.isLiveStream()) {
                // A live stream's metadata is fetched unless its uri is the last one whose fetch
                // failed. Example: a failed fetch for stream X sets lastBadHtml to X, so the next
                // request for X shows the dialog without a fetch, while stream Y is still fetched.
                // Both paths end in showTrackInfo.
                if (isNewBadHtml(audioItem.uri)) {
                    trackInfoItem = audioItem;
                    MetadataTask.Listener callback = new MetadataTask.Listener() {
                        @Override public void onMetadata(TrackMetadata result) {
                            showTrackInfo(audioItem, result);
                        }
                        @Override public void onError(String html, int errorCode) {
                            lastBadHtml = audioItem.uri;
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    };
                    MetadataTask task = new MetadataTask(callback);
                    infoTask = task;
                    task.execute(new String[]{audioItem.uri});
                }
                else {
                    showTrackInfo(audioItem, TrackMetadata.empty());
                }
            }
            else {
                trackInfoItem = audioItem;
                // The result is posted to the handler, which closes the progress dialog and opens
                // the info dialog; an empty title falls back to the item's title, and the stream
                // section is cleared.
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetLoadTask task = new AssetLoadTask(callback);
                    infoTask = task;
                    try {
                        String path = audioItem.uri;
                        // Asset paths are taken relative to the playlist's folder when it is set;
                        // an openFd failure closes the progress dialog instead.
                        if (playlist.folder != null && !"".equals(playlist.folder)) path = playlist.folder + "/" + path;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException iox) {
                        iox.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                }
                else {
                    // Other tracks are read by uri in a BackgroundTask.
                    BackgroundTask task = new BackgroundTask(callback);
                    infoTask = task;
                    task.execute(new String[]{audioItem.uri});
                }
            }
        }
    }

    // Called once the stream metadata lookup has finished
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        // The task and item are cleared at once, before the posted UI work runs.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Metadata other than the empty instance, compared by reference, adds the stream title under
     * the track title after a blank line and builds a five-line block: online or offline from
     * status, current and unique listeners, peak, maximum and bitrate. Example: title "Radio" with
     * stream title "Song" becomes "Radio", two line separators, then "Song". Artist, album and
     * year are cleared either way.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + metadata.getTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Play sends the player this list with its current index, or index 0 without a list, plus
     * player type 0. Previous and next go to the player when it is on this list; otherwise they
     * only move the list's own selection and redraw, or toast when there is no list. Shuffle
     * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View btn) {
        if (btn != null) {
            final int id = btn.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.rennonor.djopus.fulloffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.rennonor.djopus.fulloffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.movePrevious();

                    // refresh list view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.moveNext(Playlist.MoveReason.MANUAL);

                    // refresh list view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
    }


    /**
     * Applies the mode to the player and the playlist, updates the icon, stores the mode name
     * under "REPEAT_MODE" with a synchronous commit, and shows the message when it is not empty;
     * menu choices pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor spEditor = preferences.edit();
            if (spEditor != null) {
                spEditor.putString("REPEAT_MODE", repeatMode.name());
                spEditor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Shuffling reorders this list. The player's list is shuffled separately only when there is no
     * local list or hasSameOrder reports that its order differs from this one, so a list already
     * in this order is not shuffled again. The mode is then stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
            // Redrawn so each row shows the track that tapping it plays.
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }
        Playlist audioServiceList = audioService != null ? audioService.getPlaylist() : null;
        if (audioServiceList != null) {
            audioServiceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ? true : !audioServiceList.hasSameOrder(playlist)) {
                    audioServiceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor spEditor = preferences.edit();
            if (spEditor != null) {
                spEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                spEditor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }


    /**
     * One-track repeat shows the repeat-one icon and all-tracks the plain repeat icon, both tinted
     * with primaryColor; off shows the plain icon tinted with secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffle on only retints the current drawable with primaryColor; off also resets it to the
     * shuffle icon and tints it with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The playing flag counts only when the player is on this list, and afterwards exactly one of
     * play and pause is visible when both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Acts only once the current-time view is known, leaving it visible.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One Toast instance is reused and given new text, and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Starting tint until applyThemeColors assigns one; onCreate calls it with -1.
     */
    private int primaryColor = -536870913;

    private int secondaryColor = -536870913;

    /**
     * fillColor -1 takes the toolbar theme's primary text color when the theme attribute resolves,
     * else keeps the current value; any other value is used directly. The secondary color starts
     * equal to the primary and is derived from the theme when it resolves. Play, pause, previous,
     * next and the time and title texts get the primary color; shuffle and repeat get the
     * secondary, which updateShuffleIcon and updateRepeatIcon may change per mode.
     */
    private void applyThemeColors(int fillColor) {

        int themeId = 0;

        if (fillColor == -1)  {
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) primaryColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, themeId));
        }
        else primaryColor = fillColor;

        secondaryColor = primaryColor;
        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) secondaryColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, themeId), primaryColor);

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(primaryColor);
        textView = findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(primaryColor);
        imageView = findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(primaryColor);
    }

    /**
     * Track-info state shared by the context handler, which sets trackInfoItem and shows dialog 3;
     * onPrepareDialog, which starts a lookup; the task callbacks, which fill the trackInfo strings
     * and show dialog 2; and onSaveInstanceState and onCreate, which carry it across recreation.
     */
    boolean showingTrackInfo;

    /**
     * The running lookup, cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed; volatile since the failure callback
     * writes it and other threads may read it.
     */
    volatile String lastBadHtml;

    /**
     * Set while a lookup is requested or running; when present at recreation, onCreate treats info
     * as showing.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the info view, reapplied by a posted scrollTo.
     */
    int trackInfoScrollY;

    /**
     * Reconciles the cache service's records with the current playlist on a background thread and
     * returns whether it changed any record; onPostExecute then redraws the rows. isCancelled is
     * checked once per row, so a cancel ends the loop at the next row.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio620168 owner;

        @Override protected final Object doInBackground(Object[] args) {

            Playlist audioPlaylist = owner.playlist;

            boolean updated = false;
            if (audioPlaylist != null && owner.audioCacheService != null) {
                // Both flags feed the checks below: wifiEnabled is part of every file-existence
                // test, and mobileEnabled gates queued downloads.
                boolean wifiEnabled = ConnectivityChecker.isWifiEnabled();
                boolean mobileEnabled = ConnectivityChecker.isMobileEnabled();

                if (owner.audioService != null) {
                    // With the player on another list, AudioItem.empty() takes the place of the
                    // playing item in the comparisons below.
                    boolean matchPlaylist = owner.playlist.isSame(owner.audioService.getPlaylist());
                    AudioItem playingItem = matchPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, size = owner.playlist.size(); i < size; ++i) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSame(playingItem);

                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // Complete entries whose file check fails are unpinned. Incomplete
                                // entries in DOWNLOADED state are pinned when the check passes and
                                // reset to NONE otherwise. The check needs wifi, a non-empty file
                                // name and an existing file at the cached path.
                                if (cacheItem.complete) {
                                    boolean fileExists = wifiEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(owner.audioCacheService.getCachedFilePath(uri))).exists();

                                    if (!fileExists) {
                                        owner.audioCacheService.setItemPinned(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean fileExists = wifiEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(owner.audioCacheService.getCachedFilePath(uri))).exists();

                                    if (fileExists) {
                                        owner.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.State cacheState = cacheItem.state;
                                // A queued remote, non-stream item is downloaded when mobile data
                                // is enabled. An entry still marked PLAYING or STREAMING that is
                                // not the current track of this list is set to STOPPED.
                                if (mobileEnabled && cacheState == CacheItem.State.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.State.PLAYING || cacheState == CacheItem.State.STREAMING) {
                                    if (!matchPlaylist || !isPlaying) {
                                        owner.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The track the player is on is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other player state it is
                            // left unchanged.
                            if (matchPlaylist && isPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    owner.audioCacheService.setItemState(uri, owner.audioService.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING);
                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(uri, CacheItem.State.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the file checks run; playback states are left
                    // untouched.
                    for (int i = 0, size = owner.playlist.size(); i < size; ++i) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Rows without a cache record are skipped.
                            if (!owner.audioCacheService.hasItem(uri)) {
                                continue;
                            }

                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.complete) {
                                boolean fileExists = wifiEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && (new File(owner.audioCacheService.getCachedFilePath(uri))).exists();

                                if (!fileExists) {
                                    owner.audioCacheService.setItemPinned(uri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                boolean fileExists = wifiEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && (new File(owner.audioCacheService.getCachedFilePath(uri))).exists();

                                if (fileExists) {
                                    owner.audioCacheService.setItemPinned(uri, true);
                                }
                                else {
                                    owner.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                }

                                updated = true;
                            }
                        }
                    }
                }

            }

            return updated;
        }
        /**
         * The redraw is skipped when the task was cancelled or nothing changed.
         */
        @Override protected final void onPostExecute(Object result) {
            boolean updated = (Boolean)result;

            if (!isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override protected final void onCancelled() {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rennonor.djopus.fulloffline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.rennonor.djopus.fulloffline.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Negative positions are ignored; any other starts that row.
     */
    @Override public final void onItemClick(int i) {
        if (i < 0) return;
        playTrack(i);
    }

    /**
     * The group id encodes the action and the item id carries the row index, so
     * onContextItemSelected can recover both. Example: ringtone on row 5 adds group 1 with id 5,
     * and picking it enters the sound chain with code 1 and index 5. Ringtone appears only on
     * devices with a phone radio, pause and stop only for the row the player is on in this list,
     * and rewind whenever a player exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        boolean validItem = playlist != null && playlist.isValidIndex(i);
        if (validItem) {

            AudioItem item = playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && isCellularAvailable()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }

            // The cache and playback entries, offered as their handlers in onContextItemSelected
            // act on them.
            if (item != null && item.isRemote() && !item.trackType.isLiveStream()) {
                // These appear only for remote, non-stream tracks, and stop-download also needs
                // the bound cache service.
                contextMenu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, i, 0, R.string.audio_context_menu_download);
                if (audioCacheService != null) contextMenu.add(13, i, 0, R.string.audio_context_menu_stop_download);
                contextMenu.add(19, i, 0, R.string.audio_context_menu_delete_download);
            }
            contextMenu.add(14, i, 0, R.string.audio_context_menu_play);
            if (audioService != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                contextMenu.add(16, i, 0, R.string.audio_context_menu_pause);
                contextMenu.add(17, i, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null) contextMenu.add(18, i, 0, R.string.audio_context_menu_rewind);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index given when the menu was built.
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int groupId = item.getGroupId();
            // Info needs a playlist and an item at that row; showing dialog 3 then starts the
            // lookup.
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            switch (groupId) {
                case 1:
                {
                    if (!ringtoneEnabled) break;
                    // Setting a sound is a chain of steps. First the system-settings write
                    // permission (API 23+), reached through a dialog and REQUEST_WRITE_SETTINGS.
                    // Then the storage permission, through onRequestPermissionsResult with the
                    // same code. Only then setAsSound runs. Codes 1, 2 and 3 must stay paired with
                    // ringtone, notification and alarm at every step.
                    if (canWriteSettings()) {
                        requestSoundPermission(1, itemIndex);
                        break;
                    }
                    else requestWriteSettingsPermission(1, itemIndex);
                    break;
                }
                case 2:
                {
                    if (!notificationEnabled) break;
                    if (canWriteSettings()) {
                        requestSoundPermission(2, itemIndex);
                        break;
                    }
                    else requestWriteSettingsPermission(2, itemIndex);
                    break;
                }
                case 3:
                {
                    if (!alarmEnabled) break;
                    if (canWriteSettings()) {
                        requestSoundPermission(3, itemIndex);
                        break;
                    }
                    else requestWriteSettingsPermission(3, itemIndex);
                    break;
                }
                case 4:
                {
                    if (!shareEnabled) break;
                    final Intent shareIntent;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // buildNowPlayingText already wraps the item's text in the
                            // listening_to string.
                            String status = buildNowPlayingText(audioItem);

                            if (status.length() == 0) status = getString(R.string.listening_to, ResourceStrings.getSourceName(this, sourceId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                        }
                        else {
                            shareIntent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        shareIntent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) startActivity(shareIntent);
                    break;
                }
                case 11:
                {
                    // download the track and play it once it is cached
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            // A fresh request code per download keeps separate PendingIntents from
                            // collapsing into one, since the system matches them by request code
                            // and intent but not by extras.
                            int requestCode = IdGenerator.next();
                            String title = audioItem.title;

                            // The PLAY intent carries the row, this list's id, the manager's
                            // action prefix, the title when present and a PendingIntent that
                            // starts the manager's load of the saved playlist file.
                            Intent intent = new Intent("com.rennonor.djopus.fulloffline.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.rennonor.djopus.fulloffline.extra.TRACK_INDEX", itemIndex);
                            intent.putExtra("com.rennonor.djopus.fulloffline.extra.PLAYER_TYPE", 0);

                            intent.putExtra("com.rennonor.djopus.fulloffline.extra.PLAYLIST_ID", playlist.id);

                            intent.putExtra("com.rennonor.djopus.fulloffline.extra.PLAYLIST_MANAGER_PREFIX", Audio620168_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) intent.putExtra("com.rennonor.djopus.fulloffline.extra.TITLE", title);

                            Intent loadIntent = Audio620168_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("com.rennonor.djopus.fulloffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (autoPlayIntent != null) {
                                // With the cache service bound it is called directly; otherwise a
                                // started DOWNLOAD intent carries the uri, the autoplay flag and
                                // the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.rennonor.djopus.fulloffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.rennonor.djopus.fulloffline.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.rennonor.djopus.fulloffline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.rennonor.djopus.fulloffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    // A download without playback, sent through a started intent when the cache
                    // service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.rennonor.djopus.fulloffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonor.djopus.fulloffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.rennonor.djopus.fulloffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling needs the bound cache service.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                {
                    playTrack(itemIndex);
                    break;
                }
                case 16:
                {
                    // Rechecked because the player may have moved on since the menu was built.
                    if (audioService != null && playlist != null
                            && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setPendingPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17:
                {
                    if (audioService != null && playlist != null
                            && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setPendingPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18:
                {
                    // rewind the track to its start
                    if (audioService != null && playlist != null) {
                        // The row the player is on is sought to 0; with the cache service bound,
                        // the entry's size is also reset to 0, for that row or any other. Rows
                        // redraw only when something changed.
                        boolean changed = false;
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setPendingPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                {
                    // Deletion uses the bound service, or a started DELETE intent with the uri
                    // when it is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.rennonor.djopus.fulloffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonor.djopus.fulloffline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Without a TelephonyManager the device is assumed to have a radio; otherwise PHONE_TYPE_NONE
     * means no cellular radio.
     */
    private boolean isCellularAvailable() {
        boolean cellularDeviceAvailable = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            cellularDeviceAvailable = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return cellularDeviceAvailable;
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other type throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName = "";
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * for ringtones a phone radio; each failure shows a toast. Otherwise SetRingtoneService is
     * started with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int itemIndex, int soundType) {
        Intent intent;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(Audio620168.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!isCellularAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio620168.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.rennonor.djopus.fulloffline.SetRingtoneService.AUDIO_ITEM", audioItem);

                    intent.putExtra("com.rennonor.djopus.fulloffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.rennonor.djopus.fulloffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * True for a non-null uri that differs from the last failed stream; a null uri counts as not
     * new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Title first, then whichever of artist, genre and album exist, in that order, inside
     * parentheses separated by commas, then the uri when the item shows it; without a title the
     * uri alone is used. The result is wrapped in listening_to, also for a null item. Example:
     * title "Song", artist "A", no genre, album "B" gives "Song (A, B)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String status = "";
        String trackArtist, artistGenre, trackAlbumTitle;
        boolean hasArtist, hasAlbum, hasGenre;
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                trackArtist = audioItem.artist;
                artistGenre = audioItem.genre;
                trackAlbumTitle = audioItem.album;

                hasArtist = trackArtist != null && trackArtist.length() > 0;
                hasGenre = artistGenre != null && artistGenre.length() > 0;
                hasAlbum = trackAlbumTitle != null && trackAlbumTitle.length() > 0;

                status = trackTitle;
                if (hasArtist || hasGenre || hasAlbum) {
                    status += " (";
                    if (hasArtist) {
                        status += trackArtist;
                        if (hasGenre) status += ", " + artistGenre;
                        if (hasAlbum) status += ", " + trackAlbumTitle;
                    }
                    else if (hasGenre) {
                        status += artistGenre;
                        if (hasAlbum) status += ", " + trackAlbumTitle;
                    }
                    else if (hasAlbum) {
                        status += trackAlbumTitle;
                    }
                    status += ")";
                }
                if (audioItem.showsUri()) {
                    if (status.length() > 0) status += " ";
                    status += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                status = audioItem.uri;
            }
        }
        status = getString(R.string.listening_to, status);
        return status;
    }

}
