// Stand-in for the Samsung Pass SDK's fingerprint sensor (the device is not rebuilt here). It
// keeps the device's state: whether a finger is registered, and the listener of the identify
// under way, which the sensor's result goes to.
package com.samsung.android.sdk.pass;

import android.content.Context;

import java.util.ArrayList;

public class SpassFingerprint {

    private static boolean fingerRegistered = false;
    private static IdentifyListener identifyListener;
    private ArrayList<Integer> intendedIndexes;

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();

        void onCompleted();
    }

    public interface RegisterListener {
        void onFinished();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return fingerRegistered;
    }

    /**
     * Registers at once and calls onFinished synchronously; the SDK opens its enrollment screen
     * instead, and this flag is static, shared by every instance.
     */
    public void registerFinger(Context context, RegisterListener listener) {
        fingerRegistered = true;
        listener.onFinished();
    }

    public void startIdentify(IdentifyListener listener) {
        if (!fingerRegistered) {
            throw new SpassInvalidStateException("No finger is registered", 1);
        }
        identifyListener = listener;
        listener.onReady();
    }

    public void cancelIdentify() {
        identifyListener = null;
    }

    public void setIntendedFingerprintIndex(ArrayList<Integer> indexes) {
        intendedIndexes = indexes;
    }

    public String getGuideForPoorQuality() {
        return "Cover the whole sensor with your finger.";
    }
}
