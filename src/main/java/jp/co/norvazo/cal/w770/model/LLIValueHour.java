/*
 * Builds the hourly light value for the UI. getLLIValueHour formats the start of the hour as
 * dateTime and reads that hour's point from WatchAppDbClient. When the point is 0 or more it
 * converts it with getLLIHourUIValue; otherwise LLIValue stays -1.
 */
package jp.co.norvazo.cal.w770.model;

import android.content.Context;

import java.util.Calendar;
import java.util.Locale;

import jp.co.norvazo.cal.w770.database.WatchAppDbClient;
import jp.co.norvazo.cal.w770.util.Logger;

/**
 * 光測定00秒UI値取得
 */
public class LLIValueHour {

    public String dateTime;
    public int LLIPoint = -1;
    public int LLIValue = -1;
    public boolean isFullSample = false;

    /**
     * 光測定00秒UI値取得
     * @param mContext mContext
     * @param date date
     * @return return LLIValueHour
     */
    public static LLIValueHour getLLIValueHour(Context mContext, Calendar date){
        LLIValueHour llivalueH = new LLIValueHour();
        llivalueH.dateTime = String.format(Locale.US, "%04d-%02d-%02d %02d:00:00", date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.HOUR_OF_DAY));
        WatchAppDbClient client = new WatchAppDbClient(mContext);
        llivalueH.LLIPoint = client.getLLIPointHour(date);
        if (llivalueH.LLIPoint > -1){
            llivalueH.LLIValue = getLLIHourUIValue(llivalueH.LLIPoint);
        }
        Logger.d("light level test : "+ String.format(Locale.US, "%04d-%02d-%02d %02d:00:00", date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.HOUR_OF_DAY)) + " -> ui value = " +String.valueOf(llivalueH.LLIValue));
        return llivalueH;
    }

    /**
     * UI値とFW値の比較
     * @param hour LLIのポイント
     * @return UI用値
     */
    public static int getLLIHourUIValue(int hour){
        // Scales the point, then applies a log curve. Point 96 gives 6.1875, and log10(7.1875) ×
        // 50 ≈ 42.8, which rounds to 43. Point 1472 gives 99, and point 0 gives 0.
        double uv = hour * 0.064453125;
        int gv = (int) Math.round(50 * Math.log10(uv + 1));
        return gv;
    }
}
