package com.up.ads.analysis.eventmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ALYEventUtilsTest {

    @Test
    public void serializedParamsEscapeSeparatorsAndCarryNoneOfTheRecords() throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("a", "x y;z:w`v");
        map.put("b", "\u0001[1,2]^'\"");
        String encoded = ALYEventUtils.serializeMap(map);
        assertEquals("[a:x_y_z_w_v`b:\u0001_1_2____]", URLDecoder.decode(encoded, "UTF-8"));
        assertEquals(-1, encoded.indexOf('\u0001'));
        assertEquals(-1, encoded.indexOf(';'));

        String list = ALYEventUtils.serializeList(Arrays.asList(map, Collections.singletonMap("c", "d")));
        assertEquals("[a:x_y_z_w_v`b:\u0001_1_2____^c:d^]", URLDecoder.decode(list, "UTF-8"));
    }

    @Test
    public void encodeLimitedRefusesTextOver32Kb() {
        String limit = new String(new char[32 * 1024]).replace('\0', 'a');
        assertNotNull(ALYEventUtils.encodeLimited(limit));
        assertNull(ALYEventUtils.encodeLimited(limit + "a"));
    }
}
