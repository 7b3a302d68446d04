/*
 * Cart and order endpoints are registered here on the Server, and each one reads and changes the
 * shared State while Server.call holds its lock. A purchase runs in steps: a cart, then a quote
 * with the best usable coupon from getPayProjectInfo, then a PayOrder from submitPayProject with
 * status "1" and an expiry. order/pay with method "3" takes the balance, marks the coupon used,
 * sets status "2" and makes one Order per item with status "3", and it spreads the coupon's cut
 * over those orders in item order. complete moves an Order to "9", cancel sets a PayOrder to "0"
 * and delete to "5", and lists show an expired unpaid order as "4". groupStatus both reports a
 * group and refunds a failed one once, which settle applies to every order before each call.
 */
package backend;

// Replacement for the app's backend (see Server): cart, checkout, payment orders and orders.
// Paying with the wallet balance is done here for real; Alipay and WeChat Pay are billing and
// leave the payment order unpaid (Wallet.payParams).

import static backend.Server.obj;
import static backend.Server.yuan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import backend.Server.Fail;
import backend.Server.Req;
import backend.State.Coupon;
import backend.State.Item;
import backend.State.Order;
import backend.State.PayOrder;
import backend.State.Project;
import backend.State.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Orders {
    static void register(Server s) {
        State st = s.state;
        s.api("shopcar/getList", false, r -> {
            if (r.user == null && !r.p("token").isEmpty()) throw new Fail("9995", "登录已失效，请重新登录");
            JSONArray list = new JSONArray();
            List<Map.Entry<String, Integer>> lines = r.user == null ? List.of() : new ArrayList<>(r.user.cart.entrySet());
            for (int i = lines.size() - 1; i >= 0; i--) {
                Project p = st.project(lines.get(i).getKey());
                list.put(Server.put(Server.put(Catalogue.summary(s, p), "amountF", p.amountF), "num", lines.get(i).getValue())
                        .put("onSheIf", p.onShelf && p.stock > 0 ? "1" : "0").put("", p.id)); // "": the key the app matches rows by
            }
            return obj("projectList", list);
        });
        s.api("shopcar/add", true, r -> {
            Project p = st.project(r.p("projectId"));
            if (p == null) throw new Fail("9404", "该项目不存在");
            if (!p.onShelf) throw new Fail("9999", "该项目已下架");
            int num = r.p("num").equals("++") ? r.user.cart.getOrDefault(p.id, 0) + 1 : Server.num(r.p("num"), 0);
            if (num < 1) throw new Fail("9999", "数量有误");
            if (num > p.stock) throw new Fail("9999", "库存不足");
            r.user.cart.put(p.id, num);
            r.message = r.p("num").equals("++") ? "已加入购物车" : "";
            return obj("shoppingCartCount", r.user.cart.size());
        });
        s.api("shopcar/delete", true, r -> {
            for (String id : r.p("projectIds").split(",")) r.user.cart.remove(id);
            r.message = "已删除";
            return obj("shoppingCartCount", r.user.cart.size());
        });
        s.api("order/getPayProjectInfo", true, r -> {
            JSONArray list = new JSONArray();
            List<String> out = new ArrayList<>();
            long sum = 0;
            for (String id : r.p("projectIds").split(",")) {
                Project p = st.project(id);
                if (p == null || !p.onShelf) throw new Fail("9999", "项目已下架");
                if (p.stock <= 0) out.add(id);
                int num = Math.max(1, Math.min(p.stock, r.p("source").equals("car") ? r.user.cart.getOrDefault(id, 1) : 1));
                sum += num * p.amountF;
                list.put(obj("id", p.id, "coverImg", s.url(p.coverImg), "name", p.name, "subName", p.subName, "offerAmount", yuan(p.offerAmountF),
                        "amountF", p.amountF, "offerAmountF", p.offerAmountF, "num", num, "maxNum", p.stock));
            }
            if (!out.isEmpty()) throw new Fail("9002", "库存不足", obj("id", String.join(",", out)));
            Coupon best = null;
            for (Coupon c : usable(r.user)) if (c.worthF < sum && (best == null || c.worthF > best.worthF)) best = c;
            JSONObject o = obj("projectList", list, "hasTicket", best == null ? "0" : "1");
            return best == null ? o : o.put("ticket", obj("id", best.id, "worthF", String.valueOf(best.worthF)));
        });
        s.api("order/submitPayProject", true, r -> {
            String[] ids = r.p("projectIds").split(","), nums = r.p("nums").split(",");
            if (r.p("projectIds").isEmpty() || ids.length != nums.length) throw new Fail("9999", "请选择项目");
            PayOrder o = new PayOrder();
            JSONArray out = new JSONArray();
            long sum = 0, pay = 0;
            for (int i = 0; i < ids.length; i++) {
                Project p = st.project(ids[i]);
                if (p == null || !p.onShelf) throw new Fail("9999", "项目已下架");
                if (p.group != null && p.group.deadline < System.currentTimeMillis()) throw new Fail("9999", "拼团已结束");
                Item it = new Item();
                it.projectId = p.id;
                it.num = Server.num(nums[i], 0);
                it.amountF = p.amountF;
                it.offerAmountF = p.offerAmountF;
                if (it.num < 1) throw new Fail("9999", "数量有误");
                if (it.num > p.stock) out.put(obj("id", p.id, "inventoryCount", p.stock));
                sum += it.num * it.amountF;
                pay += it.num * it.offerAmountF;
                o.items.add(it);
            }
            if (out.length() > 0) throw new Fail("9001", "库存不足", out);
            if (!r.p("ticketId").isEmpty()) {
                Coupon c = coupon(r.user, r.p("ticketId"));
                if (c.worthF >= sum) throw new Fail("9999", "订单金额不满足优惠券使用条件");
                pay = Math.max(0, pay - c.worthF);
                o.ticketId = c.id;
            }
            o.outTradeNo = tradeNo(st);
            o.userId = r.user.id;
            o.source = r.p("source").isEmpty() ? "simple" : r.p("source");
            o.amount = pay;
            o.offer = sum - pay;
            o.created = System.currentTimeMillis();
            o.expires = o.created + State.PAY_MINUTES * 60000;
            st.payOrders.add(o);
            return info(o, r.user);
        });
        s.api("order/pay", true, r -> {
            User u = r.user;
            PayOrder o = payable(st, r);
            String method = r.p("payMethod");
            if (method.equals("1") || method.equals("2")) {
                System.out.println("[pay] order " + o.outTradeNo + " of " + yuan(o.amount) + " yuan sent to " + (method.equals("1") ? "Alipay" : "WeChat Pay") + ", unpaid");
                return Wallet.payParams(s, method, o.outTradeNo, o.amount, "订单" + o.outTradeNo);
            }
            if (!method.equals("3")) throw new Fail("9999", "请选择支付方式");
            if (!u.password.equals(r.p("password"))) throw new Fail("9999", "登录密码错误");
            if (u.balance < o.amount) throw new Fail("9999", "余额不足，请先充值");
            Coupon c = o.ticketId.isEmpty() ? null : coupon(u, o.ticketId);
            for (Item it : o.items) if (st.project(it.projectId).stock < it.num) throw new Fail("9999", "库存不足");
            long now = System.currentTimeMillis(), ticket = -o.amount;
            for (Item it : o.items) ticket += it.num * it.offerAmountF;
            u.balance -= o.amount;
            u.trades.add(new State.Trade("购买项目 " + st.project(o.items.get(0).projectId).name + (o.items.size() > 1 ? " 等" : ""), "-", o.amount));
            if (c != null) c.used = true;
            o.status = "2";
            for (Item it : o.items) {
                Project p = st.project(it.projectId);
                Order d = new Order();
                d.id = st.nextId("O");
                d.orderNo = tradeNo(st);
                d.outTradeNo = o.outTradeNo;
                d.userId = u.id;
                d.projectId = p.id;
                d.num = it.num;
                d.amount = it.num * it.offerAmountF;
                long cut = Math.min(ticket, d.amount);
                d.amount -= cut;
                ticket -= cut;
                d.offer = it.num * it.amountF - d.amount;
                d.payTime = now;
                d.group = p.group != null;
                st.orders.add(d);
                p.stock -= it.num;
                p.vol += it.num;
                if (p.group != null) p.group.payCount += it.num;
                if (o.source.equals("car")) u.cart.remove(p.id);
            }
            r.message = "支付成功";
            return obj("out_trade_no", o.outTradeNo);
        });
        s.api("order/getSuccessPayInfo", true, r -> {
            PayOrder o = own(st, r);
            if (!o.status.equals("2")) throw expired(o) ? new Fail("9988", "订单已过期") : new Fail("9999", "订单未支付");
            JSONArray list = new JSONArray();
            String group = "";
            for (Order d : st.orders) {
                if (!d.outTradeNo.equals(o.outTradeNo)) continue;
                Project p = st.project(d.projectId);
                list.put(obj("projectId", p.id, "projectName", p.name, "owner", Catalogue.owner(s, p.ownerId)));
                if (d.group && group.isEmpty()) group = p.id;
            }
            return obj("list", list, "hasGroup", group.isEmpty() ? "0" : "1", "projectId", group);
        });
        s.api("order/getOrderList", true, r -> {
            String status = r.p("status");
            boolean all = !status.equals("1") && !status.equals("2") && !status.equals("4");
            List<JSONObject> rows = new ArrayList<>();
            if (all || status.equals("1"))
                for (int i = st.payOrders.size() - 1; i >= 0; i--) {
                    PayOrder o = st.payOrders.get(i);
                    if (o.userId.equals(r.user.id) && o.status.equals("1")) rows.add(payRow(s, o));
                }
            for (String want : new String[]{"2", "4"})
                if (all || status.equals(want))
                    for (int i = st.orders.size() - 1; i >= 0; i--) {
                        Order d = st.orders.get(i);
                        if (d.userId.equals(r.user.id) && !d.deleted && d.status.equals(want.equals("2") ? "3" : "9")) rows.add(orderRow(s, d, false));
                    }
            return Server.put(Server.page(r, rows), "totalRow", rows.size());
        }, obj("pageNumber", 1, "totalPage", 0, "list", new JSONArray(), "totalRow", 0));
        s.api("member/getHomePage", true, r -> {
            int[] n = new int[3];
            for (PayOrder o : st.payOrders) if (o.userId.equals(r.user.id) && o.status.equals("1")) n[0]++;
            for (Order d : st.orders) if (d.userId.equals(r.user.id) && !d.deleted) n[d.status.equals("3") ? 1 : 2]++;
            return obj("accountType", r.user.accountType, "waitPay", String.valueOf(n[0]), "waitComplete", String.valueOf(n[1]), "complete", String.valueOf(n[2]));
        });
        s.api("order/complete", true, r -> {
            Order d = order(st, r, r.p("ordersId"));
            if (d.status.equals("9")) throw new Fail("9999", "订单已完成");
            String g = groupStatus(st, d);
            if (g.equals("1")) throw new Fail("9999", "拼团中，暂不能确认完成");
            if (g.equals("3")) throw new Fail("9999", "拼团失败，款项已退回钱包");
            d.status = "9";
            d.successTime = System.currentTimeMillis();
            r.message = "订单已完成";
            return null;
        });
        s.api("order/cancel", true, r -> {
            PayOrder o = own(st, r);
            if (!o.status.equals("1")) throw new Fail("9999", o.status.equals("2") ? "订单已支付" : "订单已取消");
            o.status = "0";
            r.message = "订单已取消";
            return null;
        });
        s.api("order/delete", true, r -> {
            PayOrder o = own(st, r);
            if (!expired(o) && !o.status.equals("0")) throw new Fail("9999", "只能删除已失效的订单");
            o.status = "5";
            r.message = "订单已删除";
            return null;
        });
        s.api("order/deleteGroupFail", true, r -> {
            Order d = order(st, r, r.p("id"));
            if (!groupStatus(st, d).equals("3")) throw new Fail("9999", "只能删除拼团失败的订单");
            d.deleted = true;
            r.message = "订单已删除";
            return null;
        });
        s.api("order/reGetPayInfo", true, r -> info(payable(st, r), r.user));
        s.api("order/reGetPayOrderInfo", true, r -> {
            PayOrder o = payable(st, r);
            JSONArray info = new JSONArray();
            for (Item it : o.items) {
                Project p = st.project(it.projectId);
                info.put(obj("project", obj("project", Catalogue.summary(s, p), "ordersAmount", yuan(it.num * it.offerAmountF), "num", it.num),
                        "business", Catalogue.owner(s, p.ownerId)));
            }
            return obj("amount", yuan(o.amount), "offerAmount", yuan(o.offer), "effectiveTime", o.expires - System.currentTimeMillis(),
                    "created", Server.time(o.created), "payInfo", info);
        });
        s.api("order/getOrderDetails", true, r -> orderRow(s, order(st, r, r.p("ordersId")), true));
    }

    /** Refunds each paid group order whose group failed, once. Runs before every API call. */
    static void settle(Server s) {
        for (Order d : s.state.orders) groupStatus(s.state, d);
    }

    /** An order's group status: "" none, "1" forming, "2" succeeded, "3" failed (then refunded to the wallet). */
    static String groupStatus(State st, Order d) {
        Project p = st.project(d.projectId);
        if (!d.group || p.group == null) return d.group ? "2" : "";
        if (p.group.payCount >= p.group.count) return "2";
        if (p.group.deadline > System.currentTimeMillis()) return "1";
        if (!d.refunded && d.status.equals("3")) {
            User u = st.user(d.userId);
            u.balance += d.amount;
            u.trades.add(new State.Trade("拼团失败退款 " + p.name, "+", d.amount));
            p.stock += d.num;
            d.refunded = true;
        }
        return "3";
    }

    static boolean expired(PayOrder o) {
        return o.status.equals("1") && o.expires < System.currentTimeMillis();
    }

    static String tradeNo(State st) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + st.nextId("");
    }

    static List<Coupon> usable(User u) {
        List<Coupon> list = new ArrayList<>();
        for (Coupon c : u.coupons) if (!c.used && c.expires > System.currentTimeMillis()) list.add(c);
        return list;
    }

    static Coupon coupon(User u, String id) {
        for (Coupon c : usable(u)) if (c.id.equals(id)) return c;
        throw new Fail("9999", "优惠券不可用");
    }

    /** The user's payment order named by out_trade_no. */
    static PayOrder own(State st, Req r) {
        PayOrder o = st.payOrder(r.p("out_trade_no"));
        if (o == null || !o.userId.equals(r.user.id) || o.status.equals("5")) throw new Fail("9999", "订单不存在");
        return o;
    }

    /** The user's payment order named by out_trade_no, while it can still be paid. */
    static PayOrder payable(State st, Req r) {
        PayOrder o = own(st, r);
        if (o.status.equals("2")) throw new Fail("9999", "订单已支付");
        if (o.status.equals("0")) throw new Fail("9999", "订单已取消");
        if (expired(o)) throw new Fail("9988", "订单已过期");
        return o;
    }

    static Order order(State st, Req r, String id) {
        for (Order d : st.orders) if (d.id.equals(id) && d.userId.equals(r.user.id) && !d.deleted) return d;
        throw new Fail("9999", "订单不存在");
    }

    /** What the pay screen reads. */
    static JSONObject info(PayOrder o, User u) {
        return obj("out_trade_no", o.outTradeNo, "totalAmount", yuan(o.amount), "balance", yuan(u.balance), "totalFenAmount", o.amount, "balanceF", u.balance);
    }

    static JSONObject payRow(Server s, PayOrder o) {
        JSONArray list = new JSONArray();
        for (Item it : o.items) list.put(obj("project", Catalogue.summary(s, s.state.project(it.projectId)).toString(), "num", it.num));
        return obj("out_trade_no", o.outTradeNo, "status", expired(o) ? "4" : "1", "projectList", list.toString(), "_package", o.items.size() > 1 ? "1" : "0",
                "source", o.source, "num", String.valueOf(o.items.size()), "amount", yuan(o.amount), "offerAmount", yuan(o.offer));
    }

    /** An order as the lists read it, or with detail as the order screen reads it. Nested objects go as JSON text. */
    static JSONObject orderRow(Server s, Order d, boolean detail) throws JSONException {
        Project p = s.state.project(d.projectId);
        JSONObject o = obj("id", d.id, "status", d.status, "project", Catalogue.summary(s, p).toString(), "num", d.num, "hasGroup", d.group ? "1" : "0",
                "group", obj("status", groupStatus(s.state, d), "deadline", p.group == null ? "" : Server.date(p.group.deadline),
                        "count", p.group == null ? 0 : p.group.count, "payCount", p.group == null ? 0 : p.group.payCount).toString());
        if (!detail) return o;
        return o.put("owner", Catalogue.owner(s, p.ownerId).toString()).put("ordersAmount", yuan(d.amount)).put("ordersOfferAmount", yuan(d.offer))
                .put("offerAmount", yuan(d.offer)).put("orderNo", d.orderNo).put("out_trade_no", d.outTradeNo).put("payTime", Server.time(d.payTime))
                .put("successTime", d.successTime == 0 ? "" : Server.time(d.successTime));
    }
}
