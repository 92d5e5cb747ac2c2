package com.evbetia.player.app.report.queue;

import com.evbetia.collector.data.IAggregatableReportEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Merges each added entry into the queued entry of equal key, so the queue holds one entry per
 * key. All entries are taken out together, into one file without prefix.
 */
public class AggregateReportQueue implements ReportQueue<IAggregatableReportEntry<?>> {

    private final Map<String, IAggregatableReportEntry<?>> entries = new LinkedHashMap<>();

    @Override
    public synchronized int addEntry(IAggregatableReportEntry<?> entry) {
        merge(entry);
        return entries.size();
    }

    @Override
    public synchronized Collection<ReportPartition<IAggregatableReportEntry<?>>> popEntries(boolean terminating) {
        if (entries.isEmpty()) {
            return Collections.emptyList();
        }
        List<IAggregatableReportEntry<?>> popped = new ArrayList<>(entries.values());
        entries.clear();
        return Collections.singletonList(new ReportPartition<>("", popped));
    }

    @Override
    public synchronized void addBack(List<IAggregatableReportEntry<?>> back) {
        for (IAggregatableReportEntry<?> entry : back) {
            merge(entry);
        }
    }

    private void merge(IAggregatableReportEntry<?> entry) {
        IAggregatableReportEntry<?> queued = entries.get(entry.getAggregationKey());
        if (queued == null) {
            entries.put(entry.getAggregationKey(), entry);
        } else {
            aggregate(queued, entry);
        }
    }

    /**
     * Equal keys mean equal entry types, so the cast holds.
     */
    @SuppressWarnings("unchecked")
    private static <X extends IAggregatableReportEntry<X>> void aggregate(
            IAggregatableReportEntry<X> into, IAggregatableReportEntry<?> other) {
        into.aggregate((X) other);
    }
}
