/*
 * Shows the now-playing screen for one library item and keeps it in step with the shared ExoPlayer
 * instance. newInstance packs the arguments, onCreate unpacks them, onCreateView builds the views,
 * and onViewCreated hands the fragment to the host through onPlayReady so the host can deliver
 * onTick calls. Position and time labels are refreshed from player state callbacks and from
 * throttled ticks. The play/pause icon follows button presses and local broadcasts, and the volume
 * bar follows the music stream through a SettingsContentObserver kept from onAttach to onDetach.
 * The host activity must implement OnPlayerFragmentInteractionListener, which carries out
 * play/pause, menu and more-episodes requests.
 */
package com.sylevik.android.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sylevik.android.R;
import com.sylevik.android.application.AycApplication;
import com.sylevik.android.application.DatasourceSingleton;
import com.sylevik.android.application.ExoPlayerSingleton;
import com.sylevik.android.datas.Datasource;
import com.sylevik.android.models.LibraryItem;
import com.sylevik.android.util.CommonConstants;
import com.sylevik.android.util.ImageUtil;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class PlayerFragment extends Fragment implements ExoPlayer.Listener,
        VariableSpeedMediaCodecAudioTrackRenderer.WorkListener,
        SettingsContentObserver.ChangeListener, View.OnClickListener {
    private static final boolean DEBUG = false;
    /**
     * Keys of the argument bundle written by newInstance and read back in onCreate.
     */
    private static final String ARG_ITEM = "param1";
    private static final String ARG_START_IMMEDIATE = "param2";
    private static final String ARG_PLAYBACK_RATE = "param3";
    private static final String TAG = PlayerFragment.class.getSimpleName();
    private ImageView mCoverArt;
    private TextView mTitle;
    private TextView mTimerText;
    private TextView mPlayerRateText;
    private SeekBar mSeekBar;
    private SeekBar mVolumeSeekbar;
    private TextView mTimeRemaining;
    private TextView mTimeCurrent;
    /**
     * Play/pause button; its icon is switched by its own click handler and by the exo play/paused
     * broadcasts.
     */
    private ImageButton pb;
    private LibraryItem item;
    private Datasource mDatasource;
    private boolean mStartImmediate;
    /**
     * One-shot flag: the next onProgressChanged seeks the player to the bar's progress and clears
     * it. It is set on touch start.
     */
    private boolean mSeek;
    private BroadcastReceiver mMessageReceiver;
    private OnPlayerFragmentInteractionListener mListener;
    /**
     * Absolute path of the item's downloaded audio, built in onCreate; it stays null when the item
     * has no local URL, which makes the background title lookup return early.
     */
    private String mAudioLocation;
    private TextView mMoreEpisodes;
    private TextView mSleepTimer;
    private Tracker mTracker;
    private SettingsContentObserver mSettingsContentObserver;
    /**
     * Position of the last onTick refresh or the last user seek. onTick skips refreshes until the
     * reported position passes this by more than 1000 or falls below it.
     */
    private long mLastPosition;
    /**
     * Playback rate from the arguments, used only to pick the speed label.
     */
    private float mPlayerRate;
    /**
     * Set in initVolumeControl and read again by onVolumeChanged to move the volume bar.
     */
    private AudioManager mAudioManager = null;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param startImmediate true if the player should start.
     * @return A new instance of fragment PlayerFragment.
     */
    public static PlayerFragment newInstance(LibraryItem item, boolean startImmediate, float currentPlaybackRate) {
        // Fragment arguments survive recreation of the fragment, so all three values travel in the
        // bundle rather than in fields.
        PlayerFragment fragment = new PlayerFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ITEM, item);
        args.putBoolean(ARG_START_IMMEDIATE, startImmediate);
        args.putFloat(ARG_PLAYBACK_RATE, currentPlaybackRate);
        fragment.setArguments(args);
        return fragment;
    }

    public PlayerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            item = getArguments().getParcelable(ARG_ITEM);
            mStartImmediate = getArguments().getBoolean(ARG_START_IMMEDIATE);
            // The 1.0f default applies only when the rate key is absent from the bundle.
            mPlayerRate = getArguments().getFloat(ARG_PLAYBACK_RATE, 1.0f);
            // With no item, returning here also skips the datasource and tracker lookups below.
            // With no local path, mAudioLocation stays null.
            if (item == null) return;
            String path;
            if ((path = item.getLocalUrl()) != null) {
                // For example a local URL of a.mp3 gives the storage directory followed by /a.mp3.
                mAudioLocation = AycApplication.getInternalStorageDirectory() + "/" + path;
            }
        }

        // The datasource is used later by updateItemTitle and the tracker by onResume.
        mDatasource = DatasourceSingleton.getInstance().getDatasource();
        mTracker = AycApplication.getInstance().getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_audio_player, container, false);
        mCoverArt = (ImageView) v.findViewById(R.id.iv_cover);
        mTitle = (TextView) v.findViewById(R.id.tv_episode_title);
        mTimerText = (TextView) v.findViewById(R.id.tv_remaining_time);
        mTimerText.setOnClickListener(this);
        mPlayerRateText = (TextView) v.findViewById(R.id.tv_play_speed);
        mPlayerRateText.setOnClickListener(this);
        mMoreEpisodes = (TextView) v.findViewById(R.id.tv_more_episodes);
        mMoreEpisodes.setOnClickListener(this);
        mSleepTimer = (TextView) v.findViewById(R.id.tv_sleep_timer);
        mSleepTimer.setOnClickListener(this);
        // Only the five rates known to getRateText give a label; any other rate leaves the text
        // empty.
        setRateText(getRateText(mPlayerRate));

        // INVISIBLE rather than GONE keeps the layout space of the more-episodes label for
        // non-episodes.
        if (item.isEpisode()) {
            mMoreEpisodes.setVisibility(View.VISIBLE);
        } else {
            mMoreEpisodes.setVisibility(View.INVISIBLE);
        }
        mSeekBar = (SeekBar) v.findViewById(R.id.seekBar);
        // Bar units are player milliseconds, because its max and progress are set from getDuration
        // and getCurrentPosition.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A seek also moves mLastPosition, so onTick waits for the position to pass the
                // seek target before refreshing.
                if (mSeek) {
                    mSeek = false;
                    mLastPosition = progress;
                    ExoPlayerSingleton.getInstance().getExoplayer().seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Arms the one-shot seek so the first progress change of this drag moves the
                // player.
                mSeek = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The player goes to where the bar is released.
                mLastPosition = seekBar.getProgress();
                ExoPlayerSingleton.getInstance().getExoplayer().seekTo(seekBar.getProgress());
            }
        });
        mVolumeSeekbar = (SeekBar) v.findViewById(R.id.seek_bar_volume_control);
        mTimeCurrent = (TextView) v.findViewById(R.id.tv_current_time);
        mTimeRemaining = (TextView) v.findViewById(R.id.tv_time_remaining);
        pb = (ImageButton) v.findViewById(R.id.ib_play_pause);
        // The icon shows pause when playback is about to start, play otherwise.
        if (mStartImmediate) {
            pb.setImageDrawable(ContextCompat.getDrawable(AycApplication.getAppContext(), R.drawable.ic_pause_black_24dp));
        } else {
            pb.setImageDrawable(ContextCompat.getDrawable(AycApplication.getAppContext(), R.drawable.ic_play_arrow_black_24dp));
        }
        pb.setTag(pb.getDrawable());
        pb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The icon is chosen from the state before the host toggles playback, so
                        // it shows the state after the toggle: a player not set to play gets the
                        // pause icon.
                        if (!ExoPlayerSingleton.getInstance().getExoplayer().getPlayWhenReady()) {
                            pb.setImageDrawable(ContextCompat.getDrawable(AycApplication.getAppContext(), R.drawable.ic_pause_black_24dp));
                        } else {
                            pb.setImageDrawable(ContextCompat.getDrawable(AycApplication.getAppContext(), R.drawable.ic_play_arrow_black_24dp));
                        }

                    }
                });
                // The host performs the actual play/pause switch.
                mListener.onPlayPause();
            }
        });
        initVolumeControl();
        setCoverArt();
        return v;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host receives this fragment as its WorkListener, which is the path by which onTick
        // arrives.
        mListener.onPlayReady(this);
        if (mStartImmediate) {
            ExoPlayerSingleton.getInstance().getExoplayer().setPlayWhenReady(true);
        }
        // Registers the fragment as player listener so onPlayerStateChanged can size the bar and
        // set the labels.
        setupSeekBar();
    }

    private void setupSeekBar() {
        ExoPlayerSingleton.getInstance().getExoplayer().addListener(this);
    }

    /**
     * Sizes the volume bar to 0..maximum of the music stream and starts it at the current volume;
     * any exception is printed and leaves the bar without a listener.
     */
    private void initVolumeControl() {
        try {
            mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            mVolumeSeekbar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            mVolumeSeekbar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            mVolumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Flags 0 change the volume without showing system UI; setProgress calls from
                    // onVolumeChanged also land here and write back the value just read.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks the listener interface fails with a RuntimeException.
        if (context instanceof OnPlayerFragmentInteractionListener) {
            mListener = (OnPlayerFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnPlayerFragmentInteractionListener");
        }
        // The observer watches all of Settings.System, descendants included, and its Handler is
        // created on the attaching thread, where onChange is then delivered.
        mSettingsContentObserver = new SettingsContentObserver(AycApplication.getAppContext(), new Handler(), this);
        AycApplication.getAppContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, mSettingsContentObserver
        );
    }


    /**
     * Sets the title label and loads the cover; only non-episodes without a preferred title fall
     * back to reading the title from the audio file's metadata.
     */
    private void setCoverArt() {
        if (item.isEpisode()) {
            mTitle.setText(item.getTitle());
            // Episodes always show the item title and never trigger a metadata lookup.
            ImageUtil.loadImage(item.getRemoteArtUrl(), mCoverArt);
        } else {
            ImageUtil.loadImage(item.getRemoteArtUrl(), mCoverArt);
            if (item.getPreferredTitle() != null) {
                mTitle.setText(item.getPreferredTitle());
            } else {
                mTitle.setText(item.getTitle());
                // Read the title from the local file's metadata in the background
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The platform retriever is tried first. FFmpeg is tried only when it
                        // finds no title.
                        // With no local path or file, the label keeps the item title and nothing
                        // is stored.
                        if (mAudioLocation == null || !new File(mAudioLocation).exists()) {
                            return;
                        }
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        mmr.setDataSource(mAudioLocation);
                        String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        try {
                            mmr.release();
                        } catch (IOException ignored) {
                            // Newer platforms declare it; there is nothing left to release.
                        }
                        if (title != null) {
                            // A found title is set on the item, saved through the datasource and
                            // flagged, so later screens take the preferred-title branch.
                            item.setPreferredTitle(title);
                            updateItemTitle(item, title);
                            item.titleSet(true);
                        } else {
                            try {
                                // Class.forName checks that the FFmpeg retriever is present; a
                                // missing class or native library throws and is swallowed, leaving
                                // the title unchanged.
                                Class.forName("wseemann.media.FFmpegMediaMetadataRetriever");
                                FFmpegMediaMetadataRetriever ffmmr = new FFmpegMediaMetadataRetriever();
                                ffmmr.setDataSource(mAudioLocation);
                                String ffmmrt = ffmmr.extractMetadata("title");
                                if (ffmmrt != null) {
                                    item.setPreferredTitle(ffmmrt);
                                    updateItemTitle(item, ffmmrt);
                                    item.titleSet(true);
                                    ffmmr.release();
                                }
                            } catch (ClassNotFoundException | LinkageError e) {
                                // FFMpeg class or its native library not found
                            }
                        }
                        // The lookup can finish after the fragment has left its activity; the
                        // label update is then skipped.
                        if(getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // When neither retriever found a title, the item title stays.
                                mTitle.setText((item.getPreferredTitle() != null) ? item.getPreferredTitle() : item.getTitle());
                            }
                        });

                    }
                });
            }
        }
    }

    /**
     * Saves the title for the item through the shared datasource; it is called from the background
     * lookup thread.
     */
    private void updateItemTitle(LibraryItem item, String title) {
        mDatasource.updateTitleForLibraryItem(item, title);
    }

    @Override
    public void onResume() {
        super.onResume();
        ExoPlayerSingleton.getInstance().getExoplayer().addListener(this);
        // A fresh receiver is registered for both the paused and the play action; onPause
        // unregisters it.
        setupMessageReceiver();
        LocalBroadcastManager.getInstance(AycApplication.getAppContext())
                .registerReceiver(mMessageReceiver, new IntentFilter(getString(R.string.message_event_exo_paused)));
        LocalBroadcastManager.getInstance(AycApplication.getAppContext())
                .registerReceiver(mMessageReceiver, new IntentFilter(getString(R.string.message_event_exo_play)));

        // Analytics
        // One screen-view hit is sent on every resume.
        mTracker.setScreenName(CommonConstants.NOW_PLAYING_SCREEN);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops state callbacks and broadcasts while paused; onResume starts both again. onTick
        // is unaffected because it comes through the host.
        ExoPlayerSingleton.getInstance().getExoplayer().removeListener(this);
        LocalBroadcastManager.getInstance(AycApplication.getAppContext()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Pairs with the registration in onAttach so the observer stops calling onVolumeChanged on
        // a detached fragment.
        AycApplication.getAppContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
    }

    /**
     * Reads duration and position from the player, sets the bar at once on the callback thread,
     * and formats both labels. Example: 3,725,000 ms remaining gives hours 1, minutes 62 - 60 = 2,
     * seconds 3725 - 3720 = 5, so "-1:02:05"; a position of 65,000 ms has zero hours and gives
     * "01:05".
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        final long duration = ExoPlayerSingleton.getInstance().getExoplayer().getDuration();
        // The casts to int keep positions up to Integer.MAX_VALUE milliseconds, about 24 days.
        mSeekBar.setMax((int) duration);
        final long current = ExoPlayerSingleton.getInstance().getExoplayer().getCurrentPosition();
        mSeekBar.setProgress((int) current);
        long millisUntilFinish = duration - current;
        String remainingTimeText;
        String currentTimeText;
        long untilH = TimeUnit.MILLISECONDS.toHours(millisUntilFinish);
        long currH = TimeUnit.MILLISECONDS.toHours(current);
        if (untilH > 0) {
            remainingTimeText = String.format("-%d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millisUntilFinish),
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinish) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinish)),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinish) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinish)));
        } else {
            remainingTimeText = String.format("-%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinish),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinish) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinish)));
        }
        if (currH > 0) {
            currentTimeText = String.format("%d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(current),
                    TimeUnit.MILLISECONDS.toMinutes(current) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(current)),
                    TimeUnit.MILLISECONDS.toSeconds(current) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(current)));
        } else {
            currentTimeText = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(current),
                    TimeUnit.MILLISECONDS.toSeconds(current) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(current)));
        }

        // When the fragment is not added, the labels are left as they were while the bar has
        // already been updated.
        if (!isAdded()) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTimeRemaining.setText(remainingTimeText);
                mTimeCurrent.setText(currentTimeText);
            }
        });
    }

    @Override
    public void onPlayWhenReadyCommitted() {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    /**
     * Example of the throttle: with mLastPosition 5000, a tick at 5800 is skipped, 6001 refreshes,
     * and 4000 refreshes as a skip back. The labels are built from the player's
     * getCurrentPosition, not from positionUs.
     */
    @Override
    public void onTick(long positionUs, long elapsedRealtimeUs, boolean sourceIsReady) {
        // Throttles label and bar updates to when the position moves past the last refresh by more
        // than 1000, or back before it (a skip back).
        if (positionUs > mLastPosition + 1000 || positionUs < mLastPosition) {
            mLastPosition = positionUs;
            long duration = ExoPlayerSingleton.getInstance().getExoplayer().getDuration();
            final long current = ExoPlayerSingleton.getInstance().getExoplayer().getCurrentPosition();
            long millisUntilFinish = duration - current;
            String remainingTimeText;
            String currentTimeText;
            long untilH = TimeUnit.MILLISECONDS.toHours(millisUntilFinish);
            long currH = TimeUnit.MILLISECONDS.toHours(current);
            if (untilH > 0) {
                remainingTimeText = String.format("-%d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinish),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinish) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinish)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinish) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinish)));
            } else {
                remainingTimeText = String.format("-%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinish),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinish) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinish)));
            }
            if (currH > 0) {
                currentTimeText = String.format("%d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(current),
                        TimeUnit.MILLISECONDS.toMinutes(current) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(current)),
                        TimeUnit.MILLISECONDS.toSeconds(current) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(current)));
            } else {
                currentTimeText = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(current),
                        TimeUnit.MILLISECONDS.toSeconds(current) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(current)));
            }
            // The refresh is posted to the activity's UI thread and dropped once the fragment has
            // no activity.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike onPlayerStateChanged, here the bar is also updated on the UI
                        // thread.
                        mSeekBar.setMax((int) duration);
                        mSeekBar.setProgress((int) current);
                        mTimeRemaining.setText(remainingTimeText);
                        mTimeCurrent.setText(currentTimeText);
                    }
                });
            }

        }
    }

    @Override
    public void onVolumeChanged() {
        if (isAdded()) {
            mVolumeSeekbar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    @Override
    public void onClick(View v) {
        // Each clickable id maps to an option code handed to the host: 1 for sleep timer, 3 for
        // speed, 0 for bookmarks; the host decides what each code opens.
        switch (v.getId()) {
            case R.id.tv_sleep_timer:
                setupMenu(1);
                break;
            case R.id.tv_play_speed:
                setupMenu(3);
                break;
            case R.id.tv_more_episodes:
                mListener.onMoreEpisodesClicked(item);
                break;
            case R.id.fl_bookmark_menu:
                setupMenu(0);
                break;
        }
    }


    /**
     * A new receiver is built on each resume and unregistered on pause. It swaps the play/pause
     * icon on the button's UI thread.
     */
    private void setupMessageReceiver() {


        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if(isAdded()) {
                    // Actions are compared with the same string resources used in the filters in
                    // onResume; a play event shows the pause icon and a paused event shows the
                    // play icon.
                    if (intent.getAction().equals(getString(R.string.message_event_exo_paused))) {
                        Log.d(TAG, "event-exo-paused");
                        // post runs the icon change on the button's UI thread.
                        pb.post(new Runnable() {
                            @Override
                            public void run() {
                                pb.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
                            }
                        });

                    } else if (intent.getAction().equals(getString(R.string.message_event_exo_play))) {
                        Log.d(TAG, "event-exo-play");
                        pb.post(new Runnable() {
                            @Override
                            public void run() {
                                pb.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_24dp));
                            }
                        });

                    }
                }
            }
        };
    }

    private void setupMenu(int type) {
        mListener.onOpenOptions(type);
    }


    /**
     * Lets the host push sleep-timer text from any thread; the text is ignored while the fragment
     * is not added.
     */
    public void updateTimerText(final String text) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTimerText.setText(text);
                }
            });
        }
    }

    /**
     * Matches on String.valueOf(rate), so only exactly 0.5, 1.0, 1.25, 1.5 and 2.0 map to text:
     * 1.0f gives "1.0" and "1x Speed", while 1.75f gives "1.75" and an empty label.
     */
    private String getRateText(float rate) {
        String rateText = "";
        String rateKey = String.valueOf(rate);
        switch (rateKey) {
            case "0.5":
                rateText = "0.5x Speed";
                break;
            case "1.0":
                rateText = "1x Speed";
                break;
            case "1.25":
                rateText = "1.25x Speed";
                break;
            case "1.5":
                rateText = "1.5x Speed";
                break;
            case "2.0":
                rateText = "2x Speed";
                break;
        }
        return rateText;
    }

    /**
     * Public so the host can relabel after a speed change; it needs the view from onCreateView.
     */
    public void setRateText(String text) {
        mPlayerRateText.setText(text);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnPlayerFragmentInteractionListener {
        void onOpenOptions(int type);

        /**
         * Receives this fragment from onViewCreated so the host can forward renderer ticks to
         * onTick.
         */
        void onPlayReady(VariableSpeedMediaCodecAudioTrackRenderer.WorkListener workListener);

        void onPlayPause();

        void onMoreEpisodesClicked(LibraryItem item);
    }
}
