/*
 * Tells whether external storage can be used, from the platform's storage state.
 */
package com.gardara.zaghrouta;

import android.os.Environment;

/** Helpers for the device's storage. */
public class StorageUtil {

    /** Returns true if external storage is mounted for reading and writing. */
    public static boolean isAvailable() {
        // Read-only, removed or unmounted states all give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
