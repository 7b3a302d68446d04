package backend;

// Replacement for the app's backend (see Server): accounts. SMS codes, register, login, password
// and phone changes, the profile and real-name verification. Passwords arrive and are kept as the
// MD5 hex the app sends.

import static backend.Server.obj;

import java.security.SecureRandom;
import java.util.UUID;

import backend.Server.Fail;
import backend.State.User;

import org.json.JSONObject;

final class Accounts {
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(Server s) {
        State st = s.state;
        s.api("general/sms/getCaptcha", false, r -> {
            String phone = r.p("phone"), scope = r.p("scope");
            checkPhone(phone);
            if (!scope.equals("1") && !scope.equals("2")) throw new Fail("9999", "参数错误");
            boolean known = st.userByPhone(phone) != null;
            if (scope.equals("1") && known) throw new Fail("9999", "该手机号已注册");
            if (scope.equals("2") && !known) throw new Fail("9999", "该手机号未注册");
            State.Captcha c = new State.Captcha();
            c.scope = scope;
            c.code = String.format("%06d", RANDOM.nextInt(1000000));
            c.expires = System.currentTimeMillis() + State.CAPTCHA_MINUTES * 60000;
            st.captchas.put(phone, c);
            // The code only goes to standard output in this stub, whereas the app's real backend
            // sends it to the phone by SMS, as the reply "验证码已发送" tells the user.
            System.out.println("[sms] to " + phone + ": your code is " + c.code + " (scope " + scope + ", valid " + State.CAPTCHA_MINUTES + " min)");
            r.message = "验证码已发送";
            return null;
        });
        s.api("general/sms/checkCaptcha", false, r -> {
            captcha(st, r.p("phone"), r.p("scope"), r.p("captcha"), false);
            return null;
        });
        s.api("member/register", false, r -> {
            String phone = r.p("phone"), nickname = r.p("nickname"), password = r.p("password");
            if (phone.isEmpty() || nickname.isEmpty() || password.isEmpty()) throw new Fail("9999", "请填写完整的注册信息");
            checkPhone(phone);
            if (st.userByPhone(phone) != null) throw new Fail("9999", "该手机号已注册");
            captcha(st, phone, "1", r.p("captcha"), true);
            User u = new User();
            u.id = st.nextId("U");
            u.phone = phone;
            u.nickname = nickname;
            u.password = password;
            st.giveCoupons(u);
            st.users.add(u);
            r.message = "注册成功";
            return session(s, u);
        });
        s.api("member/login", false, r -> {
            User u = st.userByPhone(r.p("phone"));
            if (u == null || !u.password.equals(r.p("password"))) throw new Fail("9999", "手机号或密码错误");
            r.message = "登录成功";
            return session(s, u);
        });
        s.api("member/resetPwd", false, r -> {
            User u = st.userByPhone(r.p("phone"));
            if (u == null) throw new Fail("9999", "该手机号未注册");
            if (r.p("password").isEmpty()) throw new Fail("9999", "请输入新密码");
            captcha(st, u.phone, "2", r.p("captcha"), true);
            u.password = r.p("password");
            endSessions(st, u);
            r.message = "密码已重置，请重新登录";
            return null;
        });
        s.api("member/verificationPassword", true, r -> {
            if (!r.user.password.equals(r.p("password"))) throw new Fail("9999", "密码错误");
            return null;
        });
        s.api("member/updatePassword", true, r -> {
            if (r.p("password").isEmpty()) throw new Fail("9999", "请输入新密码");
            r.user.password = r.p("password");
            r.message = "密码修改成功";
            endSessions(st, r.user);
            return obj("token", token(st, r.user));
        });
        s.api("member/updatePhone", true, r -> {
            String phone = r.p("phone");
            checkPhone(phone);
            if (st.userByPhone(phone) != null) throw new Fail("9999", "该手机号已被使用");
            captcha(st, phone, "1", r.p("captcha"), true);
            r.user.phone = phone;
            r.message = "手机号修改成功";
            endSessions(st, r.user);
            return obj("token", token(st, r.user));
        });
        s.api("member/updateMemberInfo", true, r -> {
            User u = r.user;
            String nickname = r.p("nickname"), sex = r.p("");
            if (nickname.isEmpty()) throw new Fail("9999", "请输入昵称");
            if (!r.p("avatar").isEmpty()) u.avatar = s.uploaded(r.p("avatar"));
            u.nickname = nickname;
            if (sex.equals("男") || sex.equals("女")) u.sex = sex;
            u.email = r.p("email");
            u.weChat = r.p("weChat");
            u.qq = r.p("qq");
            r.message = "保存成功";
            return obj("avatar", s.url(u.avatar));
        });
        s.api("member/auth", true, r -> {
            User u = r.user;
            if (u.accountAuth.equals("9")) throw new Fail("9999", "您已完成实名认证");
            if (u.accountAuth.equals("1")) throw new Fail("9999", "实名认证审核中，请耐心等待");
            if (r.p("realName").isEmpty()) throw new Fail("9999", "请输入真实姓名");
            if (!r.p("idNumber").matches("\\d{15}|\\d{17}[0-9Xx]")) throw new Fail("9999", "身份证号码有误");
            if (r.p("positive").isEmpty() || r.p("negative").isEmpty()) throw new Fail("9999", "请上传身份证照片");
            u.idFront = s.uploaded(r.p("positive"));
            u.idBack = s.uploaded(r.p("negative"));
            u.realName = r.p("realName");
            u.idNumber = r.p("idNumber");
            u.accountAuth = "1";
            r.message = "提交成功，请等待审核";
            return null;
        });
    }

    static void checkPhone(String phone) {
        if (!phone.matches("1\\d{10}")) throw new Fail("9999", "请输入正确的手机号");
    }

    /** Checks the code last sent to phone for scope; uses it up if consume. */
    static void captcha(State st, String phone, String scope, String code, boolean consume) {
        State.Captcha c = st.captchas.get(phone);
        if (code.isEmpty()) throw new Fail("9999", "请输入验证码");
        if (c == null || !c.scope.equals(scope) || !c.code.equals(code)) throw new Fail("9999", "验证码错误");
        if (c.expires < System.currentTimeMillis()) throw new Fail("9999", "验证码已过期，请重新获取");
        if (consume) st.captchas.remove(phone);
    }

    /** Logs the user in with a new token. */
    static JSONObject session(Server s, User u) {
        return obj("phone", u.phone, "id", u.id, "token", token(s.state, u), "avatar", s.url(u.avatar), "nickname", u.nickname, "sex", u.sex,
                "email", u.email, "weChat", u.weChat, "qq", u.qq, "accountType", u.accountType);
    }

    /** Ends the user's sessions. */
    static void endSessions(State st, User u) {
        st.tokens.values().removeIf(x -> x == u);
    }

    /** A new session's token for the user. */
    static String token(State st, User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        st.tokens.put(token, u);
        return token;
    }
}
