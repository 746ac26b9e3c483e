/*
 * Builds the daily light value shown in the UI. getLLIValueDay asks WatchAppDbClient for the
 * stored point of a date and scales it. getLLIWeekTotalPoint sums the points of seven days,
 * starting at the Monday from getMondayOfLLIWeek. LLIPoint and LLIValue stay -1 unless set.
 */
package jp.co.norvazo.cal.w770.model;

import android.content.Context;

import java.util.Calendar;
import java.util.Locale;

import jp.co.norvazo.cal.w770.database.WatchAppDbClient;
import jp.co.norvazo.cal.w770.util.Logger;

public class LLIValueDay {

    public String dateTime;
    public int LLIPoint = -1;
    public int LLIValue = -1;

    public LLIValueDay() {
    }

    /**
     * 光測定00秒UI値取得
     * @param mContext mContext
     * @param date date
     * @return return LLIValueDay
     */
    public static LLIValueDay getLLIValueDay(Context mContext, Calendar date){
        LLIValueDay llivalueday = new LLIValueDay();
        // Calendar.MONTH is zero-based, hence the +1. The time part is fixed at midnight.
        llivalueday.dateTime = String.format(Locale.US, "%04d-%02d-%02d 00:00:00",
                date.get(Calendar.YEAR),
                date.get(Calendar.MONTH) + 1,
                date.get(Calendar.DAY_OF_MONTH));
        WatchAppDbClient client = new WatchAppDbClient(mContext);
        LLIValue value = client.getLLIValueDrawMonth(date);
        llivalueday.LLIPoint = value.LLIValue;
        // Only a point of 0 or more is scaled, for example 3 becomes 21. A lower point leaves
        // LLIValue at -1.
        if (llivalueday.LLIPoint > -1){
            llivalueday.LLIValue = getLLIDayUIValue(llivalueday.LLIPoint);
        }
        return llivalueday;
    }

    /**
     * UI値とFW値の比較
     * @param day LLIのポイント
     * @return UI用値
     */
    public static int getLLIDayUIValue(int day){
        return day*7;
    }


     /**
     * 今週の光積算ポイントの取得(週一で光積算ポイントリセット用)
     *
     * @param context context
     * @return 今週の光積算ポイント
     */
    public static int getLLIWeekTotalPoint(Context context) {
        int totalPoint = 0;
        Calendar date = getMondayOfLLIWeek();
        for(int i = 0; i < 7; i++){
            // A clone is passed, so only the loop's own calendar is advanced. Days with point 0 or
            // -1 add nothing.
            int point = getLLIValueDay(context, (Calendar)date.clone()).LLIPoint;
            if( point > 0 ){
                totalPoint += point;
            }
            date.add(Calendar.DATE, 1);
        }
        Logger.d("#1081 point:" + totalPoint);
        return totalPoint;
    }

	/**
     * 光振興の月曜始まり用関数<br>
     * @return　Calendar
     */
    public static Calendar getMondayOfLLIWeek() {
        // With Locale.US the week runs Sunday to Saturday, so setting Monday stays inside that
        // week. On a Wednesday, one week back and then Monday lands nine days earlier. On a Monday
        // it lands seven days earlier. On a Sunday, two weeks back and then Monday lands thirteen
        // days earlier. Each result is the Monday of the previous Monday-to-Sunday week.
        Calendar cal = Calendar.getInstance(Locale.US);
        int days = 0;
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) { // 日曜
            days = -2;
        } else {
            days = -1;
        }
        //日曜の場合は当週の月曜までに値を計算する
        //こうしないと日曜の場合は来週の月曜までの日付を返してしまう
        cal.add(Calendar.WEEK_OF_YEAR, days);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);


        // 時分秒を00:00にする
        cal.set(Calendar.AM_PM, 0);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
