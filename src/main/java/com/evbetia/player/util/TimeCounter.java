package com.evbetia.player.util;

import com.evbetia.player.platform.Platform;

/**
 * Counts plays and their total time: each start()..end() span is one play.
 */
public class TimeCounter {
    private long startElapsed = -1;
    private int count;
    private long totalTime;

    /**
     * Starts a play; a play already running keeps its start.
     */
    public synchronized void start() {
        if (startElapsed < 0) {
            startElapsed = Platform.INSTANCE.elapsedRealtime();
        }
    }

    /**
     * Ends the running play, if any, adding it to the count and the total time.
     */
    public synchronized void end() {
        if (startElapsed >= 0) {
            totalTime += Platform.INSTANCE.elapsedRealtime() - startElapsed;
            count++;
            startElapsed = -1;
        }
    }

    public synchronized int getCount() {
        return count;
    }

    /**
     * Total time of the ended plays, in ms.
     */
    public synchronized long getTotalTime() {
        return totalTime;
    }

    /**
     * Forgets the counted plays and any running one.
     */
    public synchronized void reset() {
        startElapsed = -1;
        count = 0;
        totalTime = 0;
    }
}
