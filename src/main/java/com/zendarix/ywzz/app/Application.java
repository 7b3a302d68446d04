/*
 * Sets up process-wide state at app launch. onCreate installs MultiDex and runs initApp only in
 * the process named after the package. initApp records the instance, device and version data in
 * static fields, initializes config, sharing, SDK and SSL settings, trims caches and registers a
 * crash listener. Other classes read these statics, so initApp must finish before they rely on
 * them.
 */
package com.zendarix.ywzz.app;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import breeze.app.CrashHandler;
import breeze.app.DeviceInfo;
import breeze.app.PackageHelper;
import breeze.util.FileUtils;
import breeze.util.MediaPathUtil;
import breeze.view.ImageView;
import breeze.view.WebView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.config.AppConfig;
import com.zendarix.ywzz.app.config.DistrictDb;
import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.list.PushReceiver;
import com.zendarix.ywzz.app.model.member.AccountRefresher;
import com.zendarix.ywzz.app.tools.ToolsInitializer;
import com.zendarix.ywzz.app.api2.UpdateApi;
import com.zendarix.ywzz.jni.JNIGetString;

import share.util.ShareUtil;

public class Application extends MultiDexApplication {
    private static Application instance;
    public static Context getInstance() {
        return instance;
    }

    public static String uploadPath;
    public static String deviceId;
    public static String osVersion;
    public static PushReceiver pushReceiver = new PushReceiver();
    public static String appVersion = "";
    public static int versionCode = 0;
    public static UpdateApi updateApi = new UpdateApi();
    public static AccountRefresher userInfo = new AccountRefresher();
    public static int[] drawableIds = new int[10];

    private void initApp() {
        // Set first so getInstance returns a context for everything initApp calls afterwards, such
        // as ApiClient's constructor.
        instance = this;
        CrashHandler.logEnabled = false;

        uploadPath = MediaPathUtil.getExternalCacheDirectory(this) + "/upload";
        deviceId = DeviceInfo.getDeviceId(this);
        osVersion = DeviceInfo.getSystemVersion();

        PackageHelper packageHelper = PackageHelper.create(this);
        // If PackageHelper.create returns null, appVersion stays empty and versionCode stays 0, so
        // ApiClient treats any server version above 0 as newer.
        if (packageHelper != null) {
            appVersion = packageHelper.getVersionName();
            versionCode = packageHelper.getVersionCode();
        }
        // collect the ids of the loading frame drawables
        for (int i = R.drawable.ic_load_0, j = 0; i <= 2130837662; i++, j++) {
            // j starts at zero and rises with i, so ids from ic_load_0 up to the fixed upper bound
            // fill drawableIds in order; the range must hold at most ten ids.
            drawableIds[j] = i;
        }

        AppConfig.init(this);
        UserConfig.init(this);
        ToolsInitializer.init(this);

        ShareUtil.setQQId(JNIGetString.b());
        ShareUtil.setWechatId(JNIGetString.c());
        sdk.setup.SdkSetup.init(this, JNIGetString.d(), JNIGetString.e(), JNIGetString.f(), JNIGetString.g());

        ApiClient.initSslPinning();
        // Empties the upload directory at every launch, so files placed there do not survive a
        // restart.
        FileUtils.clearDir(uploadPath);

        // The two limits equal 100 and 75 times 1024 × 1024.
        FileUtils.trimCache(ImageView.getDiskCacheDir(this), 104857600L, 78643200L);
        WebView.trimCache(this);

        DistrictDb.initialize(this);

        // On a crash the text is logged, stored by AppConfig and flagged as not yet uploaded.
        CrashHandler.registerCrashReporter(this, new CrashHandler.CrashListener() {
            @Override
            public void onCrash(String exception) {
                CrashHandler.logError("Error", exception);
                AppConfig.setExceptionData(exception);
                AppConfig.setUploadExceptionData(false);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        MultiDex.install(this);
        PackageHelper packageHelper = PackageHelper.create(this);
        // Processes whose name differs from the package name skip initApp entirely, so their
        // static fields keep the defaults declared above.
        if (packageHelper != null && packageHelper.getPackageName().equals(DeviceInfo.getCurrentProcessName(this))) {
            initApp();
        }
    }
}
