/*
 * Passes a search-timeout event from BleGattClientCentral to the application's lifecycle
 * callbacks, which dismiss the phone-search dialog if it is showing.
 */
package jp.co.norvazo.cal.w770;

import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;

class SmartPhoneSearchTimeoutListener implements BleGattClientCentral.SmartPhoneSearchListener {
    final WatchAppApplication.WatchAppActivityLifecycleCallbacks callbacks;
    SmartPhoneSearchTimeoutListener(WatchAppApplication.WatchAppActivityLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }
    @Override
    public void onSmartPhoneSearchTimeout() {
        callbacks.hideSmartPhoneSearchDialog();
    }
}
