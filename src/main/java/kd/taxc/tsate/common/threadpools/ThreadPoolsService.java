/*
 * Singleton wrapper over an eight-thread fixed pool. submitCountFuture queues task.executor(null)
 * on the pool and returns an already completed future that holds the pool's future, so only the
 * inner get() waits for the work.
 */
package kd.taxc.tsate.common.threadpools;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on a bounded pool. submitCountFuture returns a future whose value is the future of
 * the task's result; callers wait with future.get().get().
 */
public class ThreadPoolsService {

    private static final int POOL_SIZE = 8;

    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    /**
     * Threads are daemons named tsate-task-1, tsate-task-2 and so on, so they do not keep the JVM
     * alive.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
        private final AtomicInteger index = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "tsate-task-" + index.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    private ThreadPoolsService() {
    }

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    public <T> Future<Future<T>> submitCountFuture(Task<T> task) {
        Future<T> inner = executor.submit(() -> task.executor(null));
        // The outer future completes at once; an exception thrown by the task shows up only from
        // the inner get(), as ExecutionException.
        return CompletableFuture.completedFuture(inner);
    }
}
