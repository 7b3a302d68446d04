/*
 * Extends the support RecyclerView with a built-in adapter that gets its data count and row views
 * from two callbacks, and adds an optional header row before the data and an optional footer row
 * after it. Each row is a FrameLayout holding a RelativeLayout. The renderer fills that
 * RelativeLayout, and header and footer views are moved into it. The adapter's getItemCount caches
 * the total row count in ItemCount, which binding, the grid span lookup and isLastPosition then
 * read. The setLayoutManager methods set one of three layout manager fields, and that field
 * decides how scroll callbacks compute the visible range. Touch input can be switched off, or a
 * running gesture can be cancelled.
 */
package breeze.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import breeze.util.ViewEffects;

public class RecyclerView extends android.support.v7.widget.RecyclerView {

	/**
	 * Only one of these three is non-null at a time: each setLayoutManager variant clears the
	 * other two, and onScrolled reads visible positions from whichever one is set.
	 */
	private LinearLayoutManager LinearLayoutManager;
	private GridLayoutManager GridLayoutManager;
	private StaggeredGridLayoutManager StaggeredGridLayoutManager;

	private View v_header;
	/**
	 * Pixels of top padding given to the first row and of bottom padding given to the last row,
	 * applied during binding.
	 */
	private int HeaderOffset = 0;
	private View v_footer;
	private int FooterOffset = 0;

	private ScrollListener OnScrollListener;
	private int ScrollState = SCROLL_STATE_IDLE;

	private ItemCountProvider GetItemCount;
	private ItemViewRenderer GetView;

	/**
	 * Total row count including header and footer, refreshed on each adapter getItemCount call;
	 * e.g. 5 data items with both header and footer gives 7.
	 */
	private int ItemCount = 0;
	/**
	 * Set by cancel() and cleared when the swallowed gesture ends with an up or cancel event.
	 */
	private boolean Cancel = false;
	private boolean Touch = true;

	/**
	 * Visible range and total row count from the last onScrolled, in adapter positions that count
	 * the header row.
	 */
	public int First = 0;
	public int Last = 0;
	public int Count = 0;

	public RecyclerView(Context context) {
		super(context);
		init();
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOverScrollMode(OVER_SCROLL_NEVER);
		setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
	}

	// ---------------------------------------------------------------- adapter

	private class ItemAdapter extends Adapter<ViewHolder> {

		@Override
		public int getItemCount() {
			if (GetItemCount != null) {
				ItemCount = GetItemCount.getItemCount() + (isAddHeader() ? 1 : 0) + (isAddFooter() ? 1 : 0);
				return ItemCount;
			}
			// With no count provider the list shows nothing, not even the header or footer.
			return 0;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}

		public ItemHolder createHolder(ViewGroup parent, @SuppressWarnings("unused") int viewType) {
			// Every row uses the same holder type, so header, footer and data rows reuse each
			// other's holders; the tag checks in binding undo header state when a holder returns
			// for a data row.
			return new ItemHolder(new FrameLayout(parent.getContext()));
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			if (GetView == null || GetItemCount == null) {
				return;
			}
			ItemHolder h = (ItemHolder) holder;
			// the first item carries the header offset, the last one the footer offset
			if (ItemCount == 1) {
				h.container.setPadding(0, HeaderOffset, 0, FooterOffset);
			} else {
				if (position == 0) {
					h.container.setPadding(0, HeaderOffset, 0, 0);
				} else if (position == ItemCount - 1) {
					h.container.setPadding(0, 0, 0, FooterOffset);
				} else if (h.container.getPaddingTop() != 0 || h.container.getPaddingBottom() != 0) {
					h.container.setPadding(0, 0, 0, 0);
				}
			}
			// Example: with a header, 5 items and a footer, ItemCount is 7, so position 0 shows
			// the header and position 6 the footer.
			if ((isAddHeader() && position == 0) || (isAddFooter() && position == ItemCount - 1)) {
				View v = position == 0 ? v_header : v_footer;
				// With no header and no data, the footer is the only row, at position 0, so
				// position 0 falls back to the footer view.
				if (v == null) {
					v = v_footer;
				}
				// a non-null tag marks the holder as showing a header or footer
				h.container.setTag(0);
				h.content.setTag(null);
				// Binding the same header or footer to the holder already showing it does nothing
				// more.
				if (h.content.getChildCount() == 1 && v == h.content.getChildAt(0)) {
					return;
				}
				if (h.content.getChildCount() != 0) {
					h.content.removeAllViews();
				}
				// In a staggered grid the header or footer spans every column.
				if (getLayoutManager() instanceof StaggeredGridLayoutManager) {
					((StaggeredGridLayoutManager.LayoutParams) h.container.getLayoutParams()).setFullSpan(true);
				}
				// A view can have only one parent, so the header or footer is detached from any
				// holder that showed it before.
				ViewParent parent = v.getParent();
				if (parent != null) {
					((ViewGroup) parent).removeView(v);
				}
				h.content.addView(v);
			} else {
				// A holder that last showed a header or footer drops that view and its full-span
				// flag before the renderer fills it.
				if (h.container.getTag() != null) {
					h.container.setTag(null);
					h.content.setTag(null);
					if (h.content.getChildCount() != 0) {
						h.content.removeAllViews();
					}
					if (getLayoutManager() instanceof StaggeredGridLayoutManager) {
						((StaggeredGridLayoutManager.LayoutParams) h.container.getLayoutParams()).setFullSpan(false);
					}
				}
				// The renderer gets the data index, shifted down by one when a header takes
				// position 0; e.g. position 3 with a header is index 2.
				GetView.getView(getContext(), h.content, position - (isAddHeader() ? 1 : 0));
			}
		}

		class ItemHolder extends ViewHolder {

			FrameLayout container;
			RelativeLayout content;

			/**
			 * The layout params type follows the layout manager present when the holder is
			 * created, so a layout manager should be set before the adapter creates holders; the
			 * staggered full-span casts in binding rely on this.
			 */
			ItemHolder(View itemView) {
				super(itemView);
				this.container = (FrameLayout) itemView;
				if (getLayoutManager() instanceof LinearLayoutManager) {
					this.container.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				} else if (getLayoutManager() instanceof GridLayoutManager) {
					this.container.setLayoutParams(new GridLayoutManager.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				} else if (getLayoutManager() instanceof StaggeredGridLayoutManager) {
					this.container.setLayoutParams(new StaggeredGridLayoutManager.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				}
				this.container.addView(content = new RelativeLayout(itemView.getContext()));
				ViewEffects.setSize(this.content, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}
		}
	}

	// ---------------------------------------------------------------- touch

	public RecyclerView cancel() {
		// The synthetic cancel is sent before the flag is set, so it still reaches the superclass
		// and ends its current touch handling.
		dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		Cancel = true;
		return this;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// after cancel() the rest of the gesture is swallowed until it ends
		if (Cancel) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					Cancel = false;
					// The ending event is reported as not handled, and later gestures pass through
					// normally.
					return false;
				}
				default:
			}
			return true;
		}
		// With touch mode off every event is consumed without reaching the list, so it neither
		// scrolls nor passes touches to rows.
		if (Touch) {
			return super.dispatchTouchEvent(ev);
		}
		return true;
	}

	// ---------------------------------------------------------------- method

	public boolean isAddFooter() {
		return v_footer != null;
	}

	public boolean isAddHeader() {
		return v_header != null;
	}

	public int getItemCount() {
		// Counts data items only, without header or footer rows.
		return GetItemCount != null ? GetItemCount.getItemCount() : 0;
	}

	public RecyclerView addFooter(View view) {
		// Adding the footer already set does nothing; a different one first removes the old footer
		// row and notifies its removal.
		if (view != v_footer) {
			if (v_footer != null) {
				removeFooter();
			}
			v_footer = view;
			if (view != null) {
				// Detaches the view from any previous parent so binding can add it to a row.
				ViewParent parent = view.getParent();
				if (parent != null) {
					((ViewGroup) parent).removeView(view);
				}
			}
			// The footer goes after the data items and the header. Example: 5 items with a header
			// gives position 6. A null view only removes the footer.
			if (view != null) notifyItemInserted((GetItemCount == null ? 0 : GetItemCount.getItemCount()) + (isAddHeader() ? 1 : 0), 1);
		}
		return this;
	}

	public RecyclerView addHeader(View view) {
		// Follows the same rules as addFooter: the old header is removed and notified, and the new
		// one is detached and inserted.
		if (view != v_header) {
			if (v_header != null) {
				removeHeader();
			}
			v_header = view;
			if (view != null) {
				ViewParent parent = view.getParent();
				if (parent != null) {
					((ViewGroup) parent).removeView(view);
				}
			}
			// The header is always at position 0. A null view only removes the header.
			if (view != null) notifyItemInserted(0, 1);
		}
		return this;
	}

	public boolean isLastPosition(int position) {
		// Moves the data position past the header and footer before comparing with the cached
		// total. Example: header, footer and 5 items give ItemCount 7; position 4 becomes 6, which
		// equals 7 - 1. A total of exactly one row always counts as last.
		if (isAddHeader()) {
			position++;
		}
		if (isAddFooter()) {
			position++;
		}
		return ItemCount == 1 || position == ItemCount - 1;
	}

	public RecyclerView notifyDataSetChanged() {
		Adapter adapter = getAdapter();
		if (adapter != null) {
			// Any exception thrown while notifying is caught and dropped, and with no adapter the
			// call does nothing; the same holds for the range variants below.
			try {
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
			}
		}
		return this;
	}

	public RecyclerView notifyItemChanged(int position, int count) {
		Adapter adapter = getAdapter();
		if (adapter != null) {
			try {
				adapter.notifyItemRangeChanged(position, count);
			} catch (Exception e) {
			}
		}
		return this;
	}

	public RecyclerView notifyItemInserted(int position, int count) {
		Adapter adapter = getAdapter();
		if (adapter != null) {
			try {
				adapter.notifyItemRangeInserted(position, count);
			} catch (Exception e) {
			}
		}
		return this;
	}

	public RecyclerView notifyItemRemoved(int position, int count) {
		Adapter adapter = getAdapter();
		if (adapter != null) {
			try {
				adapter.notifyItemRangeRemoved(position, count);
			} catch (Exception e) {
			}
		}
		return this;
	}

	public RecyclerView removeFooter() {
		if (v_footer != null) {
			v_footer = null;
			// The footer row sits after the data items and the header; with no count provider,
			// position 0 is used.
			int position = 0;
			if (GetItemCount != null) {
				position = GetItemCount.getItemCount();
				if (isAddHeader()) {
					position++;
				}
			}
			notifyItemRemoved(position, 1);
		}
		return this;
	}

	public RecyclerView removeHeader() {
		if (v_header != null) {
			v_header = null;
			notifyItemRemoved(0, 1);
		}
		return this;
	}

	public RecyclerView scrollToBottom() {
		// The target is the last row of the adapter's full count, so the footer row if present;
		// the bottom flag is then passed to the scroll listener.
		super.scrollToPosition(getAdapter().getItemCount() - 1);
		onScrolled(false, true);
		return this;
	}

	@Override
	public void scrollToPosition(int position) {
		// Linear layouts align the target row with the start edge through offset 0 instead of
		// scrolling it just into view.
		if (getLayoutManager() instanceof LinearLayoutManager) {
			((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
		} else {
			super.scrollToPosition(position);
		}
	}

	public RecyclerView scrollToTop() {
		// Calls the superclass directly, skipping the offset override above, then reports a scroll
		// with the top flag set.
		super.scrollToPosition(0);
		onScrolled(true, false);
		return this;
	}

	// ---------------------------------------------------------------- set

	public RecyclerView setAdapter() {
		// Replaces any adapter with the built-in one; set the layout manager first, since holders
		// read it when created.
		setAdapter(new ItemAdapter());
		ItemAnimator animator = getItemAnimator();
		// Zero durations make inserts, removals and moves appear at once, and turning off change
		// animations keeps a changed row from cross-fading. The cast relies on the default
		// animator, which is a SimpleItemAnimator.
		animator.setAddDuration(0L);
		animator.setChangeDuration(0L);
		animator.setMoveDuration(0L);
		animator.setRemoveDuration(0L);
		((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
		return this;
	}

	public RecyclerView setFooterOffset(int px) {
		FooterOffset = px;
		return this;
	}

	public RecyclerView setGetItemCount(ItemCountProvider getItemCount) {
		GetItemCount = getItemCount;
		return this;
	}

	public RecyclerView setGetView(ItemViewRenderer getView) {
		GetView = getView;
		return this;
	}

	public RecyclerView setHeaderOffset(int px) {
		HeaderOffset = px;
		return this;
	}

	// ---------------------------- setLayoutManager ----------------------------

	public RecyclerView setLayoutManagerGrid(int spanCount) {
		return setLayoutManagerGrid(spanCount, GridLayoutManager.VERTICAL);
	}

	public RecyclerView setLayoutManagerGrid(int spanCount, int orientation) {
		LinearLayoutManager = null;
		StaggeredGridLayoutManager = null;
		// The grid gets a span lookup so that header and footer rows fill a whole row.
		GridLayoutManager = new GridLayoutManager(getContext(), spanCount, orientation, false);
		GridLayoutManager.setSpanSizeLookup(getSpanSizeLookup(spanCount));
		setLayoutManager(GridLayoutManager);
		return this;
	}

	// header and footer take the full row, every other item a single span
	private GridLayoutManager.SpanSizeLookup getSpanSizeLookup(final int spanCount) {
		return new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// Example: spanCount 3 with a header gives position 0 three spans and each data
				// row one. The cached ItemCount locates the footer.
				if ((isAddHeader() && position == 0) || (isAddFooter() && position == ItemCount - 1)) {
					return spanCount;
				}
				return 1;
			}
		};
	}

	public RecyclerView setLayoutManagerLinear() {
		return setLayoutManagerLinear(LinearLayoutManager.VERTICAL);
	}

	public RecyclerView setLayoutManagerLinear(int orientation) {
		return setLayoutManagerLinear(orientation, false, false);
	}

	public RecyclerView setLayoutManagerLinear(int orientation, boolean reverseLayout, boolean stackFromEnd) {
		GridLayoutManager = null;
		StaggeredGridLayoutManager = null;
		LinearLayoutManager = new LinearLayoutManager(getContext());
		LinearLayoutManager.setOrientation(orientation);
		LinearLayoutManager.setReverseLayout(reverseLayout);
		LinearLayoutManager.setStackFromEnd(stackFromEnd);
		setLayoutManager(LinearLayoutManager);
		return this;
	}

	public RecyclerView setLayoutManagerStaggeredGrid(int spanCount) {
		return setLayoutManagerStaggeredGrid(spanCount, StaggeredGridLayoutManager.VERTICAL);
	}

	public RecyclerView setLayoutManagerStaggeredGrid(int spanCount, int orientation) {
		LinearLayoutManager = null;
		GridLayoutManager = null;
		StaggeredGridLayoutManager = new StaggeredGridLayoutManager(spanCount, orientation);
		setLayoutManager(StaggeredGridLayoutManager);
		return this;
	}

	public RecyclerView modeTouch(boolean enabled) {
		Touch = enabled;
		return this;
	}

	public RecyclerView setOnScrollListener(ScrollListener listener) {
		OnScrollListener = listener;
		return this;
	}

	// ---------------------------- RecyclerView ----------------------------

	@Override
	public int getScrollState() {
		// Returns the state saved in onScrollStateChanged rather than the superclass's own value.
		return ScrollState;
	}

	@Override
	public void onScrollStateChanged(int state) {
		// Stored before the superclass call so getScrollState already returns the new state during
		// that call and in the listener callback.
		ScrollState = state;
		super.onScrollStateChanged(state);
		if (OnScrollListener != null) {
			OnScrollListener.onScrollStateChanged(state);
		}
	}

	@Override
	public void onScrolled(@SuppressWarnings("unused") int dx, @SuppressWarnings("unused") int dy) {
		// Scroll deltas are ignored; the visible range is recomputed from the layout manager each
		// time, with both edge flags false.
		onScrolled(false, false);
	}

	public void onScrolled(boolean top, boolean bottom) {
		if (LinearLayoutManager != null) {
			First = LinearLayoutManager.findFirstVisibleItemPosition();
			Last = LinearLayoutManager.findLastVisibleItemPosition();
			Count = LinearLayoutManager.getItemCount();
		} else if (GridLayoutManager != null) {
			First = GridLayoutManager.findFirstVisibleItemPosition();
			Last = GridLayoutManager.findLastVisibleItemPosition();
			Count = GridLayoutManager.getItemCount();
		} else if (StaggeredGridLayoutManager != null) {
			// Each array holds one position per span, -1 for a span showing no item. Example:
			// firsts {-1, 4} and lasts {-1, 9} give First 4 and Last 9.
			int[] firsts = StaggeredGridLayoutManager.findFirstVisibleItemPositions(null);
			int[] lasts = StaggeredGridLayoutManager.findLastVisibleItemPositions(null);
			First = firsts[0];
			Last = lasts[0];
			// Each span reports its own; the list's are the smallest first (of spans showing any)
			// and the largest last.
			for (int i = 1; i < lasts.length; i++) {
				if (firsts[i] >= 0 && (First < 0 || firsts[i] < First)) First = firsts[i];
				Last = Math.max(Last, lasts[i]);
			}
			Count = StaggeredGridLayoutManager.getItemCount();
		}
		if (OnScrollListener != null) {
			// Called on every computed scroll, including those from scrollToTop and
			// scrollToBottom; with no layout manager field set, the previous values are passed
			// again.
			OnScrollListener.onScroll(First, Last, Count, top, bottom);
		}
	}

	// ---------------------------------------------------------------- interface

	public interface ItemCountProvider {

		int getItemCount();
	}

	public interface ItemViewRenderer {

		/**
		 * Fills the given row container for a data index, which never counts the header.
		 */
		void getView(Context context, RelativeLayout parent, int index);
	}

	public interface ScrollListener {

		void onScroll(int first, int last, int count, boolean top, boolean bottom);

		void onScrollStateChanged(int state);
	}
}
