package com.sylevik.android.player;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.sylevik.android.R;
import com.sylevik.android.TestUtil;
import com.sylevik.android.models.LibraryItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rules the player jobs rest on: positions and times kept per item, the options sheet's overlay,
 * a book without its file, the time labels after a skip back and the sleep timer's off choice.
 * The library and helpers are PlayerJobsTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    private final PlayerJobsTest mLib = new PlayerJobsTest();

    @Before
    public void setUp() throws Exception {
        TestUtil.resetSingletons();
        PlayerJobsTest.addBook("B Book", "b.wav", 20000);
        mLib.setUp();
    }

    /**
     * Each item opens with its own length and times; a reopened item starts at its saved place,
     * even past the length of the item played between.
     */
    @Test
    public void switchingItemsShowsAndKeepsEachPosition() {
        mLib.openPlayer("A Book");
        mLib.view(R.id.ib_play_pause).performClick();
        PlayerJobsTest.idle(30000);
        mLib.mActivity.onBackPressed();
        mLib.openPlayer("B Book");
        PlayerJobsTest.idle(100);
        long saved = PlayerJobsTest.datasource().getResumePositionForId(mLib.mId);
        assertTrue(saved >= 30000);
        assertEquals(20000, mLib.mPlayer.getDuration());
        assertEquals(0, mLib.mPlayer.getCurrentPosition());
        assertEquals(20000, ((SeekBar) mLib.view(R.id.seekBar)).getMax());
        assertEquals("-00:20", mLib.text(R.id.tv_time_remaining));
        mLib.mActivity.onBackPressed();
        mLib.openPlayer("A Book");
        PlayerJobsTest.idle(100);
        assertEquals(saved, mLib.mPlayer.getCurrentPosition());
        assertEquals("00:30", mLib.text(R.id.tv_current_time));
    }

    /**
     * After a choice the sheet hides with its overlay, so the next tap reaches play/pause.
     */
    @Test
    public void sheetChoiceLeavesTheControlsTappable() {
        mLib.openPlayer("A Book");
        mLib.view(R.id.tv_sleep_timer).performClick();
        mLib.option(0);
        PlayerJobsTest.idle(1000);
        assertNotEquals(View.VISIBLE, mLib.view(R.id.fl_disable_layout).getVisibility());
        View button = mLib.view(R.id.ib_play_pause);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        float x = at[0] + button.getWidth() / 2f;
        float y = at[1] + button.getHeight() / 2f;
        View root = mLib.mActivity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        PlayerJobsTest.idle(100);
        assertTrue(mLib.mPlayer.getPlayWhenReady());
    }

    /**
     * A book row without a local file opens the player with its title, and nothing crashes.
     */
    @Test
    public void aBookWithoutALocalFileOpensWithItsTitle() {
        List<Throwable> thrown = TestUtil.recordUncaught();
        LibraryItem item = new LibraryItem();
        item.setTitle("No File");
        item.setAudioBook(true);
        PlayerJobsTest.datasource().createBookLibraryEntry(item);
        LocalBroadcastManager.getInstance(mLib.mActivity).sendBroadcast(
                new Intent(mLib.mActivity.getString(R.string.broadcast_refresh_library_list)));
        TestUtil.waitFor("row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mLib.row("No File") != null;
            }
        });
        mLib.row("No File").findViewById(R.id.rl_item_content).performClick();
        TestUtil.settle(500);
        assertEquals("No File", mLib.text(R.id.tv_episode_title));
        assertEquals(new ArrayList<Throwable>(), thrown);
    }

    @Test
    public void skipBackWhilePlayingMovesTheTimes() {
        mLib.openPlayer("A Book");
        mLib.view(R.id.ib_play_pause).performClick();
        PlayerJobsTest.idle(30500);
        mLib.click("Back 15s");
        PlayerJobsTest.idle(2000);
        assertEquals("00:17", mLib.text(R.id.tv_current_time));
    }

    @Test
    public void sleepTimerOff() {
        mLib.openPlayer("A Book");
        mLib.view(R.id.ib_play_pause).performClick();
        mLib.view(R.id.tv_sleep_timer).performClick();
        mLib.option(1);
        PlayerJobsTest.idle(1000);
        mLib.view(R.id.tv_sleep_timer).performClick();
        mLib.option(0);
        PlayerJobsTest.idle(1000);
        assertEquals("", mLib.text(R.id.tv_remaining_time));
        PlayerJobsTest.idle(300000);
        assertTrue(mLib.mPlayer.getPlayWhenReady());
    }
}
