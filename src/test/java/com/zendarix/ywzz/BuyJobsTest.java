/*
 * Exercises buying under Robolectric: the cart, checkout with coupons, wallet, WeChat and Alipay
 * payment, the order lists, the order detail and the wait-to-pay countdown. Helpers write
 * projects, wallet top-ups, payment orders and orders straight into the server's State under its
 * lock, so each test builds exactly the rows it checks. The view helpers then find shown views by
 * walking the activity window's view tree. Money in the state is in hundredths: a cart of one
 * project at 1250 and two at 3000 totals 7250, shown as ¥ 72.50.
 */
package com.zendarix.ywzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.State;

import breeze.view.EditText;

import com.zendarix.ywzz.app.model.member.AccountRefresher;
import com.zendarix.ywzz.app.view.business.BusinessBuyActivity;
import com.zendarix.ywzz.app.view.business.BusinessBuySucceedActivity;
import com.zendarix.ywzz.app.view.business.BusinessOrdersInfoActivity;
import com.zendarix.ywzz.app.view.business.BusinessOrdersListActivity;
import com.zendarix.ywzz.app.view.business.BusinessWaitPayActivity;
import com.zendarix.ywzz.app.view.home.ShoppingCartActivity;
import com.zendarix.ywzz.app.view.user.CouponsListActivity;
import com.zendarix.ywzz.app.view.wallet.WalletBuyActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Buying: the cart, checkout with a coupon, paying, and the orders with their actions. */
public class BuyJobsTest extends AppTest {
	private static State state() {
		return server().state;
	}

	/** A project of this test's own. */
	private static State.Project project(String name, long amountF, long offerAmountF, int stock) {
		// Ids come from the state's sequence with prefix P, and the cover path is built from the
		// id. amountF is the list price and offerAmountF is what gets charged: order and payOrder
		// charge the latter and record the difference as offer.
		State.Project p = new State.Project();
		synchronized (state()) {
			p.id = state().nextId("P");
			p.name = name;
			p.homeType = "1";
			p.ownerId = "s1";
			p.coverImg = "img/" + p.id + ".png";
			p.amountF = amountF;
			p.offerAmountF = offerAmountF;
			p.stock = stock;
			state().projects.add(p);
		}
		return p;
	}

	/** Tops up the wallet: the top-up is marked paid here, by test code alone (payment is billing). */
	private static void fund(State.User u, long money) {
		// The money is in hundredths, so fund(u, 50000) shows a wallet of 500.00 once paid has
		// run.
		State.Recharge r = new State.Recharge();
		synchronized (state()) {
			r.id = state().nextId("R");
			r.userId = u.id;
			r.payMethod = "1";
			r.money = money;
			state().recharges.add(r);
		}
		paid(r);
	}

	/** An unpaid payment order for one of each project (several: from the cart), payable for the given minutes. */
	private static State.PayOrder payOrder(State.User u, long minutes, State.Project... ps) {
		State.PayOrder o = new State.PayOrder();
		for (State.Project p : ps) {
			State.Item it = new State.Item();
			it.projectId = p.id;
			it.num = 1;
			it.amountF = p.amountF;
			it.offerAmountF = p.offerAmountF;
			o.items.add(it);
			// amount sums the charged prices and offer sums the discounts. Projects at 1000/900
			// and 500/500 give an amount of 1400 and an offer of 100, listed as a total of 14.00.
			o.amount += p.offerAmountF;
			o.offer += p.amountF - p.offerAmountF;
		}
		synchronized (state()) {
			o.outTradeNo = state().nextId("20260101");
			o.userId = u.id;
			// Source is car when the order holds several projects and simple for one, matching how
			// the app tells cart checkouts apart.
			o.source = ps.length > 1 ? "car" : "simple";
			o.created = System.currentTimeMillis();
			// Expiry lies the given minutes after creation, so passing -1 makes an order that is
			// already expired.
			o.expires = o.created + minutes * 60000;
			state().payOrders.add(o);
		}
		return o;
	}

	/** One of p as paying makes it: status "3" bought, "9" done. */
	private static State.Order order(State.User u, State.Project p, String status) {
		State.Order d = new State.Order();
		synchronized (state()) {
			// Three ids come from the state's sequence: the order id, its order number and the
			// trade number. group is set only when the project has a group, which the failed-group
			// test relies on.
			d.id = state().nextId("O");
			d.orderNo = state().nextId("N");
			d.outTradeNo = state().nextId("20260101");
			d.userId = u.id;
			d.projectId = p.id;
			d.num = 1;
			d.amount = p.offerAmountF;
			d.offer = p.amountF - p.offerAmountF;
			d.payTime = System.currentTimeMillis();
			d.status = status;
			d.group = p.group != null;
			state().orders.add(d);
		}
		return d;
	}

	/** The shown views of a class, in tree order. */
	private static <T extends View> List<T> all(View v, Class<T> cls, List<T> found) {
		// Walks depth-first in tree order, a parent before its children. isShown also requires
		// every ancestor to be visible, so views inside a hidden row are skipped.
		if (cls.isInstance(v) && v.isShown()) found.add(cls.cast(v));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), cls, found);
		return found;
	}

	/** The shown TextViews with this text. */
	private static List<TextView> texts(Activity a, String text) {
		List<TextView> found = new ArrayList<>();
		// contentEquals compares the text's characters, so styled text matches as well as plain
		// strings.
		for (TextView t : all(a.getWindow().getDecorView(), TextView.class, new ArrayList<>())) if (text.contentEquals(t.getText())) found.add(t);
		return found;
	}

	/** The last shown TextView with this text: a sheet's button over the screen. */
	private static TextView sheet(Activity a, String text) {
		// Tree order puts a sheet added over the screen after the screen's own views, so the last
		// match is the sheet's. With no match, get(-1) throws.
		List<TextView> found = texts(a, text);
		return found.get(found.size() - 1);
	}

	/** The last shown EditText: the one on a sheet. */
	private static EditText field(Activity a) {
		List<EditText> found = all(a.getWindow().getDecorView(), EditText.class, new ArrayList<>());
		return found.get(found.size() - 1);
	}

	/** The view of this id in the list row that shows this name. */
	private static View in(Activity a, String name, int id) {
		View v = text(a, name);
		while (v.findViewById(id) == null) v = (View) v.getParent();
		return v.findViewById(id);
	}

	private static String shown(View v) {
		return ((TextView) v).getText().toString();
	}

	private static String shown(Activity a, int id) {
		return shown(a.findViewById(id));
	}

	/** Checks out one of p as "buy" on its page does, and opens the pay screen the app starts. */
	private static WalletBuyActivity checkout(State.Project p) throws Exception {
		BusinessBuyActivity buy = launch(BusinessBuyActivity.class, intent(BusinessBuyActivity.class, "id", p.id));
		// Clicking buy makes the app start the pay screen, and launchNext creates that started
		// activity.
		click(buy.findViewById(R.id.textv_buy));
		return (WalletBuyActivity) launchNext();
	}

	private static String tradeNo(Intent pay) throws Exception {
		// The pay intent carries a JSON string whose out_trade_no names the payment order in the
		// state.
		return new JSONObject(pay.getStringExtra("info")).getString("out_trade_no");
	}

	@Test
	public void cartChangesQuantityDeletesAndTotalsTheCheckedRows() {
		State.User u = newUser();
		State.Project a = project("购物车甲", 1250, 1250, 9), b = project("购物车乙", 3000, 3000, 9), c = project("购物车丙", 500, 500, 9);
		synchronized (server().state) {
			// Taking c off the shelf makes the cart show it as an expired row.
			c.onShelf = false;
			u.cart.put(c.id, 1);
			u.cart.put(b.id, 2);
			u.cart.put(a.id, 1);
		}
		ActivityController<ShoppingCartActivity> controller = show(ShoppingCartActivity.class, intent(ShoppingCartActivity.class));
		settle();
		ShoppingCartActivity cart = controller.get();
		View bar = cart.findViewById(R.id.rl_buy);
		TextView total = bar.findViewById(R.id.textv_cost), buy = bar.findViewById(R.id.textv_buy);
		// Nothing is checked at first, so the total is zero and buy is disabled.
		assertEquals("¥ 0.00", total.getText().toString());
		assertFalse(buy.isEnabled());
		assertTrue(in(cart, "购物车丙", R.id.textv_have_expired).isShown());

		click(in(cart, "购物车甲", R.id.rl_check));
		click(in(cart, "购物车乙", R.id.rl_check));
		click(in(cart, "购物车丙", R.id.rl_check)); // an expired row cannot be checked
		// 1250 + 2 × 3000 = 7250, shown as 72.50; the click on c's row changes nothing.
		assertEquals("¥ 72.50", total.getText().toString());

		click(in(cart, "购物车甲", R.id.ll_num));
		// The quantity sheet's EditText is the last one shown. With 3 units the total becomes 3 ×
		// 1250 + 2 × 3000 = 9750.
		field(cart).setText("3");
		click(text(cart, "确定"));
		assertEquals(3, (int) u.cart.get(a.id));
		assertEquals("x3", shown(in(cart, "购物车甲", R.id.textv_num)));
		assertEquals("¥ 97.50", total.getText().toString());
		// Back on the screen with a row added elsewhere: the checks stay on their rows.
		synchronized (server().state) {
			u.cart.put(project("购物车丁", 100, 100, 9).id, 1);
		}
		// Pause and resume reload the cart with a fourth row. The total staying at 97.50 shows the
		// new row arrives unchecked and the old checks hold.
		controller.pause().resume();
		settle();
		assertEquals("¥ 97.50", total.getText().toString());

		click(in(cart, "购物车乙", R.id.imgv_delete));
		assertFalse(u.cart.containsKey(b.id));
		assertNull(text(cart, "购物车乙"));
		// Deleting b leaves 3 × 1250 = 3750.
		assertEquals("¥ 37.50", total.getText().toString());
		click(cart.findViewById(R.id.textv_delete_have_expired));
		assertFalse(u.cart.containsKey(c.id));

		// Buying the checked rows opens checkout with a's id only and source car.
		click(buy);
		Intent next = started(BusinessBuyActivity.class);
		assertEquals(a.id, next.getStringExtra("id"));
		assertEquals("car", next.getStringExtra("source"));
	}

	@Test
	public void checkoutPicksACouponAndSubmitsAnUnpaidOrder() throws Exception {
		State.User u = newUser();
		State.Coupon small = coupon(u, "结算券 10元", 1000);
		coupon(u, "结算券 100元", 10000);
		coupon(u, "结算券 500元", 50000);
		// List prices total 20000 + 2 × 5000 = 30000 and charged prices 16000 + 2 × 5000 = 26000.
		// The 10000 coupon is the largest not above 30000, leaving 16000, shown as ¥ 160.00. The
		// 50000 coupon exceeds the sum.
		State.Project a = project("结算甲", 20000, 16000, 9), b = project("结算乙", 5000, 5000, 9);
		synchronized (state()) {
			u.cart.put(a.id, 1);
			u.cart.put(b.id, 2);
		}
		BusinessBuyActivity buy = launch(BusinessBuyActivity.class, intent(BusinessBuyActivity.class, "id", a.id + "," + b.id).putExtra("source", "car"));
		View bar = buy.findViewById(R.id.ll_bar);
		assertEquals("x2", shown(in(buy, "结算乙", R.id.textv_num)));
		assertEquals("¥ 100.00", shown(buy, R.id.textv_coupons_title)); // the best coupon below the sum
		assertEquals("¥ 160.00", shown(bar.findViewById(R.id.textv_cost)));

		click(buy.findViewById(R.id.ll_coupons_title));
		Intent pick = nextStarted();
		// The coupon list receives the list-price sum, 30000, and disables the 50000 coupon above
		// it.
		assertEquals(30000L, pick.getLongExtra("money", 0));
		CouponsListActivity coupons = launch(CouponsListActivity.class, pick);
		assertFalse(in(coupons, "结算券 500元", R.id.rl_root).isEnabled());
		click(in(coupons, "结算券 10元", R.id.rl_root));
		assertTrue(coupons.isFinishing());
		// The picked coupon's result is delivered to checkout by hand. With 1000 off, 26000 − 1000
		// = 25000, shown as ¥ 250.00.
		shadowOf(buy).receiveResult(pick, Activity.RESULT_OK, shadowOf(coupons).getResultIntent());
		assertEquals("¥ 10.00", shown(buy, R.id.textv_coupons_title));
		assertEquals("¥ 250.00", shown(bar.findViewById(R.id.textv_cost)));

		// Submitting creates an unpaid payment order (status 1) holding the chosen coupon, amount
		// 25000 and b's two units. It then opens the pay screen in mode 1.
		click(bar.findViewById(R.id.textv_buy));
		Intent pay = started(WalletBuyActivity.class);
		assertEquals(1, pay.getIntExtra("mode", 0));
		State.PayOrder o = state().payOrder(tradeNo(pay));
		assertEquals("1", o.status);
		assertEquals(small.id, o.ticketId);
		assertEquals(25000, o.amount);
		assertEquals(2, o.items.get(1).num);
	}

	@Test
	public void checkoutReportsOutOfStock() {
		newUser();
		BusinessBuyActivity buy = launch(BusinessBuyActivity.class, intent(BusinessBuyActivity.class, "id", project("售罄甲", 1000, 1000, 0).id));
		// Zero stock shows the rl_zero view instead of the order info.
		assertTrue(buy.findViewById(R.id.rl_zero).isShown());
		assertFalse(buy.findViewById(R.id.rl_info).isShown());

		State.Project few = project("库存乙", 1000, 1000, 2);
		buy = launch(BusinessBuyActivity.class, intent(BusinessBuyActivity.class, "id", few.id));
		click(in(buy, "库存乙", R.id.ll_num));
		field(buy).setText("2");
		click(text(buy, "确定"));
		assertEquals("x2", shown(in(buy, "库存乙", R.id.textv_num)));
		synchronized (state()) {
			few.stock = 1; // someone else bought one meanwhile
		}
		// Stock is checked on submit. With 2 asked for and 1 left, the app toasts, lowers the
		// quantity to 1 and starts no pay screen.
		click(buy.findViewById(R.id.textv_buy));
		assertEquals("手慢啦，库存不足，请重新修改数量", toast());
		assertEquals("x1", shown(in(buy, "库存乙", R.id.textv_num)));
		assertNull(nextStarted());
	}

	@Test
	public void walletPaymentChecksThePasswordTakesTheBalanceAndShowsSuccess() throws Exception {
		State.User u = newUser();
		fund(u, 50000);
		State.Project p = project("钱包支付甲", 30000, 30000, 9);
		WalletBuyActivity pay = checkout(p);
		// 50000 in the wallet shows as 500.00.
		assertEquals("500.00", shown(pay, R.id.textv_wallet_money));
		click(pay.findViewById(R.id.textv_wallet));
		click(pay.findViewById(R.id.textv_submit));
		// A wrong password is refused with a toast, and the balance stays whole.
		field(pay).setText("654321");
		click(sheet(pay, "确认支付"));
		assertEquals("登录密码错误", toast());
		assertEquals(50000, u.balance);

		field(pay).setText("123456");
		click(sheet(pay, "确认支付"));
		// The right password takes 30000 from 50000 and one unit of stock, and marks the payment
		// order paid (status 2) before the success screen starts.
		assertEquals(20000, u.balance);
		assertEquals(8, p.stock);
		assertEquals("2", state().payOrder(tradeNo(pay.getIntent())).status);
		Activity done = launchNext();
		assertTrue(done instanceof BusinessBuySucceedActivity);
		assertEquals("恭喜您购买业务成功，请尽快与商家取得联系，了解业务的最新动态。", shown(done, R.id.textv_info));
		assertTrue(text(done, "钱包支付甲").isShown());
	}

	@Test
	public void walletPaymentNeedsEnoughBalance() throws Exception {
		State.User u = newUser();
		State.Project p = project("钱包支付乙", 30000, 30000, 9);
		// With no balance the wallet option is disabled; a top-up of 40000 covers the 30000 price
		// and enables it.
		assertFalse(checkout(p).findViewById(R.id.textv_wallet).isEnabled());

		fund(u, 40000);
		WalletBuyActivity pay = checkout(p);
		assertTrue(pay.findViewById(R.id.textv_wallet).isEnabled());
		synchronized (state()) {
			u.balance = 10000; // spent elsewhere meanwhile
		}
		click(pay.findViewById(R.id.textv_wallet));
		click(pay.findViewById(R.id.textv_submit));
		field(pay).setText("123456");
		click(sheet(pay, "确认支付"));
		// Balance is checked at payment time, not only when the screen opened. The toast appears,
		// the order stays unpaid and nothing is taken.
		assertEquals("余额不足，请先充值", toast());
		assertEquals("1", state().payOrder(tradeNo(pay.getIntent())).status);
		assertEquals(10000, u.balance);
	}

	@Test
	public void weChatPayAndAlipayLeaveTheOrderUnpaid() throws Exception {
		newUser();
		WalletBuyActivity pay = checkout(project("第三方支付", 1000, 1000, 9));
		// With no WeChat installed the app says so at once. Alipay fails after its attempt
		// settles. Either way the order stays unpaid and no screen starts.
		click(pay.findViewById(R.id.textv_wechat));
		click(pay.findViewById(R.id.textv_submit));
		assertEquals("未安装微信，无法使用微信支付", toast());
		click(pay.findViewById(R.id.textv_alipay));
		click(pay.findViewById(R.id.textv_submit));
		settle(1000);
		assertEquals("支付失败。", toast());
		assertEquals("1", state().payOrder(tradeNo(pay.getIntent())).status);
		assertNull(nextStarted());
	}

	@Test
	@Config(qualifiers = "h1000dp") // room for every row
	public void ordersListCountsTabsAndCancelsOrDeletesUnpaidOrders() {
		State.User u = newUser();
		State.Project bought = project("已购丙", 3000, 3000, 9);
		// open is payable for 30 minutes and old expired a minute ago. A third order from the cart
		// holds two projects, and bought gets one order waiting (3) and one done (9).
		State.PayOrder open = payOrder(u, 30, project("待付款甲", 1000, 1000, 9)), old = payOrder(u, -1, project("已过期乙", 2000, 2000, 9));
		payOrder(u, 30, project("一并甲", 1000, 900, 9), project("一并乙", 500, 500, 9));
		order(u, bought, "3");
		order(u, bought, "9");
		new AccountRefresher().refresh(false); // member/getHomePage, as Home does on resume
		settle();
		BusinessOrdersListActivity list = launch(BusinessOrdersListActivity.class,
				intent(BusinessOrdersListActivity.class).putExtra("mode", 1));
		// The tab counts are three unpaid payment orders (the expired one included), one order at
		// status 3 and one at status 9.
		assertEquals("待付款 3", shown(list, R.id.textv_wait_pay));
		assertEquals("待确定 1", shown(list, R.id.textv_wait_confirm));
		assertEquals("已完成 1", shown(list, R.id.textv_complete));

		assertTrue(text(list, "一并乙").isShown()); // an order from the cart lists each project
		assertEquals("共购买: 2种订单", shown(in(list, "一并甲", R.id.textv_package_name)));
		// 900 + 500 = 1400 charged, shown as 14.00.
		assertTrue(shown(in(list, "一并甲", R.id.textv_package_total)).startsWith("合计: 14.00"));

		click(in(list, "待付款甲", R.id.ll_root));
		Intent next = started(BusinessWaitPayActivity.class);
		assertEquals(open.outTradeNo, next.getStringExtra("id"));
		click(in(list, "待付款甲", R.id.textv_button_0)); // 付款
		next = started(WalletBuyActivity.class);
		// Paying from the list opens the pay screen in mode 2, where checkout used mode 1.
		assertEquals(2, next.getIntExtra("mode", 0));

		// The expired order offers no pay button. Its second button deletes it, setting status 5.
		assertFalse(in(list, "已过期乙", R.id.textv_button_0).isShown());
		assertEquals("删除订单", shown(in(list, "已过期乙", R.id.textv_button_1)));
		click(in(list, "已过期乙", R.id.textv_button_1));
		assertEquals("5", old.status);
		assertEquals("取消订单", shown(in(list, "待付款甲", R.id.textv_button_1)));
		// Cancelling the open order sets status 0 and drops its row. Of the three unpaid orders
		// only the cart order remains, so the count falls to 1.
		click(in(list, "待付款甲", R.id.textv_button_1));
		assertEquals("0", open.status);
		assertNull(text(list, "待付款甲"));
		assertEquals("待付款 1", shown(list, R.id.textv_wait_pay));
	}

	@Test
	public void waitConfirmOrdersCompleteAndAFailedGroupOrderIsDeleted() {
		State.User u = newUser();
		State.Project p = project("待确定甲", 1000, 1000, 9), g = project("拼团失败乙", 2000, 2000, 9);
		synchronized (state()) {
			// A group of 5 with one payer and a deadline already passed is a failed group.
			g.group = new State.Group();
			g.group.count = 5;
			g.group.payCount = 1;
			g.group.deadline = System.currentTimeMillis() - 1000;
		}
		State.Order d = order(u, p, "3"), f = order(u, g, "3");
		BusinessOrdersListActivity list = launch(BusinessOrdersListActivity.class,
				intent(BusinessOrdersListActivity.class).putExtra("mode", 2));
		// In mode 2, a row opens the order detail by order id.
		click(in(list, "待确定甲", R.id.ll_root));
		Intent next = started(BusinessOrdersInfoActivity.class);
		assertEquals(d.id, next.getStringExtra("id"));

		click(in(list, "待确定甲", R.id.textv_button_0));
		// Confirming completion on the sheet sets status 9 and removes the row from this tab.
		click(sheet(list, "确认完成"));
		assertEquals("9", d.status);
		assertNull(text(list, "待确定甲"));

		assertEquals("删除订单", shown(in(list, "拼团失败乙", R.id.textv_button_1)));
		click(in(list, "拼团失败乙", R.id.textv_button_1));
		assertTrue(f.deleted);
		assertEquals(2000, u.balance); // refunded when the group failed

		// In the completed tab, d's row shows no action buttons.
		click(list.findViewById(R.id.textv_complete));
		assertFalse(in(list, "待确定甲", R.id.ll_button).isShown());
	}

	@Test
	public void orderDetailShowsTheOrderAndConfirmsItDone() {
		State.User u = newUser();
		// The project is listed at 1000 and charged 800. The detail shows 8.00 due, joined to its
		// label by a no-break space, together with the order number.
		State.Order d = order(u, project("详情甲", 1000, 800, 9), "3");
		BusinessOrdersInfoActivity info = launch(BusinessOrdersInfoActivity.class, intent(BusinessOrdersInfoActivity.class, "id", d.id));
		assertEquals("订单状态: 待确定", shown(info, R.id.textv_status));
		assertTrue(shown(info, R.id.textv_info).contains(d.orderNo));
		assertTrue(shown(info, R.id.textv_info).contains("应付金额:\u00a08.00"));
		// Confirming on the sheet sets status 9, and the status line updates in place.
		click(info.findViewById(R.id.textv_submit));
		click(sheet(info, "确认完成"));
		assertEquals("9", d.status);
		assertEquals("订单状态: 已完成", shown(info, R.id.textv_status));
	}

	@Test
	public void waitPayCountsDownAndPays() throws Exception {
		State.User u = newUser();
		State.PayOrder o = payOrder(u, 30, project("待支付甲", 1500, 1200, 9));
		BusinessWaitPayActivity wait = launch(BusinessWaitPayActivity.class, intent(BusinessWaitPayActivity.class, "id", o.outTradeNo));
		// Listed at 1500 and charged 1200, so the bar shows 12.00.
		assertEquals("12.00", shown(wait.findViewById(R.id.ll_bar).findViewById(R.id.textv_cost)));
		assertTrue(text(wait, "待支付甲").isShown());
		String left = shown(wait, R.id.textv_have_expired_time);
		// Just after creation with 30 minutes to pay, the countdown reads 29 minutes and
		// fifty-some seconds. After 2.5 s of looper time the text has changed.
		assertTrue(left, left.matches("剩29分钟5\\d秒订单将自动取消"));
		settle(2500);
		assertFalse(left.equals(shown(wait, R.id.textv_have_expired_time)));

		click(wait.findViewById(R.id.textv_buy));
		Intent pay = started(WalletBuyActivity.class);
		// Paying opens the pay screen for this same trade number.
		assertEquals(o.outTradeNo, tradeNo(pay));
	}

	@Test
	public void anExpiredPaymentOrderShowsAsExpired() {
		State.User u = newUser();
		State.PayOrder o = payOrder(u, 30, project("将过期甲", 1000, 1000, 9));
		BusinessOrdersListActivity list = launch(BusinessOrdersListActivity.class,
				intent(BusinessOrdersListActivity.class).putExtra("mode", 1));
		synchronized (state()) {
			o.expires = System.currentTimeMillis() - 1; // its time ran out while listed
		}
		// The pay button checks expiry when tapped, not only when the list loaded, so it toasts
		// and starts nothing.
		click(in(list, "将过期甲", R.id.textv_button_0)); // 付款
		assertEquals("订单已过期", toast());
		assertNull(nextStarted());

		// Opened afterwards, the wait-pay screen shows the order as expired.
		BusinessWaitPayActivity wait = launch(BusinessWaitPayActivity.class, intent(BusinessWaitPayActivity.class, "id", o.outTradeNo));
		assertTrue(text(wait, "订单已过期").isShown());
	}
}
