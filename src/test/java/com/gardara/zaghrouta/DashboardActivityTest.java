/*
 * Robolectric tests of DashboardActivity, through the Main launcher and a subclass that turns on
 * ads and hides the action bar. They check the start state (action bar, activityIndex, ad area,
 * options menu, grid), the share and home menu items, the column count that
 * ColumnGridLayoutManager picks on tablets and phones, clearing the adapter when the activity is
 * destroyed, and the interstitial helpers that never offer an ad.
 */
package com.gardara.zaghrouta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest
{
	/**
	 * With both hooks true, the dashboard is expected to hide its bar and report activityIndex -1.
	 */
	public static class HiddenBarDashboard extends DashboardActivity
	{
		@Override
		protected boolean showsAds()
		{
			return true;
		}

		@Override
		protected boolean hidesActionBar()
		{
			return true;
		}
	}

	/**
	 * setup() takes the activity through create, start, resume and visible, and the idle runs work
	 * posted during those steps.
	 */
	private static Main open()
	{
		Main activity = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void launcherOpensWithItsIndexBarGridAndNoAd()
	{
		Main activity = open();
		// The launcher sits at index 0, shows its bar, keeps the ad area GONE and has exactly one
		// options item.
		assertEquals(0, activity.activityIndex);
		assertTrue(activity.getSupportActionBar().isShowing());
		assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
		assertEquals(1, shadowOf(activity).getOptionsMenu().size());

		RecyclerView grid = (RecyclerView)activity.findViewById(R.id.recyclerView);
		// The grid has one entry, and clicking it starts Main.
		assertEquals(1, grid.getChildCount());
		grid.getChildAt(0).performClick();
		assertEquals(Main.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void hiddenBarSkipsTheIndex()
	{
		HiddenBarDashboard activity = Robolectric.buildActivity(HiddenBarDashboard.class).setup().get();
		assertFalse(activity.getSupportActionBar().isShowing());
		assertEquals(-1, activity.activityIndex);
	}

	@Test
	public void shareStartsAChooserWithTheStoreLink()
	{
		Main activity = open();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text must end with the app's package name.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.gardara.zaghrouta"));
	}

	@Test
	public void homeItemGoesToNavigationMenuHandler()
	{
		Main activity = open();
		// The home item must finish the activity.
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}

	private static int spanCountOfWideRecycler()
	{
		Main activity = open();
		// Two columns are requested; only the tablet path is expected to change that.
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
		RecyclerView recyclerView = new RecyclerView(activity);
		recyclerView.setLayoutManager(layoutManager);
		// Twice the screen's width: 4 columns are as wide as 2 on the screen.
		recyclerView.layout(0, 0, 2 * ScreenUtils.getScreenWidth(activity), 100);
		((FrameLayout)activity.findViewById(android.R.id.content)).addView(recyclerView);
		// The span count is read after layout and after the view is attached.
		return layoutManager.getSpanCount();
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletFitsColumnsToTheRecyclerWidth()
	{
		assertEquals(4, spanCountOfWideRecycler());
	}

	@Test
	public void phoneKeepsTheRequestedColumns()
	{
		assertEquals(2, spanCountOfWideRecycler());
	}

	@Test
	public void recyclerDropsItsAdapterWhenDestroyed()
	{
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		RecyclerView grid = (RecyclerView)controller.get().findViewById(R.id.recyclerView);
		// A full teardown must leave the grid without an adapter.
		controller.pause().stop().destroy();
		assertNull(grid.getAdapter());
	}

	@Test
	public void interstitialHelpersReportNoAd()
	{
		InterstitialHelperBase[] helpers = { new AppBrainInterstitialHelper(), new NoOpInterstitialHelper() };
		for (InterstitialHelperBase helper : helpers)
		{
			// Each check must be false even with a null argument, and the priority must be
			// ResultCodes.NOT_AVAILABLE, which is -1.
			assertFalse(helper.isEnabled() || helper.isReady() || helper.isAdAvailable(null) || helper.shouldShow(null));
			assertEquals(ResultCodes.NOT_AVAILABLE, helper.getPriority());
		}
		assertEquals("appbrain", helpers[0].getProviderName());
		assertEquals("none", helpers[1].getProviderName());
	}
}
