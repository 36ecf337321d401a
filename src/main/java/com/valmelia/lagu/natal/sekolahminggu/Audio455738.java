/*
 * Shows a playlist of audio tracks, drives playback through a bound AudioService and keeps
 * per-track download state through a bound AudioCacheService. The playlist is built straight from
 * resource arrays in onCreate. When Playlist.isExpandable says the arrays need expanding,
 * Audio455738_PlaylistManager instead loads the list from a saved file or expands it into one, and
 * its results come back as local broadcasts to PlaylistManagerReceiver. The player reports state,
 * position, title and errors through local broadcasts to AudioServiceReceiver, which redraws the
 * seek bar, time labels, title and play or pause buttons only while this activity's list is the
 * one the player holds. onStart binds both services and registers the three receivers; onStop
 * saves the list, cancels the cache sync and undoes each of these. Row context menus carry the
 * action in the group id and the row in the item id, and onContextItemSelected decodes both.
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
import android.graphics.Color;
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
 * The activity is the click listener of the control buttons and is passed three times to
 * PlaylistAdapter, so row taps arrive in onItemClick and row menus in onCreateRowContextMenu. Most
 * state lives in fields shared by the lifecycle methods, the two service connections, the three
 * receivers and the background CacheSyncTask, so a change to one field often affects several of
 * these paths.
 */
public class Audio455738 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistMenuListener
{
    private static boolean verbose = true;
    /**
     * Static, so one resolver serves every instance of this activity; isParentReachable passes it
     * this activity and the key "material" on each call.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

    private int toolbarColor;

    // PlaylistManager related stuff.
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null only from the onStart that registered it to the onStop that
     * unregisters it. onStart tests for null, so a receiver is never registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained once in onCreate, before onStart can run. All three receivers are registered
     * through it, so only broadcasts sent inside this process through the same manager reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item found in onCreateOptionsMenu, or null when the menu has not been built
     * yet or needRefresh removed the item. refreshPending records a showRefreshAction call made
     * while it was null, so onCreateOptionsMenu can show the progress later; the flag also
     * survives recreation through the saved state.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;

    /**
     * needRefresh keeps the refresh menu item, and playlistExpandable marks a list that comes
     * through the playlist manager; both are restored from the saved state and may then be
     * recomputed in onCreate. pendingAutoPlay asks for track 0 to start once both the list and the
     * player exist.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    /**
     * True from the moment showTrackInfo posts dialog 2 until its OK button or cancel. It is saved
     * across recreation, and when set it makes onCreate load the saved list with a maximum age of
     * 0 instead of one day.
     */
    boolean showingTrackInfo;

    // Audio playback-related stuff.
    private Playlist playlist;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so onStop leaves
     * the last reference in place. Nearly every use sits behind a null check or behind
     * isPlaylistActive, which is false without a player.
     */
    private AudioService audioService;

    private PlaylistSaveTask cacheMonitor;

    /**
     * Views are looked up lazily by the setters further down. onStop and playTrackAt set titleView
     * to null, and refreshPlayerUi treats a null titleView as a reason to set the title again from
     * the player.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;

    int appNameId = -1;

    /**
     * The sound request waiting on the write-settings screen or the storage permission: the
     * request code, one of SET_RINGTONE_REQUEST, SET_NOTIFICATION_REQUEST or SET_ALARM_REQUEST,
     * and the playlist row. Both are -1 when nothing waits, and the grant, denial, dialog cancel
     * and settings-refused paths all reset them.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The text last given to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with the no_track string to tell a real title from the idle message, and
     * it is saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Created on the first showToast and then reused, with setText changing its message on each
     * later call.
     */
    private Toast toast = null;

    /**
     * serviceBound becomes true in onServiceConnected, while serviceBinding becomes true as soon
     * as bindService is called, so an onStart before the connection arrives does not bind a second
     * time. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it from lookup
     * callbacks run on the main thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * pendingItem is the track whose info lookup is running or about to run; onPrepareDialog for
     * dialog 3 reads it to start the lookup, and it is saved as a parcelable. pendingTask is that
     * lookup, cancelled from the progress dialog's cancel listener and in onDestroy. trackInfoView
     * is the inflated body of dialog 2, read for its scroll offset when saving.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;
    private View trackInfoView;

    /**
     * audioCacheService is set on connection and cleared in onStop. Code that needs it checks for
     * null, and several actions then send an intent to AudioCacheService instead. cacheSyncTask is
     * the single background pass started per connection.
     */
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    private boolean cacheBound;

    /**
     * Each run flips the current-time label between visible and invisible. startTimeBlink starts
     * the blinking while paused, and stopTimeBlink stops it and leaves the label visible.
     */
    private AutoHideTimer timeBlinker = new AutoHideTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The tick does nothing until a setter has looked up the time label, so an early tick
            // changes nothing.
            if (currentTimeView != null)
            {
                if (showTime)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag flips after the visibility is applied. Starting from false, the first
                // tick hides the label, the second shows it, and so on. stopTimeBlink does not
                // reset the flag, so a later start carries on from whichever phase the blinking
                // stopped in.
                showTime = !showTime;
            }
        }
    });
    /**
     * Declared after timeBlinker but read only when its runnable runs, so the order of these field
     * initializers does not matter here.
     */
    private boolean showTime = false;

    /**
     * Polls the player: each run copies the current position into the seek bar and the time label
     * and, while the player is playing, posts itself again 1000 ms later on the seek bar. Once the
     * player stops playing, the chain ends by itself. refreshPlayerUi removes any queued run
     * before posting, so only one chain runs at a time.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();

                    // getCurrentPosition returns -1 when the player has no position, and the label
                    // then shows 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        /* Re-run after a second */
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // refreshPlayerUi runs before the playlist hand-over below, so the controls show the
            // player's state as soon as the connection arrives; later broadcasts refresh them
            // again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null)
            {
                // A player already paused on this activity's list starts the blinking time label
                // at once, without waiting for a state broadcast.
                if (isPlaylistActive())
                {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }

            // The list is handed over only when the player has none or an empty one. When the
            // player already holds a list that matches this one, the activity adopts the player's
            // instance and shows it in the adapter, so both sides share one object with one
            // current index and one shuffle order. A non-matching list stays with the player
            // untouched.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An index from the starting intent is played once and cleared, and it takes
                // precedence over pendingAutoPlay, which is cleared as well. For example,
                // AutoPlayTrack 2 calls playTrackAt(2) and leaves both requests spent.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // The shuffle and repeat icons are redrawn from the stored modes after every
            // connection.
            updatePlaylistModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Called by the system when the connection drops without an unbind; audioService keeps
            // its last value here.
            serviceBound = false;
        }
    };

    /**
     * Read from the starting intent only when there is no saved state, so a recreated activity
     * does not replay it; -1 means no request. Whichever of onServiceConnected and
     * setupPlaylistAdapter first has both the list and the player consumes it.
     */
    private int autoPlayTrackIndex = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cache service is first told its current file, then the entries from this
            // activity's own cache file are merged in, and only after these calls does a new
            // CacheSyncTask start. Any earlier task is cancelled first, so passes from repeated
            // connections do not overlap.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio455738_cache.dat");
            if (cacheSyncTask != null)
            {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag and cacheMonitor are cleared here; audioCacheService itself is cleared
            // in onStop.
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is dropped while this activity's list is not the player's, so
            // playback of another list, or a missing player or playlist, leaves these controls
            // alone.
            String action = intent.getAction();
            AudioService.PlayerState state;

            if ( ! isPlaylistActive())
            {
                return;
            }

            if ("com.valmelia.lagu.natal.sekolahminggu.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.STATE");
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing. The service must therefore send
                // one of the PlayerState names.
                state = AudioService.PlayerState.valueOf(stateString);

                // Each state sets the buttons and the blinking label. Playing shows pause and
                // stops blinking, Paused shows play and blinks, Stopped resets the seek bar, and
                // Preparing shows the now-playing text with the time at 0:00. Any other state only
                // reaches the adapter refresh after the switch.
                switch (state)
                {
                    case Playing:
                    {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        Audio455738.this.stopTimeBlink();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        Audio455738.this.startTimeBlink();
                        break;
                    }

                    case Stopped:
                    {
                        Audio455738.this.resetSeekBar();
                        updatePlayPauseButtons(false);
                        Audio455738.this.stopTimeBlink();

                        // After a stop the title is blanked, unless it already reads no_track,
                        // which is left in place.
                        if (statusText != null &&
                             ! statusText.equals(Audio455738.this.getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        Audio455738.this.stopTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                }

                // Rows redraw after every state change, since a row's look depends on the player's
                // state and current index.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.valmelia.lagu.natal.sekolahminggu.broadcast.POSITION_CHANGED".equals(action))
            {
                // Ignored while seekBar is null, which holds from onStop until refreshPlayerUi
                // looks the bar up again; a missing extra counts as position 0.
                int seekPos = 0;

                if (seekBar != null)
                {
                    seekPos = intent.getIntExtra("com.valmelia.lagu.natal.sekolahminggu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.valmelia.lagu.natal.sekolahminggu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.NOW_PLAYING_TEXT");

                // Missing or empty text turns into no_track. Non-empty text is blanked when the
                // player is stopped and the title shows something other than no_track, matching
                // the Stopped branch above; in every other case it is shown as sent.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = Audio455738.this.getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                         statusText != null &&
                         ! statusText.equals(Audio455738.this.getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.valmelia.lagu.natal.sekolahminggu.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do on a track change.
            }
            else if ("com.valmelia.lagu.natal.sekolahminggu.broadcast.ERROR".equals(action))
            {
                // A broadcast without a message leaves the title unchanged.
                String errorTitle = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.ERROR_MESSAGE");

                if (errorTitle != null)
                {
                    setTrackTitle(errorTitle);
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio455738_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained here so that onStart can register the receivers through this instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio455738_activity_title);

        // The control bar is a ViewStub filled with the music_controls layout. With
        // setInflatedId(View.NO_ID) the inflated root keeps the id from its own layout instead of
        // taking one from the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            View inflated = musicControls.inflate();

            if (inflated == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields for updatePlayPauseButtons; the other buttons are
        // locals because only their click listener is needed. Any of them may be absent from the
        // layout, so each is wired only when found, and onClick dispatches on the view id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize(true) lets the RecyclerView skip a full relayout when the adapter's
        // contents change, since its own size does not depend on them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the value as not yet resolved. It is later passed to ResourceIdHelper.getName
        // for the share-text fallback.
        if (appNameId == -1)
        {
            appNameId = ResourceIdHelper.getNameId(this);
        }

        // True when a lookup was under way at the time the state was saved; together with
        // showingTrackInfo it chooses a maximum age of 0 below.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null)
        {
            // Everything restored here was written in onSaveInstanceState under the same keys;
            // getInt falls back to 0 for a scroll offset that was not saved.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastTrackInfoUrl = savedInstanceState.getString(LAST_TRACK_INFO_URL);
            pendingItem = savedInstanceState.getParcelable(PENDING_ITEM);
            
            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);

            // setTrackTitle writes the label and stores the same text in statusText again.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Get the playlist index of the track to auto play.
        Intent startingIntent = getIntent();

        if (startingIntent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
        }

        // No auto play of track 0 is requested at creation; only an explicit index from the intent
        // can start a track.
        pendingAutoPlay = false;

        // Verify whether the PlaylistManager is still around...
        if ( ! Audio455738_PlaylistManager.isLoadingOrExpanding(this))
        {
            // ...it is not, so do we have the tracks in the resource arrays?
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio455738_track_types,
                            R.array.Audio455738_track_files);

            // isExpandable reports whether the tracks need expanding. If they do, the list comes
            // from the saved file, at most one day old. That limit is replaced by 0 while a track-info
            // dialog is showing or pending. Otherwise the list is built straight from the resource arrays.
            if (playlistExpandable)
            {
                // Keeps the refresh item in the options menu so the user can expand the list
                // again.
                needRefresh = true;

                // Try to load the previously expanded playlist from file.
                loadPlaylistFromFile(( ! showingTrackInfo && ! gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Builds the list at once from four resource arrays: files, titles, descriptions
                // and types. folder is later joined with a track uri to open asset tracks in
                // prepareTrackInfoDialog and is passed to SetRingtoneService. The modes come from
                // the stored preferences, so a new list starts with the user's last choice.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.folder = "Audio455738/playlist_882550_245788_455738";

                playlistExpander = playlistExpander.addTracks(
                            this,
                            R.array.Audio455738_track_files,
                            R.array.Audio455738_track_titles,
                            R.array.Audio455738_track_descriptions,
                            R.array.Audio455738_track_types);

                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;

                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = getRepeatMode();

                // Tag the playlist with the name of this Activity.
                playlistExpander.id = getClass().getName();
                // setupPlaylistAdapter attaches the new list to the RecyclerView, restores the
                // scroll position and may start an auto play if the player is already bound.
                playlist = playlistExpander.build();
                setupPlaylistAdapter();
            }
        }
        else
        {
            // The PlaylistManager is handling the playlist.
            if (savedInstanceState == null)
            {
                // On first creation the flags are computed from the arrays; after recreation the
                // saved values restored above are kept.
                needRefresh = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio455738_track_types, R.array.Audio455738_track_files);
            }

            // Before onCreateOptionsMenu has run there is no refresh item, so showRefreshAction
            // only sets refreshPending, and onCreateOptionsMenu shows the progress once the item
            // exists.
            if (Audio455738_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // White tells applyToolbarColors to take its colors from the toolbar theme rather than
        // from a tint.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Color.WHITE works as a marker for no tint: the primary color then comes from the toolbar
     * theme's text color, and a real white tint cannot be applied this way. When the theme
     * attribute does not resolve, primaryColor keeps its current value, which starts at
     * 0xDFFFFFFF.
     */
    private void applyToolbarColors(int tintColor)
    {
        if (tintColor == Color.WHITE)
        {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarThemeResId));
            }
        }
        else
        {
            primaryColor = tintColor;
        }

        // Starts equal to the primary color and is replaced only when the toolbar theme resolves,
        // using the theme's secondary text color relative to the primary.
        secondaryColor = primaryColor;

        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeResId), primaryColor);
        }

        // The primary color goes to the play, pause, previous and next icons and to the title and
        // both time labels. The shuffle and repeat indicators get the secondary color here, and
        // updateShuffleIndicator and updateRepeatIndicator switch them to primary when a mode is
        // on.
        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null)
        {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);

        if (title != null)
        {
            title.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null)
        {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null)
        {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null)
        {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null)
        {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);

        if (timeTotal != null)
        {
            timeTotal.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int background, int tint)
    {
        // A white background leaves the control bar's own background alone; any other swatch color
        // paints the bar to match the toolbar. The tint is applied either way, with white again
        // meaning the theme colors.
        if (background != Color.WHITE)
        {
            toolbarColor = background;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(tint);
    }

    // Event category name for analytics.
    private static String getAnalyticsEventCategory()
    {
        // Lower-casing "Audio" and appending the suffix gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, before the player is bound.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService, so a repeated onStart does not bind again
        // while the first connection is still on its way. BIND_AUTO_CREATE creates the service if
        // it is not running.
        if ( ! serviceBound && ! serviceBinding)
        {
            serviceBinding = true;

            Intent startIntent = new Intent("com.valmelia.lagu.natal.sekolahminggu.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYER_TYPE", 0);

            this.bindService(startIntent, this.playServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it. It is bound on every onStart without a flag check, and onStop unbinds it every time,
        // which keeps the two calls paired.
        Intent cacheIntent = new Intent("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        this.bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // The player's five broadcast actions go to AudioServiceReceiver; the null check keeps one
        // registration per start.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.valmelia.lagu.natal.sekolahminggu.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // The manager's load, save, expand and error broadcasts for this activity's action prefix
        // go to PlaylistManagerReceiver.
        if (playlistManagerReceiver == null)
        {
            IntentFilter pmIntentFilter = new IntentFilter("com.valmelia.lagu.natal.sekolahminggu.Audio455738.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmIntentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmIntentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455738.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmIntentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmIntentFilter.addAction("com.valmelia.lagu.natal.sekolahminggu.Audio455738.PlaylistManager.broadcast.ERROR");
            pmIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            localBroadcastManager.registerReceiver(playlistManagerReceiver, pmIntentFilter);
        }

        // While audioService is still null this shows the idle state with no_track;
        // onServiceConnected calls it again once the player is bound.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only a list that comes through the manager is refreshed on return. EXPANDED status
        // starts a new expansion, SAVED reloads the file if it is at most one day old, and any
        // other status leaves the list as it is. AdHelper.refresh runs only in this branch.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio455738_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saved on every pause, so setupPlaylistAdapter can scroll back to the same row later.
        savePlaylistPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Runs the same ad load as onCreate once the base class reports a delayed load.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saving here passes the playlist object to the manager through setCurrentPlaylist.
        if (playlistExpandable)
        {
            // Save the playlist here unless the PlaylistManager takes care of it.
            if ( ! Audio455738_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistToFile();
            }
        }

        // The sync task is cancelled before the unbind and before audioCacheService is cleared.
        // cancel(true) may interrupt its worker thread, and its loop also checks isCancelled
        // before every item.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        this.unbindService(cacheServiceConnection);
        cacheBound = false;
        audioCacheService = null;

        // unbindService throws IllegalArgumentException for a connection that is not bound, hence
        // the check. A bind still waiting for its connection is unbound too.
        if (serviceBound || serviceBinding)
        {
            this.unbindService(playServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Receivers are unregistered and cleared, so the next onStart registers fresh ones.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these makes refreshPlayerUi and the setters look the views up again after the
        // next start. hideRefreshAction collapses the refresh item and drops any pending refresh.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // A lookup still running is cancelled, so its callback does not reach a destroyed
        // activity; the player reference is dropped here rather than in onStop.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called during a configuration change before the activity is recreated; onPause clears
        // the flag again.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; both sides must use the same string,
     * or that value is lost on recreation.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String PENDING_ITEM = "GettingTrackInfo";
    private static final String LAST_TRACK_INFO_URL = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when a lookup is pending, so its absence on restore means
        // none was.
        if (pendingItem != null)
        {
            outState.putParcelable(PENDING_ITEM, pendingItem);
        }

        outState.putString(LAST_TRACK_INFO_URL, lastTrackInfoUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the dialog only while it is showing; otherwise no value
        // is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // All restoring is done in onCreate from the same bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist()
    {
        // Let the PlaylistManager expand the playlist.
        Intent expand = new Intent(
                "com.valmelia.lagu.natal.sekolahminggu.Audio455738.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio455738_PlaylistManager.class);

        // No tracks are added to this expander: it only carries the folder, modes and id. The
        // built list is handed to the manager through setCurrentPlaylist before the service
        // starts, so the manager already has it when it handles EXPAND, and the tracks go in the
        // intent as resource array ids.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.folder = "Audio455738/playlist_882550_245788_455738";

        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;

        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = getRepeatMode();

        playlistExpander.id = getClass().getName();

        Playlist playlistNeededLaterForReload = playlistExpander.build();
        Audio455738_PlaylistManager.setCurrentPlaylist(playlistNeededLaterForReload);

        // ...and build the intent required to expand this playlist,
        // adding resource array ids, and so on...
        expand.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio455738_track_files);
        expand.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio455738_track_titles);
        expand.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio455738_track_descriptions);
        expand.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio455738_track_types);

        // Set the filename for the expanded playlist as saved.
        expand.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME", "Audio455738_playlist.json");

        // Asks the manager to write the result to the file named above, the same file that
        // loadPlaylistFromFile and the download load intent name.
        expand.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expand);

        // Show this while the Playlist Manager is busy loading/saving/expanding...
        showRefreshAction();
    }

    private void setupPlaylistAdapter()
    {
        // Called from onCreate and from the manager receiver; without a RecyclerView nothing is
        // attached.
        if (recyclerView == null)
        {
            return;
        }

        PlaylistAdapter adapter;

        // The adapter is created once, with this activity as all three listeners; later calls only
        // swap in the current playlist.
        if (recyclerView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(
                                    this,
                                    this,
                                    this,
                                    playlist,
                                    R.layout.audio_list_row_audio455738);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the row saved by savePlaylistPosition in the activity's own preferences; with
        // nothing saved it scrolls to row 0.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            int lastPlaylistIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(lastPlaylistIndex);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            // The requested track plays only if the player is stopped, or paused on a different
            // list; otherwise the request is dropped. The index is cleared either way, so it is
            // used at most once.
            if (autoPlayTrackIndex >= 0)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! sameList))
                {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without an index or a pending request there is nothing to start, and
                // pendingAutoPlay is left untouched.
                if ( ! pendingAutoPlay)
                {
                    return;
                }

                boolean sameList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! sameList))
                {
                    playTrackAt(0);
                }
            }

            // Cleared only when a player was present; without one, the request waits for
            // onServiceConnected.
            pendingAutoPlay = false;
        }
    }

    /**
     * Compared by isNewTrackInfo and kept across recreation; volatile makes a write from another
     * thread visible to the main thread.
     */
    volatile String lastTrackInfoUrl;

    // Play selected track.
    @Override
    public final void onItemClick(int position)
    {
        // A negative position, such as RecyclerView.NO_POSITION, does not name a row and is
        // ignored.
        if (position <  0)
        {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventCategory();
        getActivityTitleForAnalytics();
    }

    private void playTrackAt(int trackIndex)
    {
        // The local list's current index moves first, whether or not playback can start.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        boolean startPlayback = false;
        // The item is taken through the adapter, so an index the adapter cannot resolve starts
        // nothing. Playback also needs a connected player; without one only the local index
        // changes.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null)
        {
            startPlayback = true;
        }

        if (startPlayback)
        {
            if (audioService != null)
            {
                // The whole list is handed to the player and the index goes in the PLAY intent, so
                // this list becomes the player's list and isPlaylistActive turns true.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TRACK_INDEX", trackIndex);

                // Starting the service, not only binding it, keeps it running on its own after the
                // activity unbinds.
                startService(playIntent);

                // titleView is cleared so that the refresh below sets the title from the player
                // again.
                titleView = null;

                // If the player is not bound yet, it is bound with the same intent and
                // onServiceConnected refreshes the controls; otherwise the controls refresh now.
                if ( ! serviceBound)
                {
                    serviceBinding = true;
                    bindService(playIntent, this.playServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerUi();
                }
            }
        }
    }

    private SharedPreferences getModePreferences()
    {
        // A named preferences file, so the shuffle and repeat choices are kept apart from the
        // per-activity preferences that hold the list position.
        return getSharedPreferences("com.valmelia.lagu.natal.sekolahminggu.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the player, the local list and the indicator, in that order, then stores
     * its name under REPEAT_MODE with commit, which writes synchronously. A null or empty message
     * shows no toast; the options menu passes null and the indicator button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getModePreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            if (preferencesEditor != null)
            {
                preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                preferencesEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * The local list is reshuffled every time SHUFFLE is chosen. The player's list gets the mode
     * too and is shuffled only when isSameAs says it differs from the local one, so a single
     * shared list is not shuffled twice. The mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        Playlist audioPlaylist = null;

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || ! audioPlaylist.isSameAs(playlist))
                {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getModePreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            if (preferencesEditor != null)
            {
                preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                preferencesEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * valueOf never returns null and throws IllegalArgumentException for a stored name that is not
     * a constant, so the fallbacks below run only when getModePreferences returns null. With
     * nothing stored, the default is OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getModePreferences();

        if (preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                                preferences.getString(
                                    "REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getModePreferences();

        if (preferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                            preferences.getString(
                                    "PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The gate for most player-facing updates: false without a player or a list, otherwise whether
     * this list matches the player's.
     */
    private boolean isPlaylistActive()
    {
        boolean isActivePlaylist = false;

        if (audioService != null && playlist != null)
        {
            isActivePlaylist = playlist.matches(audioService.getPlaylist());
        }

        return isActivePlaylist;
    }

    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor preferencesEditor = preferences.edit();

                if (preferencesEditor != null)
                {
                    // listIndex is what setupPlaylistAdapter scrolls back to; the player state
                    // name and the current track index are stored alongside it.
                    preferencesEditor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        preferencesEditor.putString("playerState", playlist.playerState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    preferencesEditor.commit();
                }
            }
        }
    }

    // Build the options menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is promoted to an always-visible action with its icon when sharing is
        // enabled, and removed otherwise.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for a list the manager handles. A refresh requested before
        // the menu existed is shown as soon as the item is found.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the active shuffle mode.
        MenuItem shuffleSubMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleSubMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleSubMenuItem.getSubMenu();

            if (shuffleSubMenu != null)
            {
                MenuItem itemToCheck;

                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    itemToCheck = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    itemToCheck = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }

                if (itemToCheck != null)
                {
                    itemToCheck.setChecked(true);
                }
            }
        }

        // Check the active repeat mode.
        MenuItem repeatSubMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatSubMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatSubMenuItem.getSubMenu();

            if (repeatSubMenu != null)
            {
                int idToCheck = R.id.repeat_mode_off;

                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                    {
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                        break;
                }

                MenuItem menuItemToCheck = repeatSubMenu.findItem(idToCheck);

                if (menuItemToCheck != null)
                {
                    menuItemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Respond to options menu item selection.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // Save the list position, then ask for
                // re-expanding the playlist.
                savePlaylistPosition();
                // expandPlaylist shows the refresh progress until PLAYLIST_EXPANDED or
                // ERROR_EXPANDING hides it; the row saved just before is used when the new list is
                // attached.
                expandPlaylist();

                getAnalyticsEventCategory();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            // The shuffle entries change the mode without a toast and leave handled false, so they
            // are also passed on to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
            {
                // Turn off shuffle.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                // Turn shuffle on.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Repeat entries act only when a list exists; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.stop:
            {
                // Stop goes to the player as a STOP intent whatever list it holds, and counts as
                // handled even without a player.
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }

            case R.id.share:
            {
                // Share text comes first from the player's loaded track: listening_to wraps the
                // now-playing text and a shareable URI is appended after it, so "Song" and "a.mp3"
                // give listening_to("Song") followed by " a.mp3". Without a loaded track the local
                // current item goes through buildShareText, and when both give nothing the app
                // name fills listening_to.
                String contentToShare = "";

                if (audioService != null && audioService.isTrackLoaded())
                {
                    String text = audioService.getNowPlayingText();

                    if (text != null && text.length() > 0 && ! text.equals(getString(R.string.no_track)))
                    {
                        contentToShare = getString(R.string.listening_to, text);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (contentToShare.length() > 0)
                        {
                            contentToShare += " ";
                        }

                        contentToShare += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    contentToShare = buildShareText(playlist.getCurrentItem());
                }

                if (contentToShare.length() == 0)
                {
                    contentToShare =
                            getString(R.string.listening_to,
                                    ResourceIdHelper.getName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, contentToShare);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            default:
                break;
        }

        if ( ! handled)
        {
            return super.onOptionsItemSelected(item);
        }
        else
        {
            return true;
        }
    }

    /**
     * The group id of a row menu entry names the action and the item id carries the playlist
     * position, so these values must stay distinct from one another.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE          = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION      = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM             = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE                 = 4;

    private static final int CONTEXT_MENU_GROUP_TRACK_INFO            = 6;

    private static final int CONTEXT_MENU_GROUP_DOWNLOAD              = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_ONLY         = 12;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_DELETE       = 13;

    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK            = 14;
    private static final int CONTEXT_MENU_GROUP_REPLAY_TRACK          = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK           = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_TRACK            = 17;
    private static final int CONTEXT_MENU_RESET_ITEM                  = 18;

    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_DELETE_ALL   = 19;

    // Build the contextual menu for each item.
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled)
                {
                    if (isPhoneAvailable())
                    {
                        menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationEnabled)
                {
                    menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled)
                {
                    menu.add(CONTEXT_MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled)
                {
                    menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }

                // Groups 11-19 go on the rows their handlers act on: download, cancel and delete only
                // on a cacheable, non-live item by its cache state, pause and stop only on the row
                // being played.
                if (item != null)
                {
                    // isPlaylistActive being true implies audioService is non-null, so isStopped
                    // is only reached with a player. Without a cache service CacheItem.empty() is
                    // used, so the state checks below read its defaults.
                    boolean playingRow = isPlaylistActive() && !audioService.isStopped() && playlist.isCurrentIndex(position);
                    boolean cacheable = item.isCacheable() && ! item.type.isLiveStream();
                    CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getItem(item.uri) : CacheItem.empty();

                    if (cacheable && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING))
                    {
                        menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_DELETE, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    else if (cacheable && cacheItem.downloaded)
                    {
                        menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_DELETE_ALL, position, 0, R.string.audio_context_menu_delete_cached);
                    }
                    else if (cacheable)
                    {
                        menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
                    }

                    // Play from start is offered for every item; play at position only with a
                    // cacheable item and a bound cache service.
                    menu.add(CONTEXT_MENU_GROUP_PLAY_TRACK, position, 0, R.string.audio_context_menu_play_from_start);

                    if (cacheable && audioCacheService != null)
                    {
                        menu.add(CONTEXT_MENU_GROUP_REPLAY_TRACK, position, 0, R.string.audio_context_menu_play_at_position);
                    }

                    if (playingRow)
                    {
                        menu.add(CONTEXT_MENU_GROUP_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
                        menu.add(CONTEXT_MENU_GROUP_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
                    }

                    // Restart appears on the row being played, or on any cacheable row while the
                    // cache service is bound; its handler resets the player or the cached
                    // progress.
                    if (playingRow || (cacheable && audioCacheService != null))
                    {
                        menu.add(CONTEXT_MENU_RESET_ITEM, position, 0, R.string.audio_context_menu_restart);
                    }
                }
            }
        }
    }

    // Respond to the user tapping on an action.
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist position and the group id carries the action, exactly
        // as onCreateRowContextMenu adds them. An item id of -1 cannot come from a track row, so
        // that case goes to the superclass.
        int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        boolean result = true;
        int groupId = item.getGroupId();
        Intent actionIntent;

        switch (groupId)
        {
            case CONTEXT_MENU_GROUP_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        // pendingItem must be set before showDialog(3), since onPrepareDialog for
                        // the progress dialog reads it to choose and start the lookup.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }

            case CONTEXT_MENU_RESET_ITEM:
            {
                // On the player's current row, restart seeks the player to 0 and also clears the
                // cached progress; on any other row only the cached progress is cleared, which
                // needs the cache service. The rows redraw only when something changed.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    // Is this item the one on the player?
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        // Reset the player position.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Reset the cached position.
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();

                        if (playlistAdapter != null)
                        {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Setting a sound takes two steps: write-settings access first, then the storage
            // permission. For example, ringtone on row 4 without write access calls
            // requestWriteSettingsPermission(SET_RINGTONE_REQUEST, 4); when the settings screen
            // returns with access, onActivityResult calls requestStoragePermission with the stored
            // code and row, and a grant ends in setAsSound(4, TYPE_RINGTONE).
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(SET_RINGTONE_REQUEST, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST, position);
                    }
                }

                break;
            }

            // Same two steps as the ringtone case, ending in TYPE_NOTIFICATION.
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(SET_NOTIFICATION_REQUEST, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST, position);
                    }
                }

                break;
            }

            // Same two steps again, ending in TYPE_ALARM.
            case CONTEXT_MENU_GROUP_SET_ALARM:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(SET_ALARM_REQUEST, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_ALARM_REQUEST, position);
                    }
                }

                break;
            }

            case CONTEXT_MENU_GROUP_SHARE:
            {
                // Builds the text with buildShareText for the tapped row, falling back to the app
                // name; a missing list or item shows an error toast and sends nothing.
                if (shareEnabled)
                {
                    actionIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            String contentToShare = buildShareText(audioItem);

                            if (contentToShare.length() == 0)
                            {
                                contentToShare =
                                    getString(R.string.listening_to,
                                        ResourceIdHelper.getName(this, appNameId));
                            }

                            actionIntent = new Intent(Intent.ACTION_SEND);
                            actionIntent.setType("text/plain");
                            actionIntent.putExtra(Intent.EXTRA_TEXT, contentToShare);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (actionIntent != null)
                    {
                        startActivity(actionIntent);
                    }
                }

                break;
            }

            // Plays the tapped row through playTrackAt, which also makes this list the player's.
            case CONTEXT_MENU_GROUP_PLAY_TRACK:
            {
                playTrackAt(position);

                getAnalyticsEventCategory();
                getActivityTitleForAnalytics();
                break;
            }

            case CONTEXT_MENU_GROUP_REPLAY_TRACK:
            {
                playTrackAt(position);

                getAnalyticsEventCategory();
                getActivityTitleForAnalytics();
                break;
            }

            case CONTEXT_MENU_GROUP_PAUSE_TRACK:
            {
                // Pause acts only on the row the player is currently on in this same list; on
                // other rows nothing happens.
                if (audioService != null && playlist != null)
                {
                    boolean sameList = playlist.matches(audioService.getPlaylist());

                    if (sameList && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }

                break;
            }

            // Stop follows the same rule as pause.
            case CONTEXT_MENU_GROUP_STOP_TRACK:
            {
                if (audioService != null && playlist != null)
                {
                    boolean sameList = playlist.matches(audioService.getPlaylist());

                    if (sameList && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }

                break;
            }

            case CONTEXT_MENU_GROUP_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        boolean isDownloadable = audioItem.isCacheable();
                        boolean isLiveStream = audioItem.type.isLiveStream();

                        // Pass on the index of this track in the playlist,
                        // so it gets looked up in AudioService.
                        if (isDownloadable && ! isLiveStream)
                        {
                            // The play request that should run after the download is wrapped in
                            // PendingIntents. Each gets its own request code from IdGenerator, so
                            // one request does not replace another with an equal intent, and the
                            // nested load intent names the saved list file.
                            int nextRequestId = IdGenerator.next();
                            String title = audioItem.title;

                            // The PLAY intent names the track by its index and carries this list's
                            // id and the manager's action prefix, plus the title only when it is
                            // non-empty.
                            Intent playIntent = new Intent("com.valmelia.lagu.natal.sekolahminggu.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYER_TYPE", 0);

                            if (playlist != null)
                            {
                                playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio455738_PlaylistManager.getActionPrefix());

                            if (title != null && ! title.isEmpty())
                            {
                                playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TITLE", title);
                            }

                            Intent loadIntent =
                                    Audio455738_PlaylistManager.createLoadIntent(
                                            this,
                                            "Audio455738_playlist.json");

                            PendingIntent loadPendingIntent =
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0);

                            playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent playPendingIntent =
                                    PendingIntent.getService(
                                            this,
                                            nextRequestId,
                                            playIntent,
                                            0);

                            if (playPendingIntent != null)
                            {
                                // With a bound cache service the download starts directly with the
                                // play request attached; otherwise the same request goes to the
                                // service as a DOWNLOAD intent with AUTOPLAY set.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                }
                                else
                                {
                                    Intent startCacheIntent = new Intent("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    startCacheIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI", audioItem.uri);

                                    // Start playback once the download is done.
                                    startCacheIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY", true);
                                    startCacheIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(startCacheIntent);
                                }

                                getAnalyticsEventCategory();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                break;
            }

            case CONTEXT_MENU_GROUP_DOWNLOAD_ONLY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        boolean isDownloadable = audioItem.isCacheable();
                        boolean isLiveStream = audioItem.type.isLiveStream();

                        // Download only applies the same cacheable, non-live check, but no play
                        // request is attached and AUTOPLAY is false.
                        if (isDownloadable && ! isLiveStream)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                            else
                            {
                                Intent startCacheIntent = new Intent("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                startCacheIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI", audioItem.uri);
                                startCacheIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY", false);
                                startService(startCacheIntent);
                            }
                        }
                    }
                }

                break;
            }

            case CONTEXT_MENU_GROUP_DOWNLOAD_DELETE:
            {
                if (playlist != null)
                {
                    // Cancelling a download needs a bound cache service; without one, nothing
                    // happens.
                    if (audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }

                break;
            }

            case CONTEXT_MENU_GROUP_DOWNLOAD_DELETE_ALL:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        // Deleting works with or without a bound cache service: directly when
                        // bound, otherwise through a DELETE intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent startCacheIntent = new Intent("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            startCacheIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI", audioItem.uri);
                            startService(startCacheIntent);
                        }
                    }
                }

                break;
            }

            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    private void requestStoragePermission(int permissionRequestCode, int position)
    {
        // The request and row are stored before any dialog, so the listeners and
        // onRequestPermissionsResult can act on them later.
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, a confirm dialog comes first and only its OK
            // button requests the permission; any other button or a cancel clears the stored
            // request. Inside the listener the field is read, which holds the same code as the
            // parameter.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Audio455738.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    Audio455738.this.permissionRequestCode);

                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        Audio455738.this.permissionRequestCode = -1;
                                        Audio455738.this.permissionTrackIndex = -1;

                                        break;
                                    }
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Audio455738.this.permissionRequestCode = -1;
                                Audio455738.this.permissionTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        }
        else
        {
            // Permission has already been granted...
            switch (permissionRequestCode)
            {
                // With the permission already granted, the sound is set at once from the stored
                // row, and the stored request is then cleared.
                case SET_RINGTONE_REQUEST:
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case SET_NOTIFICATION_REQUEST:
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case SET_ALARM_REQUEST:
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers a dialog closed without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * The row stored by requestStoragePermission picks the track, and an empty grantResults counts
     * as not granted. The stored request is cleared after every result, including denials and
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_RINGTONE_REQUEST:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case SET_NOTIFICATION_REQUEST:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case SET_ALARM_REQUEST:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, final int position)
    {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = position;

        // OK opens the system screen for this package's write-settings access with request code
        // 50, which onActivityResult handles; any other button or a cancel clears the stored
        // request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valmelia.lagu.natal.sekolahminggu"));

                                startActivityForResult(intent, 50);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                Audio455738.this.permissionRequestCode = -1;
                                Audio455738.this.permissionTrackIndex = -1;

                                break;
                            }
                        }
                    }
                },

                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio455738.this.permissionRequestCode = -1;
                        Audio455738.this.permissionTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        // Before Android M, write-settings access needs no runtime grant, so it counts as granted.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Static helpers that take the activity as an argument, so code holding a reference to it can
     * clear the lookup state or reset the dialog's scroll.
     */
    static void clearPendingLookup(Audio455738 owner)
    {
        owner.pendingTask = null;
        owner.pendingItem = null;
    }

    static void resetTrackInfoScroll(Audio455738 owner)
    {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Called from the stream info callback once data is available, and with ShoutcastInfo.empty()
     * for a stream URL that is not new. The pending state is cleared at once, so cancelling the
     * progress dialog no longer touches a finished task. The dialog swap is posted to the handler
     * created with the activity, so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        clearPendingLookup(this);

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removing dialog 3 dismisses and drops the progress dialog, so the next
                    // showDialog(3) creates it afresh. showingTrackInfo must be true before
                    // showDialog(2), because prepareTrackInfoDialog fills the views only while it
                    // is set, and the scroll offset is reset so a new track opens at the top.
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    resetTrackInfoScroll(Audio455738.this);
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * The given URL is compared with the field lastTrackInfoUrl. A null URL never counts as new,
     * and a null field makes any non-null URL new.
     */
    private boolean isNewTrackInfo(String url)
    {
        return (url != null) ? ! url.equals(this.lastTrackInfoUrl) : false;
    }

    /**
     * Text for dialog 2, written by applyTrackInfo, saved and restored with the instance state and
     * shown by prepareTrackInfoDialog; a null or empty value hides its section. trackInfoScrollY
     * is the description's scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    int trackInfoScrollY;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            // Dialog 2 shows the track info; its OK button and its cancel both clear
            // showingTrackInfo, so a later prepare leaves the views alone.
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;
            }

            // Dialog 3 is the indeterminate progress shown while a lookup runs. Cancelling it with
            // a task pending cancels the task, clears the lookup state and removes the dialog;
            // with no task pending, cancelling does nothing more.
            case 3:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog)
    {
        // Runs on every showDialog call, not only the first, so dialog 3 starts a new lookup each
        // time it is shown.
        super.onPrepareDialog(dialogID, dialog);
        prepareTrackInfoDialog(dialogID);
    }

    /**
     * Re-renders dialog 2 from the current track info fields, for callers holding the activity.
     */
    static void refreshTrackInfoViews(Audio455738 owner)
    {
        owner.prepareTrackInfoDialog(2);
    }

    private void prepareTrackInfoDialog(int dialogID)
    {

        // Each section of dialog 2 is a heading, a divider and a text view, all shown when the
        // value is non-empty and all GONE otherwise; for example, an empty trackInfoArtist hides
        // the three artist views. The title always shows, falling back to track_has_no_title.
        if (dialogID == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out, because the reachable scroll range depends on the
                            // content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogID == 3)
        {
            if (pendingItem != null)
            {
                final AudioItem item = pendingItem;

                // For live streams, a URL different from lastTrackInfoUrl starts a
                // MetadataFetchTask; the same URL skips the fetch and shows the dialog at once
                // with ShoutcastInfo.empty(), which applyTrackInfo treats as no stream data.
                if (item.type.isLiveStream())
                {
                    if (isNewTrackInfo(item.uri))
                    {
                        pendingItem = item;

                        MetadataFetchTask task = new MetadataFetchTask(new TrackInfoLoadListener(this, item));

                        pendingTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // Other tracks have their tags read: assets through an AssetMetadataTask on a
                    // file descriptor, everything else through a CacheFileTask on the URI. Both
                    // report to InfoDialogListener.
                    pendingItem = item;

                    MetadataListener callback = new InfoDialogListener(this, item);

                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        pendingTask = task;

                        String assetPath = null;

                        try
                        {
                            String name = item.uri;
                            String dir = playlist != null ? playlist.folder : null;

                            // The asset path joins the playlist folder and the track URI with a
                            // slash when the folder is non-empty; for example folder "songs" and
                            // uri "a.mp3" give "songs/a.mp3", and without a folder the URI is used
                            // alone.
                            assetPath = (dir != null && ! "".equals(dir)) ? (dir + "/" + name) : name;
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            task.execute(fd);
                        }
                        catch (IOException e)
                        {
                            // A missing or unreadable asset ends the lookup: the pending state is
                            // cleared and the dialog shows the item's own title and description.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new InfoDialogRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        CacheFileTask task = new CacheFileTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // There is nothing to look up, so the progress dialog is closed with a toast.
                if (handler != null)
                {
                    handler.post(new ErrorToastRunnable(this));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
            // access now granted and a request stored, the flow moves on to the storage
            // permission; without access the stored request is dropped. Only canWriteSettings
            // decides, not the result code.
            case 50:
            {
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    {
                        requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }

                break;
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneAvailable()
    {
        boolean phoneAvailable = true;

        // PHONE_TYPE_NONE marks a device without a phone radio; when no TelephonyManager is
        // returned, the device is taken to have a phone.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            phoneAvailable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return phoneAvailable;
    }

    /**
     * Checks run in order: mounted external storage, a list, a valid row, a non-live track and,
     * for ringtones only, a phone. Each failure shows its own toast. When all pass,
     * SetRingtoneService gets the item, the list's folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int type)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (audioItem != null)
                {
                    // Live streams can't be used.
                    if (audioItem.type.isLiveStream())
                    {
                        String typeName = getTypeLabel(type);

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                    Toast.LENGTH_LONG).show();

                        return;
                    }

                    boolean typeIsRingtone = type == RingtoneManager.TYPE_RINGTONE;

                    // A ringtone needs a device with a phone.
                    if (! isPhoneAvailable() && typeIsRingtone)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();

                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every caller in this class passes TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other
     * type throws.
     */
    private String getTypeLabel(int type)
    {
        String typeName;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                typeName = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return typeName;
    }

    /**
     * Builds "title (album, artist, year) uri", leaving out empty parts. For example, title
     * "Song", artist "Choir", year "1999" and uri "a.mp3" give "Song (Choir, 1999) a.mp3". Without
     * a title, only the URI is used. A non-empty result is wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem audioItem)
    {
        String contentToShare = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String audioItemAlbum = audioItem.album;
                String audioItemArtist = audioItem.artist;
                String audioItemYear = audioItem.year;

                // The parenthesised part appears only when at least one of album, artist and year
                // is non-empty, joined by ", " in that order; album "Live" and artist "Choir" with
                // no year give "Song (Live, Choir)".
                boolean haveAlbum = (audioItemAlbum != null && audioItemAlbum.length() > 0);
                boolean haveArtist = (audioItemArtist != null && audioItemArtist.length() > 0);
                boolean haveYear = (audioItemYear != null && audioItemYear.length() > 0);

                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";

                    if (haveAlbum)
                    {
                        title += audioItemAlbum;

                        if (haveArtist)
                        {
                            title += ", " + audioItemArtist;
                        }

                        if (haveYear)
                        {
                            title += ", " + audioItemYear;
                        }
                    }
                    else if (haveArtist)
                    {
                        title += audioItemArtist;

                        if (haveYear)
                        {
                            title += ", " + audioItemYear;
                        }
                    }
                    else if (haveYear)
                    {
                        title += audioItemYear;
                    }

                    title += ")";
                }

                // The URI is appended after a space only when the item reports it as shareable.
                if (audioItem.hasShareableUri())
                {
                    contentToShare = title;

                    if (contentToShare.length() > 0)
                    {
                        contentToShare += " ";
                    }

                    contentToShare += audioItem.uri;
                }
                else
                {
                    contentToShare = title;
                }
            }
            else
            {
                // Without a title the URI alone is used, and a missing or empty URI leaves the
                // text empty.
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0)
                {
                    contentToShare = audioItem.uri;
                }
            }
        }

        // An empty result stays empty instead of being wrapped, so callers can test its length and
        // fall back to the app name.
        contentToShare = contentToShare.length() == 0 ? "" : getString(R.string.listening_to, contentToShare);

        return contentToShare;
    }

    // Handle button clicks.
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewID = v.getId();

            if (viewID == R.id.play)
            {
                // Play makes this list the player's and starts at the list's current index, or 0
                // with no list. It does not check isPlaylistActive, so it can take over a player
                // busy with another list.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);

                    getAnalyticsEventCategory();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewID == R.id.pause)
            {
                if (audioService != null)
                {
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewID == R.id.stop)
            {
                if (audioService != null)
                {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewID == R.id.prev)
            {
                // With this list on the player, previous goes to the service; otherwise only the
                // local current index moves and the rows redraw, so a later play starts from the
                // new row.
                if (isPlaylistActive())
                {
                    this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewID == R.id.next)
            {
                // Same as previous, with a MANUAL advance reason for the local list.
                if (isPlaylistActive())
                {
                    this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewID == R.id.indicator_shuffle)
            {
                // Check whether we need to turn on or off shuffle.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                    // naming the new mode.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewID == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    private void showRefreshAction()
    {
        // With the menu item present, its action view is expanded at once; otherwise
        // refreshPending keeps the request for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    private void hideRefreshAction()
    {
        // Collapses the item if the menu exists and always drops a pending request.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    private void refreshPlayerUi()
    {
        // The seek bar is looked up on every call, since onStop clears the field. With the player
        // on this list the bar is enabled and filled from the player; otherwise the controls go to
        // the idle state with no_track.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded())
                {
                    // The bar's maximum is the player's duration, so progress and seek values
                    // share the units of getCurrentPosition and seekTo.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // Re-set the status text if there is none yet.
                    if (titleView == null || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        // The title is taken from the player when the view was cleared, nothing
                        // was shown yet, or the idle text is showing.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();

                    if ( pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();

                    // A duration of -1 means unknown, and the total label then shows 0:00.
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Any queued update is removed first, so repeated refreshes keep a single
                        // once-a-second chain.
                        seekBar.removeCallbacks(progressUpdater);
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. Only changes made by the user are acted
                // on: the player seeks only while this list is active, but the time label follows
                // the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlaylistActive())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // isPlaylistActive being true guarantees audioService is set here.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                Audio455738.this.stopTimeBlink();

                // Rows redraw to match the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * maxAgeInMillisecs limits how old the saved file may be; DateUtils.DAY_IN_MILLIS is one day. The results
     * arrive as the manager broadcasts handled in PlaylistManagerReceiver.
     */
    private void loadPlaylistFromFile(long maxAgeInMillisecs)
    {
        // Load the expanded playlist using the PlaylistManager.
        Intent load = new Intent(
                "com.valmelia.lagu.natal.sekolahminggu.Audio455738.PlaylistManager.action.LOAD",
                null,
                this,
                Audio455738_PlaylistManager.class);

        // Set the filename for the expanded playlist as saved.
        load.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME", "Audio455738_playlist.json");

        // Maximum age of the saved playlist, in milliseconds.
        load.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);

        // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the
        // receiver answers by expanding the list again.
        startService(load);
    }

    private void savePlaylistToFile()
    {
        // Save the playlist using the PlaylistManager.
        Intent save = new Intent(
                "com.valmelia.lagu.natal.sekolahminggu.Audio455738.PlaylistManager.action.SAVE",
                null,
                this,
                Audio455738_PlaylistManager.class);

        // Set the filename for the expanded playlist as saved.
        save.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME", "Audio455738_playlist.json");

        // The list object is handed over before the service starts, so the manager already has it
        // when it handles SAVE.
        Audio455738_PlaylistManager.setCurrentPlaylist(playlist);

        startService(save);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // sameList is decided against the old list before it is replaced. It is true when the
            // player holds no list or one that matches, and false without a player or with a
            // non-matching list.
            if ("com.valmelia.lagu.natal.sekolahminggu.Audio455738.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Is the audio service playing this playlist?
                boolean sameList = true;

                if (audioService == null ||
                        (audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist)))
                {
                    sameList = false;
                }

                // Keep the current shuffle and repeat modes.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                // The stored modes replace whatever modes the loaded file carried, so a reload
                // never changes the user's choice.
                Playlist.ShuffleMode oldPlaylistMode = getPlaylistMode();

                // Get the newly restored state and refresh the UI accordingly.
                Playlist newPlaylist = Audio455738_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldPlaylistMode;

                    // The new list goes to the player through syncServicePlaylist before the
                    // adapter, indicators and saved file follow; the file is saved again so it
                    // holds the modes just applied.
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updatePlaylistModeIndicators();
                    savePlaylistToFile();

                    // When the player already held this list, it is given the new object again
                    // with its start position at 0.
                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null)
                    {
                        if (isPlaylistActive())
                        {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                            {
                                startTimeBlink();
                            }
                        }
                    }
                }
            }
            else if ("com.valmelia.lagu.natal.sekolahminggu.Audio455738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Loading failed, so expand the playlist again.
                expandPlaylist();
            }
            else if ("com.valmelia.lagu.natal.sekolahminggu.Audio455738.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Is the audio service playing this playlist?
                boolean sameList = true;

                // Same steps as the loaded case, but without saving here, since expandPlaylist
                // already passed SAVE_AFTER_EXPANDING; the refresh progress is hidden whether or
                // not a list arrived.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist)))
                {
                    sameList = false;
                }

                // Keep the current shuffle and repeat modes.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldPlaylistMode = getPlaylistMode();

                // Get the newly restored state and refresh the UI accordingly.
                Playlist newPlaylist = Audio455738_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldPlaylistMode;

                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updatePlaylistModeIndicators();

                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.valmelia.lagu.natal.sekolahminggu.Audio455738.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // We don't do anything when we get a playlist save event.
            }
            else if ("com.valmelia.lagu.natal.sekolahminggu.Audio455738.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is parsed with valueOf, which throws for a name that is not a
                // PlaylistStatus constant. Only ERROR_EXPANDING changes the screen, by hiding the
                // refresh progress.
                String errorCode = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.STATUS");

                if (errorCode != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorCode);

                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The results of setting a ringtone are not shown.
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only while the player plays this list, so playback of another
        // list shows play. Each button is looked up once if still missing.
        boolean showPauseButton = isPlaying;
        boolean isPlaylistActive = isPlaylistActive();

        if (showPauseButton && isPlaylistActive)
        {
            showPauseButton = true;
        }
        else
        {
            showPauseButton = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Defaults used until applyToolbarColors resolves the theme. Primary marks an active control
     * and secondary an inactive indicator.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            // SHUFFLE tints the current icon with the primary color; any other mode restores the
            // shuffle icon and tints it with the secondary color.
            switch (mode)
            {
                case SHUFFLE:
                {
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null)
        {
            // ALL_TRACKS and OFF share the repeat icon and differ only in tint, primary versus
            // secondary; ONE_TRACK switches to the repeat-one icon in primary.
            switch (mode)
            {
                case ALL_TRACKS:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ONE_TRACK:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default:
                case OFF:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    private void showToast(String message)
    {
        // Null and empty messages show nothing.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is stored even when the title view cannot be found, so the saved state and
        // the title checks still see the latest text.
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void stopTimeBlink()
    {
        // The blinker is stopped and the label forced visible only once currentTimeView has been
        // looked up; otherwise the call does nothing.
        if (timeBlinker != null)
        {
            if (currentTimeView != null)
            {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startTimeBlink()
    {
        if (timeBlinker != null)
        {
            timeBlinker.start();
        }
    }

    /**
     * Used on Stopped: the seek bar, looked up again if cleared, and the time label both go back
     * to zero.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean cachedFileExists(String path)
    {
        // False without a bound cache service or for an empty path; otherwise the cache service
        // maps the URI to a local file path, and that file's existence decides. Called from
        // CacheSyncTask on its worker thread.
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * metadata is compared by identity with ShoutcastInfo.empty(), so only that instance counts
     * as empty. A status of 0 shows offline, and any other value shows online.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo metadata)
    {
        // Stream data adds the song title after a blank line and builds five lines: status,
        // listeners, peak, maximum and bitrate. For example, item title "Radio" with song title
        // "Hymn" gives "Radio", two line separators, then "Hymn"; an empty song title leaves just
        // "Radio".
        if (metadata != null && metadata != ShoutcastInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared, so dialog 2 hides those sections for every
        // lookup that ends here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a freshly loaded or expanded playlist to the player while keeping the player's
        // current track selected in it. Both callers assign playlist = newPlaylist first, so the
        // isIdentical check compares the player's list with the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null)
            {
                // ensureInitialized is called before the comparisons below.
                Playlist.ensureInitialized();

                if ( ! oldPlaylist.isIdentical(playlist))
                {
                    if ( ! oldPlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // The old list's current index is kept when its item is still the player's
                    // current item. Otherwise the player's item is searched in the new list, first
                    // as an item and then by URI; for example, a current item found only by URI at
                    // row 5 gives index 5. A result of -1, or one out of range, leaves the new
                    // list's index as it was.
                    int newPlaylistTrackIndex = oldPlaylist.getCurrentIndex();

                    if (newPlaylistTrackIndex == -1 ||
                            ! AudioItem.areSame(oldPlaylist.getItem(newPlaylistTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentAudioItem = audioService.getCurrentItem();

                        if (currentAudioItem != null)
                        {
                            newPlaylistTrackIndex = newPlaylist.indexOf(currentAudioItem);

                            if (newPlaylistTrackIndex == -1)
                            {
                                newPlaylistTrackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        }
                        else
                        {
                            newPlaylistTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newPlaylistTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(newPlaylistTrackIndex);
                    }
                }

                // The new list records the player's current state.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Reached unless the early return above fired, so a player with a matching or
            // identical list, or with no list at all, ends up holding the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updatePlaylistModeIndicators()
    {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Request codes for the three sound kinds, kept in permissionRequestCode and passed as the
     * runtime permission request code.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;

    /**
     * These switches are read both when the row menu is built and when an entry is handled; all
     * are true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed answers to the base class: the analytics type, no custom window color, not a
        // detail screen, and the toolbar enabled.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // Brings the cache states of the playlist items in line with the player and the files.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * Runs on the main thread after a pass; the rows redraw only when the pass changed
         * something and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result)
        {
            if ( ! isCancelled() && result && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs on a worker thread and walks the whole list once, checking isCancelled before each
         * item. With a player it also marks the player's current item; without one it only
         * reconciles the cache flags with the files.
         */
        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean changed = false;

            if (playlist != null && audioCacheService != null)
            {
                // The storage and auto-download settings are read once per pass.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    // For a list the player is not playing, AudioItem.empty() is used in place of
                    // the player's item, and sameList also guards each later branch.
                    AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count && ! isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSame(currentItem);

                            if (audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // A downloaded flag is dropped when storage is unavailable or the
                                // file is gone. A DOWNLOADED state without the flag is confirmed
                                // when the file exists and otherwise reset to NONE; either way the
                                // pass counts a change.
                                if (cacheItem.downloaded)
                                {
                                    if ( ! (storageAvailable && cachedFileExists(uri)))
                                    {
                                        audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && cachedFileExists(uri))
                                    {
                                        audioCacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // state comes from the cacheItem fetched above, before any
                                // setStatus in this pass. Queued downloads resume when downloads
                                // are allowed, except for non-cacheable items and live streams.
                                // PLAYING or STREAMING on anything but the player's current item
                                // becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && ! audioItem.type.isLiveStream())
                                    {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && ( ! sameList || ! isCurrent))
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The player's current item in this list is marked STREAMING or
                            // PLAYING while playing and PAUSED while paused; in any other player
                            // state it is left as it is and no change is counted.
                            if (sameList && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if ( ! audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = playlist.size();

                    // Without a player only the file checks run. continue skips an item whose
                    // downloaded file still exists, or whose state is not DOWNLOADED, so no change
                    // is counted for it.
                    for (int i = 0; i < count && ! isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;

                            if (audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    if (storageAvailable && cachedFileExists(uri))
                                    {
                                        continue;
                                    }

                                    audioCacheService.setCached(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (storageAvailable && cachedFileExists(uri))
                                    {
                                        audioCacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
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

        /**
         * Nothing happens on cancel; AsyncTask calls this instead of onPostExecute, so a cancelled
         * pass never redraws.
         */
        @Override
        protected final void onCancelled()
        {
        }
    }
}
