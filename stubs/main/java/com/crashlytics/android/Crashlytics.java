// Stand-in for the Crashlytics crash-report kit: logs what it is given.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void setUserName(String name) {
        Log.d(TAG, "user name: " + name);
    }

    @Override
    public String toString() {
        return TAG;
    }
}
