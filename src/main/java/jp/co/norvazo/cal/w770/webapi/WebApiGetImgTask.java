/*
 * Runs in the background to keep the firmware image held by the BLE central current. It fetches
 * the published version text and compares it with the central's firmware file version through
 * checkVersionDesc. Unless that comparison returns 2, it downloads the image and has the central
 * load it. Nothing is returned, and the post-execute and cancel hooks do nothing.
 */
package jp.co.norvazo.cal.w770.webapi;

import android.content.Context;
import android.os.AsyncTask;

import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;
import jp.co.norvazo.cal.w770.ble.File;

public class WebApiGetImgTask extends AsyncTask<Void, Void, Void> {
    private final Object mLock = new Object();
    private Context mContext;
    private static final String firmVersionUrl = WebApiUtil.STORAGE_URL + "/firmware/W770/version.txt";
    private static final String firmImgUrl = WebApiUtil.STORAGE_URL + "/firmware/W770/w770.img";

    public WebApiGetImgTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // mLock belongs to each task instance, so it only serializes work within one task object,
        // not across separate tasks.
        synchronized (mLock) {

            String imgVersion = WebApiUtil.getVersion(firmVersionUrl);
            // getVersion returns an empty string on any network or read failure, so this exit also
            // covers failed fetches.
            if (imgVersion == null || imgVersion.isEmpty()) return null;

            BleGattClientCentral central = BleGattClientCentral.getInstance(mContext);
            // Leaves the firmware file untouched while the central reports an update in progress.
            if (central.isUpdating()) return null;

            String tmpCurImgVersion = central.getFirmFileVersion();
            int ver = BleGattClientCentral.checkVersionDesc(tmpCurImgVersion, imgVersion);
            // A result of 2 ends the task without downloading; any other result goes on to fetch
            // the image.
            if (ver == 2) return null;

            String path = File.getDownloadFirmFilePath(mContext);
            // downloadFile deletes a partial file on failure, so loadFirmFile runs only after a
            // complete HTTP 200 download.
            if (WebApiUtil.downloadFile(firmImgUrl, path)) {
                central.loadFirmFile();
            }

            return null;
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
    }

    @Override
    protected void onCancelled(Void aVoid) {
    }

}
