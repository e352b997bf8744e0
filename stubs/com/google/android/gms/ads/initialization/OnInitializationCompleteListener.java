/* Stand-in for Google's Mobile Ads SDK, which is not served here: only what HomeFragment calls. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
