/*
 * Robolectric tests that start the app up to HomeActivity and check its bottom tabs and the
 * one-time guide screen. start() goes through AppTest's home() and asserts that the root layout
 * shows. assertShown then walks the support fragment manager and requires exactly four tab
 * fragments, with only the chosen one visible. The guide test skips the guide and reruns the
 * application's onCreate so the settings are read again. It then checks that a second start queues
 * no GuideActivity.
 */
package com.zendarix.ywzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zendarix.ywzz.app.view.base.GuideActivity;
import com.zendarix.ywzz.app.view.business.BusinessCaseFragment;
import com.zendarix.ywzz.app.view.business.BusinessHomeFragment;
import com.zendarix.ywzz.app.view.home.HomeActivity;
import com.zendarix.ywzz.app.view.home.MyCenterFragment;
import com.zendarix.ywzz.app.view.user.ShoppingCartFragment;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

	/** Starts the app to Home (home()), which shows; the guide's start, if any, stays queued. */
	private HomeActivity start() {
		HomeActivity activity = home().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_root).getVisibility());
		return activity;
	}

	/**
	 * The order of this list is not used: assertShown only tests whether a fragment's class is in
	 * it.
	 */
	private static final List<Class<?>> TABS = Arrays.asList(BusinessHomeFragment.class, BusinessCaseFragment.class, ShoppingCartFragment.class, MyCenterFragment.class);

	/** Of the four tabs' fragments, only that of the given class shows. */
	private static void assertShown(HomeActivity home, Class<?> tab) {
		int tabs = 0;
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (TABS.contains(f.getClass())) {
				tabs++;
				// The class name is the failure message, so a wrong visibility names the fragment;
				// each tab must be visible exactly when its class is the one given.
				assertEquals(f.getClass().getSimpleName(), f.getClass() == tab, f.isVisible());
			}
		}
		// Fails when a tab fragment is missing or there is an extra one, since only instances of
		// the four tab classes are counted.
		assertEquals(4, tabs);
	}

	@Test
	public void startOpensHomeAndEachTabShows() {
		HomeActivity home = start();
		assertShown(home, BusinessHomeFragment.class);
		click(home.findViewById(R.id.ll_case));
		assertShown(home, BusinessCaseFragment.class);
		click(home.findViewById(R.id.ll_my_center));
		assertShown(home, MyCenterFragment.class);
		// The cart tab is opened only after this login; the other tabs are checked while logged
		// out.
		login("13800000001");
		click(home.findViewById(R.id.ll_shopping_cart));
		assertShown(home, ShoppingCartFragment.class);
		click(home.findViewById(R.id.ll_package));
		assertShown(home, BusinessHomeFragment.class);
	}

	@Test
	public void guideShowsOnFirstLaunchOnly() {
		start();
		// The Intent from started(GuideActivity.class) is the one that start() left queued, so the
		// guide runs with the Intent the app asked for.
		GuideActivity activity = launch(GuideActivity.class, started(GuideActivity.class));
		click(findText(activity.getWindow().getDecorView(), "跳过"));
		assertTrue(activity.isFinishing());

		// A second launch reads the settings afresh, as a new process would.
		RuntimeEnvironment.getApplication().onCreate();
		start();
		// Drains every intent still queued after the second start; any one naming GuideActivity
		// fails the test.
		for (Intent next; (next = nextStarted()) != null; ) {
			assertFalse(next.getComponent().getClassName().equals(GuideActivity.class.getName()));
		}
	}
}
