/*
 * An activity that shows one playlist as a list of rows and drives playback through a bound audio
 * service and a bound audio cache service. The playlist is either built at once from resource
 * arrays or requested from a playlist manager service. The manager answers with local broadcasts,
 * which PlaylistManagerReceiver installs and syncs into the audio service. AudioServiceReceiver
 * mirrors playback broadcasts into the play and pause buttons, seek bar, time labels and title,
 * and CacheUpdateTask reconciles cache entries with the rows. onStart binds both services and
 * registers every receiver, and onStop undoes all of it, so broadcasts and the cache service are
 * only used between those two calls.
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
 * Besides being the screen, the activity is the click listener for the transport buttons and the
 * row click and row context-menu listener of the PlaylistAdapter, which setupAdapter builds by
 * passing this for both roles.
 */
public class Audio620170 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set when a refresh animation is asked for before the options menu exists.
	 * onCreateOptionsMenu starts the animation once the refresh item is found, and the flag
	 * survives recreation through the saved instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the playlist can be expanded by the manager. onCreateOptionsMenu keeps the refresh
	 * action only in that case.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	/**
	 * The list these rows show. It is replaced whenever the manager broadcasts a loaded or
	 * expanded playlist, and it can be a different object from the service's list, so the two are
	 * compared with isSame rather than by reference.
	 */
	private Playlist playlist;
	private int toolbarColor;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text for dialog 2. showTrackInfo fills them and
	 * onPrepareDialog reads them, and they are saved in onSaveInstanceState so the dialog can be
	 * rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The uri of the last live stream whose metadata lookup failed. It is written in the lookup's
	 * onError callback and read by isNewHtml so the same address is not asked for again, and it is
	 * kept across recreation.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once the playlist and service are both present. onCreate always
	 * resets it to false, and both setupAdapter and onServiceConnected clear it after acting on
	 * it.
	 */
	private boolean playFirstPending;
	/**
	 * True while dialog 2 is open. Its OK button and cancel clear it, and onCreate reads it back
	 * to decide how fresh a reloaded playlist must be.
	 */
	boolean showingTrackInfo;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView titleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The row index from the launch intent's AutoPlayTrack extra, with -1 meaning none. Whichever
	 * of setupAdapter or onServiceConnected first sees both a playlist and a service consumes it,
	 * so the track is requested at most once.
	 */
	private int autoPlayTrack = -1;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioCacheService audioCacheService;

	private AudioCacheController cacheController;
	private boolean cacheBound;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean audioBound = false;
	/**
	 * Stops onStart from binding a second time while a bind is still pending. It is cleared in
	 * onStop only when the bind completed.
	 */
	private boolean bindRequested = false;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * The default for the four flags below, each of which decides whether its context-menu entry
	 * is offered and whether its handler in onContextItemSelected acts.
	 */
	private static boolean defaultEnabled = true;
	private boolean ringtoneAllowed = defaultEnabled;
	private boolean notificationAllowed = defaultEnabled;
	private boolean alarmAllowed = defaultEnabled;
	private boolean shareAllowed = defaultEnabled;
	private boolean showShareAction = true;
	/**
	 * Request code for the system screen that grants permission to modify settings.
	 * onActivityResult matches it to continue a pending ringtone request.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Together with pendingItemIndex, this carries a ringtone request across the confirmation
	 * dialog, the permission prompt and the settings screen. A value of -1 means nothing is
	 * pending, and every path that ends the request resets both to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	private LocalBroadcastManager localBroadcastManager;
	private boolean blinkVisible = false;
	/**
	 * Created with no looper argument while the activity is being constructed, so it posts to the
	 * main thread. That lets lookup callbacks hand their results to the UI through showTrackInfo.
	 */
	private final Handler handler = new Handler();

	/**
	 * The string resource resolved once in onCreate. It names the source in the share text when
	 * nothing else is available.
	 */
	int appNameResId = -1;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Tints for the controls, with primary used for the buttons and labels and secondary for
	 * inactive indicators. applyTheme overwrites both at the end of onCreate and again in
	 * onToolbarSwatchReady.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private boolean retainingInstance;

	private AudioService audioService;

	/**
	 * The audio service connection. When the bind completes it adopts or hands over a playlist and
	 * serves any pending auto-play request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands out the service through a reference whose get may yield null, which
			// the null checks below allow for.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			audioBound = true;
			updatePlaybackUi();
			// A track of this playlist that is already paused when the bind completes resumes the
			// blinking time label, as the Paused broadcast would.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// If the service has no playlist, it receives this one. If it already holds the same
			// list, the screen adopts the service's instance so both share one current index and
			// state, and the adapter is pointed at it. A different list in the service is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPendingPlay(false);
				} else if (playlist.isSame(audioServicePlaylist)) {
					playlist = audioServicePlaylist;
					audioService.startIndex = 0;
					audioService.setPendingPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}

				// A track requested through the launch intent takes precedence over
				// playFirstPending. Both flags are cleared so the request is served only once, and
				// as in refreshList a track of this playlist that plays or is paused goes on.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && ! playlist.isSame(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}

			// The indicators are refreshed here because the service is now available as a source
			// for the current modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared. The audioService field and bindRequested keep their
			// values until onStop or onDestroy.
			audioBound = false;
		}
	};

	/**
	 * The cache service connection. When the bind completes it points the service at its cache
	 * file, merges in this activity's own cache file, and then starts a CacheUpdateTask to bring
	 * the entries in line with the rows.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio620170_cache.dat");

			// The task reads the activity through its field, so the field is set before execute
			// starts the background work.
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = Audio620170.this;
			cacheUpdateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheController = null;
		}
	};
	/**
	 * Each time the blinker runs, it applies the current blink state to the time label and then
	 * flips it, so the label alternates between visible and invisible while playback is paused.
	 * stopBlink stops it and leaves the label visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
			}
		}
	});
	/**
	 * Once a second while the service is playing, moves the seek bar and the time label to the
	 * service position. It reposts itself only while isPlaying holds, so the loop ends by itself
	 * after a pause or a stop, and updatePlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar == null) return;
			int currentPositionMsecs = audioService.getCurrentPosition();
			// A position of -1 means the service has no position. The label then shows 0:00
			// instead of a formatted time.
			if (currentPositionMsecs != -1) {
				seekBar.setProgress(currentPositionMsecs);
				setCurrentTime(TimeFormat.format(currentPositionMsecs));
			} else {
				seekBar.setProgress(currentPositionMsecs);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * The item whose details dialog 3 is fetching. A non-null value means a lookup is wanted, and
	 * it is saved as a parcelable so a recreated activity repeats the lookup when the dialog is
	 * prepared again.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * The last text passed to setTrackTitle. Several places compare it with the no_track string so
	 * that a real title or an error message is not overwritten, and it is restored in onCreate.
	 */
	private String statusText;

	/**
	 * Builds the share text for one item by wrapping a description in the listening_to string.
	 * Parts that are present are added in album, year, artist order, joined by commas: title
	 * "Song", album "A", year "1999" and no artist gives "Song (A, 1999)". A title-less item falls
	 * back to its uri alone, and the uri is also appended after a space when showsUri is true.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String listeningText = "";
		if (audioItem != null) {
			String itemTitle = audioItem.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String album = audioItem.album;
				String year = audioItem.year;
				String artist = audioItem.artist;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				if (haveAlbum || haveYear || haveArtist) {
					itemTitle += " (";
					if (haveAlbum) {
						itemTitle += album;
						if (haveYear) {
							itemTitle += ", " + year;
						}
						if (haveArtist) {
							itemTitle += ", " + artist;
						}
					} else if (haveYear) {
						itemTitle += year;
						if (haveArtist) {
							itemTitle += ", " + artist;
						}
					} else if (haveArtist) {
						itemTitle += artist;
					}
					itemTitle += ")";
				}
				if (audioItem.showsUri()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += audioItem.uri;
				}
				listeningText = itemTitle;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					listeningText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningText);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The base class gets the names of its possible parent activities from this resource
		// array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The last step of the ringtone, notification and alarm flow, reached once settings can be
	 * written. It records the request as pending and asks for storage permission if needed. With
	 * permission already granted it runs setRingtone at once and clears the pending state itself.
	 */
	private void requestWritePermission(int ringtoneType, int selectedItem) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = selectedItem;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// We don't have permission to write to storage
			// Must we display a rationale?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Obtain confirmation for permission request
				String message = getString(R.string.file_save_permission_request);
				// Both dialog buttons share one listener and are told apart by which. Positive
				// asks for the permission with the ringtone type as request code, and
				// onRequestPermissionsResult later finishes the request using pendingItemIndex.
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel
										pendingRingtoneType = -1;
										pendingItemIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// Request permission
										ActivityCompat.requestPermissions(Audio620170.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									default:
										pendingRingtoneType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// Request permission
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
			}
		} else {
			// We have permission to write to storage
			// Do it
			switch (ringtoneType) {
				case 1:
					setRingtone(selectedItem, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
					break;
				// Type 3 is sent to setRingtone as the alarm. getRingtoneTypeName throws for any
				// value that is not one of the three RingtoneManager types.
				case 3:
					setRingtone(selectedItem, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Mark pending operation complete
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Called from lookup callbacks that may run off the main thread. It clears the lookup state
	 * immediately, then on the main thread removes the progress dialog, fills the trackInfo fields
	 * and opens dialog 2. Artist, album and year are always blank here, so those sections stay
	 * hidden.
	 */
	private void showTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler == null) return;
		handler.post(new Runnable() {
			public void run() {
				removeDialog(3);
				String shoutcastInfo;
				// The metadata is compared by identity with TrackMetadata.empty(), so only a real
				// result adds the stream title, after a blank line below the item title, and the
				// station status lines.
				if (metadata != null && metadata != TrackMetadata.empty()) {
					String eol = System.getProperty("line.separator");
					if (metadata.getTitle().length() > 0) {
						trackInfoTitle = audioItem.title + eol + eol + metadata.getTitle();
					} else {
						trackInfoTitle = audioItem.title;
					}
					// A non-zero status selects the online text, and zero selects offline.
					shoutcastInfo = getString(metadata.status != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
					shoutcastInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners,
							metadata.uniqueListeners) + eol;
					shoutcastInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol;
					shoutcastInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol;
					shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
				} else {
					trackInfoTitle = audioItem.title;
					shoutcastInfo = "";
				}
				trackInfoShoutcast = shoutcastInfo;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewHtml(audioItem.uri);
			}
		});
	}

	/**
	 * SHUFFLE keeps the current icon and tints it primary. SEQUENTIAL and any other mode reset the
	 * plain shuffle icon and tint it secondary.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
		ImageButton ib = findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			int color = secondaryColor;
			switch (newMode) {
				case SEQUENTIAL:
					color = secondaryColor;
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					color = secondaryColor;
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to both the screen playlist and the service playlist, redraws the
	 * rows, updates the indicator and stores the mode under PLAYLIST_MODE, where
	 * getSavedShuffleMode reads it back. A non-empty message is shown as a toast, while the menu
	 * passes null so no toast appears.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			// Redrawn so each row shows the track that tapping it plays.
			if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
		}
		// The service list is reshuffled only when there is no screen playlist or its order
		// differs from the screen's. When the service already holds the same instance, which
		// onServiceConnected arranges, it keeps the order just shuffled above instead of being
		// shuffled a second time.
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null ? true : ! audioServicePlaylist.hasSameOrder(playlist))) {
				audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary tint. ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both in the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
		ImageView iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int color = secondaryColor;
			switch (newMode) {
				case OFF:
					color = secondaryColor;
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					color = primaryColor;
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					color = secondaryColor;
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes a repeat mode to the service and to the screen playlist, updates the indicator and
	 * stores it under REPEAT_MODE for getSavedRepeatMode. The message works as in setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	int trackInfoScrollY;

	/**
	 * The same click listener is attached to OK and Cancel, so callers switch on which. The cancel
	 * listener covers the back key and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * True only when a service is held and its playlist is the same list as this screen's. Most UI
	 * updates check it, so playback started from another playlist does not show here.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSame(audioService.getPlaylist());
	}

	/**
	 * At most one of play and pause is visible, and pause shows only when the service is playing
	 * this screen's playlist. Buttons that are still null are looked up before use.
	 */
	private void updateControls(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Members the Audio620170_* helpers call: a finished stream lookup is shown like any other, the
	 * lookup state is cleared once its result is shown, and new info starts at the top of the
	 * dialog. The info layout has no cover view, so no cover art is loaded.
	 */
	void onTrackMetadataLoaded(AudioItem item, TrackMetadata meta) {
		showTrackInfo(item, meta);
	}

	void saveShownTrackInfo() {
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	void rememberTrackInfo() {
		trackInfoScrollY = 0;
	}

	void loadCoverArt() {
	}

	/**
	 * Returns true for a non-null uri that differs from the last failing one. A null uri gives
	 * false, so onPrepareDialog shows empty details without starting a lookup.
	 */
	private boolean isNewHtml(String uri) {
		return (uri != null
				&& ! uri.equals(lastBadHtml));
	}

	/**
	 * From API 23 on, the answer comes from Settings.System.canWrite. Earlier versions always
	 * return true.
	 */
	private boolean canWriteSettings() {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Asks the user to open the system screen that grants permission to modify settings for this
	 * package. The result arrives in onActivityResult, which re-checks it and continues with
	 * requestWritePermission using the pending values. Cancel and back clear them.
	 */
	private void requestSettingsPermission(int ringtoneType, int selectedItem) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = selectedItem;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Ask user to grant permission to modify system settings
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.rennonor.djopus.fulloffline"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	// Makes the service playlist follow a newly loaded playlist, keeping its current track
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Nothing is synced without a service or a loaded list.
		if (audioService == null || loadedPlaylist == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.beginSync();
			// When the service still holds a list matching the old screen playlist, its index
			// needs no repair. Otherwise only a service list that is the same list as the loaded
			// one is followed, and any other list returns here untouched.
			if (! servicePlaylist.matches(playlist)) {
				if (! servicePlaylist.isSame(loadedPlaylist)) {
					return;
				}
				// The service's index is trusted only if it points at the item actually playing.
				// Otherwise the playing item is searched for in the loaded list, first as an item
				// and then by uri. For example, if the item playing was at 3 and sits at 5 after
				// loading, the loaded list's current index becomes 5.
				int serviceTrackIndex = servicePlaylist.getCurrentIndex();
				if (serviceTrackIndex == -1
						|| ! AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
					// Look up the playing item in the loaded playlist
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						serviceTrackIndex = loadedPlaylist.indexOfItem(audioItem);
						if (serviceTrackIndex == -1) {
							serviceTrackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
						}
					} else {
						serviceTrackIndex = -1;
					}
				}
				if (loadedPlaylist.isValidIndex(serviceTrackIndex)) {
					loadedPlaylist.setCurrentIndex(serviceTrackIndex);
				}
			}
			// The loaded list takes over the service's player state, which saveScroll later
			// stores.
			loadedPlaylist.playerState = audioService.getState();
		}
		// This is also reached when the service had no playlist at all, so the loaded list becomes
		// the service's list in that case too.
		audioService.setPlaylist(loadedPlaylist);
		audioService.startIndex = 0;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Only the write-settings request is handled here. Success resends the pending ringtone
	 * request, now going through requestWritePermission, while failure drops it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					// New setting granted
					if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
						// Resend original request
						requestWritePermission(pendingRingtoneType,
								pendingItemIndex);
					}
				} else {
					// New setting not granted
					// Mark it as not pending
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One Toast is created lazily and then reused, so a new message replaces the one on screen
	 * instead of waiting behind it.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means taking the primary tint from the toolbar theme's primary text color.
	 * Otherwise the given color is used. The secondary tint is derived from the theme relative to
	 * the primary tint and equals it when there is no toolbar theme. Transport buttons, title and
	 * times get the primary tint, while the shuffle and repeat indicators get the secondary one.
	 */
	private void applyTheme(int providedColor) {
		if (providedColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, theme));
			}
		} else {
			primaryColor = providedColor;
		}
		secondaryColor = primaryColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, theme), primaryColor);
		}

		// Apply to UI elements
		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks run in order: storage mounted, a playlist present, a valid item, not a live stream,
	 * and telephony when a ringtone is wanted. Each failure shows a long toast and stops.
	 * Otherwise the item, the playlist folder and the type go to SetRingtoneService, whose results
	 * arrive as broadcasts to SetRingtoneReceiver.
	 */
	private void setRingtone(int index, int ringtoneOption) {
		// Make sure external media is available
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneOption)),
					Toast.LENGTH_LONG).show();
			return;
		}
		// Make sure we have a playlist
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		// Must not be a live stream
		if (item.trackType.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneOption)),
					Toast.LENGTH_LONG).show();
			return;
		}
		// Must be able to set a ringtone on this device
		boolean hasTelephony = hasTelephony();
		// Only the ringtone type needs a phone radio, so notification and alarm sounds can still
		// be set on devices without one.
		boolean isRingtone = ringtoneOption == RingtoneManager.TYPE_RINGTONE;
		if (!hasTelephony && isRingtone) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}
		// Start intent service to set ringtone
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.rennonor.djopus.fulloffline.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.rennonor.djopus.fulloffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.rennonor.djopus.fulloffline.SetRingtoneService.RINGTONE_TYPE", ringtoneOption);
		startService(intent);
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * Sets the playlist's current index, then looks the row up through the adapter. It stops if
	 * there is no item or no service. Otherwise it hands the playlist to the service and sends the
	 * play action with the row index as TRACK_INDEX.
	 */
	private void playTrack(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
		if (item == null || audioService == null) {
			return;
		}

		// Send message to play selected track
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setPendingPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
		intent.putExtra("com.rennonor.djopus.fulloffline.extra.TRACK_INDEX", itemIndex);
		startService(intent);

		// Make sure track title changes immediately
		titleText = null;

		// With the service reference held but not bound, the play intent is also used to bind.
		// onServiceConnected then calls updatePlaybackUi, which rewrites the title because
		// titleText was cleared above.
		if (!audioBound) {
			bindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display label for error toasts. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int stringId = - 1;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * Registered in onStart and unregistered in onStop on the local broadcast manager, for the two
	 * actions SetRingtoneService broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.rennonor.djopus.fulloffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.rennonor.djopus.fulloffline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * statusText is recorded even when the title view is missing, so the text still reaches the
	 * saved instance state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleText == null) {
			titleText = findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(text);
		}
	}

	/**
	 * Builds a fresh playlist description with the same path, automatic expansion, the current
	 * modes and this class as owner, and places it in the manager's static current-playlist slot.
	 * It then asks the manager to expand from the resource arrays and save the result to the json
	 * file, and starts the refresh animation.
	 */
	private void expandPlaylist() {
		// Send message to expand playlist
		Intent intent = new Intent("com.rennonor.djopus.fulloffline.Audio620170.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio620170_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio620170/playlist_1061062_801274_620170";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The same static slot is used in the other direction: the receiver reads the expanded
		// list back from it with getCurrentPlaylist.
		Audio620170_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.rennonor.djopus.fulloffline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio620170_track_files);
		intent.putExtra("com.rennonor.djopus.fulloffline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio620170_track_titles);
		intent.putExtra("com.rennonor.djopus.fulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio620170_track_descriptions);
		intent.putExtra("com.rennonor.djopus.fulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio620170_track_types);
		intent.putExtra("com.rennonor.djopus.fulloffline.PlaylistManager.extra.FILENAME", "Audio620170_playlist.json");
		intent.putExtra("com.rennonor.djopus.fulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps the new playlist in, then restores the
	 * saved scroll position. With a playlist and a service present, it serves one pending
	 * auto-play request.
	 */
	private void setupAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this,
						this, this, playlist, R.layout.audio_list_row_audio620170));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScroll();
		if (playlist != null && audioService != null) {
			boolean playingThisPlaylist;
			// A request plays only when the service is stopped, or paused on a different list.
			// Music that is already playing is never interrupted, and a paused track of this same
			// list is left paused, but the request is still consumed either way.
			if (autoPlayTrack >= 0) {
				playingThisPlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && ! playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFirstPending) {
				playingThisPlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && ! playingThisPlaylist)) {
					playTrack(0);
				}
			} else {
				// With no request pending there is nothing to clear. Without a service, both flags
				// are left for onServiceConnected.
				return;
			}
			playFirstPending = false;
		}
	}

	/**
	 * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, unlike the scroll state,
	 * which uses the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.rennonor.djopus.fulloffline.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The saved mode wins. The playlist, the service and OFF are used in that order only when
	 * getSavedRepeatMode returns null, which happens only if no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = getSavedRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = getSavedShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * With nothing stored, the default name "OFF" comes back and parses to OFF. A stored name that
	 * is not an enum constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return result;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return result;
	}

	/**
	 * Scrolls to the row index stored as listIndex by saveScroll, or to row 0 when nothing was
	 * stored.
	 */
	private void restoreScroll() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first completely visible row as listIndex, using 0 when no row is completely
	 * visible. It also stores the playlist's player state and current index. Nothing is saved
	 * before the layout manager exists.
	 */
	private void saveScroll() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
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
	 * A reported phone type of NONE means no telephony. If the telephony manager itself is
	 * unavailable, the device is treated as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean isValid = false;
		if (telephonyManager != null) {
			isValid = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			isValid = true;
		}
		return isValid;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Without the refresh menu item, the animation is only remembered through
	 * startProgressWhenReady, and onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		boolean delayed = false;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		} else {
			delayed = true;
		}
		startProgressWhenReady = delayed;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again on every call because onStop clears it. When the service is
	 * missing or playing another list, everything is reset to 0:00 and the no_track title,
	 * blinking stops, and the rows are redrawn.
	 */
	private void updatePlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService == null || ! isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updateControls(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.isActive()) {
			seekBar.setMax(audioService.getDuration());
			// The service's text replaces the title only when none has been shown yet or the
			// placeholder is showing, so an error message set by the ERROR broadcast stays
			// visible.
			if (titleText == null
					|| statusText == null
					|| statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int millis = audioService.getCurrentPosition();
			if (millis != -1) {
				seekBar.setProgress(millis);
				setCurrentTime(TimeFormat.format(millis));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			millis = audioService.getDuration();
			setTotalTime(millis != -1 ? TimeFormat.format(millis) : "0:00");

			// The once-a-second progress loop is started only while playing, and progressUpdater
			// keeps it going from then on.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		// A drag seeks the service only when it plays this list, but the time label follows the
		// drag whenever a service is held.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				if (fromTouch) {
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormat.format(progress));
					}
				}
			}
		});
		updateControls(audioService.isPlaying());
	}

	/**
	 * Puts the playlist into the manager's static slot before sending the SAVE action, because the
	 * manager reads the list to save from that slot.
	 */
	private void savePlaylistState() {
		// Send message to save playlist
		Intent intent = new Intent("com.rennonor.djopus.fulloffline.Audio620170.PlaylistManager.action.SAVE", null, this,
				Audio620170_PlaylistManager.class);
		intent.putExtra("com.rennonor.djopus.fulloffline.PlaylistManager.extra.FILENAME", "Audio620170_playlist.json");
		Audio620170_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Only acts when both the blinker and the time label exist, and it always leaves the label
	 * visible.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Play hands this playlist to the service and plays its current index, or 0 when there is no
	 * playlist. Pause and stop are sent to the service whatever it is playing.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.rennonor.djopus.fulloffline.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.rennonor.djopus.fulloffline.extra.PLAYER_TYPE", 0);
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
			// The service skips tracks only when it plays this list. Otherwise the playlist's own
			// cursor moves and the rows are redrawn, so the highlighted row changes without
			// starting playback.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.movePrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.moveNext(Playlist.MoveReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast for the new
			// state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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

	/**
	 * Dialog 2 shows track details and dialog 3 is the progress spinner shown while they are
	 * fetched. Both are managed dialogs, so onPrepareDialog refills them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the spinner stops a running lookup and removes dialog 3, so
						// the next showDialog(3) builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section of the details dialog, with its heading, divider and text, is shown
			// only when its field is non-empty and hidden entirely otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a post, after the newly set
						// description has been laid out. showTrackInfo sets the offset to 0 for
						// new details, while onCreate restores it after recreation.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the dialog is laid out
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
		} else if (id == 3) {
			// Preparing dialog 3 starts the lookup for the item stored by the Track info menu
			// entry or restored in onCreate. Every path ends in showTrackInfo, which removes this
			// dialog and opens dialog 2.
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				// Live streams get server metadata instead of file tags, except when the same
				// address failed before.
				if (item.trackType.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						gettingTrackInfo = item;
						MetadataTask.Listener listener = new MetadataTask.Listener() {
							@Override
							public void onMetadata(TrackMetadata result) {
								showTrackInfo(item, result);
							}

							@Override
							public void onError(String html, int errorCode) {
								// Remember the failing address so it is not requested again
								lastBadHtml = item.uri;
								showTrackInfo(item, TrackMetadata.empty());
							}
						};
						MetadataTask metadataTask = new MetadataTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
						return;
					}
					// A stream that already failed shows the item's own details at once, without a
					// network request.
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				gettingTrackInfo = item;
				TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(String title, String album, String artist, String year) {
						TrackInfo trackInfo = new TrackInfo();
						trackInfo.artist = artist;
						trackInfo.album = album;
						trackInfo.year = year;
						// Tag results are wrapped in a TrackInfo and handed, with the activity and
						// the item, to the helper listener class, which uses the members
						// documented above onTrackMetadataLoaded.
						new Audio620170_TrackInfoListener(Audio620170.this, item).onTrackInfo(trackInfo);
					}
				};
				if (item.isAsset()) {
					AssetLoadTask assetLoadTask = new AssetLoadTask(tagListener);
					trackInfoTask = assetLoadTask;
					try {
						String fileName = item.uri;
						// The asset path joins the playlist folder and the item uri with a slash,
						// or uses the uri alone when the folder is null or empty. For example,
						// folder "music" and uri "a.mp3" give "music/a.mp3".
						String folderName = playlist.folder;
						String path = folderName != null && ! "".equals(folderName)
								? folderName + "/" + fileName : fileName;
						// openFd throws an IOException, for example when the asset is missing or
						// stored compressed. That case is handled below.
						assetLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfo = null;
						// A failed asset open still shows the details dialog, built from the
						// item's own title and description.
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, TrackMetadata.empty());
								}
							});
						}
						return;
					}
				}
				// Items that are not assets have their tags read from the uri.
				BackgroundTask backgroundTask = new BackgroundTask(tagListener);
				trackInfoTask = backgroundTask;
				backgroundTask.execute(new String[]{item.uri});
				return;
			}
			// With no item to look up, the spinner is removed on a later pass of the main loop
			// instead of during its own preparation.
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

	/**
	 * Checks the submenu entry that matches the current shuffle mode and the current repeat mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The stop, goto, share and refresh items are always consumed here. Repeat items are consumed
	 * only when a playlist exists. Shuffle items are applied but left unconsumed, so the base
	 * class also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume = false;
		Intent intent;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.stop:
				consume = true;
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// This item never navigates and always shows the no_current_track toast.
			case R.id.goto_current_track:
				consume = true;
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consume = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consume = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consume = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consume = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consume = false;
				break;
			case R.id.share:
				consume = true;
				String listeningTo = "";
				// While the service is active, the share text is its now-playing text, unless it
				// is empty or the placeholder, followed by the uri of items that show it.
				// Otherwise the text comes from the playlist's current item.
				if (audioService != null && audioService.isActive()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0
							&& ! nowPlayingText.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.showsUri()) {
							if (listeningTo.length() > 0) {
								listeningTo += " ";
							}
							listeningTo += audioItem.uri;
						}
					}
				} else {
					if (playlist != null) {
						int index = playlist.getCurrentIndex();
						if (index != -1) {
							AudioItem audioItem = playlist.getCurrentItem();
							listeningTo = buildListeningText(audioItem);
						}
					}
				}
				// If no text was built, the share text names the source instead.
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to,
							ResourceStrings.getSourceName(this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(shareIntent);
				break;
			// The scroll position is saved before expanding so the refreshed list can return to
			// it.
			case R.id.refresh:
				saveScroll();
				expandPlaylist();
				consume = true;
				break;
		}
		return consume ? consume : super.onOptionsItemSelected(item);
	}

	/**
	 * Handles playback broadcasts from the audio service, registered in onStart for five actions.
	 * Every broadcast is ignored while the service plays a different list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! isPlayingThisPlaylist()) return;
			if ("com.rennonor.djopus.fulloffline.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.STATE");
				AudioService.State state;
				state = AudioService.State.valueOf(stateText);
				switch (state) {
					// Preparing shows the service title and the pause button and rewinds the
					// progress. Stopped resets the progress and shows play. Playing refreshes
					// everything. Paused shows play and starts the blinking time label.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updateControls(false);
						stopBlink();
						// On stop a real title is cleared to an empty string, but a placeholder is
						// left as it is.
						if (statusText != null
								&& ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updateControls(true);
						stopBlink();
						break;
					case Paused:
						updateControls(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// The rows are redrawn after every state change so each row can show the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else if ("com.rennonor.djopus.fulloffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.rennonor.djopus.fulloffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.rennonor.djopus.fulloffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the placeholder. While the service is stopped and a real
				// title is showing, new text is blanked instead, which keeps the title consistent
				// with the Stopped handling above.
				if (nowPlayingText == null
						|| nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.State.Stopped) {
							if (statusText != null
									&& ! statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.rennonor.djopus.fulloffline.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.rennonor.djopus.fulloffline.broadcast.ERROR".equals(action)) {
				// The error text becomes statusText, and since updatePlaybackUi only overwrites a
				// null or placeholder title, the message stays until a new title replaces it.
				String errorMessage = intent.getStringExtra("com.rennonor.djopus.fulloffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * The cache file is loaded: the update task runs again on its entries.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Each cache-loaded broadcast starts a new reconciliation task and keeps it as the current
		 * one, which onStop cancels.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = Audio620170.this;
			cacheUpdateTask.execute();
		}
	}

	/**
	 * Negative row indexes are ignored, and any other index starts playback of that row.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) return;

		playTrack(index);
	}

	/**
	 * A raw AsyncTask whose background result is a Boolean saying whether any cache entry changed.
	 * onPostExecute redraws the rows only in that case. The pass without a service only repairs
	 * entries whose files are missing, and the pass with one also aligns entry states with what
	 * the service is playing.
	 */
	final class CacheUpdateTask extends AsyncTask {

		Audio620170 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean result = false;

			// Nothing is checked until both the playlist and the cache service are present.
			if (activity.playlist != null
					&& activity.audioCacheService != null) {
				boolean isWifi = ConnectivityChecker.isWifiEnabled();
				boolean isMobileConnected = ConnectivityChecker.isMobileEnabled();

				if (activity.audioService != null) {
					// When the service plays another list, the empty item stands in for the
					// playing one and the per-item state update below is skipped.
					boolean matchPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					AudioItem playingItem;
					if (matchPlaylist) {
						playingItem = activity.audioService.getCurrentItem();
					} else {
						playingItem = AudioItem.empty();
					}

					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String itemUri = item.uri;
						boolean itemIsPlaying = item.isSame(playingItem);
						if (activity.audioCacheService.hasItem(itemUri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
							// File existence is only checked on Wi-Fi. Off Wi-Fi, fileExists stays
							// false, so a permanent entry is unmarked and a downloaded one is
							// reset to NONE.
							if (cacheItem.complete) {
								boolean fileExists = false;
								if (isWifi) {
									if (activity.audioCacheService != null) {
										if (cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											File file = new File(activity.audioCacheService.getCachedFilePath(
													itemUri));
											fileExists = file.exists();
										}
									}
								}
								if (! fileExists) {
									// File must have been deleted
									activity.audioCacheService.setItemPinned(itemUri, false);
									result = true;
								}
							} else {
								if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									boolean fileExists = false;
									if (isWifi) {
										if (activity.audioCacheService != null) {
											if (cacheItem.fileName != null
													&& cacheItem.fileName.length() > 0) {
												File file = new File(activity.audioCacheService.getCachedFilePath(
														itemUri));
												fileExists = file.exists();
											}
										}
									}
									if (fileExists) {
										activity.audioCacheService.setItemPinned(itemUri, true);
									} else {
										activity.audioCacheService.setItemState(itemUri, CacheItem.State.NONE);
									}
									result = true;
								}
							}

							CacheItem.State status = cacheItem.state;
							// Queued entries are downloaded again only when mobile data is enabled
							// and the item is a remote file rather than a live stream.
							if (isMobileConnected
									&& status == CacheItem.State.QUEUED) {
								boolean isLiveStream = item.trackType.isLiveStream();
								if (item.isRemote() && ! isLiveStream) {
									// Re-download
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if (status == CacheItem.State.PLAYING || status == CacheItem.State.STREAMING) {
								// If audio stopped, mark status as stopped
								if ((! matchPlaylist) || ! itemIsPlaying) {
									activity.audioCacheService.setItemState(itemUri, CacheItem.State.STOPPED);
									result = true;
								}
							}
						}
						// If this item is playing, then update its cache status
						if (matchPlaylist && itemIsPlaying) {
							// The playing row becomes STREAMING or PLAYING depending on
							// isStreaming, or PAUSED while paused. Other service states leave the
							// entry as it is.
							if (activity.audioService.isPlaying()) {
								boolean isStreaming = activity.audioService.isStreaming();
								if (isStreaming) {
									activity.audioCacheService.setItemState(itemUri, CacheItem.State.STREAMING);
								} else {
									activity.audioCacheService.setItemState(itemUri, CacheItem.State.PLAYING);
								}
								result = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemState(itemUri, CacheItem.State.PAUSED);
								result = true;
							}
						}
					}
				} else {
					// Without an audio service only check that cached files still exist
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String itemUri = item.uri;
						if (activity.audioCacheService.hasItem(itemUri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
							if (cacheItem.complete) {
								boolean fileExists = false;
								if (isWifi) {
									if (activity.audioCacheService != null) {
										if (cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											File file = new File(activity.audioCacheService.getCachedFilePath(
													itemUri));
											fileExists = file.exists();
										}
									}
								}
								if (! fileExists) {
									// File must have been deleted
									activity.audioCacheService.setItemPinned(itemUri, false);
									result = true;
								}
							} else {
								if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									boolean fileExists = false;
									if (isWifi) {
										if (activity.audioCacheService != null) {
											if (cacheItem.fileName != null
													&& cacheItem.fileName.length() > 0) {
												File file = new File(activity.audioCacheService.getCachedFilePath(
														itemUri));
												fileExists = file.exists();
											}
										}
									}
									if (fileExists) {
										activity.audioCacheService.setItemPinned(itemUri, true);
									} else {
										activity.audioCacheService.setItemState(itemUri, CacheItem.State.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object taskResult) {
			boolean wasModified = (Boolean) taskResult;
			if (isCancelled() || ! wasModified)
				return;
			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The latest reconciliation task. onStop cancels it and drops the reference.
	 */
	private CacheUpdateTask cacheUpdateTask;

	/**
	 * Entries from onCreateItemContextMenu carry the row index as item id and the action as group
	 * id. An id of -1 goes to the base class, handled groups return true, and unknown groups fall
	 * through to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();
		if (itemIndex == -1) return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			// Stores the item and opens the spinner, whose onPrepareDialog starts the actual
			// lookup.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						gettingTrackInfo = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			// Groups 1 to 3 are ringtone, notification and alarm. Without permission to modify
			// settings the request goes through requestSettingsPermission first. Otherwise it goes
			// straight to requestWritePermission with the same type number.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestWritePermission(1, itemIndex);
					} else {
						// Lacking permission to modify system settings
						requestSettingsPermission(1, itemIndex);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestWritePermission(2, itemIndex);
					} else {
						// Lacking permission to modify system settings
						requestSettingsPermission(2, itemIndex);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestWritePermission(3, itemIndex);
					} else {
						// Lacking permission to modify system settings
						requestSettingsPermission(3, itemIndex);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							String listeningTo = buildListeningText(audioItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to,
										ResourceStrings.getSourceName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Download and play: remote non-live items only, and any other case still returns
			// true. The play intent carries the row, playlist id, manager prefix, optional title
			// and a pending intent that reloads the playlist file, and it is wrapped in a service
			// PendingIntent to run once the download finishes.
			case 11: {
				if (playlist == null) {
					return true;
				}
				AudioItem playlistItem = playlist.getItem(itemIndex);
				if (playlistItem == null || ! playlistItem.isRemote() || playlistItem.trackType.isLiveStream()) {
					return true;
				}

				// Intents differing only in extras would map to the same PendingIntent, so a fresh
				// request code from IdGenerator keeps each download's play extras separate.
				int requestCode = IdGenerator.next();
				String itemTitle = playlistItem.title;
				Intent playIntent = new Intent("com.rennonor.djopus.fulloffline.audio.action.PLAY",
						null, this, AudioService.class);
				playIntent.putExtra("com.rennonor.djopus.fulloffline.extra.TRACK_INDEX", itemIndex);
				playIntent.putExtra("com.rennonor.djopus.fulloffline.extra.PLAYER_TYPE", 0);
				playIntent.putExtra("com.rennonor.djopus.fulloffline.extra.PLAYLIST_ID", playlist.id);
				playIntent.putExtra("com.rennonor.djopus.fulloffline.extra.PLAYLIST_MANAGER_PREFIX",
						Audio620170_PlaylistManager.getActionPrefix());
				if (itemTitle != null && ! itemTitle.isEmpty()) {
					playIntent.putExtra("com.rennonor.djopus.fulloffline.extra.TITLE", itemTitle);
				}
				Intent loadIntent = Audio620170_PlaylistManager.createLoadIntent(this,
						"Audio620170_playlist.json");
				playIntent.putExtra("com.rennonor.djopus.fulloffline.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(),
								loadIntent, 0));
				PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
						playIntent, 0);

				if (pendingIntent != null) {
					// A bound cache service takes the download directly. Otherwise the cache
					// service is started with the DOWNLOAD action, the uri, autoplay true and the
					// play intent as extras.
					if (audioCacheService != null) {
						audioCacheService.download(playlistItem.uri, false, true,
								pendingIntent);
					} else {
						Intent service = new Intent("com.rennonor.djopus.fulloffline.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						service.putExtra(
								"com.rennonor.djopus.fulloffline.extra.FROM_URI",
								playlistItem.uri);
						service.putExtra("com.rennonor.djopus.fulloffline.extra.AUTOPLAY", true);
						service.putExtra("com.rennonor.djopus.fulloffline.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(service);
					}
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
				}
				break;
			}
			// Download only: the same routing as above, with autoplay false and no play intent.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isRemote()
							&& ! audioItem.trackType.isLiveStream()) {
						if (audioCacheService == null) {
							Intent service = new Intent("com.rennonor.djopus.fulloffline.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.rennonor.djopus.fulloffline.extra.FROM_URI",
									audioItem.uri);
							service.putExtra("com.rennonor.djopus.fulloffline.extra.AUTOPLAY", false);
							startService(service);
						} else {
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			// Group 13 deletes through the bound cache service and does nothing without it. Group
			// 19 further down covers the unbound case.
			case 13:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioCacheService.deleteDownload(audioItem.uri);
						}
					}
				}
				break;
			// Rewind: for the current track of the list the service plays, playback returns to 0
			// and the cache entry's size is set to 0. For any other row, only the size is reset,
			// and only with a bound cache service. The rows are redrawn when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.startIndex = 0;
						audioService.setPendingPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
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
			// Group 15 has no statements and falls through to the same play handling as 14.
			case 15:
				// Play item
			case 14:
				// Play item
				playTrack(itemIndex);
				break;
			// Pause and stop (17) act only on the row that is the current track of the list the
			// service plays. Other rows are consumed without effect.
			case 16: {
				boolean activePlaylist = false;
				if (audioService != null && playlist != null) {
					activePlaylist = playlist.isSame(audioService.getPlaylist());
					if (activePlaylist) {
						if (playlist.isCurrentIndex(itemIndex)) {
							audioService.startIndex = 0;
							audioService.setPendingPlay(false);
							Intent service = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(service);
						}
					}
				}
				break;
			}
			case 17: {
				boolean activePlaylist = false;
				if (audioService != null && playlist != null) {
					activePlaylist = playlist.isSame(audioService.getPlaylist());
					if (activePlaylist) {
						if (playlist.isCurrentIndex(itemIndex)) {
							audioService.startIndex = 0;
							audioService.setPendingPlay(false);
							Intent service = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(service);
						}
					}
				}
				break;
			}
			// Without a bound cache service, the deletion is sent to it as a DELETE intent
			// carrying the uri. Otherwise the bound service deletes directly.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent service = new Intent("com.rennonor.djopus.fulloffline.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							service.putExtra(
									"com.rennonor.djopus.fulloffline.extra.FROM_URI",
									audioItem.uri);
							startService(service);
						} else {
							audioCacheService.deleteDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Handles the manager's broadcasts for this playlist. Loaded and expanded lists are installed,
	 * a failed load falls back to expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = false;
			// updateService is worked out against the previous playlist, before it is replaced
			// below, and it is also true when the service has no playlist at all.
			if ("com.rennonor.djopus.fulloffline.Audio620170.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is computed against the previous playlist, before it is replaced
				// below. It is also true when the service has no playlist at all.
				updateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSame(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list comes from the manager's static slot and takes the current saved
				// modes before it is synced, shown and indicated.
				Playlist loadedPlaylist = Audio620170_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is written back at once. The expanded branch below does not do
					// this, because expandPlaylist already asked the manager to save after
					// expanding.
					savePlaylistState();
					// Even after syncServicePlaylist, a service that held the previous list or
					// none is given the new list explicitly.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.State.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.rennonor.djopus.fulloffline.Audio620170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When the saved file could not be loaded, the list is rebuilt by expansion, which
				// starts the refresh animation.
				expandPlaylist();
			} else if ("com.rennonor.djopus.fulloffline.Audio620170.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// The same steps as the loaded case, except that the list is not saved here and
				// the refresh animation always stops at the end, even if no list came back.
				updateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSame(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio620170_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.rennonor.djopus.fulloffline.Audio620170.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.rennonor.djopus.fulloffline.Audio620170.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.rennonor.djopus.fulloffline.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws if the status name is not an ErrorStatus constant. Only an
					// expansion error has an effect here.
					ErrorStatus status = ErrorStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the long-press menu for one row. Track info needs an item, ringtone needs telephony,
	 * download entries need a remote non-live item, pause and stop need the row to be the
	 * service's current track of this list, and rewind needs only a service.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist == null) return;
		if (! playlist.isValidIndex(itemIndex)) return;
		AudioItem audioItem = playlist.getItem(itemIndex);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed) {
			boolean hasTelephony = hasTelephony();
			if (hasTelephony) {
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationAllowed) {
			menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
		}
		// The cache and playback entries, offered as their handlers in onContextItemSelected act
		// on them.
		if (audioItem != null && audioItem.isRemote() && ! audioItem.trackType.isLiveStream()) {
			menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
			// Both 13 and 19 delete the download; 13 needs the bound cache service.
			menu.add(audioCacheService != null ? 13 : 19, itemIndex, 0, R.string.audio_context_menu_delete_download);
		}
		// Play is offered for every valid row, whatever the item.
		menu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
		if (audioService != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
			menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
			menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
		}
		if (audioService != null) {
			menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
		}
	}

	/**
	 * Builds the controls and list, restores the details-dialog and refresh state, reads the
	 * auto-play row, then starts a playlist load, builds the playlist directly, or waits on a load
	 * already running. Service binding and receivers come later in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio620170_activity_title);

		// The transport controls come from a stub that is inflated here. If inflation gives no
		// view, the stub is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with its own id instead of the stub's.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set click listeners in case we have any of these view IDs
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

		ImageButton v = findViewById(R.id.prev);
		if (v != null) {
			v.setOnClickListener(this);
		}
		v = findViewById(R.id.next);
		if (v != null) {
			v.setOnClickListener(this);
		}
		v = findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setOnClickListener(this);
		}
		v = findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setOnClickListener(this);
		}

		// The recycler view is required by the layout, and later code uses it without a null
		// check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = ResourceStrings.getSourceId(this);
		}

		// isShowInfo is true when the details dialog was open or a lookup was pending before
		// recreation. That shortens the load's maximum age to 0 below.
		boolean isShowInfo = false;
		if (savedInstanceState != null) {
			isShowInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isShowInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				isShowInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		playFirstPending = false;

		// When the manager is idle, expandable playlists are loaded through it and others are
		// built now from resources. When it is busy, the list arrives by broadcast once onStart
		// has registered the receiver, and a running expansion shows the refresh animation.
		if (! Audio620170_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio620170_track_types, R.array.Audio620170_track_files);
			if (playlistExpandable) {
				// Send message to load playlist
				needRefreshAction = true;
				// One day is 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
				long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || isShowInfo) {
					maxAgeMilliseconds = 0;
				}
				Intent service = new Intent("com.rennonor.djopus.fulloffline.Audio620170.PlaylistManager.action.LOAD",
						null, this, Audio620170_PlaylistManager.class);
				service.putExtra("com.rennonor.djopus.fulloffline.PlaylistManager.extra.FILENAME",
						"Audio620170_playlist.json");
				service.putExtra("com.rennonor.djopus.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMilliseconds);

				startService(service);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio620170/playlist_1061062_801274_620170";
				builder = builder.fromResources(this,
						R.array.Audio620170_track_files, R.array.Audio620170_track_titles,
						R.array.Audio620170_track_descriptions, R.array.Audio620170_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				// A non-expandable list exists right away, but the service is usually not bound
				// yet, so auto-play normally waits for onServiceConnected.
				playlist = builder.build();
				setupAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio620170_track_types, R.array.Audio620170_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio620170_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.showContentAd();

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Theme tints are set first, and onToolbarSwatchReady applies the real toolbar text color
		// later.
		applyTheme(-1);
	}
	private int displayRotation = -1;

	/**
	 * A swatch of -1 leaves the controls background unchanged. The toolbar title color always
	 * becomes the primary tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(titleTextColor);
	}

	/**
	 * Share is always shown as an action icon because showShareAction is never changed. The
	 * refresh item is kept only for expandable playlists, and a deferred refresh animation is
	 * started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.showContentAd();
	}

	/**
	 * A running details lookup is cancelled and the service reference dropped before the activity
	 * goes away.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The scroll position is saved whenever the screen leaves the foreground, so restoreScroll can
	 * return to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScroll();
		retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Denied or empty results only clear the pending request. An unknown request code goes to the
	 * base class but still clears it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Request codes 1 to 3 are the ringtone types passed to requestPermissions. Type 3 is
			// applied as the alarm, as in requestWritePermission.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Do it
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Do it
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Do it
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Mark pending operation complete
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reload();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The details dialog's scroll offset is read from the live view only while the dialog is
	 * showing. Otherwise the stored trackInfoScrollY from showTrackInfo or onCreate stays in
	 * memory and is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with the START action once per start, binds the cache service, and
	 * registers the four local receivers that are not yet registered. It ends with
	 * updatePlaybackUi, which onServiceConnected repeats once the bind completes.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (! audioBound && ! bindRequested) {
			bindRequested = true;
			Intent service = new Intent("com.rennonor.djopus.fulloffline.audio.action.START",
					null, this, AudioService.class);
			service.putExtra("com.rennonor.djopus.fulloffline.extra.PLAYER_TYPE", 0);
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.rennonor.djopus.fulloffline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.rennonor.djopus.fulloffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.rennonor.djopus.fulloffline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.rennonor.djopus.fulloffline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.rennonor.djopus.fulloffline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.rennonor.djopus.fulloffline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.rennonor.djopus.fulloffline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.rennonor.djopus.fulloffline.Audio620170.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.rennonor.djopus.fulloffline.Audio620170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.rennonor.djopus.fulloffline.Audio620170.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.rennonor.djopus.fulloffline.Audio620170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.rennonor.djopus.fulloffline.Audio620170.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.rennonor.djopus.fulloffline.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// Until the bind completes this shows whatever the held service reference allows, which is
		// the reset state on a first start.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, and unbinds both services. It then unregisters every receiver and clears the
	 * cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && ! Audio620170_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistState();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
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

		// Clearing titleText makes the next updatePlaybackUi rewrite the title, and clearing
		// seekBar ends progress updates until it is looked up again.
		titleText = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The base class calls this hook to inflate the screen layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The parent is reachable when the shared checker accepts it for the "material" style.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio620170_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
