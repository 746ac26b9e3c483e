/*
 * Holds three address strings, an int pairing flag for each, and a pairing position.
 */
package jp.co.norvazo.cal.w770.model;

/**
 * ペア情報(RelationalAddress)
 */
public class RelationalAddress {
    public String addressA;
    public String addressB;
    public String addressC;
    public int isPairedAddressA;
    public int isPairedAddressB;
    public int isPairedAddressC;
    public int pairingPosition;
}
