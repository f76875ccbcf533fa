/*
 * One process-wide executor reached through getInstance: a fixed pool of four worker threads,
 * created when the class loads and never shut down.
 */
package com.elvenor.advlib.__remote__.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadPool {
    private static final ThreadPool sInstance = new ThreadPool();
    /**
     * Tasks beyond the four that are running wait in the FIFO queue of the pool, which
     * newFixedThreadPool leaves unbounded.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(4);

    public static ThreadPool getInstance() {
        return sInstance;
    }

    public <T> Future<T> submit(Callable<T> task) {
        return mExecutor.submit(task);
    }

    public void execute(Runnable task) {
        mExecutor.execute(task);
    }
}
