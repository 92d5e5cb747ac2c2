package com.evbetia.util;

import java.io.IOException;

/**
 * Reads the columns of one report row as IReportEntry.writeReportEntry writes it: every column
 * ends with ';' and the row with a line break. Columns are returned as written; escaping inside a
 * column is left to the entry.
 */
public class RowTokenizer {

    private final String row;
    private int position;

    public RowTokenizer(String row) {
        int end = row.length();
        while (end > 0 && (row.charAt(end - 1) == '\n' || row.charAt(end - 1) == '\r')) {
            end--;
        }
        this.row = row.substring(0, end);
    }

    public String nextStringColumn() throws IOException {
        if (position >= row.length()) {
            throw new IOException("no more columns in report row '" + row + "'");
        }
        int end = row.indexOf(';', position);
        if (end < 0) {
            end = row.length();
        }
        String column = row.substring(position, end);
        position = end + 1;
        return column;
    }

    public long nextLongColumn() throws IOException {
        String column = nextStringColumn();
        try {
            return Long.parseLong(column);
        } catch (NumberFormatException e) {
            throw new IOException("number expected in report row, got '" + column + "'", e);
        }
    }

    public int nextIntColumn() throws IOException {
        String column = nextStringColumn();
        try {
            return Integer.parseInt(column);
        } catch (NumberFormatException e) {
            throw new IOException("number expected in report row, got '" + column + "'", e);
        }
    }

    public char nextCharColumn() throws IOException {
        String column = nextStringColumn();
        if (column.length() != 1) {
            throw new IOException("one character expected in report row, got '" + column + "'");
        }
        return column.charAt(0);
    }
}
