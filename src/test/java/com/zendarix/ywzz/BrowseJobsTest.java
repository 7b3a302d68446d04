/*
 * Drives the browsing screens under Robolectric: tag and hot lists, project details with their
 * gallery, favourites, the contact and share panels, the cases tab and the supplier page. Each
 * test opens activities through helpers inherited from AppTest and checks both the shown views and
 * the server's in-memory State. Changes to that State are made while holding its lock, and tests
 * that add projects remove them in a finally block, so later tests see only the seeded data. The
 * touch helpers tap, drag and swipeLeft dispatch MotionEvent sequences and then let the looper
 * settle, and field reads private fields by reflection.
 */
package com.zendarix.ywzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.State;

import breeze.view.PageView;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.zendarix.ywzz.app.api2.AppConfigApi;
import com.zendarix.ywzz.app.business.ProjectDetailModel;
import com.zendarix.ywzz.app.view.base.GalleryActivity;
import com.zendarix.ywzz.app.view.business.BusinessCaseFragment;
import com.zendarix.ywzz.app.view.business.BusinessCollectionListActivity;
import com.zendarix.ywzz.app.view.business.BusinessHotListActivity;
import com.zendarix.ywzz.app.view.business.BusinessInfoActivity;
import com.zendarix.ywzz.app.view.business.BusinessListActivity;
import com.zendarix.ywzz.app.view.home.HomeActivity;
import com.zendarix.ywzz.app.view.supplier.SupplierInfoActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

public class BrowseJobsTest extends AppTest {

	/**
	 * Frames run as the looper's clock advances: the lists' load-more spinner turns forever, which
	 * an unpaused choreographer would run within one idle().
	 */
	@Before
	public void pauseFrames() {
		ShadowChoreographer.setPaused(true);
	}

	/** Taps a view where a finger would: on it or on the nearest clickable view around it. */
	private static void tap(View v) {
		while (!v.isClickable()) v = (View) v.getParent();
		click(v);
	}

	/** A finger drag across v from (x1, y1) to (x2, y2). */
	private static void drag(View v, float x1, float y1, float x2, float y2) {
		// Every event shares the down time t and takes its event time from the current uptime, so
		// the gesture reads as one fresh stroke.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// Ten MOVE steps come 20 ms apart, each a tenth of the way. From x 90 to x 10 they report
		// 82, 74, ... 10, and the UP at t + 220 comes 20 ms after the last move, which gives the
		// view a velocity to fling or snap with.
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x2, y2, 0));
		// The wait lets any fling, snap or load started by the gesture finish before the caller
		// asserts.
		settle(1000);
	}

	private static void swipeLeft(View v) {
		// Drags from 90% to 10% of the width along the middle row. On a 1000-px-wide pager that is
		// an 800-px stroke to the left, which is enough to turn one page forward.
		drag(v, v.getWidth() * 0.9f, v.getHeight() / 2f, v.getWidth() * 0.1f, v.getHeight() / 2f);
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, so a field declared in a superclass
		// throws NoSuchFieldException. The unchecked cast only fails where the caller uses the
		// value.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	/** Adds n on-shelf online projects of supplier s2, hot and tagged t2; the test removes them. */
	private static List<State.Project> addProjects(int n) {
		// Each id comes from the state's own sequence with prefix pj, so added projects never
		// reuse a seeded id. Owner s2 and tag t2 make them show both in the t2 tag list and on
		// supplier s2's page, which the paging tests count on.
		List<State.Project> added = new ArrayList<>();
		synchronized (server().state) {
			for (int i = 0; i < n; i++) {
				State.Project p = new State.Project();
				p.id = server().state.nextId("pj");
				p.name = "项目" + p.id;
				p.homeType = "1";
				p.ownerId = "s2";
				p.tags.add("t2");
				p.hot = true;
				p.amountF = 100;
				p.stock = 5;
				server().state.projects.add(p);
				added.add(p);
			}
		}
		return added;
	}

	/**
	 * Called from finally, so a failed assertion still leaves the shared project list as it was.
	 */
	private static void remove(List<State.Project> added) {
		synchronized (server().state) {
			server().state.projects.removeAll(added);
		}
	}

	@Test
	public void tagListShowsTheTagsProjectsPagedToTheLastPage() {
		// The config is loaded and settled first, so its answer is in before the list screen
		// opens.
		new AppConfigApi().loadConfig();
		settle();
		List<State.Project> added = addProjects(21);
		try {
			// The home tag row opens the online list (type "2") on tag t2 (短视频).
			BusinessListActivity a = open(BusinessListActivity.class, "tagId", "t2", "type", "2");
			com.zendarix.ywzz.app.view.base.view.RecyclerView rv = a.findViewById(R.id.rv);
			// Pages hold 20 rows. The 29 matching projects (21 added plus seeded ones) show 20 at
			// first and the last 9 after one scroll, with getPage reporting 2.
			assertEquals(20, rv.getItemCount());
			assertNotNull(text(a, "抖音信息流推广"));
			scrollToEnd(rv);
			assertEquals(29, rv.getItemCount());
			assertEquals(2, rv.getPage());
			// The last page is reached: scrolling further loads nothing.
			scrollToEnd(rv);
			assertEquals(29, rv.getItemCount());
			// Another tag of the strip reloads page 1 of that tag.
			tap(text(a, "搜索推广"));
			// Six projects carry that tag, fewer than a page, so the count dropping from 29 to 6
			// shows the list is replaced rather than appended to.
			assertEquals(6, rv.getItemCount());
			assertNotNull(text(a, "百度搜索关键词推广"));
		} finally {
			remove(added);
		}
	}

	@Test
	public void hotListShowsTheHotProjectsOfItsType() {
		// The same intent is reused below to rebuild the screen, so both instances see the same
		// type extra.
		Intent intent = intent(BusinessHotListActivity.class, "type", BusinessHotListActivity.Type_Ofline);
		Bundle saved = new Bundle();
		// The first instance runs its full lifecycle and writes its state into saved before it is
		// destroyed, as the system does before recreating an activity.
		show(BusinessHotListActivity.class, intent).saveInstanceState(saved).pause().stop().destroy();
		// The screen made again from its saved state, as after a rotation, shows its one list.
		ActivityController<BusinessHotListActivity> c = Robolectric.buildActivity(BusinessHotListActivity.class, intent).setup(saved);
		try {
			settle(100);
			BusinessHotListActivity a = c.get();
			// Exactly one fragment: a restored list plus a newly created one would count two.
			assertEquals(1, a.getSupportFragmentManager().getFragments().size());
			breeze.view.RecyclerView rv = a.findViewById(R.id.rv);
			assertEquals(3, rv.getItemCount());
			assertNotNull(text(a, "热门业务"));
			tap(text(a, "地铁灯箱广告"));
			Intent next = started(BusinessInfoActivity.class);
			assertEquals("p31", next.getStringExtra("id"));
		} finally {
			// Tearing down in finally keeps the rebuilt activity from outliving a failed
			// assertion.
			c.pause().stop().destroy();
		}
	}

	@Test
	public void projectDetailShowsPriceGroupDealSupplierAndSimilarProjects() {
		// The test name marks p4 as a group-deal project, so a group price and its remaining stock
		// appear alongside the two-decimal unit price.
		BusinessInfoActivity a = open(BusinessInfoActivity.class, "id", "p4");
		assertNotNull(text(a, "微博热门话题推广"));
		assertNotNull(text(a, "单价: 880.00"));
		assertNotNull(text(a, "拼团价 ¥790.00"));
		assertNotNull(text(a, "剩余7份"));
		// The group's stock bar squeezed to no width by its row draws nothing.
		View bar = a.findViewById(R.id.icv);
		// Laying the bar out at zero width and drawing it into a 1×1 bitmap has no assertion; the
		// check is that draw returns without throwing.
		bar.layout(0, 0, 0, bar.getHeight());
		bar.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		assertTrue(a.findViewById(R.id.fl_business_buy).isShown());
		assertFalse(a.findViewById(R.id.fl_shopping_cart).isShown());
		assertNotNull(text(a, "星河传媒有限公司"));
		assertNotNull(text(a, "公众号头条软文"));
		// A similar project's row opens that project's detail page, and the supplier name opens
		// the supplier page with id s1.
		tap(text(a, "公众号头条软文"));
		assertEquals("p7", nextStarted().getStringExtra("id"));
		tap(text(a, "星河传媒有限公司"));
		Intent supplier = started(SupplierInfoActivity.class);
		assertEquals("s1", supplier.getStringExtra("id"));
	}

	@Test
	public void unknownProjectShowsNotFound() {
		// The id matches no project, so the not-found string appears and the sv view is not shown.
		BusinessInfoActivity a = open(BusinessInfoActivity.class, "id", "nope");
		assertNotNull(text(a, a.getString(R.string.date_404)));
		assertFalse(a.findViewById(R.id.sv).isShown());
	}

	@Test
	public void projectDetailFavouritesAndAddsToCart() {
		State.User u = newUser();
		BusinessInfoActivity a = open(BusinessInfoActivity.class, "id", "p2");
		// Each tap toggles the favourite. The label and the user's favourites in the server state
		// change together, and a second tap empties the list again.
		tap(a.findViewById(R.id.ll_business_collection));
		assertNotNull(text(a, "已收藏"));
		assertEquals(Arrays.asList("p2"), u.favorites);
		tap(a.findViewById(R.id.ll_business_collection));
		assertNotNull(text(a, "收藏"));
		assertTrue(u.favorites.isEmpty());

		// The first tap adds one unit and shows 1. The second raises p2 to 2 units rather than
		// adding a separate entry.
		tap(a.findViewById(R.id.textv_shopping_cart));
		assertEquals("已加入购物车", toast());
		assertNotNull(text(a, "1"));
		tap(a.findViewById(R.id.textv_shopping_cart));
		assertEquals(Integer.valueOf(2), u.cart.get("p2"));
		// A second project is put straight into the cart under the lock. After the next tap the
		// screen shows 2, the number of distinct projects rather than units.
		synchronized (server().state) {
			u.cart.put("p3", 1);
		}
		tap(a.findViewById(R.id.textv_shopping_cart));
		assertNotNull(text(a, "2"));
	}

	@Test
	public void galleryShowsTheProjectImagesAndSavesOneOnLongPress() throws Exception {
		BusinessInfoActivity a = open(BusinessInfoActivity.class, "id", "p2");
		PageView banner = a.findViewById(R.id.gv_banner);
		// Tapping the first child of the banner's first page opens the gallery with all three
		// image urls of p2.
		tap(((ViewGroup) banner.getChildAt(0)).getChildAt(0));
		Intent i = started(GalleryActivity.class);
		assertEquals(3, i.getStringArrayExtra("url").length);
		GalleryActivity g = launch(GalleryActivity.class, i);
		settle(500);
		// Read reflectively and cast to PageView. swipeLeft must move it forward exactly one page.
		PageView gv = field(g, "gv");
		int first = gv.getCurrentItem();
		swipeLeft(gv);
		assertEquals(first + 1, gv.getCurrentItem());

		View image = ((ViewGroup) gv.getChildAt(0)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// A DOWN held for one second of looper time outlasts the long-press timeout. CANCEL then
		// ends the gesture, so no click follows the long press.
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		settle(1000);
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_CANCEL, 50, 50, 0));
		// Registers the Media provider class under MediaStore's authority, so the save's insert
		// and the query below reach it.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		tap(text(g, "保存图片"));
		String saved = toast();
		assertTrue(saved, saved.startsWith("图片保存至"));
		// The toast carries the saved path after its prefix. The file must be non-empty and sit
		// directly in the public Pictures directory.
		File file = new File(saved.substring("图片保存至".length()));
		assertTrue(file.getPath(), file.length() > 0);
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(), file.getParent());
		// The _data column holds the file path, so a matching row shows the image was registered
		// with the media store by its path.
		try (Cursor c = g.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[] {file.getPath()}, null)) {
			assertTrue(c.moveToFirst()); // registered by its path
		}

		// A double tap while the image still downloads leaves its touches working: a long press once it shows offers the save.
		i.putExtra("url", new String[] {server().base() + "/img/late-" + System.nanoTime() + ".png"});
		GalleryActivity late;
		synchronized (server().state) { // the server answers the download only after this
			late = show(GalleryActivity.class, i).get();
			// Only the main looper advances here, with the lock still held, so the screen lays out
			// while its image is still pending.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			image = ((ViewGroup) ((ViewGroup) field(late, "gv")).getChildAt(0)).getChildAt(0);
			t = SystemClock.uptimeMillis();
			// Two DOWN/UP pairs at the same times make a double tap on the image before it has
			// loaded.
			for (int k = 0; k < 2; k++) {
				image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
				image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
			}
		}
		// Once the lock is released, the download completes during this settle.
		settle(1000);
		// A new press held for a second must still reach the long-press handler and offer the
		// save.
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_DOWN, 50, 50, 0));
		settle(1000);
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_CANCEL, 50, 50, 0));
		assertNotNull(text(late, "保存图片"));
	}

	@Test
	public void favouritesListNewestFirstRemovesSelectedAndAll() {
		newUser();
		// Favourites are added through the model one at a time, settling after each, so the server
		// holds them in the order p1, p3, p5. The callback ignores results and returns false from
		// onError.
		ProjectDetailModel model = new ProjectDetailModel();
		for (String id : new String[] {"p1", "p3", "p5"}) {
			model.setCollection(true, id, new ProjectDetailModel.CollectionCallback() {
				@Override
				public void onResult(boolean result, String message) {}

				@Override
				public boolean onError(int code) {
					return false;
				}
			});
			settle();
		}
		BusinessCollectionListActivity a = open(BusinessCollectionListActivity.class);
		breeze.view.RecyclerView rv = a.findViewById(R.id.rv);
		// Newest first puts p5 in row 0. Row 1 is p3, and its long press selects it for the delete
		// button.
		assertEquals(3, rv.getItemCount());
		assertEquals("小红书达人种草", ((TextView) rv.getChildAt(0).findViewById(R.id.textv_name)).getText().toString());
		rv.getChildAt(1).findViewById(R.id.ll_root).performLongClick();
		settle(500);
		tap(a.findViewById(R.id.textv_delete));
		assertEquals(2, rv.getItemCount());
		assertNull(text(a, "百度搜索关键词推广"));
		// Edit mode offers delete-all, which asks for confirmation before clearing. The emptied
		// list then shows the data_null string.
		tap(text(a, "编辑"));
		tap(a.findViewById(R.id.textv_delete_all));
		tap(text(a, "清空"));
		settle(500);
		assertEquals(0, rv.getItemCount());
		assertNotNull(text(a, a.getString(R.string.data_null)));
	}

	@Test
	public void favouritesLoadMoreAfterARemovalRepeatsNoRow() {
		// The 45 favourites fill three pages of 20, 20 and 5, so two scrolls to the end load all
		// of them.
		State.User u = newUser();
		List<State.Project> added = addProjects(45);
		try {
			synchronized (server().state) {
				for (State.Project p : added) u.favorites.add(p.id);
			}
			BusinessCollectionListActivity a = open(BusinessCollectionListActivity.class);
			com.zendarix.ywzz.app.view.base.view.RecyclerView rv = a.findViewById(R.id.rv);
			scrollToEnd(rv);
			scrollToEnd(rv);
			assertEquals(45, rv.getItemCount());
			// Removing the first row leaves 44. Three more scrolls must append nothing, showing
			// that later loads repeat none of the rows already shown.
			rv.getChildAt(0).findViewById(R.id.ll_root).performLongClick();
			settle(500);
			tap(a.findViewById(R.id.textv_delete));
			assertEquals(44, rv.getItemCount());
			for (int i = 0; i < 3; i++) scrollToEnd(rv);
			assertEquals(44, rv.getItemCount());
		} finally {
			remove(added);
		}
	}

	@Test
	public void casesTabLoopsItsCasesAndPullingUpOpensTheCasePage() {
		HomeActivity home = home().get();
		// Clicking the cases entry of the home screen brings up BusinessCaseFragment, which is
		// fetched below.
		click(home.findViewById(R.id.ll_case));
		settle(500);
		BusinessCaseFragment cases = fragment(home, BusinessCaseFragment.class);
		PageView pv = home.findViewById(R.id.pv_top);
		TextView region = home.findViewById(R.id.textv_region);
		// The top pager has 300 items and starts at 150, the middle, so it can be swiped either
		// way for a long time. Each position sets the region label.
		assertEquals(300, pv.getAdapter().getCount());
		assertEquals(150, pv.getCurrentItem());
		assertEquals("上海", region.getText().toString());
		View top = home.findViewById(R.id.rl_top);
		// A rightward drag from 35% to 65% of the width moves back one item, from 150 to 149, and
		// the region label follows.
		drag(top, top.getWidth() * 0.35f, top.getHeight() / 2f, top.getWidth() * 0.65f, top.getHeight() / 2f);
		assertEquals(149, pv.getCurrentItem());
		assertEquals("北京", region.getText().toString());

		View touch = (View) home.findViewById(R.id.rl_view).getParent();
		// An upward drag from 80% to 20% of the height on rl_view's parent loads the current
		// case's page with a token query parameter. It also scrolls rl_view to 48 px short of its
		// full height.
		drag(touch, touch.getWidth() / 2f, touch.getHeight() * 0.8f, touch.getWidth() / 2f, touch.getHeight() * 0.2f);
		breeze.view.WebView web = home.findViewById(R.id.webv);
		String page = shadowOf(web.webView).getLastLoadedUrl();
		assertTrue(page, page.startsWith(server().base() + "/page/case/c3?token="));
		assertTrue(cases.isShowWeb());
		View view = home.findViewById(R.id.rl_view);
		assertEquals(view.getHeight() - 48, view.getScrollY());
		// Back slides the page down again.
		home.onBackPressed();
		settle(1000);
		assertFalse(cases.isShowWeb());
		assertEquals(0, view.getScrollY());
	}

	@Test
	public void supplierPageShowsDetailsAndPagesItsProjects() {
		List<State.Project> added = addProjects(21);
		try {
			// Supplier s2 owns the 21 added projects plus seeded ones, 34 in all, shown as 20 and
			// then 14 over two pages. The address row stays hidden for this supplier.
			SupplierInfoActivity a = open(SupplierInfoActivity.class, "id", "s2");
			assertNotNull(text(a, "蓝海数字营销有限公司"));
			assertNotNull(text(a, "法定代表人: 王蓝海"));
			assertFalse(a.findViewById(R.id.ll_company_address).isShown());
			com.zendarix.ywzz.app.view.base.view.RecyclerView rv = a.findViewById(R.id.rv);
			assertEquals(20, rv.getItemCount());
			scrollToEnd(rv);
			assertEquals(34, rv.getItemCount());
			assertEquals(2, rv.getPage());
			// Each pull from the top reloads the first page.
			View srv = a.findViewById(R.id.srv);
			// Two rounds check that a refresh after a full load also resets paging. Back at the
			// top, a downward drag from 20% to 80% on srv reloads the first 20 rows, and the list
			// pages to 34 again.
			for (int pull = 0; pull < 2; pull++) {
				rv.scrollToPosition(0);
				settle(100);
				drag(srv, srv.getWidth() / 2f, srv.getHeight() * 0.2f, srv.getWidth() / 2f, srv.getHeight() * 0.8f);
				assertEquals(20, rv.getItemCount());
				scrollToEnd(rv);
				assertEquals(34, rv.getItemCount());
			}
		} finally {
			remove(added);
		}
	}

	@Test
	public void unknownSupplierShowsNotFound() {
		// An unknown supplier id shows the same not-found string as an unknown project.
		SupplierInfoActivity a = open(SupplierInfoActivity.class, "id", "nobody");
		assertNotNull(text(a, a.getString(R.string.date_404)));
	}

	@Test
	public void contactPanelCopiesTheIdsAndSaysWhatTheSupplierLacks() {
		newUser();
		BusinessInfoActivity a = open(BusinessInfoActivity.class, "id", "p31");
		// Opens the contact panel for p31's supplier. The panel says what the supplier lacks and
		// disables its WeChat button.
		tap(a.findViewById(R.id.ll_supplier_conversation));
		assertNotNull(text(a, "暂无商家微信"));
		assertFalse(a.findViewById(R.id.textv_to_we_chat).isEnabled());
		// With no QQ activity resolvable, the tap copies the value to the clipboard and starts
		// nothing.
		tap(a.findViewById(R.id.textv_to_qq));
		ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("800000003", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertNull(nextStarted());
		// With QQ there, the same tap opens it.
		ResolveInfo qq = new ResolveInfo();
		qq.activityInfo = new ActivityInfo();
		qq.activityInfo.packageName = "com.tencent.mobileqq";
		qq.activityInfo.name = "com.tencent.mobileqq.Main";
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(qq.activityInfo.packageName);
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(main, qq);
		tap(a.findViewById(R.id.textv_to_qq));
		assertEquals("com.tencent.mobileqq", nextStarted().getComponent().getPackageName());
		// Back closes the panel (its button is gone or hidden) but leaves the activity running.
		a.onBackPressed();
		assertFalse(a.findViewById(R.id.textv_to_qq) != null && a.findViewById(R.id.textv_to_qq).isShown());
		assertFalse(a.isFinishing());
	}

	@Test
	public void sharePanelSharesToWechatAndQqAndReportsASucceededShare() throws Exception {
		BusinessInfoActivity a = open(BusinessInfoActivity.class, "id", "p2");
		// A private field read by reflection. Each tap on it opens the share panel.
		View icon = field(a, "v_share");
		tap(icon);
		assertTrue(a.findViewById(R.id.ll_wechat).isShown());
		// Hiding removes the panel's views from the window, so findViewById returns null rather
		// than a hidden view. Back does the same without finishing the activity.
		tap(a.findViewById(R.id.textv_hide));
		assertNull(a.findViewById(R.id.ll_wechat));
		tap(icon);
		a.onBackPressed();
		assertNull(a.findViewById(R.id.ll_wechat));
		assertFalse(a.isFinishing());

		// QQ (the stand-in: not installed) says so.
		tap(icon);
		// Picking QQ closes the panel and starts an activity. launchNext runs it, and it ends in
		// the toast checked below.
		tap(a.findViewById(R.id.ll_qq));
		assertNull(a.findViewById(R.id.ll_qq));
		launchNext();
		assertEquals("QQ版本太旧了，请先更新。", toast());
		// WeChat, through its SDK: not installed here, so the app says so.
		tap(icon);
		tap(a.findViewById(R.id.ll_wechat));
		launchNext();
		assertEquals("微信版本太旧了，请先更新。", toast());

		// WeChat answers a share that went through: the app reports it and shows the reply.
		int shares = server().state.shares.size();
		// Builds the reply WeChat's SDK sends: a successful SendMessageToWX.Resp written into a
		// Bundle with the SDK's token key. MMessageActV2 then sends it to the app's
		// wxapi.WXEntryActivity.
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		resp.errCode = 0;
		android.os.Bundle b = new android.os.Bundle();
		resp.toBundle(b);
		b.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = a.getPackageName();
		args.targetClassName = a.getPackageName() + ".wxapi.WXEntryActivity";
		args.bundle = b;
		MMessageActV2.send(a, args);
		// nextStarted captures the intent that MMessageActV2 sent. Launching
		// share.wxapi.WXEntryActivity with it handles the reply, which records one share on the
		// server and shows the success toast.
		launch(share.wxapi.WXEntryActivity.class, nextStarted());
		settle(500);
		assertEquals(shares + 1, server().state.shares.size());
		assertEquals("分享成功", toast());
	}
}
