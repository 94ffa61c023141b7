/*
 * Broadcast receiver that, on each alarm, asks the expansion downloader library to start
 * snwDownloaderService if a download is still required; a NameNotFoundException is printed and
 * otherwise ignored.
 */
package net.dalrivik.snwbp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class snwAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			DownloaderService.startDownloadServiceIfRequired(context, intent, snwDownloaderService.class );
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}
	}
}
