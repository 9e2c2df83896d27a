// Stand-in for the crash-report SDK's entry point, under the name the app calls (a crash-report
// service is not rebuilt here): it only logs the kits it is started with.
package a.a.a.a;

import android.content.Context;
import android.util.Log;

public class c {

    public static void a(Context context, Object... kits) {
        Log.i("CrashReports", "started with " + kits.length + " kit(s)");
    }
}
