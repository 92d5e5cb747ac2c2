package com.evbetia.player.util;

import com.google.gson.Gson;

public class Strings {

    public static final Gson GSON = new Gson();

    /**
     * The value in double quotes, "null" for null.
     */
    public static String quote(String value) {
        return value == null ? "null" : '"' + value + '"';
    }
}
