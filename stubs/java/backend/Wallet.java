package backend;

// Replacement for the app's backend (see Server): the wallet. Balance and trades, top-ups, bank
// cards, withdrawals and coupons. Payment is billing: a top-up is recorded unpaid (State.Recharge)
// with the parameters the app hands to Alipay or WeChat Pay, and nothing here marks it paid.

import static backend.Server.obj;
import static backend.Server.yuan;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import backend.Server.Fail;
import backend.State.Card;
import backend.State.Coupon;
import backend.State.User;

import org.json.JSONArray;
import org.json.JSONObject;

final class Wallet {
    static void register(Server s) {
        State st = s.state;
        s.api("wallet/getTradeList", true, r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (int i = r.user.trades.size() - 1; i >= 0; i--) {
                State.Trade t = r.user.trades.get(i);
                rows.add(obj("title", t.title, "time", Server.time(t.time), "money", yuan(t.money), "tradeType", t.tradeType));
            }
            return Server.page(r, rows).put("balance", yuan(r.user.balance)).put("withdrawLimit", minimum(st))
                    .put("accountAuth", r.user.accountAuth);
        });
        s.api("wallet/recharge", true, r -> {
            long money = Server.num(r.p("money"), 0);
            if (money <= 0) throw new Fail("9999", "请输入充值金额");
            if (!r.p("payMethod").equals("1") && !r.p("payMethod").equals("2")) throw new Fail("9999", "请选择支付方式");
            State.Recharge c = new State.Recharge();
            c.id = Orders.tradeNo(st);
            c.userId = r.user.id;
            c.payMethod = r.p("payMethod");
            c.money = money;
            st.recharges.add(c);
            System.out.println("[pay] recharge " + c.id + " of " + yuan(money) + " yuan for " + r.user.phone + " recorded, unpaid");
            return payParams(s, c.payMethod, c.id, money, "钱包充值");
        });
        s.api("wallet/addBank", true, r -> {
            String number = r.p("cardNumber").replace(" ", "");
            JSONObject bank = st.find("banks", r.p("bankId"));
            if (!number.matches("\\d{16,19}")) throw new Fail("9999", "请输入正确的银行卡号");
            if (bank == null) throw new Fail("9999", "请选择开户银行");
            if (r.p("province").isEmpty() || r.p("city").isEmpty()) throw new Fail("9999", "请选择开户城市");
            for (Card c : r.user.cards) if (c.number.equals(number)) throw new Fail("9999", "该银行卡已添加");
            if (r.user.cards.size() >= 3) throw new Fail("9999", "最多添加3张银行卡");
            Card c = new Card();
            c.id = st.nextId("B");
            c.bankId = bank.optString("id");
            c.number = number;
            r.user.cards.add(c);
            r.message = "添加成功";
            return null;
        });
        s.api("wallet/getBankCardList", true, r -> {
            JSONArray list = new JSONArray();
            for (Card c : r.user.cards) list.put(card(s, c));
            return obj("realName", r.user.realName, "list", list);
        });
        s.api("wallet/deleteBank", true, r -> {
            if (!r.user.cards.removeIf(c -> c.id.equals(r.p("")))) throw new Fail("9999", "银行卡不存在");
            r.message = "删除成功";
            return null;
        });
        s.api("wallet/getWithdrawInfo", true, r -> {
            if (!r.user.accountAuth.equals("9")) throw new Fail("9999", "请先完成实名认证");
            if (r.user.cards.isEmpty()) throw new Fail("9990", "请选择银行卡");
            return obj("balance", yuan(r.user.balance), "cardInfo", card(s, r.user.cards.get(r.user.cards.size() - 1)));
        });
        s.api("wallet/withdraw", true, r -> {
            User u = r.user;
            long money = Server.num(r.p("money"), 0), limit = limit(st);
            Card card = null;
            for (Card c : u.cards) if (c.id.equals(r.p("bankCardId"))) card = c;
            if (!u.accountAuth.equals("9")) throw new Fail("9999", "请先完成实名认证");
            if (card == null) throw new Fail("9999", "请选择银行卡");
            if (money <= 0) throw new Fail("9999", "请输入提现金额");
            if (money < limit) throw new Fail("9999", "提现金额最低" + minimum(st) + "元起");
            if (money > u.balance) throw new Fail("9999", "余额不足");
            u.balance -= money;
            u.trades.add(new State.Trade("提现到" + bank(st, card).optString("name") + "(" + tail(card) + ")", "-", money));
            r.message = "提现申请已提交";
            return null;
        });
        s.api("member/getTicketList", true, r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (Coupon c : Orders.usable(r.user))
                rows.add(obj("id", c.id, "title", c.title, "date", "有效期至 " + Server.date(c.expires).substring(0, 10),
                        "worth", c.worthF % 100 == 0 ? (Object) (c.worthF / 100) : (Object) (c.worthF / 100.0), "worthF", c.worthF));
            return Server.page(r, rows);
        });
    }

    /**
     * The parameters the app hands to Alipay (payMethod "1": orderString) or WeChat Pay ("2"), for
     * a payment that stays unpaid here. They name the trade but carry no real merchant key or sign.
     */
    static JSONObject payParams(Server s, String method, String tradeNo, long fen, String subject) throws Exception {
        JSONObject common = s.state.seed.getJSONObject("common");
        if (method.equals("1")) {
            String biz = obj("out_trade_no", tradeNo, "total_amount", yuan(fen), "subject", subject, "product_code", "QUICK_MSECURITY_PAY").toString();
            // Unlike Alipay's app payment, whose orderString also carries sign_type and an RSA
            // sign over the other parameters, this string has neither, so the Alipay SDK is handed
            // an unsigned order.
            return obj("out_trade_no", tradeNo, "orderString", "app_id=" + common.optString("alipayAppId") + "&method=alipay.trade.app.pay&charset=utf-8&version=1.0"
                    + "&timestamp=" + URLEncoder.encode(Server.time(System.currentTimeMillis()), "UTF-8") + "&biz_content=" + URLEncoder.encode(biz, "UTF-8"));
        }
        String nonce = UUID.randomUUID().toString().replace("-", ""), time = String.valueOf(System.currentTimeMillis() / 1000);
        String prepay = "wx" + tradeNo, appid = common.optString("wechatAppId"), partner = common.optString("wechatPartnerId");
        // Unlike WeChat Pay, whose MD5 sign is taken over these sorted fields with "&key=" and the
        // merchant API key appended before hashing, this hashes the fields alone, so the sign only
        // has the expected form (32 upper-case hex digits).
        String sign = Server.md5("appid=" + appid + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + partner + "&prepayid=" + prepay + "&timestamp=" + time).toUpperCase();
        return obj("out_trade_no", tradeNo, "appid", appid, "partnerid", partner, "prepayid", prepay, "noncestr", nonce, "timestamp", time,
                "package_", "Sign=WXPay", "sign", sign);
    }

    static long limit(State st) {
        return st.seed.optJSONObject("common").optLong("withdrawLimitF");
    }

    /** The minimum withdrawal in yuan as the app reads it: whole yuan as an integer ("0" hides it). */
    static String minimum(State st) {
        long limit = limit(st);
        return limit % 100 == 0 ? String.valueOf(limit / 100) : yuan(limit);
    }

    /** A card as the app reads it; its id also under the key "" (the app reads and sends it so). */
    static JSONObject card(Server s, Card c) {
        JSONObject bank = bank(s.state, c);
        return obj("id", c.id, "", c.id, "cardInfo", bank.optString("name"), "cardNumber", "**** " + tail(c), "icon", s.url(bank.optString("icon")));
    }

    /** The seed row of the card's bank; empty if there is none. */
    static JSONObject bank(State st, Card c) {
        JSONObject bank = st.find("banks", c.bankId);
        return bank == null ? new JSONObject() : bank;
    }

    static String tail(Card c) {
        return c.number.substring(c.number.length() - 4);
    }
}
