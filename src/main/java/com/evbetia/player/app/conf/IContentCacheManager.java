package com.evbetia.player.app.conf;

import java.io.File;
import java.io.IOException;

/**
 * Cache of downloaded content: one file per key, with its signature, modified and access
 * timestamps, and a read/write lock per key.
 */
public interface IContentCacheManager {

    /**
     * The file of the key (it may not exist yet); its folder is created.
     */
    File getCachedFile(String key);

    /**
     * The content of the key's file as UTF-8 text, null when it is not cached.
     */
    String getCachedString(String key);

    /**
     * Writes the text as the key's content, with its signature.
     */
    void store(String key, String value);

    boolean isCached(String key);

    /**
     * Stores the digest of file as the signature of the key; file is the content about to become
     * the key's file.
     */
    void createSignatureFile(String key, File file) throws IOException;

    /**
     * Whether the key's file is there and matches its signature.
     */
    boolean checkFileSignature(String key);

    /**
     * The modified timestamp (ms) stored for the key, 0 when none.
     */
    long getModifiedTimestamp(String key);

    /**
     * Stores the modified timestamp (ms); it also marks the key accessed.
     */
    void setModifiedTimestamp(String key, long timestamp);

    /**
     * Marks the key accessed now, so cleanCacheDir keeps it.
     */
    void setAccessTimestamp(String key);

    void lockWrite(String key);

    /**
     * Releases the write lock if this thread holds it.
     */
    void unlockWrite(String key);

    void lockRead(String key);

    /**
     * Releases a read lock if this thread holds one.
     */
    void unlockRead(String key);

    /**
     * Whether it is time for a cleanCacheDir (once an hour).
     */
    boolean shouldCleanupCache();

    /**
     * Removes the entries last accessed before startMillis (wall time). Entries never marked
     * accessed (written only through store) are kept.
     */
    void cleanCacheDir(long startMillis);

    /**
     * Removes every cached file; false on failure.
     */
    boolean clearCacheDir();

    /**
     * Moves the cached files into newDir and uses it from then on.
     */
    void moveCacheDir(File newDir) throws IOException;
}
