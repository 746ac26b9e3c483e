package jp.co.norvazo.cal.w770.model;

/**
 * ローカルタイム保存
 */
public class LocalTime {
//    [{"displayName" : "ロンドン", "timeZoneId" : "Europe/London", "offsetString" : "+0:00", "latitude" : 51.514124,  "longitude" : -0.093688}]

    public String displayName;
    /**
     * Shape matches the JSON sample above; offsetString is text such as "+0:00".
     */
    public String timeZoneId;
    public String offsetString;
    public double latitude;
    public double longitude;
}
