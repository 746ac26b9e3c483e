/*
 * Holds one pending GATT operation: its kind, target service and characteristic, and payload.
 */
package jp.co.norvazo.cal.w770.ble;

public class BleEventQueue {
    public EventType type; //R/W/N/I
    public String service;
    public String characteristic;
    public byte[] value;
    public static enum EventType {READ, WRITE, NOTIFY, INDICATE};
}
