package com.evbetia.player.app.report.queue;

import java.util.Collection;
import java.util.List;

/**
 * Entries waiting to be written to report files, taken out in partitions, one per file.
 */
public interface ReportQueue<T> {

    /**
     * @return the number of entries now queued
     */
    int addEntry(T entry);

    /**
     * Takes out the entries ready to be written; terminating takes out all of them.
     */
    Collection<? extends ReportPartition<T>> popEntries(boolean terminating);

    /**
     * Returns entries that could not be written, ahead of the newer ones.
     */
    void addBack(List<T> entries);
}
