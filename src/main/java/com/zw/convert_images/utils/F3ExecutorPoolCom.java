/*
 * Spring bean that builds a single F3ExecutorPool after construction, shuts it down when the
 * context closes, and exposes it through getF3ExecutorPool.
 */
package com.zw.convert_images.utils;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.stereotype.Component;

@Component
public class F3ExecutorPoolCom {

    private int corePoolSize = 1;//-该线程池中的核心线程数
    private int maximumPoolSize = 5;//-该线程池中的最大线程数
    private int keepAliveTime = 60;//非核心线程的闲置超时时间
    /**
     * With these sizes the first task runs on the core thread and the next five wait in the queue.
     * Further tasks add threads up to five, and beyond ten tasks in flight, execute rejects the
     * task.
     */
    private int queueCapacity = 5;//缓冲队列的容量

    private F3ExecutorPool f3ExecutorPool;

    /**
     * @description: 创建线程池
     */
    @PostConstruct
    private void init() {
        f3ExecutorPool = new F3ExecutorPool(corePoolSize, maximumPoolSize, keepAliveTime, queueCapacity);
    }

    /**
     * @description: 关闭线程池，已提交的任务执行完后线程退出
     */
    @PreDestroy
    private void destroy() {
        // Stops new submissions without waiting for queued or running tasks to finish.
        f3ExecutorPool.shutdown();
    }

    public F3ExecutorPool getF3ExecutorPool() {
        return f3ExecutorPool;
    }
}
