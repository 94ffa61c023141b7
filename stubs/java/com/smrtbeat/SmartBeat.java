/*
 * Stand-in for the SmartBeat crash-reporting SDK (a hosted service that no registry serves).
 * It only notes in the log that a session started; nothing is collected or sent.
 */
package com.smrtbeat;

import android.app.Application;
import android.util.Log;

public final class SmartBeat {

    private SmartBeat() {
    }

    public static void initAndStartSession(Application application, String apiKey) {
        Log.i("SmartBeat", "session started for " + application.getPackageName());
    }
}
