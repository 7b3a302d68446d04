/*
 * Wraps PackageManager together with this app's PackageInfo, read once at construction along with
 * its requested permissions. create returns null when that info can't be read, so every instance
 * it hands out has a non-null packageInfo for the getters that dereference it. getVersionNameOf
 * looks up any package by name and returns null when it is not installed.
 */
package breeze.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 包管理器
 */
public class PackageHelper {
    private PackageManager packageManager;
    private PackageInfo packageInfo;

    private PackageHelper(Context context) {
        this.packageManager = context.getPackageManager();
        try {
            this.packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
        } catch (Exception e) {
            this.packageInfo = null;
        }
    }

    public static PackageHelper create(Context context) {
        PackageHelper helper = new PackageHelper(context);
        if (helper.packageInfo == null) {
            return null;
        }
        return helper;
    }

    /**
     * 获取当前应用包名
     */
    public String getPackageName() {
        return packageInfo.applicationInfo.packageName;
    }

    /**
     * 获取指定包名的versionName
     */
    public String getVersionNameOf(String packageName) {
        String versionName = null;
        try {
            versionName =
                    packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * 获取当前应用的versionName
     */
    public String getVersionName() {
        return packageInfo.versionName;
    }

    /**
     * 判读是否有某个权限
     */
    public boolean hasPermission(String permissionName) {
        // The permission is checked against this app's own package name, taken from the stored
        // info.
        int result = packageManager.checkPermission(permissionName, getPackageName());
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 获取当前应用的versionCode
     */
    public int getVersionCode() {
        return packageInfo.versionCode;
    }
}
