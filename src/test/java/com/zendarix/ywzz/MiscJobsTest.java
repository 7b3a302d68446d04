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
import android.support.v4.app.Fragment;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import backend.State;

import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.view.base.GalleryActivity;
import com.zendarix.ywzz.app.view.base.SystemMessageListActivity;
import com.zendarix.ywzz.app.view.base.WebActivity;
import com.zendarix.ywzz.app.view.base.view.RecyclerView;
import com.zendarix.ywzz.app.view.business.BusinessInfoActivity;
import com.zendarix.ywzz.app.view.home.HomeActivity;
import com.zendarix.ywzz.app.view.home.MyCenterFragment;
import com.zendarix.ywzz.app.view.login.LoginActivity;
import com.zendarix.ywzz.app.view.supplier.SupplierInfoActivity;

import java.net.URL;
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
import org.robolectric.shadows.ShadowToast;

public class MiscJobsTest extends AppTest {
	private static int users;

	/** Logs in as a new user of this test's own, with the given messages of its own. */
	private static void newUser(JSONObject... messages) {
		String phone = "1371100" + String.format("%04d", ++users);
		State st = server().state;
		synchronized (st) {
			State.User u = new State.User();
			u.id = st.nextId("U");
			u.phone = phone;
			u.password = st.userByPhone("13800000001").password;
			for (JSONObject m : messages) u.messages.add(m);
			st.users.add(u);
		}
		login(phone);
	}

	private static JSONObject message(String title, String jumpType, String jumpValue) throws Exception {
		return new JSONObject().put("title", title).put("jumpType", jumpType).put("jumpValue", jumpValue).put("created", "2024-06-02 08:00").put("content", "c");
	}

	private static View findText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = findText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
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
		UserConfig.setMessageRed(true);
		SystemMessageListActivity a = launch(SystemMessageListActivity.class);
		assertFalse(UserConfig.isMessageRed());
		RecyclerView rv = a.findViewById(R.id.rv);
		assertEquals(3, rv.getAdapter().getItemCount());

		tapRow(a, "平台公告");
		Intent web = nextStarted();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(server().base() + "/page/notice", web.getStringExtra("url"));
		tapRow(a, "拼团上新");
		Intent project = nextStarted();
		assertEquals(BusinessInfoActivity.class.getName(), project.getComponent().getClassName());
		assertEquals("p4", project.getStringExtra("id"));
		tapRow(a, "优质商家");
		Intent supplier = nextStarted();
		assertEquals(SupplierInfoActivity.class.getName(), supplier.getComponent().getClassName());
		assertEquals("s1", supplier.getStringExtra("id"));
	}

	/** Starts Home as StartActivity does and shows the My-center tab. */
	private static HomeActivity myCenter() {
		HomeActivity home = launch(HomeActivity.class);
		settle(2000);
		click(home.findViewById(R.id.ll_my_center));
		return home;
	}

	private static MyCenterFragment myCenterOf(HomeActivity home) {
		for (Fragment f : home.getSupportFragmentManager().getFragments())
			if (f instanceof MyCenterFragment) return (MyCenterFragment) f;
		throw new AssertionError("no My-center tab");
	}

	/** Delivers a text push as the push service does, to the app's push receiver. */
	private static void push(String jumpType, String jumpValue, String desc) throws Exception {
		String content = new JSONObject().put("jumpType", jumpType).put("jumpValue", jumpValue).put("desc", desc).toString();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").putExtra("content", content));
		settle();
	}

	@Test
	public void pushShowsANotificationThatOpensItsTarget() throws Exception {
		HomeActivity home = myCenter();
		MyCenterFragment center = myCenterOf(home);
		assertEquals(View.GONE, center.v_message_red.getVisibility());

		push("merchant", "s2", "新商家入驻");
		assertEquals(View.VISIBLE, center.v_message_red.getVisibility());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("新商家入驻", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		while (nextStarted() != null) ;
		n.contentIntent.send();
		Activity tools = launchNext();
		assertTrue(tools.isFinishing());
		Intent supplier = nextStarted();
		assertEquals(SupplierInfoActivity.class.getName(), supplier.getComponent().getClassName());
		assertEquals("s2", supplier.getStringExtra("id"));
	}

	private static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), cls);
			if (found != null) return found;
		}
		return null;
	}

	/** Follows a link of the page as the WebView does when it is tapped. */
	private static void tapLink(WebView wv, final String url) {
		wv.getWebViewClient().shouldOverrideUrlLoading(wv, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
		});
		settle(300);
	}

	private static Intent started(Class<?> cls) {
		Intent i = nextStarted();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void webPageLoadsWithTokenAndRunsItsCommands() throws Exception {
		newUser();
		String url = server().base() + "/page/notice";
		WebActivity a = launch(WebActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", url));
		WebView wv = find(a.getWindow().getDecorView(), WebView.class);
		String loaded = shadowOf(wv).getLastLoadedUrl();
		assertEquals(url + "?token=" + UserConfig.getToken() + "&os=Android", loaded);

		// The links of the page the server serves there, tapped in order.
		Scanner in = new Scanner(new URL(loaded).openStream(), "UTF-8").useDelimiter("\\A");
		Matcher links = Pattern.compile("href='(http://ywzz/[^']*)'").matcher(in.next());
		in.close();
		List<String> commands = new ArrayList<>();
		while (links.find()) commands.add(links.group(1));
		assertEquals(8, commands.size());
		while (nextStarted() != null) ;
		tapLink(wv, commands.get(0));
		assertEquals("p1", started(BusinessInfoActivity.class).getStringExtra("id"));
		tapLink(wv, commands.get(1));
		assertEquals("s1", started(SupplierInfoActivity.class).getStringExtra("id"));
		tapLink(wv, commands.get(2));
		assertTrue(a.sharev.isShow());
		tapLink(wv, commands.get(3));
		assertEquals("活动进行中", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		tapLink(wv, commands.get(4));
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:4008001234", call.getDataString());
		tapLink(wv, commands.get(5));
		started(LoginActivity.class);
		tapLink(wv, commands.get(6));
		assertEquals(server().base() + "/img/notice.png", started(GalleryActivity.class).getStringArrayExtra("url")[0]);
		tapLink(wv, commands.get(7));
		Activity window = launch(WebActivity.class, started(WebActivity.class));
		assertEquals(server().base() + "/page/invite?token=" + UserConfig.getToken() + "&os=Android",
				shadowOf(find(window.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
	}
}
