/*
 * Shows a fixed playlist of audio tracks defined in resource arrays, plays it through a bound
 * AudioService and tracks downloads through a bound AudioCacheService. On create it either builds
 * the playlist straight from the arrays or, when the playlist is expandable, asks
 * Audio455683_PlaylistManager to load a saved copy and falls back to expanding it, waiting for
 * that service's local broadcasts. Playback state comes back as local broadcasts from the audio
 * service, which update the title, seek bar, buttons and list rows. After the cache service binds,
 * a background task brings its per-item records in line with the files and the live playback.
 * Services are bound and receivers registered in onStart and released in onStop, while shuffle and
 * repeat modes persist in named preferences and are pushed to both the local and the service
 * playlist.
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
 * Handles its own control clicks and receives row clicks and row context menus from
 * PlaylistAdapter, which refreshAdapter creates with this activity passed as both listener
 * arguments.
 */
public class Audio455683 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistMenuListener {

    /**
     * Extra key for the player type on intents sent to AudioService; every intent here that sets
     * it sends 0.
     */
    private static final String PLAYER_TYPE_EXTRA = "com.valmelia.lagu.natal.sekolahminggu.extra.PLAYER_TYPE";
    /**
     * Extra key carrying the playlist position to play, put on play intents by playTrackAt, the
     * play button and the download-and-play request.
     */
    private static final String TRACK_INDEX_EXTRA = "com.valmelia.lagu.natal.sekolahminggu.extra.TRACK_INDEX";

    /**
     * Mirror of the text last given to setTrackTitle, kept even when the title view is missing. It
     * is saved in the instance state so the title returns after recreation, and several checks
     * compare it with the no_track string to tell whether a real title is showing.
     */
    private String statusText;

    /**
     * True while the cache service is connected. audioCacheService is null whenever the binding is
     * gone, and callers that find it null fall back to starting AudioCacheService with an intent
     * instead.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private PlaylistSaveTask cacheMonitor;

    /**
     * The one running cache reconciliation task; a new cache connection cancels the previous task,
     * and onStop cancels it before the service is released.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the info dialog, kept so prepareTrackInfoDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved on recreation, reapplied after the
     * description is set, and reset to 0 by updateInfoLayout when new content arrives.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog. They live in fields, not in the dialog, so
     * onSaveInstanceState can store them and a recreated dialog shows the same content; a null or
     * empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown, whose
     * preparation starts the fetch, and cleared when a result arrives, the asset cannot be opened
     * or the dialog is cancelled. It is saved as a parcelable so a fetch in progress starts again
     * after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask pendingTask;
    /**
     * Stream uri for which isNewUrl returns false, so a live stream with this uri skips the
     * metadata fetch. Declared volatile, so a write from any thread is visible to the main thread
     * reading it.
     */
    volatile String lastBad7HtmlUrl;

    /**
     * True when the resource arrays describe a playlist that Audio455683_PlaylistManager must
     * expand; only then is the playlist loaded, saved and refreshed through that service.
     */
    private boolean playlistExpandable;
    /**
     * Request to start playing track 0 once both the playlist and the service are ready; the
     * service connection and refreshAdapter consume and clear it.
     */
    private boolean startPlayPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose expanded action view serves as the progress spinner; null until the
     * options menu exists, and null again when refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was asked for before the menu item existed; onCreateOptionsMenu shows
     * the spinner once the item is there. Saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set from the expandable
     * check and saved across recreation.
     */
    private boolean refreshNeeded;

    /**
     * True while the info dialog is open. The dialog's OK and cancel handlers clear it, and it is
     * saved so onCreate can tell a dialog is being restored.
     */
    boolean showingTrackInfo;
    /**
     * One toast reused for every mode message, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Resource id of the app name used in the fallback share text; -1 means it has not been looked
     * up yet.
     */
    int appNameId = -1;

    /**
     * Named preferences holding the shuffle and repeat modes. The list position, player state and
     * current track are written to getPreferences instead, which is private to this activity.
     */
    private static final String PREFS_NAME = "com.valmelia.lagu.natal.sekolahminggu.AudioActivity";
    private static final String LIST_INDEX_PREF = "listIndex";
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * File name under which the playlist manager saves and loads this playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio455683_playlist.json";
    /**
     * Asset folder of the track files. It becomes the playlist folder, and asset uris are opened
     * relative to it when reading track metadata.
     */
    private static final String PLAYLIST_SOURCE_PATH = "Audio455683/playlist_882550_245788_455683";
    /**
     * Age limit passed to the manager when loading: one day.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Ringtone request waiting for a permission answer: which REQUEST_* type and which playlist
     * position. Both -1 mean nothing is pending; they carry the request across the write settings
     * screen and the permission dialog.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;

    /**
     * These codes serve both as permission request codes and as the selector of the
     * RingtoneManager type passed to startSetRingtone.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Activity result code of the system write settings screen, distinct from the 1 to 3
     * permission codes.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog; preparing TRACK_GET_INFO_DIALOG is what
     * starts the metadata fetch.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_GET_INFO_DIALOG = 3;

    /**
     * Track from the launching intent's AutoPlayTrack extra, or -1. It is played once the service
     * is connected and a playlist exists, by whichever of the service connection and
     * refreshAdapter gets there second, then reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio455683_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    private static boolean firstRun = true;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private int toolbarColor;

    /**
     * A swatch of -1 keeps the control bar's current background. The text color is applied either
     * way, and a text color of -1 means the theme's toolbar text color is used instead.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarTextColor) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Play and pause share one spot; updatePlayPauseButtons shows exactly one of them. Both are
     * looked up lazily because the control bar comes from a view stub.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio455683_activity_title);

        // The control bar is inflated from a stub with NO_ID as inflated id, so the inflated root
        // keeps the id from its own layout instead of taking one from the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // A button found by an earlier lookup is reused; every button found sends its clicks to
        // onClick.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        ImageButton indicator;

        indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // setHasFixedSize tells the recycler that changes to its rows do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId stays -1 until resolved, and it is resolved only once per instance.
        if (appNameId == -1) {
            appNameId = ResourceIdHelper.getNameId(this);
        }

        // True when the info dialog was open or a fetch for it was running; in that case the load
        // below passes 0 as the age limit instead of one day.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Reads back the values onSaveInstanceState wrote under the same keys; a saved
            // StatusText is also put back on screen right away.
            lastBad7HtmlUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so recreating the activity does not play the
        // requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        startPlayPending = false;

        // While the manager reports a load in progress, no second load is started here, and the
        // playlist is expected from its broadcasts.
        if (!Audio455683_PlaylistManager.isLoading(this)) {

            // An expandable playlist goes through the manager with a one-day age limit, or 0 when
            // the info dialog is being restored.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio455683_track_types, R.array.Audio455683_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
                        MAX_PLAYLIST_AGE_MILLISECS : 0L);
            }
            else {
                // Otherwise the playlist is built at once from the file, title, description and
                // type arrays with the stored shuffle and repeat modes, and given this class name
                // as its id, the same id startExpandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_SOURCE_PATH;
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        R.array.Audio455683_track_files,
                        R.array.Audio455683_track_titles,
                        R.array.Audio455683_track_descriptions,
                        R.array.Audio455683_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.id = getClass().getName();
                this.playlist = tracksExpander.build();

                refreshAdapter();
            }
        }
        else {

            // On a fresh start during a load there is no saved flag, so expandability is computed
            // again; after recreation the saved value read above is kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio455683_track_types, R.array.Audio455683_track_files);
            }

            // An expansion already under way shows the spinner, which waits in refreshPending if
            // the menu has not been created.
            if (Audio455683_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // make it so the volume control always control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors come from the theme first; onToolbarSwatchReady may repaint them later with the
        // swatch text color.
        applyToolbarColors(-1);
    }

    /**
     * Starting colors used until applyToolbarColors runs; every call replaces both.
     */
    private int controlColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * controlColor paints the play, pause, prev and next buttons, the title and both times.
     * inactiveColor is the theme's secondary text color, or controlColor when no toolbar theme
     * resolves, and paints the shuffle and repeat indicators until updateShuffleIcon or
     * updateRepeatIcon shows a mode as on.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        } else {
            controlColor = textColor;
        }

        inactiveColor = controlColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), controlColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding marks a bind still in flight, so another start before the connection
        // callback does not bind a second time.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.valmelia.lagu.natal.sekolahminggu.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(PLAYER_TYPE_EXTRA, 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        Intent cacheIntent = new Intent("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.START", null, this,
                AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

        // Create the audioServiceReceiver
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmelia.lagu.natal.sekolahminggu.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Create the ringtoneReceiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Create the playlistManagerReceiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmelia.lagu.natal.sekolahminggu.Audio455683.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455683.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455683.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Refreshes the controls from whatever audioService is held now; the connection callback
        // refreshes them again once binding completes.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio455683_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startExpandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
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

        savePlaybackState();
        configurationRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio455683_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache task reads audioCacheService on its worker thread, so it is cancelled before
        // that field is nulled below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        unbindService(cacheConnection);
        cacheBound = false;
        audioCacheService = null;

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cleared view references are looked up again after a restart; with seekBar null the
        // progress updater also stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshPending, so a spinner requested before stopping is not shown on the
        // next menu creation.
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7HtmlUrl);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Service binding management
    private AudioService audioService;

    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * On connect the two playlists are reconciled. A non-empty service playlist that matches this
     * one is adopted, so the activity and the service share the same object and its index and
     * state; a null or empty one is replaced by this playlist; a non-empty one that does not match
     * is left playing. In the first two cases the service is told to start from position 0 without
     * resuming.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused track of this playlist makes the elapsed time blink.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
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
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // autoPlayTrack takes priority over startPlayPending; both are cleared so
                // refreshAdapter does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;
                }
                else if (startPlayPending) {
                    playTrackAt(0);
                    startPlayPending = false;
                }
            }

            // The indicators are drawn from the stored modes, which may differ from what the
            // service had.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Sets the service's current cache file and merges this list's own cache file into it, then
     * starts a new reconciliation task after cancelling any earlier one.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio455683_cache.dat");
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio455683.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Losing the cache service also drops cacheMonitor.
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    // Blinks the current time while playback is paused
    private AutoHideTimer blinker = new AutoHideTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips blinkVisible, so the elapsed time alternates between visible and
            // invisible; hideBlinker stops the timer and leaves the time visible.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    private final Handler handler = new Handler();

    /**
     * Null or empty text is ignored. Reusing one toast means quick mode changes show only the
     * latest message.
     */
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

    private Playlist playlist;

    /**
     * Expanding the refresh item's action view shows the spinner. Before the menu exists the
     * request is kept in refreshPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Clears refreshPending as well, so a spinner asked for before the menu existed is not shown
     * later.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Looked up lazily by setTotalTime and setCurrentTime; the blinker and hideBlinker act on
     * timeCurrentView only once it has been found.
     */
    private TextView timeTotalView;
    private TextView timeCurrentView;

    private TextView trackTitleView;

    private SeekBar seekBar;

    /**
     * Run when a fetch result is about to be shown, so saved state no longer restarts that fetch.
     */
    void clearPendingInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * New info content starts scrolled to the top.
     */
    void updateInfoLayout() {
        trackInfoScrollY = 0;
    }

    /**
     * Receives fetch results. The dialog work is posted to the handler, created with the activity
     * on the main thread, so it runs there whichever thread calls. The progress dialog is removed,
     * the info fields are filled and the info dialog is shown; artist, album and year are set
     * empty so those sections stay hidden.
     */
    void loadTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        clearPendingInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_GET_INFO_DIALOG);
                    // A null result, or the very ShoutcastInfo.empty() instance (compared by
                    // reference), shows only the item title with no stream section. Otherwise a
                    // non-empty song title is added after a blank line, and the stream section
                    // lists status, current and unique listeners, peak, maximum and bitrate, one
                    // per line.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    updateInfoLayout();
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Returns false for null, so a live stream without a uri is shown without a fetch.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBad7HtmlUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonClicked) {
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }})
                        .create();
                break;
            case TRACK_GET_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item, so a later
                // recreation does not start it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_GET_INFO_DIALOG);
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
     * Lets callers refill an info dialog that is already open after the info fields change.
     */
    void updateInfoViews() {
        prepareTrackInfoDialog(TRACK_INFO_DIALOG);
    }

    /**
     * For the info dialog, fills the view only while showingTrackInfo is set; each of artist,
     * album, year, stream and description shows heading, divider and text together when its value
     * is non-empty and hides all three otherwise. For the progress dialog it starts the fetch
     * suited to the pending item.
     */
    private void prepareTrackInfoDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A null or empty title shows the track_has_no_title text.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            tv.setText(getString(R.string.track_has_no_title));
                        } else {
                            tv.setText(trackInfoTitle);
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a post to the scroll view, once the
                            // new text is laid out; scrolling before that would have no room to
                            // move. The offset is restored only when there is a description.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            case TRACK_GET_INFO_DIALOG:
                // With no pending item there is nothing to fetch, and
                // Audio455683_TrackInfoErrorRunnable is posted instead.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // A stream whose uri equals lastBad7HtmlUrl is not queried again. The info
                        // dialog shows the item without stream metadata.
                        if (!isNewUrl(item.uri)) {
                            loadTrackInfo(item, ShoutcastInfo.empty());
                        } else {
                            // A new stream uri is queried for stream metadata, which reaches this
                            // activity through Audio455683_StreamInfoCallback.
                            pendingItem = item;
                            MetadataFetchTask.TrackLoadCallback metadataCallback = new Audio455683_StreamInfoCallback(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(metadataCallback);
                            pendingTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        }
                    } else {
                        // A file item is read by AssetMetadataTask when it is an asset, otherwise
                        // by CacheFileTask using its uri; both report to
                        // Audio455683_TrackMetadataListener.
                        pendingItem = item;
                        MetadataListener metadataCallback = new Audio455683_TrackMetadataListener(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                            pendingTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: playlist folder
                                // "Audio455683/playlist_882550_245788_455683" and uri "a.mp3"
                                // opens "Audio455683/playlist_882550_245788_455683/a.mp3"; a null
                                // or empty folder opens "a.mp3" as it is.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio455683_TitleInfoRunnable(this, item));
                                }
                            }
                        } else {
                            CacheFileTask cacheFileTask = new CacheFileTask(metadataCallback);
                            pendingTask = cacheFileTask;
                            cacheFileTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Audio455683_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    private int displayRotation = -1;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean configurationRetained;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    requestPermissionFor(pendingRequestCode, pendingRequestValue);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Polls the service once a second while it plays, updating the seek bar and elapsed time. It
     * reposts itself on the seek bar only while playing, so a pause ends the loop until
     * updatePlaybackUi posts it again; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private PlayerType playerType = PlayerType.STREAM;

    private void clearPendingRequest() {
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Final step of a ringtone request once write settings access is held. With storage permission
     * already granted it starts the request at once and clears it; otherwise it asks for the
     * permission, first showing an explanation when the platform says one is due, and
     * onRequestPermissionsResult finishes the job. Code and position are stored first so the later
     * answer can find them.
     */
    private void requestPermissionFor(int requestCode, int requestValue) {

        pendingRequestCode = requestCode;
        pendingRequestValue = requestValue;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio455683.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        clearPendingRequest();
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                clearPendingRequest();
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            }
        } else {
            // The request code chooses the RingtoneManager type; a code outside 1 to 3 starts
            // nothing.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    startSetRingtone(requestValue, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    startSetRingtone(requestValue, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    startSetRingtone(requestValue, RingtoneManager.TYPE_ALARM);
                    break;
            }
            clearPendingRequest();
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by the button value; dismissing with
     * back goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        clearPendingRequest();
    }

    /**
     * From API level M, changing system sounds needs write settings access, which only a system
     * screen grants. After the user confirms, that screen opens for this package and
     * onActivityResult resumes the stored request; declining clears it.
     */
    private void requestWriteSettings(int requestCode, int requestValue) {
        pendingRequestCode = requestCode;
        pendingRequestValue = requestValue;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valmelia.lagu.natal.sekolahminggu"));
                                startActivityForResult(
                                        intent,
                                        WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            default:
                                clearPendingRequest();
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clearPendingRequest();
            }
        });
    }

    /**
     * Before API level M there is no such access to check, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private AudioServiceReceiver audioServiceReceiver;

    // Receiver for AudioService broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored while the service plays another playlist, so that list's
            // state never changes these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.valmelia.lagu.natal.sekolahminggu.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.STATE");
                // The STATE extra must be the name of a PlayerState constant; valueOf throws on an
                // unknown or null name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    // A new track is starting: the title comes from the service, pause shows, the
                    // time stops blinking and the bar and time go back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused shows play and makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Playing goes through updatePlaybackUi, which reloads the duration and
                    // restarts the progress poller.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        hideBlinker();
                        break;
                    // Stopped resets the bar and time; the title is blanked unless it already
                    // shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        hideBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are rebound after every state change so they show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valmelia.lagu.natal.sekolahminggu.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.valmelia.lagu.natal.sekolahminggu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.valmelia.lagu.natal.sekolahminggu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(
                                    R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.valmelia.lagu.natal.sekolahminggu.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.valmelia.lagu.natal.sekolahminggu.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Receiver for SetRingtoneService broadcasts
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    // Receiver for the playlist manager broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.valmelia.lagu.natal.sekolahminggu.Audio455683.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sync is worked out against the old playlist, before the field is replaced by the
                // manager's copy.
                boolean sync = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are read from preferences before the swap, so the loaded playlist
                // takes the user's current choice over what was stored in the file.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist playlist = Audio455683_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio455683.this.playlist = playlist;
                    Audio455683.this.playlist.repeatMode = savedRepeatMode;
                    Audio455683.this.playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after a load writes the playlist back to the file with the
                    // modes just applied.
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(Audio455683.this.playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.valmelia.lagu.natal.sekolahminggu.Audio455683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startExpandPlaylist();
            }
            else if ("com.valmelia.lagu.natal.sekolahminggu.Audio455683.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sync = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist playlist = Audio455683_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio455683.this.playlist = playlist;
                    Audio455683.this.playlist.repeatMode = savedRepeatMode;
                    Audio455683.this.playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sync) {
                        audioService.setPlaylist(Audio455683.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            }
            else if ("com.valmelia.lagu.natal.sekolahminggu.Audio455683.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.valmelia.lagu.natal.sekolahminggu.Audio455683.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only an expansion error
                // needs work here, hiding the spinner.
                final String playlistStatus = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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

    // Carries the service's play position over to a newly loaded playlist
    private void syncServicePlaylist(Playlist playlist) {
        // With no service playlist the new one is simply handed over. If the service playlist is
        // not isIdentical to the current one and does not match the new one, the method returns
        // and the service keeps its own. Otherwise the new playlist takes the service's position
        // and player state and is handed to the service.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service index is kept when it still points at the service's current
                    // item; otherwise that item is looked up in the new list, first by item, then
                    // by uri. Example: service index 3 no longer holds the current item, which
                    // indexOf finds at 5 in the new list, so 5 becomes current; if both lookups
                    // give -1, isValidIndex fails and the index is left as is.
                    int servicePlayPosition = servicePlaylist.getCurrentIndex();
                    if (servicePlayPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlayPosition), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            servicePlayPosition = playlist.indexOf(item);
                            if (servicePlayPosition == -1) {
                                servicePlayPosition = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            servicePlayPosition = -1;
                        }
                    }
                    if (playlist.isValidIndex(servicePlayPosition)) {
                        playlist.setCurrentIndex(servicePlayPosition);
                    }
                }
                playlist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Runs off the main thread to bring the cache records of the playlist items in line with the
     * stored files and the live playback, then rebinds the rows on the main thread if anything
     * changed. It reaches the activity only through the activity field, which must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio455683 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object value) {
            Boolean needRefresh = (Boolean)value;
            if (!isCancelled() && needRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needRefresh = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A record counts as verified only when storage is available and its file
                // exists. Without storage, every record flagged as downloaded is cleared.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With the audio service present, records are also corrected for what is playing;
                // without it only the download flags and DOWNLOADED states are checked.
                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Outside the active playlist the comparison item is AudioItem.empty(), so no
                    // row matches as current.
                    AudioItem currentItem = isActivePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // Each loop checks isCancelled per item, so a cancel from onStop or a new
                    // connection stops it between items.
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriText = item.uri;
                            boolean isCurrentItem = item.isSame(currentItem);
                            if (activity.audioCacheService.isTracked(uriText)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriText);
                                // A record flagged downloaded whose file path is empty, whose file
                                // is missing, or whose storage is unavailable loses the flag.
                                if (cacheItem.downloaded) {
                                    boolean verified = storageAvailable &&
                                            activity.audioCacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(uriText))
                                            .exists();
                                    if (!verified) {
                                        activity.audioCacheService.setCached(uriText, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean verified = storageAvailable &&
                                            activity.audioCacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(uriText))
                                            .exists();
                                    if (verified) {
                                        activity.audioCacheService.setCached(uriText, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uriText, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only when auto-download is enabled,
                                // and only when cacheable and not a stream.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isActivePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uriText, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The current item's record then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it as it is.
                            if (isActivePlaylist && isCurrentItem) {
                                AudioService audioService = activity.audioService;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uriText, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uriText, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                }
                                else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uriText, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service: a verified downloaded record is left, an
                    // unverified one loses its flag, a DOWNLOADED record is confirmed or reset,
                    // any other record is skipped, and only changed records set needRefresh.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriText = item.uri;
                            if (activity.audioCacheService.isTracked(uriText)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriText);
                                boolean verified;
                                if (cacheItem.downloaded) {
                                    verified = storageAvailable &&
                                            activity.audioCacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(uriText))
                                            .exists();
                                    if (verified) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uriText, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    verified = storageAvailable &&
                                            activity.audioCacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(uriText))
                                            .exists();
                                    if (verified) {
                                        activity.audioCacheService.setCached(uriText, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uriText, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            }
            // Boxed into a Boolean, which onPostExecute casts back.
            return needRefresh;
        }
    }

    // Music controls

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * The text goes to statusText even when the view is missing, so the saved state and the
     * no_track checks still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Leaves the time visible after stopping, since blinking may end on the hidden phase. Does
     * nothing until the time view has been looked up.
     */
    private void hideBlinker() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the control bar from the service. When it plays this playlist, seeking is enabled,
     * the bar range set to the duration, elapsed and total times shown, the poller restarted while
     * playing, a seek listener installed and play or pause chosen; otherwise everything returns to
     * the idle state with the no_track title.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is taken only when no real title is showing, so text set
                    // by an earlier broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Removing before posting keeps a single poller queued however often this
                        // runs.
                        seekBar.removeCallbacks(progressUpdater);
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromUser) {
                        // Only changes made by the user seek, and only on this list's playback;
                        // the setProgress calls elsewhere also reach this callback with fromUser
                        // false.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(newPosition);
                            }
                            setCurrentTime(TimeFormatter.format(newPosition));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to read the saved file with maxAgeMillis as the age limit; the receiver
     * handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.valmelia.lagu.natal.sekolahminggu.Audio455683.PlaylistManager.action.LOAD", null,
                this, Audio455683_PlaylistManager.class);
        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.valmelia.lagu.natal.sekolahminggu.Audio455683.PlaylistManager.action.SAVE", null,
                this, Audio455683_PlaylistManager.class);
        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager takes the playlist from this static field, so it must be set before the
        // service is started.
        Audio455683_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager a playlist built with only folder, modes and id set, plus the ids of the
     * four resource arrays and the file name, asking it to save after expanding. The receiver
     * handles the PLAYLIST_EXPANDED or ERROR answer, and the spinner shows meanwhile.
     */
    private void startExpandPlaylist() {
        Intent expand = new Intent("com.valmelia.lagu.natal.sekolahminggu.Audio455683.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio455683_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_SOURCE_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio455683_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio455683_track_files);
        expand.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio455683_track_titles);
        expand.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio455683_track_descriptions);
        expand.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio455683_track_types);
        expand.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expand.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showRefreshSpinner();
    }

    /**
     * Pause shows only while playing and while the service plays this playlist; playback of
     * another list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise gives it the new playlist, then scrolls back
     * to the saved row. With both a playlist and a service it consumes a pending auto-play or
     * start request: the track starts only when the service is stopped, or paused on another
     * playlist, so a track already playing is not cut off.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter originalAdapter = recyclerView.getAdapter();
        if (originalAdapter == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio455683);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row saved by savePlaybackState in the activity's private preferences; 0 when nothing
            // was saved.
            int listIndex = prefs.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                if (isStopped || audioService.isPaused() && !isActivePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!startPlayPending) {
                    return;
                }
                boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                if (isStopped || audioService.isPaused() && !isActivePlaylist) {
                    playTrackAt(0);
                }
            }
            startPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id selects the action; each menu item's id is the row position, which
     * onContextItemSelected reads back.
     */
    private static final int CONTEXT_TRACK_GROUP = 6;

    private static final int CONTEXT_RINGTONE_GROUP = 1;
    private static final int CONTEXT_NOTIFICATION_GROUP = 2;
    private static final int CONTEXT_ALARM_GROUP = 3;
    private static final int CONTEXT_SHARE_TRACK_GROUP = 4;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int CONTEXT_DOWNLOAD_GROUP = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int CONTEXT_PLAY_TRACK_GROUP = 14;
    private static final int CONTEXT_PLAY_SELECTED_GROUP = 15;
    private static final int CONTEXT_PAUSE_GROUP = 16;
    private static final int CONTEXT_STOP_GROUP = 17;
    private static final int CONTEXT_REWIND_GROUP = 18;
    private static final int CONTEXT_DELETE_GROUP = 19;

    /**
     * All start enabled; both the context menu and its handler check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_SHARE_TRACK_GROUP, position, 0, R.string.audio_context_menu_share);
            }
            // Groups 11-19 go on the rows their handlers act on: download, cancel and delete only on a
            // cacheable, non-live item by its cache state, pause and stop only on the row being played.
            if (item != null) {
                // playingRow means this list is active, the service is not stopped and this row is
                // current; isPlayingPlaylist has already checked that audioService is not null.
                boolean playingRow = isPlayingPlaylist() && !audioService.isStopped() && playlist.isCurrentIndex(position);
                boolean cacheable = item.isCacheable() && !item.type.isLiveStream();
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
                // Example: a queued or downloading file offers only cancel, a downloaded one
                // offers delete, and any other cacheable one offers download-and-play and
                // download.
                if (cacheable && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(CONTEXT_CANCEL_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheable && cacheItem.downloaded) {
                    menu.add(CONTEXT_DELETE_GROUP, position, 0, R.string.audio_context_menu_delete_cached);
                } else if (cacheable) {
                    menu.add(CONTEXT_DOWNLOAD_AND_PLAY_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download);
                }
                menu.add(CONTEXT_PLAY_TRACK_GROUP, position, 0, R.string.audio_context_menu_play_from_start);
                if (cacheable && audioCacheService != null) {
                    menu.add(CONTEXT_PLAY_SELECTED_GROUP, position, 0, R.string.audio_context_menu_play_at_position);
                }
                if (playingRow) {
                    menu.add(CONTEXT_PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
                    menu.add(CONTEXT_STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
                }
                if (playingRow || (cacheable && audioCacheService != null)) {
                    menu.add(CONTEXT_REWIND_GROUP, position, 0, R.string.audio_context_menu_restart);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            if (group != CONTEXT_TRACK_GROUP) {
                switch (group) {
                    case CONTEXT_RINGTONE_GROUP:
                        if (ringtoneMenuEnabled) {
                            // Each sound request needs write settings access first, then storage
                            // permission; both paths end in startSetRingtone with this position.
                            if (canWriteSettings()) {
                                requestPermissionFor(REQUEST_RINGTONE, position);
                            }
                            else {
                                requestWriteSettings(REQUEST_RINGTONE, position);
                            }
                        }
                        break;
                    case CONTEXT_NOTIFICATION_GROUP:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestPermissionFor(REQUEST_NOTIFICATION, position);
                            }
                            else {
                                requestWriteSettings(REQUEST_NOTIFICATION, position);
                            }
                        }
                        break;
                    case CONTEXT_ALARM_GROUP:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestPermissionFor(REQUEST_ALARM, position);
                            }
                            else {
                                requestWriteSettings(REQUEST_ALARM, position);
                            }
                        }
                        break;
                    case CONTEXT_SHARE_TRACK_GROUP:
                        if (shareMenuEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String text = buildShareText(audioItem);
                                    // buildShareText is empty when the item has neither title nor
                                    // uri, and the app name line is shared instead.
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
                        break;
                    case CONTEXT_DOWNLOAD_AND_PLAY_GROUP:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            // Cannot download a stream
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // The play request becomes a PendingIntent given to the download
                                // with autoplay on. It carries the track index, playlist id,
                                // manager action prefix, optional title and a pending intent that
                                // reloads the saved playlist; separate IdGenerator request codes
                                // keep the two pending intents from replacing each other.
                                int requestId = IdGenerator.next();

                                String title = audioItem.title;

                                Intent autoPlay = new Intent("com.valmelia.lagu.natal.sekolahminggu.audio.action.PLAY",
                                        null, this, AudioService.class);
                                autoPlay.putExtra(TRACK_INDEX_EXTRA, position);
                                autoPlay.putExtra(PLAYER_TYPE_EXTRA, 0);
                                if (playlist != null) {
                                    autoPlay.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYLIST_ID", playlist.id);
                                }
                                autoPlay.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio455683_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    autoPlay.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TITLE", title);
                                }
                                Intent loadPlaylist = Audio455683_PlaylistManager.createLoadIntent(this,
                                        PLAYLIST_FILENAME);
                                autoPlay.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0));

                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, autoPlay, 0);

                                if (autoplayIntent != null) {
                                    // A bound cache service takes the request directly; otherwise
                                    // the same request is sent as a DOWNLOAD intent to
                                    // AudioCacheService.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent download = new Intent("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        download.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI", audioItem.uri);
                                        download.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY", true);
                                        download.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(download);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    case CONTEXT_DOWNLOAD_GROUP:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            // Cannot download a stream
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent download = new Intent("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY", false);
                                    startService(download);
                                }
                            }
                        }
                        break;

                    case CONTEXT_CANCEL_DOWNLOAD_GROUP:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    case CONTEXT_PLAY_TRACK_GROUP:
                        playTrackAt(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    case CONTEXT_PLAY_SELECTED_GROUP:
                        playTrackAt(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Pause and stop act only when this list is active and the row is its current
                    // one, so a menu opened for another row does nothing.
                    case CONTEXT_PAUSE_GROUP:
                        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                        break;

                    case CONTEXT_STOP_GROUP:
                        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                        break;

                    // Restart seeks to 0 when the row is playing and clears the saved progress in
                    // the cache when that service is bound; a row that is not playing can only be
                    // reset through the cache. Rows are rebound only when something was reset.
                    case CONTEXT_REWIND_GROUP:
                        if (audioService != null && playlist != null) {
                            boolean rewound = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }
                                rewound = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                rewound = true;
                            }
                            if (rewound) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // Deletes the cached file through the bound service, or with a DELETE intent
                    // when it is not bound.
                    case CONTEXT_DELETE_GROUP:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    Intent delete = new Intent("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    delete.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI", audioItem.uri);
                                    startService(delete);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(TRACK_GET_INFO_DIALOG);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Example: title "Song", artist "Choir", album "Vol 1" gives "Song (Choir, Vol 1)", followed
     * by a space and the uri when it is shareable. With no title only the uri is used. A non-empty
     * result is wrapped in listening_to.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            if (audioItem.title != null
                    && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                shareText = audioItem.title;
                // Details are joined with ", " in artist, album, year order, skipping empty ones;
                // example: title "Song" with only year "1999" gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    shareText += " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else if (audioItem.uri != null
                    && audioItem.uri.length() > 0) {
                shareText = audioItem.uri;
            }
        }
        // The result goes through listening_to only when non-empty, so callers test for length 0
        // to choose their fallback.
        shareText = shareText.length() == 0 ? "" : getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Sets the local current index, then, if the adapter has an item there and the service is
     * known, hands the service this playlist and sends a play intent with the position. It binds
     * when not bound, so playback also starts after onStop left a stale instance; when bound, the
     * controls refresh at once. trackTitleView is cleared so the title view is looked up again.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra(TRACK_INDEX_EXTRA, position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Main guard of the UI: true only when a service and a playlist exist and the service's
     * playlist matches this one; broadcasts, the seek bar, the pause button and prev/next all
     * depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Assumes telephony when the telephony service is unavailable; only PHONE_TYPE_NONE counts as
     * a device without a phone.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid item, not a live stream, and
     * telephony for the ringtone type only; each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and
     * SetRingtoneReceiver is registered for its broadcasts.
     */
    private void startSetRingtone(int position, int type) {
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mediaMounted) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        if (hasTelephony || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtone = new Intent(this, SetRingtoneService.class);
                            setRingtone.putExtra("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtone.putExtra("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtone.putExtra("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtone);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are valid and any other value throws, so callers pass
     * the type chosen from a REQUEST_* code.
     */
    private String getRingtoneTypeName(int type) {
        String result;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(TRACK_INDEX_EXTRA, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(PLAYER_TYPE_EXTRA, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast saying which is now
                // on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting
                // each new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and stores it with
     * commit, which writes the preference before returning. A null or empty message shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffling reorders the local playlist and also the service's copy, except when
     * servicePlaylist.isSameAs(playlist) holds, so the same items are not shuffled a second time.
     * The mode is stored in preferences like the repeat mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameItems = playlist != null && servicePlaylist.isSameAs(playlist);
                if (!sameItems) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored name decides the mode, defaulting to OFF when none is stored; a stored name that
     * is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The stored name decides the mode, defaulting to SEQUENTIAL when none is stored; a name that
     * is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * ONE_TRACK uses the repeat-one icon and the other modes the plain repeat icon; OFF is tinted
     * with inactiveColor, both active modes with controlColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any other value
     * reset the icon and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the playlist's player state and
     * current index, in the activity's private preferences; refreshAdapter scrolls back to that
     * row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Menus

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {

                Playlist.ShuffleMode mode = getShuffleMode();
                int visibleItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                MenuItem visibleItem = submenu.findItem(visibleItemId);
                if (visibleItem != null) {
                    visibleItem.setChecked(true);
                }

            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {

                int visibleItemId = R.id.repeat_mode_off;

                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        visibleItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        visibleItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem visibleItem = submenu.findItem(visibleItemId);
                if (visibleItem != null) {
                    visibleItem.setChecked(true);
                }

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String programTitle = audioService.getNowPlayingText();
                    if (programTitle != null && programTitle.length() > 0 && !programTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, programTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildShareText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ResourceIdHelper.getName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding again, so the reloaded list
                // returns to the same row.
                savePlaybackState();
                startExpandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Repeat choices do nothing without a playlist and then fall through to the
            // superclass.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shuffle choices leave handled false, so the superclass sees them as well.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Stop is sent only with a known service, but the item counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

}
