package com.up.ads.analysis.manager;

import static com.up.ads.analysis.TestSupport.app;
import static com.up.ads.analysis.TestSupport.await;
import static com.up.ads.analysis.TestSupport.count;
import static com.up.ads.analysis.TestSupport.freshProcess;
import static com.up.ads.analysis.TestSupport.query;
import static com.up.ads.analysis.TestSupport.restart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.up.ads.analysis.eventmode.ALYEventLevel;
import com.up.ads.analysis.eventmode.ALYEventUtils;
import com.up.ads.analysis.sdk.api.SdkConfig;
import com.up.ads.analysis.util.store.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AnalysisManagerTest {

    @Test
    public void initOpensDatabaseWritesQueuedEventsAndIgnoresSecondInit() throws Exception {
        AnalysisManager manager = freshProcess();
        manager.addEvent(ALYEventUtils.createEvent("queued", 1, ALYEventLevel.ALYEventLevel_Mid_Prority, null));
        manager.init(app(), "123", "store", true, null);
        ManagerConfig config = manager.getConfig();
        manager.init(app(), "999", "other", true, null);
        assertSame(config, manager.getConfig());

        await("queued event", () -> count("WHERE key='queued'") == 1);
        assertEquals(2, query("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'EventTable2%'").size());

        String params = ALYEventUtils.serializeMap(Collections.singletonMap("k", "v"));
        manager.addEvent(ALYEventUtils.createEvent("it's", 7, ALYEventLevel.ALYEventLevel_High_Prority, params));
        await("event with a quote", () -> !query("SELECT value FROM EventTable2 WHERE key=?", "it's").isEmpty());
        String[] fields = query("SELECT value FROM EventTable2 WHERE key=?", "it's").get(0)[0].split("\u0001");
        assertEquals("123", fields[0]);
        assertEquals("7", fields[1]);
        assertEquals(params, fields[4]);
        assertEquals("store", fields[5]);
    }

    @Test
    public void customerIdAndPrivacySwitchAreKeptAcrossStarts() throws Exception {
        AnalysisManager manager = freshProcess();
        manager.setCustomerId("cust-1");
        manager.init(app(), "1", "store", true, null);
        await("customer id stored", () -> "cust-1".equals(PreferenceStore.getString("key_customer_id")));
        manager.disableAccessPrivacy();
        assertEquals(1, PreferenceStore.getInt("key_disable_access_privacy_info"));

        AnalysisManager next = restart();
        next.init(app(), "1", "store", true, null);
        await("customer id reloaded", () -> "cust-1".equals(next.getConfig().customerId));
        assertTrue(next.getConfig().disableAccessPrivacyInfo);
        next.setCustomerId("cust-2");
        assertEquals("cust-2", PreferenceStore.getString("key_customer_id"));
        assertEquals("cust-2", next.getCustomerId());
    }

    @Test
    public void setConfigClosesOnlyKeysNotOpenAndIsReloadedAtStart() throws Exception {
        AnalysisManager manager = freshProcess();
        manager.init(app(), "1", "store", true, null);
        manager.setConfig("{\"config_ver\":\"7\",\"keys\":{\"ad_show\":{\"open\":\"0\"},\"ad_click\":{\"open\":\"1\"}}}");
        assertFalse(manager.isSqlKeyEnabled("ad_show"));
        assertTrue(manager.isSqlKeyEnabled("ad_click"));
        assertTrue(manager.isSqlKeyEnabled("not_listed"));
        assertFalse(manager.isSqlKeyEnabled(""));
        assertFalse(manager.isSqlKeyEnabled(new String(new char[129]).replace('\0', 'k')));
        assertFalse(manager.isSqlKeyEnabled("cl\u00e9"));

        AnalysisManager next = restart();
        next.init(app(), "1", "store", true, null);
        await("config reloaded", () -> !next.isSqlKeyEnabled("ad_show"));
        assertEquals("7", next.getConfig().configMap.get("sql_config_ver"));
        assertTrue(next.isSqlKeyEnabled("ad_click"));
    }

    @Test
    public void logFileInDataDirTurnsLogOn() throws Exception {
        AnalysisManager manager = freshProcess();
        assertTrue(new File(app().getExternalFilesDir(null), "log.txt").createNewFile());
        manager.init(app(), "1", "store", true, null);
        await("log switch", () -> SdkConfig.logEnabled);
    }
}
