/*
 * Shows a four-page pager (library, book, podcast and course discovery) with podcast, player,
 * bookmark and settings fragments added over it, each tracked by a flag that onBackPressed checks
 * in order to close the innermost first. Playback uses the shared ExoPlayer: item clicks reset it
 * to a stored resume position, startPlayer builds a renderer at the current speed, and pausing,
 * switching or the sleep timer save the position through Datasource. A bottom sheet list drives
 * bookmarks, the sleep timer and speed. Episode downloads are queued before returning to the
 * library, and SharedPreferences flags gate a one-off file cleanup and a rating dialog chain.
 */
package com.sylevik.android.library;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylevik.android.R;
import com.sylevik.android.application.AycApplication;
import com.sylevik.android.application.DatasourceSingleton;
import com.sylevik.android.application.ExoPlayerSingleton;
import com.sylevik.android.bookmark.AddBookmarkDialogFragment;
import com.sylevik.android.bookmark.BookmarksFragment;
import com.sylevik.android.datas.Datasource;
import com.sylevik.android.dialog.ChoiceDialogFragment;
import com.sylevik.android.discover.webviewfragments.DiscoverBooksFragment;
import com.sylevik.android.discover.webviewfragments.DiscoverCoursesFragment;
import com.sylevik.android.library.viewpager.LockableViewPager;
import com.sylevik.android.models.Bookmark;
import com.sylevik.android.models.LibraryItem;
import com.sylevik.android.models.OptionItem;
import com.sylevik.android.notification.NotificationService;
import com.sylevik.android.options.OptionsMenuRVA;
import com.sylevik.android.player.PlayerFragment;
import com.sylevik.android.player.VariableSpeedMediaCodecAudioTrackRenderer;
import com.sylevik.android.podcasts.MySavedPodcastsFragment;
import com.sylevik.android.podcasts.PodcastDiscoveryFragment;
import com.sylevik.android.podcasts.PodcastEpisodeDetailFragment;
import com.sylevik.android.podcasts.PodcastFeedDetailFragment;
import com.sylevik.android.podcasts.PodcastSearchFragment;
import com.sylevik.android.podcasts.models.Podcast;
import com.sylevik.android.podcasts.models.PodcastEpisode;
import com.sylevik.android.podcasts.models.PodcastSearch;
import com.sylevik.android.settings.SettingsFragment;
import com.sylevik.android.settings.SettingsPresenter;
import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.novoda.downloadmanager.DownloadManagerBuilder;
import com.novoda.downloadmanager.lib.DownloadManager;
import com.novoda.downloadmanager.lib.Request;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static com.sylevik.android.util.CommonConstants.FIND_MORE_BOOKS_SCREEN;
import static com.sylevik.android.util.CommonConstants.LIBRARY_SCREEN;
import static com.sylevik.android.util.CommonConstants.PERMISSION_REQUEST_CODE;
import static com.sylevik.android.util.CommonConstants.PODCASTS_CATEGORIES_LISTING_SCREEN;
import static com.sylevik.android.util.CommonConstants.RATING_COMPLETED;
import static com.sylevik.android.util.CommonConstants.RUN_TASK_CLEAR_SHARES;
import static com.sylevik.android.util.CommonConstants.TASKS;
import static com.sylevik.android.util.CommonConstants.USER_RATING_PREFS;

/**
 * Main activity class for views that contains tab controls
 * Library, Find Ebooks (aka Discover Books), Discover Podcasts and Learn Language
 */
public class NewLibraryActivity extends AppCompatActivity
        implements View.OnClickListener, LibraryFragment.OnFragmentInteractionListener,
        PodcastDiscoveryFragment.OnFragmentInteractionListener,
        MySavedPodcastsFragment.OnFragmentInteractionListener,
        PodcastFeedDetailFragment.OnFragmentInteractionListener,
        PodcastEpisodeDetailFragment.OnFragmentInteractionListener,
        PodcastSearchFragment.OnFragmentInteractionListener,
        PlayerFragment.OnPlayerFragmentInteractionListener,
        DiscoverBooksFragment.OnFragmentInteractionListener,
        DiscoverCoursesFragment.OnFragmentInteractionListener,
        ViewPager.OnPageChangeListener, OptionsMenuRVA.RecyclerViewClickListener,
        AddBookmarkDialogFragment.OnFragmentInteractionListener,
        BookmarksFragment.OnFragmentInteractionListener, ChoiceDialogFragment.OnFragmentInteractionListener {

    /**
     * Together with the segment count this caps the extractor buffer at 64 * 1024 * 60 = 3,932,160
     * bytes, passed to every ExtractorSampleSource built in startPlayer and setPlaybackRate.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 60;
    private static final String TAG = NewLibraryActivity.class.getSimpleName();
    private static final boolean SAVE_EPISODE_PARENT_TO_MYPODCASTS = false;
    private static final boolean DEBUG = false;
    /**
     * Stored by startPlayer from the listener handed to onPlayReady, so setPlaybackRate can build
     * its replacement renderer with the same listener.
     */
    private VariableSpeedMediaCodecAudioTrackRenderer.WorkListener mWorkListener;
    /**
     * Bound to the main looper, so runnables posted here touch views on the UI thread after the
     * current call returns; used to defer toolbar frame changes after page switches and fragment
     * commits.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Bundle key under which onSaveInstanceState stores mCurrentPosition and onCreate reads it
     * back, defaulting to 0.
     */
    private static final String KEY_ITEM_POSITION = "key_item_position";

    /**
     * Its text doubles as the edit-mode state: onClick treats "Done" as meaning edit mode is on,
     * and onEndEditMode resets it to "Edit".
     */
    private TextView mEditListTextView;
    private Button mBtnBooks;
    private Button mBtnPodcast;
    private Button mBtnCourses;
    /**
     * Hidden in onCreate, and every visibility update in this class sets it to GONE again.
     */
    private FrameLayout playerMenuFrame;
    private FrameLayout libraryMenuFrame;
    private FrameLayout bookmarksMenuFrame;
    private FrameLayout editMenuFrame;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private View mNavTabs;
    /**
     * Set when the adapter creates the page-0 fragment, or fetched lazily by
     * getLibraryFragmentPresenter; onClick loads it first because the edit toggle dereferences it.
     */
    private LibraryFragmentPresenter mLibraryPresenter;
    /**
     * Index of the selected pager page, 0 to 3. Written only by onPageSelected and the saved-state
     * restore; back handling and the login callbacks branch on it.
     */
    private int mCurrentPosition;
    /**
     * The item loaded in the player. Null until the first libraryItemClicked; the bookmark, sleep
     * timer, speed and notification paths dereference it.
     */
    private LibraryItem mCurrentItem;
    /**
     * Cached reference to the singleton's player. Several methods refresh it through getExoPlayer
     * before use, and resetPlayer assigns it on the first item click.
     */
    private ExoPlayer mExoPlayer;
    private VariableSpeedMediaCodecAudioTrackRenderer mAudioRenderer;
    /**
     * Speed handed to each new renderer and to PlayerFragment.newInstance; setPlaybackRate
     * rebuilds the renderer only when a different value is picked.
     */
    private float mCurrentPlaybackRate = 1.0f;
    /**
     * The overlay flags below are set true when their fragment is added and false when it is
     * removed; onBackPressed tests them in a fixed priority to decide which overlay a back press
     * closes.
     */
    boolean mPlayerVisible;
    boolean mSettingsFragmentVisible;
    boolean mMySavedPodcastFragmentVisible;
    boolean mPodcastFeedDetailFragmentVisible;
    boolean mPodcastSearchFragmentVisible;
    /**
     * True after hidePodcastFragments makes the podcast containers invisible while leaving their
     * fragments in place; a back press or onDiscoverClicked shows them again.
     */
    boolean mPodcastFragmentsHidden;
    boolean mEpisodeDetailFragmentVisible;
    /**
     * At most one countdown runs at a time: setSleepTimer cancels the previous one before starting
     * another.
     */
    private CountDownTimer mSleepTimer;
    /**
     * Covers the screen while the options sheet is expanded; the sheet callback and
     * onOptionsReadyToShow keep its visibility matched to the sheet state.
     */
    private FrameLayout mDisableOverlay;
    private OptionsMenuRVA optionsAdapter;
    private BottomSheetBehavior mBottomSheetBehavior;
    private FrameLayout mContainerPodcastFragment;
    private FrameLayout mContainerPodcastSearch;
    private FrameLayout mContainerPodcastFeedDetails;
    /**
     * Last podcast opened from a list or looked up for more episodes; episode clicks make it the
     * owner of the chosen episode.
     */
    private Podcast mCurrentPodcast;
    private FrameLayout mContainerPodcastEpisode;

    /**
     * Rebuilt on every onResume and used off the main thread by startEpisodeDownloadToInternal to
     * enqueue requests.
     */
    private DownloadManager mDownloadManager;
    private Datasource mDatasource;
    private Tracker mTracker;
    /**
     * Replaced with a fresh instance on each resume before being registered, and unregistered in
     * onPause, so the registered and unregistered objects are the same one.
     */
    private BroadcastReceiver mMessageReceiver;
    boolean mBookmarksFragmentVisible;
    /**
     * Full path of the current item's audio file, written by the background rebuild in
     * setPlaybackRate.
     */
    private String mAudioLocation;
    /**
     * Guards onMoreEpisodesClicked so the more-episodes list is added only once until closed.
     */
    private boolean mShowingMoreEpisodes;
    boolean mShowingMoreEpisodesEpisode;
    /**
     * In-memory copy of the RUN_TASK_CLEAR_SHARES preference, read on resume and cleared when
     * ClearSharesTask finishes.
     */
    private boolean mClearSharesTask;
    /**
     * The dialog currently shown in the rating chain; its tag ("dialog-enjoying", "dialog-review"
     * or "dialog-send-feedback") tells the click handlers which step they are answering.
     */
    private ChoiceDialogFragment mRatingDialog;
    /**
     * Copy of RATING_COMPLETED; once true, onFirstItemDownloadCompleted shows no dialog.
     */
    private boolean mUserRatingComplete;
    /**
     * False until onUserLoggedIn runs; showTabs only expands the tab bar while it is true.
     */
    private boolean mUserLoggedIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_library);

        AycApplication application = AycApplication.getInstance();
        mTracker = application.getDefaultTracker();

        // Only the page index is kept across recreation; the overlay flags and player fields start
        // from their defaults.
        if (savedInstanceState != null) {
            mCurrentPosition = savedInstanceState.getInt(KEY_ITEM_POSITION, 0);
        }

        editMenuFrame = (FrameLayout) findViewById(R.id.fl_edit_menu);
        editMenuFrame.setOnClickListener(this);

        libraryMenuFrame = (FrameLayout) findViewById(R.id.fl_library_menu);
        libraryMenuFrame.setOnClickListener(this);

        playerMenuFrame = (FrameLayout) findViewById(R.id.fl_now_playing);
        playerMenuFrame.setOnClickListener(this);
        playerMenuFrame.setVisibility(View.GONE);

        bookmarksMenuFrame = (FrameLayout) findViewById(R.id.fl_bookmark_menu);
        bookmarksMenuFrame.setOnClickListener(this);

        mEditListTextView = (TextView) findViewById(R.id.tv_edit);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // The view is declared as a LockableViewPager, but only the plain ViewPager API is used
        // through this field.
        mViewPager = (LockableViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // With four pages and a limit of four, every page is within range of any selected page, so
        // once created no page fragment is torn down while swiping.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.addOnPageChangeListener(this);

        mNavTabs = findViewById(R.id.included_nav_tabs);

        mBtnBooks = (Button) findViewById(R.id.btn_books);
        mBtnBooks.setOnClickListener(this);
        mBtnPodcast = (Button) findViewById(R.id.btn_podcasts);
        mBtnPodcast.setOnClickListener(this);
        mBtnCourses = (Button) findViewById(R.id.btn_courses);
        mBtnCourses.setOnClickListener(this);

        mDisableOverlay = (FrameLayout) findViewById(R.id.fl_disable_layout);
        // Tapping the overlay hides it and collapses the sheet; the null check covers a tap
        // arriving before the behavior is assigned a few steps later.
        mDisableOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDisableOverlay.setVisibility(View.INVISIBLE);
                if (mBottomSheetBehavior != null) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        // The bottom sheet holds the options RecyclerView that setUpListView fills.
        mBottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));

        // Keeps the overlay in step with the sheet: visible while expanded, invisible once
        // collapsed or hidden. Other states leave it as it was.
        mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    mDisableOverlay.setVisibility(View.VISIBLE);
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED
                        || newState == BottomSheetBehavior.STATE_HIDDEN) {
                    mDisableOverlay.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        // Starts hidden; onResume hides it again so a returning user never sees the menu left
        // open.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        mContainerPodcastFragment = (FrameLayout) findViewById(R.id.container_my_podcast_fragment);
        mContainerPodcastSearch = (FrameLayout) findViewById(R.id.container_podcast_search);
        mContainerPodcastFeedDetails = (FrameLayout) findViewById(R.id.container_podcast_feed_details_fragment);
        mContainerPodcastEpisode = (FrameLayout) findViewById(R.id.container_podcast_episode);

        // Seeds RUN_TASK_CLEAR_SHARES as true only when the key is absent, so ClearSharesTask runs
        // on a first resume; once the task writes false, later launches keep false.
        SharedPreferences taskPrefs = getSharedPreferences(TASKS, Context.MODE_PRIVATE);
        if (!taskPrefs.contains(RUN_TASK_CLEAR_SHARES)) {
            taskPrefs.edit().putBoolean(RUN_TASK_CLEAR_SHARES, true).commit();
        }

        // Guarantees RATING_COMPLETED exists, because the dialog handlers only write true when the
        // key is already present.
        SharedPreferences ratingPrefs = getSharedPreferences(USER_RATING_PREFS, Context.MODE_PRIVATE);
        if (!ratingPrefs.contains(RATING_COMPLETED)) {
            ratingPrefs.edit().putBoolean(RATING_COMPLETED, false).commit();
        }
    }

    /**
     * Requests write access to external storage at runtime on API 23 and above when it is not yet
     * granted; lower API levels grant it at install and skip the check.
     */
    private void checkPermissions() {
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

           if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
               requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                       PERMISSION_REQUEST_CODE);
           }
       }
    }

    /**
     * dismissAllowingStateLoss avoids an exception if the state has already been saved when the
     * dialog is closed. The receiver that onResume registers is unregistered here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mRatingDialog != null) {
            mRatingDialog.dismissAllowingStateLoss();
        }
        LocalBroadcastManager.getInstance(AycApplication.getAppContext()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed from the singleton on every resume; bookmark saves, downloads and resume
        // positions all go through this reference.
        mDatasource = DatasourceSingleton.getInstance().getDatasource();
        SharedPreferences taskPrefs = getSharedPreferences(TASKS, Context.MODE_PRIVATE);
        mClearSharesTask = taskPrefs.getBoolean(RUN_TASK_CLEAR_SHARES, false);

        SharedPreferences ratingPrefs = getSharedPreferences(USER_RATING_PREFS, Context.MODE_PRIVATE);
        mUserRatingComplete = ratingPrefs.getBoolean(RATING_COMPLETED, false);

        // Starts the cleanup whenever the persisted flag is still true; the flag is set to false
        // only in the task's onPostExecute.
        if (mClearSharesTask) {
            ClearSharesTask task = new ClearSharesTask();
            task.execute();
        }

        // A new download manager instance per resume, used later by episode downloads.
        mDownloadManager = DownloadManagerBuilder
                .from(this)
                .build();

        // The receiver must be built before registration because onPause unregisters the exact
        // instance stored in the field.
        setupMessageReceiver();
        // Listens only for the download-started action name from resources; the receiver checks
        // the same action again.
        LocalBroadcastManager.getInstance(AycApplication.getAppContext()).registerReceiver(mMessageReceiver,
                        new IntentFilter(getString(R.string.message_event_download_started)));

        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        // Rebuilds the options list and its adapter on each resume, replacing the previous
        // optionsAdapter.
        setUpListView();
        checkPermissions();
    }

    /**
     * Builds a receiver that, on the download-started message, returns to the library page 200 ms
     * later through the edit frame's message queue, which runs on the UI thread.
     */
    private void setupMessageReceiver() {
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(getString(R.string.message_event_download_started))) {
                    editMenuFrame.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            navigateToLibraryFromWebViewFragment();
                        }
                    }, 200);
                }
            }
        };
    }

    /**
     * On first use takes the presenter of the pager's position-0 fragment, the one shown (a pager
     * restored after a rotation keeps its fragments without calling getItem). Later calls return
     * the same presenter.
     */
    private LibraryFragmentPresenter getLibraryFragmentPresenter() {
        if (mLibraryPresenter == null) {
            // instantiateItem returns the fragment the FragmentManager already holds for position
            // 0, or calls getItem(0) to create one; either way the presenter is taken from that
            // fragment.
            LibraryFragment libraryFragment = (LibraryFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
            mLibraryPresenter = libraryFragment.getPresenter();
        }
        return mLibraryPresenter;
    }

    /**
     * Closes the player if shown, selects the library page and asks the presenter to reload its
     * list so a newly started download appears.
     */
    private void navigateToLibraryFromWebViewFragment() {
        if (mPlayerVisible) {
            removePlayerFragment();
        }
        mViewPager.setCurrentItem(0);

        LibraryFragmentPresenter presenter = getLibraryFragmentPresenter();
        presenter.refreshList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before calling super so the value is part of the saved bundle.
        outState.putInt(KEY_ITEM_POSITION, mCurrentPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // Makes sure the presenter exists before the edit toggle below calls into it.
        if (mLibraryPresenter == null) {
            getLibraryFragmentPresenter();
        }
        switch (v.getId()) {
            case R.id.fl_library_menu:
                // Posted to the pager's queue, so the player removal and page switch run after the
                // click has been handled.
                mViewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mPlayerVisible) {
                            removePlayerFragment();
                        }
                        mViewPager.setCurrentItem(0);
                        editMenuFrame.setVisibility(View.VISIBLE);
                        libraryMenuFrame.setVisibility(View.GONE);
                        playerMenuFrame.setVisibility(View.GONE);
                        bookmarksMenuFrame.setVisibility(View.GONE);
                    }
                });
                break;
            case R.id.fl_edit_menu:
                // "Done" on the label means edit mode is on, so tapping turns it off and relabels
                // to "Edit"; any other text enters edit mode and relabels to "Done".
                if (mEditListTextView.getText().equals("Done")) {
                    mLibraryPresenter.onEnterEditMode(false);
                    mEditListTextView.setText("Edit");
                } else {
                    mLibraryPresenter.onEnterEditMode(true);
                    mEditListTextView.setText("Done");
                }
                break;
            case R.id.fl_bookmark_menu:
                // The bookmark frame opens the options sheet with menu type 0, the bookmark
                // actions.
                onOpenOptions(0);
                break;
            // Each tab button marks only itself selected, expands the tab bar when logged in and
            // scrolls to its page: books 1, podcasts 2, courses 3.
            case R.id.btn_books:
                mBtnBooks.setSelected(true);
                mBtnPodcast.setSelected(false);
                mBtnCourses.setSelected(false);
                showTabs();
                mViewPager.setCurrentItem(1, true);
                break;
            case R.id.btn_podcasts:
                mBtnBooks.setSelected(false);
                mBtnPodcast.setSelected(true);
                mBtnCourses.setSelected(false);
                showTabs();
                mViewPager.setCurrentItem(2, true);
                break;
            case R.id.btn_courses:
                mBtnBooks.setSelected(false);
                mBtnPodcast.setSelected(false);
                mBtnCourses.setSelected(true);
                showTabs();
                mViewPager.setCurrentItem(3, true);
                break;
        }
    }

    /**
     * The tab bar is shown and hidden by its height, not its visibility. 56 dp is converted to
     * pixels for the screen density, e.g. density 2.0 gives 112 px; nothing changes while logged
     * out.
     */
    private void showTabs() {
        if (mUserLoggedIn) {
            int val = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    56, getResources()
                            .getDisplayMetrics());
            RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) mNavTabs.getLayoutParams();
            lps.height = val;
            mNavTabs.setLayoutParams(lps);
        }
    }

    /**
     * Collapses the tab bar to 0 px; 0 dp converts to 0 at any density.
     */
    private void hideTabs() {
        int val = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                0, getResources()
                        .getDisplayMetrics());
        RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) mNavTabs.getLayoutParams();
        lps.height = val;
        mNavTabs.setLayoutParams(lps);
    }

    /**
     * Each call creates a new OptionsMenuRVA; the activity is passed both as context and as the
     * click listener that receives onOptionItemClicked.
     */
    private void setUpListView() {
        RecyclerView mrv = (RecyclerView) findViewById(R.id.rv_options_menu_recycler);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mrv.setLayoutManager(layoutManager);
        optionsAdapter = new OptionsMenuRVA(this, this);
        mrv.setAdapter(optionsAdapter);
    }

    /**
     * The View parameter lets a layout use this as a click handler; code passes null. Removes
     * whatever fragment sits in the bookmarks container and clears its flag.
     */
    public void closeBookmarks(View v) {
        getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.container_bookmarks)).commitAllowingStateLoss();
        mBookmarksFragmentVisible = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being displayed.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings action is consumed with no effect; settings open through openSettings
        // instead.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-shows podcast containers hidden by an earlier library return, then marks Books selected
     * and moves to the books page.
     */
    @Override
    public void onDiscoverClicked() {
        if (mPodcastFragmentsHidden) {
            showPodcastFragments();
        }
        if (mUserLoggedIn) {
            showTabs();
        }
        mBtnBooks.setSelected(true);
        mBtnPodcast.setSelected(false);
        mBtnCourses.setSelected(false);
        mViewPager.setCurrentItem(1);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Records the page for saved state and back handling, reports a screen view to analytics and
     * sets the tab bar and toolbar frames for that page. Pages 1 and 3 both report
     * FIND_MORE_BOOKS_SCREEN.
     */
    @Override
    public void onPageSelected(int position) {
        mCurrentPosition = position;
        supportInvalidateOptionsMenu();
        String screenName;
        switch (position) {
            case 0:
                screenName = LIBRARY_SCREEN;
                mTracker.setScreenName(screenName);
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                // The library page always collapses the tab bar, regardless of login state.
                hideTabs();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Requests the library count for the page and hides the frames other than
                        // the edit one.
                        getLibraryFragmentPresenter().getLibraryCount();
                        libraryMenuFrame.setVisibility(View.GONE);
                        playerMenuFrame.setVisibility(View.GONE);
                        bookmarksMenuFrame.setVisibility(View.GONE);
                    }
                });
                break;
            case 1:
                screenName = FIND_MORE_BOOKS_SCREEN;
                mTracker.setScreenName(screenName);
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                // Discovery pages expand the tab bar only for a logged-in user and swap the edit
                // frame for the library frame.
                if (mUserLoggedIn) {
                    showTabs();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        editMenuFrame.setVisibility(View.GONE);
                        libraryMenuFrame.setVisibility(View.VISIBLE);
                        playerMenuFrame.setVisibility(View.GONE);
                    }
                });
                break;
            case 2:
                screenName = PODCASTS_CATEGORIES_LISTING_SCREEN;
                mTracker.setScreenName(screenName);
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                if (mUserLoggedIn) {
                    showTabs();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        editMenuFrame.setVisibility(View.GONE);
                        libraryMenuFrame.setVisibility(View.VISIBLE);
                        playerMenuFrame.setVisibility(View.GONE);
                    }
                });
                break;
            case 3:
                screenName = FIND_MORE_BOOKS_SCREEN;
                mTracker.setScreenName(screenName);
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                if (mUserLoggedIn) {
                    showTabs();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        editMenuFrame.setVisibility(View.GONE);
                        libraryMenuFrame.setVisibility(View.VISIBLE);
                        playerMenuFrame.setVisibility(View.GONE);
                    }
                });
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onLibraryEmpty() {
    }

    /**
     * A positive count shows only the edit frame; zero or a negative count hides all four, e.g. an
     * empty library leaves no toolbar action.
     */
    @Override
    public void onLibraryCount(int count) {
        if (count > 0) {
            editMenuFrame.setVisibility(View.VISIBLE);
            libraryMenuFrame.setVisibility(View.GONE);
            playerMenuFrame.setVisibility(View.GONE);
            bookmarksMenuFrame.setVisibility(View.GONE);
        } else {
            editMenuFrame.setVisibility(View.GONE);
            libraryMenuFrame.setVisibility(View.GONE);
            playerMenuFrame.setVisibility(View.GONE);
            bookmarksMenuFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Three cases: no item yet, the same file (compared by local URL) clicked again, or a
     * different file. Only the first and last reset the player; the player screen opens in every
     * case.
     */
    @Override
    public void libraryItemClicked(LibraryItem item, int position, View v) {
        if (mCurrentItem == null) {
            mCurrentItem = item;
            resetPlayer(mCurrentItem);
        } else {
            // For a different file the outgoing item's position is saved first, while mExoPlayer
            // still plays it; resetPlayer then seeks to the new item's stored position.
            if (!mCurrentItem.getLocalUrl().equals(item.getLocalUrl())) {
                //save current item position
                Datasource ds = DatasourceSingleton.getInstance().getDatasource();
                ds.saveReplayPosition(mCurrentItem.getIdInDb(), mExoPlayer.getCurrentPosition());

                mCurrentItem = item;
                resetPlayer(mCurrentItem);
            }
        }
        openPlayerFragment(mCurrentItem);
    }


    /**
     * The saved podcasts screen is added on top of the pager, not replaced, so removing it
     * uncovers the page beneath; the four animations are enter, exit, pop-enter and pop-exit.
     */
    @Override
    public void onMyPodcastsClicked() {
        Fragment mspf = MySavedPodcastsFragment.newInstance();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        ft.add(R.id.container_my_podcast_fragment, mspf);
        ft.commit();
        mMySavedPodcastFragmentVisible = true;
    }

    /**
     * Removes the saved podcasts fragment only when one is found, and clears the flag only then; a
     * NullPointerException from the removal is swallowed.
     */
    public void closeMySavedPodcastFragment(View v) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_my_podcast_fragment);
        if (fragment != null) {
            try {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.container_my_podcast_fragment)).commitAllowingStateLoss();
            } catch (NullPointerException npe){

            }
            mMySavedPodcastFragmentVisible = false;
        }
    }

    @Override
    public void onPodcastCategoryClicked(PodcastSearch search) {
        openPodcastSearch(search, false);
    }

    /**
     * isCustom picks a free-text search over a category search; the fragment is added to its own
     * container and flagged for back handling.
     */
    public void openPodcastSearch(PodcastSearch item, boolean isCustom) {
        int searchType = PodcastSearchFragment.TYPE_CATEGORY_SEARCH;
        if (isCustom) {
            searchType = PodcastSearchFragment.TYPE_STRING_SEARCH;
        }
        Fragment psf = PodcastSearchFragment.newInstance(item, searchType);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        ft.add(R.id.container_podcast_search, psf);
        ft.commit();
        mPodcastSearchFragmentVisible = true;
    }

    @Override
    public void onSearchPodcastClicked(PodcastSearch search, boolean isCustom) {
        openPodcastSearch(search, isCustom);
    }

    @Override
    public void onFragmentVisible() {

    }

    /**
     * Persists the bookmark built by the add-bookmark dialog using the datasource loaded on
     * resume.
     */
    @Override
    public void onSaveClicked(Bookmark bookmark) {
        mDatasource.createBookmarkEntry(bookmark);
    }

    @Override
    public void onCancelClicked() {

    }

    /**
     * Seeks the shared player to the bookmark's stored position, then closes the bookmark list.
     */
    @Override
    public void onBookmarkSelected(Bookmark bookmark) {
        ExoPlayerSingleton.getInstance().getExoplayer().seekTo(bookmark.getPosition());
        closeBookmarks(null);
    }

    /**
     * Pauses the player while the fragment is swapped, saves the current position if it was
     * playing, and restores the earlier playWhenReady afterwards. commitNow runs the replacement
     * before the flag is set and playback resumes.
     */
    private void openPlayerFragment(LibraryItem item) {
        if (item != null) {
            ExoPlayer player = ExoPlayerSingleton.getInstance().getExoplayer();
            boolean playWhenReady = player.getPlayWhenReady();
            mExoPlayer.setPlayWhenReady(false); //pause while the player fragment is swapped in
            if (playWhenReady) {
                // Needs mCurrentItem and mExoPlayer to be set, which libraryItemClicked guarantees
                // before it calls here.
                mDatasource.saveReplayPosition(mCurrentItem.getIdInDb(), mExoPlayer.getCurrentPosition());
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = PlayerFragment.newInstance(item, playWhenReady, mCurrentPlaybackRate);
            ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
            ft.replace(R.id.container_fragments, fragment);
            ft.commitNowAllowingStateLoss();
            mPlayerVisible = true;
            mExoPlayer.setPlayWhenReady(playWhenReady);

            // Deferred toolbar update for the player screen: library and bookmark frames visible,
            // edit and now-playing frames gone.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    editMenuFrame.setVisibility(View.GONE);
                    libraryMenuFrame.setVisibility(View.VISIBLE);
                    playerMenuFrame.setVisibility(View.GONE);
                    bookmarksMenuFrame.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * remove(null) throws when no fragment is in the container, and a commit after state loss may
     * throw; both are swallowed so the flag is cleared regardless.
     */
    private void removePlayerFragment() {
        try {
            getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.container_fragments)).commitAllowingStateLoss();
        } catch (NullPointerException | IllegalStateException npe) {

        }
        mPlayerVisible = false;
    }

    /**
     * Accepts menu types 0 (bookmarks), 1 (sleep timer) and 3 (playback speed); type 2 and any
     * other value are ignored and the sheet stays as it is.
     */
    @Override
    public void onOpenOptions(int type) {
        switch (type) {
            case 0:
                setupMenu(0);
                break;
            //sleep timer
            case 1:
                setupMenu(1);
                break;
            //playback speed
            case 3:
                setupMenu(3);
                break;
        }
    }

    /**
     * Loads the chosen option set into the adapter; the sheet itself is toggled by
     * onOptionsReadyToShow.
     */
    private void setupMenu(int type) {
        switch (type) {
            case 0:
                optionsAdapter.setMenuOptions(0);
                break;
            //sleep timer
            case 1:
                optionsAdapter.setMenuOptions(1);
                break;
            //playback speed
            case 3:
                optionsAdapter.setMenuOptions(3);
                break;
        }
    }

    /**
     * Toggles the sheet: an expanded sheet collapses and hides the overlay; any other state shows
     * the overlay and expands the sheet.
     */
    @Override
    public void onOptionsReadyToShow() {
        if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            mDisableOverlay.setVisibility(View.INVISIBLE);
        } else {
            mDisableOverlay.setVisibility(View.VISIBLE);
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

    }

    /**
     * Dispatches by menu type, then by the item's value within that menu; every choice ends with
     * the sheet hidden.
     */
    @Override
    public void onOptionItemClicked(OptionItem item, int position, View v) {
        switch (item.getType()) {
            case 0:
                switch (item.getValue()) {
                    case 0:
                        showCreateBookmarkDialog();
                        break;
                    case 1:
                        showBookmarksFragment();
                        break;
                }
                break;
            case 1:
                switch (item.getValue()) {
                    case 0:
                        // Value 0 cancels a running timer and clears the label on the player
                        // screen; the timer object itself stays in the field.
                        if (mSleepTimer != null) {
                            mSleepTimer.cancel();
                            PlayerFragment fragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.container_fragments);
                            if (fragment != null && fragment instanceof PlayerFragment) {
                                fragment.updateTimerText("");
                            }
                        }
                        break;
                    case 1:
                        // Values 1 to 7 map to 5, 10, 15, 20, 30, 45 and 60 minutes, e.g. 5 * 1000
                        // * 60 = 300,000 ms; the largest, 3,600,000, fits in an int before
                        // widening to long.
                        setSleepTimer(5 * 1000 * 60);
                        break;
                    case 2:
                        setSleepTimer(10 * 1000 * 60);
                        break;
                    case 3:
                        setSleepTimer(15 * 1000 * 60);
                        break;
                    case 4:
                        setSleepTimer(20 * 1000 * 60);
                        break;
                    case 5:
                        setSleepTimer(30 * 1000 * 60);
                        break;
                    case 6:
                        setSleepTimer(45 * 1000 * 60);
                        break;
                    case 7:
                        setSleepTimer(60 * 1000 * 60);
                        break;
                }
                break;
            case 3:
                // Values 0 to 4 pick 0.5x, 1x, 1.25x, 1.5x and 2x, each with the label shown on
                // the player screen.
                switch (item.getValue()) {
                    case 0:
                        setPlaybackRate(0.5f, "0.5x Speed");
                        break;
                    case 1:
                        setPlaybackRate(1.0f, "1x Speed");
                        break;
                    case 2:
                        setPlaybackRate(1.25f, "1.25x Speed");
                        break;
                    case 3:
                        setPlaybackRate(1.5f, "1.5x Speed");
                        break;
                    case 4:
                        setPlaybackRate(2.0f, "2x Speed");
                        break;
                }
                break;
        }
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Hides the sheet without acting on any option; the View parameter lets a layout bind it as a
     * click handler.
     */
    public void onMenuOptionCancel(View v) {
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Captures the player's position at the moment of the tap, so the bookmark marks where the
     * user was; requires a current item.
     */
    private void showCreateBookmarkDialog() {
        DialogFragment newFragment = AddBookmarkDialogFragment.newInstance(mCurrentItem.getIdInDb(), ExoPlayerSingleton.getInstance().getExoplayer().getCurrentPosition());
        newFragment.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Adds the bookmark list for the current item over the screen with slide-from-bottom
     * animations, under the tag "bookmarksFragment".
     */
    private void showBookmarksFragment() {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = BookmarksFragment.newInstance(mCurrentItem.getIdInDb());
        ft.setCustomAnimations(R.anim.in_from_bottom, R.anim.out_to_bottom, R.anim.in_from_bottom, R.anim.out_to_bottom);
        ft.add(R.id.container_bookmarks, fragment, "bookmarksFragment");
        ft.commit();
        mBookmarksFragmentVisible = true;
    }

    /**
     * Any earlier countdown is cancelled first, so only the newest timer can pause playback. The
     * timer ticks once per second.
     */
    private void setSleepTimer(long millis) {
        if (mSleepTimer != null) {
            mSleepTimer.cancel();
        }
        mSleepTimer = new CountDownTimer(millis, 1000) {

            public void onTick(long millisUntilFinish) {
                PlayerFragment fragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.container_fragments);
                if (fragment != null && fragment instanceof PlayerFragment) {

                    // Formats the remaining time as mm:ss: e.g. 754,000 ms gives 12 minutes and
                    // 754 - 720 = 34 seconds, "12:34". Minutes are not wrapped, so a 60-minute
                    // timer starts near "60:00".
                    String stringTimer = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinish),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinish) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinish)));
                    fragment.updateTimerText(stringTimer);
                }
            }

            // On expiry the player is paused, the position is saved for the current item so the
            // next play resumes there, and the label is cleared if the player screen is shown.
            public void onFinish() {
                ExoPlayerSingleton.getInstance().getExoplayer().setPlayWhenReady(false);
                long resume = ExoPlayerSingleton.getInstance().getExoplayer().getCurrentPosition();
                mDatasource.saveReplayPosition(mCurrentItem.getIdInDb(), resume);
                PlayerFragment fragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.container_fragments);
                if (fragment != null && fragment instanceof PlayerFragment) {
                    fragment.updateTimerText("");
                }
            }
        };

        mSleepTimer.start();
    }

    /**
     * Picking the current speed does nothing. Otherwise playback pauses, its position and play
     * state are captured, and a new renderer at the new rate is built off the main thread,
     * prepared, seeked back and resumed as before.
     */
    private void setPlaybackRate(float nextRate, String text) {
        if (nextRate != mCurrentPlaybackRate) {
            mCurrentPlaybackRate = nextRate;
            mExoPlayer = ExoPlayerSingleton.getInstance().getExoplayer();
            final boolean play = mExoPlayer.getPlayWhenReady();
            mExoPlayer.setPlayWhenReady(false);
            final long restartTime = mExoPlayer.getCurrentPosition();

            PlayerFragment fragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.container_fragments);
            if (fragment != null && fragment instanceof PlayerFragment) {
                fragment.setRateText(text);
            }

            // If the file is missing the rebuild stops after logging, leaving the player paused at
            // the captured position.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    String dir = AycApplication.getInternalStorageDirectory();
                    String full = dir + "/" + mCurrentItem.localUrl;
                    mAudioLocation = full;
                    File f = new File(mAudioLocation);
                    if (!f.exists()) {
                        Log.d(TAG, "startPlayer: no file");
                    } else {

                        Uri uri = Uri.fromFile(f);

                        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri,
                                ExoPlayerSingleton.getInstance().getDatasource(),
                                ExoPlayerSingleton.getInstance().getDefaultAllocator(),
                                BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT);

                        // Reuses the listener stored by startPlayer; before any startPlayer call
                        // it is null.
                        mAudioRenderer = new VariableSpeedMediaCodecAudioTrackRenderer(sampleSource, mCurrentPlaybackRate, mWorkListener);

                        mExoPlayer = getExoPlayer();
                        mExoPlayer.prepare(mAudioRenderer);
                        mExoPlayer.seekTo(restartTime);
                        mExoPlayer.setPlayWhenReady(play);
                    }
                }
            });
        }
    }

    /**
     * Shows the more-episodes list for the item's podcast once; the podcast is looked up by feed
     * URL and becomes mCurrentPodcast so later episode clicks get it as owner.
     */
    @Override
    public void onMoreEpisodesClicked(LibraryItem item) {
        if (!mShowingMoreEpisodes) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            String feedUrl = item.getFeedUrl();
            mCurrentPodcast = mDatasource.getPodcastForFeedUrl(feedUrl);
            Fragment podcastDetailsFragment = PodcastFeedDetailFragment.newInstance(mCurrentPodcast, PodcastFeedDetailFragment.MORE_EPISODES_TYPE);
            ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
            ft.add(R.id.container_more_episodes, podcastDetailsFragment);
            ft.commit();
            mShowingMoreEpisodes = true;
        }
    }

    /**
     * Starts the player only when an item with a local file URL is selected.
     */
    @Override
    public void onPlayReady(VariableSpeedMediaCodecAudioTrackRenderer.WorkListener listener) {
        if (mCurrentItem != null && mCurrentItem.getLocalUrl() != null) {
            startPlayer(listener);
        }
    }

    /**
     * Toggles playback. Before starting it seeks to the stored resume position; before pausing it
     * saves the current one. A pause or play broadcast follows so other listeners match the new
     * state. With no current item nothing happens.
     */
    @Override
    public void onPlayPause() {
        mExoPlayer = getExoPlayer();
        boolean isPlaying = mExoPlayer.getPlayWhenReady();
        if (mCurrentItem != null) {
            if (!isPlaying) {
                mExoPlayer.seekTo(mDatasource.getResumePositionForId(mCurrentItem.getIdInDb()));
            } else {
                mDatasource.saveReplayPosition(mCurrentItem.getIdInDb(), mExoPlayer.getCurrentPosition());
            }
            mExoPlayer.setPlayWhenReady(!isPlaying);

            Intent intent;
            if (isPlaying) {
               intent = new Intent(getString(R.string.message_event_update_noti_pause));
            } else {
               intent = new Intent(getString(R.string.message_event_update_noti_play));
            }
            LocalBroadcastManager.getInstance(AycApplication.getAppContext()).sendBroadcast(intent);
        }
    }

    /**
     * Jumps back 15 s, clamped at 0: at 40,000 ms it seeks to 25,000; at 10,000 the candidate
     * -5,000 becomes 0. Uses the cached player reference.
     */
    public void skipBackClicked(View v) {
        if (mExoPlayer != null) {
            long current = mExoPlayer.getCurrentPosition();
            long skipTo;
            long cand = current - (15 * 1000);

            if (cand > 0) {
                skipTo = cand;
            } else {
                skipTo = 0;
            }

            mExoPlayer.seekTo(skipTo);
        }
    }

    /**
     * Jumps forward 15 s, clamped at the duration: with a 100,000 ms track at 90,000 the candidate
     * 105,000 becomes 100,000.
     */
    public void skipForwardClicked(View v) {
        mExoPlayer = getExoPlayer();
        if (mExoPlayer != null) {
            long current = mExoPlayer.getCurrentPosition();
            long skipTo;
            long cand = current + (15 * 1000);

            if (mExoPlayer.getDuration() > cand) {
                skipTo = cand;
            } else {
                skipTo = mExoPlayer.getDuration();
            }

            mExoPlayer.seekTo(skipTo);
        }
    }

    private ExoPlayer getExoPlayer() {
        return ExoPlayerSingleton.getInstance().getExoplayer();
    }

    /**
     * Returns early when the cached player is already playing. Otherwise it keeps the listener for
     * later speed changes, seeks to the stored resume position, and builds and prepares a renderer
     * off the main thread. It never sets playWhenReady; onPlayPause does that.
     */
    private void startPlayer(final VariableSpeedMediaCodecAudioTrackRenderer.WorkListener listener) {
        if (mExoPlayer == null) {
            mExoPlayer = getExoPlayer();
        } else if (mExoPlayer.getPlayWhenReady()) {
            return;
        }

        mWorkListener = listener;
        mExoPlayer.seekTo(mDatasource.getResumePositionForId(mCurrentItem.getIdInDb()));

        final String dir = AycApplication.getInternalStorageDirectory();
        // The audio path is the app's internal storage directory joined with the item's local URL
        // by a slash.
        final String full = dir + "/" + mCurrentItem.localUrl;

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                File f = new File(full);

                if (!f.exists()) {
                    Log.d("RAD", "startPlayer: no file");
                } else {
                    Log.d(TAG, "startPlayer: no file");
                    Uri uri = Uri.fromFile(f);

                    ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri,
                            ExoPlayerSingleton.getInstance().getDatasource(),
                            ExoPlayerSingleton.getInstance().getDefaultAllocator(),
                            BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT);

                    mAudioRenderer = new VariableSpeedMediaCodecAudioTrackRenderer(sampleSource, mCurrentPlaybackRate, listener);

                    mExoPlayer = getExoPlayer();
                    mExoPlayer.prepare(mAudioRenderer);

                    // The notification service starts only after the renderer is prepared from an
                    // existing file.
                    startNotificationService();
                }
            }
        });
    }

    /**
     * Pauses and seeks the shared player to the item's stored resume position without rebuilding
     * the renderer; startPlayer builds one when the player screen reports it is ready.
     */
    private void resetPlayer(LibraryItem item) {
        mExoPlayer = getExoPlayer();
        if (mExoPlayer != null) {
            mExoPlayer.setPlayWhenReady(false);
            Datasource ds = DatasourceSingleton.getInstance().getDatasource();
            long resumePosition = ds.getResumePositionForId(item.getIdInDb());
            mExoPlayer.seekTo(resumePosition);
        }
    }

    /**
     * Only audiobooks and podcast episodes get the media notification. Its second line is the
     * author for audiobooks and empty for episodes; the database id and local URL travel as
     * extras.
     */
    public void startNotificationService() {
        if (mCurrentItem.isAudioBook() || mCurrentItem.isEpisode()) {
            Intent serviceIntent = new Intent(this, NotificationService.class);
            serviceIntent.setAction(Intent.ACTION_MEDIA_NOFS);

            Bundle extras = new Bundle();
            extras.putString("title", mCurrentItem.getTitle());
            extras.putString("secondLine", mCurrentItem.isAudioBook() ? mCurrentItem.getAuthor() : "");
            extras.putString("artUrl", mCurrentItem.getRemoteArtUrl());
            extras.putString("localurl", mCurrentItem.getLocalUrl());
            extras.putBoolean("isAudiobook", mCurrentItem.isAudioBook());
            extras.putLong("idIndb", mCurrentItem.getIdInDb());
            serviceIntent.putExtras(extras);
            startService(serviceIntent);
        }
    }

    /**
     * Opens the feed detail for a saved podcast and remembers it as the current podcast.
     */
    @Override
    public void onMyPodcastClicked(Podcast podcast) {
        mCurrentPodcast = podcast;
        Fragment pfdf = PodcastFeedDetailFragment.newInstance(podcast, PodcastFeedDetailFragment.FEED_TYPE);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        ft.add(R.id.container_podcast_feed_details_fragment, pfdf);
        ft.commit();
        mPodcastFeedDetailFragmentVisible = true;
    }

    /**
     * More-episodes clicks go to their own container. For feed clicks the feed URL is copied from
     * the episode's existing owner before that owner is replaced with mCurrentPodcast; reversing
     * the two lines would read the new owner's URL.
     */
    @Override
    public void onEpisodeClicked(PodcastEpisode episode, int type) {
        if (type == PodcastFeedDetailFragment.MORE_EPISODES_TYPE) {
            openMoreEpisodesEpisodeFragment(episode);
            return;
        } else {
            episode.setFeedUrl(episode.getOwnerPodcast().getEpisodeFeedUrl());
            episode.setOwnerPodcast(mCurrentPodcast);
        }

        Fragment pedf = PodcastEpisodeDetailFragment.newInstance(episode, PodcastFeedDetailFragment.FEED_TYPE);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        ft.add(R.id.container_podcast_episode, pedf);
        ft.commit();
        mEpisodeDetailFragmentVisible = true;
    }

    /**
     * Same owner handoff as onEpisodeClicked, but the detail opens in the more-episodes container
     * with its own flag, so a download there returns through the more-episodes path.
     */
    private void openMoreEpisodesEpisodeFragment(PodcastEpisode episode) {
        episode.setFeedUrl(episode.getOwnerPodcast().getEpisodeFeedUrl());
        episode.setOwnerPodcast(mCurrentPodcast);

        Fragment pedf = PodcastEpisodeDetailFragment.newInstance(episode, PodcastFeedDetailFragment.MORE_EPISODES_TYPE);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        ft.add(R.id.container_more_episodes_episode, pedf);
        ft.commit();
        mShowingMoreEpisodesEpisode = true;
    }

    /**
     * Removes the feed detail when present. If the more-episodes flag is set it is cleared and the
     * library toolbar restored, with only the edit frame visible.
     */
    @Override
    public void onClosePodcastFeedDetailFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_podcast_feed_details_fragment);
        if (fragment != null) {
            try {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.container_podcast_feed_details_fragment)).commitAllowingStateLoss();
            } catch (NullPointerException npe){

            }
            if (mShowingMoreEpisodes) {
                mShowingMoreEpisodes = false;
                editMenuFrame.setVisibility(View.VISIBLE);
                libraryMenuFrame.setVisibility(View.GONE);
                playerMenuFrame.setVisibility(View.GONE);
                bookmarksMenuFrame.setVisibility(View.GONE);
            }
            mPodcastFeedDetailFragmentVisible = false;
        }
    }

    /**
     * The close handlers below each remove their container's fragment only if one exists and clear
     * their flag only in that case; NullPointerExceptions from the removal are swallowed.
     */
    @Override
    public void onCloseMoreEpisodesFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_more_episodes);
        if (fragment != null) {
            try {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.container_more_episodes)).commitAllowingStateLoss();
            } catch (NullPointerException npe){

            }
            mShowingMoreEpisodes = false;
        }
    }

    @Override
    public void onCloseEpisodeDetailFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_podcast_episode);
        if (fragment != null) {
            try {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.container_podcast_episode)).commitAllowingStateLoss();
            } catch (NullPointerException npe){

            }
            mEpisodeDetailFragmentVisible = false;
        }
    }

    @Override
    public void onCloseMoreEpisodeDetailFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_more_episodes_episode);
        if (fragment != null) {
            try {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.container_more_episodes_episode)).commitAllowingStateLoss();
            } catch (NullPointerException npe){

            }
            mShowingMoreEpisodesEpisode = false;
        }
    }

    /**
     * MORE_EPISODES_TYPE means the download came from the more-episodes screens. Any other value
     * returns through the episode detail path.
     */
    @Override
    public void onDownloadEpisode(final PodcastEpisode episode, int type) {
        // The download is queued before the analytics event and navigation; the queueing itself
        // runs on a background thread.
        startEpisodeDownloadToInternal(episode);

        // The event label joins the podcast title and episode title with " - ".
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Download")
                .setAction("Download Podcast Episode Event")
                .setLabel(episode.getOwnerPodcast().getTitle() + " - " + episode.getEpisodeTitle())
                .build());

        if (type == PodcastFeedDetailFragment.MORE_EPISODES_TYPE) {
            navigateToLibraryFromMoreEpisodeDetail();
        } else {
            navigateToLibraryFromEpisodeDetail();
        }

    }

    /**
     * Closes the innermost screens first: player, then the episode detail, then the more-episodes
     * list, then returns to the library page and reloads it.
     */
    private void navigateToLibraryFromMoreEpisodeDetail() {

        if (mPlayerVisible) {
            removePlayerFragment();
        }

        if (mShowingMoreEpisodesEpisode) {
            onCloseMoreEpisodeDetailFragment();
        }

        if (mShowingMoreEpisodes) {
            onCloseMoreEpisodesFragment();
        }

        mViewPager.setCurrentItem(0);
        getLibraryFragmentPresenter().refreshList();
    }

    /**
     * Saves the owning podcast (first argument false) and stores its returned database id on the
     * episode. The file name is the URL's last segment up to ".mp3", e.g. ".../ep12.mp3" gives
     * "ep12.mp3".
     */
    private void startEpisodeDownloadToInternal(final PodcastEpisode episode) {
        episode.setOwnerPodcastIdInDb(mDatasource.saveToMyPodcasts(false, episode.getOwnerPodcast()));

        final String url = episode.getEpisodeUrl();
        Crashlytics.log("url = " + url);

        String saveTitle;
        try {
            // Without ".mp3" the end index is -1 and substring throws; the fallback keeps the
            // whole last segment and the suffix is still appended, e.g. ".../ep12.m4a" gives
            // "ep12.m4a.mp3".
            saveTitle = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf(".mp3"));
        } catch (IndexOutOfBoundsException ioob) {
            saveTitle = url.substring(url.lastIndexOf("/") + 1);
        }

        final String filename = saveTitle + ".mp3";

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                Uri uri = Uri.parse(url);

                // A malformed URL or failed connection leaves the connection null, in which case
                // no library entry is created and nothing is queued.
                URL parsedUrl = null;
                try {
                    parsedUrl = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                HttpURLConnection connection = null;

                if (parsedUrl != null) {
                    try {
                        connection = (HttpURLConnection) parsedUrl.openConnection();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (connection != null) {
                    try {
                        // Opening the input stream sends the request so the content length header
                        // is available; a failure here is logged and the length is still read,
                        // which is -1 when unknown.
                        connection.getInputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    long length = connection.getContentLength();
                    episode.setDownloadLength(length);
                    connection.disconnect();

                    // The stored local URL matches the destination given to the request: the
                    // podcasts directory name plus the file name.
                    episode.setLocalUrl(Environment.DIRECTORY_PODCASTS + "/" + filename);

                    // Duplicates of this episode are removed before the new entry is created, so a
                    // repeated download leaves one library row.
                    mDatasource.removeDuplicates(episode);

                    Request request = new Request(uri)
                            .setDestinationInInternalFilesDir(Environment.DIRECTORY_PODCASTS, filename)
                            .setNotificationVisibility(0)
                            .setTitle(episode.getEpisodeTitle())
                            .setDescription(episode.getEpisodeDescription())
                            .setBigPictureUrl(episode.getEpisodeDetailImage())
                            ;
                    // The reference id returned by enqueue is kept on the episode and saved with
                    // its library entry.
                    request.alwaysAttemptResume();
                    long referenceId = mDownloadManager.enqueue(request);

                    episode.setDownloadManagerReferenceId(referenceId);

                    mDatasource.createEpisodeLibraryEntry(episode);
                }
            }
        });
    }

    /**
     * Hides the podcast containers instead of removing them, so a later back press or Discover tap
     * brings the podcast screens back; then closes player and episode detail and shows the
     * refreshed library.
     */
    private void navigateToLibraryFromEpisodeDetail() {
        hidePodcastFragments();
        if (mPlayerVisible) {
            removePlayerFragment();
        }

        if (mEpisodeDetailFragmentVisible) {
            onCloseEpisodeDetailFragment();
        }

        mViewPager.setCurrentItem(0);
        getLibraryFragmentPresenter().refreshList();
    }

    /**
     * Hides three podcast containers; the episode container is left as it is, while
     * showPodcastFragments makes all four visible.
     */
    void hidePodcastFragments() {
        mContainerPodcastFragment.setVisibility(View.INVISIBLE);
        mContainerPodcastSearch.setVisibility(View.INVISIBLE);
        mContainerPodcastFeedDetails.setVisibility(View.INVISIBLE);
        mPodcastFragmentsHidden = true;
    }

    void showPodcastFragments() {
        mContainerPodcastFragment.setVisibility(View.VISIBLE);
        mContainerPodcastSearch.setVisibility(View.VISIBLE);
        mContainerPodcastFeedDetails.setVisibility(View.VISIBLE);
        mContainerPodcastEpisode.setVisibility(View.VISIBLE);
        mPodcastFragmentsHidden = false;
    }

    /**
     * Same as onMyPodcastClicked, for podcasts picked from discovery lists.
     */
    @Override
    public void onPodcastClicked(Podcast podcast, int position, View v) {
        mCurrentPodcast = podcast;
        Fragment pfdf = PodcastFeedDetailFragment.newInstance(podcast, PodcastFeedDetailFragment.FEED_TYPE);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        ft.add(R.id.container_podcast_feed_details_fragment, pfdf);
        ft.commit();
        mPodcastFeedDetailFragmentVisible = true;
    }

    @Override
    public void onClosePodcastSearchFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_podcast_search);
        if (fragment != null) {
            try {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.container_podcast_search)).commitAllowingStateLoss();
            } catch (NullPointerException npe) {
                Log.d(TAG, "onClosePodcastSearchFragment() called when null");
            }

            mPodcastSearchFragmentVisible = false;
        }
    }

    /**
     * A started book download switches to the library page and reloads the list.
     */
    @Override
    public void onBookDownloadStarted() {
        mViewPager.setCurrentItem(0);
        getLibraryFragmentPresenter().refreshList();
    }

    /**
     * Logged-out users are moved off the podcast and course pages to the books page, and the tab
     * bar is collapsed.
     */
    @Override
    public void onUserNotLoggedIn() {
        mUserLoggedIn = false;
        if (mCurrentPosition == 2 || mCurrentPosition == 3) {
            mViewPager.setCurrentItem(1, true);
            mBtnBooks.setSelected(true);
            mBtnPodcast.setSelected(false);
            mBtnCourses.setSelected(false);
        }
        DiscoverBooksFragment fragment = (DiscoverBooksFragment) mSectionsPagerAdapter.getItem(1);
        if (fragment != null) {
            fragment.setUpWebView();
        }
        DiscoverCoursesFragment coursesFragment = (DiscoverCoursesFragment) mSectionsPagerAdapter.getItem(3);
        if (coursesFragment != null) {
            coursesFragment.setUpWebView();
        }
        hideTabs();
    }

    /**
     * A logged-in user on any page but the library is moved to the books page and gets the tab bar
     * expanded.
     */
    @Override
    public void onUserLoggedIn() {
        mUserLoggedIn = true;
        if (mCurrentPosition != 0) {
            mViewPager.setCurrentItem(1);
            mBtnBooks.setSelected(true);
            mBtnPodcast.setSelected(false);
            mBtnCourses.setSelected(false);
            showTabs();
        }
    }

    @Override
    public void onHideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Each back press closes one layer, checked in order: options sheet, more-episode detail,
     * more-episodes list, bookmarks, hidden podcast containers, episode detail, feed detail, saved
     * podcasts, search, player, settings, then a non-library page; only on the library page with
     * nothing open does the activity finish.
     */
    @Override
    public void onBackPressed() {
        if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else if (mShowingMoreEpisodesEpisode) {
            onCloseMoreEpisodeDetailFragment();
        } else if (mShowingMoreEpisodes) {
            onCloseMoreEpisodesFragment();
        } else if (mBookmarksFragmentVisible) {
            closeBookmarks(null);
        } else if (mPodcastFragmentsHidden) {
            showPodcastFragments();
        } else if (mEpisodeDetailFragmentVisible) {
            onCloseEpisodeDetailFragment();
        } else if (mPodcastFeedDetailFragmentVisible) {
            onClosePodcastFeedDetailFragment();
        } else if (mMySavedPodcastFragmentVisible) {
            closeMySavedPodcastFragment(null);
        } else if (mPodcastSearchFragmentVisible) {
            onClosePodcastSearchFragment();
        } else if (mPlayerVisible) {
            // After the player closes the toolbar returns to the library layout with only the edit
            // frame visible.
            removePlayerFragment();
            editMenuFrame.setVisibility(View.VISIBLE);
            libraryMenuFrame.setVisibility(View.GONE);
            playerMenuFrame.setVisibility(View.GONE);
            bookmarksMenuFrame.setVisibility(View.GONE);
        } else if (mSettingsFragmentVisible) {
            onCloseSettings(null);
        } else if (mCurrentPosition != 0){
            mViewPager.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Adds settings over the screen and creates its presenter with the fragment; no reference to
     * the presenter is kept here.
     */
    @Override
    public void openSettings() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        SettingsFragment settingsFragment = SettingsFragment.newInstance();
        ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        ft.add(R.id.container_settings, settingsFragment);
        ft.commit();
        new SettingsPresenter(settingsFragment);
        mSettingsFragmentVisible = true;
    }

    /**
     * Starts the rating chain with the "dialog-enjoying" step unless the user already finished it.
     */
    @Override
    public void onFirstItemDownloadCompleted() {
        if (!mUserRatingComplete) {
            String title;
            String message;
            String positive;
            String negative;
            Resources resources = getResources();
            title = resources.getString(R.string.dialog_title_enjoying_rate_app);
            message = resources.getString(R.string.dialog_message_enjoying_rate_app);
            positive = resources.getString(R.string.dialog_positive_choice_rate_app);
            negative = resources.getString(R.string.dialog_negative_choice_rate_app);

            mRatingDialog = ChoiceDialogFragment.newInstance(title, message, positive, negative);
            mRatingDialog.show(getSupportFragmentManager(), "dialog-enjoying");
        }
    }

    /**
     * Leaves edit mode and resets the label, matching the toggle in onClick.
     */
    @Override
    public void onEndEditMode() {
        mLibraryPresenter.onEnterEditMode(false);
        mEditListTextView.setText("Edit");
    }

    /**
     * Removes the settings fragment, swallowing a NullPointerException when none is present, and
     * reports the library screen to analytics again.
     */
    public void onCloseSettings(View v) {
        try {
            getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.container_settings)).commitAllowingStateLoss();
        } catch (NullPointerException npe){

        }
        mTracker.setScreenName(LIBRARY_SCREEN);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mSettingsFragmentVisible = false;
    }

    /**
     * A yes to "dialog-enjoying" replaces it with the "dialog-review" step. A yes to
     * "dialog-review" marks rating complete and opens the store listing, falling back to a web
     * page when no app handles the market link.
     */
    @Override
    public void onDialogPositiveClick() {
        if (mRatingDialog.getTag().equals("dialog-enjoying")) {
            mRatingDialog.dismissAllowingStateLoss();
            mRatingDialog = null;

            String title;
            String message;
            String positive;
            String negative;

            Resources resources = getResources();
            title = resources.getString(R.string.dialog_title_please_rate_app);
            message = resources.getString(R.string.dialog_message_please_rate_app);
            positive = resources.getString(R.string.dialog_positive_choice_review_app);
            negative = resources.getString(R.string.dialog_negative_choice_review_app);

            mRatingDialog = ChoiceDialogFragment.newInstance(title, message, positive, negative);
            mRatingDialog.show(getSupportFragmentManager(), "dialog-review");
        } else if (mRatingDialog.getTag().equals("dialog-review")) {
            mRatingDialog.dismissAllowingStateLoss();
            SharedPreferences ratingPrefs = getSharedPreferences(USER_RATING_PREFS, Context.MODE_PRIVATE);
            if (ratingPrefs.contains(RATING_COMPLETED)) {
                ratingPrefs.edit().putBoolean(RATING_COMPLETED, true).commit();
                mUserRatingComplete = true;
            }

            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        }
    }

    /**
     * A no to "dialog-review" marks rating complete; a no to "dialog-send-feedback" only
     * dismisses; any other tag, the "dialog-enjoying" step, marks complete and opens the feedback
     * dialog, built with the extra true argument.
     */
    @Override
    public void onDialogNegativeClick() {
        if (mRatingDialog.getTag().equalsIgnoreCase("dialog-review")) {
            SharedPreferences ratingPrefs = getSharedPreferences(USER_RATING_PREFS, Context.MODE_PRIVATE);
            if (ratingPrefs.contains(RATING_COMPLETED)) {
                ratingPrefs.edit().putBoolean(RATING_COMPLETED, true).commit();
                mUserRatingComplete = true;
            }

            mRatingDialog.dismissAllowingStateLoss();
        } else if (mRatingDialog.getTag().equalsIgnoreCase("dialog-send-feedback")) {
            mRatingDialog.dismissAllowingStateLoss();
        } else {
            SharedPreferences ratingPrefs = getSharedPreferences(USER_RATING_PREFS, Context.MODE_PRIVATE);
            if (ratingPrefs.contains(RATING_COMPLETED)) {
                ratingPrefs.edit().putBoolean(RATING_COMPLETED, true).commit();
                mUserRatingComplete = true;
            }

            mRatingDialog.dismissAllowingStateLoss();

            String title;
            String message;
            String positive;
            String negative;

            Resources resources = getResources();
            title = resources.getString(R.string.dialog_title_provide_feedback);
            message = resources.getString(R.string.dialog_message_provide_feedback);
            positive = resources.getString(R.string.dialog_positive_choice_provide_feedback);
            negative = resources.getString(R.string.dialog_negative_choice_provide_feedback);

            mRatingDialog = ChoiceDialogFragment.newInstance(title, message, positive, negative, true);
            mRatingDialog.show(getSupportFragmentManager(), "dialog-send-feedback");
        }
    }

    /**
     * Opens an email chooser with a fixed subject and the user's message as body.
     */
    @Override
    public void onDialogSendFeedbackClicked(String message) {

        mRatingDialog.dismissAllowingStateLoss();

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "feedback@audio-catalog.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Unlimited Audiobooks App Feedback");
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    /**
     * getItem is called only when no fragment exists yet for a position, and it also sets tab
     * button selection and, for page 0, collapses the tab bar and creates the library presenter.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    int val = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            0, getResources()
                                    .getDisplayMetrics());
                    RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) mNavTabs.getLayoutParams();
                    lps.height = val;
                    mNavTabs.setLayoutParams(lps);
                    LibraryFragment libraryFragment = LibraryFragment.newInstance();
                    fragment = libraryFragment;
                    // The presenter ties the new library fragment to this activity and the shared
                    // datasource; getLibraryFragmentPresenter later reads it from the fragment
                    // instead.
                    mLibraryPresenter = new LibraryFragmentPresenter(NewLibraryActivity.this, libraryFragment, DatasourceSingleton.getInstance().getDatasource());
                    break;
                case 1:
                    mBtnBooks.setSelected(true);
                    mBtnPodcast.setSelected(false);
                    mBtnCourses.setSelected(false);
                    fragment = DiscoverBooksFragment.newInstance("");
                    break;
                case 2:
                    mBtnBooks.setSelected(false);
                    mBtnPodcast.setSelected(true);
                    mBtnCourses.setSelected(false);
                    fragment = PodcastDiscoveryFragment.newInstance();
                    break;
                case 3:
                    mBtnBooks.setSelected(false);
                    mBtnPodcast.setSelected(false);
                    mBtnCourses.setSelected(true);
                    fragment = DiscoverCoursesFragment.newInstance("https://www.audio-catalog.example/catalog/learn-language");
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Four pages; onCreate's offscreen limit of four relies on this count to keep all of
            // them alive.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = "SECTION 1";
                    break;
                case 1:
                    title = "SECTION 2";
                    break;
                case 2:
                    title = "SECTION 3";
                    break;
                case 3:
                    title = "SECTION 4";
                    break;
            }
            return title;
        }
    }

    /**
     * Shows a non-cancelable spinner, deletes the file under external storage named by each
     * library item's local URL, keeps the spinner up for at least the minimum time, then records
     * that the task has run.
     */
    private class ClearSharesTask extends AsyncTask<Object, Integer, Void> {

        ProgressDialog mProgressDialog;
        boolean mWorking;
        /**
         * Minimum time in milliseconds the spinner stays visible.
         */
        long mMinimumProgressTime = 1000;
        ArrayList<LibraryItem> libItems = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(NewLibraryActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Upgrading...");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mProgressDialog.create();
            }
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Object... arg0) {
            mWorking = true;
            long startTime = System.currentTimeMillis();
            long endtime = startTime + mMinimumProgressTime;

            // Nothing is deleted when the library table holds no data.
            if (mDatasource.hasData("library_table")) {
                libItems = mDatasource.getLibraryItems(libItems);

                if (libItems != null && !libItems.isEmpty()) {
                    for (LibraryItem item : libItems) {

                        File dir = Environment.getExternalStorageDirectory();

                        if (dir.exists()) {
                            // A child path starting with a slash still resolves inside the
                            // external storage root, e.g. root plus "/x.mp3" names x.mp3 under it.
                            File book = new File(dir, "/" + item.getLocalUrl());
                            if (book.exists()) {
                                book.delete();
                            }
                        }
                    }
                }
            }

            // When the work finished before the deadline the whole minimum is slept again, not the
            // remainder: work taking 200 ms gives about 1,200 ms in total; work past 1,000 ms
            // sleeps not at all.
            if (System.currentTimeMillis() < endtime) {
                try {
                    TimeUnit.MILLISECONDS.sleep(mMinimumProgressTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Persisting false stops later resumes from starting the cleanup again; the in-memory
            // flag is cleared too.
            SharedPreferences taskPrefs = NewLibraryActivity.this.getSharedPreferences(TASKS, Context.MODE_PRIVATE);
            mClearSharesTask = false;
            taskPrefs.edit().putBoolean(RUN_TASK_CLEAR_SHARES, false).commit();

            // Dismisses the spinner only if it is still showing.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }
}
