/*
 * Records the wall-clock milliseconds at which a query request was created, set by now().
 */
package com.up.ads.analysis.datasession.session.dbsend;

public class TimedItem {

    public long timestamp;

    public static TimedItem now() {
        TimedItem timedItem = new TimedItem();
        timedItem.timestamp = System.currentTimeMillis();

        return timedItem;
    }

}
