/*
 * With the sentinel list set empty, each RedisHelper call is expected to return its fallback. get
 * gives null, getListPop gives an empty string and getListRpush gives 0, instead of throwing.
 */
package com.zw.convert_images.redis;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Runs in a JVM of its own (Surefire reuseForks=false): the pool is static.
 */
@SpringBootTest(properties = "system.redis.sentinels=")
class RedisHelperFallbackTest {

    @Autowired
    private RedisHelper redisHelper;

    @Test
    void callsGiveTheirFallbacksWithoutSentinels() {
        assertNull(redisHelper.get("k", 11));
        assertEquals("", redisHelper.getListPop("k", 11));
        assertEquals(0L, redisHelper.getListRpush("k", "v", 11));
    }
}
