/*
 * Reads file metadata through MediaMetadataRetriever. Each method creates its own retriever and
 * releases it in a finally block. hasVideoTrack returns true when a video or image flag is set,
 * false when only audio is found, and throws IOException when none is. getMediaDuration returns
 * the duration value parsed as a long, or 0 on any failure.
 */
package com.evbetia.player.platform.impl.media.extractor;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.evbetia.player.app.conf.IAndroidAppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class MediaMetadataProbe {

    public static boolean hasVideoTrack(File f, IAndroidAppContext appContext) throws IOException {
        // An unreadable file is reported as FileNotFoundException before the retriever is created.
        if (!f.canRead()) {
            throw new FileNotFoundException("Unable to read " + f);
        }
        MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
        try {
            mediaRetriever.setDataSource(appContext.getContext(), Uri.fromFile(f));
            boolean probeAudio = false;
            String val = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            // A blank or "no" value counts as absent, so any other value such as "yes" marks the
            // track as present.
            if (StringUtils.isBlank(val) || "no".equals(val)) {
                val = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_IMAGE);
                if (StringUtils.isBlank(val) || "no".equals(val)) {
                    probeAudio = true;
                }
            }
            if (probeAudio) {
                val = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
                // With no video, image or audio flag, the file is treated as unplayable rather
                // than audio-only.
                if (StringUtils.isBlank(val) || "no".equals(val)) {
                    throw new IOException("corrupted file or unsupported video format");
                }
                return false;
            } else {
                return true;
            }
        } finally {
            // Runs on both return and throw, so the retriever is always released.
            mediaRetriever.release();
        }
    }

    public static long getMediaDuration(File f, IAndroidAppContext appContext) {
        try {
            MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
            try {
                mediaRetriever.setDataSource(appContext.getContext(), Uri.fromFile(f));
                String val = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A missing key gives null, and parseLong then throws NumberFormatException, which
                // the outer catch turns into 0.
                return Long.parseLong(val);
            } finally {
                mediaRetriever.release();
            }
        } catch (Exception ex) {
            // Logged only at debug level, and callers cannot tell a failure from a zero duration.
            appContext.getLogger().debug(MediaMetadataProbe.class, "error extracting duration from " + f, ex);
            return 0;
        }
    }
}
