/*
 * Holds the address and name of one bonded device.
 */
package jp.co.norvazo.cal.w770.model;

/**
 * ペアリング情報(Bonded情報)
 */
public class BondedDevice {
    public String address;
    public String name;
}
