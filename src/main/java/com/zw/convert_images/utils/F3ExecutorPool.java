package com.zw.convert_images.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class F3ExecutorPool extends ThreadPoolExecutor {

    /**
     * @description: 创建线程池
     * @param: corePoolSize 该线程池中的核心线程数
     * @param: maximumPoolSize 该线程池中的最大线程数
     * @param: keepAliveTime 非核心线程的闲置超时时间：超过这个时间就会被回收
     * @param: queueCapacity 缓冲队列的容量
     */
    public F3ExecutorPool(int corePoolSize, int maximumPoolSize, int keepAliveTime, int queueCapacity) {
        // Threads beyond the core start only when the bounded queue is full and idle ones stop
        // after keepAliveTime seconds; past that, tasks are rejected.
        super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(queueCapacity));
    }

    /**
     * @description: 提交无返回值线程
     * @param: r
     */
    public void executeRunnable(Runnable r) {
        execute(r);
    }

    /**
     * @description: 通过submit提交线程，不返回Future
     * @param: r
     */
    public void submitRunnable(Runnable r) {
        // submit keeps any exception from r inside the discarded Future.
        submit(r);
    }
}
