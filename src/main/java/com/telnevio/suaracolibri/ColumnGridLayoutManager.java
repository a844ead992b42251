package com.telnevio.suaracolibri;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid manager that picks the span count from the RecyclerView's width once that width is known.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * Held weakly, so the manager does not keep a detached RecyclerView alive. It is empty before
	 * attach and after detach.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
	protected int columnCount;

	/**
	 * Precondition: preferredSpanCount > 0, since it is used as a divisor. The span count found is
	 * never less than the preferred one.
	 */
	protected final int computeSpanCount(final int preferredSpanCount) {
		final RecyclerView recyclerView = recyclerRef.get();
		if (recyclerView == null) {
			return preferredSpanCount;
		}

		int width = recyclerView.getWidth();
		if (width == 0) {
			// If the list's width is 0, then the view hasn't been laid out yet, so just use the
			// preferred the number of columns for now and wait until we have a proper width value
			final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			return preferredSpanCount;
		} else {
			final Context context = recyclerView.getContext();
			if (ScreenUtils.isTablet(context)) {
				// Pick the span count (trying up to 9 values) whose cell width comes closest to
				// the screen width divided by the preferred span count
				final int desiredCellWidth = ScreenUtils.getScreenWidth(context)
						/ preferredSpanCount;
				int bestDiff = Integer.MAX_VALUE;
				int bestSpanCount = preferredSpanCount;
				int lastDiff = Integer.MAX_VALUE;
				for (int spanCount = preferredSpanCount, n = 9; n > 0; spanCount++, n--) {
					// Example: width 1600, screen 1200, preferred 3 gives a desired cell width of
					// 400. Span 3 differs by 133, span 4 by 0, span 5 by 80, where the search
					// stops and returns 4.
					int diff = Math.abs(width / spanCount - desiredCellWidth);
					if (diff < bestDiff) {
						bestDiff = diff;
						bestSpanCount = spanCount;
					} else if (diff > lastDiff) {
						break;
					}
					lastDiff = diff;
				}
				return bestSpanCount;
			} else {
				return preferredSpanCount;
			}
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerRef = new WeakReference<>(view);
		setSpanCount(computeSpanCount(columnCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerRef = new WeakReference<>(null);
	}

	public ColumnGridLayoutManager(Context context, int columnCount) {
		super(context, columnCount);
		// Kept as given, so every recomputation starts from the preferred count.
		this.columnCount = columnCount;
	}
	/**
	 * Removes itself on the first layout, so each registration updates the span count once. Before
	 * API 16 the removal method has the older name.
	 */
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			View view = this.recyclerView;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(columnCount));
		}
	}

}
