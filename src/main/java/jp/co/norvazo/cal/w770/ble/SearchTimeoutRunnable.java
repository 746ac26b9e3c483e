/*
 * Runs as a delayed task holding the central GATT callback. Through the callback's client it
 * writes the MTSS command CmdMTSS.cpc09 with argument 1, stops audio and notifies the listener.
 */
package jp.co.norvazo.cal.w770.ble;

import jp.co.norvazo.cal.w770.util.CmdMTSS;

// Ends a still running smartphone search when its timeout has passed.
class SearchTimeoutRunnable implements Runnable {
    final BleGattClientCentral.BluetoothGattCallbackImplCentral callback;

    SearchTimeoutRunnable(
            final BleGattClientCentral.BluetoothGattCallbackImplCentral callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // If the search has already ended, the run does nothing, so a stale timeout has no effect.
        if (callback.client.getSearchFlg()) {
            callback.client.writeMTSS(CmdMTSS.cpc09((byte) 0x01));
            callback.client.stopAudio();
            if (callback.client.smartPhoneSearchListener != null) {
                callback.client.smartPhoneSearchListener.onSmartPhoneSearchTimeout();
            }
        }
    }
}
