package breeze.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off, with page stepping, neighbour peeking and a fragment
 * adapter.
 */
public class PageView extends ViewPager {
	private boolean scrollEnabled = true;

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

	public void setAutoPlay(boolean autoPlay) {
		// Nothing turns auto-play on.
	}

	/** Shows this many pixels of the neighbouring pages on each side. */
	public void setPeekWidth(int px) {
		setPadding(px, getPaddingTop(), px, getPaddingBottom());
		setClipToPadding(false);
	}

	public void setGalleryMode(boolean galleryMode) {
		// Nothing reads gallery mode.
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
