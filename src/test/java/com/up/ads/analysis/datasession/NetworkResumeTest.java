/*
 * Robolectric test that uploads wait for a connection. While the active network is disconnected,
 * an added event reaches sendState 2 but nothing is posted. Once the shadow network is connected
 * and a connectivity broadcast goes out, the waiting batch is posted.
 */
package com.up.ads.analysis.datasession;

import static com.up.ads.analysis.TestSupport.app;
import static com.up.ads.analysis.TestSupport.await;
import static com.up.ads.analysis.TestSupport.count;
import static com.up.ads.analysis.TestSupport.freshProcess;
import static com.up.ads.analysis.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.up.ads.analysis.TestSupport.Collector;
import com.up.ads.analysis.eventmode.ALYEventLevel;
import com.up.ads.analysis.eventmode.ALYEventUtils;
import com.up.ads.analysis.manager.AnalysisManager;
import com.up.ads.analysis.util.store.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkResumeTest {

    @Test
    public void nothingIsPostedOfflineAndTheBatchGoesOutWhenTheNetworkComesBack() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is set to disconnected before init, so the SDK starts offline.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        AnalysisManager manager = freshProcess();
        Collector server = new Collector(200);
        PreferenceStore.putString("userId", "u-1");
        manager.init(app(), "123", "store", true, null);
        manager.addEvent(ALYEventUtils.createEvent("ev_wait", 1, ALYEventLevel.ALYEventLevel_High_Prority, null));

        // The test waits for the row to reach sendState 2 before checking the collector.
        await("batch claimed", () -> count("WHERE key='ev_wait' AND sendState=2") == 1);
        // A further second of clock lets any due task run, so an empty collector shows nothing was
        // posted while offline.
        settle(1000);
        assertEquals(0, server.bodies.size());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // NetWorkMonitor reacts only to this broadcast; changing the shadow state alone notifies
        // no callback.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("batch posted", () -> server.all().contains("ev_wait"));
        server.stop();
    }
}
