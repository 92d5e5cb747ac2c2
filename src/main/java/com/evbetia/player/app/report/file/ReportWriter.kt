/*
 * Defines how one report entry is written as text to a PrintWriter, with a shared default that
 * lets each IReportEntry write itself.
 */
package com.evbetia.player.app.report.file

import com.evbetia.collector.data.IReportEntry

import java.io.IOException
import java.io.PrintWriter

fun interface ReportWriter<T> {
    @Throws(IOException::class)
    fun writeReportEntry(entry: T, writer: PrintWriter)

    companion object {
        val entryWriter: ReportWriter<IReportEntry> = ReportWriter { entry, writer ->
            entry.writeReportEntry(writer)
        }
        @JvmStatic
        fun <T: IReportEntry> reportEntryWriter() : ReportWriter<T> {
            // The cast works because type arguments are erased at run time and T is bounded by
            // IReportEntry, so one instance serves every entry type.
            @Suppress("UNCHECKED_CAST")
            return entryWriter as ReportWriter<T>
        }
    }
}
