package jp.co.norvazo.cal.w770.model;

/**
 * タイムゾーン
 */
public class TimeZoneData {
    /**
     * Change date parts are kept as strings; only the offset is numeric, in seconds.
     */
    public int  isdst;              // 夏時間フラグ
    public String    timeZoneId;         // TimeZone識別子
    public String    chgDay;             // 次の変更日
    public String    chgMonth;           // 次の変更月
    public String    chgYear;            // 次の変更年
    public String    chgTime;            // 次の変更時間
    public int  utcOffsetSec;       // UTCオフセット秒
}
