/*
 * Drives the audiobook player through the library screen under Robolectric, using a shared
 * ExoPlayer and datasource. setUp resets the singletons, writes a WAV file with its library row,
 * then starts the activity. openPlayer taps that row and waits for the notification service to
 * start, taking that as the sign the engine is prepared; every test calls it first. The tests then
 * act on player views and check the shared player's position and play flag, the datasource's saved
 * positions and the views' labels. Time moves only through idle, so each timing assertion counts
 * milliseconds of the main looper's clock.
 */
package com.sylevik.android.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer.ExoPlayer;
import com.sylevik.android.R;
import com.sylevik.android.TestUtil;
import com.sylevik.android.application.AycApplication;
import com.sylevik.android.application.DatasourceSingleton;
import com.sylevik.android.application.ExoPlayerSingleton;
import com.sylevik.android.datas.Datasource;
import com.sylevik.android.library.NewLibraryActivity;
import com.sylevik.android.models.LibraryItem;
import com.sylevik.android.notification.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player jobs, driven from the library: tapping a downloaded 10-minute WAV audiobook row opens
 * the player paused.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    /**
     * Ten minutes in milliseconds; addBook turns it into 600000 one-byte frames at 1000 frames a
     * second.
     */
    static final int LENGTH_MS = 600000;

    NewLibraryActivity mActivity;
    ExoPlayer mPlayer;
    /**
     * Database id of the setUp book, read back by the resume-position, bookmark and playing-id
     * checks.
     */
    long mId;
    /**
     * The intent of the first service started after the row tap, captured by openPlayer.
     */
    Intent mService;

    @Before
    public void setUp() throws Exception {
        // Must run before addBook, so the row is written into a fresh datasource.
        TestUtil.resetSingletons();
        // The row has to exist before the activity is built so the first list load shows it.
        mId = addBook("A Book", "book.wav", LENGTH_MS);
        mActivity = Robolectric.buildActivity(NewLibraryActivity.class).setup().get();
    }

    /**
     * A library row as a finished book download leaves it, with a WAV of that length (1000
     * one-byte frames a second), or an empty file of unknown length when lengthMs is 0.
     */
    static long addBook(String title, String name, int lengthMs) throws Exception {
        File file = new File(AycApplication.getInternalStorageDirectory(), "Download/" + name);
        file.getParentFile().mkdirs();
        if (lengthMs > 0) {
            // Frame count equals lengthMs, so at 1000 frames a second the duration is lengthMs
            // milliseconds, e.g. 20000 bytes give a 20-second file.
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[lengthMs]),
                    new AudioFormat(1000, 8, 1, true, false), lengthMs), AudioFileFormat.Type.WAVE, file);
        } else {
            new FileOutputStream(file).close();
        }
        LibraryItem item = new LibraryItem();
        item.setTitle(title);
        item.setMimetype("audio/mpeg");
        item.setAudioBook(true);
        // The path is relative to the internal storage directory, matching where the file was
        // written.
        item.setLocalUrl("Download/" + name);
        datasource().createBookLibraryEntry(item);
        // The id is taken from the item after the entry is created.
        return item.getIdInDb();
    }

    static Datasource datasource() {
        return DatasourceSingleton.getInstance().getDatasource();
    }

    /** The library row with this title, if it is bound. */
    View row(String title) {
        RecyclerView list = (RecyclerView) view(R.id.rv_library_recycler);
        // Only children currently attached to the RecyclerView are scanned, so an unbound row
        // gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.tv_book_title)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** Taps the library row with this title; the player opens and the engine is prepared. */
    void openPlayer(final String title) {
        // Rows bind after the list loads, so this waits only when the row is not there yet.
        if (row(title) == null) {
            TestUtil.waitFor("row " + title, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return row(title) != null;
                }
            });
        }
        row(title).findViewById(R.id.rl_item_content).performClick();
        // Fetched after the tap because the tap is what prepares the engine.
        mPlayer = ExoPlayerSingleton.getInstance().getExoplayer();
        // The notification service starts right after the engine is prepared.
        TestUtil.waitFor("prepared", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each call takes the next queued start, so polling stops at the first service
                // started.
                mService = shadowOf(mActivity).getNextStartedService();
                return mService != null;
            }
        });
    }

    View view(int id) {
        return mActivity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs each task due in that span;
        // playback position follows this clock in these tests.
        shadowOf(getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Clicks the player's view with this text. */
    void click(String text) {
        ArrayList<View> found = new ArrayList<>();
        view(R.id.container_fragments).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first match; when no view has the text, get(0) throws and fails the test.
        found.get(0).performClick();
    }

    /** Drags the player's seek bar through ms / 2 to ms and lets go, through its own listener. */
    void seekBar(int ms) {
        SeekBar bar = (SeekBar) view(R.id.seekBar);
        // Calling the bar's own listener around the progress changes lets the player react as it
        // does to a finger drag; the seek takes effect at onStopTrackingTouch with progress ms.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(ms / 2);
        bar.setProgress(ms);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** Taps row pos of the options sheet once it is laid out. */
    void option(final int pos) {
        final RecyclerView sheet = (RecyclerView) view(R.id.rv_options_menu_recycler);
        // The sheet lays out its rows later, so the holder for pos may be null at first.
        TestUtil.waitFor("option " + pos, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sheet.findViewHolderForAdapterPosition(pos) != null;
            }
        });
        sheet.findViewHolderForAdapterPosition(pos).itemView.performClick();
    }

    @Test
    public void playPauseSkipAndSeek() {
        openPlayer("A Book");
        assertEquals("A Book", text(R.id.tv_episode_title));
        // The book opens paused.
        assertFalse(mPlayer.getPlayWhenReady());
        view(R.id.ib_play_pause).performClick();
        // 20.5 s of playback from 0.
        idle(20500);
        assertEquals("00:20", text(R.id.tv_current_time));
        // Remaining is 600000 - 20500 = 579500 ms, shown as 09:39 since the half second is
        // dropped.
        assertEquals("-09:39", text(R.id.tv_time_remaining));
        view(R.id.ib_play_pause).performClick();
        assertFalse(mPlayer.getPlayWhenReady());
        // Pausing stores the exact position, 20500 ms.
        assertEquals(20500, datasource().getResumePositionForId(mId));

        click("Back 15s");
        // 20500 - 15000 = 5500.
        assertEquals(5500, mPlayer.getCurrentPosition());
        click("Back 15s");
        // 5500 - 15000 would be negative, so the skip stops at 0.
        assertEquals(0, mPlayer.getCurrentPosition());
        mPlayer.seekTo(LENGTH_MS - 5000);
        click("Forward 15s");
        // 595000 + 15000 passes the end, so the skip stops at the length.
        assertEquals(LENGTH_MS, mPlayer.getCurrentPosition());
        seekBar(123000);
        assertEquals(123000, mPlayer.getCurrentPosition());
    }

    @Test
    public void notificationAnswersPlayingIdAndToggles() {
        openPlayer("A Book");
        assertEquals(NotificationService.class.getName(), mService.getComponent().getClassName());
        // Builds the service from the captured intent and delivers it as start id 1, as the system
        // would.
        NotificationService service = Robolectric.buildService(NotificationService.class, mService)
                .create().startCommand(0, 1).get();
        // A one-slot array so the anonymous receiver can hand back the id; -1 means no answer.
        final long[] answer = {-1};
        Context context = AycApplication.getAppContext();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answer[0] = intent.getLongExtra("idIndb", -1);
            }
        }, new IntentFilter(context.getString(R.string.broadcast_playing_id)));
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(context.getString(R.string.get_playing_id)));
        // LocalBroadcastManager delivers on the main looper, so it must run before the answer is
        // read.
        idle(100);
        assertEquals(mId, answer[0]);

        service.onStartCommand(new Intent("com.sylevik.android.action.play"), 0, 2);
        assertTrue(mPlayer.getPlayWhenReady());
        // Stopping foreground also pauses, and the service stops itself.
        service.onStartCommand(new Intent("com.sylevik.android.action.stopforeground"), 0, 3);
        assertFalse(mPlayer.getPlayWhenReady());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void speedMenuTwiceAsFast() {
        openPlayer("A Book");
        view(R.id.ib_play_pause).performClick();
        view(R.id.tv_play_speed).performClick();
        // Position 4 of the speed sheet is the 2x entry, as the label check confirms.
        option(4);
        assertEquals("2x Speed", text(R.id.tv_play_speed));
        // Choosing a speed can interrupt playback, so the clock is measured only once playing
        // resumes.
        TestUtil.waitFor("playing again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mPlayer.getPlayWhenReady();
            }
        });
        long start = mPlayer.getCurrentPosition();
        idle(10000);
        // 10000 ms of clock at 2x moves 20000 ms of audio, allowed 100 ms of slack.
        assertEquals(start + 20000, mPlayer.getCurrentPosition(), 100);
    }

    @Test
    public void sleepTimerPausesAndSaves() {
        openPlayer("A Book");
        view(R.id.ib_play_pause).performClick();
        view(R.id.tv_sleep_timer).performClick();
        // Position 1 of the timer sheet is a five-minute timer; after one second its label reads
        // 04:59.
        option(1);
        idle(1000);
        assertTrue(text(R.id.tv_remaining_time).startsWith("04:5"));
        // 1000 + 300000 ms passes the five minutes, so the timer has fired.
        idle(300000);
        assertFalse(mPlayer.getPlayWhenReady());
        long position = mPlayer.getCurrentPosition();
        // Playback ran from 0 for at least the timer's five minutes before pausing.
        assertTrue(position >= 300000);
        // The timer's pause saves the same position the player holds.
        assertEquals(position, datasource().getResumePositionForId(mId));
        assertEquals("", text(R.id.tv_remaining_time));
    }

    @Test
    public void bookmarkAddViewAndSeek() {
        openPlayer("A Book");
        mPlayer.seekTo(65000);
        view(R.id.fl_bookmark_menu).performClick();
        // Position 0 opens the add-bookmark dialog under the tag "dialog".
        option(0);
        // Lets the dialog's fragment transaction run so its view exists.
        idle(100);
        View dialog = mActivity.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        ((TextView) dialog.findViewById(R.id.et_bookmark_title)).setText("Chapter 2");
        dialog.findViewById(R.id.button_bookmark_save).performClick();
        // The bookmark keeps the player position at save time, 65000 ms.
        assertEquals(65000, datasource().getBookMarksForLibraryId(mId).get(0).getPosition());

        view(R.id.fl_bookmark_menu).performClick();
        // Position 1 opens the bookmark list.
        option(1);
        TestUtil.waitFor("bookmark row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) view(R.id.rv_bookmarks_recycler);
                return list != null && list.getChildCount() > 0;
            }
        });
        View row = ((RecyclerView) view(R.id.rv_bookmarks_recycler)).getChildAt(0);
        assertEquals("Chapter 2", ((TextView) row.findViewById(R.id.tv_bookmark_title)).getText().toString());
        // 65000 ms is 1 minute 5 seconds.
        assertEquals("01:05", ((TextView) row.findViewById(R.id.tv_bookmark_position)).getText().toString());
        mPlayer.seekTo(0);
        // The player is moved to 0 first so that reaching 65000 proves the tap seeked.
        row.performClick();
        assertEquals(65000, mPlayer.getCurrentPosition());
        idle(100);
        // Picking a bookmark also closes the list, leaving its container empty.
        assertEquals(0, ((ViewGroup) view(R.id.container_bookmarks)).getChildCount());
    }
}
