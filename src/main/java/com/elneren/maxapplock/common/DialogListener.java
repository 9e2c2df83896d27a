/*
 * Callbacks for the home-key and recent-apps presses that HomeKeyWatcher reports.
 */
package com.elneren.maxapplock.common;

public interface DialogListener {
    public void onHomeKey();
    public void onRecentApps();
}
