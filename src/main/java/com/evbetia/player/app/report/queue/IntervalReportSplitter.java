package com.evbetia.player.app.report.queue;

import com.evbetia.player.util.time.TimeProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups entries into time windows of intervalMs, aligned to multiples of intervalMs since the
 * epoch. A window's entries are taken out once the window has ended by the time provider's
 * clock (all when terminating), one partition per prefix.
 */
public class IntervalReportSplitter<E> {

    public interface EntryTime<E> {
        long getTime(E entry);
    }

    public interface PrefixFormatter<E> {
        /**
         * @param interval start of the entry's window, in ms
         */
        String formatPrefix(Long interval, E entry);
    }

    private final EntryTime<E> entryTime;
    private final TimeProvider timeProvider;
    private final long intervalMs;
    private final PrefixFormatter<E> prefixFormatter;

    public IntervalReportSplitter(EntryTime<E> entryTime, TimeProvider timeProvider, long intervalMs,
                                  PrefixFormatter<E> prefixFormatter) {
        this.entryTime = entryTime;
        this.timeProvider = timeProvider;
        this.intervalMs = intervalMs;
        this.prefixFormatter = prefixFormatter;
    }

    /**
     * Removes the entries of ended windows from entries and returns them, in order of first
     * appearance of their prefix. Without server time (0) no window has ended yet.
     */
    public Collection<ReportPartition<E>> split(List<E> entries, boolean terminating) {
        long currentWindow = windowOf(timeProvider.getCurrentTime());
        Map<String, ReportPartition<E>> partitions = new LinkedHashMap<>();
        Iterator<E> iterator = entries.iterator();
        while (iterator.hasNext()) {
            E entry = iterator.next();
            long window = windowOf(entryTime.getTime(entry));
            if (terminating || window < currentWindow) {
                String prefix = prefixFormatter.formatPrefix(window, entry);
                ReportPartition<E> partition = partitions.get(prefix);
                if (partition == null) {
                    partition = new ReportPartition<>(prefix, new ArrayList<>());
                    partitions.put(prefix, partition);
                }
                partition.getEntries().add(entry);
                iterator.remove();
            }
        }
        return partitions.values();
    }

    private long windowOf(long time) {
        return time - time % intervalMs;
    }
}
