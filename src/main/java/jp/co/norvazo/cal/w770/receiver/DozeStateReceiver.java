/*
 * Writes four PowerManager flags between start and end marker lines each time a broadcast it is
 * registered for arrives, so the power state can be read from the log.
 */
package jp.co.norvazo.cal.w770.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.util.Logger;

// Only logs the device's power state.
public class DozeStateReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    PowerManager pm = context.getSystemService(PowerManager.class);
    Logger.d(">>> DEVICE INFORMATION >>>>>>>>>>>>>>>>>>>>>>>");
    Logger.d("===   isDeviceIdleMode                    : " + pm.isDeviceIdleMode());
    // The exemption is checked for the package of the WatchAppApplication object, not for the
    // receiving context.
    Logger.d("===   isIgnoringBatteryOptimizations      : " + pm.isIgnoringBatteryOptimizations(WatchAppApplication.getApp().getPackageName()));
    Logger.d("===   isInteractive                       : " + pm.isInteractive());
    Logger.d("===   isPowerSaveMode                     : " + pm.isPowerSaveMode());
    Logger.d("<<< DEVICE INFORMATION <<<<<<<<<<<<<<<<<<<<<<<");
  }
}
