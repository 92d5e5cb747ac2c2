package com.evbetia.collector.data;

/**
 * A report entry that the aggregating queue merges with the entries of equal key.
 *
 * @param <X> the entry type itself
 */
public interface IAggregatableReportEntry<X extends IAggregatableReportEntry<X>> extends IReportEntry {

    /**
     * Entries with equal keys are of one type and count the same thing.
     */
    String getAggregationKey();

    /**
     * Adds the counts and durations of other, an entry of the same key, to this entry.
     */
    void aggregate(X other);
}
