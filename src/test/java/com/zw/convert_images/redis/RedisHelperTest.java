/*
 * Round-trips strings, lists and hashes through RedisHelper in db 11, using a nanoTime key so that
 * runs do not collide.
 */
package com.zw.convert_images.redis;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

@SpringBootTest
class RedisHelperTest {

    @Autowired
    private RedisHelper redisHelper;

    @Test
    void stringListAndHashRoundTripInTheSelectedDb() {
        String key = "test:" + System.nanoTime();
        redisHelper.setString(key, "v", 11);
        // The assertion below expects "v" to survive this timed write to the existing key.
        redisHelper.setString(key, "w", 11, 60);
        assertEquals("v", redisHelper.get(key, 11));
        // Databases are separate, so db 12 must not see the key.
        assertNull(redisHelper.get(key, 12));
        assertEquals(1L, redisHelper.del(key, 11));

        assertEquals(1L, redisHelper.getListRpush(key, "a", 11));
        assertEquals("a", redisHelper.getListPop(key, 11));
        // On a live connection, popping an empty list gives null, unlike the fallback's empty
        // string.
        assertNull(redisHelper.getListPop(key, 11));

        redisHelper.setHashField(key, "f", "x", 11);
        assertEquals(Collections.singletonMap("f", "x"), redisHelper.getHashAllValues(key, 11));
        redisHelper.del(key, 11);

        // db 99 does not exist: the borrowed connection, on the pool's db 0, must not be used
        redisHelper.setString(key, "x", 99);
        assertNull(redisHelper.get(key, 0));
    }
}
