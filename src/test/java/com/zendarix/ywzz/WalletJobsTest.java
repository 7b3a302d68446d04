/*
 * Robolectric tests of the wallet screens (balance and trade list, top-up, bank cards, withdrawal,
 * coupons), run against the backend replacement reached through server(). Each test first builds
 * its user with newUser, which edits the shared server().state under its monitor and then logs in.
 * The test then opens a screen, acts on its views, and checks both the shown text and the state
 * the server kept. Money in State is held in hundredths of a yuan: a balance of 12345 shows as
 * "123.45". Lists page by 20 rows, so 25 seeded rows need one scroll to the end before they all
 * show.
 */
package com.zendarix.ywzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import backend.State;

import breeze.events.EventBus;

import com.zendarix.ywzz.app.api2.AppConfigApi;
import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.model.wallet.BankCardBinder;
import com.zendarix.ywzz.app.view.base.view.RecyclerView;
import com.zendarix.ywzz.app.view.user.CouponsListActivity;
import com.zendarix.ywzz.app.view.user.UserAuthActivity;
import com.zendarix.ywzz.app.view.wallet.AddBankCardActivity;
import com.zendarix.ywzz.app.view.wallet.BankCardActivity;
import com.zendarix.ywzz.app.view.wallet.BankListActivity;
import com.zendarix.ywzz.app.view.wallet.WalletActivity;
import com.zendarix.ywzz.app.view.wallet.WalletDrawActivity;
import com.zendarix.ywzz.app.view.wallet.WalletPushActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

public class WalletJobsTest extends AppTest {
	/** Frames run as the looper's clock advances: the load-more spinner turns forever. */
	@Before
	public void pauseFrames() {
		ShadowChoreographer.setPaused(true);
	}

	/** A new user (account()) with this real-name state ("9" verified), balance and bank cards, logged in. */
	private static State.User newUser(String auth, long balance, String... cards) {
		State.User u = account();
		// The edits to the user are made while holding the State's monitor, as every other change
		// to server().state in this class is.
		synchronized (server().state) {
			u.accountAuth = auth;
			// Only a verified user ("9") gets a real name; any other state leaves it empty.
			u.realName = "9".equals(auth) ? "李四" : "";
			u.balance = balance;
			for (String number : cards) {
				State.Card c = new State.Card();
				// Each card takes a fresh id from the state's counter with prefix "B". Every card
				// gets bankId "1", which the withdraw test expects to show as 中国工商银行.
				c.id = server().state.nextId("B");
				c.bankId = "1";
				c.number = number;
				u.cards.add(c);
			}
		}
		// Logging in comes last, once the user's data is in place.
		login(u.phone);
		return u;
	}

	private static String text(Activity a, int id) {
		// Throws ClassCastException if the view with this id is not a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int rows(Activity a) {
		// Counts the adapter items of the list with id rv, which is the number of rows loaded so
		// far.
		return ((RecyclerView) a.findViewById(R.id.rv)).getAdapter().getItemCount();
	}

	@Test
	public void walletShowsBalanceAndPagedTrades() {
		State.User u = newUser("9", 12345);
		synchronized (server().state) {
			// Odd i are "+" trades and even i are "-" trades, each worth i yuan (i * 100
			// hundredths). So T25 shows as "+25.00" and T24 as "-24.00".
			for (int i = 1; i <= 25; i++) u.trades.add(new State.Trade("T" + i, i % 2 == 0 ? "-" : "+", i * 100));
		}
		WalletActivity a = open(WalletActivity.class);
		assertEquals("123.45", text(a, R.id.textv_money));
		assertEquals("提现金额最低10元起", text(a, R.id.textv_min_draw_money));
		assertEquals(View.VISIBLE, a.findViewById(R.id.textv_min_draw_money).getVisibility());
		// The first page holds 20 of the 25 trades.
		assertEquals(20, rows(a));
		assertTrue(findText(a.findViewById(R.id.rv), "+25.00") != null);
		assertTrue(findText(a.findViewById(R.id.rv), "-24.00") != null);
		// A refused page (the session ended meanwhile) keeps the shown rows and hides the load-more row.
		String token = UserConfig.getToken();
		synchronized (server().state) {
			// With the token gone from the server, the next page request is refused while the app
			// still holds that token.
			server().state.tokens.remove(token);
		}
		scrollToEnd(a.findViewById(R.id.rv));
		// The refused page adds no rows, and 暂无数据 must not appear either.
		assertEquals(20, rows(a));
		assertNull(findText(a.getWindow().getDecorView(), "暂无数据", true));
		synchronized (server().state) {
			// Mapping the same token back to the same user lets the next scroll load the last 5
			// trades: 20 + 5 = 25.
			server().state.tokens.put(token, u);
		}
		scrollToEnd(a.findViewById(R.id.rv));
		assertEquals(25, rows(a));
	}

	@Test
	public void topUpStaysUnpaidUntilTestCodeMarksItPaid() throws Exception {
		State.User u = newUser("9", 0);
		WalletActivity wallet = open(WalletActivity.class);
		click(wallet.findViewById(R.id.ll_push));
		Activity push = launchNext();
		settle(100);
		assertTrue(push instanceof WalletPushActivity);
		// 12.5 yuan is stored as 1250 hundredths in the new Recharge.
		type(push, R.id.et_money, "12.5");
		click(push.findViewById(R.id.textv_submit));
		settle(1000);
		// The toast reports a failed payment, yet the recharge below is already recorded, unpaid,
		// and the balance stays 0.
		assertEquals("支付失败。", toast());
		// The last recharge in the list is the one this submit created.
		State.Recharge r = server().state.recharges.get(server().state.recharges.size() - 1);
		assertEquals(u.id, r.userId);
		assertEquals(1250, r.money);
		// Pay method "1" is the one in effect when the form opens, before textv_wechat is tapped.
		assertEquals("1", r.payMethod);
		assertFalse(r.paid);
		assertEquals(0, u.balance);

		// Choosing WeChat instead stops at a toast saying WeChat is not installed.
		click(push.findViewById(R.id.textv_wechat));
		click(push.findViewById(R.id.textv_submit));
		assertEquals("未安装微信，无法使用微信支付", toast());

		// paid(r) marks the recharge paid on the server. The posted event makes the open wallet
		// reload, which then shows 12.50 and a "+12.50" trade.
		paid(r);
		EventBus.post("Code_Wallet_Refresh");
		settle(500);
		assertEquals("12.50", text(wallet, R.id.textv_money));
		assertTrue(findText(wallet.findViewById(R.id.rv), "+12.50") != null);
	}

	@Test
	public void bankCardsListAndDelete() {
		State.User u = newUser("9", 0, "6222000011112222", "6222000033334444", "6222000055556666");
		BankCardActivity a = open(BankCardActivity.class);
		LinearLayout cards = a.findViewById(R.id.ll_card);
		// There is one child view per bound card.
		assertEquals(3, cards.getChildCount());
		// Cards show as **** followed by their last four digits.
		assertTrue(findText(cards, "**** 4444") != null);
		// textv_submit is hidden while three cards are bound and shows again once one is deleted.
		assertEquals(View.GONE, a.findViewById(R.id.textv_submit).getVisibility());
		// A long press on the first card's row offers the 删除 action that is clicked next.
		cards.getChildAt(0).findViewById(R.id.rl_root).performLongClick();
		settle(100);
		click(findText(a.getWindow().getDecorView(), "删除"));
		assertEquals(2, cards.getChildCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.textv_submit).getVisibility());
		// The server dropped the first card, so the second one is now at index 0.
		assertEquals(2, u.cards.size());
		assertEquals("6222000033334444", u.cards.get(0).number);
	}

	/**
	 * The add-card screen does not open: its city picker (CitySelectView) reads DistrictDb, whose
	 * given SQL "SELECT id,name" is read back under the column "" (index -1). The job runs on as far
	 * as the code allows: the bank picker, then BankCardBinder, the model the screen submits with.
	 */
	@Test
	public void addBankCardAsFarAsTheCodeAllows() throws Exception {
		State.User u = newUser("9", 0);
		// The app config is loaded and settled before the bank picker below is opened.
		new AppConfigApi().loadConfig();
		settle();
		BankCardActivity cards = open(BankCardActivity.class);
		// With no cards, the screen offers textv_submit_null, which queues the add-card Intent
		// that nextStarted() reads.
		click(cards.findViewById(R.id.textv_submit_null));
		Intent add = nextStarted();
		try {
			// Launching the add-card screen must throw the IllegalStateException for cursor column
			// -1 described above; fail() catches a launch that succeeds.
			launch(AddBankCardActivity.class, add);
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("col -1"));
		}

		BankListActivity banks = open(BankListActivity.class);
		click(findText(banks.findViewById(R.id.rv), "招商银行"));
		// The picker returns the chosen bank's id in its result Intent; 招商银行 has id "4".
		Intent bank = shadowOf(banks).getResultIntent();
		assertEquals("4", bank.getStringExtra("id"));
		final String[] result = new String[2];
		// Success messages go to result[0] and failure messages to result[1], so each assertion
		// below reads the slot for its outcome.
		BankCardBinder.BindCardListener listener = new BankCardBinder.BindCardListener() {
			@Override
			public void onResult(boolean success, String message) {
				result[success ? 0 : 1] = message;
			}

			@Override
			public boolean onError(int code) {
				return false;
			}
		};
		// A 15-digit number is refused with 请输入正确的银行卡号; the 16-digit number below is accepted with
		// 添加成功.
		new BankCardBinder().bindCard("622588001234567", bank.getStringExtra("id"), "广东", "广州", listener);
		settle();
		assertEquals("请输入正确的银行卡号", result[1]);
		new BankCardBinder().bindCard("6225880012345678", bank.getStringExtra("id"), "广东", "广州", listener);
		settle();
		assertEquals("添加成功", result[0]);
		// Delivering RESULT_OK for the add Intent makes BankCardActivity show its list again, now
		// holding the one new card.
		shadowOf(cards).receiveResult(add, Activity.RESULT_OK, null);
		settle(100);
		LinearLayout list = cards.findViewById(R.id.ll_card);
		assertEquals(1, list.getChildCount());
		assertTrue(findText(list, "招商银行") != null);
		assertEquals("6225880012345678", u.cards.get(0).number);
	}

	@Test
	public void withdrawLowersBalanceAndAddsTrade() throws Exception {
		// A balance of 10000 is 100.00 yuan; the one card ends in 2222 and has bankId "1".
		State.User u = newUser("9", 10000, "6222000011112222");
		WalletActivity wallet = open(WalletActivity.class);
		click(wallet.findViewById(R.id.ll_draw));
		Activity draw = launchNext();
		settle(100);
		assertTrue(draw instanceof WalletDrawActivity);
		assertEquals("中国工商银行(**** 2222)", text(draw, R.id.textv_bank_name));
		// 30 yuan is 3000 hundredths: 10000 - 3000 = 7000, which shows as 70.00 once the wallet
		// refreshes.
		type(draw, R.id.et_draw_money, "30");
		click(draw.findViewById(R.id.textv_submit));
		assertEquals("提现申请已提交", toast());
		// The form finishes on success, and the server balance is already lowered before
		// settle(500) lets the wallet update.
		assertTrue(draw.isFinishing());
		assertEquals(7000, u.balance);
		settle(500);
		assertEquals("70.00", text(wallet, R.id.textv_money));
		// The newest trade is a "-" withdrawal of 3000.
		State.Trade t = u.trades.get(u.trades.size() - 1);
		assertEquals("-", t.tradeType);
		assertEquals(3000, t.money);
	}

	@Test
	public void withdrawNeedsVerifiedUserAndCard() throws Exception {
		// Account state "0" is not verified: even with a card, tapping withdraw starts
		// UserAuthActivity instead of the form.
		newUser("0", 10000, "6222000011112222");
		WalletActivity wallet = open(WalletActivity.class);
		click(wallet.findViewById(R.id.ll_draw));
		started(UserAuthActivity.class);

		// A verified user with no cards gets the form, whose bank label still reads 选择银行卡; tapping
		// the bank field opens the card list.
		newUser("9", 10000);
		WalletDrawActivity draw = open(WalletDrawActivity.class);
		assertFalse(draw.isFinishing());
		assertEquals("选择银行卡", text(draw, R.id.textv_bank_name));
		assertEquals(View.VISIBLE, draw.findViewById(R.id.sv).getVisibility());
		click(draw.findViewById(R.id.textv_bank));
		started(BankCardActivity.class);

		// A ready form whose every card is deleted in the picker can no longer submit.
		State.User u = newUser("9", 10000, "6222000011112222");
		draw = open(WalletDrawActivity.class);
		type(draw, R.id.et_draw_money, "30");
		assertTrue(draw.findViewById(R.id.textv_submit).isEnabled());
		synchronized (server().state) {
			u.cards.clear();
		}
		click(draw.findViewById(R.id.textv_bank));
		// The card list answers RESULT_OK with isNull true, which makes the draw form drop its
		// chosen card.
		shadowOf(draw).receiveResult(started(BankCardActivity.class), Activity.RESULT_OK, new Intent().putExtra("isNull", true));
		settle();
		assertEquals("选择银行卡", text(draw, R.id.textv_bank_name));
		type(draw, R.id.et_draw_money, "40");
		assertFalse(draw.findViewById(R.id.textv_submit).isEnabled());
	}

	@Test
	public void withdrawAmountCheckedAgainstBalanceAndMinimum() {
		State.User u = newUser("9", 10000, "6222000011112222");
		WalletDrawActivity draw = open(WalletDrawActivity.class);
		// 100.01 yuan is over the 100.00 balance, so the money label shows an error and submit is
		// disabled.
		type(draw, R.id.et_draw_money, "100.01");
		assertEquals("输入金额超过钱包余额", text(draw, R.id.textv_money));
		assertFalse(draw.findViewById(R.id.textv_submit).isEnabled());
		// 5 yuan is below the 10-yuan minimum. Submit stays enabled, but it is refused with a
		// toast, the form stays open and the balance is untouched.
		type(draw, R.id.et_draw_money, "5");
		click(draw.findViewById(R.id.textv_submit));
		assertEquals("提现金额最低10元起", toast());
		assertFalse(draw.isFinishing());
		assertEquals(10000, u.balance);
	}

	@Test
	public void couponsPaged() {
		State.User u = newUser("9", 0);
		// A new user may already hold coupons, so the loop adds only enough to reach 25 in all.
		for (int i = u.coupons.size(); i < 25; i++) coupon(u, "券" + i, 500);
		CouponsListActivity a = open(CouponsListActivity.class);
		// The first page shows 20 coupons; the scroll loads the other 5.
		assertEquals(20, rows(a));
		assertTrue(findText(a.findViewById(R.id.rv), "券0") != null);
		scrollToEnd(a.findViewById(R.id.rv));
		assertEquals(25, rows(a));
	}
}
