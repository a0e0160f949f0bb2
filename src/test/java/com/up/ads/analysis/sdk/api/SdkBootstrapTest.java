/*
 * Runs the SDK start in Robolectric three times against one store: the first init writes a single
 * check-in row (key _CI, level 3) and records the check-in time, a restart soon after adds no row,
 * and a restart after the stored time is moved back past six hours adds a second row.
 */
package com.up.ads.analysis.sdk.api;

import static com.up.ads.analysis.TestSupport.app;
import static com.up.ads.analysis.TestSupport.await;
import static com.up.ads.analysis.TestSupport.count;
import static com.up.ads.analysis.TestSupport.freshProcess;
import static com.up.ads.analysis.TestSupport.restart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.up.ads.analysis.eventmode.ALYEventLevel;
import com.up.ads.analysis.eventmode.ALYEventUtils;
import com.up.ads.analysis.manager.AnalysisManager;
import com.up.ads.analysis.util.store.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkBootstrapTest {

    @Test
    public void firstStartChecksInAndTheNextStartDoesOnceSixHoursHavePassed() throws Exception {
        AnalysisManager manager = freshProcess();
        long before = System.currentTimeMillis();
        manager.init(app(), "1", "store", true, null);
        await("check-in row", () -> count("WHERE key='_CI' AND level=3") == 1);
        // The stored time is read after `before` was taken, so it cannot be smaller for any clock.
        assertTrue(PreferenceStore.getLong("sp_key_last_checkin_time") >= before);
        assertFalse(manager.needCheckin());

        AnalysisManager next = restart();
        next.addEvent(ALYEventUtils.createEvent("marker", 1, ALYEventLevel.ALYEventLevel_Low_Prority, null));
        next.init(app(), "1", "store", true, null);
        // The marker queued before init is awaited so the _CI count below is read after this
        // start's writes.
        await("start tasks done", () -> count("WHERE key='marker'") == 1);
        assertEquals(1, count("WHERE key='_CI'"));
        assertFalse(next.needCheckin());

        // Six hours is 21,600,000 ms; subtracting 1,000 more puts the last check-in just past that
        // interval.
        PreferenceStore.putLong("sp_key_last_checkin_time", System.currentTimeMillis() - 6 * 3600 * 1000L - 1000);
        AnalysisManager later = restart();
        later.init(app(), "1", "store", true, null);
        await("second check-in row", () -> count("WHERE key='_CI'") == 2);
    }
}
