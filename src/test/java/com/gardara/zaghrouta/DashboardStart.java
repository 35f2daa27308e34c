/*
 * Opens Main through its full setup, idles the main looper, then prints the title, whether the
 * action bar shows, activityIndex, each grid entry's text, each options-menu title and whether the
 * ad area is visible. It asserts nothing, so it fails only if one of these lookups throws.
 */
package com.gardara.zaghrouta;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: opens the launcher in Robolectric and prints what the screen holds.
 * Run with: mvn -q test -Dtest=DashboardStart
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardStart
{
	@Test
	public void start()
	{
		Main activity = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("title: " + activity.getTitle());
		System.out.println("action bar shown: " + activity.getSupportActionBar().isShowing());
		System.out.println("activityIndex: " + activity.activityIndex);
		RecyclerView grid = (RecyclerView)activity.findViewById(R.id.recyclerView);
		for (int i = 0; i < grid.getChildCount(); i++)
		{
			// Each grid child is cast to TextView to read its text.
			System.out.println("grid entry: " + ((TextView)grid.getChildAt(i)).getText());
		}
		Menu menu = shadowOf(activity).getOptionsMenu();
		// The menu is null when the activity created no options menu, and the loop then prints
		// nothing.
		for (int i = 0; menu != null && i < menu.size(); i++)
		{
			System.out.println("menu item: " + menu.getItem(i).getTitle());
		}
		// Only VISIBLE counts as shown; INVISIBLE and GONE both print false.
		boolean adShown = activity.findViewById(R.id.contentAdLayout).getVisibility() == View.VISIBLE;
		System.out.println("ad area shown: " + adShown);
	}
}
