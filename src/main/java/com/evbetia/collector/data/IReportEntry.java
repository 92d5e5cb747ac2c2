package com.evbetia.collector.data;

import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * One row of a report file: ';'-separated columns headed by the type id and the version.
 */
public interface IReportEntry {

    /**
     * Version the entry was parsed from; entries built in memory give the current version.
     */
    long getReportOriginVersion();

    long getReportVersion();

    char getReportTypeId();

    /**
     * Writes the whole row, line break included.
     */
    void writeReportEntry(PrintWriter out) throws IOException;

    /**
     * Reads the columns after the type id and version, which the caller has read already.
     */
    void parseReportEntry(long versionId, char reportTypeId, RowTokenizer tok) throws IOException;
}
