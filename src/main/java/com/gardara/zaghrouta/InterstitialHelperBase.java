/*
 * Declares what an ad provider must answer. AdManager calls isEnabled and load at start-up, and
 * isAdAvailable each time it decides whether to show the ad layout. getProviderName returns "none"
 * unless a subclass overrides it.
 */
package com.gardara.zaghrouta;

import android.app.Activity;

/**
 * The hooks through which {@link AdManager} asks an ad provider for interstitials.
 */
public abstract class InterstitialHelperBase {

    /** True when an interstitial should be shown over {@code activity} now. */
    protected abstract boolean shouldShow(Activity activity);

    /** The provider's priority, or {@link ResultCodes#NOT_AVAILABLE}. */
    protected abstract int getPriority();

    /** True when a loaded interstitial is ready to show. */
    protected abstract boolean isReady();

    /** Starts loading an interstitial. */
    protected abstract void load();

    /** True when an ad can be shown in {@code activity}. */
    protected abstract boolean isAdAvailable(Activity activity);

    /** True when this provider is switched on. */
    protected abstract boolean isEnabled();

    /** The provider's name. */
    public String getProviderName() {
        return "none";
    }
}
