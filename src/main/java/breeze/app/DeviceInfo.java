/*
 * Static helpers that read platform build values, the name of the current process and a device
 * identifier. The identifier is resolved once per process and cached in a static field. It is
 * taken first from the telephony service, then from a deviceId.ini file under the cache parent
 * directory. Otherwise a new value is generated and written to that file, so later runs read the
 * same one.
 */
package breeze.app;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import breeze.util.FileIoUtil;
import breeze.util.FileUtils;
import breeze.util.MediaPathUtil;

public class DeviceInfo {
    /**
     * Cached result of getDeviceId; null until the first call finishes.
     */
    private static String deviceId;

    /**
     * 获取android移动版本号
     *
     * @return 移动版本号
     */
    public static String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 获取当前进程名
     *
     * @param context
     * @return 返回进程名
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        // Stays empty when no running process entry matches this pid.
        String processName = "";
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                processName = process.processName;
                break;
            }
        }
        return processName;
    }

    /**
     * 获取手机型号
     *
     * @return 手机型号
     */
    public static String getPhoneModel() {
        return android.os.Build.MODEL;
    }

    /**
     * 获取设备标识码，无法获取时使用本地保存或新生成的标识码 <br>
     * 需要的权限 android.permission.READ_PHONE_STATE <br>
     *
     * @param context 上下文对象
     * @return 设备标识码
     */
    public static String getDeviceId(Context context) {
        if (deviceId != null) {
            return deviceId;
        }
        String deviceId = null;
        // The file fallback runs when reading the telephony id throws or gives null.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        } catch (Exception e) {
        }
        if (deviceId == null) {
            String ROOT_PATH = MediaPathUtil.getCacheParentDirectory(context).concat("/data");
            FileUtils.makeDirs(ROOT_PATH);
            String deviceIdPath = ROOT_PATH.concat("/deviceId.ini");
            if (FileUtils.exists(deviceIdPath)) {
                deviceId = FileIoUtil.readFileString(deviceIdPath, "utf-8");
            }
            // Also reached when the file existed but reading it gave null, which is why the old
            // file is deleted before the new value is written.
            if (deviceId == null) {
                // The current milliseconds plus a random fraction in [0,1) become a decimal
                // string; for example 1000 + 0.25 gives "1000.25".
                deviceId = String.valueOf(System.currentTimeMillis() + Math.random());
                FileUtils.delete(deviceIdPath);
                FileIoUtil.writeBytes(deviceIdPath, deviceId.getBytes());
            }
        }
        // Cached whichever source produced it, so later calls skip both the telephony and file
        // lookups.
        DeviceInfo.deviceId = deviceId;
        return deviceId;
    }

    /**
     * 获取sdk的版本
     *
     * @return Build.VERSION.SDK_INT
     */
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
