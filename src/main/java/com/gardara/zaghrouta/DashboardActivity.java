/*
 * Serves as the abstract base for dashboard screens. Subclasses choose through hidesActionBar and
 * showsAds. onCreate hides the action bar when asked. Otherwise it resolves activityIndex once by
 * matching this class against getActivityNames. It then loads ads into the layout when showsAds is
 * true, and calls AdManager.initialize either way. The options menu gets a share item that is
 * always shown. Other selections go to NavigationMenuHandler first.
 */
package com.gardara.zaghrouta;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity
{
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When the action bar is hidden, no index lookup happens, so activityIndex stays -1.
		if (hidesActionBar())
		{
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
			{
				actionBar.hide();
			}
		}
		else if (activityIndex == -1)
		{
			// Matches this class name against each entry prefixed with the package. For example,
			// package "com.gardara.zaghrouta" and entry "Main" give
			// "com.gardara.zaghrouta.Main". The index stays -1 if nothing matches.
			int index = -1;
			String[] activityClasses = getActivityNames();
			String mainActivityClass = getClass().getName();
			String packagePrefix = getPackageName() + ".";
			int count = activityClasses.length;
			for (int i = 0; i < count; i ++)
			{
				String candidate = packagePrefix + activityClasses[i];
				if (mainActivityClass.equals(candidate))
				{
					index = i;
					break;
				}
			}
			activityIndex = index;
		}
		if (showsAds())
		{
			// When showsAds is true, the layout must contain contentAdLayout as a LinearLayout, or
			// this assignment throws ClassCastException.
			LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
			AdManager.loadInto(this, contentAdLayout);
		}
		// Runs on every onCreate, after loadInto when ads are shown.
		AdManager.initialize();
	}
	
	protected abstract boolean showsAds();

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		if (inflater != null)
		{
			inflater.inflate(R.menu.dashboard_options_menu, menu);
		}
		// Added after the inflated menu, so the share item comes after the items from the
		// resource.
		MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
		if (item != null)
		{
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(R.drawable.ic_share_black_24dp);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (headerImage != null)
		{
			headerImage.setImageDrawable(null);
			headerImage.setBackgroundDrawable(null);
			headerImage = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.share)
		{
			startActivity(ShareIntents.createShareIntent(this));
			return true;
		}
		else
		{
			// The || stops early, so super sees only items that NavigationMenuHandler did not
			// handle.
			return NavigationMenuHandler.handleItemSelected(this, item)
				|| super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	protected abstract boolean hidesActionBar();

	private ImageView headerImage;

	/**
	 * -1 means not yet resolved or no match. Because the lookup only runs while it is -1, it runs
	 * at most once per instance.
	 */
	int activityIndex = -1;
}
