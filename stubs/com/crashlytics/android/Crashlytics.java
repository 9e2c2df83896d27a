// Stand-in for Crashlytics, the crash-report SDK's kit (a crash-report service is not rebuilt
// here): it holds nothing.
package com.crashlytics.android;

public class Crashlytics {
}
