/*
 * Extends the platform ScrollView so that a focused multi-line EditText keeps its caret line on
 * screen when focus is scrolled into view, and forwards every scroll change to an optional
 * listener.
 */
package breeze.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import breeze.data.KeyValueMap;

public class ScrollView extends android.widget.ScrollView {

	private OnScrollChangeListener scrollChangeListener;

	public ScrollView(Context context) {
		super(context);
	}

	public ScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// keeps the caret line of a focused multi-line EditText on screen
	@Override
	protected int computeScrollDeltaToGetChildRectOnScreen(Rect r) {
		// Only a focused EditText with more than one line is adjusted; every other case keeps the
		// superclass behaviour.
		View v = findFocus();
		if (v != null && v instanceof EditText) {
			EditText et = (EditText) v;
			if (et.getLineCount() > 1) {
				Layout l = et.getLayout();
				int lSpace = et.getLineHeight();
				int minTop = et.getTop() - et.getPaddingTop() * 2;
				int maxTop = et.getBottom() - lSpace - et.getPaddingBottom();
				// The rectangle is adjusted only when its top lies above minTop or below maxTop.
				if (r.top < minTop || r.top > maxTop) {
					KeyValueMap maps = new KeyValueMap<>();
					int iCount = et.getLineCount();
					int s = et.getSelectionStart();
					for (int i = 0; i < iCount; ++i) {
						maps.put(i, l.getLineStart(i));
					}
					int iCurSection = 0;
					for (int i = 0; i < maps.size(); ++i) {
						if (i == maps.size() - 1) {
							iCurSection = i;
							break;
						}
						if (s >= (Integer) maps.get(i) && s < (Integer) maps.get(i + 1)) {
							iCurSection = i;
							break;
						}
					}
					int h = r.height();
					if (r.top < minTop) {
						r.top = minTop;
						r.bottom = minTop + h;
					} else if (r.top > maxTop) {
						// Moves the rectangle to one line below the caret line's top, minus the
						// EditText's internal scroll, offset by minTop, keeping its height.
						r.top = l.getLineTop(iCurSection) + lSpace - et.getScrollY() + minTop;
						r.bottom = r.top + h;
					}
				}
			}
		}
		return super.computeScrollDeltaToGetChildRectOnScreen(r);
	}

	// ---------------------------------------------------------------- set

	public void setOnScrollChangeListener(OnScrollChangeListener listener) {
		scrollChangeListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollChangeListener != null) {
			scrollChangeListener.onScrollChange(this, l, t, oldl, oldt);
		}
	}

	public interface OnScrollChangeListener {

		void onScrollChange(ScrollView view, int l, int t, int oldl, int oldt);
	}
}
