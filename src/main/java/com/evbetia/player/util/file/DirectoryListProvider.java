/*
 * Lists files with given extensions in one directory through Commons IO, and picks the package's
 * provider: createProvider loads a named provider class from this package and falls back to this
 * list-based one on any failure.
 */
package com.evbetia.player.util.file;

import com.evbetia.player.app.conf.AppContext;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;

class DirectoryListProvider implements FilesIterable.DirectoryIterableProvider {

    /**
     * Single-use: the first iterator() call returns the iterator built in newIterable, and later
     * calls, or calls after close, throw.
     */
    static class FileIterable implements FilesIterable {

        boolean wasRequested = false;

        final Iterator<File> fileIt;

        public FileIterable(Iterator<File> fileIt) {
            this.fileIt = fileIt;
        }

        @Override
        public void close() throws IOException {
            wasRequested = true;
        }

        @Override
        public Iterator<File> iterator() {
            if (wasRequested)
                throw new IllegalStateException("iterator already requested or iterable was closed");
            wasRequested = true;
            return fileIt;
        }
    }

    @Override
    public FilesIterable newIterable(File dir, String[] ext) throws IOException {
        return new FileIterable(FileUtils.iterateFiles(dir, ext, false));
    }

    /**
     * For "DirectoryStreamProvider" this instantiates
     * com.evbetia.player.util.file.DirectoryStreamProvider; a missing class or a failing
     * constructor falls back to this provider.
     */
    static FilesIterable.DirectoryIterableProvider createProvider(String className) {
        try {
            return (FilesIterable.DirectoryIterableProvider) Class.
                    forName(FilesIterable.class.getPackage().getName() + "." + className).newInstance();
        } catch (Throwable ignore) {
            AppContext.logger().debug(DirectoryListProvider.class, "using list file iterator");
            return new DirectoryListProvider();
        }
    }
}
