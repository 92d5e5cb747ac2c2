// Stand-in for the RootTools library (no registry serves it), written from this app's calls, not
// from the library's source.
package com.stericson.RootTools;

/**
 * Root access cannot be had here: access counts as given only when the system property
 * "roottools.access" is "true" (set by a run or a test).
 */
public class RootTools {

    public static boolean isAccessGiven() {
        return Boolean.getBoolean("roottools.access");
    }
}
