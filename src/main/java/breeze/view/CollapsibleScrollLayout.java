/*
 * Implements a vertical layout whose first child is a header that scrolls off the top as the user
 * drags up, before the content below starts scrolling. onMeasure makes the layout taller by the
 * collapsible range, and the scrollTo/scrollBy overrides clamp the offset between minScroll and
 * maxScroll and report it to an OnScrollListener. dispatchTouchEvent watches every touch to decide
 * between a vertical drag, which moves this layout, and a horizontal swipe on a ViewPager or
 * PageView under the finger, which is left to that child; it still forwards each event to the
 * children. On release a Scroller fling is started and computeScroll drives it, handing the
 * leftover velocity to the view from the ContentProvider once the header is gone.
 */
package breeze.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import breeze.util.ViewEffects;

import java.util.List;

public class CollapsibleScrollLayout extends LinearLayout {
	
	public interface OnScrollListener {
		public void onScroll(int scrollY, int maxScroll);
	}
	
	/**
	 * Supplies the scrolling content view; it is queried on each check, so it may return different
	 * views over time.
	 */
	public interface ContentProvider {
		public View getContent();
	}
	
	private Scroller scroller;
	private VelocityTracker velocityTracker;

	private ViewPager scrollableChild;
	private PageView pageView;
	
	private View headerView;
	
	private float lastY, downX, downY;
	/**
	 * scrollOffset mirrors the last clamped value passed to scrollTo; maxScroll is the header
	 * height minus visibleHeight, computed in onMeasure.
	 */
	private int scrollOffset, headerHeight, visibleHeight, maxScroll, minScroll, lastScrollY;
	private int touchSlop, maxVelocity;
	
	private OnScrollListener scrollListener;
	private ContentProvider contentProvider;
	
	private boolean dragging, verticalDrag, ignoreTouch, touchingChild, childScrolled, headerAtTop;
	/**
	 * flingState is 1 for a fling with the finger moving up (collapsing) and 2 for one moving down
	 * (expanding), set on ACTION_UP.
	 */
	private int savedScrollX, flingState;
	
	private boolean enabled = true;
	
	public CollapsibleScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		maxVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
	}
	
	private void recycleVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
	
	/**
	 * A null provider or null content counts as not at top. For a RecyclerView, no children or
	 * First equal to 0 with the first child's top at 0 counts as at top; any other view is at top
	 * when its scrollY is 0 or less.
	 */
	private boolean isContentAtTop() {
		View content = contentProvider == null ? null : contentProvider.getContent();
		boolean atTop = false;
		
		if (content != null) {
			if (content instanceof RecyclerView) {
				RecyclerView list = (RecyclerView)content;
				View view = list.getChildAt(0);
				
				if (view == null || (list.First == 0 && view.getTop() == 0)) {
					atTop = true; 
				}
			} else {
				if (content.getScrollY() <= 0) {
					atTop = true;
				}
			}
		}
		
		return atTop;
	}
	
	/**
	 * Only these three content types receive the fling; any other content ignores it.
	 */
	public void flingContent(int velocity) {
		View content = contentProvider == null ? null : contentProvider.getContent();
		
		if (content instanceof ScrollView) {
			((ScrollView)content).fling(velocity);
		} else if (content instanceof RecyclerView) {
			((RecyclerView)content).fling(0, velocity);
		} else if (content instanceof WebView) {
			((WebView)content).flingScroll(0, velocity);
		}
	}
	
	/**
	 * Fully expanded to minScroll, and if the finger is on a pager, the content must also be at
	 * its top.
	 */
	public boolean isCollapsed() {
		return scrollOffset == minScroll && (!touchingChild || isContentAtTop());
	}
	
	
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int currentY = scroller.getCurrY();
			
			// In state 1 the scroller's absolute Y is applied until the offset is clamped at
			// maxScroll.
			if (flingState == 1) {
				// Header fully scrolled away: hand the remaining velocity to the content
				if (scrollOffset == maxScroll) {
					flingContent((int) scroller.getCurrVelocity());
					scroller.abortAnimation();
					return;
				} else {
					scrollTo(0, currentY);
					invalidate();
				}
			} else {
			
				// Expanding flings only move the layout while the content has nothing left to
				// scroll or the touch began on the header. The step is the scroller's change since
				// the last frame added to the current scroll, so a fling starting at 200 with
				// currY going from 200 to 170 moves the layout up by 30.
				if (isContentAtTop() || headerAtTop) {
					scrollTo(0, currentY - lastScrollY + getScrollY());
					
					if (scrollOffset <= minScroll) {
						scroller.abortAnimation();
						return;
					}
				}
			
				invalidate();
				
			}
			
			lastScrollY = currentY;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// When disabled, no event is tracked or forwarded to the children, yet every event is
		// still reported as consumed.
		if (enabled) {		
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			}
			
			velocityTracker.addMovement(event);
			
			float x = event.getX();
			float y = event.getY();
	
			float dx = Math.abs(x - downX);					
			float dy = Math.abs(y - downY);					
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				scrollableChild = null;
				pageView = null;
				
				savedScrollX = 0;
				
				ignoreTouch = false;
				verticalDrag = false;
				touchingChild = false;
				childScrolled = false;
				dragging = false;
				
				downX = x;
				downY = y;
				lastY = 0;
				
				headerAtTop = false;
				
				// Compares the touch point in scrolled coordinates with the header height: with
				// scrollY 100, y 50 and a 200px header, 150 is within it, so the touch counts as
				// on the header.
				if ((getScrollY() + y) <= headerHeight) {
					headerAtTop = true;
				}
	
				// Find a horizontally scrollable child under the touch point
				{
					List<View> touchedChilds = ViewEffects.collectViews(this);
					
					for (View touched : touchedChilds) {
						if (touched instanceof ViewPager || touched instanceof PageView) {
							int [] loc = new int [2];
							touched.getLocationInWindow(loc);
							
							final float yInBounds = event.getRawY();
							
							// Only the vertical extent is checked, so a pager in the row under the
							// finger is taken even if the touch is beside it.
							if (yInBounds >= loc[1] && yInBounds <= loc[1] + touched.getHeight()) {
								if (touched instanceof ViewPager) {
									scrollableChild = (ViewPager)touched;
									// The starting horizontal scroll is saved so a later move can
									// tell whether the pager actually scrolled.
									savedScrollX = scrollableChild.getScrollX();
									
								} else {
									pageView = (PageView)touched;
									savedScrollX = pageView.getScrollX();
								}
								
								touchingChild = true;
								break;
							}	
						}
					}	
				}
				
				scroller.abortAnimation();
				break;
			case MotionEvent.ACTION_UP:
				if (verticalDrag) {
					// Velocity in pixels per second, capped at the system's maximum fling
					// velocity.
					velocityTracker.computeCurrentVelocity(1000, maxVelocity);
					float velocityY = velocityTracker.getYVelocity();
					
					flingState = (velocityY > 0) ? 2 : 1;
					// The scroller gets effectively unbounded limits; the real bounds come from
					// the clamping in scrollTo.
					scroller.fling(0, getScrollY(), 0, -(int)velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);

					lastScrollY = getScrollY();
					invalidate();
					
					// Cancel the touch on the content's views so the drag doesn't become a click
					if (dx > touchSlop || dy > touchSlop) {
						// Skipped when the header is fully collapsed and the touch began below it,
						// since then the content handled the drag itself.
						if (headerAtTop || scrollOffset != maxScroll) {
							if (contentProvider != null && contentProvider.getContent() != null) {
								List<View> canceledChilds = ViewEffects.collectViews(contentProvider.getContent());
								event.setAction(MotionEvent.ACTION_CANCEL);
								for (View canceled : canceledChilds) {
									// Scrolling containers are left out so their own fling on
									// ACTION_UP still happens.
									if (!(canceled instanceof android.support.v7.widget.RecyclerView)&&!(canceled instanceof android.widget.ScrollView) ) {
										canceled.dispatchTouchEvent(event);
									}
								}
								// The action is restored so the parent's dispatch below still sees
								// an ACTION_UP.
								event.setAction(MotionEvent.ACTION_UP);
							}	
						}
					}
				}
				// falls through
				
			case MotionEvent.ACTION_CANCEL:
				// Reached by both ACTION_UP and ACTION_CANCEL, so the tracker is released at the
				// end of every gesture.
				recycleVelocityTracker();
				touchingChild = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!ignoreTouch) {
					// lastY is 0 after a down or pointer change, so the first move sets the
					// baseline instead of jumping.
					if (lastY == 0) {
						lastY = y;
					}
					
					// Positive when the finger moves up, which scrolls the layout up and collapses
					// the header.
					float dragY = lastY - y;
					lastY = y;
					
					// A horizontal swipe over a pager is left to it; once the pager has really
					// moved, childScrolled blocks a vertical drag for the rest of the gesture.
					if (!dragging && dx > touchSlop && dx > dy && touchingChild) {
						verticalDrag = false;
						childScrolled = (scrollableChild != null && scrollableChild.getScrollX() != savedScrollX)
								|| (pageView != null && pageView.getScrollX() != savedScrollX);
					} else  if (!childScrolled && dy > touchSlop) {
						if ((!touchingChild || dy > dx)) {
							verticalDrag = true;
						}
					}
					
					// The layout only moves while the header is not fully collapsed, the touch
					// began on the header, or the content is at its top.
					if (verticalDrag && (scrollOffset != maxScroll || headerAtTop || isContentAtTop())) {
						
						boolean go = true;
						
						// Dragging down over content that can still scroll up does not expand the
						// header; the content scrolls first.
						if (!headerAtTop && !isContentAtTop()) {
							if (dragY < 0) {
								go = false;
							}
						}
						
						if (go) {
							scrollBy(0, (int) (dragY + 0.5));
							invalidate();
						}
						
						// Sets the disallow-intercept flag on the pager and its parents so none of
						// them takes over the gesture as a swipe.
						if (scrollableChild != null) {
							scrollableChild.requestDisallowInterceptTouchEvent(true);
						}
						
						if (pageView != null) {
							pageView.requestDisallowInterceptTouchEvent(true);
						}
						
						dragging = true;
					}
						
				}
	
				break;
				
			// Changing finger count resets the baseline so the next move does not jump by the
			// distance between fingers.
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				lastY = 0;
				break;
			}
			
			// Children always receive the event as well, so both the layout and the content can
			// react to the same gesture.
			super.dispatchTouchEvent(event);
		}
		return true;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		if (headerView != null && !headerView.isClickable()) {
			headerView.setClickable(true);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (getChildCount() == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		headerView = getChildAt(0);
		// The header is measured alone first so its height is known before the extended height
		// spec is built.
		measureChildWithMargins(headerView, widthMeasureSpec, 0, 0, 0);

		headerHeight = headerView.getMeasuredHeight();
		maxScroll = headerHeight - visibleHeight;
		
		// Extend the height so the header can be scrolled out of view
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(
				MeasureSpec.getSize(heightMeasureSpec) + maxScroll, MeasureSpec.EXACTLY);
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}
	
	@Override
	public void scrollBy(int x, int y) {
		final int currentY = getScrollY();
		int newScrollY = currentY + y;
		// Clamping the target here keeps the delta passed on within range; the parent's scrollBy
		// then goes through the scrollTo override below.
		if (newScrollY >= maxScroll) {
			newScrollY = maxScroll;
		} else if (newScrollY <= minScroll) {
			newScrollY = minScroll;
		}
		
		super.scrollBy(x, newScrollY - currentY);
	}
	
	@Override
	public void scrollTo(int x, int y) {
		if (y >= maxScroll) {
			y = maxScroll;
		} else if (y <= minScroll) {
			y = minScroll;
		}
		
		// Every scroll, including flings, updates scrollOffset and notifies the listener with the
		// clamped value.
		scrollOffset = y;
		
		if (scrollListener != null) {
			scrollListener.onScroll(y, maxScroll);
		}
		
		super.scrollTo(x, y);
	}
	


}
