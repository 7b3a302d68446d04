/*
 * Shows a company page: a header with profile fields, a paged list of its business items,
 * pull-to-refresh that stretches the header, and a title bar that fades in as the header scrolls
 * away. The CompanyPageApi object holds shared state, the info map and the pageItems list.
 * loadCompanyPage fills both, and the result callback, the recycler adapter and the avatar click
 * all read them. Every load goes through initData(page). onCreate, swipe refresh and error retry
 * request page 1, and load-more requests the next page. The header layout is moved into the
 * recycler as its header row, so its scroll offset drives the title opacity.
 */
package com.zendarix.ywzz.app.view.supplier;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.app.ThrottledClickListener;
import breeze.data.KeyValueMap;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.SwipeRefreshView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.list.ListController;
import com.zendarix.ywzz.app.company.CompanyPageApi;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.GalleryActivity;
import com.zendarix.ywzz.app.view.base.view.AvatarView;
import com.zendarix.ywzz.app.view.base.view.LoadView;
import com.zendarix.ywzz.app.view.base.view.RecyclerView;
import com.zendarix.ywzz.app.view.business.view.BusinessItem;

public class SupplierInfoActivity extends BaseActivity {

    @FieldIndices
    RecyclerView rv;
    @FieldIndices
    SwipeRefreshView srv;
    @FieldIndices
    LinearLayout ll_top, ll_business;
    @FieldIndices
    RelativeLayout rl_top;
    @FieldIndices
    ImageView imgv_top_background;
    @FieldIndices
    TextView textv_title, textv_business, textv_ceo_name, textv_industry, textv_date, textv_type, textv_business_license, textv_company_address, textv_company_name;
    @FieldIndices
    LinearLayout ll_business_license, ll_company_address, ll_list;
    @FieldIndices
    View v_title_background, v_back;
    @FieldIndices
    AvatarView avatarv;
    @FieldIndices
    RelativeLayout rl_title;

    /**
     * The info map and the pageItems list are read here, by the adapter and by the avatar click,
     * so they must stay consistent with what the list shows.
     */
    private CompanyPageApi SupplierInfoModel = new CompanyPageApi();
    /**
     * loadv is created in initView and is used for the not-found and error displays and by the
     * ListController.
     */
    LoadView loadv;

    private void initData(int page) {
        // While no company info has loaded yet, the header is hidden, the swipe view has no
        // target, and the title bar is fully opaque over the empty area.
        if (SupplierInfoModel.info.size() == 0) {
            srv.setTarget(null);
            rl_top.setVisibility(View.GONE);
            v_title_background.setAlpha(1F);
            textv_title.setAlpha(1F);
        }
        // The company id comes from the intent extra "id". The list controller gets the same
        // pageItems list the adapter reads, plus a retry that reloads page 1.
        SupplierInfoModel.loadCompanyPage(getIntent().getStringExtra("id"), page, new ListController(SupplierInfoModel.pageItems, srv, rv, loadv, new LoadView.OnLoadErrorListener() {
            @Override
            public void onRefresh() {
                // 刷新数据
                initData(1);
            }
        }, null), new CompanyPageApi.CompanyPageCallback() {
            @Override
            public void onResult(boolean result, boolean isNull, String message) {
                if (result) {
                    KeyValueMap map = SupplierInfoModel.info;

                    avatarv.setUrl(map.getString("avatar", "")).setType("3");
                    textv_company_name.setText(map.getString("companyName", ""));
                    textv_ceo_name.setText(map.getString("ceoName", ""));
                    textv_industry.setText(map.getString("industry", ""));
                    textv_date.setText(map.getString("date", ""));
                    textv_type.setText(map.getString("type", ""));
                    textv_business_license.setText(map.getString("license", ""));
                    textv_company_address.setText(map.getString("address", ""));
                    textv_business.setText(map.getString("business", ""));
                    // A missing key defaults to "", so each optional row is hidden when its value
                    // is absent or empty.
                    ll_business_license.setVisibility(map.getString("license", "").length() == 0 ? View.GONE : View.VISIBLE);
                    ll_company_address.setVisibility(map.getString("address", "").length() == 0 ? View.GONE : View.VISIBLE);
                    ll_business.setVisibility(map.getString("business", "").length() == 0 ? View.GONE : View.VISIBLE);
                    // The list section is hidden when the page has no business items.
                    ll_list.setVisibility(SupplierInfoModel.pageItems.size() == 0 ? View.GONE : View.VISIBLE);
                    srv.setTarget(rv);
                    rl_top.setVisibility(View.VISIBLE);
                    // With the header visible at the top, the title starts transparent; after
                    // this, onScroll controls its opacity.
                    v_title_background.setAlpha(0F);
                    textv_title.setAlpha(0F);
                } else {
                    // isNull means there is no such page. The whole swipe view is hidden and the
                    // not-found text is shown 148dp down.
                    if (isNull) {
                        srv.setVisibility(View.GONE);
                        rl_top.setVisibility(View.GONE);
                        v_title_background.setAlpha(1F);
                        textv_title.setAlpha(1F);
                        loadv.showNull(dipToPixel(148), ViewEffects.getString(SupplierInfoActivity.this, R.string.date_404));
                    } else {
                        // A failure before any info has loaded shows an error view with a retry. A
                        // failure after earlier data keeps the old header visible.
                        if (SupplierInfoModel.info.size() == 0) {
                            srv.setTarget(null);
                            rl_top.setVisibility(View.GONE);
                            v_title_background.setAlpha(1F);
                            textv_title.setAlpha(1F);

                            loadv.showError(dipToPixel(148), new LoadView.OnLoadErrorListener() {
                                @Override
                                public void onRefresh() {
                                    initData(1);
                                }
                            });
                        } else {
                            srv.setTarget(rv);
                            rl_top.setVisibility(View.VISIBLE);
                            v_title_background.setAlpha(0F);
                            textv_title.setAlpha(0F);
                        }
                    }
                    // The message can be null, and a toast is shown only when one is present.
                    if (message != null) {
                        showMessage(message);
                    }
                }
            }
        });
    }

    private void initView() {
        loadv = new LoadView(this);

        v_back.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onClick(View view, long currTime) {
                onBackPressed();
            }
        });
        // Double-tapping the title bar scrolls the list back to the top.
        ViewEffects.setOnDoubleClickListener(rl_title, new ViewEffects.DoubleClickListener() {
            @Override
            public void onDoubleClick(View view) {
                rv.scrollToTop();
            }
        });

        avatarv.init(dipToPixel(60));
        avatarv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onClick(View view, long currTime) {
                // Passes a one-element URL array to the gallery; if info has not loaded yet, the
                // element is "".
                String[] url = new String[]{SupplierInfoModel.info.getString("avatar", "")};
                Bundle bundle = new Bundle();
                bundle.putStringArray("url", url);
                startActivity(GalleryActivity.class, bundle);
            }
        });
        init_srv();
        init_rv();
    }

    private void init_rv() {
        rv.setOnScrollListener(new breeze.view.RecyclerView.ScrollListener() {
            // This caches the header row container while the header is on screen.
            View v_top;

            @Override
            public void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount, boolean draging, boolean flinging) {
                // The header offset only means something while the header row, position 0, is the
                // first visible item.
                if (firstVisibleItem == 0) {
                    if (v_top == null) {
                        // After addHeader, rl_top's grandparent is the row that moves inside the
                        // list, so its top becomes negative as it scrolls up.
                        v_top = (View) rl_top.getParent().getParent();
                    }
                    // Opacity is the scrolled distance over 197dp. At rest it is 0; scrolled up
                    // 98.5dp it is 0.5.
                    float alpha = ((float) -v_top.getTop()) / dipToPixel(197);
                    textv_title.setAlpha(alpha);
                    v_title_background.setAlpha(alpha);
                } else {
                    // The cache is cleared once the header leaves view, so the container is looked
                    // up again when the header returns.
                    v_top = null;
                    textv_title.setAlpha(1F);
                    v_title_background.setAlpha(1F);
                }
            }

            @Override
            public void onScrollStateChanged(int newState) {
            }
        });
        rv.setOnLoadMoreListener(new RecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoad() {
                // Load-more asks for the page after the list's current page.
                initData(rv.getPage() + 1);
            }
        });

        rv.setLayoutManagerLinear();
        rv.setGetItemCount(new breeze.view.RecyclerView.ItemCountProvider() {
            @Override
            public int getItemCount() {
                // The count comes from pageItems, so each position indexes that list directly, as
                // getView relies on.
                return SupplierInfoModel.pageItems.size();
            }
        });
        rv.setGetView(new breeze.view.RecyclerView.ItemViewRenderer() {
            @Override
            public void getView(Context context, RelativeLayout itemView, int position) {
                BusinessItem.getView(position, context, itemView, SupplierInfoModel.pageItems.get(position));
            }
        });
        rv.setAdapter();

        ViewGroup topViewParent = (ViewGroup) rl_top.getParent();
        // A view can have only one parent, so rl_top must leave its layout before addHeader
        // attaches it to the list.
        topViewParent.removeView(rl_top);
        rv.addHeader(rl_top);
    }

    private void init_srv() {
        // Each swipe lasts at most 400ms and can be pulled up to 100dp.
        srv.setMaxDuration(400L);
        srv.setSwipeHeight(dipToPixel(100));
        srv.setRefreshPercent(1.1F);
        srv.setSwipeListener(new SwipeRefreshView.SwipeRefreshListener() {
            int TopHeight;

            @Override
            public void onStart() {
                // The header height is captured when the swipe starts, so stretching is measured
                // from that base rather than growing on each call. Each swipe may reload once.
                TopHeight = rl_top.getHeight();
                Refresh = false;
            }

            @Override
            public void onSwipe(float fraction, float distance) {
                // Distance is truncated to whole pixels, so 30.7 becomes 30.
                int distanceI = (int) distance;
                // The header grows from the height captured in onStart, and the background image
                // grows from a 245dp base by the same amount.
                rl_top.getLayoutParams().height = TopHeight + distanceI;
                rl_top.requestLayout();
                imgv_top_background.getLayoutParams().height = dipToPixel(245) + distanceI;
                imgv_top_background.requestLayout();
                // Shifting ll_top by the same distance keeps the profile content moving with the
                // stretched background.
                ll_top.setTranslationY(distanceI);

                // Page 1 reloads once the swipe reaches 75% of its range. The Refresh flag blocks
                // repeat loads until onStart clears it for the next swipe.
                if (!Refresh && fraction >= 0.75F) {
                    Refresh = true;
                    initData(1);
                }
            }

            // Refresh is an instance field of this listener and starts false before the first
            // swipe.
            boolean Refresh = false;

            @Override
            public void onRefresh() {
            }

            @Override
            public void onRecycle(boolean completed) {
            }

            @Override
            public void onStop() {
            }
        });
    }

    @Override
    protected View getTitleView() {
        // Returning null gives no base title bar; the layout carries its own fading title.
        return null;
    }

    @Override
    protected Object getRootView() {
        return R.layout.activity_supplier_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewInjector.bindActivity(this);
        initView();
        // initView must run first, because it creates loadv, which initData hands to the
        // ListController.
        initData(1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending requests on this page's API object are cancelled as the activity is destroyed.
        SupplierInfoModel.cancelAll();
    }
}
