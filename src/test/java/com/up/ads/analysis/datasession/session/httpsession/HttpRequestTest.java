/*
 * Plain JUnit tests of HttpRequest batching: how many rows each batch takes, by text length and
 * item count, and which ids are listed after a failed batch.
 */
package com.up.ads.analysis.datasession.session.httpsession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpRequestTest {

    /**
     * Builds rows with IDs counting from 1, each with a value of length 'x' characters.
     */
    private static List<Map<String, Object>> rows(int count, int length) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int id = 1; id <= count; id++) {
            Map<String, Object> row = new HashMap<>();
            row.put("ID", id);
            row.put("value", new String(new char[length]).replace('\0', 'x'));
            rows.add(row);
        }
        return rows;
    }

    @Test
    public void batchesAreCutAt49152CharsThenAt16384PastTheFirstHundredItems() {
        // With three 20000-char values, two fit in the first batch (40000 is under 49152) and the
        // third is sent alone.
        HttpRequest big = new HttpRequest(rows(3, 20000));
        assertEquals(40000, big.restartBatch().length());
        assertEquals(2, big.getLastBatchSize());
        assertEquals(20000, big.restartBatch().length());
        assertFalse(big.hasMore());

        // With 200 rows of 100 chars, 163 go in the first batch and the other 37 in the next.
        HttpRequest many = new HttpRequest(rows(200, 100));
        many.restartBatch();
        assertEquals(163, many.getLastBatchSize());
        many.restartBatch();
        assertEquals(37, many.getLastBatchSize());
    }

    @Test
    public void idListAfterAFailureHoldsTheFailedBatchAndEveryItemNotYetSent() {
        HttpRequest request = new HttpRequest(rows(4, 20000));
        request.restartBatch();
        // After one batch, getIds lists that batch with trailing commas, while buildIdList adds
        // every id not yet sent.
        assertEquals("1,2,", request.getIds());
        assertEquals("1,2,3,4", request.buildIdList());
    }
}
