/*
 * Holds the signed-in user's profile, token, counters and message flag in an encrypted key-value
 * file under the cache parent directory. Unlike AppConfig, nothing is copied from assets, so a
 * fresh install starts with an empty store and every getter falls back to its default. init must
 * run before any accessor, because all of them use the static config field. Login state is derived
 * from the stored token rather than kept as a separate flag.
 */
package com.zendarix.ywzz.app.config;

import android.content.Context;

import breeze.util.EncryptedPrefs;
import breeze.util.MediaPathUtil;

import com.zendarix.ywzz.jni.JNIGetString;

public class UserConfig {
    /**
     * Null until init runs, and replaced on each init call.
     */
    public static EncryptedPrefs config;

    public static void init(Context context) {
        // Uses the same native key source as AppConfig, stored under the user.config file name.
        config = new EncryptedPrefs(MediaPathUtil.getCacheParentDirectory(context) + "/data/user.config", JNIGetString.a());
    }

    /**
     * 登录凭证
     */
    public static String getToken() {
        return config.getString("token", "");
    }

    /**
     * 设置token
     */
    public static boolean setToken(String token) {
        return config.putString("token", token);
    }

    /**
     * 判断是否登录
     */
    public static boolean isLoggedIn() {
        String token = getToken();
        // Logged in means the token has at least one character. Because getToken defaults to "", a
        // token that was never set counts as logged out.
        return token != null && token.length() > 0;
    }

    /**
     * 账户
     */
    public static boolean setAccount(String account) {
        return config.putString("account", account);
    }

    /**
     * 姓名
     */
    public static String getName() {
        return config.getString("name", "");
    }

    public static boolean setName(String name) {
        return config.putString("name", name);
    }

    /**
     * 手机
     */
    public static boolean setPhone(String phone) {
        return config.putString("phone", phone);
    }

    /**
     * 邮箱
     */
    public static String getMail() {
        return config.getString("mail", "");
    }

    public static boolean setMail(String mail) {
        return config.putString("mail", mail);
    }

    /**
     * 微信号
     */
    public static String getWeChat() {
        return config.getString("weChat", "");
    }

    public static boolean setWeChat(String weChat) {
        return config.putString("weChat", weChat);
    }

    /**
     * qq
     */
    public static String getQq() {
        return config.getString("qq", "");
    }

    public static boolean setQq(String qq) {
        return config.putString("qq", qq);
    }

    /**
     * 头像
     */
    public static String getAvatar() {
        return config.getString("avatar", "");
    }

    public static boolean setAvatar(String avatar) {
        return config.putString("avatar", avatar);
    }

    /**
     * 昵称
     */
    public static String getNickName() {
        return config.getString("nickName", "");
    }

    public static boolean setNickName(String nickName) {
        return config.putString("nickName", nickName);
    }

    /**
     * 预留1
     */
    public static String getReserved1() {
        return config.getString("", "");
    }

    public static boolean setReserved1(String reserved1) {
        return config.putString("", reserved1);
    }

    /**
     * 预留2
     */
    public static String getReserved2() {
        return config.getString("", "");
    }

    public static boolean setReserved2(String reserved2) {
        return config.putString("", reserved2);
    }

    /**
     * 预留3
     */
    public static boolean setReserved3(String reserved3) {
        return config.putString("", reserved3);
    }

    /**
     * 用户类型
     */
    public static String getAccountType() {
        // Defaults to the string "0" rather than an empty string.
        return config.getString("accountType", "0");
    }

    public static boolean setAccountType(String accountType) {
        return config.putString("accountType", accountType);
    }

    /**
     * PushReceiver sets this to true when a push message arrives, and isMessageRed reads it back
     * with false as the default.
     */
    public static boolean setMessageRed(boolean messageRed) {return config.putBoolean("messageRed",messageRed);}

    public static boolean isMessageRed() {return config.getBoolean("messageRed",false);}

    public static int getBusinessWaitPayCount(){
        // The three business counters are stored as plain ints and default to 0 when never set.
        return config.getInt("businessWaitPayCount",0);
    }
    public static boolean setBusinessWaitPayCount(int count){
        return config.putInt("businessWaitPayCount",count);
    }

    public static int getBusinessWaitConfirmCount(){
        return config.getInt("businessWaitConfirmCount",0);
    }
    public static boolean setBusinessWaitConfirmCount(int count){
        return config.putInt("businessWaitConfirmCount",count);
    }

    public static int getBusinessCompleteCount(){
        return config.getInt("businessCompleteCount",0);
    }
    public static boolean setBusinessCompleteCount(int count){
        return config.putInt("businessCompleteCount",count);
    }
}
