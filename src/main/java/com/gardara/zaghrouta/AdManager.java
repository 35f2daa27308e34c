/*
 * Keeps one shared array of interstitial helpers. initialize() builds and loads the helpers once,
 * and loadInto() later asks every helper whether an ad is available to decide whether the ad
 * layout is shown. Until initialize() has run, loadInto() always hides the layout.
 */
package com.gardara.zaghrouta;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Holds the interstitial helpers and shows the ad area when one of them has an ad.
 */
public final class AdManager {

    /** The helpers, created by {@link #initialize()}. */
    private static InterstitialHelperBase[] helpers;

    /** Creates the helpers once and loads each enabled one. */
    public static void initialize() {
        // A second call returns here, so the helpers are built and loaded only once.
        if( helpers != null )
            return;
        helpers = new InterstitialHelperBase[] { new AppBrainInterstitialHelper(), new NoOpInterstitialHelper() };
        for( InterstitialHelperBase helper : helpers ) {
            if( helper.isEnabled() )
                helper.load();
        }
    }

    /** Shows {@code layout} only when a helper has an ad for {@code activity}, else hides it. */
    public static void loadInto(Activity activity, LinearLayout layout) {
        boolean available = false;
        if( helpers != null ) {
            // The non-short-circuit |= asks every helper, even after one has answered true.
            for( InterstitialHelperBase helper : helpers )
                available |= helper.isAdAvailable(activity);
        }
        layout.setVisibility(available ? View.VISIBLE : View.GONE);
    }
}
