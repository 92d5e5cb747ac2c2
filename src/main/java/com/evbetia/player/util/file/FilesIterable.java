/*
 * A closeable, iterable set of directory files. PROVIDER is chosen once when the interface
 * initializes, preferring the nio stream provider, and EMPTY holds no files and has a no-op close.
 */
package com.evbetia.player.util.file;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

public interface FilesIterable extends Closeable, Iterable<File> {

    interface DirectoryIterableProvider {
        FilesIterable newIterable(File dir, String[] ext) throws IOException;
    }

    static DirectoryIterableProvider PROVIDER = DirectoryListProvider.createProvider("DirectoryStreamProvider");

    static FilesIterable EMPTY = new FilesIterable() {
        @Override public Iterator<File> iterator() {
            return Collections.<File>emptyList().iterator();
        }

        @Override public void close() throws IOException {
        }
    };
}
