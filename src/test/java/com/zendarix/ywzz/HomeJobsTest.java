package com.zendarix.ywzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.State;

import breeze.view.GalleryView;

import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.api2.AppConfigApi;
import com.zendarix.ywzz.app.config.AppConfig;
import com.zendarix.ywzz.app.view.base.view.RecyclerView;
import com.zendarix.ywzz.app.view.business.BusinessHomeFragment;
import com.zendarix.ywzz.app.view.business.BusinessHomeOflineFragment;
import com.zendarix.ywzz.app.view.business.BusinessHomeOnlineFragment;
import com.zendarix.ywzz.app.view.business.BusinessInfoActivity;
import com.zendarix.ywzz.app.view.home.HomeActivity;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

public class HomeJobsTest extends AppTest {

	/** The texts shown in v and the views under it, GONE ones left out. */
	private static List<String> texts(View v) {
		List<String> texts = new ArrayList<>();
		if (v.getVisibility() == View.GONE) return texts;
		if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return texts;
	}

	/** Names of the server's on-shelf projects of a home type: all, the hot ones, or those with a group deal. */
	private static List<String> projects(String homeType, String which) {
		List<String> names = new ArrayList<>();
		synchronized (server().state) {
			for (State.Project p : server().state.projects)
				if (p.onShelf && p.homeType.equals(homeType) && (which.equals("all") || which.equals("hot") && p.hot || which.equals("group") && p.group != null && p.stock > 0))
					names.add(p.name);
		}
		return names;
	}

	/** The server's seed data (read as text: the server's JSON classes are not the app's). */
	private static JSONObject seed() throws Exception {
		return new JSONObject(String.valueOf(State.class.getField("seed").get(server().state)));
	}

	/** The seed's rows of a kind (banners, tags) for a home type. */
	private static List<JSONObject> seed(String kind, String homeType) throws Exception {
		JSONArray all = seed().getJSONArray(kind);
		List<JSONObject> rows = new ArrayList<>();
		for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("homeType").equals(homeType)) rows.add(all.getJSONObject(i));
		return rows;
	}

	/** Checks one home page against the server's data for its home type; returns its list. */
	private static RecyclerView assertPage(Fragment page, String homeType) throws Exception {
		List<String> shown = texts(page.getView());
		for (JSONObject tag : seed("tags", homeType)) assertTrue(tag.getString("name"), shown.contains(tag.getString("name")));
		List<String> hot = projects(homeType, "hot");
		// Of three hot projects or more, the first shows as a picture only.
		for (String name : hot.subList(hot.size() > 2 ? 1 : 0, Math.min(3, hot.size()))) assertTrue(name, shown.contains(name));
		for (String name : projects(homeType, "group")) assertTrue(name, shown.contains(name));
		// One dot under the banner for each of the server's banners.
		ViewGroup dots = (ViewGroup) ((ViewGroup) findBanner(page.getView()).getParent()).getChildAt(1);
		assertEquals(seed("banners", homeType).size(), dots.getChildCount());
		assertTrue(shown.contains("业务列表"));
		RecyclerView rv = page.getView().findViewById(R.id.rv);
		List<String> all = projects(homeType, "all");
		assertEquals(Math.min(20, all.size()), rv.getItemCount());
		assertEquals((all.size() + 19) / 20, rv.getPageCount());
		return rv;
	}

	private static GalleryView findBanner(View v) {
		if (v instanceof GalleryView) return (GalleryView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			GalleryView found = findBanner(((ViewGroup) v).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void homePagesShowTheServersCatalogue() throws Exception {
		ActivityController<HomeActivity> c = home();
		HomeActivity home = c.get();
		BusinessHomeFragment tabs = fragment(home, BusinessHomeFragment.class);
		assertPage(fragment(home, BusinessHomeOflineFragment.class), "2");
		click(home.findViewById(R.id.textv_tab_1));
		assertEquals(1, tabs.pv.getCurrentItem());
		Fragment online = fragment(home, BusinessHomeOnlineFragment.class);
		RecyclerView rv = assertPage(online, "1");

		// The rows show the projects; scrolling near the end loads the next page, until the last.
		List<String> all = projects("1", "all");
		assertTrue(all.size() > 20);
		rv.scrollBy(0, 100000);
		settle(1500);
		assertEquals(2, rv.getPage());
		assertEquals(all.size(), rv.getItemCount());
		rv.scrollBy(0, 100000);
		settle(1500);
		assertTrue(texts(rv).contains(all.get(all.size() - 1)));
		assertEquals(all.size(), rv.getItemCount());

		// Pulling the list down from its top reloads the first page.
		rv.scrollToTop();
		settle(300);
		View srv = online.getView().findViewById(R.id.srv);
		long t = SystemClock.uptimeMillis();
		synchronized (server().state) { // the server answers the reload only after this
			srv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
			for (int y = 110; y <= 800; y += 20) srv.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
			srv.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 800, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			// A tap while the list waits there for the reload leaves it where it is.
			float refreshing = rv.getY();
			srv.dispatchTouchEvent(MotionEvent.obtain(t + 2000, t + 2000, MotionEvent.ACTION_DOWN, 100, 300, 0));
			srv.dispatchTouchEvent(MotionEvent.obtain(t + 2000, t + 2050, MotionEvent.ACTION_UP, 100, 300, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			assertTrue(refreshing > 0);
			assertEquals(refreshing, rv.getY(), 0);
		}
		settle(2500);
		assertEquals(1, rv.getPage());
		assertEquals(20, rv.getItemCount());

		// A banner opens what the server names: the online page's first is a project.
		JSONObject first = seed("banners", "1").get(0);
		click(((ViewGroup) findBanner(online.getView()).getChildAt(0)).getChildAt(0));
		Intent info = started(BusinessInfoActivity.class);
		assertEquals(first.getString("jumpValue"), info.getStringExtra("id"));

		// A login while the home page is away turns its banners again; closing the page stops them.
		GalleryView[] banners = {findBanner(fragment(home, BusinessHomeOflineFragment.class).getView()), findBanner(online.getView())};
		c.pause().stop();
		newUser();
		c.destroy();
		int[] items = {banners[0].getCurrentItem(), banners[1].getCurrentItem()};
		settle(4500);
		assertEquals(items[0], banners[0].getCurrentItem());
		assertEquals(items[1], banners[1].getCurrentItem());
	}

	@Test
	public void splashShowsTheServersAd() throws Exception {
		// Frames come with the clock, so the ad's 3.3 s on screen pass as settle() lets them.
		ShadowChoreographer.setPaused(true);
		home();
		// The ad's reply is kept, so a later start shows it at once, whatever the network's speed.
		HomeActivity home = home().get();
		View decor = home.getWindow().getDecorView();
		View skip = findText(decor, "跳过", true);
		assertNotNull(skip);
		View ad = (View) skip.getParent();
		JSONObject seed = seed().getJSONObject("startAd");
		assertTrue(String.valueOf(((breeze.view.ImageView) ((ViewGroup) ad).getChildAt(0)).getUrl()).startsWith(server().url(seed.getString("img"))));
		click(ad);
		assertEquals(seed.getString("jumpValue"), started(BusinessInfoActivity.class).getStringExtra("id"));
		settle(3500);
		assertTrue(ad.getParent() == null);
	}

	@Test
	public void crashIsReportedOnTheNextStart() throws Exception {
		String message = "crash " + System.nanoTime();
		// The handler there before the app's (the system's, which ends the process) gets the crash after the report.
		Throwable[] passedOn = {null};
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
		RuntimeEnvironment.getApplication().onCreate();
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException(message);
		});
		crashing.start();
		crashing.join();
		assertFalse(AppConfig.isUploadExceptionData());
		assertEquals(message, passedOn[0].getMessage());

		RuntimeEnvironment.getApplication().onCreate();
		home();
		synchronized (server().state) {
			assertTrue(String.valueOf(server().state.appErrors).contains(message));
		}
		assertTrue(AppConfig.isUploadExceptionData());
	}

	@Test
	public void startStoresCommonData() throws Exception {
		// A reply that lacks a setting stores no data version, so the next load asks again.
		Object seed, stored;
		synchronized (server().state) {
			seed = State.class.getField("seed").get(server().state);
			seed = seed.getClass().getMethod("getJSONObject", String.class).invoke(seed, "common");
			stored = seed.getClass().getMethod("remove", String.class).invoke(seed, "assessTag");
		}
		try {
			home();
		} finally {
			synchronized (server().state) {
				seed.getClass().getMethod("put", String.class, Object.class).invoke(seed, "assessTag", stored);
			}
		}
		JSONObject common = seed().getJSONObject("common");
		String cdv = common.getString("cdv") + "." + server().port();
		assertFalse(cdv.equals(AppConfig.getDataVersion()));
		new AppConfigApi().loadConfig();
		settle();
		assertEquals(cdv, AppConfig.getDataVersion());
		assertEquals(common.getString("hotline"), AppConfig.getServiceTelephone());
		assertEquals(seed("tags", "1").size(), AppConfig.getOnlineTag().size());
		assertEquals(seed("tags", "2").get(0).getString("name"), AppConfig.getOfflineTag().get(0).getString("name", ""));
		assertEquals(seed().getJSONArray("banks").length(), new JSONArray(AppConfig.getBankList()).length());
		assertTrue(AppConfig.getRegAgreementUrl().startsWith(server().base()));
	}

	@Test
	public void anUnreachableServerShowsItsMessageAndTheListRetries() throws Exception {
		String homeUrl = ApiUrls.homeUrl, listUrl = ApiUrls.projectListUrl;
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		HomeActivity activity;
		try {
			ApiUrls.homeUrl = "http://127.0.0.1:" + port + "/home/getHome";
			ApiUrls.projectListUrl = "http://127.0.0.1:" + port + "/project/getProjectList";
			activity = home().get();
		} finally {
			ApiUrls.homeUrl = homeUrl;
			ApiUrls.projectListUrl = listUrl;
		}
		assertEquals("服务器异常，请稍后再试。", toast());
		View page = fragment(activity, BusinessHomeOflineFragment.class).getView();
		View retry = findText(page, "加载失败，点我刷新", true);
		assertTrue(retry != null && retry.isShown());
		click(retry);
		settle(1000);
		assertFalse(retry.isShown());
		assertEquals(Math.min(20, projects("2", "all").size()), ((RecyclerView) page.findViewById(R.id.rv)).getItemCount());
	}
}
