// Stand-in for the Answers analytics kit: logs each event it is given.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, "custom: " + event);
    }

    public void logContentView(ContentViewEvent event) {
        Log.i(TAG, "content view: " + event);
    }
}
