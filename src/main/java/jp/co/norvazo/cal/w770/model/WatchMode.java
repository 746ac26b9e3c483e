/*
 * Plain holder for two public int values, the watch mode and the crown status.
 */
package jp.co.norvazo.cal.w770.model;

public class WatchMode {
    public int watchMode;

    public int crownStatus;
}
