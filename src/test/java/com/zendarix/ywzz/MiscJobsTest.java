/*
 * Robolectric tests that drive the app's message list, push notifications, in-app web page,
 * settings, about screen, update prompt and message paging against a test server whose data lives
 * in server().state. Most tests seed that state or create a user through account() and login(),
 * then launch an activity, tap views and check what was started through started(), nextStarted()
 * and launchNext(). Every access to the server's state is made inside synchronized
 * (server().state), because the server reads and writes the same objects. The update tests change
 * the announced version and put it back to 0/0 in finally blocks, so later tests see no update.
 */
package com.zendarix.ywzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import backend.State;

import breeze.view.ImageView;

import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.tools.UpdataTools;
import com.zendarix.ywzz.app.view.base.GalleryActivity;
import com.zendarix.ywzz.app.view.base.SystemMessageListActivity;
import com.zendarix.ywzz.app.view.base.WebActivity;
import com.zendarix.ywzz.app.view.base.view.RecyclerView;
import com.zendarix.ywzz.app.view.business.BusinessInfoActivity;
import com.zendarix.ywzz.app.view.home.HomeActivity;
import com.zendarix.ywzz.app.view.home.MyCenterFragment;
import com.zendarix.ywzz.app.view.login.LoginActivity;
import com.zendarix.ywzz.app.view.setting.AboutUsActivity;
import com.zendarix.ywzz.app.view.setting.SettingActivity;
import com.zendarix.ywzz.app.view.supplier.SupplierInfoActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

public class MiscJobsTest extends AppTest {
	/** Logs in as a new user (account()) with the given messages of its own. */
	@SuppressWarnings("unchecked")
	private static void newUser(Object... messages) {
		// account() gives a fresh server-side user; its messages are added before login so that
		// the first message fetch already returns them.
		State.User u = account();
		synchronized (server().state) {
			// The double cast lets any Object be added, because the list's declared element type
			// is not the test's; the objects come from message() and belong to the server's own
			// JSON class, which is why the unchecked warning is suppressed.
			for (Object m : messages) ((List<Object>) (List<?>) u.messages).add(m);
		}
		login(u.phone);
	}

	/** A message as the server keeps it, in the server's own org.json (the server runs outside the sandbox). */
	private static Object message(String title, String jumpType) throws Exception {
		// The class has to be found and built by reflection, because the one loaded through
		// State's loader is not the org.json class this test compiles against. For example,
		// message("未知消息", "video") yields a row whose jumpType is video and whose jumpValue is x.
		return State.class.getClassLoader().loadClass("org.json.JSONObject").getConstructor(String.class)
				.newInstance("{title:'" + title + "',jumpType:'" + jumpType + "',jumpValue:'x',created:'2024-06-02 08:00',content:'c'}");
	}

	/** Taps the message row of the given title: its clickable row is the title's ancestor ll_root. */
	private static void tapRow(Activity a, String title) {
		View v = findText(a.getWindow().getDecorView(), title);
		assertNotNull(title, v);
		while (v.getId() != R.id.ll_root) v = (View) v.getParent();
		click(v);
	}

	@Test
	public void messageTapOpensItsTarget() throws Exception {
		newUser();
		// The flag is set first so that the next assertion shows that opening the list clears it.
		UserConfig.setMessageRed(true);
		SystemMessageListActivity a = launch(SystemMessageListActivity.class);
		assertFalse(UserConfig.isMessageRed());
		RecyclerView rv = a.findViewById(R.id.rv);
		// A fresh user with no added messages still lists three rows, one for each jump type
		// tapped below.
		assertEquals(3, rv.getAdapter().getItemCount());

		tapRow(a, "平台公告");
		// A notice row opens WebActivity on the server's notice page, a business row opens
		// BusinessInfoActivity and a merchant row opens SupplierInfoActivity, each with the jump
		// value as its extra.
		assertEquals(server().base() + "/page/notice", started(WebActivity.class).getStringExtra("url"));
		tapRow(a, "拼团上新");
		assertEquals("p4", started(BusinessInfoActivity.class).getStringExtra("id"));
		tapRow(a, "优质商家");
		assertEquals("s1", started(SupplierInfoActivity.class).getStringExtra("id"));
	}

	/** Delivers a text push as the push service does, to the app's push receiver. */
	private static void push(String jumpType, String jumpValue, String desc) throws Exception {
		// The payload carries the same jumpType and jumpValue fields as a stored message, plus
		// desc, which becomes the notification text.
		String content = new JSONObject().put("jumpType", jumpType).put("jumpValue", jumpValue).put("desc", desc).toString();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").putExtra("content", content));
		// settle() lets the receiver run and post its notification before the assertions.
		settle();
	}

	@Test
	public void pushShowsANotificationThatOpensItsTarget() throws Exception {
		MyCenterFragment center = fragment(myCenter().get(), MyCenterFragment.class);
		// Before any push arrives, the My Center red dot is hidden.
		assertEquals(View.GONE, center.v_message_red.getVisibility());

		push("merchant", "s2", "新商家入驻");
		assertEquals(View.VISIBLE, center.v_message_red.getVisibility());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("新商家入驻", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// A newer push replaces the notification, whose intent opens the newest target.
		push("merchant", "s3", "又一家商家入驻");
		// The count is still one after the second push, so the new notification replaces the old
		// one rather than adding another.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		n = shadowOf(nm).getAllNotifications().get(0);
		clearStarted();
		n.contentIntent.send();
		// The activity the intent opens finishes at once and only forwards to the target screen,
		// which gets s3, the jump value of the newer push.
		assertTrue(launchNext().isFinishing());
		assertEquals("s3", started(SupplierInfoActivity.class).getStringExtra("id"));
	}

	/**
	 * Depth-first, pre-order search that returns the first view of the class, v itself included,
	 * or null when the tree holds none.
	 */
	private static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) return cls.cast(v);
		// The instanceof check in the loop condition makes a leaf view end the loop straight away.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), cls);
			if (found != null) return found;
		}
		return null;
	}

	/** Follows a link of the page as the WebView does when it is tapped. */
	private static void tapLink(WebView wv, final String url) {
		// Calls the request-based overload with a request that looks like a user tap: main frame,
		// with a gesture, GET, no redirect.
		wv.getWebViewClient().shouldOverrideUrlLoading(wv, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
		});
		// The wait lets anything the link handler posts, such as a started activity or a toast,
		// take effect.
		settle(300);
	}

	@Test
	public void webPageLoadsWithTokenAndRunsItsCommands() throws Exception {
		newUser();
		String url = server().base() + "/page/notice";
		WebActivity a = launch(WebActivity.class, intent(WebActivity.class, "url", url));
		WebView wv = find(a.getWindow().getDecorView(), WebView.class);
		String loaded = shadowOf(wv).getLastLoadedUrl();
		// The page is loaded with the user's token and os=Android added as its query.
		assertEquals(url + "?token=" + UserConfig.getToken() + "&os=Android", loaded);

		// The links of the page the server serves there, tapped in order.
		Scanner in = new Scanner(new URL(loaded).openStream(), "UTF-8").useDelimiter("\\A");
		Matcher links = Pattern.compile("href='(http://ywzz/[^']*)'").matcher(in.next());
		in.close();
		List<String> commands = new ArrayList<>();
		while (links.find()) commands.add(links.group(1));
		assertEquals(8, commands.size());
		clearStarted();
		tapLink(wv, commands.get(0));
		assertEquals("p1", started(BusinessInfoActivity.class).getStringExtra("id"));
		tapLink(wv, commands.get(1));
		assertEquals("s1", started(SupplierInfoActivity.class).getStringExtra("id"));
		tapLink(wv, commands.get(2));
		assertTrue(a.sharev.isShow());
		tapLink(wv, commands.get(3));
		assertEquals("活动进行中", toast());
		// The text parameter is URL-decoded before it is shown: Uri.encode escapes the % sign, and
		// the toast shows it as it was.
		tapLink(wv, "http://ywzz/toast?text=" + Uri.encode("满100减10%"));
		assertEquals("满100减10%", toast());
		tapLink(wv, commands.get(4));
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:4008001234", call.getDataString());
		tapLink(wv, commands.get(5));
		// The sixth command opens the login screen.
		started(LoginActivity.class);
		tapLink(wv, commands.get(6));
		assertEquals(server().base() + "/img/notice.png", started(GalleryActivity.class).getStringArrayExtra("url")[0]);
		tapLink(wv, commands.get(7));
		// The last command starts another WebActivity; launching it shows that the new window also
		// gets the token and os parameters.
		Activity window = launch(WebActivity.class, started(WebActivity.class));
		assertEquals(server().base() + "/page/invite?token=" + UserConfig.getToken() + "&os=Android",
				shadowOf(find(window.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());

		// The token goes to the app's own pages only, after their own parameters.
		tapLink(wv, server().base() + "/page/invite?from=notice");
		// For the app's own pages, the token is appended with & after the query they already have.
		assertEquals(server().base() + "/page/invite?from=notice&token=" + UserConfig.getToken() + "&os=Android", shadowOf(wv).getLastLoadedUrl());
		tapLink(wv, "https://outside.example/page?from=notice");
		// A page on another host is loaded exactly as given, with no token added.
		assertEquals("https://outside.example/page?from=notice", shadowOf(wv).getLastLoadedUrl());

		// A window shows a local page only from the app's cache folder.
		File cached = new File(a.getCacheDir(), "page.html"), own = new File(a.getFilesDir(), "page.html");
		Files.write(cached.toPath(), "<p>cached</p>".getBytes());
		Files.write(own.toPath(), "<p>own</p>".getBytes());
		tapLink(wv, "http://ywzz/openWindow?url=" + cached.getPath());
		window = launch(WebActivity.class, started(WebActivity.class));
		// The cached page is shown through loadDataWithBaseURL with the file's content as data.
		assertEquals("<p>cached</p>", shadowOf(find(window.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data);
		for (String path : new String[] {own.getPath(), "file://" + own.getPath()}) {
			tapLink(wv, "http://ywzz/openWindow?url=" + path);
			WebView page = find(launch(WebActivity.class, started(WebActivity.class)).getWindow().getDecorView(), WebView.class);
			assertTrue(page == null || shadowOf(page).getLastLoadDataWithBaseURL() == null && !shadowOf(page).getLastLoadedUrl().startsWith("file:"));
		}
	}

	@Test
	public void settingsMeasureAndClearTheCacheAndOpenTheirScreens() throws Exception {
		// initCache sets the two cache folder paths that are read on the next line.
		ImageView.initCache(RuntimeEnvironment.getApplication());
		File download = new File(ImageView.downloadCacheDir), disk = new File(ImageView.diskCacheDir);
		download.mkdirs();
		disk.mkdirs();
		// 3 << 19 is 1,572,864 bytes and 1 << 10 is 1,024, about 1.5 MB in all; it is shown as 1M,
		// so the size is cut to whole megabytes, not rounded up.
		Files.write(new File(download, "a").toPath(), new byte[3 << 19]);
		Files.write(new File(disk, "b").toPath(), new byte[1 << 10]);
		SettingActivity a = launch(SettingActivity.class);
		TextView size = a.findViewById(R.id.textv_cache_size);
		assertEquals("1M", size.getText().toString());
		click(a.findViewById(R.id.textv_clear_cache));
		assertEquals("0M", size.getText().toString());
		assertFalse(new File(download, "a").exists());
		assertFalse(new File(disk, "b").exists());

		clearStarted();
		// In this test, the privacy row leads to the login screen.
		click(a.findViewById(R.id.textv_privacy_safety));
		started(LoginActivity.class);
		click(a.findViewById(R.id.textv_about_us));
		started(AboutUsActivity.class);
	}

	@Test
	public void servicePhoneDialsTheStoredNumber() throws Exception {
		HomeActivity home = myCenter().get();
		clearStarted();
		click(home.findViewById(R.id.textv_service_telephone));
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The service number is dialled in its stored, hyphenated form.
		assertEquals("tel:400-800-1234", dial.getDataString());
	}

	@Test
	public void aboutShowsTheVersionAndThePageFromAssets() throws Exception {
		AboutUsActivity a = launch(AboutUsActivity.class);
		assertEquals(a.getString(R.string.app_name) + " 1.0", ((TextView) a.findViewById(R.id.textv_version_name)).getText().toString());
		click(a.findViewById(R.id.textv_update));
		// The server announces version 0 here, so checking for an update reports that there is
		// none.
		assertEquals("没有新版本。", toast());
		clearStarted();
		click(a.findViewById(R.id.textv_about_us));
		Activity page = launchNext();
		// The about page is the asset about_us.html, loaded into the WebView as data and compared
		// byte for byte with the asset.
		Scanner in = new Scanner(a.getAssets().open("about_us.html"), "UTF-8").useDelimiter("\\A");
		assertEquals(in.next(), shadowOf(find(page.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data);
		in.close();
	}

	/** Sets the version the server announces: ver, and minVer below which an update is forced. */
	private static void serverVersion(int ver, int minVer) throws Exception {
		synchronized (server().state) {
			// seed is read by reflection and holds the server's own JSON objects; its version
			// object is changed in place under the state lock.
			Object v = State.class.getField("seed").get(server().state);
			v = v.getClass().getMethod("getJSONObject", String.class).invoke(v, "version");
			// int.class picks the put(String, int) overload, so the number is stored as an int.
			v.getClass().getMethod("put", String.class, int.class).invoke(v, "ver", ver);
			v.getClass().getMethod("put", String.class, int.class).invoke(v, "minVer", minVer);
		}
	}

	/** Starts the app's Home; the update prompt it asked for, if any, is launched and returned. */
	private static Activity startAndFindUpdatePrompt() throws Exception {
		home();
		// Started intents are taken one by one until the queue is empty; the first one aimed at
		// UpdataTools is launched, and any others are dropped.
		for (Intent i; (i = nextStarted()) != null; )
			if (i.getComponent().getClassName().equals(UpdataTools.class.getName())) return launch(UpdataTools.class, i);
		return null;
	}

	@Test
	public void optionalUpdateIsOfferedOncePerVersion() throws Exception {
		try {
			// Version 5 is newer than the app, but minVer 1 does not force it, so the prompt
			// offers a choice.
			serverVersion(5, 1);
			Activity prompt = startAndFindUpdatePrompt();
			assertNotNull(findText(prompt.getWindow().getDecorView(), "发现新版本 1.0"));
			assertFalse(UpdataTools.isForcedUpdata());
			click(findText(prompt.getWindow().getDecorView(), "立即更新"));
			Intent view = nextStarted();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			// Update now opens the server's download page in a viewer and leaves the prompt open.
			assertEquals(server().base() + "/page/download", view.getDataString());
			click(findText(prompt.getWindow().getDecorView(), "以后再说"));
			assertTrue(prompt.isFinishing());
			// A second start with the same announced version shows no prompt, so the offer is made
			// only once per version.
			assertNull(startAndFindUpdatePrompt());
		} finally {
			serverVersion(0, 0);
		}
	}

	@Test
	public void forcedUpdateCannotBeDismissedAndClosesEveryScreen() throws Exception {
		try {
			// Raising minVer to 2 makes the same kind of announcement a forced update.
			serverVersion(6, 2);
			Activity prompt = startAndFindUpdatePrompt();
			assertTrue(UpdataTools.isForcedUpdata());
			assertNull(findText(prompt.getWindow().getDecorView(), "以后再说"));
			prompt.onBackPressed();
			// Back is ignored while the update is forced.
			assertFalse(prompt.isFinishing());
			// Any screen opened while the update is forced finishes at once.
			assertTrue(launch(SettingActivity.class).isFinishing());
		} finally {
			serverVersion(0, 0);
			// forcedUpdata is a static flag that resetting the server does not clear; it is set
			// back to false by reflection so that later tests can open screens.
			Field forced = UpdataTools.class.getDeclaredField("forcedUpdata");
			forced.setAccessible(true);
			forced.setBoolean(null, false);
		}
	}

	@Test
	public void unknownJumpTypeOpensNothing() throws Exception {
		newUser(message("未知消息", "video"));
		SystemMessageListActivity a = launch(SystemMessageListActivity.class);
		clearStarted();
		tapRow(a, "未知消息");
		// An unknown jump type starts no activity.
		assertNull(nextStarted());
	}

	@Test
	public void messagesLoadPageByPageUntilTheLast() throws Exception {
		// Twenty-five added messages plus the three every new user lists make 28 in all.
		Object[] own = new Object[25];
		for (int i = 0; i < own.length; i++) own[i] = message("消息" + i, "business");
		newUser(own);
		SystemMessageListActivity a = launch(SystemMessageListActivity.class);
		RecyclerView rv = a.findViewById(R.id.rv);
		// The first page holds 20 rows.
		assertEquals(20, rv.getAdapter().getItemCount());
		// The load-more spinner turns for as long as it lives: frames come only as the clock moves.
		ShadowChoreographer.setPaused(true);
		rv.scrollToPosition(19);
		settle(2000);
		// Scrolling to the last row loads page 2, which holds the remaining 8 rows.
		assertEquals(2, rv.getPage());
		assertEquals(28, rv.getAdapter().getItemCount());
		rv.scrollToPosition(27);
		settle(2000);
		// Scrolling to the end of page 2 loads nothing more, because that page was not full.
		assertEquals(2, rv.getPage());
		assertEquals(28, rv.getAdapter().getItemCount());
	}
}
