/* Stand-in for Google's Mobile Ads SDK, which is not served here: only what HomeFragment calls. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls back at once; the real SDK calls back later.
        listener.onInitializationComplete(new InitializationStatus());
    }
}
