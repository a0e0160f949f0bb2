/*
 * Robolectric tests of identity setup during init. One test covers a user id made on first start,
 * which listeners hear, which lets uploads through and which is kept across restarts. Others cover
 * the init delegate getting the stored referrer and user id and a call after a new user id, and
 * the privacy switch leaving the advertising id and device id unread. Each test starts from
 * freshProcess, and restart stands for the next app launch with stored preferences kept.
 */
package com.up.ads.analysis.basicdata;

import static com.up.ads.analysis.TestSupport.app;
import static com.up.ads.analysis.TestSupport.await;
import static com.up.ads.analysis.TestSupport.freshProcess;
import static com.up.ads.analysis.TestSupport.restart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.up.ads.analysis.TestSupport.Collector;
import com.up.ads.analysis.eventmode.ALYEventLevel;
import com.up.ads.analysis.eventmode.ALYEventUtils;
import com.up.ads.analysis.manager.AnalysisManager;
import com.up.ads.analysis.sdk.api.ALYInitDelegate;
import com.up.ads.analysis.util.ALYDeviceUtils;
import com.up.ads.analysis.util.store.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IdentifierFetcherTest {

    @Test
    public void firstStartMakesAUserIdThatListenersHearReleasesSendingAndIsKept() throws Exception {
        AnalysisManager manager = freshProcess();
        Collector server = new Collector(200);
        List<String> heard = new ArrayList<>();
        // The listener is added before init, so it must be kept until a user id exists.
        manager.getUserId(heard::add);
        manager.init(app(), "123", "store", true, null);
        // await advances the loopers' clock until the background fetch has set the id.
        await("user id heard", () -> !heard.isEmpty());
        // The id heard equals the one stored under userId.
        assertEquals(PreferenceStore.getString("userId"), heard.get(0));

        // An event added once the id is known must reach the collector.
        manager.addEvent(ALYEventUtils.createEvent("ev_after_id", 1, ALYEventLevel.ALYEventLevel_High_Prority, null));
        await("event posted", () -> server.all().contains("ev_after_id"));
        server.stop();

        // restart drops the manager but keeps the preferences, so init must reload the stored id
        // rather than make a new UUID.
        AnalysisManager next = restart();
        next.init(app(), "123", "store", true, null);
        await("user id reloaded", () -> heard.get(0).equals(next.getConfig().userId));
        next.getUserId(heard::add);
        // A listener added after init hears the stored id at once, so both entries match.
        assertEquals(heard.get(0), heard.get(1));
    }

    @Test
    public void delegateGetsStoredReferrerAndUserIdAndRunsAfterANewUserId() throws Exception {
        AnalysisManager manager = freshProcess();
        // A stored user id is in place before init, so the delegate is given it.
        PreferenceStore.putString("userId", "u-1");
        Delegate promotion = new Delegate(true);
        manager.init(app(), "1", "store", true, promotion);
        // The expected "start: u-1" means the referrer argument was empty, since none is stored
        // yet.
        await("promotion told", () -> promotion.calls.contains("start: u-1"));
        // Setting a new user id after init should lead to doSomethingAfterInit.
        manager.setUserId("u-2");
        await("promotion after user id", () -> promotion.calls.contains("after"));

        // A referrer stored before the next start reaches a non-promotion delegate together with
        // the last user id, u-2.
        PreferenceStore.putString("receive_reffer", "ref-1");
        AnalysisManager next = restart();
        Delegate referred = new Delegate(false);
        next.init(app(), "1", "store", true, referred);
        await("referrer told", () -> referred.calls.contains("start:ref-1 u-2"));
        next.setUserId("u-3");
        await("referred after user id", () -> referred.calls.contains("after"));
    }

    @Test
    public void privacySwitchLeavesAdvertisingIdAndDeviceIdUnread() throws Exception {
        // ANDROID_ID is given a value, so a zero device id can only come from the switch.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        AnalysisManager manager = freshProcess();
        manager.disableAccessPrivacy();
        manager.init(app(), "1", "store", true, null);
        // The user id is still made under the switch, so waiting for it shows that the fetch has
        // run.
        await("user id made", () -> !PreferenceStore.getString("userId").isEmpty());
        assertEquals("", ALYDeviceUtils.getGaid(app()));
        assertEquals(0, manager.getConfig().deviceId);
        // The switch is also persisted as 1 under its own key.
        assertEquals(1, PreferenceStore.getInt("key_disable_access_privacy_info"));
    }

    @Test
    public void advertisingIdAndDeviceIdAreReadWithoutPrivacySwitch() throws Exception {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        AnalysisManager manager = freshProcess();
        manager.init(app(), "1", "store", true, null);
        // Without the switch the stored advertising id matches what the client returns, and the
        // device id is nonzero.
        await("advertising id stored", () -> !ALYDeviceUtils.getGaid(app()).isEmpty());
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app()).getId(), ALYDeviceUtils.getGaid(app()));
        assertNotEquals(0, manager.getConfig().deviceId);
        assertFalse(manager.getConfig().disableAccessPrivacyInfo);
    }

    /**
     * Records each delegate call as text, so tests can wait on its exact arguments.
     */
    private static final class Delegate implements ALYInitDelegate {
        final List<String> calls = new ArrayList<>();
        private final boolean promotion;

        Delegate(boolean promotion) {
            this.promotion = promotion;
        }

        @Override
        public synchronized void doBackgroundOnInting(String reffer, String userId) {
            calls.add("start:" + reffer + " " + userId);
        }

        @Override
        public boolean isApkPromotion() {
            return promotion;
        }

        @Override
        public synchronized void doSomethingAfterInit() {
            calls.add("after");
        }
    }
}
