// Stand-in for the Crashlytics crash-reporting kit (not served here): a kit that Fabric.with takes.
package com.crashlytics.android;

public class Crashlytics {
}
