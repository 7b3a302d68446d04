package backend;

// Replacement for the app's backend: the in-memory state of the replacement server (see Server),
// seeded from backend/seed.json. All of it is public so that test code can read and change it;
// hold the lock (synchronized (server.state)) while doing so. Money is in fen.

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class State {
    public static class User {
        public String id, phone, password = "", nickname = "", sex = "", avatar = "", email = "", weChat = "", qq = "";
        public String accountType = "1";
        /** Real-name data; accountAuth "0" none, "1" pending, "2" rejected, "9" verified. */
        public String realName = "", idNumber = "", idFront = "", idBack = "", accountAuth = "0";
        public long balance;
        public final List<Trade> trades = new ArrayList<>();        // oldest first
        public final List<Card> cards = new ArrayList<>();          // oldest first; the last is the default
        public final List<String> favorites = new ArrayList<>();    // project ids, newest first
        public final Map<String, Integer> cart = new LinkedHashMap<>(); // project id -> num, oldest first
        public final List<Coupon> coupons = new ArrayList<>();
        public final List<JSONObject> messages = new ArrayList<>(); // own messages, as in seed "messages"
    }

    public static class Trade {
        public String title, tradeType; // "+" income, "-" expense
        public long money, time = System.currentTimeMillis();

        public Trade(String title, String tradeType, long money) {
            this.title = title;
            this.tradeType = tradeType;
            this.money = money;
        }
    }

    public static class Card { public String id, bankId, number; }

    public static class Coupon { public String id, title; public long worthF, expires; public boolean used; }

    /** The last SMS code sent to a phone. */
    public static class Captcha { public String scope, code; public long expires; }

    /** A wallet top-up; it stays unpaid until something outside the server marks it paid. */
    public static class Recharge { public String id, userId, payMethod; public long money; public boolean paid; }

    public static class Group { public int count, payCount; public long deadline; }

    public static class Project {
        public String id, name, subName = "", coverImg = "", homeType, ownerId, commission = "", exampleId = "";
        public List<String> imgs = new ArrayList<>(), tags = new ArrayList<>();
        public long amountF, offerAmountF;
        public int stock, favnum, vol;
        public boolean onShelf = true, hot;
        public JSONArray explain = new JSONArray();
        public Group group; // null: no group deal
    }

    public static class Item { public String projectId; public int num; public long amountF, offerAmountF; }

    /** A payment order (out_trade_no). status "1" unpaid, "2" paid, "0" cancelled, "5" deleted. */
    public static class PayOrder {
        public String outTradeNo, userId, source, ticketId = "", status = "1";
        public List<Item> items = new ArrayList<>();
        public long amount, offer, created, expires;
    }

    /** One bought project, made when a payment order is paid. status "3" bought, "9" completed. */
    public static class Order {
        public String id, orderNo, outTradeNo, userId, projectId, status = "3";
        public int num;
        public long amount, offer, payTime, successTime;
        public boolean group, refunded, deleted;
    }

    public final List<User> users = new ArrayList<>();
    public final Map<String, User> tokens = new HashMap<>();
    public final Map<String, Captcha> captchas = new HashMap<>(); // by phone
    public final List<Project> projects = new ArrayList<>();
    public final List<Recharge> recharges = new ArrayList<>();
    public final List<PayOrder> payOrders = new ArrayList<>();
    public final List<Order> orders = new ArrayList<>();
    public final List<JSONObject> feedback = new ArrayList<>(), applications = new ArrayList<>(), appErrors = new ArrayList<>(), shares = new ArrayList<>();
    public final Map<String, byte[]> files = new HashMap<>(); // uploads by "bucket/objectKey"
    public final Set<String> buckets = new HashSet<>(); // the buckets that take uploads
    /** Seed data used as it stands: common, version (ver, minVer, ...), startAd, banks, tags, banners, suppliers, cases, messages, coupons, pages. */
    public final JSONObject seed;
    public static final long PAY_MINUTES = 30, CAPTCHA_MINUTES = 10;
    int seq = 1000;

    public State(JSONObject seed) {
        this.seed = seed;
        long now = System.currentTimeMillis();
        strings(seed.optJSONArray("buckets"), buckets);
        JSONArray a = seed.optJSONArray("projects");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            Project p = new Project();
            p.id = o.optString("id");
            p.name = o.optString("name");
            p.subName = o.optString("subName");
            p.coverImg = o.optString("img");
            p.imgs.add(p.coverImg);
            strings(o.optJSONArray("imgs"), p.imgs);
            strings(o.optJSONArray("tags"), p.tags);
            p.homeType = o.optString("homeType");
            p.ownerId = o.optString("ownerId");
            p.commission = o.optString("commission");
            p.exampleId = o.optString("example");
            p.amountF = o.optLong("amountF");
            p.offerAmountF = o.optLong("offerAmountF", p.amountF);
            p.stock = o.optInt("stock");
            p.favnum = o.optInt("favnum");
            p.vol = o.optInt("vol");
            p.onShelf = o.optBoolean("onShelf", true);
            p.hot = o.optBoolean("hot");
            p.explain = o.has("explain") ? o.optJSONArray("explain") : seed.optJSONArray("explain");
            JSONObject g = o.optJSONObject("group");
            if (g != null) {
                p.group = new Group();
                p.group.count = g.optInt("count");
                p.group.payCount = g.optInt("payCount");
                p.group.deadline = now + g.optLong("days") * 86400000L;
            }
            projects.add(p);
        }
        a = seed.optJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            User u = new User();
            u.id = o.optString("id");
            u.phone = o.optString("phone");
            u.password = o.optString("password");
            u.nickname = o.optString("nickname");
            u.sex = o.optString("sex");
            u.avatar = o.optString("avatar");
            u.accountType = o.optString("accountType", "1");
            u.realName = o.optString("realName");
            u.accountAuth = o.optString("accountAuth", "0");
            giveCoupons(u);
            users.add(u);
        }
    }

    private static void strings(JSONArray a, java.util.Collection<String> to) {
        for (int i = 0; a != null && i < a.length(); i++) to.add(a.optString(i));
    }

    /** Gives a user one coupon of each seed template. */
    void giveCoupons(User u) {
        JSONArray a = seed.optJSONArray("coupons");
        for (int i = 0; i < a.length(); i++) {
            Coupon c = new Coupon();
            c.id = nextId("T");
            c.title = a.optJSONObject(i).optString("title");
            c.worthF = a.optJSONObject(i).optLong("worthF");
            c.expires = System.currentTimeMillis() + a.optJSONObject(i).optLong("days") * 86400000L;
            u.coupons.add(c);
        }
    }

    public String nextId(String prefix) {
        return prefix + (++seq);
    }

    public User user(String id) {
        for (User u : users) if (u.id.equals(id)) return u;
        return null;
    }

    public User userByPhone(String phone) {
        for (User u : users) if (u.phone.equals(phone)) return u;
        return null;
    }

    public Project project(String id) {
        for (Project p : projects) if (p.id.equals(id)) return p;
        return null;
    }

    public PayOrder payOrder(String outTradeNo) {
        for (PayOrder o : payOrders) if (o.outTradeNo.equals(outTradeNo)) return o;
        return null;
    }

    /** A row of a seed array by its "id", or null. */
    public JSONObject find(String array, String id) {
        JSONArray a = seed.optJSONArray(array);
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.optJSONObject(i).optString("id").equals(id)) return a.optJSONObject(i);
        return null;
    }
}
