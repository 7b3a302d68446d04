package backend;

// Replacement for the app's backend (see Server): common data, start ad, app version, crash
// reports, share, feedback, supplier applications, messages, and the web pages the data links to.

import static backend.Server.obj;

import java.util.ArrayList;
import java.util.List;

import backend.Server.Fail;
import backend.State.Project;

import org.json.JSONArray;
import org.json.JSONObject;

final class Misc {
    static void register(Server s) {
        State st = s.state;
        s.api("getCommonData", false, r -> {
            JSONObject c = st.seed.getJSONObject("common");
            // The version names this server's port too, since the stored URLs carry it.
            String cdv = c.optString("cdv") + "." + s.port();
            if (cdv.equals(r.p("cdv"))) return obj("updated", "0", "cdv", cdv);
            JSONArray banks = new JSONArray(), up = new JSONArray(), down = new JSONArray();
            for (JSONObject b : Catalogue.rows(st.seed.optJSONArray("banks"), null))
                banks.put(obj("id", b.optString("id"), "name", b.optString("name"), "icon", s.url(b.optString("icon"))));
            for (JSONObject t : Catalogue.rows(st.seed.optJSONArray("tags"), null))
                (t.optString("homeType").equals("1") ? up : down).put(obj("id", t.optString("id"), "name", t.optString("name")));
            return obj("updated", "1", "cdv", cdv, "hotline", c.optString("hotline"), "industryList", c.optJSONArray("industryList"),
                    "hotTagsList", c.optJSONArray("hotTagsList"), "bankList", banks, "assessTag", c.optJSONArray("assessTag"),
                    "tagsDownList", down, "tagsUpList", up, "register_agreement", s.url("page/register"), "privacy_agreement", s.url("page/privacy"));
        });
        s.api("getStartAd", false, r -> {
            JSONObject ad = st.seed.getJSONObject("startAd");
            return obj("url", s.url(ad.optString("img")), "show", ad.optString("show", "0"), "jumpType", ad.optString("jumpType"), "jumpValue", s.jumpValue(ad));
        });
        s.api("getAppLastVersion", false, r -> {
            JSONObject v = st.seed.getJSONObject("version");
            return obj("name", v.optString("name"), "ver", String.valueOf(v.optInt("ver")), "minVer", String.valueOf(v.optInt("minVer")),
                    "info", v.optString("info"), "url", s.url(v.optString("url")), "md5", v.optString("md5"));
        });
        s.api("commitAppError", false, r -> {
            if (r.p("error").isEmpty()) throw new Fail("9999", "内容为空");
            st.appErrors.add(record(r, "error", r.p("error"), "dn", r.p("dn"), "av", r.p("av"), "ov", r.p("ov")));
            System.out.println("[app error] " + r.p("error").split("\n")[0]);
            return null;
        });
        s.api("share/getShare", false, r -> {
            JSONObject c = st.seed.getJSONObject("common");
            if (r.p("type").equals("2"))
                return obj("title", c.optString("shareTitle"), "content", c.optString("shareContent"), "url", s.url("page/invite"), "image", s.url(c.optString("shareImage")));
            if (!r.p("type").equals("1")) throw new Fail("9999", "暂不支持该分享");
            Project p = st.project(r.p("id"));
            if (p == null) throw new Fail("9404", "该项目不存在");
            return obj("title", p.name, "content", p.subName, "url", s.url("page/project/" + p.id), "image", s.url(p.coverImg));
        });
        s.api("share/shareCallback", false, r -> {
            st.shares.add(record(r));
            r.message = "分享成功";
            return null;
        });
        s.api("home/feedback", false, r -> {
            if (r.p("content").isEmpty()) throw new Fail("9999", "请输入反馈内容");
            st.feedback.add(record(r, "content", r.p("content")));
            r.message = "感谢您的反馈";
            return null;
        });
        s.api("commitBusinessSettled", false, r -> {
            if (r.p("companyName").isEmpty() || r.p("name").isEmpty()) throw new Fail("9999", "请填写公司名称和联系人");
            Accounts.checkPhone(r.p("phone"));
            st.applications.add(record(r, "companyName", r.p("companyName"), "name", r.p("name"), "phone", r.p("phone"), "type", r.p("type")));
            r.message = "提交成功，我们会尽快与您联系";
            return null;
        });
        s.api("message/getList", true, r -> {
            List<JSONObject> rows = new ArrayList<>(), all = new ArrayList<>(r.user.messages);
            all.addAll(Catalogue.rows(st.seed.optJSONArray("messages"), null));
            for (JSONObject m : all)
                rows.add(obj("icon", s.url(m.optString("icon")), "jumpType", m.optString("jumpType"), "jumpValue", s.jumpValue(m),
                        "title", m.optString("title"), "created", m.optString("created"), "content", m.optString("content")));
            return Server.page(r, rows);
        });
    }

    /** A stored record: who sent it, when, and the given fields. */
    private static JSONObject record(Server.Req r, Object... kv) {
        JSONObject o = obj(kv);
        Server.put(o, "userId", r.user == null ? "" : r.user.id);
        return Server.put(o, "time", Server.time(System.currentTimeMillis()));
    }

    /** The HTML page at /page/<name>: a page of the seed ({base} in it is this server), case/<id> or project/<id>; null if none. */
    static String page(Server s, String name) {
        State st = s.state;
        JSONObject p = st.seed.optJSONObject("pages").optJSONObject(name), c;
        Project project;
        if (p != null) return html(p.optString("title"), p.optString("body").replace("{base}", s.base()));
        if (name.startsWith("case/") && (c = st.find("cases", name.substring(5))) != null) {
            StringBuilder b = new StringBuilder("<img src='" + s.url(c.optString("coverImg")) + "' width='100%'>");
            String[][] rows = {{"客户", "customer"}, {"地区", "region"}, {"曝光量", "exposure"}, {"投放时长", "duration"}, {"投放平台", "platform"}, {"效果", "effect"}};
            for (String[] row : rows) b.append("<p>").append(row[0]).append(": ").append(esc(c.optString(row[1]))).append("</p>");
            return html(c.optString("projectName"), b.toString());
        }
        if (name.startsWith("project/") && (project = st.project(name.substring(8))) != null)
            return html(project.name, "<img src='" + s.url(project.coverImg) + "' width='100%'><p>" + esc(project.subName) + "</p><p>单价: "
                    + Server.yuan(project.amountF) + "</p><p><a href='http://ywzz/business?id=" + project.id + "'>查看项目</a></p>");
        return null;
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>" + esc(title)
                + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
