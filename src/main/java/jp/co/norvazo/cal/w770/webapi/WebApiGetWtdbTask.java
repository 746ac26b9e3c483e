/*
 * Keeps the local WorldTimeDB in step with the server. It reads the server's version text and
 * compares it with the version stored in SharedPrefs. On a mismatch it downloads the zip, extracts
 * it into the app's files directory and records the new version. If the fetch fails, the central
 * is updating, or the versions match, it returns without touching anything.
 */
package jp.co.norvazo.cal.w770.webapi;

import android.content.Context;
import android.os.AsyncTask;

import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;
import jp.co.norvazo.cal.w770.ble.File;
import jp.co.norvazo.cal.w770.util.Logger;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

public class WebApiGetWtdbTask extends AsyncTask<Void, Void, Void> {
    private final Object mLock = new Object();
    private Context mContext;
    private static String wtdbVersionUrl = WebApiUtil.STORAGE_URL + "/wtdb/version.txt";
    private static final String wtdbUrl = WebApiUtil.STORAGE_URL + "/wtdb/WorldTimeDB.zip";

    public WebApiGetWtdbTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        synchronized (mLock) {

            String wtdbVersion = WebApiUtil.getVersion(wtdbVersionUrl);
            if (wtdbVersion == null || wtdbVersion.isEmpty()) return null;

            BleGattClientCentral central = BleGattClientCentral.getInstance(mContext);
            // Skips the refresh while the central reports an update in progress, so the database
            // is not replaced during one.
            if (central.isUpdating()) return null;

            String tmpCurVersion = SharedPrefs.getWtdbVersion(mContext);

            // This is an exact string comparison: any difference, including an older server
            // version, triggers a download.
            if (tmpCurVersion.equals(wtdbVersion)) {
                Logger.d("++++[W770]WorldTimeDB version 一致");
                return null;
            }

            String wtdbPath = File.getDownloadWtdbFilePath(mContext);
            if (WebApiUtil.downloadFile(wtdbUrl, wtdbPath)) {

                //解凍
                WebApiUtil.uncompress(mContext, wtdbPath);
                // uncompress only logs its errors, so the new version is recorded whenever the
                // download succeeded. A failed download keeps the old version, so a later run
                // tries again.
                SharedPrefs.storeWtdbVersion(mContext, wtdbVersion);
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
