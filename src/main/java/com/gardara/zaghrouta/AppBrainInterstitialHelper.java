/*
 * Supplies an interstitial helper that never offers an ad: it is disabled, never ready or
 * available, loads nothing, and reports NOT_AVAILABLE as its priority.
 */
package com.gardara.zaghrouta;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected boolean shouldShow(Activity activity) {
        return false;
    }

    @Override
    protected int getPriority() {
        return ResultCodes.NOT_AVAILABLE;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected void load() {
    }

    @Override
    protected boolean isAdAvailable(Activity activity) {
        return false;
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    public String getProviderName() {
        // Gives the helper a provider name even though every other method reports it as unusable.
        return "appbrain";
    }
}
