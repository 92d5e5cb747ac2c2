package com.evbetia.player.app.report.queue;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps every entry as it is; the splitter decides which are taken out and into which files.
 */
public class PlainReportQueue<E> implements ReportQueue<E> {

    private final IntervalReportSplitter<E> splitter;
    private final LinkedList<E> entries = new LinkedList<>();

    public PlainReportQueue(IntervalReportSplitter<E> splitter) {
        this.splitter = splitter;
    }

    @Override
    public synchronized int addEntry(E entry) {
        entries.add(entry);
        return entries.size();
    }

    @Override
    public synchronized Collection<ReportPartition<E>> popEntries(boolean terminating) {
        return splitter.split(entries, terminating);
    }

    @Override
    public synchronized void addBack(List<E> back) {
        entries.addAll(0, back);
    }
}
