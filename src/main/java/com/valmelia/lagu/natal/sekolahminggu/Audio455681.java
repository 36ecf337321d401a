/*
 * Runs a playlist screen whose playback is handled by a bound AudioService and whose download
 * state is handled by a bound AudioCacheService, with transport controls above a RecyclerView of
 * tracks. onCreate either builds the playlist straight from resource arrays or asks
 * Audio455681_PlaylistManager to load a saved JSON file; that result comes back as a local
 * broadcast handled by PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop saves the playlist, then unbinds and unregisters everything onStart set
 * up. Player changes arrive through AudioServiceReceiver broadcasts and a one-second poll, while
 * row context menu actions carry the track index as item id and the action as group id. Setting a
 * track as ringtone, notification or alarm runs a chain of write-settings and storage permission
 * steps, and pendingRequestCode and pendingTrackIndex carry the target through that chain.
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

/**
 * Listens to its own transport buttons and to PlaylistAdapter, which calls onItemClick when a row
 * is tapped and onCreateRowContextMenu when a row menu is built; both callbacks receive the row
 * index into playlist.
 */
public class Audio455681 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.PlaylistMenuListener {

    private static boolean sDefault = true;

    /**
     * Group ids for the row context menu. onCreateRowContextMenu adds every item with one of these
     * as group id and the track index as item id, and onContextItemSelected switches on the group
     * id, so every value here and in the block below must differ from the others.
     */
    private final static int CONTEXT_MENU_RINGTONE          = 1;
    private final static int CONTEXT_MENU_NOTIFICATION      = 2;
    private final static int CONTEXT_MENU_ALARM             = 3;
    private final static int CONTEXT_MENU_SHARE             = 4;
    private final static int CONTEXT_MENU_TRACK_INFO        = 6;

    /**
     * Second block of group ids for playback and cache actions; these share one switch with the
     * sound and share ids above, so they start at 11 to stay clear of them.
     */
    private final static int CONTEXT_MENU_PLAY             = 11;
    private final static int CONTEXT_MENU_DOWNLOAD         = 12;
    private final static int CONTEXT_MENU_CANCEL           = 13;
    private final static int CONTEXT_MENU_PLAY_FROM_START  = 14;
    private final static int CONTEXT_MENU_PLAY_AT_SAVED_POSITION = 15;
    private final static int CONTEXT_MENU_PAUSE            = 16;
    private final static int CONTEXT_MENU_STOP             = 17;
    private final static int CONTEXT_MENU_RESET            = 18;
    private final static int CONTEXT_MENU_CLEAR_CACHE      = 19;

    /**
     * -1 means not yet resolved; onCreate fills it from ResourceIdHelper, and both share paths
     * fall back to the name it resolves to when a track yields no text.
     */
    int appNameId = -1;

    /**
     * Static, so every instance of this screen asks the same resolver; isParentReachable passes it
     * the "material" key.
     */
    private static AndromoActivity.ParentResolver andromoHelper = new AndromoActivity.ParentResolver();

    /**
     * Player type sent as the PLAYER_TYPE extra on the initial bind, the play button and the
     * download-then-play intent; this is the only player type the screen sends.
     */
    private final static int PLAYER_STREAM = 0;

    /**
     * Runtime storage permission request codes. requestStorageThenSetSound and
     * onRequestPermissionsResult each map 1, 2 and 3 to a RingtoneManager sound type, so both
     * switches must change together.
     */
    private final static int PERMISSION_REQUEST_SET_RINGTONE      = 1;
    private final static int PERMISSION_REQUEST_SET_NOTIFICATION  = 2;
    private final static int PERMISSION_REQUEST_SET_ALARM         = 3;
    /**
     * Request code for the system write-settings screen; it differs from 1 to 3 so
     * onActivityResult can tell that screen's return apart.
     */
    private final static int SETTINGS_REQUEST_WRITE_SETTINGS      = 50;
    /**
     * pendingRequestCode and pendingTrackIndex hold one sound request while it waits on dialogs,
     * the permission prompt or the settings screen; -1 in either means nothing is waiting, and
     * every branch that ends the request sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * showDialog ids: DIALOG_GETTING_INFO is an indeterminate spinner shown while metadata loads,
     * and showTrackInfo removes it and shows DIALOG_TRACK_INFO in its place.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_INFO = 3;

    /**
     * Replaced in onStart from PodcastPreferences each time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the one already
     * showing instead of queueing a second toast.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both colors are overwritten by applyThemeColors in onCreate and again when the toolbar
     * swatch arrives; accent tints active controls and secondary tints the shuffle and repeat
     * indicators when off.
     */
    private int accentColor   = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceStartRequested is set when a bind is issued and serviceBound when the connection
     * callback runs. onStop unbinds when either is set, so a bind still waiting for its callback
     * is released too.
     */
    private boolean serviceStartRequested = false;
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * Taken from the binder in audioServiceConnection and null until then, so almost every action
     * tests it first; onServiceDisconnected clears only serviceBound, not this reference.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is created and registered in onStart only when null, and unregistered and
     * nulled in onStop, so a receiver is never registered twice on broadcastManager.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blinker tick; true means the next tick makes the current time view visible
     * again.
     */
    private boolean blinkState = false;

    /**
     * View references found lazily on first use; onStop nulls titleView and seekBar so the next
     * updatePlaybackUi and setTrackTitle look them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Main-thread Handler; metadata callbacks post their dialog changes through it so showDialog
     * and removeDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Started afresh each time the cache service connects and cancelled in onStop before the cache
     * service is unbound, because the task reads audioCacheService.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistSaveTask cacheMonitor;

    private int displayRotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, read only on a fresh start. -1 means
     * none; it is reset to -1 once it has been acted on so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * The list the adapter shows. It can be swapped for the service's own playlist in
     * onServiceConnected or for a loaded or expanded list in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * When true, track 0 is played once both the playlist and the service are available; onCreate
     * resets it to false on every creation.
     */
    private boolean pendingPlayFirst;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu kept its refresh item; startRefreshSpinner and
     * stopRefreshSpinner expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it finds this set, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * is expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Track info dialog content lives in these fields rather than in the dialog, so
     * onSaveInstanceState can store it and prepareTrackInfoDialog can fill a recreated dialog from
     * it.
     */
    boolean showingTrackInfo;
    AudioItem pendingAudioItem;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The running metadata lookup; onDestroy and the progress dialog's cancel listener cancel it,
     * and clearPendingInfo drops it once info is ready.
     */
    MetadataTask metadataTask;
    /**
     * A live item whose uri equals this value skips the metadata fetch in isNewMetadataUrl;
     * volatile makes a write from any thread visible to the main thread that reads it.
     */
    volatile String lastBad7HtmlUrl;

    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track text to decide when a real title may replace or clear the title line.
     */
    private String statusText;

    /**
     * Asks the shared resolver whether the parent screen can be reached, passing the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isReachable(this, "material");
    }

    /**
     * The parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio455681_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores dialog and spinner state, then picks one of three playlist
     * paths: the manager is already busy, the playlist is expandable and is loaded from file, or a
     * fixed playlist is built at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers all receivers through it and onStop unregisters
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean gettingInfo = false;

        setToolbarTitle(R.string.Audio455681_activity_title);

        // With View.NO_ID as inflated id, the inflated root keeps the id it has in the
        // music_controls layout instead of taking the stub's id.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached fields; they are looked up only when still null,
        // and updatePlayPauseButtons uses the same lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout is expected to contain the recycler; later code calls getAdapter on it
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = ResourceIdHelper.getNameId(this);
        }

        // Keys read here match those written in onSaveInstanceState, so renaming one requires
        // renaming the other.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7HtmlUrl = savedInstanceState.getString("LastBad7Html");

            // A stored pendingAudioItem means a metadata lookup was running when the activity went
            // away; gettingInfo then sets the playlist file age limit to 0 below.
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                gettingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Putting the saved title back right away keeps the title line from flashing the
            // no_track text before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so a recreated activity does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingPlayFirst = false;

        // While the manager is loading or expanding, that job will broadcast its result, so this
        // screen only decides expandability and spinner state instead of starting another load.
        if (!Audio455681_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio455681_track_types,
                            R.array.Audio455681_track_files);

            // An expandable playlist always shows the refresh item and is loaded from its JSON
            // file; the file's age limit is passed to the manager.
            if (playlistExpandable) {
                needRefreshAction = true;
                // The limit is one day. It is 0 when a track info dialog was showing or being
                // fetched before the activity was recreated.
                long maxAgeMillis  =
                        (showingTrackInfo || gettingInfo)
                                ? 0
                                : DateUtils.DAY_IN_MILLIS;
                loadPlaylistFile(maxAgeMillis);
            } else {
                // A fixed playlist is built synchronously from the files, titles, descriptions and
                // types arrays in the given asset folder; no manager broadcast follows on this
                // path.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio455681/playlist_882550_245788_455681";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Audio455681_track_files,
                        R.array.Audio455681_track_titles,
                        R.array.Audio455681_track_descriptions,
                        R.array.Audio455681_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The id is the class name, the same id expandPlaylist gives its builder, so a
                // built and an expanded list of this screen carry one id.
                trackBuilder.id = getClass().getName();

                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation playlistExpandable and needRefreshAction were restored from the
            // bundle, so they are recomputed only for a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio455681_track_types,
                                R.array.Audio455681_track_files);
                needRefreshAction = playlistExpandable;
            }
            // startRefreshSpinner defers the spinner through startProgressWhenReady because the
            // options menu does not exist yet at this point.
            if (Audio455681_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its colors from the toolbar theme; onToolbarSwatchReady
        // calls it again once a swatch is ready.
        applyThemeColors(-1);
    }

    // -1 takes the colors from the toolbar theme.
    private void applyThemeColors(int primaryColor) {
        // accentColor comes from the argument or, for -1, from the toolbar theme's text color; if
        // the theme attribute resolves to 0, the previous accentColor stays.
        if (primaryColor == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, attr));
            }
        } else {
            accentColor = primaryColor;
        }
        // secondaryColor starts equal to accentColor so it has a value when the theme cannot be
        // resolved; the indicator icons switch between these two colors to show on and off.
        secondaryColor = accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, theme), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(accentColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * primaryColor, unless -1, becomes the controls background; dividerColor is passed on as the
     * accent, where -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int dividerColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(dividerColor);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player service once, starts and binds the cache service, registers the three
     * receivers and then shows the current playback state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The flag is set before bindService so that onStop unbinds even if the connection
        // callback has not run yet.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent intent = new Intent("com.valmelia.lagu.natal.sekolahminggu.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYER_TYPE", PLAYER_STREAM);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after onStop unbinds;
        // onStop always unbinds this connection.
        Intent cacheIntent = new Intent("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.START", null, this,
                AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each filter lists every action its receiver tests, with CATEGORY_DEFAULT added to match
        // the broadcasts.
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
            IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.sekolahminggu.Audio455681.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455681.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455681.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Before the service connects this shows the idle state: no track, 0:00 times and a
        // disabled seek bar.
        updatePlaybackUi();
    }

    /**
     * For an expandable playlist, returning to the screen refreshes the ad and reloads by the
     * manager's status: EXPANDED expands again, SAVED reloads the file; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio455681_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 1000 * 60 * 60 * 24 * 1 = 86,400,000 ms, the same one-day limit as
                // DateUtils.DAY_IN_MILLIS in onCreate.
                loadPlaylistFile(1000 /* seconds */ * 60 /* minutes */ * 60 /* hours */ * 24 /* days */ * 1);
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

    /**
     * Every pause stores the list scroll position and the playlist's player state and index
     * through savePlaybackState.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases what onStart set up: saves the playlist, cancels the cache sync, unbinds both
     * services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding, so a running manager job
        // is not overlapped by another save.
        if (playlistExpandable &&
                !Audio455681_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // The sync task reads activity.audioCacheService, so it is cancelled before that field is
        // nulled below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // onStart binds the cache connection every time, so it is unbound every time here.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        audioCacheService = null;

        // Unbind only when a bind was issued; otherwise unbindService would be called for a
        // connection that was never bound.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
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

        // Dropping these references makes the next updatePlaybackUi and setTrackTitle find the
        // views again; a null titleView also lets the service's title replace statusText.
        titleView = null;

        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Cancels a running metadata lookup so its callback cannot show a dialog after destruction,
     * then drops the item and service references.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Flags that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, title and spinner state that onCreate reads back; every key here must
     * match the key read there.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored only while a lookup is pending; its presence on restore sets gettingInfo in
        // onCreate.
        if (pendingAudioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7HtmlUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so a recreated track info dialog
        // scrolls back to where the user was.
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets the manager's current playlist to one built here with only folder, source, modes and
     * id, then sends EXPAND with the resource array ids and file name. The manager answers with
     * PLAYLIST_EXPANDED or ERROR, and both paths stop the spinner started here.
     */
    private void expandPlaylist() {
        // The application context keeps the intent independent of this activity instance.
        Intent expandIntent =
                new Intent("com.valmelia.lagu.natal.sekolahminggu.Audio455681.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(),
                        Audio455681_PlaylistManager.class);

        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.folder = "Audio455681/playlist_882550_245788_455681";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio455681_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio455681_track_files);
        expandIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio455681_track_titles);
        expandIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio455681_track_descriptions);
        expandIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio455681_track_types);
        expandIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME",
                "Audio455681_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to also write the expanded list to
        // Audio455681_playlist.json.
        expandIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first call and otherwise swaps its playlist, restores the saved
     * scroll row, then may start playback for autoPlayTrack or pendingPlayFirst.
     */
    private void refreshPlaylistAdapter() {
        // Called before the recycler exists, there is nothing to update; the next call after
        // onCreate does the work.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio455681));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex was stored by savePlaybackState in the activity's own preferences; with
        // nothing stored the list scrolls to row 0.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both the playlist and the service; if the service is not yet connected,
        // onServiceConnected performs the same autoplay later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean correctPlaylist = playlist.matches(audioService.getPlaylist());

                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist; a service paused on this same playlist is
                // left alone to resume.
                if (audioService.isStopped() ||
                        audioService.isPaused()
                                && !correctPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared whether or not the track was played, so autoplay is tried only once.
                autoPlayTrack = -1;
            } else
            if (pendingPlayFirst) {
                boolean correctPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused()
                                && !correctPlaylist) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending, the method returns here and leaves pendingPlayFirst as it
                // is.
                return;
            }
            pendingPlayFirst = false;
        }
    }

    /**
     * Ignores a negative index, then plays the tapped row from the beginning through playTrackAt.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects index in the local playlist, then, when the adapter has that row and the service is
     * connected, gives the service this playlist with start position 0 and auto-resume off and
     * sends the play action with TRACK_INDEX.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TRACK_INDEX", index);

            startService(intent);
            // With titleView null, the next updatePlaybackUi replaces the title with the service's
            // now-playing text for the new track.
            titleView = null;
            // If the service is not bound yet, the same intent is bound too; otherwise the
            // controls are refreshed at once.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A named preferences file for shuffle and repeat modes, separate from getPreferences, which
     * holds the list position and player state.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.valmelia.lagu.natal.sekolahminggu.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, stores the
     * mode name under REPEAT_MODE and shows toastValue when non-empty; menu items pass null, so
     * only the indicator button toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastValue) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the repeat indicator.
        updateRepeatIcon(mode);

        // Save repeat mode in shared preferences.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so getRepeatMode called right after reads the new
                // value.
                editor.commit();
            }
        }

        if (toastValue != null &&
                toastValue.length() > 0) showToast(toastValue);
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling each for
     * SHUFFLE, then updates the indicator and stores the mode under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastValue) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.isSameAs(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // Update the shuffle indicator.
        updateShuffleIcon(mode);

        // Save playlist mode in shared preferences.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastValue != null &&
                toastValue.length() > 0) showToast(toastValue);
    }

    /**
     * Reads the stored name with OFF as default, so with nothing stored "OFF" gives
     * RepeatMode.OFF; valueOf throws on a name that is not a constant. The fallback chain below
     * runs only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode persisted = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            persisted = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        if (persisted == null) {
            if (playlist != null) {
                persisted = playlist.repeatMode;
            } else if (audioService != null) {
                persisted = audioService.getRepeatMode();
            } else {
                persisted = Playlist.RepeatMode.OFF;
            }
        }

        return persisted;
    }

    /**
     * Same as getRepeatMode for the shuffle mode: the name under PLAYLIST_MODE, SEQUENTIAL by
     * default, with the fallback chain used only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode persisted = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            persisted =
                    Playlist.ShuffleMode.valueOf(
                            prefs.getString("PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (persisted == null) {
            if (playlist != null) {
                persisted = playlist.shuffleMode;
            } else if (audioService != null) {
                persisted = audioService.getShuffleMode();
            } else {
                persisted = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return persisted;
    }

    /**
     * Stores the first fully visible row, with -1 (no fully visible row) turned into 0, plus the
     * playlist's player state and current index; refreshPlaylistAdapter later scrolls back to
     * listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Keeps share in the action bar when enabled, and keeps refresh only when needRefreshAction is
     * set, starting its spinner if a request was deferred.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // startRefreshSpinner set this flag when refreshMenuItem was still null; now that the
            // item exists the spinner can be shown.
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items that match the stored modes each time the menu opens, so they stay in
     * step with changes made by the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSetting = menu.findItem(R.id.shuffle_mode);
        if (shuffleSetting != null) {
            SubMenu subMenu = shuffleSetting.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL marks the "on" item.
                int selectedModeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedMode = subMenu.findItem(selectedModeId);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }

        MenuItem repeatSetting = menu.findItem(R.id.repeat_mode);
        if (repeatSetting != null) {
            SubMenu subMenu = repeatSetting.getSubMenu();
            if (subMenu != null) {
                // Starts at the off item, which stays checked if the mode matches no case.
                int selectedModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        selectedModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedMode = subMenu.findItem(selectedModeId);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true. The shuffle items leave handled false so the base class also
     * sees them, and the repeat items return false when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Saving the scroll row first lets the list return to the same place after the
                // expanded playlist replaces it.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Always toasts no_current_track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            // Builds share text from the service's now-playing text plus the current item's
            // shareable uri; without a loaded track it describes the local current item, and an
            // empty result falls back to the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track text is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                // An empty text falls back to naming the source that appNameId resolves to.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ResourceIdHelper.getName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                handled = true;
                break;
            }
        }
        if (handled) return handled;
        else return super.onOptionsItemSelected(item);
    }

    /**
     * True when the service is connected and its playlist matches the local one; controls use it
     * to decide whether to command the service or only move the local selection. The player state
     * is not checked, so a stopped service with a matching list also counts.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds a row menu in which every item carries the row index as item id and its action as
     * group id. The header shows the track title when the row has an item; the ringtone item also
     * needs telephony.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            // Groups 11-19 go on the rows their handlers act on: download, cancel and delete only on a
            // cacheable, non-live item by its cache state, pause and stop only on the row being played.
            if (item != null) {
                // Paused still counts as playing here, so a paused current row also offers pause
                // and stop.
                boolean playingRow = isServicePlayingPlaylist() && !audioService.isStopped() && playlist.isCurrentIndex(index);
                boolean cacheable = item.isCacheable() && !item.type.isLiveStream();
                // Without a bound cache service, CacheItem.empty() gives the state checks below an
                // object to read.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
                // The three branches exclude each other: a queued or downloading item offers
                // cancel, a downloaded item offers delete, and any other cacheable item offers
                // download-and-play and download.
                if (cacheable && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(CONTEXT_MENU_CANCEL, index, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheable && cacheItem.downloaded) {
                    menu.add(CONTEXT_MENU_CLEAR_CACHE, index, 0, R.string.audio_context_menu_delete_cached);
                } else if (cacheable) {
                    menu.add(CONTEXT_MENU_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                }
                // Play-from-start is offered on every row that has an item.
                menu.add(CONTEXT_MENU_PLAY_FROM_START, index, 0, R.string.audio_context_menu_play_from_start);
                if (cacheable && audioCacheService != null) {
                    menu.add(CONTEXT_MENU_PLAY_AT_SAVED_POSITION, index, 0, R.string.audio_context_menu_play_at_position);
                }
                if (playingRow) {
                    menu.add(CONTEXT_MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    menu.add(CONTEXT_MENU_STOP, index, 0, R.string.audio_context_menu_stop);
                }
                // Restart applies to the playing row, which it seeks to 0, or to any cacheable row
                // whose saved progress the cache service can reset.
                if (playingRow || (cacheable && audioCacheService != null)) {
                    menu.add(CONTEXT_MENU_RESET, index, 0, R.string.audio_context_menu_restart);
                }
            }
        }
    }

    /**
     * Reads the index from the item id and dispatches on the group id; unknown groups and an id of
     * -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // Context menu items carry the track index as item id and the action as group id, as
        // onCreateRowContextMenu adds them. An id of -1 is not one of ours.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Records the item and shows the progress dialog; onPrepareDialog then starts the
            // metadata lookup for pendingAudioItem.
            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                handled = true;
                break;
            }
            // With write-settings access the chain goes straight to the storage step; otherwise
            // the system settings screen is opened first and onActivityResult continues the chain.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStorageThenSetSound(PERMISSION_REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_SET_RINGTONE, index);
                    }
                }
                handled = true;
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStorageThenSetSound(PERMISSION_REQUEST_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_SET_NOTIFICATION, index);
                    }
                }
                handled = true;
                break;
            case CONTEXT_MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStorageThenSetSound(PERMISSION_REQUEST_SET_ALARM, index);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_SET_ALARM, index);
                    }
                }
                handled = true;
                break;
            // Shares describeItem's text for the row, or the app name when the item yields no
            // text; a missing item or playlist only toasts.
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ResourceIdHelper.getName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;
            // Builds a pending play intent for AudioService with index, player type, playlist id,
            // manager action prefix, title and a pending load intent for the playlist file, then
            // asks the cache service to download the track and fire that intent afterward.
            case CONTEXT_MENU_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        // PendingIntents that differ only in extras count as equal, so each one
                        // gets its own request code from IdGenerator.next(). Without that, a
                        // later intent would replace an earlier one.
                        int intentRequestCode = IdGenerator.next();

                        // The title is added only when non-empty.
                        String title = audioItem.title;

                        Intent intent = new Intent("com.valmelia.lagu.natal.sekolahminggu.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TRACK_INDEX", index);
                        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYER_TYPE", PLAYER_STREAM);

                        if (playlist != null) {
                            intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio455681_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TITLE", title);
                        }

                        // The load intent is wrapped in its own PendingIntent with a fresh
                        // IdGenerator code, for the same reason given above for the play intent.
                        Intent loadIntent =
                                Audio455681_PlaylistManager.createLoadIntent(this, "Audio455681_playlist.json");
                        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingServiceIntent =
                                PendingIntent.getService(this, intentRequestCode, intent, 0);

                        // A bound cache service receives the pending intent directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true carries it to the service.
                        if (pendingServiceIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                        false, true,
                                        pendingServiceIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY_INTENT",
                                        pendingServiceIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;
            // Download only: AUTOPLAY is false, so nothing plays when the file arrives.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            // Cancelling needs the bound cache service; when it is not bound, nothing happens.
            case CONTEXT_MENU_CANCEL:
                if (playlist != null &&
                        audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;
            // Starts the row from the beginning through playTrackAt, which sets startPosition to
            // 0.
            case CONTEXT_MENU_PLAY_FROM_START:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case CONTEXT_MENU_PLAY_AT_SAVED_POSITION:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Pause acts only when this row is current in the service's matching playlist, so a
            // stale menu on another row does nothing.
            case CONTEXT_MENU_PAUSE: {
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }

                handled = true;
                break;
            }
            case CONTEXT_MENU_STOP: {
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

                handled = true;
                break;
            }
            // On the current row the service seeks to 0 and the saved progress is cleared; on
            // other rows only the saved progress is cleared, which needs the cache service. The
            // adapter is then redrawn to show the change.
            case CONTEXT_MENU_RESET: {
                if (audioService != null &&
                        playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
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
                handled = true;
                break;
            }
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case CONTEXT_MENU_CLEAR_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return handled;

    }

    /**
     * Records the request, then either asks for storage permission (after a rationale dialog when
     * the system suggests one) or, with permission held, sets the sound at once and clears the
     * pending fields.
     */
    private void requestStorageThenSetSound(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode doubles as the permission request
                                        // code, so onRequestPermissionsResult can map it to a
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio455681.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // The pending fields stay set so the dialog buttons or the permission result can
                // finish the request.
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to the RingtoneManager types 1, 2 and 4. Alarm is 4, not 3.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                setSoundFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                setSoundFromTrack(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener that switches on which button was pressed; the cancel
     * listener covers dismissal by back or outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A grant sets the sound for pendingTrackIndex; a denial or an empty result array sets
     * nothing. The pending fields are cleared on every path, including unknown codes passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Records the request, then asks whether to open the system write-settings screen for this
     * package; a positive answer leaves the pending fields for onActivityResult, and every other
     * answer clears them.
     */
    private void requestWriteSettingsThenSet(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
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
                                intent.setData(Uri.parse("package:com.valmelia.lagu.natal.sekolahminggu"));
                                Audio455681.this.startActivityForResult(intent, SETTINGS_REQUEST_WRITE_SETTINGS);
                                return;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called when metadata is ready, so the cancel listener and onSaveInstanceState no longer see
     * a pending lookup.
     */
    void clearPendingInfo() {
        metadataTask = null;
        pendingAudioItem = null;
    }

    /**
     * Resets the saved scroll offset, so a newly shown info dialog opens at the top.
     */
    void updateInfoLayout() {
        trackInfoScrollY = 0;
    }

    /**
     * Called from metadata callbacks. The work is posted to the handler so dialog changes run on
     * the main thread, in order: drop the spinner, fill the fields, reset scroll, mark showing,
     * show the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        clearPendingInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    setTrackInfo(item, info);
                    updateInfoLayout();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * A null uri counts as not new, so such a live item shows empty info without a fetch.
     */
    private boolean isNewMetadataUrl(String url) {
        return url != null && !url.equals(lastBad7HtmlUrl);
    }

    /**
     * The info view is kept in trackInfoView for prepareTrackInfoDialog and onSaveInstanceState;
     * OK and cancel clear showingTrackInfo so a recreated activity does not reopen the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the lookup and drops the dialog; when no task is
                // running, cancelling changes nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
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

    /**
     * Every showDialog call passes through here, so showing DIALOG_GETTING_INFO starts a lookup
     * and showing DIALOG_TRACK_INFO refills the fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        prepareTrackInfoDialog(id);
    }

    /**
     * Refills the info dialog from the fields, for when they change while the dialog is already
     * showing.
     */
    void updateInfoViews() {
        prepareTrackInfoDialog(DIALOG_TRACK_INFO);
    }

    /**
     * For the info dialog, artist, album, year, stream info and description are each shown only
     * when non-empty. For the progress dialog, it starts a metadata task chosen by the pending
     * item's type.
     */
    private void prepareTrackInfoDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows track_has_no_title rather than a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The scroll restore is scheduled only when a description is shown, since
                        // only then is the scroll view expected to have content to scroll.
                        return;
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
                return;
            }
        } else if (id == DIALOG_GETTING_INFO) {
            // Read into a final local so the anonymous callbacks below use this item even if the
            // field changes.
            final AudioItem audioItem = this.pendingAudioItem;
            if (audioItem != null) {
                // Live tracks are queried as Shoutcast streams, but only when the uri differs from
                // lastBad7HtmlUrl. Otherwise empty info is shown at once.
                if (audioItem.type.isLiveStream()) {
                    if (isNewMetadataUrl(audioItem.uri)) {
                        this.pendingAudioItem = audioItem;
                        MetadataFetchTask.TrackLoadCallback streamListener = new Audio455681_StreamInfoCallback(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(streamListener);
                        metadataTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingAudioItem = audioItem;
                MetadataListener listener = new Audio455681_TrackMetadataListener(this, audioItem);
                // Asset items are opened from the assets under the playlist folder: folder
                // "Audio455681/playlist_882550_245788_455681" with uri "a.mp3" opens
                // "Audio455681/playlist_882550_245788_455681/a.mp3", while a null or empty folder
                // uses the uri alone.
                if (audioItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    metadataTask = task;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Audio455681_TitleInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are read by CacheFileTask from their uri.
                CacheFileTask task = new CacheFileTask(listener);
                metadataTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, as after a restore without one,
            // Audio455681_TrackInfoErrorRunnable is posted.
            if (handler != null) {
                handler.post(new Audio455681_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * On return from the settings screen the chain resumes with the storage step only if access
     * was granted and both pending fields are set; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Used both to hide the ringtone row item and to refuse TYPE_RINGTONE in setSoundFromTrack.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony being present. PHONE_TYPE_NONE, a device
        // without a voice radio, hides the ringtone item and blocks TYPE_RINGTONE.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // soundType: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
    private void setSoundFromTrack(int index, int soundType) {
        // Any storage state other than MEDIA_MOUNTED only shows a toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Checks run in order: mounted storage, a playlist, a valid index, not a live stream,
            // then telephony for ringtones; each failure toasts and returns. On success
            // SetRingtoneService receives the item, folder and sound type, and its RINGTONE_SET or
            // ERROR broadcast goes to SetRingtoneReceiver.
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int soundType) {
        // Ringtone, notification and alarm types have names. Any other value throws
        // IllegalArgumentException, so new sound types must be added here as well.
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * A non-empty result is wrapped in listening_to. For example, title "Song" with artist "Band"
     * gives "Song (Band)", and adding album "LP" gives "Song (LP, Band)".
     */
    private String describeItem(AudioItem item) {
        // Only year gives "Song (1999)" and artist with year gives "Song (Band, 1999)". A
        // shareable uri is appended after a space. With no title the uri alone is used, and an
        // item with neither gives "".
        String msg = "";
        if (item != null &&
                item.title != null &&
                item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            String trackInfo = item.title;
            if (hasAlbum || hasArtist || hasYear) {
                trackInfo += " (";
                if (hasAlbum) {
                    trackInfo += album;
                    if (hasArtist) {
                        trackInfo += ", " + artist;
                    }
                    if (hasYear) {
                        trackInfo += ", " + year;
                    }
                } else if (hasArtist) {
                    trackInfo += artist;
                    if (hasYear) {
                        trackInfo += ", " + year;
                    }
                } else if (hasYear) {
                    trackInfo += year;
                }
                trackInfo += ")";
            }

            msg = trackInfo;

            if (item.hasShareableUri()) {
                if (msg.length() > 0) {
                    msg += " ";
                }
                msg += item.uri;
            }
        } else if (item != null &&
                item.uri != null &&
                item.uri.length() > 0) {
            msg = item.uri;
        }
        // An empty description stays "" so callers can detect it and fall back to the app name.
        return msg.length() == 0 ? "" : getString(R.string.listening_to, msg);
    }

    /**
     * Play sends the service the local current index, or 0 without a playlist. Prev and next
     * command the service when it holds this playlist; otherwise they only move the local
     * selection and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYER_TYPE", PLAYER_STREAM);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE using the stored mode, with a toast naming
            // the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to
            // OFF, with a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, so a menu built later does not start a spinner that was
     * already stopped.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * When the service is missing or on another playlist it shows the idle state. Otherwise it
     * sets the seek range to the duration, shows position and times, sets the title if needed,
     * starts the one-second poll while playing and installs the seek listener.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isServicePlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");

            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        } else {
            seekBar.setEnabled(true);
            boolean trackLoaded = false;
            if (audioService.isTrackLoaded()) {
                trackLoaded = true;
                seekBar.setMax(audioService.getDuration());
            } else {
                trackLoaded = false;
                seekBar.setProgress(0);
            }

            if (trackLoaded) {
                // The service's title replaces the shown one only when the view was dropped,
                // nothing is shown, or the no_track text is shown, so an error or stream text set
                // by the receiver survives.
                if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no position yet, shown as 0 and 0:00.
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

                if (audioService.isPlaying()) {
                    // Removing before posting keeps a single poll chain however often this method
                    // runs.
                    seekBar.removeCallbacks(progressRunnable);
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }

            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar,
                                                            int progress, boolean fromUser) {
                            // Only user drags seek the service; programmatic setProgress calls
                            // from the poll and the receiver have fromUser false and cause no
                            // seek.
                            if (fromUser && audioService != null) {
                                if (isServicePlayingPlaylist()) {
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
        }
    }

    /**
     * Updates the seek bar and time once and reposts itself every 1000 ms while playing; the chain
     * ends when playback stops or when onStop drops seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Asks the manager to load Audio455681_playlist.json if it is no older than maxAgeMillis. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.valmelia.lagu.natal.sekolahminggu.Audio455681.PlaylistManager.action.LOAD",
                null, this, Audio455681_PlaylistManager.class);
        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME",
                "Audio455681_playlist.json");
        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static current playlist before SAVE is
     * sent, since the intent carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.valmelia.lagu.natal.sekolahminggu.Audio455681.PlaylistManager.action.SAVE",
                null, this, Audio455681_PlaylistManager.class);
        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME",
                "Audio455681_playlist.json");

        Audio455681_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Shows pause while playing and play otherwise; playing is forced to false unless the service
     * holds this playlist, so another list's playback never shows pause here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isServicePlayingPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * SHUFFLE tints the icon with the accent color; SEQUENTIAL and any other mode reset the
     * drawable and use the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton iconButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iconButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    iconButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    iconButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iconButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with the accent
     * color and OFF with the secondary color, the same on and off pairing as the shuffle icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iconButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconButton != null) {
            switch (mode) {
                case OFF:
                    iconButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iconButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iconButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color =
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    iconButton.setColorFilter(color);
                    iconButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iconButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the single reused toast gets the new text and
     * is shown again.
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

    /**
     * Lazily finds the total time view; a missing view is silently skipped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so saved state and the no_track
     * comparisons stay correct.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Toggles the current time view on each tick while playback is paused.
    private AutoHideTimer blinker = new AutoHideTimer(new Runnable() {
        // Each tick shows the time view if it was hidden and hides it if shown; nothing happens
        // until currentTimeView has been found.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Stops blinking and leaves the time visible; it does nothing until currentTimeView has been
     * found.
     */
    private void resetTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00, used when the service reports Stopped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Redraws both indicators from the stored modes, after the service connects or a new playlist
     * arrives.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * With real ShoutcastInfo the title becomes the item title, a blank line and the song title,
     * for example "Radio", blank line, "Hit"; the stream text lists online or offline (status
     * non-zero is online), current and unique listeners, peak, max and bitrate. Artist, album and
     * year are always cleared and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service list is not identical to the current one and does not match newPlaylist,
        // the method returns and the service keeps its own list. Otherwise the service's current
        // item is selected in newPlaylist, the player state is copied, and newPlaylist is handed
        // to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only if it is not -1 and its item equals the
                    // service's current item; otherwise the item is searched in newPlaylist by
                    // item and then by uri. For example, if the service plays the item at 3 while
                    // the stored index says 2, index becomes the item's position in newPlaylist.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // isValidIndex rejects -1, so when the item is not found newPlaylist keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets rows show playing or paused for the list the
                // service now holds.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On connect it takes the service from the binder, refreshes the controls, starts blinking if
     * paused on this list, shares playlists with the service, then runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null &&
                    isServicePlayingPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that matches replaces the local field, so the screen
                // and the service share one object; an empty or missing service list is given the
                // local one instead.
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
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // autoPlayTrack wins over pendingPlayFirst, and both are cleared after one play.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlayFirst = false;
                } else if (pendingPlayFirst) {
                    playTrackAt(0);
                    pendingPlayFirst = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect it sets the service's current cache file, merges this screen's cache file into
     * it, and starts a fresh CacheSyncTask, cancelling any earlier one so only one runs.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio455681_cache.dat");
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio455681.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!"com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes, sync it
     * into the service and refresh the list; LOADED also writes the list back and refreshes the
     * controls. NOT_LOADED starts an expansion, and EXPANDED or an expanding error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelia.lagu.natal.sekolahminggu.Audio455681.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced: false when there is no service or it
                // holds a different list, true when it holds none or a matching one.
                boolean playTrackAfterLoading = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist)) {
                    playTrackAfterLoading = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio455681_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes override whatever modes the loaded file carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIcons();
                    savePlaylistFile();

                    // This only hands the list to the service with start position 0; no play
                    // action is sent.
                    if (playTrackAfterLoading) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null &&
                            isServicePlayingPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.valmelia.lagu.natal.sekolahminggu.Audio455681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.valmelia.lagu.natal.sekolahminggu.Audio455681.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playTrackAfterLoading = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist)) {
                    playTrackAfterLoading = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio455681_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateModeIcons();

                    if (playTrackAfterLoading) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.valmelia.lagu.natal.sekolahminggu.Audio455681.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.valmelia.lagu.natal.sekolahminggu.Audio455681.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if STATUS names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
     * Ignores every broadcast unless the service holds this playlist, then applies state,
     * position, now-playing text and error updates to the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.valmelia.lagu.natal.sekolahminggu.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.STATE");
                // STATE must name an AudioService.PlayerState constant. Preparing shows pause,
                // stops blinking and zeroes the position; every state change ends by redrawing the
                // rows.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // On Stopped a real title is cleared to "", but the no_track text is left
                        // in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    // Paused shows play and starts blinking the current time until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valmelia.lagu.natal.sekolahminggu.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.valmelia.lagu.natal.sekolahminggu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.valmelia.lagu.natal.sekolahminggu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String trackTitle =
                        intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track text; while stopped with a real title shown, new
                // text blanks the title instead.
                if (trackTitle == null ||
                        trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("com.valmelia.lagu.natal.sekolahminggu.broadcast.ERROR".equals(intentAction)) {
                String errorString =
                        intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    /**
     * Runs off the main thread, comparing each playlist item's cache record with the files on disk
     * and with the service's play state, and returns whether any record changed; onPostExecute
     * then redraws the rows.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Audio455681 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean refreshView = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isStorageAvailable();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service holds another playlist, AudioItem.empty() is compared as
                    // the current item and correctPlaylist stays false.
                    boolean correctPlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());

                    AudioItem currentItem = correctPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int sz = activity.playlist.size();
                    for (int i = 0; i < sz && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;

                        boolean isCurrentItem = item.isSame(currentItem);

                        if (activity.audioCacheService.isTracked(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            // A record flagged as downloaded is unflagged when caching is off, the
                            // path is empty, or the file no longer exists.
                            if (cacheItem.downloaded) {
                                boolean delete = false;
                                if (!cacheEnabled ||
                                        activity.audioCacheService == null ||
                                        cacheItem.filePath == null ||
                                        cacheItem.filePath.length() == 0 ||
                                        !(new File(activity.audioCacheService.getFilePath(key)).exists())) {
                                    delete = true;
                                }
                                if (delete) {
                                    activity.audioCacheService.setCached(key, false);
                                    refreshView = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasExistingCacheFile = false;
                                if (cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.filePath != null &&
                                        cacheItem.filePath.length() != 0 &&
                                        (new File(activity.audioCacheService.getFilePath(key)).exists())) {
                                    hasExistingCacheFile = true;
                                }

                                if (hasExistingCacheFile) {
                                    activity.audioCacheService.setCached(key, true);
                                } else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                refreshView = true;
                            }

                            // The state comes from the cacheItem read before the updates above, so
                            // a change made in this pass is not seen until the next sync.
                            CacheItem.CacheState state = cacheItem.state;

                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (!correctPlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    refreshView = true;
                                }
                            }
                        }
                        // The current row gets STREAMING or PLAYING while playing, and PAUSED
                        // while paused; a stopped service leaves its record as it was.
                        if (correctPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                refreshView = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                refreshView = true;
                            }
                        }
                    }
                } else {
                    // Without a connected service only the file checks run; no play states are
                    // set.
                    int sz = activity.playlist.size();
                    for (int i = 0; i < sz && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        if (activity.audioCacheService.isTracked(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            if (cacheItem.downloaded) {
                                boolean delete = false;
                                if (!cacheEnabled ||
                                        activity.audioCacheService == null ||
                                        cacheItem.filePath == null ||
                                        cacheItem.filePath.length() == 0 ||
                                        !(new File(activity.audioCacheService.getFilePath(key)).exists())) {
                                    delete = true;
                                }
                                if (delete) {
                                    activity.audioCacheService.setCached(key, false);
                                    refreshView = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasExistingCachedFile = false;
                                if (cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.filePath != null &&
                                        cacheItem.filePath.length() != 0 &&
                                        (new File(activity.audioCacheService.getFilePath(key)).exists())) {
                                    hasExistingCachedFile = true;
                                }

                                if (hasExistingCachedFile) {
                                    activity.audioCacheService.setCached(key, true);
                                } else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                refreshView = true;
                            }
                        }
                    }
                }
            }
            return refreshView;
        }

        /**
         * Redraws only when the task was not cancelled, something changed and the recycler still
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshView = (Boolean) result;

            if (!isCancelled() && refreshView && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
