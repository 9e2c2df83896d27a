// Stand-in for Fabric, the crash-report SDK's entry point (a crash-report service is not rebuilt
// here): it only logs the kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    /**
     * Returns void and takes any Objects; Fabric's with returns a Fabric and takes Kits.
     */
    public static void with(Context context, Object... kits) {
        Log.i("CrashReports", "started with " + kits.length + " kit(s)");
    }
}
