/*
 * Shows the detail screen for one business item, fetched by the "id" intent extra, and keeps it
 * current. onCreate calls ViewInjector.bindActivity, then initEvent, initView and initData, in
 * that order. initData hides the content, shows a loader and asks ProjectDetailModel for the
 * detail. On success it fills the banner, explanation rows, supplier, case, similar items and the
 * purchase or group-buy area from projectInfo. Event subscribers either reload through initData or
 * patch the collection flag or cart badge. The banner timer runs between onResume and onPause and
 * pauses while the banner is touched.
 */
package com.zendarix.ywzz.app.view.business;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.app.ThrottledClickListener;
import breeze.data.KeyValueMap;
import breeze.events.EventSubscriber;
import breeze.task.RepeatTimer;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.GalleryView;
import breeze.view.ImageView;
import breeze.view.ScrollView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.business.ProjectDetailModel;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.GalleryActivity;
import com.zendarix.ywzz.app.view.base.WebActivity;
import com.zendarix.ywzz.app.view.base.view.AvatarView;
import com.zendarix.ywzz.app.view.base.view.LoadView;
import com.zendarix.ywzz.app.view.base.view.ShareView;
import com.zendarix.ywzz.app.view.base.view.SupplierConversationView;
import com.zendarix.ywzz.app.view.base.view.TitleView;
import com.zendarix.ywzz.app.view.business.view.BusinessItem;
import com.zendarix.ywzz.app.view.business.view.InventoryCountView;
import com.zendarix.ywzz.app.view.home.ShoppingCartActivity;
import com.zendarix.ywzz.app.view.supplier.SupplierInfoActivity;

import common.image.ImageUrls;

import java.util.List;

public class BusinessInfoActivity extends BaseActivity {
	/**
	 * Created in initView, not taken from the layout; initData uses it for the loading, error and
	 * empty states, so initView must run first.
	 */
	LoadView loadv;

	/**
	 * Created in initView; the share icon opens it, and onBackPressed closes it before leaving the
	 * screen.
	 */
	ShareView sharev;

	@FieldIndices
	ScrollView sv;

	@FieldIndices
	LinearLayout ll_menu, ll_supplier_conversation, ll_business_collection, ll_explain, ll_group_info;

	@FieldIndices
	RelativeLayout rl_supplier, rl_info;

	/**
	 * Built in getTitleView and placed in the title bar; initData hides it while loading and shows
	 * it with the content.
	 */
	RelativeLayout rl_shopping_cart;

	@FieldIndices
	TextView textv_business_collection, textv_business_buy, textv_shopping_cart, textv_name,
			textv_sub_name, textv_cost, textv_on_shelf, textv_group_deadline, textv_group_countAmount, textv_group_inventoryCount;
	/**
	 * Cart badge inside rl_shopping_cart; setShoppingCartCount sets its text, size and visibility.
	 */
	TextView textv_shopping_cart_count;

	@FieldIndices
	View v_business_collection;
	/**
	 * Share icon built in getTitleView; initData keeps it hidden until a successful, on-shelf
	 * load.
	 */
	View v_share;

	@FieldIndices
    ImageView imgv_case_logo;
	@FieldIndices
    FrameLayout fl_no_inventory, fl_business_buy, fl_shopping_cart;
	@FieldIndices
    InventoryCountView icv;
	@FieldIndices
    GalleryView gv_banner;
	@FieldIndices
    LinearLayout ll_case, ll_like_business, ll_like_business_list;

	@FieldIndices
    AvatarView avatarv_supplier;

	@FieldIndices
	TextView textv_supplier_name, textv_supplier_industry, textv_case_name, textv_case_customer, textv_case_exposure,
			textv_case_duration, textv_case_platform, textv_case_region, textv_case_effect;
	@FieldIndices
	View v_case_exposure, v_case_duration, v_case_platform;

	/**
	 * Created in getTitleView; initData sets its title to the project name.
	 */
	TitleView titlev;
	/**
	 * Created in initView and shown by the supplier-conversation click with the supplier's contact
	 * strings.
	 */
	SupplierConversationView supplierConversationView;

	/**
	 * Created lazily by the first startBanner call, so it is null before that; stopBanner checks
	 * for null.
	 */
	private RepeatTimer BannerTimerTask;

	/**
	 * After a successful loadDetail, projectInfo holds the loaded detail. The click, share and
	 * event handlers all read it, so they expect a load to have completed.
	 */
	private ProjectDetailModel BusinessModel = new ProjectDetailModel();

	/**
	 * Runs on create, on each retry, on login or logout, and when a matching inventory event
	 * arrives. Each run rebuilds every section of the screen.
	 */
	private void initData() {
		this.sv.setVisibility(View.GONE);
		this.ll_menu.setVisibility(View.GONE);
		this.rl_shopping_cart.setVisibility(View.GONE);
		this.v_share.setVisibility(View.GONE);
        this.loadv.showLoad(-1);
        // The request uses the intent's id, so a reload always fetches the same item.
        this.BusinessModel.loadDetail(getIntent().getStringExtra("id"), new ProjectDetailModel.DetailCallback() {
            @Override
            public boolean onError(int errorCode) {
                // On a request error the content and title icons stay hidden and the error view
                // offers a retry that re-runs initData.
                sv.setVisibility(View.GONE);
                ll_menu.setVisibility(View.GONE);
                rl_shopping_cart.setVisibility(View.GONE);
                v_share.setVisibility(View.GONE);
				loadv.showError(-1, new LoadView.OnLoadErrorListener() {
					@Override
					public void onRefresh() {
                        initData();
                    }
				});
				return true;
            }

            @Override
            public void onResult(boolean success, boolean isNull, String message) {
                if (success) {
                    // The success path fills every section first; the scroll view, menu and title
                    // icons become visible only afterwards.
                    loadv.hide();
                    final KeyValueMap map = BusinessModel.projectInfo;
                    final String[] topImg = (String[]) map.get("topImg");
                    // The clone is taken before the loop below rewrites topImg element by element,
                    // so originalUrl keeps the URLs as they came from the map.
                    final String[] originalUrl = ((String[]) map.get("topImg")).clone();
                    for (int i = 0; i < topImg.length; i++) {
                        // Each banner URL is replaced in place by its resized form, sized to the
                        // display width.
                        topImg[i] = ImageUrls.resize(topImg[i], getDisplayWidth(), 75);
                    }
                    gv_banner.setLoop(true);
                    // Each banner image opens GalleryActivity with the resized list, the original
                    // list and its own position.
                    gv_banner.setInitListener(new GalleryView.OnImageInitListener() {
                        @Override
                        public void onInit(final ImageView imagev, final int position) {
                            imagev.setOnClickListener(new ThrottledClickListener() {
                                @Override
                                public void onClick(View v, long currTime) {
                                    Bundle bundle = new Bundle();
                                    bundle.putStringArray("url", topImg);
                                    bundle.putStringArray("originalUrl", originalUrl);
                                    bundle.putInt("position", position);
                                    startActivity(GalleryActivity.class, bundle);
                                }
                            });
                            imagev.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                            // Pause auto-scrolling while the user touches the banner
                            imagev.setOnTouchListener(new View.OnTouchListener() {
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
                    // Paired with the per-image ACTION_DOWN handler: the timer stops when a finger
                    // goes down on an image and restarts on ACTION_UP or ACTION_CANCEL, so the
                    // banner does not auto-advance while it is being dragged.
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
                    gv_banner.setItems(topImg);

                    titlev.setTitle(map.getString("name", ""));
                    textv_name.setText(map.getString("name", ""));
                    textv_sub_name.setText(map.getString("subName", ""));
                    textv_cost.setText("单价: " + map.getString("cost", ""));

                    List<KeyValueMap> explainList = (List<KeyValueMap>) map.get("explain");
                    // The rows are cleared first because initData can run again on this same
                    // screen; otherwise every reload would append another copy of each row.
                    ll_explain.removeAllViews();
                    ll_explain.setVisibility(View.GONE);
                    if (explainList.size() > 0) {
                        ll_explain.setVisibility(View.VISIBLE);
                        for (KeyValueMap explainMap : explainList) {
                            // Each explanation becomes one RelativeLayout row: a 15dp tag icon,
                            // the name to its right on one ellipsized line, and the explanation
                            // text below the name. Rows are separated by 25dp of bottom padding.
                            RelativeLayout rl_root = new RelativeLayout(BusinessInfoActivity.this);
                            rl_root.setPadding(0, 0, 0, dipToPixel(25));
                            ll_explain.addView(rl_root);

                            ImageView imgv_explain = new ImageView(rl_root.getContext());
                            rl_root.addView(imgv_explain);
                            // Generated ids are required because the RIGHT_OF, BELOW and
                            // ALIGN_LEFT rules below refer to sibling views by id.
                            imgv_explain.setId(ViewEffects.nextId());
                            imgv_explain.setImageResource(R.drawable.ic_business_explain_tag);
                            ViewEffects.setSize(imgv_explain, dipToPixel(15), dipToPixel(15));
                            ViewEffects.setMargins(imgv_explain, 0, dipToPixel(2), 0, 0);

                            TextView textv_name = new TextView(rl_root.getContext());
                            rl_root.addView(textv_name);
                            textv_name.setText(explainMap.getString("name", ""));
                            textv_name.setId(ViewEffects.nextId());
                            textv_name.setTextSize(12);
                            textv_name.setTextColor(ViewEffects.getColor(rl_root.getContext(), R.color.textMain));
                            textv_name.setMaxLines(1);
                            textv_name.setEllipsize(TextUtils.TruncateAt.END);
                            ViewEffects.getRelativeParams(textv_name).addRule(RelativeLayout.RIGHT_OF, imgv_explain.getId());
                            ViewEffects.setMargins(textv_name, dipToPixel(10), 0, dipToPixel(10), 0);

                            TextView textv_explain = new TextView(rl_root.getContext());
                            rl_root.addView(textv_explain);
                            textv_explain.setText(explainMap.getString("explain", ""));
                            textv_explain.setId(ViewEffects.nextId());
                            textv_explain.setTextSize(12);
                            textv_explain.setTextColor(ViewEffects.getColor(rl_root.getContext(), R.color.textMinor));
                            ViewEffects.getRelativeParams(textv_explain).addRule(RelativeLayout.BELOW, textv_name.getId());
                            // Aligning left with the name, not the row, starts the explanation
                            // under the name instead of under the icon.
                            ViewEffects.getRelativeParams(textv_explain).addRule(RelativeLayout.ALIGN_LEFT, textv_name.getId());
                            ViewEffects.setMargins(textv_explain, 0, dipToPixel(5), dipToPixel(10), 0);
                        }
                    }

                    // The same supplierInfo map is read again in onClick for the conversation
                    // panel's contact strings.
                    final KeyValueMap mapSupplier = (KeyValueMap) map.get("supplierInfo");
                    rl_supplier.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onClick(View v, long currTime) {
                            Bundle bundle = new Bundle();
                            bundle.putString("id", mapSupplier.getString("id", ""));
                            startActivity(SupplierInfoActivity.class, bundle);
                        }
                    });
                    avatarv_supplier.setUrl(mapSupplier.getString("avatar", "")).setType("3");
                    textv_supplier_name.setText(mapSupplier.getString("companyName", ""));
                    textv_supplier_industry.setText("所属行业: " + mapSupplier.getString("industry", ""));

                    // The case card is hidden by default and shown only when hasCase is true.
                    // Tapping it opens WebActivity with the case's detailsUrl.
                    ll_case.setVisibility(View.GONE);
                    if (map.getBoolean("hasCase", false)) {
                        final KeyValueMap mapCase = (KeyValueMap) map.get("case");
                        imgv_case_logo.setUrl(ImageUrls.resize(mapCase.getString("coverImg", ""), dipToPixel(60), 95)).load();
                        textv_case_name.setText(mapCase.getString("projectName", ""));
                        textv_case_customer.setText("购买公司: " + mapCase.getString("customer", ""));
                        textv_case_exposure.setText(mapCase.getString("exposure", ""));
                        textv_case_duration.setText(mapCase.getString("duration", ""));
                        textv_case_platform.setText(mapCase.getString("platform", ""));
                        textv_case_region.setText(mapCase.getString("region", ""));
                        textv_case_effect.setText(mapCase.getString("effect", ""));
                        ll_case.setOnClickListener(new ThrottledClickListener() {
                            @Override
                            public void onClick(View v, long currTime) {
                                Bundle bundle = new Bundle();
                                bundle.putString("url", mapCase.getString("detailsUrl", ""));
                                startActivity(WebActivity.class, bundle);
                            }
                        });
                        ll_case.setVisibility(View.VISIBLE);
                    }

                    // Cleared before rebuilding, for the same reason as the explanation rows.
                    ll_like_business_list.removeAllViews();
                    ll_like_business.setVisibility(View.GONE);
                    List<KeyValueMap> likeBusinessList = (List<KeyValueMap>) map.get("likeBusiness");
                    if (likeBusinessList.size() > 0) {
                        ll_like_business.setVisibility(View.VISIBLE);
                        // Tapping a similar item starts another BusinessInfoActivity with that
                        // item's id, on top of this one.
                        for (final KeyValueMap mapBusiness : likeBusinessList) {
                            BusinessItem item = new BusinessItem(ll_like_business_list.getContext());
                            ll_like_business_list.addView(item.getRootView());
                            item.getRootView().setPadding(0, 0, 0, dipToPixel(7));
                            ViewEffects.removeFocusEffect(item.ll_root);
                            ViewEffects.attachFocusEffects(new View[]{item.ll_root});
                            item.setLogo(mapBusiness.getString("coverImg", ""));
                            item.setCollectionVolume(mapBusiness.getString("favnum", ""));
                            item.setName(mapBusiness.getString("name", ""));
                            item.setSubName(mapBusiness.getString("subName", ""));
                            item.setTradingVolume(mapBusiness.getString("vol", ""));
                            item.setCost(mapBusiness.getString("amount", ""));
                            item.ll_root.setOnClickListener(new ThrottledClickListener() {
                                @Override
                                public void onClick(View v, long currTime) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("id", mapBusiness.getString("id", ""));
                                    startActivity(BusinessInfoActivity.class, bundle);
                                }
                            });
                        }
                    }

                    // In group-buy mode the add-to-cart button is hidden. With an inventoryCount
                    // of 0, the buy button is hidden and the no-inventory frame shows at half
                    // opacity instead.
                    if (map.getBoolean("hasGroup", false)) {
                        final KeyValueMap groupMap = (KeyValueMap) map.get("group");
                        fl_shopping_cart.setVisibility(View.GONE);
                        if (groupMap.getInt("inventoryCount", 0) == 0) {
                            fl_business_buy.setVisibility(View.GONE);
                            fl_no_inventory.setAlpha(0.5f);
                            fl_no_inventory.setVisibility(View.VISIBLE);
                        } else {
                            fl_business_buy.setVisibility(View.VISIBLE);
                            fl_no_inventory.setVisibility(View.GONE);
                        }
                        ll_group_info.setVisibility(View.VISIBLE);
                        textv_group_deadline.setText("结束时间: " + groupMap.getString("deadline", ""));
                        textv_group_countAmount.setText(groupMap.getString("countAmount", ""));
                        textv_group_inventoryCount.setText("剩余" + groupMap.getString("inventoryCount", "") + "份");
                        // The float cast keeps the division from being truncated to an integer.
                        // For example, inventoryCount 3 and count 10 give 1 - 0.3 = 0.7, the share
                        // already sold.
                        icv.setProportion(1 - (float) groupMap.getInt("inventoryCount", 0) / groupMap.getInt("count", 0));
                        // The info block sits 220dp from the top when group info is shown and
                        // 140dp otherwise; the off-shelf branch below also resets it to 140dp.
                        ViewEffects.setMargins(rl_info, dipToPixel(10), dipToPixel(220), dipToPixel(10), 0);
                    } else {
                        ll_group_info.setVisibility(View.GONE);
                        fl_shopping_cart.setVisibility(View.VISIBLE);
                        fl_business_buy.setVisibility(View.VISIBLE);
                        fl_no_inventory.setVisibility(View.GONE);
                        ViewEffects.setMargins(rl_info, dipToPixel(10), dipToPixel(140), dipToPixel(10), 0);
                    }

                    // Shown only after every section above is filled, so a partly built screen
                    // never appears.
                    sv.setVisibility(View.VISIBLE);
                    ll_menu.setVisibility(View.VISIBLE);
                    rl_shopping_cart.setVisibility(View.VISIBLE);
                    v_share.setVisibility(View.VISIBLE);

                    // Must run after the reveal above: an off-shelf item undoes part of it. It
                    // hides group info, the cart and share icons, and moves the info block back to
                    // 140dp. The overlay returns true for every touch, so the views beneath it
                    // cannot be used.
                    if (!BusinessModel.projectInfo.getBoolean("onShelf", false)) {
                        // Consume all touches so the off-shelf overlay blocks the views beneath it
                        textv_on_shelf.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });

                        textv_on_shelf.setVisibility(View.VISIBLE);
                        ll_group_info.setVisibility(View.GONE);
                        ViewEffects.setMargins(rl_info, dipToPixel(10), dipToPixel(140), dipToPixel(10), 0);
                        rl_shopping_cart.setVisibility(View.GONE);
                        v_share.setVisibility(View.GONE);
                    } else {
                        textv_on_shelf.setVisibility(View.GONE);
                    }

                    // Both calls read the freshly loaded projectInfo. A missing shoppingCartCount
                    // defaults to 0, which hides the badge.
                    setCollection();

                    setShoppingCartCount(map.getLong("shoppingCartCount", 0L));
                } else {
                    // isNull shows the empty view with the date_404 text and no retry. Other
                    // failures show the error view with a retry. In both cases the model's message
                    // is shown as well.
                    if (isNull) {
                        sv.setVisibility(View.GONE);
                        ll_menu.setVisibility(View.GONE);
                        rl_shopping_cart.setVisibility(View.GONE);
                        v_share.setVisibility(View.GONE);
                        loadv.showNull(-1, ViewEffects.getString(BusinessInfoActivity.this, R.string.date_404));
                    } else {
                        sv.setVisibility(View.GONE);
                        ll_menu.setVisibility(View.GONE);
                        rl_shopping_cart.setVisibility(View.GONE);
                        v_share.setVisibility(View.GONE);
                        loadv.showError(-1, new LoadView.OnLoadErrorListener() {
                            @Override
                            public void onRefresh() {
                                initData();
                            }
                        });
                    }
                    showMessage(message);
                }
            }
        });
	}

	/**
	 * Kept as fields so onDestroy can call remove on each one.
	 */
	private EventSubscriber LoginEvent, LogoutEvent, BusinessCollectionEvent, BusinessRefreshShoppingCartCountEvent, BusinessGroupInventoryCount0Event, BusinessGroupInventoryCount1Event;

	/**
	 * Builds six subscribers, each identified by the string that getCode returns. Four of them
	 * re-run initData; the other two update one value in place.
	 */
	private void initEvent() {
        // A login re-runs initData, reloading the whole detail.
        LoginEvent = new EventSubscriber() {
            @Override
            public String getCode() {
                return "Code_Login";
            }

            @Override
            public void onEvent(Object data) {
                initData();
            }
        };
        // A logout also re-runs initData.
        LogoutEvent = new EventSubscriber() {
            @Override
            public String getCode() {
                return "Code_Logout";
            }

            @Override
            public void onEvent(Object data) {
                initData();
            }
        };
		BusinessCollectionEvent = new EventSubscriber() {
			@Override
			public String getCode() {
				return "Code_Business_Collection";
			}

			@Override
			public void onEvent(Object data) {
				// data: [0] = new collection state, [1] = affected business ids
				final Object[] payload = (Object[]) data;
				// Only the first matching id matters; the loop breaks after updating collection
				// and refreshing the icon and label.
				final String[] ids = (String[]) payload[1];
				for (String id : ids) {
					if (BusinessModel.projectInfo.getString("id", "").equals(id)) {
						BusinessModel.projectInfo.put("collection", payload[0]);
						setCollection();
						break;
					}
				}
			}
		};
        BusinessRefreshShoppingCartCountEvent = new EventSubscriber() {
            @Override
            public String getCode() {
                return "Code_Business_Refresh_ShoppingCartCount";
            }

            @Override
            public void onEvent(Object data) {
                // The payload must be a Long; it is unboxed and passed straight to the badge.
                setShoppingCartCount((Long) data);
            }
        };
        BusinessGroupInventoryCount0Event = new EventSubscriber() {
            @Override
            public String getCode() {
                return "Code_Business_Group_Inventory_Count_0";
            }

            @Override
            public void onEvent(Object data) {
                // Matched against the intent id rather than projectInfo, so the check works even
                // before a load has finished.
                String id = getIntent().getStringExtra("id");
                // This event carries a list of maps, each checked by its "id" key; a match reloads
                // the screen.
                List<KeyValueMap> maps = (List<KeyValueMap>) data;
                for (KeyValueMap map : maps) {
                    if (map.getString("id", "").equals(id)) {
                        initData();
                        break;
                    }
                }
            }
        };
        BusinessGroupInventoryCount1Event = new EventSubscriber() {
            @Override
            public String getCode() {
                return "Code_Business_Group_Inventory_Count_1";
            }

            @Override
            public void onEvent(Object data) {
                String id = getIntent().getStringExtra("id");
                // This event carries plain id strings instead of maps; a match also reloads the
                // screen.
                List<String> ids = (List<String>) data;
                for (String s : ids) {
                    if (s.equals(id)) {
                        initData();
                        break;
                    }
                }
            }
        };
	}

	/**
	 * Runs after binding and before initData, which uses loadv created here. The stroke width is
	 * dipToPixel(1)/2 in integer pixels; for example, a 3px dip gives a 1px stroke.
	 */
	private void initView() {
        ViewEffects.attachFocusEffects(rl_supplier, ll_case, ll_supplier_conversation, ll_business_collection,
                textv_business_buy, textv_shopping_cart);
        loadv = new LoadView(this);
        supplierConversationView = new SupplierConversationView(this);
        sharev = new ShareView(this);
        avatarv_supplier.init(dipToPixel(45));
        ViewEffects.setFilledStrokeBackground(rl_info, dipToPixel(1)/2, dipToPixel(5), 0xFFFFFFFF, ViewEffects.getColor(BusinessInfoActivity.this, R.color.line));
        ViewEffects.setFilledStrokeBackground(ll_explain, dipToPixel(1)/2, dipToPixel(5), 0xFFFFFFFF, ViewEffects.getColor(BusinessInfoActivity.this, R.color.line));
        // The corner radius is dipToPixel(1)+dipToPixel(1)/2; with a 3px dip that gives 3 + 1 =
        // 4px. Each case tag gets its own fill color.
        ViewEffects.setFilledStrokeBackground(v_case_exposure, dipToPixel(1)/2, dipToPixel(1)+dipToPixel(1)/2, 0xFF57D1C2, 0xFF000000);
        ViewEffects.setFilledStrokeBackground(v_case_duration, dipToPixel(1)/2, dipToPixel(1)+dipToPixel(1)/2, 0xFFFBAA5B, 0xFF000000);
        ViewEffects.setFilledStrokeBackground(v_case_platform, dipToPixel(1)/2, dipToPixel(1)+dipToPixel(1)/2, 0xFFFF7777, 0xFF000000);
	}

    /**
     * The label lists the same four view names that the switch cases below handle.
     */
    @MethodLabel(label = "ll_supplier_conversation,ll_business_collection,textv_shopping_cart,textv_business_buy")
	private void onClick(View v) {
		// Shared by all cases, but only the buy case puts anything in it.
		final Bundle bundle = new Bundle();
		switch (v.getId()) {
			case R.id.ll_supplier_conversation: {
				// Every case first calls login() and skips its action when that returns true.
				if (login()) break;

				final KeyValueMap supplierMap = (KeyValueMap) BusinessModel.projectInfo.get("supplierInfo");
                supplierConversationView.show(this, supplierMap.getString("weChat", ""), supplierMap.getString("qq", ""));
			} break;
			case R.id.ll_business_collection: {
				if (login()) break;

                // Requests the opposite of the current flag. The callback only reports failures;
                // the icon and label change through setCollection, which in this file runs after a
                // load and on Code_Business_Collection events.
                boolean collection = !BusinessModel.projectInfo.getBoolean("collection", false);
                BusinessModel.setCollection(collection, BusinessModel.projectInfo.getString("id", ""), new ProjectDetailModel.CollectionCallback() {
                    @Override
                    public boolean onError(int errorCode) {
                        return true;
                    }

                    @Override
                    public void onResult(boolean success, String message) {
                        if (!success) {
                            showMessage(message);
                        }
                    }
                });
			} break;
			case R.id.textv_shopping_cart: {
				if (login()) break;
				// The message is shown on both success and failure. The badge is not changed here;
				// it changes only after a load or on the refresh-count event.
				BusinessModel.addToCart(BusinessModel.projectInfo.getString("id", ""), new ProjectDetailModel.AddToCartCallback() {
                    @Override
                    public boolean onError(int errorCode) {
                        return true;
                    }

                    @Override
                    public void onResult(boolean success, String message) {
                        showMessage(message);
                    }
                });

			} break;
			case R.id.textv_business_buy: {
				if (login()) break;

				// Opens the buy screen for the loaded project's id.
				bundle.putString("id", BusinessModel.projectInfo.getString("id", ""));
				startActivity(BusinessBuyActivity.class, bundle);
			} break;
		}
	}

	@Override
	protected Object getRootView() {
		// Returns the layout resource id, typed as Object.
		return R.layout.activity_business_info;
	}

	@Override
	protected View getTitleView() {
		// The title text is sized to 60% of the display width, for example 648px on a 1080px-wide
		// screen.
		titlev = new TitleView(this);
		ViewEffects.setSize(titlev.textv_title, (int) (getDisplayWidth() * 0.6f), dipToPixel(48));

        rl_shopping_cart = new RelativeLayout(this);
		rl_shopping_cart.setBackgroundResource(R.drawable.ic_shopping_cart);
        rl_shopping_cart.setVisibility(View.GONE);
        rl_shopping_cart.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onClick(View v, long currTime) {
                startActivity(ShoppingCartActivity.class);
				overridePendingTransition();
            }
        });
		titlev.addView(rl_shopping_cart);
		ViewEffects.attachFocusEffectWithColor(rl_shopping_cart, 0.0f, 0x10FFFFFF);
		ViewEffects.setSize(rl_shopping_cart, dipToPixel(48), dipToPixel(48));
		// Both icons are 48dp squares aligned to the parent's right edge. The cart's 48dp right
		// margin places it just left of the share icon, which has no margin. Both start hidden
		// until a load succeeds.
		ViewEffects.setMargins(rl_shopping_cart, 0, 0, dipToPixel(48), 0);
		ViewEffects.getRelativeParams(rl_shopping_cart).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		textv_shopping_cart_count = new TextView(this);
		textv_shopping_cart_count.setTextColor(0xFFFFFFFF);
		textv_shopping_cart_count.setTextSize(8);
		textv_shopping_cart_count.setGravity(Gravity.CENTER);
        textv_shopping_cart_count.setVisibility(View.GONE);
		rl_shopping_cart.addView(textv_shopping_cart_count);
		// The badge is a 12dp circle (6dp corner radius) near the cart icon's top-right corner;
		// setShoppingCartCount widens it for two digits.
		ViewEffects.setSize(textv_shopping_cart_count, dipToPixel(12), dipToPixel(12));
		ViewEffects.setRoundedBackground(textv_shopping_cart_count, dipToPixel(6), ViewEffects.getColor(BusinessInfoActivity.this, R.color.textRed));
		ViewEffects.setMargins(textv_shopping_cart_count, 0, dipToPixel(10), dipToPixel(9), 0);
		ViewEffects.getRelativeParams(textv_shopping_cart_count).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		v_share = new View(this);
		v_share.setBackgroundResource(R.drawable.ic_share);
		v_share.setVisibility(View.GONE);
		v_share.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onClick(View v, long currTime) {
                // Shares with type "1" and the loaded project's id.
                sharev.show(BusinessInfoActivity.this, "1", BusinessModel.projectInfo.getString("id", ""));
			}
		});
		titlev.addView(v_share);
		ViewEffects.attachFocusEffectWithColor(v_share, 0.0f, 0x10FFFFFF);
		ViewEffects.setSize(v_share, dipToPixel(48), dipToPixel(48));
		ViewEffects.getRelativeParams(v_share).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		return titlev;
	}

	@Override
	public void onBackPressed() {
		// Back closes the conversation panel first, then the share panel, and leaves the screen
		// only when neither is showing.
		if (null != supplierConversationView && supplierConversationView.isShow()) {
			supplierConversationView.hide();
		} else if (null != sharev && sharev.isShow()) {
			sharev.hide();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binding must come first, because initView and initData dereference the annotated fields.
		ViewInjector.bindActivity(this);
		initEvent();
		initView();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The banner runs from onResume and stops in onPause, so it never advances while the
		// screen is paused.
		startBanner();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopBanner();
	}

	@Override
	protected void onDestroy() {
		// Pending model requests are cancelled and every subscriber is removed; the null checks
		// cover fields that were never assigned.
		super.onDestroy();

		BusinessModel.cancelAll();

		if (null != LoginEvent) LoginEvent.remove();
        if (null != LogoutEvent) LogoutEvent.remove();
		if (null != BusinessCollectionEvent) BusinessCollectionEvent.remove();
		if (null != BusinessRefreshShoppingCartCountEvent) BusinessRefreshShoppingCartCountEvent.remove();
		if (null != BusinessGroupInventoryCount0Event) BusinessGroupInventoryCount0Event.remove();
		if (null != BusinessGroupInventoryCount1Event) BusinessGroupInventoryCount1Event.remove();
	}

	/**
	 * Reads the collection flag, which defaults to false, and switches both the icon drawable and
	 * the label text.
	 */
	private void setCollection() {
		if (BusinessModel.projectInfo.getBoolean("collection", false)) {
			v_business_collection.setBackgroundResource(R.drawable.ic_business_collection_1);
			textv_business_collection.setText("已收藏");
		} else {
			v_business_collection.setBackgroundResource(R.drawable.ic_business_collection_0);
			textv_business_collection.setText("收藏");
		}
	}

	/**
	 * Zero hides the badge. 1 to 9 uses a 12dp square and 10 to 99 an 18dp-wide badge. Anything
	 * from 100 up shows "99" in the wide badge, so 150 displays as "99".
	 */
	private void setShoppingCartCount(long count) {
		if (0 == count) {
			textv_shopping_cart_count.setVisibility(View.GONE);
		} else {
			textv_shopping_cart_count.setVisibility(View.VISIBLE);
			if (count < 10) {
				textv_shopping_cart_count.setText(String.valueOf(count));
                ViewEffects.setSize(textv_shopping_cart_count, dipToPixel(12), dipToPixel(12));
			} else if (count < 100) {
                textv_shopping_cart_count.setText(String.valueOf(count));
                ViewEffects.setSize(textv_shopping_cart_count, dipToPixel(18), dipToPixel(12));
			} else {
				textv_shopping_cart_count.setText("99");
                ViewEffects.setSize(textv_shopping_cart_count, dipToPixel(18), dipToPixel(12));
			}
		}
	}

	/**
	 * The timer is built once, and each tick advances the banner one page. The null check on
	 * gv_banner guards ticks that arrive when it is not set.
	 */
	public void startBanner() {
		if (null == BannerTimerTask) {
			BannerTimerTask = new RepeatTimer();
			BannerTimerTask.setListener(new RepeatTimer.TickListener() {
				@Override
				public void onTime(Object para) {
					if (null != gv_banner) gv_banner.nextPage();
				}
			});
		}
		// The timer is started only when stopped, so repeated onResume calls and touch-ups never
		// start it twice. It advances the banner every 4000 ms.
		if (BannerTimerTask.isStopped()) BannerTimerTask.start(4000, -1);
	}

	/**
	 * Stops the timer if it exists; calling this before the first startBanner does nothing.
	 */
	public void stopBanner() {
		if (null != BannerTimerTask) BannerTimerTask.stop();
	}
}
