/*
 * Wraps a sentinel-backed Jedis pool that is built once at startup from RedisConfig and shared
 * through a static field. Each public operation borrows a connection through getJedis, which
 * selects the requested database index, runs one command, and hands the connection back in a
 * finally block via returnResource. Failures are logged rather than thrown, and each method maps
 * them to a fixed fallback such as null, false, an empty collection or 0. getJedis records when a
 * run of failures began; once RECONNECTION_INTERVAL has passed, it closes the pool and rebuilds it
 * through init before trying again.
 */
package com.zw.convert_images.redis;

import com.zw.convert_images.utils.DateTimeUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.exceptions.JedisConnectionException;

@Component
public class RedisHelper {
    private static final Logger log = LoggerFactory.getLogger(RedisHelper.class);

    /**
     * Static, so every instance shares one pool; it stays null when Redis is disabled or the first
     * build failed, and getJedis then returns null.
     */
    private static JedisSentinelPool jedisPool = null;


    /**
     * Time of the first failure in the current run of failures, in seconds as the reconnect log
     * message states; null while borrowing succeeds.
     */
    private static Long reconnectionStartPoint = null;
    //重连间隔时间
    private static final int RECONNECTION_INTERVAL = 10;

    @Autowired
    private RedisConfig redisConfig;

    /**
     * Runs once after injection and again from reconnectionRedis each time the pool is rebuilt.
     */
    @PostConstruct
    private void init() {
        if(!redisConfig.isEnableRedis()){
            return;
        }
        // Entries are used as written, without trimming; a value of "," splits into zero elements.
        String[] sentinelArry   = redisConfig.getSentinels().split(",");
        // Building a set drops duplicate sentinel addresses.
        Set<String> sentinelSet = new HashSet<>(Arrays.asList(sentinelArry));
        try {
            JedisPoolConfig config = new JedisPoolConfig();
            config.setMaxTotal(redisConfig.getMaxActive());
            config.setMaxIdle(redisConfig.getMaxIdle());
            config.setMaxWaitMillis(redisConfig.getMaxWait());
            config.setTestOnBorrow(redisConfig.isTestOnBorrow());
            // With sentinels set to ",", the set is empty, so no pool is built and jedisPool keeps
            // its previous value.
            if(!sentinelSet.isEmpty()){
                // If the constructor throws, for example because no sentinel answers, the catch
                // below only logs, and jedisPool keeps whatever value it had before.
                jedisPool = new JedisSentinelPool("mymaster",sentinelSet, config, redisConfig.getPassword());
            }
        } catch (Exception e) {
            log.error("First create JedisPool error : "+e);
        }
    }

    /**
     * Synchronized so only one thread at a time updates the failure timer or rebuilds the pool.
     * Returns null when Redis is disabled or a borrow or select fails. The caller must release a
     * non-null result through returnResource.
     */
    public synchronized Jedis getJedis(int dbIndex) {
        Jedis jedis = null;
        try {
            if (jedisPool != null) {
                // Select runs on every borrow because pooled connections are shared across callers
                // that use different database indexes.
                jedis = jedisPool.getResource();
                jedis.select(dbIndex);
                // A successful borrow ends any failure run, so the next failure starts a fresh
                // interval.
                reconnectionStartPoint = null;
            }
        } catch (Exception e) {
            log.error("Get jedis error :{} ", e);
            // A connection whose select failed goes back to the pool instead of to the caller.
            returnResource(jedis);
            jedis = null;
            // Example: the first failure at t=100 sets the start to 100; a failure at t=105 just
            // returns null; at t=110, 110-100 >= 10 triggers a rebuild.
            Long nowTime = DateTimeUtil.getNowSecondTimestamp();
            if (reconnectionStartPoint == null) {
                reconnectionStartPoint = nowTime;
            }
            if (nowTime - reconnectionStartPoint >= RECONNECTION_INTERVAL) {
                try {
                    // Closes the current pool and reruns init; if init fails, jedisPool still
                    // points at the closed pool, so the getResource below throws and is handled by
                    // the inner catch.
                    reconnectionRedis();
                    jedis = jedisPool.getResource();
                    if(jedis!=null){
                        jedis.select(dbIndex);
                        reconnectionStartPoint = null;
                        log.info("Redis重连成功！");
                    }else {
                        throw new JedisConnectionException("redis reconnection failed");
                    }
                } catch (Exception e1) {
                    returnResource(jedis);
                    jedis = null;
                    // Restarting the timer means the next rebuild waits another full interval
                    // instead of being attempted on every call.
                    reconnectionStartPoint = nowTime;
                    log.error("Redis重连失败！将在{}s后再次尝试重连", RECONNECTION_INTERVAL, e1);
                }
            }
        }
        return jedis;
    }

    /**
     * reconnection redis
     */
    public void reconnectionRedis() {
        // A null pool, either disabled or never created, is not rebuilt here, so a failed first
        // build is never retried by this method.
        if (jedisPool != null) {
            jedisPool.close();
            init();
        }
    }

    /**
     * 回收redis实例
     *
     * @param jedis
     */
    public void returnResource(Jedis jedis) {
        if (jedis != null) {
            // Closing a pooled Jedis returns it to its pool instead of closing the socket, which
            // is why every operation calls this in finally.
            jedis.close();
        }
    }

    /**
     * 判断key是否存在
     *
     * @param key
     * @return
     */
    public boolean isContainsKey(String key, int dbIndex) {
        Jedis jedis = null;
        try {
            jedis = getJedis(dbIndex);
            // A missing connection is reported the same as a missing key.
            if (jedis == null || !jedis.exists(key)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            log.error("Set key error : " + e);
            return false;
        } finally {
            // Runs on every path, including the early returns, so the borrowed connection always
            // goes back.
            returnResource(jedis);
        }
    }

    /**
     * 设置String值
     *
     * @param key
     * @param value
     */
    public void setString(String key, String value, int dbIndex) {
        Jedis jedis = null;
        try {
            jedis = getJedis(dbIndex);
            if(Objects.isNull(jedis)){
                return;
            }
            // A null or empty value is stored as an empty string.
            value = StringUtils.isNotEmpty(value) ? value : "";
            jedis.set(key, value);
        } catch (Exception e) {
            log.error("Set key error : " + e);
        } finally {
            returnResource(jedis);
        }
    }

    /**
     * 设置String值及超时时间（仅key不存在时）
     *
     * @param key
     * @param value
     * @param dbIndex
     * @param seconds
     */
    public void setString(String key, String value, int dbIndex, int seconds) {
        Jedis jedis = null;
        try {
            jedis = getJedis(dbIndex);
            if(Objects.isNull(jedis)){
                return;
            }
            value = StringUtils.isNotEmpty(value) ? value : "";
            // NX writes only when the key is absent, and EX sets the expiry in seconds; an
            // existing key keeps both its value and its TTL.
            jedis.set(key, value, "NX", "EX", seconds);
        } catch (Exception e) {
            log.error("Set key error : " + e);
        } finally {
            returnResource(jedis);
        }
    }

    /**
     * 获取String值
     *
     * @param key
     * @return value
     */
    public String get(String key, int dbIndex) {
        Jedis jedis = null;
        String result = null;
        try {
            jedis = getJedis(dbIndex);
            // Two round trips: a missing key or no connection yields null without issuing GET.
            if (jedis == null || !jedis.exists(key)) {
                return null;
            }
            result = jedis.get(key);
        } catch (Exception e) {
            log.error("Set key error : " + e);
            return result;
        } finally {
            returnResource(jedis);
        }
        return result;
    }

    public void setAppendString(String key, String value ,int dbIndex) {
        Jedis jedis = null;
        try {
            jedis = getJedis(dbIndex);
            if(Objects.isNull(jedis)){
                return;
            }
            value = StringUtils.isNotEmpty(value) ? value : "";
            jedis.append(key, value);
        } catch (Exception e) {
            log.error("Set key error : " + e);
        } finally {
            returnResource(jedis);
        }
    }

    /**
     * 删除key对应的记录
     *
     * @param key
     * @return 删除的记录数
     */
    public Long del(String key, int dbIndex) {
        Jedis jedis = null;
        Long result = null;
        try {
            jedis = getJedis(dbIndex);
            // Returns null, not 0, when the key is absent or there is no connection.
            if (jedis == null || !jedis.exists(key)) {
                return null;
            }
            result = jedis.del(key);
        } catch (Exception e) {
            log.error("delete key encount an error",e);
            return result;
        } finally {
            returnResource(jedis);
        }
        return result;
    }


    /**
     * 批量删除key
     * @param keys
     * @param dbIndex
     */
    public void deleteKey(String[] keys, int dbIndex) {
        Jedis jedis = null;
        try {
            jedis = getJedis(dbIndex);
            if(Objects.isNull(jedis)){
                return;
            }
            // Sends a single DEL carrying every key in the array.
            jedis.del(keys);
        } catch (Exception e) {
            log.error("delete key encount an error",e);
        } finally {
            returnResource(jedis);
        }
    }

    /**
     * 设置redis的超时时间
     *
     * @param key
     * @param seconds
     * @return 1表示设置成功，0表示未设置，-1表示连接异常没有设置
     * @throws Exception
     */
    public Long setExpire(String key, int seconds, int dbIndex) throws Exception {
        Jedis jedis = null;
        Long time = null;
        try {
            jedis = getJedis(dbIndex);
            if(Objects.isNull(jedis)){
                // -1 means there was no connection; an exception from EXPIRE returns null instead,
                // because time is still unset.
                return -1L;
            }
            // EXPIRE returns 1 when the timeout was set and 0 when the key does not exist.
            time = jedis.expire(key, seconds);
        } catch (Exception e) {
            log.error("Set key error : " + e);
        } finally {
            returnResource(jedis);
        }
        return time;
    }

    public Set<String> scanKeys(String pattern, Integer count, int dbIndex) {
        Jedis jedis = null;
        try {
            jedis = getJedis(dbIndex);
            if(Objects.isNull(jedis)){
                return new HashSet<>();
            }
            // The TreeSet removes keys that SCAN reports more than once and returns them in sorted
            // order.
            Set<String> keys = new TreeSet<>();
            ScanParams sc = new ScanParams();
            sc.match(pattern);
            if (count == null) {
                // COUNT is only a hint for how many keys each SCAN step examines; a null count
                // falls back to 10.
                sc.count(10);
            } else {
                sc.count(count);
            }
            scanKeys(jedis, sc, keys);
            return keys;
        } catch (Exception e) {
            log.error("scan keys error: ", e);
        } finally {
            returnResource(jedis);
        }
        // Reached only after an exception, so a failed scan looks the same as no matches.
        return new HashSet<>();
    }

    private void scanKeys(Jedis jedis, ScanParams sc, Set<String> keys) {
        boolean cycleIsFinished = false;
        // The cursor starts at "0" and the loop runs until the server returns "0" again, which
        // means it has walked the whole keyspace of the selected database.
        String cursor = "0";
        while (!cycleIsFinished) {
            ScanResult<String> scanRes = jedis.scan(cursor, sc);
            cursor = scanRes.getStringCursor();
            // Keys from every batch are gathered, so the result covers all matches rather than
            // only the first page.
            keys.addAll(scanRes.getResult());
            if (Objects.equals(cursor, "0")) {
                cycleIsFinished = true;
            }
        }
    }

    /**
     * 根据key获取List值
     *
     * @param key
     * @return
     */
    public List<String> getList(Collection<String> key, int dbIndex) {
        Jedis jedis = null;
        List<String> result = null;
        try {
            jedis = getJedis(dbIndex);
            // Returns null, not an empty list, for a null or empty key collection or when there is
            // no connection.
            if (jedis == null || key == null || key.size() <= 0) {
                return result;
            }
            String[] keys = new String[key.size()];
            // MGET returns values in the iteration order of the collection, with null for each key
            // that is missing.
            result = jedis.mget(key.toArray(keys));
        } catch (Exception e) {
            log.error("getList error: " + e);
            return result;
        } finally {
            returnResource(jedis);
        }
        return result;
    }

    /**
     * 获取hash的所有字段值
     * @param key
     * @param dbIndex
     * @return
     */
    public Map<String, String> getHashAllValues(String key, int dbIndex){
        Jedis jedis = null;
        try {
            jedis = getJedis(dbIndex);
            if(Objects.isNull(jedis)){
                // An empty map means there was no connection; a null return, below, means HGETALL
                // threw.
                return new HashMap<>();
            }
            return jedis.hgetAll(key);
        } catch (Exception e){
            log.error("Redis 管道存储异常:{}",e.getMessage(),e);
        } finally {
            returnResource(jedis);
        }
        return null;
    }

    public void delListValue(String key, String value, int dbIndex){
        Jedis jedis = null;
        try {
            jedis = getJedis(dbIndex);
            if(Objects.isNull(jedis)){
                return;
            }
            // A count of 0 removes every occurrence of the value from the list.
            jedis.lrem(key,0L,value);
        } catch (Exception e){
            log.error("Redis 管道存储异常:{}",e.getMessage(),e);
        } finally {
            returnResource(jedis);
        }
    }

    public void setHashField(String key, String feild, String value, int dbIndex){
        Jedis jedis = null;
        try {
            jedis = getJedis(dbIndex);
            if(Objects.isNull(jedis)){
                return;
            }
            jedis.hset(key,feild,value);
        } catch (Exception e){
            log.error("Redis 管道存储异常:{}",e.getMessage(),e);
        } finally {
            returnResource(jedis);
        }
    }

    public List<String> getHashField(String key, Set<String> feilds, int dbIndex) {
        Jedis jedis = null;
        try{
            jedis = getJedis(dbIndex);
            if(Objects.isNull(jedis)){
                return Collections.EMPTY_LIST;
            }
            // Values come back in the iteration order of the field set, with null for fields that
            // are missing.
            return jedis.hmget(key,feilds.toArray(new String[feilds.size()]));
        } catch (Exception e){
            log.error("Redis 管道存储异常:{}",e.getMessage(),e);
        } finally {
            returnResource(jedis);
        }
        return Collections.EMPTY_LIST;
    }

    public  List<String>  getListRange(String key,int limit , int dbIndex) {
        Jedis jedis = null;
        try{
            jedis = getJedis(dbIndex);
            if(Objects.isNull(jedis)){
                return Collections.EMPTY_LIST;
            }
            // Both bounds of LRANGE are inclusive, so a limit of 9 returns up to 10 elements from
            // the head of the list.
            return jedis.lrange(key, 0L, limit);
        } catch (Exception e){
            log.error("Redis获取List列表:{}",e.getMessage(),e);
        } finally {
            returnResource(jedis);
        }
        return Collections.EMPTY_LIST;
    }

    public String getListPop(String key , int dbIndex){
        Jedis jedis = null;
        try{
            jedis = getJedis(dbIndex);
            if(Objects.isNull(jedis)){
                return "";
            }
            // LPOP yields null for an empty or missing list, while no connection or an exception
            // yields "".
            return jedis.lpop(key);
        } catch (Exception e){
            log.error("Redis获取List首条数据异常:{}",e.getMessage(),e);
        } finally {
            returnResource(jedis);
        }
        return "";
    }

    public long getListRpush(String key, String value, int dbIndex){
        Jedis jedis = null;
        try{
            jedis = getJedis(dbIndex);
            if(Objects.isNull(jedis)){
                return 0L;
            }
            // RPUSH returns the list length after the push, so 0 can only mean no connection or a
            // failure.
            return jedis.rpush(key, new String[]{value});
        } catch (Exception e){
            log.error("Redis获取List首条数据异常:{}",e.getMessage(),e);
        } finally {
            returnResource(jedis);
        }
        return 0L;
    }


}
