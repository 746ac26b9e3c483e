/*
 * Plain holder for a continuous-use alert: a minute threshold, buzzer and motor pattern numbers,
 * and start and end times kept as separate hour and minute fields.
 */
package jp.co.norvazo.cal.w770.model;

/**
 * 長時間使用設定
 */
public class ContinuousUseTime {
    public int continuousUseTimeMinutes;    // 連続使用時間
    public int buzzerPattern;               // ブザーパターン番号
    public int motorPattern;                // モータパターン番号
    public int startTimeHour;               // 開始時
    public int startTimeMinute;             // 開始分
    public int endTimeHour;                 // 終了時
    public int endTimeMinute;               // 終了分
}
