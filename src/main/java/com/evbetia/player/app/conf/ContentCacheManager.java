/*
 * Stores cached content as files keyed by string, each with sidecar files for its signature and
 * its timestamps, and guards each entry with a read-write lock keyed by its encoded path. store
 * writes the content to a #tmp sidecar and writes the signature from that file, then renames it
 * over the data file, all under the key's write lock. Readers take the read lock. cleanCacheDir
 * walks the folder and deletes entries whose access time is before a given start time.
 * moveCacheDir moves all files and then switches the volatile folder field that every path is
 * resolved against.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.time.TimeProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.FileUtils;

/**
 * Keys map to paths under the cache folder: '/' separates folders, characters other than
 * letters, digits, '.', '_' and '-' are %-encoded, so every key gets its own file. Beside the
 * file F of a key live F#sig (SHA-256 of the content, hex), F#mod (modified timestamp) and F#acc
 * (access timestamp); '#' never occurs in an encoded name.
 */
public class ContentCacheManager implements IContentCacheManager {

    private static final String SIGNATURE_SUFFIX = "#sig";
    private static final String MODIFIED_SUFFIX = "#mod";
    private static final String ACCESS_SUFFIX = "#acc";
    private static final String TMP_SUFFIX = "#tmp";
    /**
     * Longer encoded segments become 60 characters plus '~' plus 64 hex digits, 125 characters in
     * all.
     */
    private static final int MAX_SEGMENT_LENGTH = 120;
    /**
     * One hour, compared with Platform elapsed time.
     */
    private static final long CLEANUP_INTERVAL_MS = 60 * 60 * 1000L;

    private volatile File cacheDir;
    /**
     * Keyed by relative path, not by raw key, so "a//b" and "a/b" share one lock just as they
     * share one file. Entries are never removed.
     */
    private final ConcurrentHashMap<String, ReentrantReadWriteLock> locks = new ConcurrentHashMap<>();
    /**
     * -1 means no cleanup has run since this object was created.
     */
    private volatile long lastCleanupElapsed = -1;

    public ContentCacheManager(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * Empty segments are dropped: "/img/a b.png" gives "img/a%20b.png", and "" or "/" gives "%".
     * Encoding writes '%' only with two hex digits, so a lone "%" matches no encoded key.
     */
    static String toRelativePath(String key) {
        StringBuilder path = new StringBuilder();
        for (String segment : key.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (path.length() > 0) {
                path.append('/');
            }
            path.append(encodeSegment(segment));
        }
        return path.length() > 0 ? path.toString() : "%";
    }

    private static String encodeSegment(String segment) {
        // Without this, "." and ".." would name the folder itself or its parent rather than a file
        // of their own.
        if (segment.equals(".") || segment.equals("..")) {
            return segment.replace(".", "%2E");
        }
        StringBuilder encoded = new StringBuilder();
        for (byte b : segment.getBytes(StandardCharsets.UTF_8)) {
            // Each UTF-8 byte is tested on its own. Bytes from 0x80 up are never kept, so "é"
            // becomes "%C3%A9".
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '_' || c == '-') {
                encoded.append(c);
            } else {
                encoded.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        if (encoded.length() > MAX_SEGMENT_LENGTH) {
            // too long for a file name: a prefix plus the digest of the whole segment ('~' is
            // otherwise encoded)
            return encoded.substring(0, 60) + "~" + toHex(digest(segment.getBytes(StandardCharsets.UTF_8)));
        }
        return encoded.toString();
    }

    private File file(String key) {
        return new File(cacheDir, toRelativePath(key));
    }

    private static File sidecar(File file, String suffix) {
        return new File(file.getPath() + suffix);
    }

    @Override
    public File getCachedFile(String key) {
        // Creates missing parent folders so callers can write the returned file directly. No lock
        // is taken here.
        File file = file(key);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        return file;
    }

    @Override
    public String getCachedString(String key) {
        lockRead(key);
        try {
            File file = file(key);
            return file.isFile() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            AppContext.logger().warn(this, "can't read cached " + key, e);
            return null;
        } finally {
            unlockRead(key);
        }
    }

    @Override
    public void store(String key, String value) {
        lockWrite(key);
        try {
            File file = getCachedFile(key);
            File tmp = sidecar(file, TMP_SUFFIX);
            FileUtils.writeStringToFile(tmp, value, StandardCharsets.UTF_8);
            // The signature is computed from the temporary file before the rename, and is stored
            // beside the data file's name, not the #tmp name.
            createSignatureFile(key, tmp);
            if (!tmp.renameTo(file)) {
                throw new IOException("can't replace " + file);
            }
        } catch (IOException e) {
            // Failures are only logged, and store returns normally either way.
            AppContext.logger().error(this, "can't store " + key, e);
        } finally {
            unlockWrite(key);
        }
    }

    @Override
    public boolean isCached(String key) {
        return file(key).isFile();
    }

    @Override
    public void createSignatureFile(String key, File file) throws IOException {
        // Takes no lock itself. store calls it while holding the key's write lock.
        FileUtils.writeStringToFile(sidecar(getCachedFile(key), SIGNATURE_SUFFIX), fileDigest(file), StandardCharsets.US_ASCII);
    }

    @Override
    public boolean checkFileSignature(String key) {
        lockRead(key);
        try {
            File file = file(key);
            File signature = sidecar(file, SIGNATURE_SUFFIX);
            // Both files must exist. trim lets the stored hex end with whitespace.
            return file.isFile() && signature.isFile()
                    && fileDigest(file).equals(FileUtils.readFileToString(signature, StandardCharsets.US_ASCII).trim());
        } catch (IOException e) {
            AppContext.logger().warn(this, "can't check signature of " + key, e);
            return false;
        } finally {
            unlockRead(key);
        }
    }

    @Override
    public long getModifiedTimestamp(String key) {
        return readTimestamp(sidecar(file(key), MODIFIED_SUFFIX));
    }

    @Override
    public void setModifiedTimestamp(String key, long timestamp) {
        File file = getCachedFile(key);
        writeTimestamp(sidecar(file, MODIFIED_SUFFIX), timestamp);
        // Storing content also refreshes the access time, so the new entry is not removed by a
        // cleanup whose start time is earlier.
        writeTimestamp(sidecar(file, ACCESS_SUFFIX), TimeProvider.currentTimeMillis());
    }

    @Override
    public void setAccessTimestamp(String key) {
        writeTimestamp(sidecar(getCachedFile(key), ACCESS_SUFFIX), TimeProvider.currentTimeMillis());
    }

    private static long readTimestamp(File file) {
        try {
            return file.isFile() ? Long.parseLong(FileUtils.readFileToString(file, StandardCharsets.US_ASCII).trim()) : 0;
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }

    private void writeTimestamp(File file, long timestamp) {
        try {
            FileUtils.writeStringToFile(file, Long.toString(timestamp), StandardCharsets.US_ASCII);
        } catch (IOException e) {
            AppContext.logger().warn(this, "can't write " + file, e);
        }
    }

    private ReentrantReadWriteLock lock(String relativePath) {
        ReentrantReadWriteLock lock = locks.get(relativePath);
        if (lock == null) {
            ReentrantReadWriteLock created = new ReentrantReadWriteLock();
            // putIfAbsent makes threads that race on a new path share one lock. A thread that
            // loses the race drops the lock it created.
            lock = locks.putIfAbsent(relativePath, created);
            if (lock == null) {
                lock = created;
            }
        }
        return lock;
    }

    @Override
    public void lockWrite(String key) {
        lock(toRelativePath(key)).writeLock().lock();
    }

    @Override
    public void unlockWrite(String key) {
        ReentrantReadWriteLock lock = lock(toRelativePath(key));
        // Unlocks only when this thread holds the write lock, so a finally block runs without
        // error even when lockWrite was never reached.
        if (lock.isWriteLockedByCurrentThread()) {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void lockRead(String key) {
        lock(toRelativePath(key)).readLock().lock();
    }

    @Override
    public void unlockRead(String key) {
        ReentrantReadWriteLock lock = lock(toRelativePath(key));
        // getReadHoldCount counts only this thread's read holds.
        if (lock.getReadHoldCount() > 0) {
            lock.readLock().unlock();
        }
    }

    @Override
    public boolean shouldCleanupCache() {
        // True before the first cleanup, or once an hour has passed since the last call to
        // cleanCacheDir.
        return lastCleanupElapsed < 0 || Platform.INSTANCE.elapsedRealtime() - lastCleanupElapsed >= CLEANUP_INTERVAL_MS;
    }

    @Override
    public void cleanCacheDir(long startMillis) {
        // Recorded before the walk, so the interval starts even if the walk stops early.
        lastCleanupElapsed = Platform.INSTANCE.elapsedRealtime();
        cleanDir(cacheDir, "", startMillis);
    }

    private void cleanDir(File dir, String prefix, long startMillis) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                cleanDir(file, prefix + name + "/", startMillis);
            } else if (name.endsWith(ACCESS_SUFFIX) && readTimestamp(file) < startMillis) {
                String dataName = name.substring(0, name.length() - ACCESS_SUFFIX.length());
                // prefix plus dataName rebuilds the relative path that toRelativePath produces, so
                // this is the same lock that lockWrite uses for that key.
                ReentrantReadWriteLock lock = lock(prefix + dataName);
                // an entry in use now is left for the next cleanup
                if (lock.writeLock().tryLock()) {
                    try {
                        File data = new File(dir, dataName);
                        data.delete();
                        sidecar(data, SIGNATURE_SUFFIX).delete();
                        sidecar(data, MODIFIED_SUFFIX).delete();
                        file.delete();
                    } finally {
                        lock.writeLock().unlock();
                    }
                }
            }
        }
    }

    @Override
    public boolean clearCacheDir() {
        // Reads the volatile field once, so a concurrent move cannot switch folders during this
        // call.
        File dir = cacheDir;
        if (!dir.exists()) {
            return true;
        }
        try {
            // Deletes the folder's contents and keeps the folder itself.
            FileUtils.cleanDirectory(dir);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            AppContext.logger().error(this, "can't clear cache " + dir, e);
            return false;
        }
    }

    @Override
    public void moveCacheDir(File newDir) throws IOException {
        File oldDir = cacheDir;
        // Canonical paths let two spellings of the same folder count as equal.
        if (newDir.getCanonicalFile().equals(oldDir.getCanonicalFile())) {
            return;
        }
        if (!newDir.isDirectory() && !newDir.mkdirs()) {
            throw new IOException("can't create cache folder " + newDir);
        }
        File[] files = oldDir.listFiles();
        if (files != null) {
            for (File file : files) {
                File target = new File(newDir, file.getName());
                // An existing entry in the new folder is removed first, because moveFile and
                // moveDirectory do not overwrite.
                FileUtils.deleteQuietly(target);
                if (file.isDirectory()) {
                    FileUtils.moveDirectory(file, target);
                } else {
                    FileUtils.moveFile(file, target);
                }
            }
        }
        // Switched only after every move succeeds. If a move throws, the field still points at the
        // old folder.
        cacheDir = newDir;
        // Deletes the old folder only if it is empty, and the result is ignored.
        oldDir.delete();
    }

    private static String fileDigest(File file) throws IOException {
        MessageDigest digest = newDigest();
        byte[] buffer = new byte[16384];
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        return toHex(digest.digest());
    }

    private static byte[] digest(byte[] data) {
        return newDigest().digest(data);
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Lowercase hex gives 64 characters for SHA-256, while encodeSegment writes uppercase
            // %XX.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
