/*
 * Stand-in for the engine's utility class, which no registry serves: only the external storage
 * path that modules write their files under.
 */
package com.uzmap.pkg.uzkit;

import android.os.Environment;

public class UZUtility {

    /** The device's external storage directory, ending in "/". */
    public static String getExternaStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }
}
