// Stand-in for FlurryAgent, the analytics SDK (an analytics service is not rebuilt here): it only
// logs.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

    private static final String TAG = "Analytics";

    public static void init(Context context, String apiKey) {
        Log.i(TAG, "init: " + apiKey);
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "onStartSession: " + apiKey);
    }

    /** The configuration builder: the settings are taken and dropped, the end is logged. */
    public static class Builder {

        public Builder withLogEnabled(boolean value) {
            return this;
        }

        public Builder withLogLevel(int value) {
            return this;
        }

        public Builder withContinueSessionMillis(long value) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean value) {
            return this;
        }

        public Builder withPulseEnabled(boolean value) {
            return this;
        }

        /**
         * Only logs; the SDK's build also configures and starts the agent.
         */
        public void build(Context context, String apiKey) {
            Log.i(TAG, "configured: " + apiKey);
        }
    }
}
