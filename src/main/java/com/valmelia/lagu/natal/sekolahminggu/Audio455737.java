/*
 * Shows a list of audio tracks, plays them through a bound AudioService and keeps the player
 * controls in step with that service. onCreate either builds the playlist straight from resource
 * arrays or asks Audio455737_PlaylistManager to load or expand it, and the answer comes back as
 * local broadcasts to PlaylistManagerReceiver. onStart binds the audio and cache services and
 * registers three receivers; onStop undoes all of this in the reverse direction. The playlist,
 * audioService and audioCacheService fields are shared by the connection callbacks, the receivers,
 * the menu handlers and the background CacheSyncTask, and each of them checks for null. Row
 * context menus send ringtone requests through a write-settings step, then a storage-permission
 * step, then SetRingtoneService, and they send track-info requests through a progress dialog and a
 * metadata task.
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

public class Audio455737 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistMenuListener {

    /**
     * Request code for startActivityForResult when the system write-settings screen is opened;
     * onActivityResult matches on it. It is kept apart from codes 1 to 3, which requestPermissions
     * uses for the ringtone, notification and alarm actions.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Managed dialog ids. Context group 6 shows DIALOG_GETTING_TRACK_INFO, whose prepare step
     * starts a metadata task. The task's result goes to showTrackInfo, which removes that progress
     * dialog and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean flagEnabled = true;
    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * Last swatch color other than -1 passed to onToolbarSwatchReady. It becomes the background of
     * the music controls.
     */
    private int toolbarSwatch;
    /**
     * Mirror of the text last passed to setTrackTitleText, kept even when no title view exists. It
     * is saved and restored in the bundle, and several handlers compare it with the no_track
     * string to decide whether to overwrite the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after onStop unbinds. Every user in this class checks it for null
     * first.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered in onStop. The null check in onStart is what prevents
     * a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects and nulled in onStop. CacheSyncTask reads it from its
     * worker thread, which is why onStop cancels the task before clearing it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task runs at a time. A new cache connection cancels the previous task, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated anew each time onCreateDialog builds DIALOG_TRACK_INFO. prepareTrackInfoDialog
     * fills it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is restored after layout in
     * prepareTrackInfoDialog, and prepareTrackInfoView resets it to 0 for a newly opened dialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of the track info dialog. setTrackInfo writes them, they
     * are saved and restored with the bundle, and a null or empty value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. While it is non-null a fetch is considered pending, and it
     * is saved as a parcelable so that a recreated activity shows the track info dialog path
     * again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch for the track info dialog. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and clearTrackInfo drops it when a result arrives.
     */
    MetadataTask metadataTask;
    /**
     * URI of the last stream whose status page could not be fetched; isNewUrl compares against
     * it. volatile makes a write from a task callback visible to other threads.
     */
    volatile String lastBad7HtmlUrl;
    /**
     * True when Playlist.isExpandable reports that the track arrays must be expanded by the
     * manager service. In that case the playlist arrives by broadcast, is reloaded on restart and
     * is saved to its JSON file on stop.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the first of onServiceConnected or refreshAdapter that has both a playlist and
     * the service plays track 0 and clears the flag. An explicit autoPlayTrackIndex takes
     * precedence.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only when needRefreshAction is set. Expanding its action view
     * shows the spinner. It is null before the menu is created and when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so that onCreateOptionsMenu can
     * replay it. It is saved under the key StartProgressWhenActionReady.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh item stays in the options menu. It is set for expandable playlists and
     * saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; OK and cancel both clear it. On restore it also
     * makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It can be null until a load or expansion broadcast arrives. It is
     * replaced by the service's instance when the two match on connect, and by the manager's
     * result on PLAYLIST_LOADED and PLAYLIST_EXPANDED.
     */
    private Playlist playlist;
    private PlaylistSaveTask cacheMonitor;
    /**
     * View caches filled lazily with findViewById. onStop nulls seekBar and trackTitleView so that
     * the next lookups find the current views; a null trackTitleView also makes updatePlayerUi
     * rewrite the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, resolved once through ResourceIdHelper; -1 means it has not
     * been resolved yet. It feeds the fallback share text.
     */
    int appNameId = -1;
    /**
     * The action group (1 ringtone, 2 notification, 3 alarm) and row position carried across the
     * asynchronous permission dialogs and screens. -1 means nothing is pending, and every outcome
     * resets both fields to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that a new message replaces the shown one instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Primary tints the main controls and an active shuffle or repeat indicator; accent tints an
     * inactive indicator. These starting values hold until applyToolbarColors runs at the end of
     * onCreate.
     */
    private int colorPrimaryValue = 0xDFFFFFFF;
    private int colorAccentValue = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop.
     * serviceStartRequested is true once a bind has been issued. Together they keep onStart and
     * playTrackAt from binding twice and tell onStop whether an unbind is owed.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Gates for the ringtone, notification, alarm and share context entries. Both the menu builder
     * and the click handler check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Phase of the pause blink of the elapsed-time label; it flips on each timer run.
     */
    private boolean timeBlinkState = false;
    /**
     * Created on the thread that builds the activity, normally the main thread. Fetch callbacks
     * post dialog changes through it.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, read only on a fresh create so that a
     * recreated activity does not play it again. -1 means none, and the first place that has both
     * a playlist and the service uses it once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Reconciles the activity's playlist with the service's when the bind completes, then carries
     * out any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes through the binder's serviceRef; the null checks below
            // cover a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before any playlist exists, so the seek bar and buttons reflect the service
            // right away.
            updatePlayerUi();
            // Resumes the blink when the service is paused on this playlist, for example after
            // returning to the activity.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that matches ours, the
                // service's instance is adopted so that the current index and player state come
                // from it. Example: track 3 is playing when the user comes back, so the adopted
                // list still has index 3 current.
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
                // An explicit index from the intent wins over autoPlayPending. Both are cleared so
                // the autoplay happens once.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators read the saved modes, so they are correct even when no playlist is
            // adopted.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is obtained the same way as the audio service, from the binder's
            // serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The current file is set before the activity's own cache file is loaded and merged
            // in. Both names are passed exactly as given.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio455737_cache.dat");
            // A previous sync task is cancelled so that only one runs. The activity field must be
            // set before execute because doInBackground reads it at once.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio455737.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheMonitor is dropped along with the binding flag.
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    // Toggles the visibility of the current time to make it blink while paused.
    private AutoHideTimer timeBlinker = new AutoHideTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run flips timeBlinkState, so the elapsed time alternates between shown and
            // hidden. stopTimeBlink stops the timer and forces it visible.
            if (currentTimeView != null) {
                if (timeBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * While the service is playing, redraws the seek bar and elapsed time and then reposts itself
     * after 1000 ms; the chain ends on the first run that finds it not playing. updatePlayerUi
     * removes pending runs before starting a new chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is known, so the label shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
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
        // The string "material" is passed through unchanged to the shared resolver.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio455737_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio455737_activity_title);

        // The music controls are inflated into the stub. setInflatedId(View.NO_ID) keeps whatever
        // id the music_controls layout root declares, which onToolbarSwatchReady looks up by
        // R.id.music_controls. If inflation gives null, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields, and updatePlayPauseButtons looks them up
        // again when null. The other buttons are looked up only here and in applyToolbarColors.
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

        // The layout must contain R.id.recycler. playTrackAt, the receivers and several handlers
        // call recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app name id is resolved only once per instance.
        if (appNameId == -1) {
            appNameId = ResourceIdHelper.getNameId(this);
        }

        // Becomes true when a track info dialog was open or a fetch was pending when the state was
        // saved. It makes the playlist load below ignore the file's age.
        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote, key for key. The saved status text is put back
        // on the title at once.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7HtmlUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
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
                setTrackTitleText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The extra is read only on a fresh create, so rotating the screen does not start the
        // autoplay again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // When the manager is not already busy for this activity, the playlist source is chosen
        // here. Otherwise the code attaches to the work in progress, and the result arrives by
        // broadcast once onStart registers the receiver.
        if (!Audio455737_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio455737_track_types, R.array.Audio455737_track_files);
            // For an expandable playlist the saved JSON file is requested. The answer is
            // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand from
            // resources.
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // One day is the file's maximum age on a normal open. While a track-info dialog
                // is being restored, 0 is passed instead.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // For a playlist that is not expandable, the list is built at once from the four
                // resource arrays, and the saved shuffle and repeat modes are applied before
                // build.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio455737/playlist_882550_245788_455737";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio455737_track_files,
                        R.array.Audio455737_track_titles, R.array.Audio455737_track_descriptions,
                        R.array.Audio455737_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The id is the class name. expandPlaylist sets the same id, and every matches
                // check against the service's playlist depends on the two matching.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is working, a fresh create only recomputes the flags; a restore
            // keeps the saved ones. The spinner is requested when an expansion is running and
            // shows once the menu exists.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio455737_track_types, R.array.Audio455737_track_files);
            }
            if (Audio455737_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is taken once per create.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 means the text color is taken from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * A color of -1 resolves the primary color from the toolbar theme's text color; any other
     * value is used as given. The accent starts equal to the primary and becomes the theme's
     * secondary text color when a toolbar theme resolves. The primary tints play, pause, previous,
     * next, the title and both time labels; the accent tints the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                colorPrimaryValue = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeResId));
            }
        } else {
            colorPrimaryValue = color;
        }
        // Without a toolbar theme attribute, the accent stays equal to the primary.
        colorAccentValue = colorPrimaryValue;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            colorAccentValue = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeResId), colorPrimaryValue);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(colorPrimaryValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(colorPrimaryValue, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(colorPrimaryValue);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(colorPrimaryValue);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(colorPrimaryValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(colorPrimaryValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(colorAccentValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(colorAccentValue, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(colorPrimaryValue);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means none, but the text color is still applied below.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Returns "audio_event", since "Audio" is lowercased before the suffix is added.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is reread at each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound but not started here, and only when no bind is active or
        // pending. The PLAYER_TYPE extra is 0.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.valmelia.lagu.natal.sekolahminggu.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        Intent cacheIntent = new Intent("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.START", null, this, AudioCacheService.class);
        // The cache service is started before it is bound, so it keeps running after onStop
        // unbinds. It is bound on every start, which matches the unconditional unbind in onStop.
        startService(cacheIntent);
        bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null. onStop nulls the fields, so
        // each start registers them again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.sekolahminggu.broadcast.STATE_CHANGED");
            filter.addAction("com.valmelia.lagu.natal.sekolahminggu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valmelia.lagu.natal.sekolahminggu.broadcast.POSITION_CHANGED");
            filter.addAction("com.valmelia.lagu.natal.sekolahminggu.broadcast.TRACK_CHANGED");
            filter.addAction("com.valmelia.lagu.natal.sekolahminggu.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.sekolahminggu.Audio455737.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455737.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455737.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455737.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // The UI is brought up to date with whatever service reference survives from an earlier
        // start.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart, based on the manager's saved status.
        // EXPANDED starts a new expansion and returns. SAVED reloads the file with a maximum age
        // of one day. Any other status does nothing.
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio455737_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // The list position and player state are written on every pause, so refreshAdapter can
        // scroll back to the same row.
        savePlayerState();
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
        // The playlist is saved only when the manager is not already saving or expanding.
        if (playlistIsExpandable && !Audio455737_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // The sync task is cancelled before the cache service is unbound and nulled, because the
        // task reads audioCacheService from its worker thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbound unconditionally, because onStart binds the cache service every time.
        unbindService(cacheServiceConnection);
        cacheBound = false;
        audioCacheService = null;

        // The audio service is unbound only when a bind was issued, and both flags are reset so
        // the next onStart binds again.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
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

        // The cached views are dropped so the next lookups find the current ones, and the spinner
        // is collapsed while the activity is not visible.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callback does not act on this destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is saved only while a fetch is pending. Its presence on restore means the track
        // info dialog path is taken again.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBad7HtmlUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the open dialog, and is stored only when the dialog
        // and its scroll view exist.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Builds an empty playlist shell with the folder, source, modes and id, and stores it in the
     * manager's static current playlist. The manager service then fills it from the resource
     * arrays passed by id and, because SAVE_AFTER_EXPANDING is true, saves it to the JSON file.
     * Completion comes back as PLAYLIST_EXPANDED or ERROR, and the spinner stays until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valmelia.lagu.natal.sekolahminggu.Audio455737.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio455737_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio455737/playlist_882550_245788_455737";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The same class-name id as in onCreate, so that the matches checks against the service's
        // playlist still succeed.
        builder.id = getClass().getName();
        Audio455737_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio455737_track_files);
        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio455737_track_titles);
        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio455737_track_descriptions);
        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio455737_track_types);
        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME", "Audio455737_playlist.json");
        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap the playlist in. The list then scrolls to the saved listIndex (0 by default), and
     * a pending autoplay runs once both the playlist and the service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio455737));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // An autoplay interrupts the service only when it is stopped, or paused on a different
            // playlist; && binds tighter than ||. Example: the service is paused on this same
            // playlist, so nothing plays, but the index is still consumed.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without an index or a pending flag nothing plays, and the return skips the
                // clearing step.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position means no row.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * The local current index is set first, so the list reflects the choice even without a
     * service. Playback starts only when the adapter has an item at that position and the service
     * is present. The playlist is then handed over and the play action is sent with TRACK_INDEX.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached title view makes the next updatePlayerUi take the title from the
            // service.
            trackTitleView = null;
            // If the connection was lost, the same intent is used to bind again, and
            // onServiceConnected updates the UI instead.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private SharedPreferences getPrefs() {
        // Repeat and shuffle modes live in this named file. List position and player state use
        // getPreferences(Context.MODE_PRIVATE), which is private to this activity class.
        return getSharedPreferences("com.valmelia.lagu.natal.sekolahminggu.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode goes to the service, the local playlist, the indicator and the preferences, in that
     * order. commit writes synchronously, so getRepeatMode reads the new value right away. Menu
     * callers pass a null message and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The local playlist is reshuffled each time SHUFFLE is chosen, even if shuffle was already
     * on. The mode is then persisted like the repeat mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled on its own only when there is no local playlist
            // or isSameAs returns false.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameAs(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads REPEAT_MODE, with OFF by default. valueOf throws on a stored name that is not a
     * RepeatMode. The fallback chain of playlist, then service, then OFF is used only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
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

    /**
     * Reads PLAYLIST_MODE, with SEQUENTIAL by default, and uses the same fallback chain and
     * valueOf rule as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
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

    private void savePlayerState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            // Example: when row 5 is the first fully visible row, 5 is saved and refreshAdapter
            // later scrolls back to it.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // Player state and current track are written only when a playlist exists; the
                    // list position is written either way.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned as an always-visible action with its own icon, or removed.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a spinner request made
        // before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entry for the saved modes is checked. Any shuffle mode other than SEQUENTIAL
        // checks shuffle-on, and any repeat mode other than ONE_TRACK or ALL_TRACKS checks off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Shows the no_current_track toast and does nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding, so the rebuilt list scrolls back to the
            // same row.
            case R.id.refresh:
                savePlayerState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries act only when a playlist exists; otherwise they fall through to
            // super.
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
            // Share text is chosen in this order. First, when a track is loaded, the service's
            // now-playing text (unless it is the no_track string) followed by a shareable URI.
            // Next, the local current item through buildShareText. Last, a listening_to line built
            // from the app name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildShareText already wraps its result in listening_to.
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, ResourceIdHelper.getName(this, appNameId)) : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so the item is also passed to super.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop sends the service's stop action through startService.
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

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the local playlist matches the one the service holds. Most
        // playback controls use this to decide whether to act on the service or only on the list.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onCreateRowContextMenu(ContextMenu contextMenu, int position) {
        // The group id is the action and the item id is the playlist position;
        // onContextItemSelected decodes both. Groups added here are 1 ringtone, 2 notification
        // sound, 3 alarm sound, 4 share, 6 track info and 11 to 19 below.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && canSetRingtoneOnMobile()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Groups 11-19 go on the rows their handlers act on: download, cancel and delete only on a
            // cacheable, non-live item by its cache state, pause and stop only on the row being played.
            if (item != null) {
                // playingRow example: the service holds this playlist, is not stopped, and row 2
                // is current, so row 2 gets Pause and Stop.
                boolean playingRow = isPlayingThisPlaylist() && !audioService.isStopped() && playlist.isCurrentIndex(position);
                boolean cacheable = item.isCacheable() && !item.type.isLiveStream();
                // CacheItem.empty() stands in when the cache service is not bound, so the state
                // checks below need no null check.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
                // Only one branch applies: cancel while queued or downloading, delete once
                // downloaded, otherwise the two download entries.
                if (cacheable && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheable && cacheItem.downloaded) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
                } else if (cacheable) {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                contextMenu.add(14, position, 0, R.string.audio_context_menu_play_from_start);
                if (cacheable && audioCacheService != null) {
                    contextMenu.add(15, position, 0, R.string.audio_context_menu_play_at_position);
                }
                if (playingRow) {
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                if (playingRow || (cacheable && audioCacheService != null)) {
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row position, so super handles it. Group 6 is the track info
        // dialog; every other known group goes through the switch, and unknown groups go to super.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    // Groups 1 to 3 take two steps. The write-settings grant is checked first, and
                    // if it is missing, requestWriteSettingsPermission sends the user to the
                    // system screen and onActivityResult continues. Then requestStoragePermission
                    // either sets the sound or asks for storage access.
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    // Shares the selected row rather than the playing track, with the app name
                    // fallback when buildShareText returns nothing.
                    case 4:
                        if (shareMenuEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    String shareText = buildShareText(selected);
                                    String text = shareText.length() == 0
                                            ? getString(R.string.listening_to, ResourceIdHelper.getName(this, appNameId)) : shareText;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                    case 11:
                        // Download the track and start playing it once it is cached
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                // Each call takes new request codes from IdGenerator. With flags
                                // 0, getService returns an existing PendingIntent whose Intent
                                // compares equal and whose code matches, keeping its old extras;
                                // distinct codes keep one track's play intent from standing in for
                                // another's.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = selected.title;
                                Intent playIntent = new Intent("com.valmelia.lagu.natal.sekolahminggu.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYLIST_MANAGER_PREFIX", Audio455737_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TITLE", title);
                                }
                                // A PendingIntent for the manager's load intent is added to the
                                // play intent as an extra, again under its own request code.
                                Intent loadIntent = Audio455737_PlaylistManager.createLoadIntent(this, "Audio455737_playlist.json");
                                playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // With the cache service bound, the download is started
                                    // directly with the play PendingIntent; otherwise the same
                                    // request goes through a DOWNLOAD start intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(selected.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        // Download the track without playing it
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(selected.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancel download
                        if (playlist != null && audioCacheService != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                audioCacheService.cancelDownload(selected.uri);
                            }
                        }
                        break;
                    // Plays the row from the start; playTrackAt sets the service's start position
                    // to 0.
                    case 14:
                        playTrackAt(itemId);
                        getEventKey();
                        getActivityTitleForAnalytics();
                        break;
                    case 15:
                        playTrackAt(itemId);
                        getEventKey();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds; on any other row they do nothing.
                    case 16:
                        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // Restart on the playing row seeks the service to 0 and clears that track's
                    // cached progress. On any other row it only clears the cached progress, and
                    // only when the cache service is bound. Either change redraws the list.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
                    // The cached file is deleted directly, or through a DELETE start intent when
                    // the cache service is not bound.
                    case 19:
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(selected.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI", selected.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Group 6 stores the item and shows the progress dialog; onPrepareDialog then
                // starts the fetch for it.
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingTrackInfoItem = selected;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the action and position first, because the answer comes back asynchronously. There
     * are three paths: show the rationale dialog and then ask, ask directly, or act at once when
     * the permission is already held. The request code equals the action group, so
     * onRequestPermissionsResult can tell which sound type to set.
     */
    private void requestStoragePermission(int pendingRequest, int position) {
        this.pendingPermissionRequest = pendingRequest;
        this.pendingPermissionPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored group as the request code, since the
                                        // dialog outlives the method's parameters.
                                        ActivityCompat.requestPermissions(Audio455737.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionPosition = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequest);
            return;
        }
        // With the permission already held, the sound is set now. Groups 1, 2 and 3 map to the
        // ringtone, notification and alarm sound types.
        switch (pendingRequest) {
            case 1:
                setAsMediaSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsMediaSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsMediaSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionPosition = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button argument. Back
     * or a touch outside the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the action groups. An empty grantResults, as from an
        // interrupted request, sets nothing. The pending fields are cleared after every result,
        // including codes passed on to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMediaSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMediaSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMediaSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Shows an explanation first. OK opens the system write-settings screen for this package, and
     * its return is handled in onActivityResult under REQUEST_WRITE_SETTINGS. Cancel, the negative
     * button and back all clear the pending action.
     */
    private void requestWriteSettingsPermission(int pendingRequest, int position) {
        this.pendingPermissionRequest = pendingRequest;
        this.pendingPermissionPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // ACTION_MANAGE_WRITE_SETTINGS takes a package: URI naming the app
                                // whose grant is shown.
                                intent.setData(Uri.parse("package:com.valmelia.lagu.natal.sekolahminggu"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), WRITE_SETTINGS is granted at install and Settings.System.canWrite
        // does not exist, so the check passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    void clearTrackInfo() {
        // Called when a fetch delivers its result, so that a later save does not record a pending
        // fetch that is already done.
        metadataTask = null;
        pendingTrackInfoItem = null;
    }

    void prepareTrackInfoView() {
        // A newly opened dialog starts at the top instead of at a saved offset.
        trackInfoScrollY = 0;
    }

    /**
     * Can be called from a task callback, so all dialog work is posted to the main handler.
     * showingTrackInfo must be set before showDialog, because onPrepareDialog fills the view only
     * when the flag is true.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        clearTrackInfo();
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    prepareTrackInfoView();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private boolean isNewUrl(String url) {
        // Example: null gives false, a URI equal to lastBad7HtmlUrl gives false, and any other URI
        // gives true.
        return url != null && !url.equals(lastBad7HtmlUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The managed dialog system calls this once per id until removeDialog, and calls
        // onPrepareDialog before every show. showTrackInfo removes the progress dialog so that a
        // later request creates it again.
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int button) {
                                // OK and cancel both clear the flag, so a later save does not
                                // restore a dialog that was closed.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling does something only while a task runs; it stops the task,
                        // drops the pending item and discards the dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        // The hook is shared by both dialog ids; prepareTrackInfoDialog decides by id what to do.
        prepareTrackInfoDialog(id);
    }

    void updateTrackInfoText() {
        // Refills an open track info dialog from the current fields; it does nothing unless the
        // dialog is showing with an inflated view.
        prepareTrackInfoDialog(DIALOG_TRACK_INFO);
    }

    /**
     * For DIALOG_TRACK_INFO it fills the view only while showingTrackInfo is set and the view
     * exists. For DIALOG_GETTING_TRACK_INFO it starts the fetch that suits the pending item's
     * type. Other ids are ignored.
     */
    private void prepareTrackInfoDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title is replaced by the track_has_no_title text rather than
                        // hidden.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, stream and description sections each show their
                    // heading, rule and text only when the value is non-null and non-empty;
                    // otherwise all three are GONE.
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
                            // The scroll restore is posted so that it runs after the dialog lays
                            // out its content; a ScrollView clamps scrollTo to the content's
                            // extent. It is reached only when a description is shown.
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
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // The fetch path depends on the item type. A live stream gets a status fetch
                // unless its URL failed last time. An asset is read from its file descriptor by
                // AssetMetadataTask. Anything else goes to CacheFileTask by URI.
                final AudioItem item = this.pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose status page failed last time (lastBad7HtmlUrl) is not fetched
                        // again; it gets empty info at once.
                        if (isNewUrl(item.uri)) {
                            this.pendingTrackInfoItem = item;
                            // Fetch the Shoutcast status page for the stream
                            MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio455737_StreamInfoCallback(this, item));
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[] { item.uri });
                            return;
                        }
                        // A stream whose URL failed before skips the network and opens the dialog
                        // with empty stream info.
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    this.pendingTrackInfoItem = item;
                    MetadataListener listener = new Audio455737_TrackMetadataListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "Audio455737/playlist_882550_245788_455737" and URI
                            // "song.mp3" give
                            // "Audio455737/playlist_882550_245788_455737/song.mp3". A null or
                            // empty folder leaves just "song.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws FileNotFoundException, an IOException, for an asset
                            // that is absent or stored compressed. The catch below then shows the
                            // dialog with the item's own title and description.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            this.pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio455737_TitleInfoRunnable(this, item));
                            }
                            return;
                        }
                    }
                    // Items that are neither live streams nor assets are read by URI.
                    CacheFileTask streamTask = new CacheFileTask(listener);
                    metadataTask = streamTask;
                    streamTask.execute(new String[] { item.uri });
                    return;
                }
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed right after it appears, with a toast.
                if (uiHandler != null) {
                    uiHandler.post(new Audio455737_TrackInfoErrorRunnable(this));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen reports no useful result code, so the grant is checked directly. If
        // it was granted and an action is still pending, the storage step follows; otherwise the
        // pending action is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canSetRingtoneOnMobile() {
        // PHONE_TYPE_NONE means no telephony. A null manager counts as capable.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsMediaSound(int position, int soundType) {
        // soundType is one of the RingtoneManager types named in getMediaSoundName. Checks run in
        // order: storage mounted, playlist present, valid position, not a live stream, and
        // telephony for ringtones. Each failure shows its own toast. SetRingtoneService does the work and
        // answers with RINGTONE_SET or ERROR broadcasts.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaSoundName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!canSetRingtoneOnMobile() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the sound type are all SetRingtoneService
                    // needs to locate the file and set the sound.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaSoundName(soundType)), Toast.LENGTH_LONG).show();
    }

    private String getMediaSoundName(int soundType) {
        // Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid; anything else throws,
        // including when called for the error toasts in setAsMediaSound.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private String buildShareText(AudioItem item) {
        // Example: title "Song", artist "A" and album "B" give "Song (A, B)", and a shareable URI
        // is appended after a space. Without a title only the URI is used. A non-empty result is
        // wrapped in listening_to.
        String result = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // More examples: only album "B" gives "Song (B)", and artist "A" with year "Y"
                // gives "Song (A, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
                result = text;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // Example: "Song (A, B)" is wrapped as the listening_to string. An empty result stays
        // empty, so callers can fall back to the app name.
        return result.length() == 0 ? "" : getString(R.string.listening_to, result);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local playlist to the service and plays its current index, or 0 when
            // there is no playlist. Pause and stop only send the service's actions.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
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
                // When the service plays this playlist, it moves to the previous track. Otherwise
                // only the local index moves and the list is redrawn, with no playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next follows the same split as previous, with the local move marked as MANUAL.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast saying
                // which one is now on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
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
     * Before the menu exists, the request is only remembered; onCreateOptionsMenu replays it
     * through refreshPending.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
            return;
        }
        refreshPending = true;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * The seek bar is looked up again on every call. When the service plays this playlist, the bar
     * is enabled, sized to the track's duration and set to its position, and the progress chain
     * starts if the track is playing. Otherwise every control is reset to the no_track state, the
     * blink stops and the list is redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten from the service only when no title view is cached or
                    // the current text is missing or the no_track string. This keeps an error
                    // message or a newer now-playing text already shown.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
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
                    // Both the position and the duration use -1 for unknown and then show 0:00.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Pending runs are removed before posting, so at most one progress chain
                        // runs.
                        seekBar.removeCallbacks(progressUpdater);
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only on this playlist. The elapsed-time label follows
                // the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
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
            setTrackTitleText(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void requestPlaylistLoad(long maxAge) {
        // maxAge is in milliseconds; DateUtils.DAY_IN_MILLIS is one day.
        Intent intent = new Intent("com.valmelia.lagu.natal.sekolahminggu.Audio455737.PlaylistManager.action.LOAD", null, this, Audio455737_PlaylistManager.class);
        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME", "Audio455737_playlist.json");
        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylistFile() {
        // The playlist travels through the manager's static current slot, not through the intent.
        // The manager answers with PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent("com.valmelia.lagu.natal.sekolahminggu.Audio455737.PlaylistManager.action.SAVE", null, this, Audio455737_PlaylistManager.class);
        intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME", "Audio455737_playlist.json");
        Audio455737_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible when both exist. Pause shows only while playing
        // on this playlist.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the drawable and use the accent color. SHUFFLE keeps the
     * drawable and uses the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(colorAccentValue, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(colorPrimaryValue, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(colorAccentValue, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat drawable in the accent color. ONE_TRACK uses the
     * repeat-one drawable and ALL_TRACKS the plain one, both in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(colorAccentValue, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(colorPrimaryValue, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(colorPrimaryValue, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(colorAccentValue, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Null and empty messages are ignored; this is how menu callers pass null to skip the
        // toast.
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
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view cannot be found, so saved state and later
        // comparisons see the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopTimeBlink() {
        // Stopping also forces the label visible, so it does not stay hidden in the middle of a
        // blink. Nothing happens until the label has been looked up.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Callers pass a track URI, which the cache service maps to a file path. An unbound
        // service, or a null or empty name, counts as not available.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        // The shared empty instance is compared by reference and counts as no info. Example: item
        // title "X" with song title "Y" gives "X", two line separators, then "Y".
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A status other than 0 reads as online. Listener counts, peak, maximum and
            // bitrate follow, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so those sections are hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void resetProgress() {
        // Unlike updatePlayerUi, this looks up the seek bar only when the field is null.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    // Hands the new playlist to the service, keeping the currently playing track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // ensureInitialized runs before isIdentical; keep that order.
                Playlist.ensureInitialized();
                // When the service's playlist is identical to the current one, no index work is
                // needed and the new playlist is handed over directly. When it is a different
                // playlist that does not match the new one, the method returns and leaves the
                // service alone.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted when it still points at the service's
                    // current item. Otherwise the item is searched for in the new list by identity
                    // and then by URI. Example: the current track sits at index 2 in the old list
                    // and 4 in the new one, so index 4 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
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
                // The new playlist takes over the service's player state, so the list shows the
                // same playing or paused mark.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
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

    /**
     * PLAYLIST_LOADED installs the manager's playlist, applies the saved modes, syncs it to the
     * service, redraws and saves it. PLAYLIST_NOT_LOADED falls back to expanding from resources.
     * PLAYLIST_EXPANDED installs the playlist without saving, since the manager saves after
     * expanding, and hides the spinner. ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;

            if ("com.valmelia.lagu.natal.sekolahminggu.Audio455737.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before the playlist is replaced, so it compares the
                // service's playlist with the previous local one. It is false when there is no
                // service, or when the service holds some other playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // The saved modes are read before the playlist changes and override whatever the
                // loaded file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio455737_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // Restarts the pause blink when the service is paused on the new playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.valmelia.lagu.natal.sekolahminggu.Audio455737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.valmelia.lagu.natal.sekolahminggu.Audio455737.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio455737_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
                return;
            }
            // This reduces to action being ERROR; PLAYLIST_SAVED needs no handling.
            if (!"com.valmelia.lagu.natal.sekolahminggu.Audio455737.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.valmelia.lagu.natal.sekolahminggu.Audio455737.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a name that is not a PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
     * Ignores every broadcast unless the service is playing this activity's playlist.
     * STATE_CHANGED must carry a STATE extra naming an AudioService.PlayerState, because valueOf
     * throws on null and on unknown names.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.valmelia.lagu.natal.sekolahminggu.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.STATE");
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing already shows the pause button and resets the time to 0:00, using
                    // the service's now-playing text for the title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and buttons and blanks the title, unless the title
                    // already shows the no_track string.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused switches to the play button and starts the blink of the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row marks follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.valmelia.lagu.natal.sekolahminggu.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.valmelia.lagu.natal.sekolahminggu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.valmelia.lagu.natal.sekolahminggu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text is
                // blanked while the service is stopped and the title is not no_track. Example: a
                // text that arrives after Stopped has blanked the title keeps it blank.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlaying);
                return;
            }
            // Only ERROR is handled, and it puts the message in the title; TRACK_CHANGED falls
            // through with no effect.
            if (!"com.valmelia.lagu.natal.sekolahminggu.broadcast.TRACK_CHANGED".equals(action)
                    && "com.valmelia.lagu.natal.sekolahminggu.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the activity's fields directly from the
         * worker thread.
         */
        Audio455737 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread and redraws only when the background pass changed something
            // and the task was not cancelled.
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() is a placeholder when another playlist is playing;
                    // isCurrentTrack only matters together with playlistIsPlaying.
                    AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    dataChanged = false;
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSame(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded item whose storage or file is missing loses its
                                // cached flag. An item in DOWNLOADED state without the flag gains
                                // it when the file exists, or goes back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(uri)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are queued again while downloads may resume. A PLAYING
                                // or STREAMING mark on anything but this playlist's current track
                                // becomes STOPPED.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing, or
                            // PAUSED. In any other state it is left untouched and the loop moves
                            // on.
                            if (playlistIsPlaying && isCurrentTrack) {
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
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // With no service there is no current track, so only the download flags are
                    // reconciled and no playback marks change.
                    int trackCount = activity.playlist.size();
                    dataChanged = false;
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(uri)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute, which unboxes it.
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
