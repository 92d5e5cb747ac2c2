/*
 * Feeds MediaExtractor from a MediaDataSource over a RandomAccessFile. Up to the first 256 KiB are
 * read into memory when the source is built, and later reads seek in the file. setSource closes
 * the source if the extractor rejects it; otherwise the caller gets it back to close. Each read
 * first checks whether the creating thread or the reading thread has been interrupted.
 */
package com.evbetia.player.platform.impl.media.extractor;

import android.annotation.SuppressLint;
import android.media.MediaDataSource;
import android.media.MediaExtractor;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

@SuppressLint("NewApi")
class MediaExtractorSourceDataFactory implements MediaExtractorSource.MediaExtractorSourceFactory {

    @Override
    public Closeable setSource(MediaExtractor ex, File srcFile) throws IOException {


        // The constructor opens the file and fills the start buffer before the extractor sees it,
        // so an unreadable file fails here.
        MediaFileDataSource dataSource = new MediaFileDataSource(srcFile);
        try {
            ex.setDataSource(dataSource);
        } catch (IOException | RuntimeException e) {
            // Closing on failure releases the file handle, and rethrowing keeps the original
            // exception for the caller.
            dataSource.close();
            throw e;
        }
        return dataSource;
    }

    private static class MediaFileDataSource extends MediaDataSource {
        private final RandomAccessFile accessFile;
        private final long fileSize;
        private final int startBufferLen;
        private final byte[] startBuffer;
        /**
         * Held weakly so this source does not keep the creating thread alive. A cleared reference
         * counts as interrupted in readAt.
         */
        private final WeakReference<Thread> creatorThreadRef;
        /**
         * Sticky: once set it stays true, even if the thread's interrupt flag is later cleared.
         */
        private boolean wasInterrupted = false;
        private int interruptedReadCount = 0;

        MediaFileDataSource(File src) throws IOException {
            accessFile = new RandomAccessFile(src, "r");
            fileSize = accessFile.length();
            // For example, a 100,000-byte file is cached whole, while a 1 MiB file caches only its
            // first 262,144 bytes.
            startBufferLen = (int) Math.min(256 * 1024, fileSize);
            startBuffer = new byte[startBufferLen];
            try {
                accessFile.seek(0);
                readFullBuffer(accessFile, startBuffer);
            } catch (IOException e) {
                accessFile.close();
                throw e;
            }
            // Captured only after the start buffer has been read without error.
            creatorThreadRef = new WeakReference<>(Thread.currentThread());
        }

        /**
         * Repeats reads until the buffer is full or a read returns 0 or -1. It throws if fewer
         * bytes arrived, for example when the file shrank after its length was taken.
         */
        static void readFullBuffer(RandomAccessFile accessFile, byte[] buffer) throws IOException {
            final int allLen = buffer.length;
            int totalLen = accessFile.read(buffer);
            int readLen = totalLen;
            while (totalLen < allLen && readLen > 0) {
                readLen = accessFile.read(buffer, totalLen, allLen - totalLen);
                if (readLen > 0) {
                    totalLen += readLen;
                }
            }
            if (totalLen != allLen) {
                throw new IOException("can not read full buffer " + accessFile + " read=" + totalLen + " expected" + allLen);
            }
        }


        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
            Thread creator = creatorThreadRef.get();
            wasInterrupted = wasInterrupted || (creator == null || creator.isInterrupted());
            // once the creator or the reading thread is interrupted, report end of data, then fail after repeated reads
            if (wasInterrupted || Thread.currentThread().isInterrupted()) {
                // The counter runs from 0 to 15, so sixteen interrupted reads return -1 and the
                // seventeenth throws.
                if (interruptedReadCount++ < 16) {
                    return -1;
                } else {
                    throw new IOException(MediaFileDataSource.class.getSimpleName() + ": read thread was interrupted");
                }
            }
            // Served from memory only when the whole range fits. Position 1000 with size 4096 is
            // copied from the buffer, but position 260,000 with size 4096 crosses 262,144 and goes
            // to the file.
            if (position + size <= startBufferLen) {
                System.arraycopy(startBuffer, (int) position, buffer, offset, size);
                return size;
            }
            accessFile.seek(position);
            // May return fewer than size bytes, or -1 at end of file.
            return accessFile.read(buffer, offset, size);
        }

        @Override
        public long getSize() throws IOException {
            // Fixed at the length measured when the file was opened.
            return fileSize;
        }

        @Override
        public void close() throws IOException {
            accessFile.close();
            creatorThreadRef.clear();
        }
    }
}
