/*
 * A single shared instance writes each message to Android's debug log.
 */
package com.soltavex.javana.util;

import android.util.Log;

/**
 * The one shared logger; every message goes to android.util.Log at debug level.
 */
public enum Logger {
    INSTANCE;

    public void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
