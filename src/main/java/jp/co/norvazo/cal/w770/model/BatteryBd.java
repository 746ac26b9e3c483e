/*
 * Pairs a date-time string with one integer bdValue reading.
 */
package jp.co.norvazo.cal.w770.model;

public class BatteryBd {
    public String dateTime;
    public int  bdValue;
}
