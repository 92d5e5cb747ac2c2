package com.evbetia.player.app.report.queue;

import java.util.List;

/**
 * The entries of one report file and the prefix of its name ("" for none).
 */
public class ReportPartition<T> {

    private final String prefix;
    private final List<T> entries;

    public ReportPartition(String prefix, List<T> entries) {
        this.prefix = prefix;
        this.entries = entries;
    }

    public String getPrefix() {
        return prefix;
    }

    public List<T> getEntries() {
        return entries;
    }
}
