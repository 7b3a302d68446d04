/*
 * Builds the online business home screen: a paged list whose header holds a type grid, an
 * auto-advancing banner with page dots, a hot-business block, a group block and a list caption.
 * initWindow leads to initView, which wires the recycler view and loads page 1. Pull-to-refresh
 * and the error view's retry reload page 1, and load-more asks for the next page; each load hands
 * the loader a ListController over the loader's own projectItems. When the loader calls its
 * refresh listener, the header views are created on first use and then refilled from the loader's
 * tags, banners, hotProjects and projectGroups. The banner timer starts after each refresh, stops
 * while a finger is down on a banner image, restarts on release or cancel, and is stopped in
 * onDestroy.
 */
package com.zendarix.ywzz.app.view.business;

import android.content.Context;
import android.graphics.Color;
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
import com.zendarix.ywzz.app.business.PrimaryHomeLoader;
import com.zendarix.ywzz.app.tools.StartTools;
import com.zendarix.ywzz.app.view.base.view.LoadView;
import com.zendarix.ywzz.app.view.base.view.RecyclerView;
import com.zendarix.ywzz.app.view.business.view.BusinessHomeGroupBusinessView;
import com.zendarix.ywzz.app.view.business.view.BusinessHomeHotBusinessView;
import com.zendarix.ywzz.app.view.business.view.BusinessHomeTypeView;
import com.zendarix.ywzz.app.view.business.view.BusinessItem;

import common.image.ImageUrls;

import java.util.List;

public class BusinessHomeOnlineFragment extends Fragment {

    LoadView loadv;
    @FieldIndices
    RecyclerView rv;
    @FieldIndices
    SwipeRefreshView srv;
    @FieldIndices
    FrameLayout fl_load;
    GalleryView gv_banner;
    RelativeLayout rl_banner_page;
    LinearLayout ll_banner_page;
    @FieldIndices
    LinearLayout ll_top;
    BusinessHomeTypeView businessHomeTypeView;
    BusinessHomeHotBusinessView businessHomeHotBusinessView;
    BusinessHomeGroupBusinessView businessHomeGroupBusinessView;
    private RepeatTimer BannerTimerTask;
    /**
     * Owns every list the screen shows; projectItems is read by the item count and the row
     * renderer and passed to each ListController, so all of them see the same list.
     */
    private PrimaryHomeLoader BusinessHomeOnlineModel = new PrimaryHomeLoader();
    TextView textv_list;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_business_home_online;
    }

    /**
     * loadv must exist before the first initOnline call, because the ListController built there
     * takes it.
     */
    private void initView() {


        // init_rv runs before the first load so that ll_top is already the list header when the
        // refresh callback fills it.
        loadv = new LoadView(fl_load);
        init_rv();
        initOnline(1);


    }

    private void init_rv() {
        rv.initSwipeRefreshView(srv, new RecyclerView.OnSwipeRefreshListener() {
            @Override
            public void onRefresh() {
                initOnline(1);
            }
        });
        rv.setOnLoadMoreListener(new RecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoad() {
                // Asks for one past the page rv reports, e.g. 3 when it reports 2.
                initOnline(rv.getPage() + 1);
            }
        });
        rv.setLayoutManagerLinear();
        rv.setGetItemCount(new breeze.view.RecyclerView.ItemCountProvider() {
            @Override
            public int getItemCount() {
                // The count is read live from the loader's list, so it follows whatever the
                // ListController has put there.
                return BusinessHomeOnlineModel.projectItems.size();
            }
        });

        rv.setGetView(new breeze.view.RecyclerView.ItemViewRenderer() {
            @Override
            public void getView(final Context context, RelativeLayout rl, final int position) {
                BusinessItem listItem = BusinessItem.getView(position, context, rl, BusinessHomeOnlineModel.projectItems.get(position));
                // Every row shows its top divider.
                listItem.v_line_top.setVisibility(View.VISIBLE);
            }
        });


        rv.setAdapter();
        //设置下header
        ((ViewGroup) ll_top.getParent()).removeView(ll_top);
        rv.addHeader(ll_top);

    }


    public void initOnline(int page) {
        // Skips the load while activity() is null, since the callback below needs it to create
        // views.
        if (activity() != null) {
            BusinessHomeOnlineModel.loadHome(page, new ListController(
                    BusinessHomeOnlineModel.projectItems,
                    srv, rv, loadv,
                    new LoadView.OnLoadErrorListener() {
                        @Override
                        public void onRefresh() {
                            initOnline(1);
                        }
                    }, null), new PrimaryHomeLoader.PrimaryHomeRefreshListener() {
                @Override
                public void onRefresh() {
                    // This callback runs on every refresh, so each header block is created only
                    // while its field is null; otherwise ll_top would collect duplicates. The
                    // order of first creation fixes the header order: line, type grid, line, line,
                    // banner, hot block, line, group block, caption.
                    if (businessHomeTypeView == null) {
                        final View line1 = new View(activity());
                        line1.setBackgroundColor(ViewEffects.getColor(activity(), R.color.line));
                        ll_top.addView(line1);
                        // Integer division: if dipToPixel(1) returns 3 the line is 1 pixel high,
                        // and if it returns 1 the height is 0.
                        ViewEffects.setSize(line1, getDisplayWidth(), dipToPixel(1) / 2);

                        businessHomeTypeView = new BusinessHomeTypeView(activity());
                        ll_top.addView(businessHomeTypeView);

                        final View line = new View(activity());
                        line.setBackgroundColor(ViewEffects.getColor(activity(), R.color.line));
                        ll_top.addView(line);
                        ViewEffects.setSize(line, getDisplayWidth(), dipToPixel(1) / 2);
                        ViewEffects.setMargins(line, 0, 0, 0, dipToPixel(10));
                    }
                    // Same value as BusinessHotListActivity.Type_Online.
                    businessHomeTypeView.init(BusinessHomeOnlineModel.tags, "2");

                    if (gv_banner == null) {
                        rl_banner_page = new RelativeLayout(activity());
                        final View line2 = new View(activity());
                        line2.setBackgroundColor(ViewEffects.getColor(activity(), R.color.line));
                        ll_top.addView(line2);
                        ViewEffects.setSize(line2, getDisplayWidth(), dipToPixel(1) / 2);

                        gv_banner = new GalleryView(activity());
                        gv_banner.setLoop(true);
                        gv_banner.setBackgroundColor(ViewEffects.getColor(activity(), R.color.imgvBackground));
                        // Returns false so the gallery still handles the swipe; on release or
                        // cancel the autoplay is started again after the image listener stopped it
                        // on touch-down.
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

                        // The dot row is added after the gallery, so it is drawn on top of it, and
                        // the two rules below pin it to the bottom centre.
                        rl_banner_page.addView(gv_banner);
                        rl_banner_page.addView(ll_banner_page);

                        ll_top.addView(rl_banner_page);

                        ViewEffects.setSize(rl_banner_page, getDisplayWidth(), dipToPixel(100));
                        ViewEffects.setSize(gv_banner, getDisplayWidth(), dipToPixel(100));
                        ViewEffects.setSize(ll_banner_page, ViewGroup.LayoutParams.WRAP_CONTENT, dipToPixel(14));
                        ViewEffects.getRelativeParams(ll_banner_page).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        //水平居中
                        ViewEffects.getRelativeParams(ll_banner_page).addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

                    }

                    // Captured as final so the image and click listeners index the same list the
                    // items array is built from; each refresh installs new listeners bound to the
                    // current list.
                    final List<KeyValueMap> bannerOnlineList = BusinessHomeOnlineModel.banners;

                    String[] items = new String[bannerOnlineList.size()];
                    {
                        int i = 0;
                        for (KeyValueMap s : bannerOnlineList) {
                            // A banner without "img" passes an empty string to ImageUrls.resize.
                            items[i++] = ImageUrls.resize(s.getString("img", ""), getDisplayWidth(), 95);
                        }
                    }

                    gv_banner.setInitListener(new GalleryView.OnImageInitListener() {
                        @Override
                        public void onInit(ImageView view, int page) {
                            // Gallery page numbers line up with banner positions because items was
                            // filled in list order.
                            final KeyValueMap map = bannerOnlineList.get(page);
                            view.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    StartTools.start(activity(), map.getString("jumpType", ""), map.getString("jumpValue", ""));
                                }
                            });


                            // Touch-down stops the autoplay; returning false keeps the click
                            // listener above working.
                            view.setOnTouchListener(new View.OnTouchListener() {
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
                        public void onPageSelected(int page) {
                            // Recolours every dot: the selected page white, the rest 0x80FFFFFF,
                            // the same white at alpha 0x80 (128 of 255).
                            List<View> views = ViewEffects.collectViews(ll_banner_page);
                            for (int i = 0; i < views.size(); i++) {
                                ViewEffects.setRoundedBackground(views.get(i), (float) (dipToPixel(7) / 2), i == page ? Color.WHITE : 0x80FFFFFF);
                            }
                        }
                    });


                    gv_banner.setItems(items);
                    // With no banners the whole banner block, dots included, is hidden.
                    rl_banner_page.setVisibility((items.length == 0) ? View.GONE : View.VISIBLE);
                    // Dots are rebuilt on each refresh so their count matches items; with three
                    // banners, three 7-dip dots are added and the first starts white.
                    ll_banner_page.removeAllViews();
                    for (int i = 0; i < items.length; i++) {
                        final View view = new View(activity());
                        ll_banner_page.addView(view);
                        ViewEffects.setSize(view, dipToPixel(7), dipToPixel(7));
                        ViewEffects.setRoundedBackground(view, (float) (dipToPixel(7) / 2), (i == 0) ? Color.WHITE : 0x80FFFFFF);
                        ViewEffects.setMargins(view, 0, 0, dipToPixel(5), 0);
                    }

                    if (businessHomeHotBusinessView == null) {
                        businessHomeHotBusinessView = new BusinessHomeHotBusinessView(activity());
                        // Opens the hot list for the online type; ThrottledClickListener handles
                        // repeated taps.
                        businessHomeHotBusinessView.ll_more.setOnClickListener(new ThrottledClickListener() {
                            @Override
                            public void onClick(View v, long currTime) {
                                Bundle bundle = new Bundle();
                                bundle.putString("type", BusinessHotListActivity.Type_Online);
                                activity().startActivity(BusinessHotListActivity.class, bundle);// 显示活动页面
                            }
                        });
                        ll_top.addView(businessHomeHotBusinessView);

                        final View line = new View(activity());
                        line.setBackgroundColor(ViewEffects.getColor(activity(), R.color.line));
                        ll_top.addView(line);
                        ViewEffects.setSize(line, getDisplayWidth(), dipToPixel(1) / 2);
                    }
                    // Header blocks are refilled on every refresh even when created earlier, so
                    // reloaded data replaces the old content.
                    businessHomeHotBusinessView.init(BusinessHomeOnlineModel.hotProjects);


                    if (businessHomeGroupBusinessView == null) {
                        businessHomeGroupBusinessView = new BusinessHomeGroupBusinessView(activity());
                        ll_top.addView(businessHomeGroupBusinessView);
                        ViewEffects.setMargins(businessHomeGroupBusinessView, 0, dipToPixel(10), 0, 0);
                    }
                    businessHomeGroupBusinessView.setList(BusinessHomeOnlineModel.projectGroups);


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
                    // The caption is hidden whenever projectItems is empty after this refresh.
                    textv_list.setVisibility(BusinessHomeOnlineModel.projectItems.size() == 0 ? View.GONE : View.VISIBLE);

                    //开始计时
                    startBanner();

                }
            });
        }
    }


    @Override
    protected void initWindow() {
        initView();
    }


    /**
     * The timer is created once and started only when stopped, so repeated calls from each refresh
     * and each touch release do not stack timers; each tick advances gv_banner by one page,
     * guarded in case the banner was never built.
     */
    public void startBanner() {
        if (BannerTimerTask == null) {
            BannerTimerTask = new RepeatTimer();
            BannerTimerTask.setListener(new RepeatTimer.TickListener() {
                @Override
                public void onTime(Object task) {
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
     * Does nothing when startBanner has never run.
     */
    public void stopBanner() {
        if (BannerTimerTask != null) {
            BannerTimerTask.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A refresh may have started the autoplay again after the pause stopped it.
        stopBanner();
    }

}
