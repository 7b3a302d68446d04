/*
 * Shows a looping carousel of entries loaded by CategoryList, the selected entry's details below
 * it, and a WebView for that entry's detailsUrl, which a vertical drag or showWebView slides into
 * view. initWindow builds the views first and then initData loads the entries. Pager positions map
 * onto entries modulo the list size, and each page selection refills the texts and Url through
 * initInfo. rl_touch wraps rl_view; once a drag qualifies, it takes over the touch stream, scrolls
 * rl_view by hand, then animates it to 0 or MaxHeight. ScrollIntercept, ShowWeb, DistanceY,
 * MaxHeight and ObjectAnimator are shared by the touch handler, its gesture listener and
 * showWebView, and the title background's alpha follows the scroll fraction.
 */
package com.zendarix.ywzz.app.view.business;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.app.Fragment;
import breeze.data.KeyValueMap;
import breeze.task.RepeatTimer;
import breeze.task.TaskRunner;
import breeze.util.ViewEffects;
import breeze.view.PageView;
import breeze.view.ScrollView;
import breeze.view.WebView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.business.CategoryList;
import com.zendarix.ywzz.app.view.base.WebActivity;
import com.zendarix.ywzz.app.view.base.view.LoadView;
import com.zendarix.ywzz.app.view.business.view.BusinessCaseTopView;

import java.util.ArrayList;
import java.util.List;

public class BusinessCaseFragment extends Fragment
{
	/**
	 * Holds the loaded entries; its categories list is read by the pager adapter, initInfo and the
	 * recentring logic, and onDestroy calls cancelAll on it.
	 */
	private
	CategoryList BusinessCaseListModel= new CategoryList();

	@FieldIndices
	RelativeLayout rl_root;
	/**
	 * Built in init_rl_title; it is added to rl_root after rl_touch, so it is drawn above the
	 * scrolling content.
	 */
	RelativeLayout rl_title;
	/**
	 * Built in init_rl_touch as the new parent of rl_view, so drags can be taken over before
	 * rl_view's children handle them.
	 */
	RelativeLayout rl_touch;
	@FieldIndices
	RelativeLayout rl_top;
	@FieldIndices
	PageView pv_top;
	@FieldIndices
	RelativeLayout rl_view;
	@FieldIndices
	TextView textv_region;
	@FieldIndices
	TextView textv_item_0;
	@FieldIndices
	TextView textv_item_1;
	@FieldIndices
	TextView textv_item_2;
	@FieldIndices
	ScrollView sv;
	@FieldIndices
	TextView textv_description;
	@FieldIndices
	FrameLayout fl_load;
	@FieldIndices
	FrameLayout fl_load_web;
	@FieldIndices
	WebView webv;
	/**
	 * Wrap fl_load and fl_load_web; they are created in initView, so initData must not run before
	 * it.
	 */
	LoadView loadv;
	LoadView loadv_web;
	@FieldIndices
	View v_item_0;
	@FieldIndices
	View v_item_1;
	@FieldIndices
	View v_item_2;
	/**
	 * Built in init_rl_title; its alpha follows the scroll fraction of rl_view and is forced to 1
	 * whenever the loading, error or empty view replaces the content.
	 */
	View v_title_background;

	/**
	 * detailsUrl of the selected entry, loaded into webv on the first qualifying upward drag after
	 * each selection.
	 */
	private
	String Url= "";

	/**
	 * True while rl_touch owns the current drag; cleared when an animation reaches 0 or MaxHeight,
	 * or when a manual drag passes either bound.
	 */
	private
	boolean ScrollIntercept= false;
	/**
	 * Target state of the web panel; it is set when a slide is decided, before the animation
	 * finishes, and it selects both the release rule and how the drag offset is turned into a
	 * scroll.
	 */
	private
	boolean ShowWeb= false;
	/**
	 * Set once webv has been asked to load Url; initInfo clears it so that a new selection loads
	 * its own page.
	 */
	private
	boolean LoadWeb= false;
	/**
	 * True while a loadCategories call is outstanding, which stops refreshData from starting a
	 * second one.
	 */
	private
	boolean LoadData= false;
	/**
	 * One-shot timer that reveals the reloaded web view after a retry; it is created on the first
	 * retry, reused afterwards, and stopped on each new error or fresh load.
	 */
	private
	RepeatTimer HideErrorTimerTask;
	/**
	 * Set by the first initData call; refreshData does nothing until then.
	 */
	private
	boolean InitData= false;
	/**
	 * Time of the last reload started by refreshData. initData does not set it, so while it is
	 * still 0 the first refreshData after the initial load counts as stale.
	 */
	private
	long RefreshTime= 0;

	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment_business_case;
	}

	@Override
	protected void initWindow()
	{
		// initView creates loadv and, through init_rl_title, v_title_background, and initData uses
		// both straight away, so this order is required.
		initView();
		initData();
	}

	private
	void initData()
	{
		// Without an attached activity nothing is loaded and the flags stay as they were.
		if (activity() != null)
		{
			LoadData= true;
			InitData= true;
			// The full-screen spinner appears only when nothing is shown yet; a reload over
			// existing entries keeps them on screen.
			if (BusinessCaseListModel.categories.size() == 0)
			{
				loadv.showLoad(-1);
				rl_view.setVisibility(View.GONE);
				v_title_background.setAlpha(1);
			}
			BusinessCaseListModel.loadCategories(new CategoryList.CategoryListCallback()
			{
				@Override
				public boolean onError(int errorCode)
				{
					// Errors are only shown while no entries exist; with earlier entries still
					// loaded, a failure just clears LoadData. The retry calls initData again,
					// which rechecks the activity and resets the flags.
					if(BusinessCaseListModel.categories.size() == 0)
					{
						loadv.showError(-1, new LoadView.OnLoadErrorListener()
						{
							@Override
							public void onRefresh()
							{
								initData();
							}
						});
						rl_view.setVisibility(View.GONE);
						v_title_background.setAlpha(1);
					}
					LoadData= false;
					return true;
				}

				@Override
				public void onResult(boolean cached, String data)
				{
					// The cached flag is ignored and every result is handled the same way. Title
					// alpha is the current scroll over the scrollable height, so an unscrolled
					// rl_view gives 0.
					if(BusinessCaseListModel.categories.size() == 0)
					{
						loadv.showNull(-1, ViewEffects.getString(activity(), R.string.data_null));
						rl_view.setVisibility(View.GONE);
						v_title_background.setAlpha(1);
					}
					else
					{
						pv_top.getAdapter().notifyDataSetChanged();
						initInfo(pv_top.getPosition());
						// Replays the last known pager state so that, if it is idle, the position
						// is moved into the middle band of the enlarged page count.
						onPageScrollStateChanged(ScrollState);
						loadv.hide();
						rl_view.setVisibility(View.VISIBLE);
						v_title_background.setAlpha(rl_view.getScrollY() / (float)(rl_view.getHeight() - dipToPixel(48)));
					}
					LoadData= false;
				}
			});
		}
	}

	private
	void initInfo(int position)
	{
		// The pager position is reduced modulo the list size, so position 203 with 4 entries picks
		// entry 3. An empty list leaves the previous texts and Url in place.
		if(BusinessCaseListModel.categories.size() != 0)
		{
			position= position % BusinessCaseListModel.categories.size();
			KeyValueMap info= BusinessCaseListModel.categories.get(position);
			textv_region.setText(info.getString("region", ""));
			textv_item_0.setText("曝光人数: " + info.getString("exposure", ""));
			textv_item_1.setText("投放时长: " + info.getString("duration", ""));
			textv_item_2.setText("平台载体: " + info.getString("platform", ""));
			textv_description.setText(info.getString("effect", ""));
			LoadWeb= false;
			Url= info.getString("detailsUrl", "");
		}
	}

	public
	boolean isShowWeb()
	{
		// Reports the target decided for the last slide, which may change before the slide
		// animation finishes.
		return ShowWeb;
	}

	@Override
	public
	void onDestroy()
	{
		super.onDestroy();
		BusinessCaseListModel.cancelAll();
		if (webv != null)
		{
			webv.release();
		}
	}

	private
	void initView()
	{
		loadv= new LoadView(fl_load);
		loadv_web= new LoadView(fl_load_web);
		// Corner radius for the three item highlights: 4dp plus half of 1dp.
		float r= dipToPixel(4) + dipToPixel(1) / 2;
		ViewEffects.attachFocusEffectWithColor(v_item_0, r, 0xFF57D1C2);
		ViewEffects.attachFocusEffectWithColor(v_item_1, r, 0xFFFFD2A5);
		ViewEffects.attachFocusEffectWithColor(v_item_2, r, 0xFFFF6767);
		// Every touch on rl_top is replayed to pv_top, so a swipe anywhere in the top area moves
		// the pager; parents are asked not to intercept until the finger lifts or the gesture is
		// cancelled.
		rl_top.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				rl_top.requestDisallowInterceptTouchEvent(true);
				switch (event.getAction())
				{
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						rl_top.requestDisallowInterceptTouchEvent(false);
						break;
				}
				return pv_top.onTouchEvent(event);
			}
		});
		/** webv **/
		webv.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public
			boolean onTouch(View v, MotionEvent event)
			{
				// Returning true marks every event given to this listener as consumed.
				return true;
			}
		});
		webv.setPageListener(new WebView.PageListener()
		{
			@Override
			public
			void onPageStarted(WebView webv, String url)
			{

			}

			@Override
			public
			void loadUrl(WebView webv, String url)
			{
				// WebActivity.loadUrl gets the first chance at each URL; only when it returns
				// false does this view navigate to the URL itself.
				if (!WebActivity.loadUrl(webv, url))
				{
					webv.loadUrl(url);
				}
			}

			@Override
			public
			void onPageFinished(WebView webv, String url)
			{

			}

			@Override
			public
			void onError(final WebView webv)
			{
				// A reveal pending from an earlier retry is stopped so that it can't show the
				// failed page over the error view.
				if(HideErrorTimerTask != null)
				{
					HideErrorTimerTask.stop();
				}
				webv.webView.setVisibility(View.GONE);
				loadv_web.showError(-1, new LoadView.OnLoadErrorListener()
				{
					@Override
					public
					void onRefresh()
					{
						// The retry reloads the inner view while it is still hidden and leaves
						// HideErrorTimerTask to show it and hide the error view when it fires;
						// another onError in the meantime stops that timer again.
						if (webv.webView != null)
						{
							webv.webView.reload();
							if(HideErrorTimerTask != null)
							{
								HideErrorTimerTask.stop();
							}
							// The timer and its listener are made once and reused for later
							// retries.
							if(HideErrorTimerTask == null)
							{
								HideErrorTimerTask= new RepeatTimer();
								HideErrorTimerTask.setListener(new RepeatTimer.TickListener()
								{
									@Override
									public
									void onTime(Object data)
									{
										if (webv.webView != null)
										{
											webv.webView.setVisibility(View.VISIBLE);
											loadv_web.hide();
										}
									}
								});
							}
							HideErrorTimerTask.start(250, 1);
						}
					}
				});
			}
		});
		/** pv_top **/
		init_pv_top();
		init_rl_touch();
		init_rl_title();
	}

	private
	void init_pv_top()
	{
		pv_top.setAutoPlay(false);
		pv_top.setOffscreenPageLimit(2);
		pv_top.setPageTransformer(true, new PageView.PageTransformer()
		{
			float MinScale= 0.85f;
			float MinAlpha= 0.5f;

			@Override
			public
			void transformPage(View view, float position)
			{
				// Pages within one page width of the centre shrink and fade linearly down to the
				// floors: position 0.1 gives scale and alpha 0.9, and position 0.3 gives scale
				// 0.85 (the floor) with alpha 0.7. Pages further out sit at both floors.
				float scale= Math.max(MinScale, 1 - Math.abs(position));
				float alpha= Math.max(MinAlpha, 1 - Math.abs(position));
				if (position < -1)
				{
					view.setScaleX(MinScale);
					view.setScaleY(MinScale);
					view.setAlpha(MinAlpha);
				}
				else if (position >= -1 && position <= 1)
				{
					view.setScaleX(scale);
					view.setScaleY(scale);
					view.setAlpha(alpha);
				}
				else if (position > 1)
				{
					view.setScaleX(MinScale);
					view.setScaleY(MinScale);
					view.setAlpha(MinAlpha);
				}
			}
		});
		pv_top.setOnPageChangeListener(new PageView.OnPageChangeListener()
		{
			@Override
			public
			void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public
			void onPageSelected(int position)
			{
				initInfo(position);
			}

			@Override
			public
			void onPageScrollStateChanged(int state)
			{
				// Stored so that initData can rerun the recentring check once entries arrive.
				ScrollState= state;
				BusinessCaseFragment.this.onPageScrollStateChanged(state);
			}
		});
		pv_top.setAdapter(new PagerAdapter()
		{
			List<BusinessCaseTopView> BusinessCaseTopViewList = new ArrayList<>();
			TaskRunner ItemTask;

			@Override
			public int getCount()
			{
				// The count is 100 times the number of entries so that the carousel can be swiped
				// far in either direction. Positions are mapped back with modulo and recentred in
				// onPageScrollStateChanged, and zero entries give zero pages.
				return BusinessCaseListModel.categories.size() * 100;
			}

			@Override
			public boolean isViewFromObject(View view, Object object)
			{
				// Items are BusinessCaseTopView holders, so a view matches when it is the holder's
				// root view.
				return view == ((BusinessCaseTopView)object).getRootView();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int index)
			{
				// On first use, sets up a task that tops the pool up to 5 prebuilt views, using
				// the Context passed to start; the task is started again each time its previous
				// run is done.
				if(ItemTask == null)
				{
					ItemTask= new TaskRunner();
					ItemTask.setTask(new TaskRunner.Task()
					{
						@Override
						public void onTask(TaskRunner taskRunner, Object data)
						{
							while (BusinessCaseTopViewList.size() < 5)
							{
								BusinessCaseTopView businessCaseTopView= new BusinessCaseTopView((Context)data);
								// Recycled pages can keep the scale and alpha of an earlier
								// transform. A page whose left edge equals the pager's scroll
								// offset is the current one, so after layout it is reset to full
								// size and opacity.
								businessCaseTopView.getRootView().addOnLayoutChangeListener(new View.OnLayoutChangeListener()
								{
									@Override
									public
									void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
									{
										if (left == pv_top.getScrollX())
										{
											v.setScaleX(1);
											v.setScaleY(1);
											v.setAlpha(1);
										}
									}
								});
								BusinessCaseTopViewList.add(businessCaseTopView);
							}
						}
					});
				}
				if(ItemTask.isDone())
				{
					ItemTask.start(container.getContext());
				}
				index= index % BusinessCaseListModel.categories.size();
				KeyValueMap info= BusinessCaseListModel.categories.get(index);
				BusinessCaseTopView businessCaseTopView;
				// Takes the first pooled view if there is one; otherwise a view is built on the
				// spot.
				if (BusinessCaseTopViewList.size() != 0)
				{
					businessCaseTopView= BusinessCaseTopViewList.get(0);
					BusinessCaseTopViewList.remove(0);
				}
				else
				{
					businessCaseTopView= new BusinessCaseTopView(container.getContext());
					// The same full-size reset as in the pool task, for views built here when the
					// pool is empty.
					businessCaseTopView.getRootView().addOnLayoutChangeListener(new View.OnLayoutChangeListener()
					{
						@Override
						public
						void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
						{
							if(left == pv_top.getScrollX())
							{
								v.setScaleX(1);
								v.setScaleY(1);
								v.setAlpha(1);
							}
						}
					});
				}
				businessCaseTopView.setLogo(info.getString("coverImg", ""));
				businessCaseTopView.setName(info.getString("projectName", ""));
				businessCaseTopView.setCustomer(info.getString("customer", ""));
				container.addView(businessCaseTopView.getRootView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				return businessCaseTopView;
			}

			@Override
			public void destroyItem(ViewGroup container, int index, Object object)
			{
				BusinessCaseTopView businessCaseTopView= (BusinessCaseTopView) object;
				container.removeView(businessCaseTopView.getRootView());
				// Removed pages return to the pool for reuse by instantiateItem.
				BusinessCaseTopViewList.add(businessCaseTopView);
			}
		});
	}

	private
	void init_rl_title()
	{
		// The bar is 48dp tall and its background starts fully transparent, fading in as the web
		// panel opens.
		rl_title= new RelativeLayout(activity());
		rl_root.addView(rl_title);
		ViewEffects.setSize(rl_title, ViewGroup.LayoutParams.MATCH_PARENT, dipToPixel(48));
		v_title_background= new View(activity());
		v_title_background.setAlpha(0);
		//titleViewBackground
		v_title_background.setBackgroundColor(ViewEffects.getColor(activity(), R.color.titleViewBackground));
		rl_title.addView(v_title_background);
		ViewEffects.setSize(v_title_background, ViewGroup.LayoutParams.MATCH_PARENT, dipToPixel(48));
		TextView textView= new TextView(activity());
		textView.setTextSize(18);
		textView.setText("成功案例");
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		rl_title.addView(textView);
		ViewEffects.setSize(textView, ViewGroup.LayoutParams.MATCH_PARENT, dipToPixel(48));
	}

	private
	ObjectAnimator ObjectAnimator;
	private
	float DistanceY= 0;
	private
	int MaxHeight;

	private
	void init_rl_touch()
	{
		// The drag direction tests below use multiples of the system touch slop.
		final int touchSlop= ViewConfiguration.get(getContext()).getScaledTouchSlop();
		/** rl_touch **/
		rl_touch= new RelativeLayout(activity())
		{
			private GestureDetector GestureDetector;
			private VelocityTracker VelocityTracker;
			private
			float DownX= 0;
			private
			float MoveY= 0;
			private
			boolean Scrollstart= false;

			@Override
			protected
			void onLayout(boolean changed, int l, int t, int r, int b)
			{
				super.onLayout(changed, l, t, r, b);
				// On every layout, webv and fl_load_web are pushed down by rl_root's height and
				// sized to that height minus the 48dp title bar.
				webv.setTranslationY(rl_root.getHeight());
				webv.setVisibility(View.VISIBLE);
				ViewEffects.setSize(webv, ViewGroup.LayoutParams.MATCH_PARENT, rl_root.getHeight() - dipToPixel(48));

				fl_load_web.setTranslationY(rl_root.getHeight());
				ViewEffects.setSize(fl_load_web, ViewGroup.LayoutParams.MATCH_PARENT, rl_root.getHeight() - dipToPixel(48));
			}

			@Override
			public
			boolean dispatchTouchEvent(MotionEvent event)
			{
				if (GestureDetector == null)
				{
					GestureDetector= new GestureDetector(getContext(), new GestureListener());
				}
				// While a snap animation runs, every event is refused, including the down event of
				// a new gesture.
				if (ObjectAnimator != null)
				{
					return false;
				}
				if (VelocityTracker == null)
				{
					VelocityTracker= VelocityTracker.obtain();
				}
				VelocityTracker.addMovement(event);
				switch (event.getAction())
				{
					case MotionEvent.ACTION_MOVE:
						if (!ScrollIntercept)
						{
							// An upward drag (finger more than 2 slops up, at most 3 slops
							// sideways) with rl_view unscrolled and sv unable to scroll in
							// direction 0 starts a manual open. The first such drag after a
							// selection also clears any web error and loads Url.
							if (ifMoveTop(MoveY, event.getY(), DownX, event.getX(), touchSlop) && rl_view.getScrollY() == 0 && !sv.canScrollVertically(0))
							{
								DistanceY= 0;
								ScrollIntercept= true;
								Scrollstart= false;
								if (!LoadWeb)
								{
									LoadWeb= true;
									if (HideErrorTimerTask != null)
									{
										HideErrorTimerTask.stop();
									}
									loadv_web.hide();
									if (webv.webView != null)
									{
										webv.webView.setVisibility(View.VISIBLE);
									}
									webv.loadUrl(WebActivity.getUrl(Url));
								}
							}
							else if (ifMoveBottom(MoveY, event.getY(), DownX, event.getX(), touchSlop) && rl_view.getScrollY() == MaxHeight && webv.webView.getScrollY() == 0)
							{
								// Reached by a downward drag while rl_view sits at MaxHeight and
								// the inner web view is at its top; this starts a manual close.
								DistanceY= 0;
								ScrollIntercept= true;
								Scrollstart= false;
							}
						}
						break;
					case MotionEvent.ACTION_DOWN:
						// MaxHeight is rl_view's height minus the 48dp title bar, recomputed at
						// each down so that layout changes are picked up.
						MaxHeight= rl_view.getHeight() - dipToPixel(48);
						MoveY= event.getY();
						DownX= event.getX();
						break;
				}
				if (ScrollIntercept)
				{
					GestureDetector.onTouchEvent(event);
					if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					{
						// Velocity is measured in pixels per 30 ms and compared against 48dp.
						VelocityTracker.computeCurrentVelocity(30);
						float yVelocity= Math.abs(VelocityTracker.getYVelocity());
						VelocityTracker.clear();
						VelocityTracker= null;
						float EndY= 0;
						// While open, a release within 48dp of MaxHeight closes only on a fast
						// fling and otherwise stays open; a release further down closes. While
						// closed, dragging 48dp or more, or flinging fast, opens. With 48dp =
						// 144px, a closed panel released at scrollY 30 with velocity 200 opens.
						if (ShowWeb)
						{
							if (rl_view.getScrollY() >= MaxHeight - dipToPixel(48))
							{
								if (yVelocity >= dipToPixel(48))
								{
									EndY= 0;
									ShowWeb= false;
								}
								else
								{
									EndY= MaxHeight;
									ShowWeb= true;
								}
							}
							else
							{
								EndY= 0;
								ShowWeb= false;
							}
						}
						else
						{
							if (rl_view.getScrollY() >= dipToPixel(48))
							{
								EndY= MaxHeight;
								ShowWeb= true;
							}
							else
							{
								if (yVelocity >= dipToPixel(48))
								{
									EndY= MaxHeight;
									ShowWeb= true;
								}
								else
								{
									EndY= 0;
									ShowWeb= false;
								}
							}
						}
						if (ObjectAnimator != null)
						{
							ObjectAnimator.cancel();
						}
						// Duration scales with the remaining distance at 700 ms per full
						// MaxHeight, with a 200 ms floor. For MaxHeight 1000, going from 600 to
						// 1000 takes 280 ms, while from 900 the result of 70 is raised to 200.
						long Time= (long) ((Math.abs(rl_view.getScrollY() - EndY) / (float) MaxHeight) * 700);
						if (Time < 200)
						{
							Time= 200;
						}
						ObjectAnimator= ObjectAnimator.ofFloat(this, "up", rl_view.getScrollY(), EndY);
						ObjectAnimator.setDuration(Time);
						ObjectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
						{
							@Override
							public
							void onAnimationUpdate(ValueAnimator animation)
							{
								// Each frame moves rl_view and the title alpha together; reaching
								// either end releases the intercept.
								DistanceY= (float) animation.getAnimatedValue();
								float progress= DistanceY / MaxHeight;
								onScroll(progress);
								rl_view.setScrollY((int) DistanceY);
								if (DistanceY == 0 || DistanceY == MaxHeight)
								{
									ScrollIntercept= false;
								}
							}
						});
						ObjectAnimator.addListener(new Animator.AnimatorListener()
						{
							@Override
							public
							void onAnimationStart(Animator animation)
							{

							}

							@Override
							public
							void onAnimationEnd(Animator animation)
							{
								// Clearing the field on end or cancel lets dispatchTouchEvent and
								// showWebView accept input again.
								ObjectAnimator= null;
							}

							@Override
							public
							void onAnimationCancel(Animator animation)
							{
								ObjectAnimator= null;
							}

							@Override
							public
							void onAnimationRepeat(Animator animation)
							{

							}
						});
						ObjectAnimator.start();
					}
					else if (event.getAction() == MotionEvent.ACTION_MOVE)
					{
						// Move events during a takeover are not passed to the children, so the
						// page content stays still while the gesture detector drives rl_view.
						return false;
					}
				}
				else
				{
					if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					{
						// A gesture that was never taken over only drops its tracker.
						VelocityTracker.clear();
						VelocityTracker= null;
					}
				}
				return super.dispatchTouchEvent(event);
			}

			public
			boolean ifMoveTop(float y1, float y2, float x1, float x2, int touchSlop)
			{
				x2 -= x1;
				// True when the finger is more than two slops above its start and has drifted
				// sideways by no more than three slops either way.
				if (y1 > y2 + touchSlop * 2 && x2 <= touchSlop * 3 && x2 >= -touchSlop * 3)
				{
					return true;
				}
				return false;
			}

			public
			boolean ifMoveBottom(float y1, float y2, float x1, float x2, int touchSlop)
			{
				x2 -= x1;
				// Mirror of ifMoveTop: true when the finger is more than two slops below its
				// start.
				if (y1 + touchSlop * 2 < y2 && x2 <= touchSlop * 3 && x2 >= -touchSlop * 3)
				{
					return true;
				}
				return false;
			}

			@Override
			public
			boolean onInterceptTouchEvent(MotionEvent ev)
			{
				// While a takeover is active, any event that still reaches super is claimed by
				// this layout instead of its children.
				if (ScrollIntercept)
				{
					return true;
				}
				return super.onInterceptTouchEvent(ev);
			}

			class GestureListener extends GestureDetector.SimpleOnGestureListener
			{
				@Override
				public
				boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
				{
					// The first scroll callback of a takeover only sets Scrollstart; its distance
					// is dropped.
					if (!Scrollstart)
					{
						if (!Scrollstart)
						{
							Scrollstart= true;
						}
						return super.onScroll(e1, e2, distanceX, distanceY);
					}
					// distanceY is positive when the finger moves up, and the panel follows at
					// half the finger's travel. When closed, 100px up gives DistanceY -50 and Y
					// 50. When open, Y counts down from MaxHeight as the finger moves down.
					DistanceY -= distanceY * 0.5;
					int Y;
					if (ShowWeb)
					{
						Y= MaxHeight - (int) DistanceY;
					}
					else
					{
						Y= (int) -DistanceY;
					}
					// Going past either end ends the takeover, clamps the scroll and moves the
					// reference point here, so a fresh drag can be detected from this spot.
					if (Y < 0 || Y > MaxHeight)
					{
						ScrollIntercept= false;
						DownX= e2.getX();
						MoveY= e2.getY();
						if (Y < 0)
						{
							rl_view.setScrollY(0);
						}
						else
						{
							rl_view.setScrollY(MaxHeight);
						}
						return super.onScroll(e1, e2, distanceX, distanceY);
					}
					rl_view.setScrollY(Y);
					BusinessCaseFragment.this.onScroll(Y / ((float) (MaxHeight)));
					return super.onScroll(e1, e2, distanceX, distanceY);
				}
			}
		};
		// rl_view is moved from rl_root into rl_touch so that every touch on it passes through the
		// overrides above.
		rl_root.addView(rl_touch);
		rl_root.removeView(rl_view);
		rl_touch.addView(rl_view);
		ViewEffects.setSize(rl_touch, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	private
	void onPageScrollStateChanged(int state)
	{
		// Once the pager settles outside positions 10m to 90m-1, it jumps without animation to the
		// same entry near the middle: with m = 4, position 39 becomes 3 + 200 = 203.
		if (state == PageView.SCROLL_STATE_IDLE)
		{
			int p= pv_top.getPosition();
			int m= BusinessCaseListModel.categories.size();
			if (p < m * 10 || p > m * 90 - 1)
			{
				p= p % m;
				pv_top.setCurrentItem(p + m * 50, false);
			}
		}
	}

	private
	void onScroll(float progress)
	{
		v_title_background.setAlpha(progress);
	}

	/**
	 * Ignored while an animation runs. Otherwise it sets ShowWeb at once, recomputes MaxHeight,
	 * and animates rl_view to MaxHeight or 0, using the same duration rule as a released drag.
	 */
	public
	void showWebView(boolean show)
	{
		if(ObjectAnimator == null)
		{
			ShowWeb = show;
			MaxHeight = rl_view.getHeight() - dipToPixel(48);
			long Time= (long) ((Math.abs(rl_view.getScrollY() - (show ? MaxHeight : 0)) / (float) MaxHeight) * 700);
			if (Time < 200)
			{
				Time = 200;
			}
			ObjectAnimator = ObjectAnimator.ofFloat(this, "webView", rl_view.getScrollY(), show ? MaxHeight : 0);
			ObjectAnimator.setDuration(Time);
			ObjectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public
				void onAnimationUpdate(ValueAnimator animation)
				{
					DistanceY = (float) animation.getAnimatedValue();
					float progress = DistanceY / MaxHeight;
					onScroll(progress);
					rl_view.setScrollY((int) DistanceY);
					if (DistanceY == 0 || DistanceY == MaxHeight)
					{
						ScrollIntercept = false;
					}
				}
			});
			ObjectAnimator.addListener(new Animator.AnimatorListener()
			{
				@Override
				public
				void onAnimationStart(Animator animation)
				{

				}

				@Override
				public
				void onAnimationEnd(Animator animation)
				{
					ObjectAnimator = null;
				}

				@Override
				public
				void onAnimationCancel(Animator animation)
				{
					ObjectAnimator = null;
				}

				@Override
				public
				void onAnimationRepeat(Animator animation)
				{

				}
			});
			ObjectAnimator.start();
		}
	}

	/**
	 * Last pager scroll state reported by the page listener.
	 */
	private int ScrollState= 0;
	public
	void refreshData()
	{
		long now= System.currentTimeMillis();
		// Data is stale after 10 minutes (600000 ms). A reload runs when there are no entries or
		// the data is stale, but only after the first initData and never while a load is in
		// flight.
		boolean stale= (now - RefreshTime) > 10 * 60 * 1000;
		if((BusinessCaseListModel.categories.size() == 0 || stale) && InitData && !LoadData)
		{
			RefreshTime= now;
			initData();
		}
	}
}
