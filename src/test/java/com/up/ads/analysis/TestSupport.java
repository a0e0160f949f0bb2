package com.up.ads.analysis;

import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.up.ads.analysis.manager.AnalysisManager;
import com.up.ads.analysis.sdk.api.SdkConfig;
import com.up.ads.analysis.util.store.PreferenceStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the SDK as a host app does under Robolectric: starts, clock moves, database reads. */
public final class TestSupport {

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new process on this test's app: no SDK instance yet, the store on this app's files. */
    public static AnalysisManager freshProcess() throws Exception {
        SdkConfig.logEnabled = false;
        SdkConfig.serverUrl = null;
        PreferenceStore.init(app());
        return restart();
    }

    /** The next start of the app: the stored files stay, the SDK instance goes. */
    public static AnalysisManager restart() throws Exception {
        Field instance = AnalysisManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return AnalysisManager.getInstance();
    }

    /** Moves the loopers' clock until the condition holds; fails after 20 s of real time. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            tick();
        }
    }

    /** Moves the clock for the given real time, letting every due task run. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            tick();
        }
    }

    private static void tick() throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /** Rows of the event database, each row's columns as text; none while it is being made. */
    public static List<String[]> query(String sql, String... args) {
        File file = app().getDatabasePath("channelTable.db");
        List<String[]> rows = new ArrayList<>();
        if (!file.exists()) {
            return rows;
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
             Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                String[] row = new String[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = cursor.getString(i);
                }
                rows.add(row);
            }
        } catch (SQLiteException e) {
            rows.clear();
        }
        return rows;
    }

    public static int count(String where) {
        List<String[]> rows = query("SELECT count(*) FROM EventTable2 " + where);
        return rows.isEmpty() ? 0 : Integer.parseInt(rows.get(0)[0]);
    }

    /** A collection server on 127.0.0.1 that keeps each body it gets and answers with status. */
    public static final class Collector {
        public final List<String> bodies = new ArrayList<>();
        private final HttpServer server;

        public Collector(int status) throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (bodies) {
                    bodies.add(body);
                }
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
            server.start();
            SdkConfig.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/collect";
        }

        public String all() {
            synchronized (bodies) {
                return String.join("", bodies);
            }
        }

        public void stop() {
            server.stop(0);
        }
    }
}
