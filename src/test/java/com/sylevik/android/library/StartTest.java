/*
 * Opens the library activity with every singleton reset, so the library starts empty, then checks
 * that the how-to steps become visible and carry text.
 */
package com.sylevik.android.library;

import android.view.View;
import android.widget.TextView;

import com.sylevik.android.R;
import com.sylevik.android.TestUtil;

import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.Callable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Clears state a previous test may have left in the singletons, so the library opens
        // empty.
        TestUtil.resetSingletons();
    }

    @Test
    public void emptyLibraryShowsHowTo() {
        NewLibraryActivity activity = Robolectric.setupActivity(NewLibraryActivity.class);
        final View howTo = activity.findViewById(R.id.included_howto_steps);
        // Visibility may change only after later work, so this polls until the included view is
        // visible instead of checking once.
        TestUtil.waitFor("how-to", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return howTo.getVisibility() == View.VISIBLE;
            }
        });
        // Guards against a visible but blank how-to panel.
        assertTrue(((TextView) activity.findViewById(R.id.tv_how_to)).getText().length() > 0);
    }
}
