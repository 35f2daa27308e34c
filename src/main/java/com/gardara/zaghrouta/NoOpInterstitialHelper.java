/*
 * Supplies an interstitial helper that does nothing: it is disabled, never has an ad ready or
 * available, and reports NOT_AVAILABLE as its priority.
 */
package com.gardara.zaghrouta;

import android.app.Activity;

public final class NoOpInterstitialHelper extends
        InterstitialHelperBase {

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
}
