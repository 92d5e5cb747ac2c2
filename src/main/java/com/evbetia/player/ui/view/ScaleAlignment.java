package com.evbetia.player.ui.view;

/**
 * How media is fitted into its view: stretched (FIT_XY) or kept in proportion and aligned to the
 * start, centre or end of an axis.
 */
public enum ScaleAlignment {
    FIT_XY, FIT_START, FIT_CENTER, FIT_END;

    /**
     * "left", "center", "right" or "stretch" (any case); null for anything else.
     */
    public static ScaleAlignment getAlignH(String align) {
        return get(align, "left", "right");
    }

    /**
     * "top", "center", "bottom" or "stretch" (any case); null for anything else.
     */
    public static ScaleAlignment getAlignV(String align) {
        return get(align, "top", "bottom");
    }

    private static ScaleAlignment get(String align, String start, String end) {
        if (align == null) {
            return null;
        } else if (start.equalsIgnoreCase(align)) {
            return FIT_START;
        } else if (end.equalsIgnoreCase(align)) {
            return FIT_END;
        } else if ("center".equalsIgnoreCase(align)) {
            return FIT_CENTER;
        } else if ("stretch".equalsIgnoreCase(align)) {
            return FIT_XY;
        }
        return null;
    }
}
