/*
 * Attaches a media file to a MediaExtractor through one factory chosen once, when the class loads.
 * On SDK M (API 23) and above it loads the in-memory data-source factory by name. If that fails,
 * or on older SDKs, it uses the file-descriptor factory. setSource hands the call to that factory
 * and returns the open resource, which closes the file once the extractor is done with it.
 */
package com.evbetia.player.platform.impl.media.extractor;

import android.media.MediaExtractor;
import android.os.Build;

import com.evbetia.player.app.conf.AppContext;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

@SuppressWarnings({"SpellCheckingInspection", "WeakerAccess"})
public class MediaExtractorSource {

    // Built once in static initialisation and shared by every setSource call, so the SDK check and
    // reflective lookup run only once.
    private static final MediaExtractorSourceFactory sourceFactory = createSourceFactory();

    public static Closeable setSource(MediaExtractor ex, File src) throws IOException {
        return sourceFactory.setSource(ex, src);
    }

    private static MediaExtractorSourceFactory createSourceFactory() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                String clazz = MediaExtractorSource.class.getPackage().getName() + ".MediaExtractorSourceDataFactory";
                // Resolved by name from this same package. Any failure (class not found, failed
                // cast, failed construction) is caught as Throwable below and falls through to the
                // descriptor factory.
                return (MediaExtractorSourceFactory) Class.forName(clazz).newInstance();
            } catch (Throwable ex) {
                AppContext.logger().error(MediaExtractorSource.class, "can not create MediaExtractorSourceDataFactory on SDK " + Build.VERSION.SDK_INT, ex);
            }
        }
        return new MediaExtractorSourceFileFactory();
    }

    interface MediaExtractorSourceFactory {
        Closeable setSource(MediaExtractor extractor, File srcFile) throws IOException;
    }
}
