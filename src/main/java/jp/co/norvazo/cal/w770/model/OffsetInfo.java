package jp.co.norvazo.cal.w770.model;

/**
 * タイムzoneID設定
 */
public class OffsetInfo {
    /**
     * The offset is split into hour and minute fields; dst is a 0/1 flag.
     */
    public int timeId;      // ID（10、11、12） 10はホーム、11はゲスト1、12はゲスト2
    public int offsetHour;  // h UTC＋h:mmの固定値
    public int offsetMinute;// m
    public int dst;         // サマータイム 0：無効、1：有効
}
