package com.evbetia.player.util;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.platform.Platform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shuts down together the worker executors made by its Builder.
 */
public class ExecutorPool {

    /**
     * Makes one single-thread executor per name; asking again for a name returns the same one.
     */
    public static class Builder {
        private final IAppContext appContext;
        private final Map<String, ScheduledExecutorService> executors = new LinkedHashMap<>();

        public Builder(IAppContext appContext) {
            this.appContext = appContext;
        }

        public synchronized ScheduledExecutorService createWorkerExecutor(String name) {
            ScheduledExecutorService executor = executors.get(name);
            if (executor == null) {
                ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1, runnable -> {
                    Thread thread = new Thread(runnable, name);
                    thread.setDaemon(true);
                    thread.setUncaughtExceptionHandler((t, e) ->
                            appContext.reportUnexpectedError(null, "uncaught error in worker " + name, e));
                    return thread;
                });
                // shutdown drops the tasks not yet due, so shutdownAll waits for running ones only
                pool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
                executor = pool;
                executors.put(name, executor);
            }
            return executor;
        }

        synchronized List<ScheduledExecutorService> getExecutors() {
            return new ArrayList<>(executors.values());
        }
    }

    private final List<ScheduledExecutorService> executors;
    private final ObjectLogger logger;

    public ExecutorPool(Builder builder, ObjectLogger logger) {
        this.executors = builder.getExecutors();
        this.logger = logger;
    }

    /**
     * Shuts every executor down and waits up to ms in all for the running tasks; executors still
     * busy then are interrupted.
     */
    public void shutdownAll(long ms) throws InterruptedException {
        for (ScheduledExecutorService executor : executors) {
            executor.shutdown();
        }
        long deadline = Platform.INSTANCE.elapsedRealtime() + ms;
        for (ScheduledExecutorService executor : executors) {
            long left = Math.max(deadline - Platform.INSTANCE.elapsedRealtime(), 0);
            if (!executor.awaitTermination(left, TimeUnit.MILLISECONDS)) {
                logger.warning("executor still running after " + ms + " ms, interrupting it");
                executor.shutdownNow();
            }
        }
    }
}
