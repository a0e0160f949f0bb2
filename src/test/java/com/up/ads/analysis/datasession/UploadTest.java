package com.up.ads.analysis.datasession;

import static com.up.ads.analysis.TestSupport.app;
import static com.up.ads.analysis.TestSupport.await;
import static com.up.ads.analysis.TestSupport.count;
import static com.up.ads.analysis.TestSupport.freshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.up.ads.analysis.TestSupport.Collector;
import com.up.ads.analysis.datasession.session.httpsession.HttpSession;
import com.up.ads.analysis.db.base.EventDatabaseHelper;
import com.up.ads.analysis.db.helper.QueryResult;
import com.up.ads.analysis.eventmode.ALYEventLevel;
import com.up.ads.analysis.eventmode.ALYEventUtils;
import com.up.ads.analysis.manager.AnalysisManager;
import com.up.ads.analysis.sdk.api.SdkConfig;
import com.up.ads.analysis.util.store.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Test
    public void eventsReachServerHighestLevelFirstAndRowsAreDeleted() throws Exception {
        AnalysisManager manager = freshProcess();
        Collector server = new Collector(200);
        PreferenceStore.putString("userId", "u-1");
        manager.init(app(), "123", "store", true, null);
        manager.addEvent(ALYEventUtils.createEvent("ev_low", 1, ALYEventLevel.ALYEventLevel_Low_Prority, null));
        manager.addEvent(ALYEventUtils.createEvent("ev_high", 1, ALYEventLevel.ALYEventLevel_High_Prority, null));

        await("both events posted", () -> server.all().contains("ev_low") && server.all().contains("ev_high"));
        String body = server.all();
        assertTrue(body, body.indexOf("\u0001ev_high\u0001") < body.indexOf("\u0001ev_low\u0001"));
        await("sent rows deleted", () -> count("") == 0);
        server.stop();
    }

    @Test
    public void failedBatchGoesBackCountedAndRowsFailedTooOftenArePurged() throws Exception {
        AnalysisManager manager = freshProcess();
        EventDatabaseHelper helper = new EventDatabaseHelper(app(), "channelTable.db", null, 4);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues worn = new ContentValues();
        worn.put("key", "worn_out");
        worn.put("sendState", 1);
        worn.put("extra_int", 17);
        db.insert("EventTable2", null, worn);
        db.beginTransaction();
        for (int i = 1; i <= 6001; i++) {
            ContentValues old = new ContentValues();
            old.put("key", "backlog");
            old.put("sendState", 1);
            old.put("level", 1);
            old.put("date", i);
            db.insert("EventTable2", null, old);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        helper.close();
        try (ServerSocket closed = new ServerSocket(0)) {
            SdkConfig.serverUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/collect";
        }
        PreferenceStore.putString("userId", "u-1");

        manager.init(app(), "123", "store", true, null);
        await("worn-out row purged", () -> count("WHERE key='worn_out'") == 0);
        await("backlog trimmed", () -> count("WHERE key='backlog' AND date=1") == 0);
        assertEquals(1, count("WHERE key='backlog' AND date=6001"));

        long before = System.currentTimeMillis();
        manager.addEvent(ALYEventUtils.createEvent("ev_fail", 1, ALYEventLevel.ALYEventLevel_High_Prority, null));
        await("failed row sendable again", () -> count("WHERE key='ev_fail' AND sendState=1 AND extra_int=1 AND failtime>=" + before) == 1);
    }

    @Test
    public void aSessionWithoutCallbackGivesUpAFailedRequestAndSendsTheNext() throws Exception {
        HttpSession session = new HttpSession();
        Collector failing = new Collector(500);
        session.addRequestData(new ArrayList<>(List.of(Map.of("ID", 1, "value", "first"))));
        await("failed batch sent and retried three times", () -> failing.bodies.size() == 4);
        failing.stop();

        Collector server = new Collector(200);
        session.addRequestData(new ArrayList<>(List.of(Map.of("ID", 2, "value", "second"))));
        await("next request posted", () -> server.all().contains("second"));
        server.stop();
    }

    @Test
    public void queryResultIsExhaustedOnlyPastItsLastRow() {
        MatrixCursor cursor = new MatrixCursor(new String[] {"ID"});
        cursor.addRow(new Object[] {7});
        QueryResult result = new QueryResult();
        result.setCursor(cursor);
        result.moveToFirst();
        assertFalse(result.isExhausted());
        result.moveToNext();
        assertTrue(result.isExhausted());
    }
}
