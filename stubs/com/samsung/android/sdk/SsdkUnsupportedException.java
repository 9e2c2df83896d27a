// Stand-in for the Samsung SDK's exception for a device it does not support (the fingerprint
// device is not rebuilt here).
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    /**
     * Takes no error type, unlike the SDK's exception, which reports one through getType.
     */
    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
