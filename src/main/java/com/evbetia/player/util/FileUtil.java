package com.evbetia.player.util;

import com.evbetia.player.util.file.FilesIterable;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class FileUtil {

    /**
     * Files directly in dir whose extension is one of ext; the result must be closed.
     */
    public static FilesIterable iterateFiles(File dir, String[] ext) throws IOException {
        return FilesIterable.PROVIDER.newIterable(dir, ext);
    }

    /**
     * Deletes the files directly in dir that have one of the extensions. A missing dir is left
     * alone.
     */
    public static void deleteAllFiles(File dir, String[] ext) {
        deleteFiles(dir, ext, null);
    }

    /**
     * Deletes the files directly in dir that have one of the extensions and, when a pattern is
     * given, whose whole name matches it.
     */
    public static void deleteFiles(File dir, String[] ext, Pattern name) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && FilenameUtils.isExtension(file.getName(), ext)
                    && (name == null || name.matcher(file.getName()).matches())) {
                file.delete();
            }
        }
    }

    /**
     * Deletes a file, or a folder with all its content, without throwing.
     *
     * @return true when it is gone
     */
    public static boolean safeDelete(File file) {
        FileUtils.deleteQuietly(file);
        return !file.exists();
    }

    /**
     * The extension as written in the name (not lower-cased), "" when there is none.
     */
    public static String getExtension(String fileName) {
        return FilenameUtils.getExtension(fileName);
    }
}
