/*
 * Builds the chooser that shares the app's name and its store page as plain text.
 */
package com.gardara.zaghrouta;

import android.content.Context;
import android.content.Intent;

/**
 * Intents that share the app.
 */
public final class ShareIntents
{
	/**
	 * A chooser for sending the app's name and its store link as plain text.
	 */
	public static Intent createShareIntent(Context context)
	{
		String appName = context.getString(R.string.app_name);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, appName);
		// The link ends with the running package's name, so for com.gardara.zaghrouta the text
		// ends with details?id=com.gardara.zaghrouta.
		intent.putExtra(Intent.EXTRA_TEXT, appName + " https://play.google.com/store/apps/details?id=" + context.getPackageName());
		return Intent.createChooser(intent, context.getString(R.string.options_menu_share));
	}
}
