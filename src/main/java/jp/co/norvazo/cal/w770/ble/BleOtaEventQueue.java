/*
 * Adds a write type, value format, base offset and integer value to a queued BLE event.
 */
package jp.co.norvazo.cal.w770.ble;

public class BleOtaEventQueue extends BleEventQueue {

    /** 書き込み種類 */
    public int writeType;

    /** 特性値のフォーマット */
    public int formatType;

    /** 基準とするオフセット値 */
    public int offset;

    public int int_value;

}
