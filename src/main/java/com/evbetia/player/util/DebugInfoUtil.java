package com.evbetia.player.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.util.function.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Debug info for a bug report: a zip of the app's log files (filesDir/logs) and a PNG screenshot
 * of a view, written to cacheDir/debug_info.
 */
public class DebugInfoUtil {

    /**
     * Draws the view on the calling (UI) thread, then writes the zip in the background and passes
     * it to the callback on the view's thread (null when writing failed). Earlier zips are deleted.
     */
    public static void getDebugInfoZip(IView view, Consumer<File> callback) {
        View androidView = ((ViewBridge) view).getView();
        Context context = androidView.getContext();
        Bitmap screenshot = Bitmap.createBitmap(Math.max(1, androidView.getWidth()), Math.max(1, androidView.getHeight()), Bitmap.Config.ARGB_8888);
        androidView.draw(new Canvas(screenshot));
        AppContext.logger().forceFlush();

        new Thread(() -> {
            File dir = new File(context.getCacheDir(), "debug_info");
            File[] old = dir.listFiles();
            if (old != null) {
                for (File file : old) {
                    file.delete();
                }
            }
            File zip = new File(dir, "debug_info_" + System.currentTimeMillis() + ".zip");
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("can't create " + dir);
                }
                try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                    out.putNextEntry(new ZipEntry("screenshot.png"));
                    screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.closeEntry();
                    File[] logs = new File(context.getFilesDir(), "logs").listFiles();
                    if (logs != null) {
                        for (File log : logs) {
                            out.putNextEntry(new ZipEntry("logs/" + log.getName()));
                            FileUtils.copyFile(log, out);
                            out.closeEntry();
                        }
                    }
                }
            } catch (IOException e) {
                AppContext.logger().error(DebugInfoUtil.class, "creating the debug info zip has failed", e);
                zip = null;
            }
            File result = zip;
            view.post(() -> callback.accept(result));
        }, "DebugInfoZip").start();
    }
}
