/*
 * Tracks tasks handed to a ForkJoinPool so a caller can block until each tracked task reports it
 * has ended, then shut the pool down. submit and awaitShutdown share the task list and guard it
 * with the same lock.
 */
package cn.galvitor.chains.task;

import cn.galvitor.chains.exception.ChainsException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChainsTaskExecutor {
    private static final Logger log = LoggerFactory.getLogger(ChainsTaskExecutor.class);
    private ForkJoinPool threadPool;
    private volatile List<ChainsTask> chainsTaskList = new ArrayList<>();
    private ReentrantLock reentrantLock = new ReentrantLock();

    public ChainsTaskExecutor(ForkJoinPool threadPool) {
        this.threadPool = threadPool;
    }

    public void submit(ChainsTask chainsTask) {
        this.reentrantLock.lock();
        try {
            // Submitting and recording under the lock keeps this add from overlapping the removeIf
            // in awaitShutdown on the unsynchronized ArrayList.
            this.threadPool.submit(chainsTask);
            this.chainsTaskList.add(chainsTask);
        } finally {
            this.reentrantLock.unlock();
        }

    }

    public void awaitShutdown() {
        try {
            while (!this.chainsTaskList.isEmpty()) {
                // Each pass sleeps before pruning, so an ended task is noticed up to a second
                // late.
                TimeUnit.SECONDS.sleep(1L);
                // chainsTaskList 是共享变量
                this.reentrantLock.lock();
                try {
                    this.chainsTaskList.removeIf(ChainsTask::isEnd);
                } finally {
                    this.reentrantLock.unlock();
                }
            }
            this.threadPool.shutdown();
        } catch (InterruptedException e) {
            // On interrupt the pool is left running and the interrupt is rethrown wrapped.
            throw new ChainsException(e);
        }
    }

    public ForkJoinPool getThreadPool() {
        return this.threadPool;
    }
}
