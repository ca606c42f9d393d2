/*
 * Stand-in for the MoPub ad banner: an ad service is not rebuilt. It is a plain solid banner that
 * loads nothing.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class MoPubView extends View {
    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(70, 110, 160));
    }

    /** No ad is fetched, so the ad unit is not kept. */
    public void setAdUnitId(String adUnitId) {
    }

    /** Shows the banner; no ad is fetched. */
    public void loadAd() {
        setVisibility(View.VISIBLE);
    }

    public void destroy() {
        setVisibility(View.GONE);
    }
}
