/*
 * Stand-in for the StartApp ad SDK: an ad service is not rebuilt, so initialising it does nothing.
 */
package com.startapp.android.publish;

import android.app.Activity;

public final class StartAppSDK {
    private StartAppSDK() {
    }

    public static void init(Activity activity, String appId, boolean returnAds) {
    }
}
