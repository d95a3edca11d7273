/*
 * AsyncTask base whose executeOnPool runs work on one static thread pool shared by every subclass.
 */
package com.renvezo.radiobox.player;

import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PooledAsyncTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result> {

    private final static int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * CPU count minus one, kept within 2 to 4: 8 CPUs give 4, 2 give 2; the maximum for 8 is 17.
     */
    private final static int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    private final static int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
    /**
     * Threads beyond the core start only once these 128 slots fill; when the queue and the threads
     * are full, the executor rejects the task.
     */
    private static final BlockingQueue<Runnable> WORK_QUEUE =
            new LinkedBlockingQueue<>(128);
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + counter.getAndIncrement());
        }
    };
    /**
     * Idle threads, core ones too because of the static block, end after 30 seconds.
     */
    private static final Executor EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
            30, TimeUnit.SECONDS, WORK_QUEUE, THREAD_FACTORY);

    static {
        ((ThreadPoolExecutor) EXECUTOR).allowCoreThreadTimeOut(true);
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnPool(Params... params) {
        return executeOnExecutor(EXECUTOR, params);
    }
}
