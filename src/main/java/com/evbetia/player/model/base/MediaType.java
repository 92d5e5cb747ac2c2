/*
 * Classifies media as image, video, text or unknown from file names, extensions or content-type
 * strings, and adds null-tolerant helpers for comparing types. Every extension check looks in the
 * two lowercase sets below; nothing here returns binary.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.util.FileUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public enum MediaType {
    image, video, text, binary, unknown;

    public static final Set<String> imageExt = new HashSet<>(Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "tiff"));
    public static final Set<String> videoExt = new HashSet<>(Arrays.asList("mp4", "3gp", "webm", "flv"));

    /**
     * Two nulls count as equal; a null never equals a value.
     */
    public static boolean equal(MediaType t1, MediaType t2) {
        return (t1 == null) ? (t2 == null) : t1.equals(t2);
    }

    public static MediaType safe(MediaType t) {
        return t == null ? unknown : t;
    }

    public static boolean isImageOrVideo(MediaType t) {
        return image.equals(t) || video.equals(t);
    }

    /**
     * No lowercasing happens here, unlike the isXxxFileName methods, so case handling depends on
     * FileUtil.getExtension; text is never returned.
     */
    public static MediaType getByExtension(String fileName) {
        if (fileName == null ) return unknown;
        String ext = FileUtil.getExtension(fileName);
        if (imageExt.contains(ext)) return image;
        if (videoExt.contains(ext)) return video;
        return unknown;
    }

    public static boolean isImageFileName(String fileName) {
        // StringUtils.lowerCase is null-safe and HashSet.contains(null) is false, so a null name
        // gives false, while "Clip.JPG" gives "jpg" and true.
        return imageExt.contains(StringUtils.lowerCase(FilenameUtils.getExtension(fileName)));
    }

    public static boolean isVideoFileName(String fileName) {
        return videoExt.contains(StringUtils.lowerCase(FilenameUtils.getExtension(fileName)));
    }

    public static boolean isImageFileExtension(String fileExtension) {
        return imageExt.contains(StringUtils.lowerCase(fileExtension));
    }

    public static boolean isVideoFileExtension(String fileExtension) {
        return videoExt.contains(StringUtils.lowerCase(fileExtension));
    }

    /**
     * The first substring match wins: "image/png" gives image, "text/html" gives text and
     * "application/json" gives unknown.
     */
    public static MediaType getMimeMediaType(String contentType) {
        if (StringUtils.isBlank(contentType)) return unknown;
        if (contentType.contains("image")) return image;
        if (contentType.contains("video")) return video;
        if (contentType.contains("text")) return text;
        return unknown;
    }

    public boolean isImage() {
        return image.equals(this);
    }

    public boolean isVideo() {
        return video.equals(this);
    }

    public boolean isImageOrVideo() {
        return isImage() || isVideo();
    }

}
