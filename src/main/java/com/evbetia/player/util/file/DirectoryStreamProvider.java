/*
 * Lists a directory's files with given extensions through a java.nio DirectoryStream and a glob
 * filter, wrapping each Path as a File. The constructor probes the API once so that createProvider
 * can fall back when the API is unusable.
 */
package com.evbetia.player.util.file;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

class DirectoryStreamProvider implements FilesIterable.DirectoryIterableProvider {

    public DirectoryStreamProvider() {
        // probe that the nio directory stream API is usable; linkage errors propagate to the caller
        try {
            // An IOException from the probe path is ignored, so construction fails only on runtime
            // exceptions and errors.
            Closeable closeable = newIterable(new File(""), new String[]{"ext"});
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignore) {
        } catch (RuntimeException e) {
            throw e;
        }
    }

    @Override public FilesIterable newIterable(File directory, String[] extensions) throws IOException {
        // Extensions {"mp4","jpg"} give the glob "*.{mp4,jpg}", which matches names in this
        // directory only.
        DirectoryStream<Path> stream = Files.newDirectoryStream(directory.toPath(), "*.{" + StringUtils.join(extensions, ",") + "}");
        return new DirectoryStreamFileIterable(stream);
    }

    /**
     * Adapts the stream's Path iterator to File values lazily, one entry per next().
     */
    static class PathFileIterator implements Iterator<File> {

        final Iterator<Path> pathIt;

        public PathFileIterator(Iterator<Path> pathIt) {
            this.pathIt = pathIt;
        }

        @Override public File next() {
            return pathIt.next().toFile();
        }

        @Override public boolean hasNext() {
            return pathIt.hasNext();
        }

    }

    /**
     * The directory stream stays open from newIterable until close; DirectoryStream permits only
     * one iterator, so a second iterator() call throws.
     */
    static class DirectoryStreamFileIterable implements FilesIterable {

        final DirectoryStream<Path> directoryStream;

        public DirectoryStreamFileIterable(DirectoryStream<Path> directoryStream) {
            this.directoryStream = directoryStream;
        }

        @Override public void close() throws IOException {
            directoryStream.close();
        }

        @Override public Iterator<File> iterator() {
            return new PathFileIterator(directoryStream.iterator());
        }
    }
}
