package breeze.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off, with page stepping, neighbour peeking, an optional
 * auto-play timer and a fragment adapter.
 */
public class PageView extends ViewPager {
	private static final long AUTO_PLAY_INTERVAL = 3000;
	private boolean scrollEnabled = true;
	private boolean autoPlay;
	private boolean galleryMode;
	private final Runnable autoPlayStep = new Runnable() {
		@Override
		public void run() {
			if (autoPlay) {
				nextPage();
				postDelayed(this, AUTO_PLAY_INTERVAL);
			}
		}
	};

	public PageView(Context context) {
		super(context);
	}

	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getPosition() {
		return getCurrentItem();
	}

	public void setPosition(int position, boolean smooth) {
		setCurrentItem(position, smooth);
	}

	/** While false, a swipe does not turn the page. */
	public void setScrollEnabled(boolean enabled) {
		scrollEnabled = enabled;
	}

	/** Lets swiping turn pages again. */
	public void reset() {
		setScrollEnabled(true);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scrollEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollEnabled && super.onTouchEvent(ev);
	}

	/** Goes one page back; true if the page changed. */
	public boolean previousPage() {
		if (getCurrentItem() <= 0) {
			return false;
		}
		setCurrentItem(getCurrentItem() - 1, true);
		return true;
	}

	/** Goes one page on; true if the page changed. */
	public boolean nextPage() {
		if (getAdapter() == null || getCurrentItem() >= getAdapter().getCount() - 1) {
			return false;
		}
		setCurrentItem(getCurrentItem() + 1, true);
		return true;
	}

	/** Turns to the next page every few seconds while on. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
		removeCallbacks(autoPlayStep);
		if (autoPlay) {
			postDelayed(autoPlayStep, AUTO_PLAY_INTERVAL);
		}
	}

	/** Shows this many pixels of the neighbouring pages on each side. */
	public void setPeekWidth(int px) {
		setPadding(px, getPaddingTop(), px, getPaddingBottom());
		setClipToPadding(false);
	}

	public void setGalleryMode(boolean galleryMode) {
		this.galleryMode = galleryMode;
	}

	public void setFragments(FragmentActivity activity, final Fragment[] fragments) {
		setAdapter(new FragmentPagerAdapter(activity.getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return fragments[position];
			}

			@Override
			public int getCount() {
				return fragments.length;
			}
		});
	}
}
