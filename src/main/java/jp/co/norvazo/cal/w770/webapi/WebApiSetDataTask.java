/*
 * Uploads locally stored LLI values that have not yet been sent, one JSON request per device
 * address, to the set_data endpoint, and marks them as sent when the server accepts them. The
 * three unsent lists (plain, hourly and daily) are loaded once. Each address then gets the same
 * device, OS, app and watch details in its payload. The loop stops at the first failed request or
 * rejected status, so any remaining addresses wait for a later run.
 */
package jp.co.norvazo.cal.w770.webapi;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import jp.co.norvazo.cal.w770.database.WatchAppDbClient;
import jp.co.norvazo.cal.w770.model.LLIValue;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

public class WebApiSetDataTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    private final Object mLock = new Object();

    public WebApiSetDataTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {

        synchronized (mLock) {

            // DBから未送信分のLLIValue取得
            WatchAppDbClient dbClient = new WatchAppDbClient(mContext);
            // These three lists are read once and reused for every address, both to build the JSON
            // and to mark the rows as sent.
            List<LLIValue> lliValues = dbClient.getUnsentLLIValueList();
            List<LLIValue> lliValuesHour = dbClient.getUnsentLLIValueListEveryHour();
            List<LLIValue> lliValuesDay = dbClient.getUnsentLLIValueListEveryDay();
            // bdAddressリスト取得
            List<String> addressList = JsonConverter.getBdAddressList(lliValues, lliValuesHour, lliValuesDay);
            // アドレス毎
            for (int i = 0; i < addressList.size(); i++) {
                // 送信用のJSON生成
                String bdAddress = addressList.get(i);
                String deviceModel = WebApiUtil.getDeviceModel();
                String osVersion = WebApiUtil.getOsVersion();
                String appVersion = WebApiUtil.getAppVersion(mContext);
                String bticVersion = SharedPrefs.getBticVersion(mContext);
                String modelNumber = SharedPrefs.getModelNumber(mContext);
                String json = JsonConverter.convertLliToJson(bdAddress, deviceModel, osVersion, appVersion, bticVersion,
                        modelNumber, lliValues, lliValuesHour, lliValuesDay);

                // WebAPIを使用してサーバーに送信
                String postData = WebApiUtil.createPostData(json);
                WebApiResult webApiResult = WebApiUtil.sendPostData("https://data-service.example/common/api/set_data", postData);
                // A null result, or a null or empty response body, counts as failure and ends the
                // loop without marking anything for this or later addresses.
                if (webApiResult != null && webApiResult.responseJson != null && webApiResult.responseJson.length() > 0) {
                    SetDataResult setDataResult = JsonConverter.convertJsonToResult(webApiResult.responseJson);
                    // Only status 1 marks the rows as sent, and any other status ends the loop.
                    if (setDataResult.status == 1) {
                        // 送信済みを設定
                        dbClient.updateLLIValueToSended(bdAddress, lliValues, lliValuesHour, lliValuesDay);
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
            // The task always yields null and its callbacks are empty, so the caller gets no
            // outcome back.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Void v) {
    }

    @Override
    protected void onCancelled(Void v) {
    }

}
