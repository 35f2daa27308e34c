/*
 * A DashboardActivity that shows ads and keeps its action bar.
 */
package com.gardara.zaghrouta;

/**
 * The launcher: the dashboard with ads and the action bar shown.
 */
public class Main extends DashboardActivity
{
	@Override
	protected boolean showsAds()
	{
		return true;
	}

	@Override
	protected boolean hidesActionBar()
	{
		return false;
	}
}
