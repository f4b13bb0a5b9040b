/*
 * Stand-in for the KLog logging library (com.socks.library.KLog), which no registry here serves:
 * the one call the project makes hands on to android.util.Log.
 */
package com.socks.library;

import android.util.Log;

public class KLog {
    public static void e(String tag, Object msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
