/*
 * Binds properties under system.redis into Redis connection settings, with built-in defaults for
 * pool size, idle count, wait and timeout. RedisHelper reads the sentinel list, password and pool
 * limits from here, and isEnableRedis turns Redis off when no sentinel list is set.
 */
package com.zw.convert_images.redis;

import java.util.Objects;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@ConfigurationProperties(prefix = "system.redis", ignoreUnknownFields = true)
@Data
public class RedisConfig {

    //redis host
    private String sentinels;

    //redis auth
    private String password;

    //最大连接数
    private int maxActive = 200;

    //最大空闲
    private int maxIdle = 50;

    //最大等待
    private int maxWait = 10000;

    //超时时间
    private int timeout = 100000;

    //指定从连接池获得连接的时候对连接进行校验
    private boolean testOnBorrow = true;


    //禁用或开启redis
    public boolean isEnableRedis(){
        // Both a missing and an empty sentinels value count as disabled, and RedisHelper then
        // never builds a pool.
        if(Objects.isNull(sentinels) || StringUtils.isEmpty(sentinels)){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
