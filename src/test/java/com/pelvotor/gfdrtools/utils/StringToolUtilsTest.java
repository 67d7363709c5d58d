/*
 * Pins the placeholder and DIC: helpers on known, missing, empty and null input.
 */
package com.pelvotor.gfdrtools.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

class StringToolUtilsTest {

    @Test
    void replacesKnownPlaceholdersAndKeepsTheRest() {
        Map<String, String> params = Map.of("dataDate", "2026-11-30");
        // Only dataDate is in the map, so ${missing} is copied through as written.
        assertEquals("D = '2026-11-30' AND X = '${missing}'",
                StringToolUtils.replaceMatchVariable("D = '${dataDate}' AND X = '${missing}'", params));
        assertEquals("", StringToolUtils.replaceMatchVariable("", params));
        // Empty and null text are returned as given, before any matching.
        assertNull(StringToolUtils.replaceMatchVariable(null, params));
    }

    @Test
    void splitsTheDicMarker() {
        assertEquals("CUST_TYPE_DIC", StringToolUtils.getMatchDic("CUST_TYPE DIC:CUST_TYPE_DIC"));
        // replaceMatchDic keeps the space before "DIC:", so the result is trimmed. A column with
        // no marker comes back whole.
        assertEquals("CUST_TYPE", StringToolUtils.replaceMatchDic("CUST_TYPE DIC:CUST_TYPE_DIC").trim());
        assertEquals("CUST_NAME", StringToolUtils.replaceMatchDic("CUST_NAME"));
    }
}
