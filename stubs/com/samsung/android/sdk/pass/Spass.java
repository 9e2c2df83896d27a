// Stand-in for the Samsung Pass SDK's entry point (the fingerprint device is not rebuilt here):
// it starts only where Build.MANUFACTURER is samsung, and such a device has every feature.
package com.samsung.android.sdk.pass;

import android.content.Context;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spass {

    private boolean initialized = false;

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            throw new SsdkUnsupportedException("Not a Samsung device: " + Build.MANUFACTURER);
        }
        initialized = true;
    }

    public boolean isFeatureEnabled(int type) {
        return initialized;
    }

    /**
     * A fixed string, unlike the SDK, which reports its own version.
     */
    public String getVersionName() {
        return "stand-in";
    }
}
