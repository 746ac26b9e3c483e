/*
 * Holds one light sample: its time, device address, bdValue, raw level, home offset, device time
 * and three status flags. getPointMinute and getPointHour map the level to a point value through
 * fixed threshold tables checked from the top down.
 */
package jp.co.norvazo.cal.w770.model;

/**
 * 採取情報
 */
public class LLIValue {
    public String dateTime;
    public String bdAddress;
    public int bdValue;
    public int LLIValue;
    public int homeOffset;
    public String deviceDateTime;

    public boolean sendFlag;
    public boolean commitFlag;

    public boolean rowFlag;
    /**
     * 分を取得
     * @return point minutes
     */
    public int getPointMinute() {
        // Each level from 1 to 7 doubles the previous result, starting at 2. Level 3 gives 8, any
        // level of 7 or more gives 128, level 0 gives 0 and a negative level gives -1.
        int value;
        if (LLIValue >= 7){
            value = 128;
        } else if (LLIValue >= 6){
            value = 64;
        } else if (LLIValue >= 5){
            value = 32;
        } else if (LLIValue >= 4){
            value = 16;
        } else if (LLIValue >= 3){
            value = 8;
        } else if (LLIValue >= 2){
            value = 4;
        } else if (LLIValue >= 1){
            value = 2;
        } else if (LLIValue >= 0){
            value = 0;
        } else {
            value = -1;
        }
        return value;
    }

    public int getPointHour(){
        int value;
        // Uses sixteen steps instead of eight. Level 9 gives 135, any level of 15 or more gives
        // 1472, level 0 gives 0 and a negative level gives -1.
        if (LLIValue >= 15){
            value = 1472;
        } else if (LLIValue >= 14){
            value = 768;
        } else if (LLIValue >= 13){
            value = 543;
        } else if (LLIValue >= 12){
            value = 384;
        } else if (LLIValue >= 11){
            value = 271;
        } else if (LLIValue >= 10){
            value = 192;
        } else if (LLIValue >= 9){
            value = 135;
        } else if (LLIValue >= 8){
            value = 96;
        } else if (LLIValue >= 7){
            value = 76;
        } else if (LLIValue >= 6){
            value = 60;
        } else if (LLIValue >= 5){
            value = 48;
        } else if (LLIValue >= 4){
            value = 38;
        } else if (LLIValue >= 3){
            value = 30;
        } else if (LLIValue >= 2){
            value = 24;
        } else if (LLIValue >= 1){
            value = 12;
        } else if (LLIValue >= 0){
            value = 0;
        } else {
            value = -1;
        }
        return value;
    }
}
