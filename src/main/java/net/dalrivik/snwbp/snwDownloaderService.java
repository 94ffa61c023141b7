/*
 * Expansion-file downloader service that names snwAlarmReceiver as the class its alarm broadcasts
 * reach, pairing with that receiver's restart call.
 */
package net.dalrivik.snwbp;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class snwDownloaderService extends DownloaderService {

  @Override
  public final String getAlarmReceiverClassName() {

      return snwAlarmReceiver.class.getName();
  }
}
