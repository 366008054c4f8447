// Stand-in for the AdMob SDK, which is not served here; written for this project.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
