/*
 * Fallback factory that gives MediaExtractor the file descriptor of a FileInputStream. The
 * returned Closeable owns the stream, and closing it closes the descriptor. If the extractor
 * rejects the descriptor, the stream is closed before the exception is rethrown.
 */
package com.evbetia.player.platform.impl.media.extractor;

import android.media.MediaExtractor;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

class MediaExtractorSourceFileFactory implements MediaExtractorSource.MediaExtractorSourceFactory {

    @Override
    public Closeable setSource(MediaExtractor ex, File srcFile) throws IOException {
        MediaFileDescriptorSource dataSource = new MediaFileDescriptorSource(srcFile);
        try {
            // The descriptor stays owned by inputStream. The extractor only reads from it.
            ex.setDataSource(dataSource.fd);
        } catch (IOException | RuntimeException e) {
            dataSource.close();
            throw e;
        }
        return dataSource;
    }

    private static class MediaFileDescriptorSource implements Closeable{
        final FileInputStream inputStream;
        final FileDescriptor fd;

        MediaFileDescriptorSource(File src) throws IOException {
            inputStream = new FileInputStream(src);
            fd = inputStream.getFD();
            // Rejects a descriptor that reports itself invalid before it reaches the extractor.
            if (!fd.valid()) {
                throw new IOException("descriptor is not valid for " + src);
            }
        }

        @Override
        public void close() throws IOException {
            inputStream.close();
        }
    }
}
