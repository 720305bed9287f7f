/*
 * Checks that yyMMddHHmmss and yyyyMMdd strings round-trip through millisecond timestamps, and
 * that bad or null input gives 0.
 */
package com.zw.convert_images.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DateTimeUtilTest {

    @Test
    void stringsToTimestampsAndBackWithZeroForBadInput() {
        long time = DateTimeUtil.convertToTimestamp("260801123045");
        assertEquals("260801123045", DateTimeUtil.getTimsStampToyymmddhhmmss(time));
        // The seconds form must equal the millisecond form divided by 1000.
        assertEquals(time / 1000, DateTimeUtil.convertToSecondTimestamp("260801123045"));
        long day = DateTimeUtil.convertTimeyyyymmddToLong("20260801");
        assertEquals("20260801", DateTimeUtil.getTimsStampToyyyymmdd(day));
        assertEquals(0L, DateTimeUtil.convertToTimestamp("bad"));
        assertEquals(0L, DateTimeUtil.convertTimeyyyymmddToLong(null));
    }
}
