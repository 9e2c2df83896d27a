/*
 * Walks the launched screen's view tree depth first, then the latest dialog's if one is still
 * showing. It asserts nothing, so it fails only when the launch or the walk throws.
 */
package com.elneren.maxapplock;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on its host: boots the application and the activity that the launcher intent
 * resolves to, then prints the texts that the screen and any dialog show.
 */
public class Start extends AppLockTestSupport {

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        // Null when no dialog was made; a dismissed dialog is skipped through isShowing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    /**
     * A view that is not shown ends the walk of its subtree, since isShown is false under any
     * hidden parent; buttons and edit fields print too, being TextViews.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
