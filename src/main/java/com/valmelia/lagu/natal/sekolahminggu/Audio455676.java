/*
 * Shows one playlist of audio tracks with player controls, and drives playback through a bound
 * audio service and download state through a bound cache service. The playlist is either built
 * straight from resource arrays or requested from the playlist manager service, whose load, expand
 * and error results come back as local broadcasts handled by PlaylistManagerReceiver; each
 * accepted playlist becomes currentPlaylist and is merged into the audio service. Services are
 * bound and receivers registered in onStart and released in onStop. Row context menus add
 * ringtone, share, track info and cache actions, with permission steps kept in pending fields
 * between callbacks.
 */
package com.valmelia.lagu.natal.sekolahminggu;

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

public class Audio455676 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistMenuListener {
    private static boolean flagEnabled = true;
    /**
     * One resolver instance is shared by every instance of this activity through the static field;
     * isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * Last swatch color from onToolbarSwatchReady; it is applied as the background of the music
     * controls bar, and the default of zero stays until a swatch other than -1 arrives.
     */
    private int swatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and several checks compare it with the no_track placeholder to decide
     * whether the title may be replaced or cleared.
     */
    private String statusText;
    /**
     * Set when the audio service connects and cleared in onDestroy; nearly every caller
     * null-checks it, because user input and broadcasts can arrive before the connection
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects and cleared in onStop; the context menu and the sync
     * task both fall back to intents or skip work while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is kept: a new connection cancels the old task before starting
     * another, and onStop cancels it before the cache service reference is dropped.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated when that dialog is created;
     * prepareTrackInfoDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info description, restored from saved state and applied by a
     * posted scrollTo; updateInfoLayout sets it back to zero when new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The six track info strings are filled by applyTrackInfo and saved across recreation; a null
     * or empty one hides its heading, divider line and text in the info dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null only while a fetch is pending. Saving it
     * lets onCreate treat a recreated activity as a restore and the progress dialog start the
     * fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel it;
     * clearPendingInfo drops it once a result arrives.
     */
    MetadataTask metadataTask;

    /**
     * Compared by isNewUrl and saved and restored across recreation; volatile so a write made on
     * another thread is seen by the main thread.
     */
    volatile String lastBad7HtmlUrl;

    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager.
     * Only then is the playlist loaded, expanded and saved through that service instead of being
     * built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both a playlist and the service are present; both
     * consumers clear it whether or not they start playback.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null before the menu exists or when refresh was removed from it.
     * showRefreshProgress uses startProgressWhenReady as a fallback while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made while refreshItem was null, so onCreateOptionsMenu can show
     * the progress once the item exists; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; both ways of dismissing the dialog
     * clear it, and onCreate reads the saved value to pick a zero max age.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. It can be null until the manager's load or expand broadcast
     * arrives, and it may be replaced by the service's own playlist object when the two match.
     */
    private Playlist currentPlaylist;
    private PlaylistSaveTask cacheMonitor;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Both buttons are looked up lazily and cached, so setPlayButtonVisible can toggle them
     * without repeated view searches.
     */
    private ImageButton playButton, pauseButton;

    /**
     * -1 means the app name resource id is not resolved yet; onCreate resolves it once and the
     * share fallbacks use it.
     */
    int appNameId = -1;
    /**
     * Sound type 1, 2 or 3 (ringtone, notification, alarm) and the row position of a set-as-sound
     * request that is waiting for a permission answer; -1 means none. The type doubles as the
     * permission request code.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single toast is reused, so quick taps on shuffle or repeat replace the shown text instead
     * of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Tint for controls and the accent for shuffle and repeat when they are off; both defaults
     * stay until applyThemeColors runs at the end of onCreate.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * bindingRequested is set before bindService returns and serviceBound only in the connection
     * callback, so onStart does not bind twice while a connection is pending and onStop unbinds in
     * either state.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;

    /**
     * Feature switches that decide which set-as-sound and share entries the row context menu
     * offers and whether their handlers act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean optionsShareEnabled = true;

    /**
     * Phase of the blinking current-time label; each timer tick applies the phase and then flips
     * it.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity, so it posts to the main looper; track info callbacks post dialog
     * work through it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed, and
     * reset to -1, once both the playlist and the service are available.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's serviceRef holder; refreshPlaybackUi and the
            // checks below tolerate a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A paused track of this playlist makes the current time blink at once, instead of
            // waiting for the next state broadcast.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // When the service already holds a matching playlist, its object is adopted so
                    // the list shows the service's current index and state; a non-matching service
                    // playlist is left alone.
                    if (currentPlaylist.matches(playlist)) {
                        currentPlaylist = playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Auto play runs only after the service holds a playlist, because playTrack hands
                // currentPlaylist to the service and needs the adapter item for the index.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the saved preferences once the service is
            // known.
            refreshIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache file is named first, then the activity's own cache file is merged in, and
            // only then is the sync task started, so it sees the merged cache states.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio455676_cache.dat");
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            // The task reads every field through this reference, so it must be set before execute.
            cacheSyncTask.activity = Audio455676.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    // Toggles the current time label to make it blink while paused
    private AutoHideTimer autoHideTimer = new AutoHideTimer(new Runnable() {
        @Override
        public final void run() {
            // The view is looked up lazily by setCurrentTime, so a tick before the first time
            // update does nothing.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Starting from timeVisible false, the first tick hides the label and the second
                // shows it again.
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so a pause or stop ends
     * the chain; refreshPlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the label then shows 0:00
                    // instead of formatting -1.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio455676.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio455676_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio455676_activity_title);
        // The controls are inflated from a stub; if inflation yields no view, the stub is hidden
        // so the layout keeps no empty slot.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // the stub's.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) stub.setVisibility(View.GONE);
        }
        // These buttons may already be cached, so they are only looked up when null; each control
        // routes clicks to onClick.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);
        // The layout must contain the recycler; the lines below use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the recycler skip relayout of itself when the adapter content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = ResourceIdHelper.getNameId(this);
        }

        // restore becomes true when a track info dialog was showing or a fetch was pending; it
        // forces a zero max age when loading the playlist file.
        boolean restore;
        if (savedInstanceState != null) {
            restore = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restore;
            lastBad7HtmlUrl = savedInstanceState.getString("LastBad7Html");

            // A saved pending item counts as a restore even if the info dialog itself was not
            // showing.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restore = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed to the view right away; setTrackTitle also stores it
            // back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restore = false;
        }

        Intent actIntent = getIntent();
        // Auto play is read only on a fresh start, so a rotation does not start the same track
        // again.
        if (actIntent != null && savedInstanceState == null) {
            autoPlayTrack = actIntent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoPlay = false;

        // If the manager is idle, the playlist is either loaded through it or built here from the
        // resource arrays. If it is busy, nothing new is started; its result arrives through the
        // receiver registered in onStart.
        if (!Audio455676_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio455676_track_types, R.array.Audio455676_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is the maximum age passed for a normal launch. A restore passes 0 instead.
                loadPlaylistFile(!showingTrackInfo && !restore ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with shuffle and repeat taken from preferences and the class name as the
                // playlist id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio455676/playlist_882550_245788_455676";
                expander = expander.addTracks(this, R.array.Audio455676_track_files, R.array.Audio455676_track_titles, R.array.Audio455676_track_descriptions, R.array.Audio455676_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                currentPlaylist = expander.build();
                updateAdapter();
            }
        } else {
            // On a recreation the saved playlistExpandable and needRefreshAction are kept; only a
            // fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio455676_track_types, R.array.Audio455676_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows refresh progress, or defers it until the menu exists.
            if (Audio455676_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to derive colors from the toolbar theme instead of a given
        // scheme color.
        applyThemeColors(-1);
    }

    /**
     * schemeColor -1 derives the control color from the toolbar theme's text color, and any other
     * value is used as is. The accent starts equal to that color and becomes the theme's secondary
     * text color when the theme attribute resolves.
     */
    private void applyThemeColors(int schemeColor) {
        if (schemeColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve, so the previous toolbarColor is
            // kept.
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
            }
        } else {
            toolbarColor = schemeColor;
        }

        accentColor = toolbarColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), toolbarColor);
        }

        // Play, pause, previous and next, the title and both times get toolbarColor; shuffle and
        // repeat get the accent, which their indicator methods later replace per mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int schemeColor) {
        // -1 means no swatch, so the controls keep their background while the colors below are
        // still reapplied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(schemeColor);
    }

    private static String getEventName() {
        // Builds "audio_event" by lowercasing the activity type name.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is reread each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound only if no binding exists or is pending; BIND_AUTO_CREATE
        // creates it when it is not running.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent startServiceIntent = new Intent(
                    "com.valmelia.lagu.natal.sekolahminggu.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            startServiceIntent.putExtra(
                    "com.valmelia.lagu.natal.sekolahminggu.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started, so it outlives the binding, and bound on every start;
        // onStop unbinds it on every stop, keeping the two calls paired.
        Intent cacheIntent = new Intent("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.START", null, this,
                AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // clears the field, so repeated starts never register one twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.valmelia.lagu.natal.sekolahminggu.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.valmelia.lagu.natal.sekolahminggu.Audio455676.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455676.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455676.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Runs before the connection is made, so the controls first show the no-track state until
        // onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are touched. Receivers are unregistered while the activity is
        // stopped, so the manager's status is read here: EXPANDED starts a new expansion and SAVED
        // reloads the file with a one-day max age.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio455676_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The first fully visible row, the player state and the current track are written to
        // preferences each time the activity pauses.
        savePosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // would write the same file.
        if (playlistExpandable && !Audio455676_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // The sync task is cancelled before cacheService is cleared below, since its loop reads
        // that field.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbound without a check because onStart binds the cache service on every start.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        if (serviceBound || bindingRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingRequested = false;
        }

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

        // Clearing these makes setTrackTitle and refreshPlaybackUi look the views up again; a null
        // trackTitleView also lets refreshPlaybackUi replace the title with the service's text.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Any running metadata fetch is cancelled and the pending item and service reference
        // dropped before the activity goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only while a fetch runs, because onCreate treats its
        // presence as a restore.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7HtmlUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is captured only while the info dialog is showing with its view;
        // otherwise the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts the manager's expansion and shows refresh progress. The playlist built here has
     * folder, modes and id but no tracks; the manager gets the four resource array ids, expands
     * into the static current playlist, saves it to the JSON file, and answers with
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.valmelia.lagu.natal.sekolahminggu.Audio455676.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio455676_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio455676/playlist_882550_245788_455676";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist playlist = expander.build();
        // The manager reads the playlist through this static setter, so it must be set before
        // startService.
        Audio455676_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra(
                "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio455676_track_files);
        expandIntent.putExtra(
                "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio455676_track_titles);
        expandIntent.putExtra(
                "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio455676_track_descriptions);
        expandIntent.putExtra(
                "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio455676_track_types);
        expandIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME", "Audio455676_playlist.json");
        expandIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * The first call creates the adapter, with this activity as item, menu and click listener;
     * later calls only swap the playlist. It then restores the saved scroll row and handles
     * pending auto play.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    currentPlaylist,
                    R.layout.audio_list_row_audio455676
            );
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by savePosition under listIndex, or 0 when nothing was saved.
            int idx = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }

        if (currentPlaylist != null && audioService != null) {
            // Auto play starts a track only when the service is stopped, or paused on another
            // playlist. For example, autoPlayTrack 2 while the service plays this list starts
            // nothing, yet autoPlayTrack still becomes -1.
            if (autoPlayTrack >= 0) {
                boolean same = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean same = currentPlaylist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the recycler's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The playlist index is moved even when no item or service is available. With both present,
     * the playlist goes to the service with start position 0 and auto resume off, then a play
     * intent carries the index.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the view forces refreshPlaybackUi to replace the title with the new track's
            // text.
            trackTitleView = null;

            // With no connection yet, the play intent is also used to bind; onServiceConnected
            // then refreshes the controls.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Shuffle and repeat live in one named preferences file, apart from the activity-private
     * preferences that hold list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.valmelia.lagu.natal.sekolahminggu.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The new mode goes to the service, to this screen's playlist, to the indicator icon and to
     * preferences, written with commit so it is stored before returning; an empty or null message
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        setRepeatModeIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service's playlist is shuffled as well unless it is the same object as currentPlaylist,
     * so a shared object is shuffled only once. With no currentPlaylist, the service's playlist is
     * always shuffled when SHUFFLE is chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !p.isSameAs(currentPlaylist) : true)) {
                p.shuffle();
            }
        }

        setShuffleModeIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The preferences value wins, with OFF as its default; the playlist, service and OFF fallbacks
     * are used only when getPrefs returns null. valueOf throws IllegalArgumentException for a
     * stored name that is no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String sRepeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(sRepeat);
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: preferences with SEQUENTIAL as default, then the playlist, the
     * service and SEQUENTIAL as fallbacks.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String sMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(sMode);
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            int audioListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (audioListIndex == -1) {
                audioListIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", audioListIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is forced onto the toolbar with a share icon; otherwise
        // it is removed.
        if (optionsShareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed; a progress request made earlier is shown now
        // that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem itemMode = subMenu.findItem(id);
                if (itemMode != null) {
                    itemMode.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode rMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (rMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem itemMode = subMenu.findItem(id);
                if (itemMode != null) {
                    itemMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Shuffle changes leave handled false, so the base activity also receives these items;
            // repeat changes count as handled only with a playlist.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                handled = currentPlaylist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                handled = currentPlaylist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                handled = currentPlaylist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is saved before the expansion replaces the playlist and
                // updateAdapter scrolls back to it.
                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                handled = true;
                String shareText = "";

                // With a loaded track the service's now-playing text is shared unless it is the
                // no_track placeholder, followed by the item URI when that is shareable; otherwise
                // the selected playlist item's text is used.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, s);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }

                            shareText += currentItem.uri;
                        }
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(currentPlaylist.getCurrentItem());
                }

                // An empty text falls back to the listening_to string with the app name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceIdHelper.getName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Service state counts for this screen only when the service's playlist matches
     * currentPlaylist; controls and broadcasts use this to ignore other playlists.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Each entry's item id is the row position and its group id the action;
                // onContextItemSelected decodes both. Track info is offered only for a real item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs a phone radio, checked through hasPhoneService.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Groups 11-19 go on the rows their handlers act on: download, cancel and delete only on a
            // cacheable, non-live item by its cache state, pause and stop only on the row being played.
            if (item != null) {
                boolean playingRow = isPlayingPlaylist() && !audioService.isStopped() && currentPlaylist.isCurrentIndex(position);
                boolean cacheable = item.isCacheable() && !item.type.isLiveStream();
                // Without a bound cache service, CacheItem.empty stands in, so the cache state
                // checks still have an object to read.
                CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
                if (cacheable && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheable && cacheItem.downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
                } else if (cacheable) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                menu.add(14, position, 0, R.string.audio_context_menu_play_from_start);
                if (cacheable && cacheService != null) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play_at_position);
                }
                if (playingRow) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                if (playingRow || (cacheable && cacheService != null)) {
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id carries the row position set when the menu was built; the group id picks the
        // action.
        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            int type = item.getGroupId();
            Intent intent;
            switch (type) {
                case 1:
                    if (ringtoneEnabled) {
                        // System settings write access is obtained first; setSoundWithPermission
                        // then handles storage permission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        intent = null;

                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(position);
                            if (audioItem != null) {
                                String shareText = getNowPlayingText(audioItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ResourceIdHelper.getName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            // Showing the progress dialog triggers the fetch, because
                            // onPrepareDialog starts it for dialog 3.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Download-and-play: the cache service gets a PendingIntent that plays
                            // this row after the download. The intent carries the playlist id, the
                            // manager's action prefix, the title and a PendingIntent that reloads
                            // the playlist JSON, so the service can restore the list.
                            int notificationId = IdGenerator.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.valmelia.lagu.natal.sekolahminggu.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra(
                                    "com.valmelia.lagu.natal.sekolahminggu.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio455676_PlaylistManager.getActionPrefix()
                            );

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio455676_PlaylistManager.createLoadIntent(this, "Audio455676_playlist.json");
                            playIntent.putExtra(
                                    "com.valmelia.lagu.natal.sekolahminggu.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
                            );

                            // A fresh generated request code keeps this PendingIntent apart from
                            // those made for other rows.
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, notificationId, playIntent, 0);

                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    downloadIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // Play-at-position goes through playTrack, like play-from-start.
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && currentPlaylist != null) {
                        // Pause and stop act only when the row is the current index of the
                        // playlist the service is playing.
                        boolean playing = isPlayingPlaylist() && currentPlaylist.isCurrentIndex(position);
                        if (playing) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && currentPlaylist != null) {
                        boolean playing = isPlayingPlaylist() && currentPlaylist.isCurrentIndex(position);
                        if (playing) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && currentPlaylist != null) {
                        // Restarting the current row seeks the service to 0 and resets the stored
                        // progress; for another row only the stored progress is reset, which needs
                        // the cache service. The adapter is refreshed so rows redraw.
                        boolean restartCurrent = isPlayingPlaylist() && currentPlaylist.isCurrentIndex(position);
                        boolean refreshAdapter = false;
                        if (restartCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getUri(position), 0);
                            }
                            refreshAdapter = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getUri(position), 0);
                                refreshAdapter = true;
                            }
                        }

                        if (refreshAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Without a bound cache service, the delete is sent as a started-service
                    // intent.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                deleteIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * The pending fields are stored first because the permission answer arrives in a later
     * callback. Without storage permission a rationale dialog or a direct request follows, and the
     * sound type is the request code, so onRequestPermissionsResult maps 2 back to
     * TYPE_NOTIFICATION.
     */
    private void setSoundWithPermission(int soundType, int position) {
        pendingPermissionRequest = soundType;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the field; the negative button or a
                                // cancel clears the pending request instead.
                                ActivityCompat.requestPermissions(Audio455676.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, onClick, onCancel);
                return;
            }
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType
            );
            return;
        }
        // Permission is already granted, so the sound is set directly and the pending fields are
        // cleared.
        switch (soundType) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel);
        alert.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system screen that grants write-settings access to this package, with request code
     * 50; onActivityResult continues the pending request from there.
     */
    private void requestWriteSettings(int soundType, int position) {
        pendingPermissionRequest = soundType;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valmelia.lagu.natal.sekolahminggu"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dlg) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, onClick, onCancel);
    }

    private boolean canWriteSettings() {
        // Before API level 23 there is no runtime check for writing system settings, so it counts
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    void clearPendingInfo() {
        metadataTask = null;
        trackInfoItem = null;
    }

    void updateInfoLayout() {
        // New info starts at the top of the description instead of the old scroll position.
        trackInfoScrollY = 0;
    }

    /**
     * Takes a fetch result, clears the pending fetch, and posts the dialog swap to the handler:
     * remove the progress dialog, fill the info fields, reset the scroll, mark info as showing,
     * then show the info dialog.
     */
    void loadTrackInfo(final AudioItem selectedItem, final ShoutcastInfo result) {
        clearPendingInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(selectedItem, result);
                    updateInfoLayout();
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private boolean isNewUrl(String url) {
        // A URL is "new" only if it is non-null and differs from lastBad7HtmlUrl. Other live streams
        // skip the network fetch and show empty stream info.
        return url != null && !url.equals(lastBad7HtmlUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.track_info_dialog_title);
                alert.setView(trackInfoView);
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                });
                dialog = alert.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) creates a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        prepareTrackInfoDialog(id);
    }

    /**
     * Refills the info dialog's views from the current fields without showing it again.
     */
    void updateInfoViews() {
        prepareTrackInfoDialog(2);
    }

    private void prepareTrackInfoDialog(int id) {
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the newly set text is laid
                            // out, when the restored offset can be reached.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // A live stream gets network metadata unless isNewUrl rejects its URL, in which case
            // empty stream info is shown at once.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask.TrackLoadCallback callback = new AudioLoadCallback(this, item);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
                        metadataTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{item.uri});
                        return;
                    }
                    loadTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                trackInfoItem = item;
                MetadataListener listener = new TrackInfoCallback(this, item);

                // Assets are opened inside the playlist folder: folder "songs" and uri "a.mp3"
                // give "songs/a.mp3"; a null or empty folder uses the uri alone.
                if (item.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                    metadataTask = assetMetadataTask;
                    try {
                        String filename = item.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackDialogTask(this, item));
                        }
                        return;
                    }
                }
                // Any other item is read through the cache file task, keyed by its URI.
                CacheFileTask cacheFileTask = new CacheFileTask(listener);
                metadataTask = cacheFileTask;
                cacheFileTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item means nothing to fetch, so an error task is posted instead.
            if (handler != null) {
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted right with a pending request
        // continues into the storage permission step; a refusal drops the request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE rules it out.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requires mounted external storage, a valid row and a non-live item; a ringtone also needs
     * phone service. SetRingtoneService then receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (currentPlaylist != null) {
                AudioItem item = null;

                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String label = getSoundLabel(type);
                        String msg = getString(R.string.unable_to_set_live_stream, label);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.RINGTONE_TYPE", type);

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
            String label = getSoundLabel(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, label);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts present, then the URI if shareable. For
     * example, title "Song", album "A" and artist "B" give "Song (A, B)". Without a title the URI
     * alone is used.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                text = name;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum
                        = album != null && album.length() > 0;
                boolean hasArtist
                        = artist != null && artist.length() > 0;
                boolean hasYear
                        = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";

                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }

                    } else if (hasArtist) {
                        text += artist;

                        if (hasYear) {
                            text += ", " + year;
                        }

                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A text is wrapped in the listening_to string. An empty one stays empty, so the callers
        // name the app instead.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the playlist to the service and starts its current index, or 0 without a
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {

                // When the service plays this list it moves to the previous track; otherwise only
                // the local index moves and the adapter redraws the highlight.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {

                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes; the repeat button cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode rMode = getRepeatMode();
                switch (rMode) {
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
     * Shows progress by expanding the refresh item's action view; without the item the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call. It is active only while the service plays
     * this playlist; otherwise the controls reset to the no-track state and the list redraws.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was reset or the text is empty or
                    // the placeholder, so other text such as an error message stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Removing pending callbacks first keeps a single progress chain when this
                        // runs repeatedly.
                        seekBar.removeCallbacks(progressUpdater);
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener seeks only for user drags on this playlist, though the time label
                // follows any user drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                setPlayButtonVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the playlist JSON no older than maxAgeMillis; its answer comes back
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.valmelia.lagu.natal.sekolahminggu.Audio455676.PlaylistManager.action.LOAD",
                null,
                this,
                Audio455676_PlaylistManager.class
        );
        loadIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME", "Audio455676_playlist.json");
        loadIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylistFile() {
        Intent saveIntent = new Intent(
                "com.valmelia.lagu.natal.sekolahminggu.Audio455676.PlaylistManager.action.SAVE",
                null,
                this,
                Audio455676_PlaylistManager.class
        );
        saveIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME", "Audio455676_playlist.json");
        // The manager saves whatever playlist the static setter holds, so it is set before the
        // save request starts.
        Audio455676_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    private void setPlayButtonVisible(boolean playing) {
        // Pause shows only when playing and the service is on this playlist; exactly one of the
        // two buttons is visible.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on keeps the drawable and tints it with toolbarColor; off and unknown modes reset
     * the plain icon with the dimmer accent.
     */
    private void setShuffleModeIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in a repeat-one icon; ALL_TRACKS and ONE_TRACK use toolbarColor, while OFF
     * uses the accent.
     */
    private void setRepeatModeIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the placeholder
     * checks see the latest title.
     */
    private void setTrackTitle(String track) {
        statusText = track;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(track);
        }
    }

    /**
     * Stops the blink and leaves the time label visible, whatever phase the timer was in.
     */
    private void resetBlink() {
        if (autoHideTimer != null && currentTimeView != null) {
            autoHideTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used by CacheSyncTask off the main thread; it needs a bound cache service and a non-empty
     * name to check for the file.
     */
    boolean isCachedFile(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Stream details are built only for a non-null info that is not the object
        // ShoutcastInfo.empty returns. The song title joins the item title after a blank line, and
        // status, listeners, peak, maximum and bitrate each take one line.
        if (info != null && info != ShoutcastInfo.empty()) {
            String line = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + line + line + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = getString(
                    info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline
            ) + line;

            trackInfoShoutcast += getString(
                    R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners
            ) + line;

            trackInfoShoutcast += getString(
                    R.string.metadata_peak_listeners,
                    info.peakListeners
            ) + line;

            trackInfoShoutcast += getString(
                    R.string.metadata_max_listeners,
                    info.maxListeners
            ) + line;

            trackInfoShoutcast += getString(
                    R.string.metadata_bitrate,
                    info.bitrate
            );
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared here, so the info dialog hides those sections; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (autoHideTimer != null) {
            autoHideTimer.start();
        }
    }

    // Hands the new playlist to the service, keeping the track that is currently playing selected
    private void mergePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist activePlaylist = audioService.getPlaylist();

            if (activePlaylist != null) {
                Playlist.ensureInitialized();

                // If the service's playlist is the very same as currentPlaylist, no index work is
                // done. A non-matching service playlist returns early, so nothing is handed over.
                if (!activePlaylist.isIdentical(currentPlaylist)) {
                    if (!activePlaylist.matches(newList)) {
                        return;
                    }

                    // The service's index is reused only if it still points at the item the
                    // service plays; otherwise the playing item is searched in the new list by
                    // equality, then by URI. For example, a track moved to row 4 sets index 4.
                    int currentIndex = activePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();

                        if (nowPlayingItem != null) {
                            currentIndex = newList.indexOf(nowPlayingItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the service's player state before it is handed over.
                newList.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    private void refreshIndicators() {
        setShuffleModeIndicator(getShuffleMode());
        setRepeatModeIndicator(getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // playlistMatched is computed before currentPlaylist is replaced, so it compares the
            // service against the old playlist. Saved shuffle and repeat override the loaded ones,
            // and the loaded list is saved again.
            if ("com.valmelia.lagu.natal.sekolahminggu.Audio455676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistMatched =
                        (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio455676_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    mergePlaylist(currentPlaylist);

                    updateAdapter();
                    refreshIndicators();
                    savePlaylistFile();
                    // A service that had no playlist or the old one is given the new playlist
                    // object.
                    if (playlistMatched) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.valmelia.lagu.natal.sekolahminggu.Audio455676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.valmelia.lagu.natal.sekolahminggu.Audio455676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatched = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio455676_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    mergePlaylist(currentPlaylist);
                    updateAdapter();
                    refreshIndicators();

                    if (playlistMatched) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.valmelia.lagu.natal.sekolahminggu.Audio455676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.valmelia.lagu.natal.sekolahminggu.Audio455676.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name comes from an extra; only ERROR_EXPANDING hides the refresh
                // progress.
                String text = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.STATUS");
                if (text != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored entirely.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.valmelia.lagu.natal.sekolahminggu.broadcast.STATE_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.STATE");
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(text);

                switch (state) {
                    // Preparing shows the new title and the pause button and resets the time;
                    // Playing refreshes the controls, which restarts the progress chain.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayButtonVisible(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        setPlayButtonVisible(true);
                        resetBlink();
                        break;

                    case Paused:
                        setPlayButtonVisible(false);
                        startBlink();
                        break;

                    // Stopped resets progress and buttons and blanks the title unless it is
                    // already the placeholder.
                    case Stopped:
                        resetProgress();

                        setPlayButtonVisible(false);
                        resetBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.valmelia.lagu.natal.sekolahminggu.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int position = intent.getIntExtra("com.valmelia.lagu.natal.sekolahminggu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.valmelia.lagu.natal.sekolahminggu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.NOW_PLAYING_TEXT");

                // Empty text shows the placeholder; with the service stopped and a real title
                // showing, the title is blanked instead.
                if (track == null || track.length() == 0) {
                    track = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        track = "";
                    }
                }

                setTrackTitle(track);

            } else if (!"com.valmelia.lagu.natal.sekolahminggu.broadcast.TRACK_CHANGED".equals(action)
                    && "com.valmelia.lagu.natal.sekolahminggu.broadcast.ERROR".equals(action)) {

                // Service errors replace the track title with the error message.
                String error = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        Audio455676 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Reads the activity's fields from the background thread and returns whether any cache
            // state changed.
            boolean updated = false;

            if (activity.currentPlaylist != null &&
                    activity.cacheService != null) {

                // Without storage every downloaded item counts as missing its file; auto download
                // gates the start of queued downloads.
                boolean allowCache = CacheSettings.isStorageAvailable();
                boolean allowDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    // If the service plays another playlist, AudioItem.empty stands in, so no row
                    // matches the playing item.
                    AudioItem playingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.currentPlaylist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {

                        AudioItem audioItem = activity.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            boolean matched = audioItem.isSame(playingItem);

                            if (activity.cacheService.isTracked(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioUrl);
                                // A downloaded flag whose file is gone is cleared; a DOWNLOADED
                                // state without the flag becomes cached when the file exists, or
                                // NONE.
                                if (cacheItem.downloaded) {
                                    boolean fileCached = allowCache && activity.isCachedFile(audioUrl);
                                    if (!fileCached) {
                                        activity.cacheService.setCached(audioUrl, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileCached = allowCache && activity.isCachedFile(audioUrl);
                                    if (fileCached) {
                                        activity.cacheService.setCached(audioUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued cacheable non-live items start downloading; a PLAYING or
                                // STREAMING state on a row that is not the playing one becomes
                                // STOPPED.
                                if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }

                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !matched)) {
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The playing row gets STREAMING or PLAYING while playing, and PAUSED
                            // while paused.
                            if (playingPlaylist && matched) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; play states are left as
                    // they are.
                    int count = activity.currentPlaylist.size();

                    for (int index = 0; index < count && !isCancelled(); index++) {

                        AudioItem audioItem = activity.currentPlaylist.getItem(index);

                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;

                            if (activity.cacheService.isTracked(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioUrl);

                                if (cacheItem.downloaded) {
                                    boolean fileCached = allowCache && activity.isCachedFile(audioUrl);
                                    if (!fileCached) {
                                        activity.cacheService.setCached(audioUrl, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileCached = allowCache && activity.isCachedFile(audioUrl);
                                    if (fileCached) {
                                        activity.cacheService.setCached(audioUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }

            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only when the task was not cancelled and at least one state
            // changed.
            boolean updated = (Boolean) result;

            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
