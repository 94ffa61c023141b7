/*
 * Stand-in for Play's APK-expansion downloader service (no registry serves that library). It
 * starts the game's downloader service when an alarm asks for it; it downloads nothing.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.IBinder;

public abstract class DownloaderService extends Service {

    /** A download service was started. */
    public static final int DOWNLOAD_STARTED = 1;

    /** The class name of the receiver that the downloader's alarms go to. */
    public abstract String getAlarmReceiverClassName();

    /**
     * Starts serviceClass for the alarm's intent, carrying its extras; throws when this package
     * cannot be looked up.
     */
    public static int startDownloadServiceIfRequired(Context context, Intent alarm, Class<?> serviceClass) throws NameNotFoundException {
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        Intent start = new Intent(context, serviceClass);
        if (alarm != null && alarm.getExtras() != null) {
            start.putExtras(alarm.getExtras());
        }
        context.startService(start);
        return DOWNLOAD_STARTED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
