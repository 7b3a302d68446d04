/*
 * Shows a pull-to-refresh, paged list of project items from a SecondaryHomeLoader, with a header
 * built in code above the rows. Every load (page 1 on start, on swipe or on error retry, the next
 * page on load-more) goes through initOfline, which hands loadHome a ListController over
 * projectItems and the shared views. The loader's refresh callback then fills the header: type
 * tags, a looping banner gallery with page dots, hot projects, project groups and a list title.
 * Header pieces are created on the first callback and only re-bound on later ones, so their order
 * in ll_top is set by that first run. Banner autoplay runs on a RepeatTimer, pauses while an image
 * is touched, and is stopped in onDestroy.
 */
package com.zendarix.ywzz.app.view.business;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.app.Fragment;
import breeze.app.ThrottledClickListener;
import breeze.data.KeyValueMap;
import breeze.task.RepeatTimer;
import breeze.util.ViewEffects;
import breeze.view.GalleryView;
import breeze.view.ImageView;
import breeze.view.SwipeRefreshView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.list.ListController;
import com.zendarix.ywzz.app.business.SecondaryHomeLoader;
import com.zendarix.ywzz.app.tools.StartTools;
import com.zendarix.ywzz.app.view.base.view.LoadView;
import com.zendarix.ywzz.app.view.base.view.RecyclerView;
import com.zendarix.ywzz.app.view.business.view.BusinessHomeGroupBusinessView;
import com.zendarix.ywzz.app.view.business.view.BusinessHomeHotBusinessView;
import com.zendarix.ywzz.app.view.business.view.BusinessHomeTypeView;
import com.zendarix.ywzz.app.view.business.view.BusinessItem;

import common.image.ImageUrls;

import java.util.List;

public class BusinessHomeOflineFragment extends Fragment {

	@FieldIndices
	SwipeRefreshView srv;
	@FieldIndices
	RecyclerView rv;
	@FieldIndices
	LinearLayout ll_top;

	/**
	 * These banner views stay null until the first header refresh, and those null checks decide
	 * whether the banner block is built or only re-bound.
	 */
	GalleryView gv_banner;
	LinearLayout ll_banner_page;
	RelativeLayout rl_banner_page;
	LoadView loadv;
	@FieldIndices
	FrameLayout fl_load;

	/**
	 * Created lazily by startBanner, so it is null until the first start; stopBanner checks for
	 * that.
	 */
	private RepeatTimer BannerTimerTask;
	BusinessHomeTypeView businessHomeTypeView;
	BusinessHomeHotBusinessView businessHomeHotBusinessView;
	TextView textv_list;
	BusinessHomeGroupBusinessView businessHomeGroupBusinessView;
	/**
	 * Holds everything the screen shows: projectItems, tags, banners, hotProjects and
	 * projectGroups. The row count, the row views and the header read these fields directly, so
	 * they reflect whatever the last load left.
	 */
	private SecondaryHomeLoader BusinessHomeOflineModel = new SecondaryHomeLoader();

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_business_home_ofline;
	}

	@Override
	protected void initWindow() {
		initView();
	}

	/**
	 * loadv must exist before the first initOfline because each ListController takes it, and
	 * init_rv sets up the adapter and header before any data arrives.
	 */
	private void initView() {
		loadv = new LoadView(fl_load);
		init_rv();
		initOfline(1);
	}

	private void init_rv() {
		rv.initSwipeRefreshView(srv, new RecyclerView.OnSwipeRefreshListener() {
			@Override
			public void onRefresh() {
				initOfline(1);
			}
		});
		rv.setOnLoadMoreListener(new RecyclerView.OnLoadMoreListener() {
			@Override
			public void onLoad() {
				// Requests one page past the list's current page, e.g. page 2 shown means page 3
				// is asked for.
				initOfline(rv.getPage() + 1);
			}
		});
		rv.setLayoutManagerLinear();
		rv.setGetItemCount(new breeze.view.RecyclerView.ItemCountProvider() {

			@Override
			public int getItemCount() {
				return BusinessHomeOflineModel.projectItems.size();
			}
		});
		rv.setGetView(new breeze.view.RecyclerView.ItemViewRenderer() {

			@Override
			public void getView(final Context context, RelativeLayout container, final int position) {
				BusinessItem view = BusinessItem.getView(position, context, container,
						BusinessHomeOflineModel.projectItems.get(position));
				// Every row shows its top divider line.
				view.v_line_top.setVisibility(View.VISIBLE);
			}
		});
		rv.setAdapter();
		((ViewGroup) ll_top.getParent()).removeView(ll_top);
		rv.addHeader(ll_top);
	}

	public void initOfline(int newPage) {
		// Skips the load when there is no activity, since the callback builds views with
		// activity() as their Context.
		if (activity() == null) {
			return;
		}
		// A fresh ListController is built per call over the same projectItems list; its error
		// retry always restarts from page 1.
		BusinessHomeOflineModel.loadHome(newPage,
				new ListController(BusinessHomeOflineModel.projectItems, srv, rv, loadv, new LoadView.OnLoadErrorListener() {
					@Override
					public void onRefresh() {
						initOfline(1);
					}
				}, null), new SecondaryHomeLoader.SecondaryHomeRefreshListener() {

					@Override
					public void onRefresh() {
						// Runs only on the first refresh: a divider, the type view, then a divider
						// with a 10dp bottom margin. Divider height is dipToPixel(1) / 2 in
						// integer math, e.g. 3 px becomes 1 px.
						if (businessHomeTypeView == null) {
							View naviargation_line = new View(activity());
							naviargation_line.setBackgroundColor(ViewEffects.getColor(activity(), R.color.line));
							ll_top.addView(naviargation_line);
							ViewEffects.setSize(naviargation_line, getDisplayWidth(), dipToPixel(1) / 2);
							businessHomeTypeView = new BusinessHomeTypeView(activity());
							ll_top.addView(businessHomeTypeView);
							naviargation_line = new View(activity());
							naviargation_line.setBackgroundColor(ViewEffects.getColor(activity(), R.color.line));
							ll_top.addView(naviargation_line);
							ViewEffects.setSize(naviargation_line, getDisplayWidth(), dipToPixel(1) / 2);
							ViewEffects.setMargins(naviargation_line, 0, 0, 0, dipToPixel(10));
						}
						businessHomeTypeView.init(BusinessHomeOflineModel.tags, "1");
						// Banner
						if (gv_banner == null) {
							rl_banner_page = new RelativeLayout(activity());
							View banner_line = new View(activity());
							banner_line.setBackgroundColor(ViewEffects.getColor(activity(), R.color.line));
							ll_top.addView(banner_line);
							ViewEffects.setSize(banner_line, getDisplayWidth(), dipToPixel(1) / 2);
							gv_banner = new GalleryView(activity());
							gv_banner.setLoop(true);
							gv_banner.setBackgroundColor(ViewEffects.getColor(activity(), R.color.imgvBackground));
							// Lifting or cancelling a touch on the gallery resumes autoplay;
							// returning false leaves swipe handling to the gallery.
							gv_banner.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									switch (event.getAction()) {
									case MotionEvent.ACTION_UP:
									case MotionEvent.ACTION_CANCEL:
										startBanner();
										break;
									}
									return false;
								}
							});
							ll_banner_page = new LinearLayout(activity());
							ll_banner_page.setOrientation(LinearLayout.HORIZONTAL);
							ll_banner_page.setGravity(Gravity.CENTER_VERTICAL);
							rl_banner_page.addView(gv_banner);
							rl_banner_page.addView(ll_banner_page);
							ll_top.addView(rl_banner_page);

							ViewEffects.setSize(rl_banner_page, getDisplayWidth(), dipToPixel(100));
							ViewEffects.setSize(gv_banner, getDisplayWidth(), dipToPixel(100));
							ViewEffects.setSize(ll_banner_page, ViewGroup.LayoutParams.WRAP_CONTENT, dipToPixel(14));
							ViewEffects.getRelativeParams(ll_banner_page).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
									RelativeLayout.TRUE);
							ViewEffects.getRelativeParams(ll_banner_page).addRule(RelativeLayout.CENTER_HORIZONTAL,
									RelativeLayout.TRUE);
						}
						// Builds one resized image URL per banner in list order, so a gallery
						// position indexes both banners_temp and bannerOflineList.
						final List<KeyValueMap> bannerOflineList = BusinessHomeOflineModel.banners;
						String[] banners_temp = new String[bannerOflineList.size()];
						int k = 0;
						for (KeyValueMap map : bannerOflineList) {
							banners_temp[k] = ImageUrls.resize(map.getString("img", ""), getDisplayWidth(), 95);
							k++;
						}
						gv_banner.setInitListener(new GalleryView.OnImageInitListener() {
							@Override
							public void onInit(ImageView thisView, int position) {
								// The map is captured per image so a click opens that banner's own
								// jumpType and jumpValue.
								final KeyValueMap map = bannerOflineList.get(position);
								thisView.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
								thisView.setOnClickListener(new android.view.View.OnClickListener() {
									@Override
									public void onClick(View v) {
										StartTools.start(activity(), map.getString("jumpType", ""), map.getString("jumpValue", ""));
									}
								});
								// Touch down on an image pauses autoplay; the gallery listener
								// above restarts it on release.
								thisView.setOnTouchListener(new View.OnTouchListener() {

									@Override
									public boolean onTouch(View v, MotionEvent event) {
										switch (event.getAction()) {
										case MotionEvent.ACTION_DOWN:
											stopBanner();
											break;
										}
										return false;
									}
								});
							}
						});
						gv_banner.setPageListener(new GalleryView.OnPageSelectedListener() {
							@Override
							public void onPageSelected(int position) {
								// Recolours the dots: the selected one is opaque white and the
								// rest half-transparent white. The radius dipToPixel(7) / 2 on a
								// 7dp square gives a circle, e.g. 14 px wide with a 7 px radius.
								List<View> views = ViewEffects.collectViews(ll_banner_page);
								for (int j = 0; j < views.size(); j++) {
									ViewEffects.setRoundedBackground(views.get(j), (float) (dipToPixel(7) / 2),
											j == position ? 0xFFFFFFFF : 0x80FFFFFF);
								}
							}
						});
						gv_banner.setItems(banners_temp);
						// The whole banner block is hidden when there are no banners.
						rl_banner_page.setVisibility(banners_temp.length == 0 ? View.GONE : View.VISIBLE);
						// Dots are rebuilt on each refresh so their count matches the banners,
						// with the first one highlighted and a 5dp right gap between them.
						ll_banner_page.removeAllViews();
						for (int j = 0; j < banners_temp.length; j++) {
							View capsule = new View(activity());
							ll_banner_page.addView(capsule);
							ViewEffects.setSize(capsule, dipToPixel(7), dipToPixel(7));
							ViewEffects.setRoundedBackground(capsule, (float) (dipToPixel(7) / 2), j == 0 ? 0xFFFFFFFF : 0x80FFFFFF);
							ViewEffects.setMargins(capsule, 0, 0, dipToPixel(5), 0);
						}

						// Created once; its more button opens BusinessHotListActivity with type
						// "1", and a divider follows it.
						if (businessHomeHotBusinessView == null) {
							businessHomeHotBusinessView = new BusinessHomeHotBusinessView(activity());
							businessHomeHotBusinessView.ll_more.setOnClickListener(new ThrottledClickListener() {
								@Override
								public void onClick(View v, long currTime) {
									Bundle mBundle = new Bundle();
									mBundle.putString("type", "1");
									activity().startActivity(BusinessHotListActivity.class,mBundle);

								}
							});
							ll_top.addView(businessHomeHotBusinessView);
							View hot_line = new View(activity());
							hot_line.setBackgroundColor(ViewEffects.getColor(activity(), R.color.line));
							ll_top.addView(hot_line);
							ViewEffects.setSize(hot_line, getDisplayWidth(), dipToPixel(1) / 2);
						}
						businessHomeHotBusinessView.init(BusinessHomeOflineModel.hotProjects);
						if (businessHomeGroupBusinessView == null) {
							// Added once below the hot section with a 10dp top margin.
							ll_top.addView(businessHomeGroupBusinessView = new BusinessHomeGroupBusinessView(activity()));
							ViewEffects.setMargins(businessHomeGroupBusinessView, 0, dipToPixel(10), 0, 0);
						}
						businessHomeGroupBusinessView.setList(BusinessHomeOflineModel.projectGroups);
						// The list title is created once as the last header child, 30dp high with
						// 10dp left padding.
						if (textv_list == null) {
							textv_list = new TextView(activity());
							textv_list.setGravity(Gravity.CENTER_VERTICAL);
							textv_list.setPadding(dipToPixel(10), 0, 0, 0);
							textv_list.setTextSize(13);
							textv_list.setTextColor(ViewEffects.getColor(activity(), R.color.textMinor));
							textv_list.setText("业务列表");
							ll_top.addView(textv_list);
							ViewEffects.setSize(textv_list, getDisplayWidth(), dipToPixel(30));
						}
						// The title is hidden when there are no project items to head.
						textv_list.setVisibility(BusinessHomeOflineModel.projectItems.size() == 0 ? View.GONE
								: View.VISIBLE);
						// Restarts autoplay after every refresh; startBanner does nothing if the
						// timer is already running.
						startBanner();
					}
				});
	}

	/**
	 * Creates the timer on first use, and each tick moves the gallery to its next page. start is
	 * called only when the timer is stopped, so repeated calls do not restart a running cycle.
	 */
	public void startBanner() {
		if (BannerTimerTask == null) {
			BannerTimerTask = new RepeatTimer();
			BannerTimerTask.setListener(new RepeatTimer.TickListener() {
				@Override
				public void onTime(Object tid) {
					// Guards against ticks before the banner exists, since startBanner is public
					// and can run before the first refresh.
					if (gv_banner != null) {
						gv_banner.nextPage();
					}
				}
			});
		}
		if (BannerTimerTask.isStopped()) {
			BannerTimerTask.start(4000, -1);
		}
	}

	/**
	 * Does nothing when autoplay was never started.
	 */
	public void stopBanner() {
		if (BannerTimerTask != null)
			BannerTimerTask.stop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A refresh may have started the autoplay again after the pause stopped it.
		stopBanner();
	}

}
