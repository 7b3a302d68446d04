package backend;

// Replacement for the app's backend (see Server): the catalogue. Home pages, project lists and
// details, suppliers, favourites and cases.

import static backend.Server.obj;
import static backend.Server.yuan;

import java.util.ArrayList;
import java.util.List;

import backend.Server.Fail;
import backend.State.Project;
import backend.State.User;

import org.json.JSONArray;
import org.json.JSONObject;

final class Catalogue {
    static void register(Server s) {
        State st = s.state;
        s.api("home/getHome", false, r -> {
            String type = r.p("homeType");
            JSONArray banners = new JSONArray(), tags = new JSONArray(), hot = new JSONArray(), groups = new JSONArray();
            for (JSONObject b : rows(st.seed.optJSONArray("banners"), type))
                banners.put(obj("img", s.url(b.optString("img")), "jumpType", b.optString("jumpType"), "jumpValue", s.jumpValue(b)));
            for (JSONObject t : rows(st.seed.optJSONArray("tags"), type))
                tags.put(obj("id", t.optString("id"), "name", t.optString("name"), "icon", s.url(t.optString("icon"))));
            long now = System.currentTimeMillis();
            for (Project p : st.projects) {
                if (!p.onShelf || !p.homeType.equals(type)) continue;
                if (p.hot) hot.put(obj("id", p.id, "name", p.name, "subName", p.subName, "coverImg", s.url(p.coverImg)));
                if (p.group != null && p.group.deadline > now && p.stock > 0)
                    groups.put(obj("id", p.id, "coverImg", s.url(p.coverImg), "name", p.name, "amount", yuan(p.offerAmountF),
                            "deadline", Server.date(p.group.deadline), "inventoryCount", p.stock, "count", p.group.count));
            }
            return obj("bannerList", banners, "tagsList", tags, "projectHotList", hot, "projectGroupList", groups);
        });
        s.api("project/getProjectList", false, r -> {
            String type = r.p("homeType"), tag = r.p("tagsId");
            boolean hot = r.p("isHot").equals("1");
            List<JSONObject> rows = new ArrayList<>();
            for (Project p : st.projects)
                if (p.onShelf && (type.isEmpty() || p.homeType.equals(type)) && (tag.isEmpty() || p.tags.contains(tag)) && (!hot || p.hot))
                    rows.add(summary(s, p));
            return Server.put(Server.page(r, rows), "accountType", r.user == null ? "1" : r.user.accountType);
        });
        s.api("project/getProject", false, r -> {
            Project p = st.project(r.p("id"));
            if (p == null) throw new Fail("9404", "该项目不存在或已被删除");
            User u = r.user;
            JSONArray imgs = new JSONArray(), like = new JSONArray();
            for (String i : p.imgs) imgs.put(s.url(i));
            for (Project q : st.projects)
                if (q != p && q.onShelf && q.homeType.equals(p.homeType) && like.length() < 4 && q.tags.stream().anyMatch(p.tags::contains))
                    like.put(summary(s, q));
            JSONObject example = st.find("cases", p.exampleId), supplier = supplier(st, p.ownerId);
            return obj("projectImgs", imgs,
                    "project", obj("id", p.id, "name", p.name, "subName", p.subName, "amount", yuan(p.amountF), "onShelf", p.onShelf ? "1" : "0",
                            "ownerId", p.ownerId, "commission", p.commission),
                    "favorite", u != null && u.favorites.contains(p.id) ? "1" : "0",
                    "shoppingCartCount", u == null ? 0 : u.cart.size(),
                    "projectExplain", p.explain,
                    "hasExample", example != null ? "1" : "0",
                    "example", example != null ? caseRow(s, example) : new JSONObject(),
                    "likeProjectList", like,
                    "supplierInfo", obj("id", p.ownerId, "avatar", s.url(supplier.optString("avatar")), "companyName", supplier.optString("companyName"),
                            "industry", supplier.optString("industry"), "weChat", supplier.optString("weChat"), "qq", supplier.optString("qq")),
                    "hasGroup", p.group != null ? "1" : "0",
                    "group", p.group == null ? new JSONObject() : obj("inventoryCount", p.stock, "count", p.group.count,
                            "deadline", Server.date(p.group.deadline), "countAmount", "拼团价 ¥" + yuan(p.offerAmountF)));
        });
        s.api("project/getCombinationList", false, r -> {
            Project of = st.project(r.p("id"));
            List<JSONObject> rows = new ArrayList<>();
            for (Project p : st.projects)
                if (p.onShelf && p != of && (of == null || p.ownerId.equals(of.ownerId)))
                    rows.add(obj("id", p.id, "coverImg", s.url(p.coverImg), "name", p.name, "offerAmount", yuan(p.offerAmountF), "amount", yuan(p.amountF)));
            return Server.page(r, rows);
        });
        s.api("business/getDetails", false, r -> {
            JSONObject b = st.find("suppliers", r.p("memberId"));
            if (b == null) throw new Fail("9404", "该商家不存在");
            JSONObject o = obj("avatar", s.url(b.optString("avatar")));
            for (String k : new String[]{"corporation", "companyName", "companyType", "establishTime", "industry", "license", "product", "address"})
                Server.put(o, k, b.optString(k));
            return o;
        });
        s.api("business/getProjectList", false, r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (Project p : st.projects) if (p.onShelf && p.ownerId.equals(r.p("memberId"))) rows.add(summary(s, p));
            return Server.page(r, rows);
        });
        s.api("favorite/add", true, r -> {
            Project p = st.project(r.p("projectId"));
            if (p == null) throw new Fail("9404", "该项目不存在");
            if (r.user.favorites.contains(p.id)) throw new Fail("9999", "已收藏");
            r.user.favorites.add(0, p.id);
            p.favnum++;
            r.message = "收藏成功";
            return null;
        });
        s.api("favorite/delete", true, r -> {
            List<String> ids = new ArrayList<>(r.user.favorites);
            if (!r.p("projectId").equals("*")) ids.retainAll(List.of(r.p("projectId").split(",")));
            for (String id : ids) {
                Project p = st.project(id);
                if (p != null && p.favnum > 0) p.favnum--;
            }
            r.user.favorites.removeAll(ids);
            r.message = "已取消收藏";
            return null;
        });
        s.api("favorite/getList", true, r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (String id : r.user.favorites) if (st.project(id) != null) rows.add(summary(s, st.project(id)));
            return Server.page(r, rows);
        });
        s.api("example/getList", false, r -> {
            JSONArray list = new JSONArray();
            for (JSONObject c : rows(st.seed.optJSONArray("cases"), null)) list.put(caseRow(s, c));
            return obj("list", list);
        });
    }

    /** Rows of a seed array, only those of homeType if it is not null. */
    static List<JSONObject> rows(JSONArray a, String homeType) {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++)
            if (homeType == null || a.optJSONObject(i).optString("homeType").equals(homeType)) rows.add(a.optJSONObject(i));
        return rows;
    }

    /** A project as the app's lists show it and order rows nest it. */
    static JSONObject summary(Server s, Project p) {
        return obj("id", p.id, "coverImg", s.url(p.coverImg), "name", p.name, "subName", p.subName, "amount", yuan(p.amountF),
                "favnum", String.valueOf(p.favnum), "vol", String.valueOf(p.vol));
    }

    static JSONObject caseRow(Server s, JSONObject c) {
        JSONObject o = obj("coverImg", s.url(c.optString("coverImg")), "detailsUrl", s.url("page/case/" + c.optString("id")));
        for (String k : new String[]{"projectName", "customer", "region", "exposure", "duration", "platform", "effect"}) Server.put(o, k, c.optString(k));
        return o;
    }

    static JSONObject supplier(State st, String id) {
        JSONObject b = st.find("suppliers", id);
        return b == null ? new JSONObject() : b;
    }

    /** A supplier as order screens read it: id, name, avatar, wechat, qq, phone. */
    static JSONObject owner(Server s, String id) {
        JSONObject b = supplier(s.state, id);
        return obj("id", id, "name", b.optString("companyName"), "avatar", s.url(b.optString("avatar")), "wechat", b.optString("weChat"),
                "qq", b.optString("qq"), "phone", b.optString("phone"));
    }
}
