/*
 * Reads screen facts from a context's resources, for layout choices that differ between tablets
 * and phones.
 */
package com.gardara.zaghrouta;

import android.content.Context;

/**
 * Screen size queries.
 */
public final class ScreenUtils
{
	/**
	 * True when the smallest screen width is at least 600dp.
	 */
	public static boolean isTablet(Context context)
	{
		// smallestScreenWidthDp is the smaller of the two screen sides, so rotating the device
		// never changes the answer.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * The display width in pixels.
	 */
	public static int getScreenWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
