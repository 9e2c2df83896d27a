// Stand-in for the analytics SDK, under the names the app calls (an analytics service is not
// rebuilt here): it only logs.
package com.b.a;

import android.content.Context;
import android.util.Log;

public class a_2 {

    private static final String TAG = "Analytics";

    public static void a(Context context, String apiKey) {
        Log.i(TAG, "a: " + apiKey);
    }

    public static void b(Context context, String apiKey) {
        Log.i(TAG, "b: " + apiKey);
    }

    /** The configuration builder: the settings are taken and dropped, the end is logged. */
    public static class a_3 {

        public a_3 a(boolean value) {
            return this;
        }

        public a_3 a(int value) {
            return this;
        }

        public a_3 a(long value) {
            return this;
        }

        public a_3 b(boolean value) {
            return this;
        }

        public a_3 c(boolean value) {
            return this;
        }

        public void a(Context context, String apiKey) {
            Log.i(TAG, "configured: " + apiKey);
        }
    }
}
