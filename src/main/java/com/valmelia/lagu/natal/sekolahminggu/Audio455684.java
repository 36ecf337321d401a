/*
 * Shows a list of audio tracks and controls their playback, caching and use as ringtones, working
 * through two bound services and a playlist manager service. The playlist comes straight from
 * resource arrays or, when those arrays call for expansion, from a saved JSON file that the
 * manager loads or rebuilds and announces by local broadcast. PlaylistManagerReceiver then
 * installs that playlist and hands it to the audio service. onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters. Service broadcasts drive the
 * seek bar, title and buttons, while row context menus start downloads, permission prompts,
 * sharing and metadata dialogs.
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
 * The activity is its own click listener for the control bar buttons and the playlist adapter's
 * item and menu listener, so row taps and long presses come back to onItemClick and
 * onCreateRowContextMenu. Most state lives in plain fields that the service connections, receivers
 * and lifecycle callbacks read and write on the main thread. CacheSyncTask reads several of those
 * fields from a background thread.
 */
public class Audio455684 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one resolver serves every instance; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * Ids for the managed dialogs built in onCreateDialog. DIALOG_MEDIA_METADATA is the
     * indeterminate progress dialog shown while a track's metadata is fetched, and
     * DIALOG_TRACK_INFO shows the result once onTrackInfoLoaded runs.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_MEDIA_METADATA = 3;

    /**
     * Context menu group ids. onCreateRowContextMenu uses the row position as each item's id, so
     * onContextItemSelected gets the row from getItemId and the action from getGroupId. The
     * ringtone, notification and alarm groups (1, 2, 3) also serve as permission request codes and
     * as pendingRequestCode values, so they must stay distinct from each other and from
     * REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE_INTENT = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE = 12;
    private static final int CONTEXT_MENU_STOP_CACHING = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE_CACHE = 19;

    /**
     * Passed to startActivityForResult when the system write-settings screen is opened;
     * onActivityResult matches on it to resume a pending ringtone request.
     */
    static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Keys under which onSaveInstanceState stores the track info dialog contents, the request
     * flags and the status text; onCreate reads the same keys back.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Keys in the mode preferences file. The values are enum names, read back with valueOf in
     * getPlaybackMode and getRepeatMode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a real title is
     * showing.
     */
    private String statusText;
    /**
     * Set when the audio connection comes up and cleared in onDestroy; most playback paths do
     * nothing while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection and cleared in onStop. While audioCacheService is null, the context
     * menu actions send start intents to AudioCacheService instead of calling it.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is kept: a new cache connection cancels the previous task before
     * starting another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated content of the track info dialog, used both to fill its fields and to read the
     * scroll position on save.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved while the dialog shows and applied after
     * layout when the description is filled in; resetTrackInfoDialog sets it back to 0 for new
     * info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is set from the context menu before the progress
     * dialog appears and cleared when the request finishes, fails or is cancelled, so a non-null
     * value means a request is in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so that the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * A live stream whose uri equals this value gets empty info instead of a fetch (see isNewUrl).
     * The value survives recreation through the saved state.
     */
    volatile String lastBad7HtmlUrl;
    /**
     * True when the track arrays call for expansion. Only then is the playlist loaded, saved and
     * refreshed through the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the playlist and the audio service are ready;
     * refreshAdapter and the audio connection consume it.
     */
    private boolean pendingPlay;
    /**
     * Set while the activity hands over a configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view shows progress during expansion. It is null when the
     * menu has not been created or the refresh action is not offered.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before refreshItem existed, so onCreateOptionsMenu can
     * expand the action view later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. The dialog's buttons clear it, and
     * prepareTrackInfoDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. When the service already plays a matching playlist, the service's
     * instance replaces this one so that both share one object.
     */
    private Playlist playlist;
    private PlaylistSaveTask cacheMonitor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, used in share text when no track text is available.
     */
    int appNameId = -1;
    /**
     * The context menu group and the row waiting on a permission step. Both are -1 when nothing is
     * pending and are cleared whenever the flow ends.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint colors for the control bar. themeColor goes to play, pause, skip, the time texts and
     * active mode indicators; accentColor goes to inactive indicators. applyThemeColors derives
     * both.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is set once the audio connection reports, and bindRequested as soon as
     * bindService is called. Together they keep onStart from binding twice and tell onStop whether
     * to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the row context menu entries; each is checked both when the menu is built and
     * when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the toolbar; otherwise it is removed from the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase of the current time text; autoHideTimer flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread along with the activity, so the runnables posted to it touch
     * dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start. A
     * value of -1 means none, and the field is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when the audio service binds. It takes the service from the binder's reference
        // and refreshes the controls. It then reconciles the service's playlist with this screen's
        // playlist before acting on any pending play request.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder carries a reference to the service, so get() yields the running instance
            // directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // Paused playback of this playlist starts the current time blinking right away, just
            // as the Paused state broadcast handler does.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already has tracks and its playlist matches, this screen adopts
                // the service's instance and gives it to the adapter, so the rows show the live
                // current track. A service playlist that does not match is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks, so it receives this screen's playlist; as in
                    // playTrack, the start position is reset and auto-resume is turned off with the
                    // hand-over.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A track from the launch intent takes precedence over pendingPlay. Both requests
                // are cleared after one play, so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlay = false;
                } else if (pendingPlay) {
                    playTrack(0);
                    pendingPlay = false;
                }
            }

            // The indicators read the stored modes, so they are correct even when no playlist
            // exists yet.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once the cache service binds, it loads the cache records and starts a fresh
        // CacheSyncTask to reconcile them with the playlist.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // setCurrentFile and loadAndMerge run before the sync task starts, so the task works
            // on records read from these two files.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio455684_cache.dat");
            // A task left over from an earlier connection is cancelled, so two tasks never walk
            // the same records at once.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio455684.this;
            cacheSyncTask.execute();
        }

        // Clears the bound flag; audioCacheService keeps its reference until onStop.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    // Makes the current time text blink while playback is paused
    private AutoHideTimer autoHideTimer = new AutoHideTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick shows the text when blinkVisible is true and hides it otherwise, then
                // flips the flag, so visibility alternates from tick to tick. The tick rate is set
                // inside AutoHideTimer.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        // Copies the service position into the bar and the time text, then posts itself 1000 ms
        // later on the seek bar while the service is playing. The chain therefore ends on its own
        // once playback stops; updatePlaybackUi starts it.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the time text falls back to
                    // 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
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
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio455684_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and restores saved state. It then either builds the playlist at once or
     * asks the playlist manager for it, depending on whether the track arrays need expansion and
     * whether the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio455684_activity_title);

        // The control bar is inflated from a stub. With the inflated id set to NO_ID, the inflated
        // root keeps whatever id its own layout gives it. If inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields that updatePlayPauseButtons also fills
        // lazily, so each is looked up only while still null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton indicatorShuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleButton != null)
            indicatorShuffleButton.setOnClickListener(this);

        ImageButton indicatorRepeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatButton != null)
            indicatorRepeatButton.setOnClickListener(this);

        // A fixed size lets the recycler view skip measuring itself again when rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId is resolved once; -1 means not resolved yet.
        if (appNameId == -1) {
            appNameId = ResourceIdHelper.getNameId(this);
        }

        // showTrackInfo combines the saved dialog flag with a pending metadata request. It only
        // affects the maximum age passed to loadPlaylist below.
        boolean showTrackInfo;
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showTrackInfo;

            lastBad7HtmlUrl = savedInstanceState.getString(LAST_BAD7_HTML);

            // A saved trackInfoItem means a metadata request was running when the activity went
            // away; it counts as showing track info for the playlist load below.
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            // The scroll offset defaults to 0 when the dialog was not showing at save time,
            // because the offset is written only then.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The saved title is shown again at once, so the bar is not blank until the service
            // reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            showTrackInfo = false;
        }

        // The extra is read only on a fresh start, so recreation after a rotation does not start
        // the track again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingPlay = false;

        // When the manager is neither loading nor expanding, this screen decides how to get its
        // playlist; otherwise it waits for the manager's broadcast.
        if (!Audio455684_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio455684_track_types, R.array.Audio455684_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // An expandable playlist is loaded from the saved JSON. The maximum age is
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms) on a normal start and 0 when the track
                // info dialog was showing or pending. The result arrives as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A plain playlist is built synchronously from the four track arrays. It gets the
                // stored shuffle and repeat modes and the class name as its id, and goes straight
                // into the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio455684/playlist_882550_245788_455684";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio455684_track_files,
                        R.array.Audio455684_track_titles, R.array.Audio455684_track_descriptions,
                        R.array.Audio455684_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaybackMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are computed here; after
            // recreation they came from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio455684_track_types,
                        R.array.Audio455684_track_files);
            }

            // If the manager is still expanding, the progress shows again; expandRefreshAction
            // defers it when the menu does not exist yet.
            if (Audio455684_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored once, at creation.
            lastRotation = display.getRotation();
        }

        // A value of -1 asks applyThemeColors for the toolbar theme's own colors;
        // onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    // A color of -1 means the colors are taken from the toolbar theme
    private void applyThemeColors(int color) {
        // themeColor comes from the text color of the toolbar theme. If that attribute does not
        // resolve, themeColor keeps its previous value. A caller's color is used as is.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeResId));
            }
        } else {
            themeColor = color;
        }

        // The accent starts as themeColor. It becomes the theme's secondary text color, with
        // themeColor passed along, when the toolbar theme resolves. Play, pause, skip and the time
        // texts get themeColor, and the shuffle and repeat buttons get the accent through SRC_IN
        // tints.
        accentColor = themeColor;

        int accentThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (accentThemeResId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, accentThemeResId), themeColor);
        }

        ImageView playImageButton = (ImageView) findViewById(R.id.play);
        if (playImageButton != null) {
            playImageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageButton = (ImageView) findViewById(R.id.pause);
        if (pauseImageButton != null) {
            pauseImageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(themeColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(themeColor);
        }

        ImageView previousImageButton = (ImageView) findViewById(R.id.prev);
        if (previousImageButton != null) {
            previousImageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageButton = (ImageView) findViewById(R.id.next);
        if (nextImageButton != null) {
            nextImageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            shuffleImageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageButton != null) {
            repeatImageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchToolbarTextColor) {
        // A value of -1 means no swatch color, so the bar background stays as it is. The colors
        // are still reapplied, and a -1 text color falls back to the toolbar theme inside
        // applyThemeColors.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(swatchToolbarTextColor);
    }

    /**
     * Builds "audio_event" from the activity type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service unless a bind is already pending or done. It starts and binds the
     * cache service, registers the three local receivers once, then refreshes the controls with
     * whatever state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService, so a second onStart before the connection
            // reports does not bind again.
            bindRequested = true;

            Intent audioIntent = new Intent("com.valmelia.lagu.natal.sekolahminggu.audio.action.START", null, this,
                    AudioService.class);
            // The audio service is told player type 0 on start, and the same value goes with play
            // requests sent from this screen.
            audioIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        Intent cacheIntent = new Intent("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.START", null, this,
                AudioCacheService.class);
        // Starting the cache service as well as binding it keeps the service running after onStop
        // unbinds it.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver field is null only while that receiver is not registered. onStop
        // unregisters the receivers and nulls the fields, so these checks keep any receiver from
        // being registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.sekolahminggu.broadcast.STATE_CHANGED");
            filter.addAction("com.valmelia.lagu.natal.sekolahminggu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valmelia.lagu.natal.sekolahminggu.broadcast.POSITION_CHANGED");
            filter.addAction("com.valmelia.lagu.natal.sekolahminggu.broadcast.TRACK_CHANGED");
            filter.addAction("com.valmelia.lagu.natal.sekolahminggu.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            // Receives the ringtone service's success and error actions.
            IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // This runs even before the audio service connects; with no service the controls show the
        // stopped state.
        updatePlaybackUi();
    }

    /**
     * When the user returns to a stopped screen, an expandable playlist is refreshed. An EXPANDED
     * status from the manager triggers a new expansion, and a SAVED status reloads the file with a
     * maximum age of one day. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio455684_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

        // The list position and player state are stored on every pause, so refreshAdapter can
        // scroll back to the same row later.
        savePlaylistPosition();

        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It
     * cancels the cache sync, unbinds both services and unregisters the three receivers. Dropping
     * the cached title view and seek bar makes the setters look them up again, and a null
     * trackTitleView lets updatePlaybackUi take the title from the service.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio455684_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // onStart binds the cache connection each time, so it is unbound here without a flag
        // check.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        audioCacheService = null;

        // The audio connection is unbound if a bind was requested, even when it never connected.
        // Both flags are cleared so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Only the progress view is closed; no request goes to the manager.
        collapseRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A running metadata request is abandoned here; when the activity is being recreated,
        // onSaveInstanceState has already stored trackInfoItem.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration instance is being retained.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // trackInfoItem is written only while a metadata request is pending; its presence on
        // restore is what onCreate checks.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(LAST_BAD7_HTML, lastBad7HtmlUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll position is read only while the dialog shows and its view exists. Otherwise
        // the key is left out and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * to Audio455684_playlist.json, then shows progress. The outcome comes back to
     * PlaylistManagerReceiver as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio455684_PlaylistManager.class);

        // No tracks are added to this base playlist here. It carries the folder, source, stored
        // modes and id, while the track arrays travel as resource ids in the intent extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio455684/playlist_882550_245788_455684";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // The base playlist goes into the manager's static field before the service is started, so
        // it is already set when the intent is handled.
        Audio455684_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio455684_track_files);
        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio455684_track_titles);
        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio455684_track_descriptions);
        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio455684_track_types);

        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME",
                "Audio455684_playlist.json");
        // With saving requested here, the EXPANDED handler in PlaylistManagerReceiver does not
        // call savePlaylist, unlike the LOADED handler.
        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        expandRefreshAction();
    }

    /**
     * Installs the playlist in the recycler view, scrolls to the saved row and carries out a
     * pending auto-play once the service is known.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        // The adapter is created once, with this activity as context and both listeners; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio455684
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls to the first fully visible row stored by savePlaylistPosition, or to row 0 when
        // none was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a playlist or service nothing is played, and both play requests stay set for the
        // service connection to handle.
        if (playlist != null && audioService != null) {
            // The launch track starts only when the service is stopped, or paused on another
            // playlist, so paused playback of this playlist is kept. Either way the request is
            // used up. For example, with autoPlayTrack 3 and the service paused on this playlist,
            // nothing plays and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With no pending play the method returns here, and pendingPlay stays false as it
                // was.
                if (!pendingPlay) {
                    return;
                }

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            pendingPlay = false;
        }
    }

    // Handles a click on a playlist item.  Starts playback on that item.
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices are ignored.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track as current locally. If the adapter has an item at that index and the service
     * is known, it hands the playlist to the service and starts playback through a play intent.
     * With no service, only the local index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            // The service gets this playlist object itself, so index changes made on either side
            // are seen by both.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TRACK_INDEX", trackIndex);
            // Playback is requested through startService, which also keeps the service running on
            // its own after the screen unbinds.
            startService(intent);

            // Clearing the title view makes updatePlaybackUi copy the now playing text from the
            // service.
            trackTitleView = null;

            // If the service is not bound yet, the same intent is used to bind it. The connection
            // callback then refreshes the controls, so the refresh here is skipped.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * The modes are stored in this named preferences file, not in the activity's own
     * getPreferences file, which holds the list position.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.valmelia.lagu.natal.sekolahminggu.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the indicator, and stores its
     * name with a synchronous commit. The message is shown as a toast when one is given. Menu
     * choices pass null and so show no toast; the indicator button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageToShow) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (messageToShow != null && messageToShow.length() > 0)
            showToast(messageToShow);
    }

    /**
     * Sets the shuffle mode on both playlists and stores it. Turning shuffle on reorders the local
     * playlist. It also reorders the service's playlist unless isSameAs says the service holds the
     * local one, which keeps the same list from being shuffled twice. With no local playlist, the
     * service's playlist is shuffled. Turning shuffle off reorders nothing here.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String messageToShow) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && ((playlist != null) ? !servicePlaylist.isSameAs(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (messageToShow != null && messageToShow.length() > 0)
            showToast(messageToShow);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; valueOf throws if the stored text is not a
     * constant name. The fallback chain of playlist, then service, then OFF is used only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Follows the same order as getRepeatMode for the shuffle mode, with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode playbackMode;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            playbackMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            playbackMode = null;
        }

        if (playbackMode == null) {
            if (playlist != null)
                playbackMode = playlist.shuffleMode;
            else if (audioService != null)
                playbackMode = audioService.getShuffleMode();
            else
                playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playbackMode;
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, and with a playlist
     * also its player state and current index. findFirstCompletelyVisibleItemPosition gives -1 for
     * an empty list or when no row fits fully, and that is stored as 0.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == -1)
                firstVisibleItem = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Inflates the options menu, pins or drops the share item, and keeps the refresh item only
     * when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            // A progress request that came in before the menu existed is carried out now that
            // refreshItem is set.
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            // With refreshItem cleared, later expand and collapse calls only touch the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored modes. Any
     * shuffle mode other than SEQUENTIAL checks shuffle_mode_on. Any repeat mode other than
     * ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playbackMode = getPlaybackMode();

                int menuId = (playbackMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem modeItem = subMenu.findItem(menuId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int menuId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem modeItem = subMenu.findItem(menuId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions; items left unhandled go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This action answers with the no_current_track toast and moves no list position.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is stored before expansion, so refreshAdapter returns to the
                // same row after the new playlist arrives.
                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String plainTextToShare = "";

                // With a loaded track, the text comes from the service. It is "listening to" plus
                // the now playing title, unless that title is empty or the no_track text, followed
                // by a space and the uri when the item has a shareable uri. Without a loaded
                // track, the local current item is described through buildShareText.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        plainTextToShare = getString(R.string.listening_to, title);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasShareableUri()) {
                        if (plainTextToShare.length() > 0)
                            plainTextToShare += " ";
                        plainTextToShare += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    plainTextToShare = buildShareText(playlist.getCurrentItem());
                }

                // When both sources give nothing, the text names the app through listening_to, so
                // the share text is never empty.
                String textToShare = plainTextToShare.length() == 0
                        ? getString(R.string.listening_to, ResourceIdHelper.getName(this, appNameId))
                        : plainTextToShare;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is known and its playlist matches this screen's playlist; most
     * playback updates on this screen depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row, and every entry carries the row position as its id.
     * Rows outside the playlist get no entries. The track info entry needs a real item, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhone()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_INTENT, position, 0, R.string.audio_context_menu_share);
            }

            // Groups 11-19 go on the rows their handlers act on: download, cancel and delete only on a
            // cacheable, non-live item by its cache state, pause and stop only on the row being played.
            if (item != null) {
                // playingRow means the service plays this playlist, is not stopped and is on this
                // row. cacheable excludes live streams. Without a bound cache service the record
                // is CacheItem.empty(), and the play-at-position entry is left out.
                boolean playingRow = isPlayingCurrentPlaylist() && !audioService.isStopped() && playlist.isCurrentIndex(position);
                boolean cacheable = item.isCacheable() && !item.type.isLiveStream();
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
                if (cacheable && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(CONTEXT_MENU_STOP_CACHING, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheable && cacheItem.downloaded) {
                    menu.add(CONTEXT_MENU_DELETE_CACHE, position, 0, R.string.audio_context_menu_delete_cached);
                } else if (cacheable) {
                    menu.add(CONTEXT_MENU_CACHE_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_CACHE, position, 0, R.string.audio_context_menu_download);
                }
                menu.add(CONTEXT_MENU_PLAY_TRACK, position, 0, R.string.audio_context_menu_play_from_start);
                if (cacheable && audioCacheService != null) {
                    menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play_at_position);
                }
                if (playingRow) {
                    menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                }
                if (playingRow || (cacheable && audioCacheService != null)) {
                    menu.add(CONTEXT_MENU_RESTART, position, 0, R.string.audio_context_menu_restart);
                }
            }
        }
    }

    /**
     * Dispatches a context menu choice by group, using the item id as the row index. Every group
     * listed here returns true; unknown groups and a -1 id go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index != -1) {
            int groupId = item.getGroupId();
            // Track info is handled in the else branch below; every other group goes through the
            // switch.
            if (groupId != CONTEXT_MENU_TRACK_INFO) {
                Intent shareIntent = null;
                boolean changed = false;

                switch (groupId) {
                    case CONTEXT_MENU_SET_RINGTONE:
                        if (ringtoneEnabled) {
                            // For ringtone, notification and alarm sounds, the system settings
                            // must be writable first. If they are, the storage permission step
                            // follows at once. If not, the user is sent to the write-settings
                            // screen, and onActivityResult resumes the same request.
                            if (canWriteSettings()) {
                                requestStoragePermission(CONTEXT_MENU_SET_RINGTONE, index);
                                break;
                            }
                            requestSettingsPermission(CONTEXT_MENU_SET_RINGTONE, index);
                        }
                        break;

                    case CONTEXT_MENU_SET_NOTIFICATION:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(CONTEXT_MENU_SET_NOTIFICATION, index);
                                break;
                            }
                            requestSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION, index);
                        }
                        break;

                    case CONTEXT_MENU_SET_ALARM:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(CONTEXT_MENU_SET_ALARM, index);
                                break;
                            }
                            requestSettingsPermission(CONTEXT_MENU_SET_ALARM, index);
                        }
                        break;

                    // Sharing a row uses buildShareText for that item and falls back to the app
                    // name. A missing item or playlist shows an error toast instead.
                    case CONTEXT_MENU_SHARE_INTENT:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(index);
                                if (track != null) {
                                    String plainTextToShare = buildShareText(track);
                                    String textToShare = plainTextToShare.length() == 0
                                            ? getString(R.string.listening_to, ResourceIdHelper.getName(this, appNameId))
                                            : plainTextToShare;

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;

                    // Downloads the track and plays it when done. A PendingIntent for an
                    // AudioService PLAY is built with the row, player type, playlist id, manager
                    // prefix and title. It also holds a nested PendingIntent that reloads the
                    // saved playlist JSON, and it is handed to the cache service to fire later.
                    case CONTEXT_MENU_CACHE_AND_PLAY:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from IdGenerator.
                                // PendingIntents that differ only in extras count as equal, so a
                                // shared code with flags 0 would return an earlier one that still
                                // has its old extras.
                                int requestCode = IdGenerator.next();

                                Intent playIntent = new Intent("com.valmelia.lagu.natal.sekolahminggu.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYER_TYPE", 0);

                                if (playlist != null) {
                                    playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYLIST_ID",
                                            playlist.id);
                                }

                                playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio455684_PlaylistManager.getActionPrefix());
                                if (track.title != null && !track.title.isEmpty()) {
                                    playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TITLE", track.title);
                                }

                                Intent loadIntent = Audio455684_PlaylistManager.createLoadIntent(this,
                                        "Audio455684_playlist.json");
                                playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoPlayIntent != null) {
                                    // With the cache service bound, the download starts by a
                                    // direct call. Otherwise a DOWNLOAD intent starts the service
                                    // with the uri, the autoplay flag and the PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(track.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI",
                                                track.uri);
                                        downloadIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);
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

                    // A plain download with no autoplay, started either by a direct call or by a
                    // DOWNLOAD intent with AUTOPLAY set to false.
                    case CONTEXT_MENU_CACHE:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(track.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI",
                                            track.uri);
                                    downloadIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;

                    // Cancelling needs the bound service; without it this choice does nothing.
                    case CONTEXT_MENU_STOP_CACHING:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                audioCacheService.cancelDownload(track.uri);
                            }
                        }
                        break;

                    case CONTEXT_MENU_PLAY_TRACK:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Both play entries call playTrack, which starts the row through the service.
                    case CONTEXT_MENU_PLAY:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Pause and stop are sent only when the service is on this playlist and on
                    // this row, so they never act on another track.
                    case CONTEXT_MENU_PAUSE:
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;

                    case CONTEXT_MENU_STOP:
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;

                    // On the current row the service seeks to 0 and the stored progress is reset.
                    // On other rows only the cache service's stored progress is reset, which needs
                    // the bound service. Rows are redrawn only when something changed.
                    case CONTEXT_MENU_RESTART:
                        if (audioService != null && playlist != null) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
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

                    // The cached file is deleted by a direct call, or by a DELETE intent when the
                    // cache service is not bound.
                    case CONTEXT_MENU_DELETE_CACHE:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(track.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI",
                                            track.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // The item must be stored before showDialog, because onPrepareDialog for
                // DIALOG_MEDIA_METADATA reads trackInfoItem to start the fetch.
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    trackInfoItem = track;
                    showDialog(DIALOG_MEDIA_METADATA);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    // The request type is the context menu group: ringtone, notification sound or alarm sound
    private void requestStoragePermission(int requestType, int trackIndex) {
        // The pending fields are set first because the grant arrives later in
        // onRequestPermissionsResult, which reads pendingTrackIndex. When the permission is
        // already held, the sound is set at once and the pending fields are cleared.
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog explains the request first.
            // Otherwise the permission is requested directly, with the menu group as the request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel, another button or a dismissed dialog all drop
                                        // the pending request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the context menu group, which
                                        // onRequestPermissionsResult switches on;
                                        // pendingTrackIndex stays set so the result handler
                                        // knows the track.
                                        ActivityCompat.requestPermissions(Audio455684.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        return;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }

        // Each group maps to its RingtoneManager type; any other value sets nothing.
        switch (requestType) {
            case CONTEXT_MENU_SET_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_SET_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_SET_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows a message with OK and Cancel. Both buttons go to the same listener, which tells them
     * apart by its which argument. Dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the context menu groups passed when the permission was requested.
     * An empty grant array, as after an interrupted request, counts as a denial. The pending
     * fields are cleared in every case, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Keeps the request pending and asks whether to open the system screen where this package may
     * be allowed to modify settings. OK opens that screen for a result; cancel or dismiss clears
     * the request.
     */
    private void requestSettingsPermission(int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.valmelia.lagu.natal.sekolahminggu"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                return;
                            }

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Before Android 6.0 (API 23) there is no such runtime setting, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Marks the metadata request as over; after this, onSaveInstanceState no longer stores a
     * pending item.
     */
    void finishTrackInfoRequest() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Ends the request at once, then posts the dialog work to the main-thread handler, so it can
     * be called from a task callback. The posted work removes the progress dialog, stores the
     * info, resets the scroll and shows the track info dialog.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        finishTrackInfoRequest();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed progress dialog entirely, so the next
                    // metadata request builds a new one.
                    removeDialog(DIALOG_MEDIA_METADATA);

                    setTrackInfo(item, info);

                    resetTrackInfoDialog();

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * A null uri is never new, so it also skips the fetch and receives empty info.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBad7HtmlUrl);
    }

    /**
     * Builds the two managed dialogs; their contents are filled in onPrepareDialog each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so that prepareTrackInfoDialog and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and back both clear showingTrackInfo. onSaveInstanceState then
                            // stores false, and prepareTrackInfoDialog stops filling the view.
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_MEDIA_METADATA: {
                ProgressDialog msgDlg = new ProgressDialog(this);
                dlg = msgDlg;
                msgDlg.setMessage(getString(R.string.getting_track_info));
                msgDlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and discards the request. Without
                // a running task, the cancel does nothing beyond dismissing the dialog.
                msgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_MEDIA_METADATA);
                        }
                    }
                });
                break;
            }

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * Runs before each showing of a managed dialog. The track info view is refreshed each time,
     * and for the progress dialog a new fetch starts whenever it appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        prepareTrackInfoDialog(id);
    }

    /**
     * Refills the track info view from the current fields, for callers that change them while the
     * dialog is open.
     */
    void updateTrackInfo() {
        prepareTrackInfoDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Fills the track info view or starts a metadata fetch, depending on the dialog id.
     */
    private void prepareTrackInfoDialog(int id) {

        if (id == DIALOG_TRACK_INFO) {
            // The view is filled only while the dialog is meant to be visible. Each optional field
            // has a heading, a divider and a text that are shown together when the value is
            // non-empty and all hidden otherwise. The title instead falls back to the
            // track_has_no_title text.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved scroll is applied in a post so it runs after the description
                        // is laid out. The return that follows skips nothing, because the
                        // description is the last field.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_MEDIA_METADATA) {
            // For the metadata progress dialog this starts the fetch for trackInfoItem.
            final AudioItem track = trackInfoItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A live stream whose uri equals lastBad7HtmlUrl gets empty info at once
                    // instead of a new fetch.
                    if (isNewUrl(track.uri)) {
                        // The result comes back through AudioTrackLoadCallback. trackInfoTask is
                        // set before execute so a cancel can reach the task.
                        MetadataFetchTask.TrackLoadCallback callback = new AudioTrackLoadCallback(this, track);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(track.uri);
                        return;
                    }

                    onTrackInfoLoaded(track, ShoutcastInfo.empty());
                    return;
                }

                // Other items report through AudioMetadataListener and are read either from a
                // bundled asset or from the uri through CacheFileTask.
                MetadataListener callback = new AudioMetadataListener(this, track);

                if (track.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    trackInfoTask = task;
                    try {
                        String uri = track.uri;
                        String subfolder = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist folder when there is one. Folder
                        // "Audio455684/playlist_882550_245788_455684" and uri "song.mp3" open
                        // "Audio455684/playlist_882550_245788_455684/song.mp3". An empty or
                        // missing folder opens the uri as given.
                        String path = subfolder != null && !"".equals(subfolder) ? subfolder + "/" + uri : uri;
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the request is ended and
                        // ShowTrackInfoRunnable is posted for the track instead.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, track));
                        }
                        return;
                    }
                }

                CacheFileTask task = new CacheFileTask(callback);
                trackInfoTask = task;
                task.execute(track.uri);
                return;
            }

            // With no pending item the progress dialog has nothing to fetch, so
            // TrackInfoErrorRunnable is posted.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * When the user comes back from the write-settings screen, the result code is not used. The
     * permission is checked again: a request that is still pending moves on to the storage
     * permission step, and a refusal clears it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device whose telephony service is missing counts as a phone; only PHONE_TYPE_NONE counts
     * as no phone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid row, a track that is not
     * a live stream and, for ringtones only, a phone. Each failing check shows its own toast. When
     * all pass, SetRingtoneService gets the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                } else {
                    track = null;
                }

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Gives the label for one of the three RingtoneManager types used by this screen; any other
     * value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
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
     * Builds the text wrapped in the listening_to string. Title "Song" with artist "Ann" and year
     * "1999" but no album gives "Song (Ann, 1999)"; an item with a url adds a space and the uri.
     * Without a title only the uri is used, and with neither the text is empty.
     */
    private String buildShareText(AudioItem item) {
        String messageToShare = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // With only an album and a year the pattern is the same: title "Song", album
                // "Hits" and year "1999" give "Song (Hits, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }

                // title is non-empty in this branch, so a shareable uri always follows a space.
                messageToShare = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    messageToShare = item.uri;
                }
            }
        }

        return messageToShare.length() == 0 ? "" : getString(R.string.listening_to, messageToShare);
    }

    /**
     * Dispatches the control bar buttons. Play, pause and stop need the service. Previous and next
     * go through the service when it plays this playlist; otherwise they only move the local index
     * and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and plays its current index, or index 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
            // state.
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }

            setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each
            // step.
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
     * Shows the refresh progress by expanding the item's action view when the item exists, and
     * clears the deferred flag; collapseRefreshAction reverses both.
     */
    private void expandRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }

        // The menu is not created yet, so the progress starts once it is
        startProgressWhenReady = true;
    }

    private void collapseRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. Nothing changes when
     * the layout has no seek bar, because every step sits inside that check.
     */
    private void updatePlaybackUi() {
        // The bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is live only while the service plays this screen's playlist; in every other
            // case the controls are reset to the stopped look.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is copied from the service only when it is not known to show real
                    // text: no cached view, no status yet, or the no_track placeholder.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Any queued update is removed before a new one is posted, so only one
                    // progressUpdater chain runs.
                    if (audioService.isPlaying()) {
                        seekBar.removeCallbacks(progressUpdater);
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. A user drag seeks only while the service
                // still plays this playlist, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            // The rows are redrawn so that none keeps showing a playing state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to read Audio455684_playlist.json, passing the maximum age in milliseconds.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager.action.LOAD",
                null, this, Audio455684_PlaylistManager.class);
        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME",
                "Audio455684_playlist.json");
        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the manager to write this screen's playlist to the same file; the outcome arrives as
     * PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager.action.SAVE",
                null, this, Audio455684_PlaylistManager.class);
        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME",
                "Audio455684_playlist.json");
        // The playlist goes into the manager's static field before the SAVE intent is sent.
        Audio455684_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause when playing is true and the service is on this playlist, and play otherwise.
     * When both buttons exist, exactly one is visible, so a true argument for another playlist
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Tints the shuffle button. SEQUENTIAL and any unlisted mode get the plain shuffle icon and
     * the accent color. SHUFFLE gets themeColor, and its icon is left as it is.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playbackMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (playbackMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;

                case SHUFFLE:
                    indicatorShuffle.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets and tints the repeat icon. OFF gets the plain icon and the accent color. ONE_TRACK gets
     * the repeat-one icon and ALL_TRACKS the plain icon, both in themeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is created on first use and reused afterwards, so each new message replaces its
     * text.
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * The view is cached in the same field the blink timer toggles, so both act on the same text.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and the no_track
     * checks see the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Stops the timer and makes the time text visible again, because the timer may have stopped in
     * its hidden phase. Nothing happens before the time view has been looked up.
     */
    private void stopBlinking() {
        if (autoHideTimer != null && currentTimeView != null) {
            autoHideTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Fills the dialog fields from an item and optional stream info; info counts as absent when it
     * is null or the very ShoutcastInfo.empty() instance. With info, a non-empty song title goes
     * under the item title after two line separators. A five-part block then gives the status (any
     * non-zero status is online), current and unique listeners, peak, maximum and bitrate. Artist,
     * album and year are set empty, so their rows stay hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Zeroes the bar and the time text, looking the bar up again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (autoHideTimer != null)
            autoHideTimer.start();
    }

    // Hands the loaded playlist to the service, keeping the track the service is on
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Without a service playlist, the loaded one is handed over as is. If the service holds a
        // different object that does not match the loaded playlist, nothing is handed over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                if (!currentPlaylist.isIdentical(playlist)) {
                    if (!currentPlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    // The service's index is kept only if the item there is the service's current
                    // item. Otherwise that current item is searched for in the loaded playlist,
                    // first by item and then by uri. For example, if index 4 no longer holds the
                    // current track and indexOf finds it at 7, the loaded playlist moves to 7.
                    int currentTrackIndex = currentPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            currentTrackIndex = loadedPlaylist.indexOf(track);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = loadedPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The loaded playlist takes the service's player state, so its rows show the same
                // playing or paused state.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaybackMode());
        updateRepeatIndicator(getRepeatMode());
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

    /**
     * Left empty, so leaving the screen with Home runs no extra step here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. It installs a loaded or expanded playlist, falls
     * back to expansion when loading fails, and closes the progress view on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // update is decided before the local playlist is replaced. It is true only when
                // the service exists and either has no playlist or has one that matches this
                // screen's previous playlist.
                boolean update = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    update = false;
                }

                // The stored modes override whatever modes the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // The manager hands over its result through its static field, not through the
                // intent.
                Playlist loadedPlaylist = Audio455684_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // After syncing, the playlist goes to the adapter, the indicators are
                    // refreshed and the file is saved again with the stored modes. A service that
                    // played the old matching playlist then receives the new one.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();

                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            // A playlist that could not be loaded is rebuilt from the resource arrays.
            if ("com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps run as for a loaded playlist, except that no save follows,
                // because expandPlaylist asked the manager to save after expanding. The progress
                // view closes in either case.
                boolean update = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    update = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist loadedPlaylist = Audio455684_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                collapseRefreshAction();
                return;
            }

            // Only ERROR broadcasts reach the status check; PLAYLIST_SAVED needs no action. Of the
            // statuses, only an expansion error closes the progress view. valueOf throws if the
            // status text is not a PlaylistStatus name.
            if (!"com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

                        case ERROR_EXPANDING:
                            collapseRefreshAction();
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

    /**
     * Mirrors the audio service's broadcasts in the control bar; every broadcast is ignored unless
     * the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.valmelia.lagu.natal.sekolahminggu.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.STATE");

                // The state arrives as a PlayerState name; valueOf throws for an unknown or
                // missing name.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    // Preparing shows the new title and the pause button and zeroes the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the progress and shows play. A real title is blanked, while
                    // the no_track text is left in place.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing does a full refresh, which also starts the progress updater.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    // Paused shows play and starts the time text blinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change so their playing marks follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.valmelia.lagu.natal.sekolahminggu.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is absent.
                    int position = intent.getIntExtra("com.valmelia.lagu.natal.sekolahminggu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.valmelia.lagu.natal.sekolahminggu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text is blanked instead while
                // the service is stopped and a real title is showing.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            // Only ERROR reaches this block, and its message replaces the title; TRACK_CHANGED is
            // not acted on here.
            if (!"com.valmelia.lagu.natal.sekolahminggu.broadcast.TRACK_CHANGED".equals(action)
                    && "com.valmelia.lagu.natal.sekolahminggu.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cache settings and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set by cacheConnection before execute; every step reads the activity's fields through
         * it.
         */
        Audio455684 activity;

        /**
         * Redraws the rows on the main thread only when the pass changed a record and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks the playlist on a background thread and returns whether any record changed. With
         * the audio service known, it also marks the current track's play state and starts queued
         * downloads; without it, only the downloaded flags are checked. The loop stops early once
         * the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean allowCaching = CacheSettings.isStorageAvailable();
                boolean allowDownloading = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another playlist, currentTrack is AudioItem.empty(), and each item is
                    // compared against it.
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentSong = item.isSame(currentTrack);

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded loses the flag when storage is
                                // unavailable or its file is gone. A record in the DOWNLOADED
                                // state without the flag gains it if the file exists and drops to
                                // NONE otherwise. For example, a downloaded record whose file was
                                // deleted gets setCached(uri, false), and changed becomes true.
                                if (cacheItem.downloaded) {
                                    if (!(allowCaching && activity.isCachedFileAvailable(uri))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && activity.isCachedFileAvailable(uri)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued items start downloading when auto-download is on and the
                                // item is cacheable and not live. A PLAYING or STREAMING record
                                // for a track that is not the service's current one goes to
                                // STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (allowDownloading && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !currentSong)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while it is paused. When neither applies, continue skips
                            // the track and leaves changed as it was.
                            if (isCurrentPlaylist && currentSong) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flag is reconciled; continue skips
                    // records that need no change, so they do not set changed.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (allowCaching && activity.isCachedFileAvailable(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCaching && activity.isCachedFileAvailable(uri)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
