/*
 * Drives the account screens end to end against the backend replacement AppTest starts. Each test
 * seeds users or codes in server().state, opens screens and types and clicks as a user would. It
 * then checks messages, screen state, UserConfig, the push account and the server's state.
 * server().state is read and changed under its own lock, since the server's threads use it too.
 * Phone codes are read back from the server, not received by SMS.
 */
package com.zendarix.ywzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import backend.State;

import com.zendarix.ywzz.app.api2.PhoneCodeApi;
import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.view.home.HomeActivity;
import com.zendarix.ywzz.app.view.home.MyCenterFragment;
import com.zendarix.ywzz.app.view.login.LoginActivity;
import com.zendarix.ywzz.app.view.login.RegActivity;
import com.zendarix.ywzz.app.view.login.ResetPasswordActivity;
import com.zendarix.ywzz.app.view.setting.PrivacySafetyActivity;
import com.zendarix.ywzz.app.view.setting.SetPhoneOrPasswordActivity;
import com.zendarix.ywzz.app.view.setting.SettingActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** Account jobs: register, log in and out, reset password, change phone and password, expired login, push registration. */
public class AccountJobsTest extends AppTest {
	@Before
	public void setUp() {
		// The login screen's logo pulses while it is open; frames run only as the clock is advanced (settle).
		ShadowChoreographer.setPaused(true);
		// lastRequestTime is static and would carry over between tests, so it is zeroed and every
		// test starts as if no code had been requested.
		PhoneCodeApi.lastRequestTime = 0;
	}

	private static String code(String phone) {
		// The server's threads write captchas, so it is read under the state lock; it throws if no
		// code was issued for the phone.
		synchronized (server().state) {
			return server().state.captchas.get(phone).code;
		}
	}

	private static String pushAccount() throws Exception {
		// Reads PushRegistrar's private static account field by reflection; after a logout or an
		// expired login the tests expect "*" in it.
		Field f = xgpush.register.PushRegistrar.class.getDeclaredField("account");
		f.setAccessible(true);
		return (String) f.get(null);
	}

	private static View myCenter(HomeActivity home) {
		return fragment(home, MyCenterFragment.class).getView();
	}

	@Test
	public void logInFromMyCenterShowsTheUserAndOrderCounts() throws Exception {
		State.User u = account();
		// Gives the user a nickname, a sex and one order on the first seeded project, so My center
		// has values to show.
		synchronized (server().state) {
			u.nickname = "登录者";
			u.sex = "女";
			State.Order d = new State.Order();
			d.id = server().state.nextId("O");
			d.userId = u.id;
			d.projectId = server().state.projects.get(0).id;
			server().state.orders.add(d);
		}
		ActivityController<HomeActivity> c = myCenter();
		HomeActivity home = c.get();
		click(myCenter(home).findViewById(R.id.textv_login));
		ActivityController<LoginActivity> lc = show(LoginActivity.class, started(LoginActivity.class));
		settle();
		LoginActivity login = lc.get();
		// The login button stays disabled while both fields are empty.
		assertFalse(login.findViewById(R.id.textv_login).isEnabled());
		type(login, R.id.et_account, u.phone);
		// account() set the password 123456, so 654321 must be refused and leave the user logged
		// out.
		type(login, R.id.et_password, "654321");
		assertTrue(login.findViewById(R.id.textv_login).isEnabled());
		click(login.findViewById(R.id.textv_login));
		assertEquals("手机号或密码错误", toast());
		assertFalse(UserConfig.isLoggedIn());

		type(login, R.id.et_password, "123456");
		click(login.findViewById(R.id.textv_login));
		// A good login closes the screen and stores a token that the server maps to this user's
		// phone.
		assertTrue(login.isFinishing());
		assertTrue(UserConfig.isLoggedIn());
		assertEquals(u.phone, server().state.tokens.get(UserConfig.getToken()).phone);
		// Closed, the screen stops its pulsing logo.
		View logo = login.findViewById(R.id.v_logo);
		// Closing the screen must stop the logo's pulse: frames were paused in setUp, and
		// advancing 2.5 s must leave its scale unchanged.
		lc.pause().stop().destroy();
		float scale = logo.getScaleX();
		settle(2500);
		assertEquals(scale, logo.getScaleX(), 0);
		// Login registers push for the value UserConfig keeps in reserved1.
		assertEquals(UserConfig.getReserved1(), pushAccount());

		// Brings Home back to the front, so My center refreshes its user views.
		c.pause().stop().restart().start().resume();
		settle(500);
		View my = myCenter(home);
		assertEquals(View.VISIBLE, my.findViewById(R.id.rl_info).getVisibility());
		assertEquals(View.GONE, my.findViewById(R.id.rl_login).getVisibility());
		assertEquals("登录者", ((TextView) my.findViewById(R.id.textv_name)).getText().toString());
		assertEquals(View.VISIBLE, my.findViewById(R.id.v_sex).getVisibility());
		// The one seeded order counts as waiting for confirmation and none as waiting to pay.
		assertEquals(0, UserConfig.getBusinessWaitPayCount());
		assertEquals(1, UserConfig.getBusinessWaitConfirmCount());
	}

	@Test
	public void logOutFromTheSettingsClearsTheUserAndRegistersPushForAll() throws Exception {
		State.User u = account();
		synchronized (server().state) {
			u.nickname = "退出者";
		}
		login(u.phone);
		// While logged in, push is registered for this user, not for everyone.
		assertNotEquals("*", pushAccount());
		ActivityController<HomeActivity> c = myCenter();
		View my = myCenter(c.get());
		assertEquals(View.VISIBLE, my.findViewById(R.id.rl_info).getVisibility());
		click(my.findViewById(R.id.v_setting));
		SettingActivity setting = (SettingActivity) launchNext();
		// The logout row is reachable: its container two levels up is visible.
		assertEquals(View.VISIBLE, ((View) setting.findViewById(R.id.textv_logout).getParent().getParent()).getVisibility());
		click(setting.findViewById(R.id.textv_logout));
		// Logout closes the settings, empties the stored user and sets the push account to "*".
		assertTrue(setting.isFinishing());
		assertFalse(UserConfig.isLoggedIn());
		assertEquals("", UserConfig.getNickName());
		assertEquals("*", pushAccount());
		// Back at the front, My center shows its login prompt in place of the user.
		c.pause().stop().restart().start().resume();
		settle();
		assertEquals(View.VISIBLE, my.findViewById(R.id.rl_login).getVisibility());
		assertEquals(View.GONE, my.findViewById(R.id.rl_info).getVisibility());
	}

	@Test
	public void registerChecksThePhoneAndCodeThenCreatesTheAccount() throws Exception {
		RegActivity reg = launch(RegActivity.class);
		// With no phone typed, asking for a code shows verify_phone and sends nothing, so the
		// server records no code for the empty phone.
		click(reg.findViewById(R.id.textv_get_code));
		assertEquals(reg.getString(R.string.verify_phone), toast());
		assertNull(server().state.captchas.get(""));

		// 13800000001 must already be registered on the server, which refuses a registration code
		// for it.
		type(reg, R.id.et_phone, "13800000001");
		click(reg.findViewById(R.id.textv_get_code));
		assertEquals("该手机号已注册", toast());

		String phone = freshPhone();
		type(reg, R.id.et_phone, phone);
		click(reg.findViewById(R.id.textv_get_code));
		String code = code(phone);
		// The get-code button is disabled once a code has been sent.
		assertFalse(reg.findViewById(R.id.textv_get_code).isEnabled());
		// Picks a code sure to differ from the real one: 111111 if the real one is 000000, else
		// 000000.
		type(reg, R.id.et_code, code.equals("000000") ? "111111" : "000000");
		click(reg.findViewById(R.id.textv_submit));
		assertEquals("验证码错误", toast());
		// A wrong code keeps ll_data, the nickname and password step, hidden.
		assertEquals(View.GONE, reg.findViewById(R.id.ll_data).getVisibility());

		type(reg, R.id.et_code, code);
		click(reg.findViewById(R.id.textv_submit));
		// The right code reveals ll_data, and the submit button becomes the register action.
		assertEquals(View.VISIBLE, reg.findViewById(R.id.ll_data).getVisibility());
		assertEquals("立即注册", ((TextView) reg.findViewById(R.id.textv_submit)).getText().toString());
		type(reg, R.id.et_nickname, "新用户");
		type(reg, R.id.et_password, "abc123");
		type(reg, R.id.et_password_verify, "abc124");
		click(reg.findViewById(R.id.textv_submit));
		assertEquals("密码不一致!", toast());
		// Mismatched passwords stop registration before the server creates any user.
		assertNull(server().state.userByPhone(phone));

		type(reg, R.id.et_password_verify, "abc123");
		click(reg.findViewById(R.id.textv_submit));
		assertTrue(reg.isFinishing());
		assertEquals("注册成功", toast());
		State.User u = server().state.userByPhone(phone);
		assertEquals("新用户", u.nickname);
		// The new account logs in with the password it was registered with and carries its
		// registration nickname.
		assertTrue(logIn(phone, "abc123"));
		assertEquals("新用户", UserConfig.getNickName());
	}

	@Test
	public void resetPasswordLogsInWithTheNewOneOnly() throws Exception {
		State.User u = account();
		ResetPasswordActivity reset = launch(ResetPasswordActivity.class);
		type(reset, R.id.et_phone, u.phone);
		click(reset.findViewById(R.id.textv_get_code));
		// The reset screen asks for codes of scope "2", which the server stores with the code.
		assertEquals("2", server().state.captchas.get(u.phone).scope);
		type(reset, R.id.et_code, code(u.phone));
		type(reset, R.id.et_password, "newpass");
		assertTrue(reset.findViewById(R.id.textv_submit).isEnabled());
		click(reset.findViewById(R.id.textv_submit));
		assertTrue(reset.isFinishing());
		// After the reset the old password 123456 fails and only the new one works.
		assertFalse(logIn(u.phone, "123456"));
		assertTrue(logIn(u.phone, "newpass"));
	}

	/** Opens SetPhoneOrPasswordActivity from the settings as the app does, and passes its password step, trying a wrong one first if asked. */
	private static SetPhoneOrPasswordActivity changeScreen(int id, boolean wrongFirst) throws Exception {
		// Each screen is launched from the intent the previous one asked to start, as the system
		// would.
		SettingActivity setting = launch(SettingActivity.class);
		click(setting.findViewById(R.id.textv_privacy_safety));
		PrivacySafetyActivity privacy = (PrivacySafetyActivity) launchNext();
		click(privacy.findViewById(id));
		SetPhoneOrPasswordActivity set = (SetPhoneOrPasswordActivity) launchNext();
		if (wrongFirst) {
			type(set, R.id.et_password, "12345");
			click(set.findViewById(R.id.textv_submit));
			assertEquals("密码错误", toast());
		}
		type(set, R.id.et_password, "123456");
		click(set.findViewById(R.id.textv_submit));
		// Passing the password step hides rl_password and reveals the part that the clicked id
		// chose.
		assertEquals(View.GONE, set.findViewById(R.id.rl_password).getVisibility());
		return set;
	}

	@Test
	public void changePhoneAfterThePassword() throws Exception {
		State.User u = account();
		login(u.phone);
		// A wrong password is tried first, to check that it is refused.
		SetPhoneOrPasswordActivity set = changeScreen(R.id.textv_set_phone, true);
		assertEquals(View.VISIBLE, set.findViewById(R.id.ll_new_phone).getVisibility());
		String phone = freshPhone();
		type(set, R.id.et_phone, phone);
		click(set.findViewById(R.id.textv_get_code));
		type(set, R.id.et_code, code(phone));
		assertTrue(set.findViewById(R.id.textv_submit).isEnabled());
		click(set.findViewById(R.id.textv_submit));
		// The server changes the user's phone in place, and the current token still maps to that
		// user, so the login survives the change.
		assertTrue(set.isFinishing());
		assertEquals(phone, u.phone);
		assertEquals(u, server().state.tokens.get(UserConfig.getToken()));
		assertTrue(logIn(phone, "123456"));
	}

	@Test
	public void changePasswordNeedsMatchingNewPasswords() throws Exception {
		State.User u = account();
		login(u.phone);
		SetPhoneOrPasswordActivity set = changeScreen(R.id.textv_set_password, false);
		assertEquals(View.VISIBLE, set.findViewById(R.id.ll_new_password).getVisibility());
		type(set, R.id.et_new_password, "pass678");
		type(set, R.id.et_new_password_verify, "pass679");
		// Submit stays disabled until the two new passwords agree.
		assertFalse(set.findViewById(R.id.textv_submit).isEnabled());
		type(set, R.id.et_new_password_verify, "pass678");
		assertTrue(set.findViewById(R.id.textv_submit).isEnabled());
		click(set.findViewById(R.id.textv_submit));
		assertTrue(set.isFinishing());
		// The token still maps to the user after the change, while the old password no longer logs
		// in.
		assertEquals(u, server().state.tokens.get(UserConfig.getToken()));
		assertFalse(logIn(u.phone, "123456"));
		assertTrue(logIn(u.phone, "pass678"));
	}

	@Test
	public void expiredLoginClearsTheUserAndAsksToLogInAgain() throws Exception {
		State.User u = account();
		// Home is already running before login, so an open screen is there to receive the
		// expired-login intent.
		ActivityController<HomeActivity> c = home();
		login(u.phone);
		synchronized (server().state) {
			// Drops all of this user's tokens on the server, so the app's next request is answered
			// as an expired login.
			server().state.tokens.values().removeIf(x -> x == u);
		}
		click(c.get().findViewById(R.id.ll_my_center));
		// The app asks to start an activity with the extra code 1000, and the test hands that
		// intent to the running Home through newIntent.
		Intent intent = nextStarted();
		assertEquals(1000, intent.getIntExtra("code", -1));
		c.newIntent(intent);
		settle();
		// Handling it logs the user out, sets push back to "*", shows My center's login prompt and
		// a dialog whose login button opens LoginActivity.
		assertFalse(UserConfig.isLoggedIn());
		assertEquals("*", pushAccount());
		View root = c.get().getWindow().getDecorView();
		assertEquals(View.VISIBLE, myCenter(c.get()).findViewById(R.id.rl_login).getVisibility());
		assertTrue(findText(root, "登录已失效，请重新登录。").isShown());
		click(findText(root, "登录"));
		started(LoginActivity.class);
	}
}
