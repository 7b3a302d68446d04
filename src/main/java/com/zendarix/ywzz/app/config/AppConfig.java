/*
 * Keeps app-wide settings in an encrypted key-value file under the cache parent directory. The
 * file is seeded from the bundled app.config asset the first time. init must run before any
 * accessor, because every getter and setter goes through the static config field, which stays null
 * until then. Each getter supplies its own default for a missing key, and each setter returns the
 * boolean from the store's put call. The tag getters parse the stored JSON arrays into lists of
 * maps, while the other getters return values as stored.
 */
package com.zendarix.ywzz.app.config;

import android.content.Context;

import breeze.data.KeyValueMap;
import breeze.util.EncryptedPrefs;
import breeze.util.FileIoUtil;
import breeze.util.FileUtils;
import breeze.util.MediaPathUtil;
import breeze.util.TextUtil;

import com.zendarix.ywzz.jni.JNIGetString;

import java.io.IOException;
import java.util.List;

public class AppConfig {
    /**
     * Shared by every accessor below and replaced on each call to init. It is public, so other
     * code can also read or write the store directly.
     */
    public static EncryptedPrefs config;

    public static void init(Context context) {
        String path = MediaPathUtil.getCacheParentDirectory(context) + "/data/app.config";
        // The asset is copied only when no file exists yet, so values written later survive
        // restarts instead of being reset to the bundled ones.
        if(!FileUtils.exists(path)) {
            try {
                FileIoUtil.writeStream(path, context.getResources().getAssets().open("app.config"));
            } catch(IOException e) {
                // A failed copy is only printed, and init still goes on to open the store on the
                // same path.
                e.printStackTrace();
            }
        }
        // The key string comes from native code through JNIGetString.a(), and UserConfig uses the
        // same call for its own file.
        config = new EncryptedPrefs(path, JNIGetString.a());
    }

    public static int getVersionCode() {
        return config.getInt("versionCode", 0);
    }

    public static boolean setVersionCode(int versionCode) {
        return config.putInt("versionCode", versionCode);
    }

    public static boolean setVersionName(String versionName) {
        return config.putString("versionName", versionName);
    }

    public static String getExceptionData() {
        return config.getString("exceptionData", "");
    }

    public static boolean setExceptionData(String exceptionData) {
        return config.putString("exceptionData", exceptionData);
    }

    /**
     * 是否上传异常日志
     */
    public static boolean isUploadExceptionData() {
        // Defaults to true, so uploading stays on until it is explicitly turned off.
        return config.getBoolean("uploadExceptionData", true);
    }

    /**
     * 设置是否上传异常日志
     */
    public static boolean setUploadExceptionData(boolean uploadExceptionData) {
        return config.putBoolean("uploadExceptionData", uploadExceptionData);
    }

    /**
     * 数据版本
     */
    public static String getDataVersion() {
        // The default is the string "0" rather than an empty string, so a data version that was
        // never set still reads as a version value.
        return config.getString("dataVersion", "0");
    }

    public static boolean setDataVersion(String dataVersion) {
        return config.putString("dataVersion", dataVersion);
    }

    /**
     * 引导码
     */
    public static int getGuideCode() {
        return config.getInt("guideCode", 0);
    }

    public static boolean setGuideCode(int guideCode) {
        return config.putInt("guideCode", guideCode);
    }

    /**
     * 最后登录的账号
     */
    public static String getLastLoginAccount() {
        return config.getString("lastLoginAccount", "");
    }

    public static boolean setLastLoginAccount(String lastLoginAccount) {
        return config.putString("lastLoginAccount", lastLoginAccount);
    }

    public static String getUpdataCode() {
        return config.getString("updataCode", "");
    }

    public static boolean setUpdataCode(String updataCode) {
        return config.putString("updataCode", updataCode);
    }

    /**
     * 注册协议URL
     */
    public static String getRegAgreementUrl() {
        return config.getString("regAgreementUrl", "");
    }

    public static boolean setRegAgreementUrl(String regAgreementUrl) {
        return config.putString("regAgreementUrl", regAgreementUrl);
    }

    /**
     * 隐私协议URL
     */
    public static String getPrivacyAgreementUrl() {
        return config.getString("privacyAgreementUrl", "");
    }
    public static boolean setPrivacyAgreementUrl(String privacyAgreementUrl) {
        return config.putString("privacyAgreementUrl", privacyAgreementUrl);
    }
    /**
     * 客服电话
     */
    public static String getServiceTelephone() {
        return config.getString("serviceTelephone", "");
    }

    public static boolean setServiceTelephone(String serviceTelephone) {
        return config.putString("serviceTelephone", serviceTelephone);
    }

    /**
     * 行业
     */
    public static boolean setIndustry(String industry){
        return config.putString("industry",industry);
    }

    /**
     * 热门标签
     */
    public static boolean setHotTag(String hotTag){return config.putString("hotTag",hotTag);}

    /**
     * 线上标签
     */
    public static List<KeyValueMap> getOnlineTag(){
        // The "[]" default makes a missing key give an empty list instead of parsing an absent
        // value.
        return TextUtil.jsonStringToMapList(config.getString("onlineTag","[]"));
    }
    public static boolean setOnlineTag(String onlineTag){return config.putString("onlineTag",onlineTag);}

    /**
     * 线下标签
     */
    public static List<KeyValueMap> getOfflineTag(){
        // Reads the key spelled "oflineTag", which is the same key setOfflineTag writes, so the
        // two stay matched.
        return TextUtil.jsonStringToMapList(config.getString("oflineTag","[]"));
    }

    public static boolean setOfflineTag(String oflineTag){return config.putString("oflineTag",oflineTag);}

    /**
     * 服务商评价标签
     */
    public static boolean setEvaluateSalesmanTag(String evaluateSalesmanTag){return config.putString("evaluateSalesmanTag",evaluateSalesmanTag);}

    public static String getBankList() {
        // Unlike the tag getters, the bank list comes back as raw JSON text, with "[]" as the
        // default.
        return config.getString("bankList", "[]");
    }

    public static boolean setBankList(String value) {
        return config.putString("bankList", value);
    }
}
