/*
 * Adjusts the column count of a GridLayoutManager on tablets. Starting from the requested count,
 * it picks the count whose column width comes closest to screen width divided by the requested
 * count. Other devices keep the requested count. The count is recomputed when the view is
 * attached. If the view has no width yet, the work is put off to a one-shot global layout
 * listener. The setSpanCount override keeps the spanCount field equal to the applied count, and
 * each recompute starts from that field.
 */
package com.gardara.zaghrouta;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
	}
	
	/**
	 * Example: requested 2, RecyclerView width 1500, screen width 1000 gives a desired width of
	 * 500. Two columns give 750 (off by 250). Three give 500 (off by 0). Four give 375 (off by
	 * 125), which is worse than before, so the loop stops and returns 3.
	 */
	protected final int computeSpanCount(int spanCount)
	{
		RecyclerView recyclerView = recyclerViewRef.get();
		// While detached, the input is returned unchanged.
		if (recyclerView == null)
		{
			return spanCount;
		}
		
		// The width is 0 before the first layout. The listener recomputes once layout has run, and
		// the requested count stays in use until then.
		if (recyclerView.getWidth() == 0)
		{
			ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
			SpanCountListener spanCountListener = new SpanCountListener(recyclerView);
			viewTreeObserver.addOnGlobalLayoutListener(spanCountListener);
			return spanCount;
		}
		
		Context context = recyclerView.getContext();
		
		if (ScreenUtils.isTablet(context))
		{
			// Try up to 9 extra columns and keep the count whose column width is closest
			// to the screen width divided by the requested span count.
			int bestSpanCount = spanCount;
			int recyclerWidth = recyclerView.getWidth();
			int screenWidth = ScreenUtils.getScreenWidth(context);
			int desiredWidth = screenWidth / spanCount;
			int bestDifference = Integer.MAX_VALUE;
			int previousDifference = Integer.MAX_VALUE;
	
			for (int i = 0; i < 9; i++)
			{
				int newSpanCount = spanCount + i;
				int itemWidth = recyclerWidth / newSpanCount;
				int difference = Math.abs(itemWidth - desiredWidth);
				if (difference < bestDifference)
				{
					bestSpanCount = newSpanCount;
					bestDifference = difference;
				}
				else if (difference > previousDifference)
				{
					break;
				}
				previousDifference = difference;
			}
			return bestSpanCount;
		}
		else
		{
			return spanCount;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<>(view);
		// Uses the stored count as the starting point, because a RecyclerView is now available to
		// measure.
		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		// Cleared so that computeSpanCount stops using this view once it leaves the window.
		recyclerViewRef = new WeakReference<>(null);
	}

	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	protected int spanCount;
	
	protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		public SpanCountListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		private RecyclerView recyclerView;

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout()
		{
			// Removes itself first so it runs only once. APIs below Jelly Bean only have the older
			// method name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			} 
			// Applies the count to whatever layout manager the view holds at this moment, cast to
			// GridLayoutManager.
			GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
			int updatedSpanCount = computeSpanCount(spanCount);
			layoutManager.setSpanCount(updatedSpanCount);
		}
	}
	
	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
}
