package com.gardara.zaghrouta;

/**
 * Result codes of the ad helpers.
 */
public final class ResultCodes {

    /** No ad can be had from this provider. */
    public static final int NOT_AVAILABLE = -1;
}
