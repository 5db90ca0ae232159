// Stand-in for Fabric's crash reporting kit com.crashlytics.android.Crashlytics: no crash
// reporting service is served here.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
