/*
 * Builds a modal action sheet that the constructor attaches to the activity's root view through a
 * ViewAttacher, with a translucent scrim behind a centered sheet. The sheet holds either a panel
 * (title, message, custom view and a right-aligned row of cancel buttons) or, once any action is
 * added, a list of stacked action buttons that replaces the panel. The builder-style setters all
 * return this so calls can be chained before show(). show() fades and scales the sheet in and
 * keeps its container sized to the visible window frame. dismiss() reverses this and, after the
 * scrim fade ends, hides the view through the controller and notifies the dismiss listener.
 */
package breeze.view;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.app.ThrottledClickListener;
import breeze.util.DisplayUtils;
import breeze.util.ViewAttacher;
import breeze.util.ViewEffects;

import java.util.ArrayList;
import java.util.List;

/**
 * Touches that no child consumes land in onTouchEvent, which dismisses the sheet on a tap outside
 * it when cancelable.
 */
public class ActionSheet extends RelativeLayout {
	
	public interface OnDismissListener {
		void onDismiss();
	}

	/**
	 * Horizontal row at the bottom of the panel, filled by addCancelAction and emptied by
	 * clearCancelActions.
	 */
	public  LinearLayout   cancelRow;
	
	private View scrim;
	private FrameLayout sheet;
	
	private RelativeLayout container;
	private LinearLayout panel, actionList;
	
	private FrameLayout contentRoot;
	private TextView titleView, messageView;
	
	
	private FrameLayout  customContainer;
	
	/**
	 * Holds the TextViews of the added actions in order; addAction restyles every entry by its
	 * position in this list.
	 */
	private List<View> actionButtons;
	
	/**
	 * shown and hidden are set together in show() and dismiss(), so they stay opposite; hidden
	 * starts true so touches pass through before the first show().
	 */
	private boolean shown = false, hidden = true, cancelable = true;
	
	private ViewAttacher controller;
	
	private OnDismissListener dismissListener;
	
	/**
	 * Kept so dismiss() can unregister the same listener that show() registered on the content
	 * root.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener  layoutListener;
	
	
	public ActionSheet setCustomView(View view) {
		customContainer.removeAllViews();
		
		// A null view hides the holder; any other view replaces the previous custom view.
		if (view == null) {
			customContainer.setVisibility(View.GONE);
		} else {
			customContainer.setVisibility(View.VISIBLE);
			customContainer.addView(view);
		}
		
		return this;
	}
	

	public ActionSheet setOnDismissListener(OnDismissListener listener) {
		dismissListener = listener;
		return this;
	}

	public ActionSheet setTitle(CharSequence text) {
		titleView.setText(text);
		// Only null hides the title; an empty string keeps it visible but blank.
		titleView.setVisibility(text == null ? View.GONE : View.VISIBLE);
		return this;
	}

	public ActionSheet setMessage(String text) {
		messageView.setText(text);
		messageView.setVisibility(text == null ? View.GONE : View.VISIBLE);
		return this;
	}
	
	
	/**
	 * Adding an action hides the panel, so title, message, custom view and cancel buttons are no
	 * longer visible until clearActions().
	 */
	public ActionSheet addAction(String text, int color, ThrottledClickListener listener) {
		if (actionButtons == null) {
			actionButtons = new ArrayList<View>();
		}
		
		panel.setVisibility(View.GONE);
		actionList.setVisibility(View.VISIBLE);
		
		TextView actionView = new TextView(getContext());
		actionView.setTextSize(17);
		actionView.setText(text);
		actionView.setTextColor(color);
		actionView.setOnClickListener(listener);
		actionView.setPadding(DisplayUtils.dpToPx(20, getContext()), DisplayUtils.dpToPx(14, getContext()),
				DisplayUtils.dpToPx(20, getContext()), DisplayUtils.dpToPx(14, getContext()));
		
		FrameLayout btnFrame = new FrameLayout(getContext());
		btnFrame.addView(actionView); 
		actionList.addView(btnFrame);
		
		actionButtons.add(actionView);
		
		// Re-style every button: only the outer ones get rounded corners
		for (int i = 0; i < actionButtons.size(); ++i) {
			View button = actionButtons.get(i);
			
			if (i == 0) {
				// A single action gets all corners rounded and no margin; with two or more, the
				// first only gets the top-rounded shape.
				switch (actionButtons.size()) {
				case 1:
					ViewEffects.setRoundedBackground(button, DisplayUtils.dpToPx(3, getContext()), Color.WHITE);
					ViewEffects.setMargins(button, 0, 0, 0, 0);
					// Clears the focus effect attached on an earlier pass before attaching the one
					// matching the new shape.
					ViewEffects.removeFocusEffect(button);
					ViewEffects.attachFocusEffect(button, DisplayUtils.dpToPx(3, getContext()));
					break;

				default:		
					ViewEffects.setRoundedBackground(button, new float[] { DisplayUtils.dpToPx(3, getContext()), DisplayUtils.dpToPx(3, getContext()), 0, 0 }, Color.WHITE);
					ViewEffects.setMargins(button, 0, 0, 0, DisplayUtils.dpToPx(1, getContext()) / 2);
					ViewEffects.removeFocusEffect(button);
					ViewEffects.attachFocusEffect(button, new float[] { DisplayUtils.dpToPx(3, getContext()), DisplayUtils.dpToPx(3, getContext()), 0, 0 });
					
					break;
				}
			} else {
				// With exactly two actions the second one is the last, so it always takes the
				// bottom-rounded shape.
				switch (actionButtons.size()) {
				case 2:
					ViewEffects.setRoundedBackground(button, new float[] { 0, 0, DisplayUtils.dpToPx(3, getContext()), DisplayUtils.dpToPx(3, getContext()) }, Color.WHITE);
					ViewEffects.setMargins(button, 0, 0, 0, 0);
					ViewEffects.removeFocusEffect(button);
					ViewEffects.attachFocusEffect(button, new float[] { 0, 0, DisplayUtils.dpToPx(3, getContext()), DisplayUtils.dpToPx(3, getContext()) });
					break;

				default:
					
					if (i + 1 == actionButtons.size()) {
						ViewEffects.setRoundedBackground(button, new float[] { 0, 0, DisplayUtils.dpToPx(3, getContext()), DisplayUtils.dpToPx(3, getContext()) }, Color.WHITE);
						ViewEffects.setMargins(button, 0, 0, 0, 0);
						ViewEffects.removeFocusEffect(button);
						ViewEffects.attachFocusEffect(button, new float[] { 0, 0, DisplayUtils.dpToPx(3, getContext()), DisplayUtils.dpToPx(3, getContext()) });
					} else {
						ViewEffects.setRoundedBackground(button, 0, Color.WHITE);
						ViewEffects.setMargins(button, 0, 0, 0, DisplayUtils.dpToPx(1, getContext()) / 2);
						ViewEffects.removeFocusEffect(button);
						ViewEffects.attachFocusEffects(new View [] { button });
					}
					
				}
			}
			
		
			
		}
	
		return this;
	}
	
	/**
	 * Uses dark gray text as the default action color.
	 */
	public ActionSheet addAction(String text, ThrottledClickListener listener) {
		return addAction(text, 0xff333333, listener);
	}

	
	public ActionSheet setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		return this;
	}


	public boolean isShowing() {
		return shown;
	}
	

	public ActionSheet clearActions() {
		// Starts a fresh list, empties the action views and shows the panel again.
		actionButtons = new ArrayList<View>();
		actionList.removeAllViews();
		actionList.setVisibility(View.GONE);
		panel.setVisibility(View.VISIBLE);
		return this;
	}
	
	public ActionSheet addCancelAction(String text, int color, ThrottledClickListener listener) {
		TextView btn = new TextView(getContext());
		cancelRow.addView(btn);
		
		btn.setTextSize(16);
		btn.setText(text);
		btn.setTextColor(color);
		btn.setOnClickListener(listener);
		btn.setPadding(DisplayUtils.dpToPx(15, getContext()), DisplayUtils.dpToPx(9, getContext()),
				DisplayUtils.dpToPx(15, getContext()), DisplayUtils.dpToPx(9, getContext()));
		
		// Cancel buttons are added left to right; the row's right gravity keeps them aligned to
		// the right edge.
		ViewEffects.attachFocusEffects(new View [] { btn });
		
		ViewEffects.setMargins(btn, 0, DisplayUtils.dpToPx(9, getContext()), 0, 0);
		
		// Bottom padding drops from 15dp to 9dp while cancel buttons exist, since each button
		// already has a 9dp top margin and its own vertical padding.
		panel.setPadding(0, DisplayUtils.dpToPx(15, getContext()), 0, DisplayUtils.dpToPx(9, getContext()));
		return this;
	}
	
	public ActionSheet addCancelAction(String text, ThrottledClickListener listener) {
		return addCancelAction(text, 0xff4f9eff, listener);
	}
	
	public ActionSheet clearCancelActions() {
		cancelRow.removeAllViews();
		// Restores the equal 15dp top and bottom padding used by the panel with no cancel buttons.
		panel.setPadding(0, DisplayUtils.dpToPx(15, getContext()), 0, DisplayUtils.dpToPx(15, getContext()));
		return this;
	}


	/**
	 * The context must be an Activity, and the window's root view must be a FrameLayout, or the
	 * casts below throw.
	 */
	public ActionSheet(Context context) {
		super(context);

		Activity activity = (Activity)context;
		FrameLayout rootView = (FrameLayout) activity.getWindow().getDecorView().getRootView();
		contentRoot = (FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content);
		int spacing = DisplayUtils.dpToPx(15, getContext());
		int sheetMargin = DisplayUtils.dpToPx(35, getContext());
		
		// Full-size scrim drawn behind the sheet at half-opacity black; it consumes no touches
		// itself, so taps on it reach onTouchEvent.
		scrim = new View(getContext());
		scrim.setBackgroundColor(0x80000000);
		addView(scrim);
		ViewEffects.setSize(scrim, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		container = new RelativeLayout(context);
		addView(container);
		
		sheet = new FrameLayout(getContext());
		container.addView(sheet);
		
		ViewEffects.setSize(sheet, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The 35dp margins keep the sheet off the screen edges while it stays centered vertically
		// in the container.
		ViewEffects.setMargins(sheet, sheetMargin, sheetMargin, sheetMargin, sheetMargin);
		ViewEffects.getRelativeParams(sheet).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		

		actionList = new LinearLayout(getContext());
		actionList.setVisibility(View.GONE);
		actionList.setOrientation(LinearLayout.VERTICAL);
		// Consume touches so they don't reach the scrim and dismiss the sheet
		actionList.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// actionList and panel share the same FrameLayout slot; only one of them is visible at a
		// time.
		sheet.addView(actionList);
		
		ViewEffects.setSize(actionList, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ViewEffects.setRoundedBackground(actionList, 
				DisplayUtils.dpToPx(3, getContext()), 0xffdedede);
		
		panel = new LinearLayout(getContext());
		// Same touch consumption as the action list, so a tap inside the panel never dismisses the
		// sheet.
		panel.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		panel.setPadding(0, spacing, 0, spacing);
		panel.setOrientation(LinearLayout.VERTICAL);
		sheet.addView(panel);
	

		ViewEffects.setSize(panel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ViewEffects.setRoundedBackground(panel, 
				DisplayUtils.dpToPx(3, getContext()), Color.WHITE);
		
		titleView = new TextView(context);
		titleView.setTextSize(18);
		titleView.setPadding(0, 0, 0, spacing);
		titleView.setTextColor(0xff222222);
		titleView.setVisibility(View.GONE);
		panel.addView(titleView);
		ViewEffects.setMargins(titleView, spacing, 0, spacing, 0);

		messageView = new TextView(context);
		messageView.setTextSize(16);
		messageView.setTextColor(0xff444444);
		messageView.setVisibility(View.GONE);
		panel.addView(messageView);
		ViewEffects.setMargins(messageView, spacing, 0, spacing, 0);
		
		customContainer = new FrameLayout(context);
		customContainer.setVisibility(View.GONE);
		panel.addView(customContainer);
		
		cancelRow = new LinearLayout(context);
		cancelRow.setOrientation(LinearLayout.HORIZONTAL);
		cancelRow.setGravity(Gravity.RIGHT);
		panel.addView(cancelRow);

		ViewEffects.setMargins(cancelRow, spacing, 0, spacing, 0);
		
		controller = new ViewAttacher();
		// The sheet becomes part of the activity's view tree here; show() and dismiss() only
		// toggle it through the controller.
		controller.attachToLayout(rootView, this);
	}
	
	
	

	public ActionSheet show() {
		// Repeated calls while already shown do nothing.
		if (!shown) {
			shown = true;
			hidden = false;
			
			// Keep the container within the visible frame (e.g. above the soft keyboard)
			contentRoot.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				Rect bounds = new Rect();
				@Override
				public void onGlobalLayout() {
					contentRoot.getWindowVisibleDisplayFrame(bounds);
					ViewEffects.setSize(container, ViewGroup.LayoutParams.MATCH_PARENT, bounds.bottom);
				}
			});
			
			// Stops any fade-out still running from an earlier dismiss() before restarting the
			// scrim from transparent.
			scrim.animate().cancel();
			scrim.setAlpha(0);
			
			controller.show();
			
			sheet.setAlpha(0);
			sheet.setScaleX(0.95f);
			sheet.setScaleY(0.95f);
	
			// The sheet grows from 95% to full size and fades in over 300ms, starting 100ms after
			// the scrim.
			sheet.animate().
				setInterpolator(new DecelerateInterpolator()).
				alpha(1).scaleX(1).scaleY(1).
				setDuration(300).setStartDelay(100).
				start();
			
			// Clearing the listener keeps the dismiss() end handler from firing when this fade-in
			// ends.
			scrim.animate().
			setInterpolator(new DecelerateInterpolator()).
			setListener(null).
			alpha(1).
			setDuration(300).start();
			
		}
		
		return this;
	}
	
	/**
	 * The keyboard is hidden on every call, even when the sheet is already hidden.
	 */
	public ActionSheet dismiss() {

		if (getContext() instanceof breeze.app.Activity) {
			((breeze.app.Activity)getContext()).hideKeyBoard();	
		}
		
		if (!hidden) {
			shown = false;
			hidden = true;
			
			// Before API 16 only the older, now-deprecated method name exists for removing a
			// global layout listener.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				contentRoot.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
			} else {
				contentRoot.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);				
			}
			
			sheet.animate().cancel();
			sheet.animate().
				setInterpolator(new DecelerateInterpolator()).
				alpha(0).scaleX(0.9f).scaleY(0.9f).
				setDuration(300).
				start();
			
			
			// Drops the previous listener before cancelling so the cancel does not trigger a stale
			// end handler.
			scrim.animate().setListener(null).cancel();
			scrim.animate().
			setListener(new Animator.AnimatorListener() {
				// onAnimationEnd acts only when this animation actually started, so an end
				// reported for an animation that never began does not hide the view or call the
				// listener.
				boolean started = false;
				
				@Override
				public void onAnimationStart(Animator animation) {
					started = true;
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					// Runs after the 100ms delay plus the 300ms fade, so the view is removed and
					// the listener called roughly 400ms after dismiss().
					if (started) {
						controller.hide();
						if (dismissListener != null) {
							dismissListener.onDismiss();
						}	
					}
				}
				
				// A cancelled animator reports its end as well, which does the end handling once.
				@Override
				public void onAnimationCancel(Animator animation) {
				}
				
			}).
			setInterpolator(new DecelerateInterpolator()).
			alpha(0).
			setDuration(300).setStartDelay(100).start();
			
		} 
		
		return this;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false while hidden lets touches go to the views underneath.
		if (hidden) {
			return false;
		} else if (cancelable && event.getAction() == MotionEvent.ACTION_DOWN) {
			dismiss();
		}
		
		return true;
	}
	

}
