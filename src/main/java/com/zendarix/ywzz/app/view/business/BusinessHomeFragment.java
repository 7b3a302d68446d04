/*
 * Hosts two child fragments in a PageView, BusinessHomeOflineFragment at page 0 and
 * BusinessHomeOnlineFragment at page 1, under a two-tab title with a sliding underline. init_pv
 * creates the children and keeps them in fields. Login and logout events, the title double-tap and
 * pause/resume use those fields to reload page 1, scroll to the top, or stop and start the
 * banners. Position follows the selected page, and the tab colours follow it too. onCreate
 * subscribes to events before initWindow builds the views, and onDestroy removes the
 * subscriptions.
 */
package com.zendarix.ywzz.app.view.business;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.app.Fragment;
import breeze.events.EventSubscriber;
import breeze.util.ViewEffects;
import breeze.view.PageView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.view.home.HomeActivity;

public class BusinessHomeFragment extends Fragment {
	/*** 标题 */
	@FieldIndices
	RelativeLayout rl_title;
	@FieldIndices
	TextView textv_tab_0;
	@FieldIndices
	TextView textv_tab_1;
	@FieldIndices
	View v_tab_line;

	/*** PageView */
	@FieldIndices
	public PageView pv;

	/*** Home */
	private HomeActivity HomeActivity;
	/*** Fragment */
	private BusinessHomeOflineFragment BusinessHomeOflineFragment;
	/*** Fragment */
	private BusinessHomeOnlineFragment BusinessHomeOnlineFragment;
	/*** 事件 */
	private EventSubscriber LoginEvent;
	/*** LogoutEvent */
	private EventSubscriber LogoutEvent;

	/*** 位置 */
	private int Position = 0;

	private void initEvent() {
		// Login
		LoginEvent = new EventSubscriber() {
			@Override
			public String getCode() {
				return "Code_Login";
			}

			@Override
			public void onEvent(Object args) {
				// Only a child whose list view already exists is reloaded; an event that arrives
				// earlier does nothing for that child.
				if (BusinessHomeOflineFragment != null && BusinessHomeOflineFragment.rv != null) {
					BusinessHomeOflineFragment.initOfline(1);
				}
				if (BusinessHomeOnlineFragment != null && BusinessHomeOnlineFragment.rv != null) {
					BusinessHomeOnlineFragment.initOnline(1);
				}
			}
		};

		// Logout
		LogoutEvent = new EventSubscriber() {
			@Override
			public String getCode() {
				return "Code_Logout";
			}

			@Override
			public void onEvent(Object args) {
				if (BusinessHomeOflineFragment != null && BusinessHomeOflineFragment.rv != null) {
					BusinessHomeOflineFragment.initOfline(1);
				}
				if (BusinessHomeOnlineFragment != null && BusinessHomeOnlineFragment.rv != null) {
					BusinessHomeOnlineFragment.initOnline(1);
				}
				if (HomeActivity != null) {
					// Logout also hides the new-message marker on the home activity.
					HomeActivity.v_new_message.setVisibility(View.GONE);
				}
			}
		};
	}

	/*** 初始化View */
	private void initView() {
		// Title 双击滚动到顶部
		ViewEffects.setOnDoubleClickListener(rl_title, new ViewEffects.DoubleClickListener() {
			@Override
			public void onDoubleClick(View v) {
				// A double tap on the title scrolls the list of the selected page to the top.
				if (Position == 0) {
					if (BusinessHomeOflineFragment != null) {
						BusinessHomeOflineFragment.rv.scrollToTop();
					}
				} else if (BusinessHomeOflineFragment != null) {
					BusinessHomeOnlineFragment.rv.scrollToTop();
				}
			}
		});

		// Centres a 200dp band holding the two tabs, 100dp apart. On a 1080px display at density
		// 3, tab 0 sits at (1080-600)/2 = 240px and tab 1 at 540px. The underline starts 10dp
		// (30px) into tab 0, at 270px.
		float tabLeft = (getDisplayWidth() - dipToPixel(200)) / 2;
		textv_tab_0.setX(tabLeft);
		textv_tab_0.setTextColor(0xFFD6A41D);
		ViewEffects.attachFocusEffectWithColor(textv_tab_0, 0, 0x10FFFFFF);
		textv_tab_1.setX(tabLeft + dipToPixel(100));
		ViewEffects.attachFocusEffectWithColor(textv_tab_1, 0, 0x10FFFFFF);
		v_tab_line.setX(tabLeft + dipToPixel(10));
		ViewEffects.setRoundedBackground(v_tab_line, 1.5f, 0xFFD6A41D);

		// PageView
		init_pv();
	}

	/*** 初始化 PageView */
	private void init_pv() {
		android.support.v4.app.Fragment[] fragmentList = new android.support.v4.app.Fragment[]{
				BusinessHomeOflineFragment = new BusinessHomeOflineFragment(),
				BusinessHomeOnlineFragment = new BusinessHomeOnlineFragment()};

		pv.setOnPageChangeListener(new PageView.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// positionOffset is the swipe fraction from page position. From page 0 a half swipe
				// moves the indicator half a tab width; beyond page 0 it stays under tab 1.
				float offset = position == 0 ? positionOffset : 1;

				// The tab width comes from the tab positions, 100dp. With the 1080px example, a
				// half swipe from page 0 gives 300 * 0.5 = 150, so the line sits at 240 + 150 + 30
				// = 420px.
				float tabWidth = textv_tab_1.getX() - textv_tab_0.getX();
				offset = tabWidth * offset;
				v_tab_line.setX(textv_tab_0.getX() + offset + dipToPixel(10));
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageSelected(int position) {
				// Stored so that the title double-tap knows which list to scroll.
				Position = position;
				if (position == 0) {
					textv_tab_0.setTextColor(0xFFD6A41D);
					textv_tab_1.setTextColor(Color.WHITE);

				} else {
					textv_tab_0.setTextColor(Color.WHITE);
					textv_tab_1.setTextColor(0xFFD6A41D);

				}
			}
		});

		// The array order sets the page index: the offline fragment is page 0 and the online
		// fragment is page 1.
		pv.setFragments(activity(), fragmentList);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_business_home;
	}

	@MethodLabel(label = "textv_tab_0,textv_tab_1,v_conversation_list")
	private void onClick(View v) {
		// A tap on a tab jumps the pager to that page; any other id does nothing.
		switch (v.getId()) {
			case R.id.textv_tab_0:
				pv.setCurrentItem(0);
				break;
			case R.id.textv_tab_1:
				pv.setCurrentItem(1);
				break;

			default:
				break;
		}
	}

	@Override
	protected void initWindow() {
		// Casts the host activity, so this fragment expects to be placed in HomeActivity.
		HomeActivity = (HomeActivity) activity();

		initView();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Banners stop while paused and restart in onResume.
		if (BusinessHomeOflineFragment != null) {
			BusinessHomeOflineFragment.stopBanner();
		}
		if (BusinessHomeOnlineFragment != null) {
			BusinessHomeOnlineFragment.stopBanner();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (BusinessHomeOflineFragment != null) {
			BusinessHomeOflineFragment.startBanner();
		}
		if (BusinessHomeOnlineFragment != null) {
			BusinessHomeOnlineFragment.startBanner();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initEvent();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (LoginEvent != null) {
			LoginEvent.remove();
		}
		if (LogoutEvent != null) {
			LogoutEvent.remove();
		}
	}
}
