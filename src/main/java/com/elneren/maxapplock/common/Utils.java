/*
 * Static helpers that convert app icons to and from Base64 PNG text for storage in the lock table,
 * check the PIN length and the API level, and detect fingerprint hardware.
 */
package com.elneren.maxapplock.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;

import java.io.ByteArrayOutputStream;

public class Utils {
    public static final String STORAGE_DIR = Environment.getExternalStorageDirectory() + "/" + "MaxTotalSecurity";
    public static final String LOG_FILE = STORAGE_DIR + "/" + "Maxtotalsecuritylog.txt";

    private static String[] sdCardNames = {"MicroSD", "external_SD", "sdcard1", "ext_card", "external_sd", "ext_sd", "external", "extSdCard", "externalSdCard"};


    public static String encodeIcon(Drawable icon) {
        String iconString = null;
        try {
            // Only a BitmapDrawable can be encoded; any other Drawable fails the cast, the
            // exception is swallowed, and null is returned.
            Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 50 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, outputStream);

            // The DEFAULT flags add line breaks, and decodeIcon decodes with the same flags, which
            // accept them.
            iconString = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);

        } catch (Exception e) {
            e.getMessage();
        }
        return iconString;
    }

    public static boolean isMarshmallow(Context context) {
        // True only on API 23 itself; API 24 and later return false.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }

    public static boolean isValidPinLength(String pin) {
        // The range is 5 to 8 characters inclusive: "1234" fails, "12345" and "12345678" pass, and
        // "123456789" fails. A null pin throws.
        return pin.length() >= 5 && pin.length() <= 8;
    }

    public static Bitmap decodeIcon(String encoded) {
        Bitmap icon = null;
        try {
            // A null string throws and is caught, giving null; bytes that are not an image also
            // make decodeByteArray return null.
            byte[] encodeByte = Base64.decode(encoded, Base64.DEFAULT);
            icon = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
        return icon;
    }

    public static boolean hasFingerprintHardware(Context context) {
        boolean result = false;

        // On devices reporting this manufacturer, only the pass SDK decides. FingerprintManager is
        // not consulted there, even on API 23+.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            Spass spass = new Spass();
            try {
                spass.initialize(context);
                result = spass.isFeatureEnabled(0);
            } catch (SsdkUnsupportedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            // Reports only that a sensor exists, not that any fingerprint is enrolled.
            if (manager.isHardwareDetected()) {
                result = true;
            }
        }

        return result;
    }

}
