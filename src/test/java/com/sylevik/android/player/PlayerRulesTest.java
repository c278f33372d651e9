package com.sylevik.android.player;

import com.sylevik.android.R;
import com.sylevik.android.TestUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rules the player jobs rest on: positions kept per item, the time labels after a skip back and
 * the sleep timer's off choice. The library and helpers are PlayerJobsTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    private final PlayerJobsTest mLib = new PlayerJobsTest();

    @Before
    public void setUp() throws Exception {
        TestUtil.resetSingletons();
        PlayerJobsTest.addBook("B Book", "b.wav", 120000);
        mLib.setUp();
    }

    @Test
    public void switchingItemsKeepsEachPosition() {
        mLib.openPlayer("A Book");
        mLib.view(R.id.ib_play_pause).performClick();
        PlayerJobsTest.idle(30000);
        mLib.mActivity.onBackPressed();
        mLib.openPlayer("B Book");
        long saved = PlayerJobsTest.datasource().getResumePositionForId(mLib.mId);
        assertTrue(saved >= 30000);
        assertEquals(120000, mLib.mPlayer.getDuration());
        assertEquals(0, mLib.mPlayer.getCurrentPosition());
        mLib.mActivity.onBackPressed();
        mLib.openPlayer("A Book");
        assertEquals(saved, mLib.mPlayer.getCurrentPosition());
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
