/*
 * Pairs a date-time string with a battery voltage held as an int.
 */
package jp.co.norvazo.cal.w770.model;

/**
 * 電池電圧
 */
public class BatteryVoltage {
    public String dateTime;
    public int voltageValue;                  // 電池の電圧値　*1000をする数値*
}
