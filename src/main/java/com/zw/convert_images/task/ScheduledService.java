/*
 * Every 5 seconds after the previous call returns, starting 3 seconds after startup, hands one
 * ConverWorker to the shared pool unless the static flag says a worker is already running.
 */
package com.zw.convert_images.task;

import com.zw.convert_images.redis.RedisHelper;
import com.zw.convert_images.utils.DateTimeUtil;
import com.zw.convert_images.utils.F3ExecutorPoolCom;
import com.zw.convert_images.work.ConverWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ScheduledService {

    private Logger log = LoggerFactory.getLogger(ScheduledService.class);

    @Autowired
    private RedisHelper redisHelper;
    @Autowired
    private F3ExecutorPoolCom poolCom;

    private String pictureBaseUrl;

    /**
     * Set true here before a worker is submitted, and set false by ConverWorker when the Redis
     * list is empty or its loop ends; volatile so the worker thread's reset is seen by the
     * scheduler thread.
     */
    public static volatile boolean CONVER_WORK_STATUS = Boolean.FALSE;


    @Scheduled(fixedDelay = 5000, initialDelay = 3000)
    public void refreshConvertWork(){
        if(CONVER_WORK_STATUS){
            return;
        }
        CONVER_WORK_STATUS = Boolean.TRUE;
        // The timestamp has one-second resolution, so two workers started in the same second share
        // an id; the worker uses it only as a log prefix.
        String threadId = "Conver_work_"+ DateTimeUtil.getNowTimeToyymmddhhmmss();
        ConverWorker converWorker = new ConverWorker(threadId,  redisHelper,pictureBaseUrl);
        poolCom.getF3ExecutorPool().executeRunnable(converWorker);
    }
}
