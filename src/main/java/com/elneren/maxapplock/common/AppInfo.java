/*
 * Plain holder for one lock-table row: its title, package name, Base64 PNG icon and lock flag.
 */
package com.elneren.maxapplock.common;

public class AppInfo {

    private String title;
    private String packageName;
    private String icon;
    /**
     * This field is public as well as behind isLocked and setLocked, and AppLockAdapter reads it
     * directly.
     */
    public boolean locked;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setLocked(boolean lock) {
        locked = lock;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isLocked() {
        return locked;
    }
}
