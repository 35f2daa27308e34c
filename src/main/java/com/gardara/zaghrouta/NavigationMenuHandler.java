/*
 * Lets an activity's options-menu handler delegate the home item: that item finishes the activity
 * and returns true, and any other item returns false.
 */
package com.gardara.zaghrouta;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handles the navigation items of the options menu.
 */
public final class NavigationMenuHandler
{
	/**
	 * The home (up) item finishes the activity; other items are left to the caller.
	 */
	public static boolean handleItemSelected(Activity activity, MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			activity.finish();
			return true;
		}
		return false;
	}
}
