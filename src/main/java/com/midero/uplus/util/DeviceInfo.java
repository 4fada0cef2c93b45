/*
 * Reads app version, device identifiers, carrier, screen and signing data through the Context
 * taken from AppContext.sharedContext. Most getters fill a static cache on first use and return it
 * afterwards. getDeviceId falls back through several sources, and getComposedDeviceId joins a hash
 * of all sources with that fallback result. Telephony and Wi-Fi lookups are guarded by
 * hasPermission checks and give null or empty text when the permission is missing.
 */
package com.midero.uplus.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.midero.teaching.activity.AppContext;
import com.midero.uplus.stat.StatTracker;

/**
 * 设备信息.
 */
public class DeviceInfo {
    /**
     * Captured once when the class loads, so AppContext.sharedContext must already be set by then;
     * every lookup that uses this field depends on it.
     */
    private static Context context = AppContext.sharedContext;
    private static final String TAG = DeviceInfo.class.getSimpleName();
    private static String versionNameCache;
    private static int versionCodeCache;
    private static String macAddressCache;
    private static String deviceIdCache;
    private static String deviceUniqueIdCache;
    private static String composedDeviceIdCache;
    private static int[] scratchInts = new int[3];

    public static String vendorName = "ExampleVendor";


    /**
     * 获取应用程序的版本名称.
     */
    public static String readVersionName() {
        // Returns empty text when the name is null or empty or the lookup throws. Failures are
        // reported to StatTracker with the exception text in the event key.
        String result = "";
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            result = pi.versionName;
            if (result == null || result.length() <= 0) {
                result = "";
            }
        } catch (Exception e) {
            if(AppConfig.DEBUG) {
                Log.e("VersionInfo", "Exception", e);
            }
            String key = "15 " + e.toString();
            StatTracker.onEvent(key);
        }
        return result;
    }

    public static String getCachedVersionName() {
        // Caches whatever readVersionName returned, including empty text, so a failed read is not
        // retried.
        if(versionNameCache == null) {
            versionNameCache = readVersionName();
        }
        return versionNameCache;

    }

    public static int getVersionCode() {
        // Only positive codes count as cached, so the -1 failure result is read again on the next
        // call.
        if(versionCodeCache <= 0) {
            versionCodeCache = readVersionCode();
        }
        return versionCodeCache;
    }

    private static int readVersionCode() {
        int versionCode = -1;
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            String key = "14";
            StatTracker.onEvent(key);
        }
        if (pi != null) {
            versionCode = pi.versionCode;
        }
        return versionCode;
    }

    public static String getCachedMacAddress() {
        if(macAddressCache == null) {
            macAddressCache = readMacAddress();
        }
        return macAddressCache;
    }

    /**
     * Returns null when ACCESS_WIFI_STATE is not granted or no connection info is available.
     */
    public static String readMacAddress() {
        String macAddress = null;
        if(hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
            WifiManager wifimanage = (WifiManager) context.getSystemService("wifi");
            WifiInfo wifiInfo = null;
            if(wifimanage != null) {
                wifiInfo = wifimanage.getConnectionInfo();
            }
            if(wifiInfo != null) {
                macAddress = wifiInfo.getMacAddress();
            }
        }
        return macAddress;
    }

    /**
     * Returns null without READ_PHONE_STATE, without a subscriber id, or when the id starts with
     * none of the listed prefixes. Otherwise the first matching prefix picks the carrier name.
     */
    public static String getOperatorName() {
        String ret = null;
        if(hasPermission(context,"android.permission.READ_PHONE_STATE")) {
            TelephonyManager e = (TelephonyManager) context.getSystemService("phone");
            String imsi = e.getSubscriberId();
            if(imsi == null) {
                return ret;
            }

            if(imsi.startsWith("46000") || imsi.startsWith("46002")) {
                ret = "移动";
            } else if(imsi.startsWith("46001")) {
                ret = "联通";
            } else if(imsi.startsWith("46003")) {
                ret = "电信";
            }
        }

        return ret;
    }


    public static String getOsVersion() {
        // Returns the release string only when READ_PHONE_STATE is granted, otherwise empty text.
        if(hasPhoneStatePermission(context)) {
            return Build.VERSION.RELEASE;
        }
        return "";
    }

    /**
     * Starts from empty text when the permission is missing. When it is granted, the telephony
     * call's own result, which can be null, is returned.
     */
    private static String readDeviceIdFromSystem() {
        String deviceId = "";
        if(hasPermission(context,"android.permission.READ_PHONE_STATE")) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        }
        AppLogger.info(TAG,"getDeviceIdFromSystem deviceId:" + deviceId);
        return deviceId;
    }
    /**
     * The first non-empty source wins: telephony id, then MAC address, then Android ID, then the
     * build digest. For example, with neither permission granted the first two are empty or null
     * and the Android ID is used. The chosen value is cached, so later permission changes do not
     * alter it.
     */
    public static String getDeviceId() {
        if(deviceIdCache == null) {
            deviceIdCache = readDeviceIdFromSystem();
            if(TextUtils.isEmpty(deviceIdCache)) {
                deviceIdCache = getCachedMacAddress();
                if (TextUtils.isEmpty(deviceIdCache)) {
                    deviceIdCache = getAndroidId();
                    if (TextUtils.isEmpty(deviceIdCache)) {
                        deviceIdCache = getBuildInfo();
                    }
                }
            }
            AppLogger.info(TAG,"getDeviceId deviceId:" + deviceIdCache);
        }
        return deviceIdCache;
    }

    /**
     * Concatenates all four sources whether or not they are empty; StringBuilder writes a null
     * source as the text null. The result is hashed into a full-length MD5 hex string and cached.
     */
    private static String getDeviceUniqueId() {
        if(deviceUniqueIdCache == null){
            StringBuilder builder = new StringBuilder();
            builder.append(readDeviceIdFromSystem()).append(getBuildInfo()).append(getAndroidId()).append(getCachedMacAddress());
            deviceUniqueIdCache = com.midero.uplus.util.Md5Utils.md5Hex(builder.toString(), com.midero.uplus.util.Md5Utils.FULL_LENGTH, false);
            AppLogger.info(TAG,"deviceUniqueId: " + deviceUniqueIdCache);
        }
        return deviceUniqueIdCache;
    }

    
    /**
     * Joins the all-source hash and whichever single source getDeviceId picked, with an underscore
     * between them.
     */
    public static String getComposedDeviceId() {
        if(composedDeviceIdCache == null) {
            composedDeviceIdCache = getDeviceUniqueId() + "_" + getDeviceId();
            AppLogger.info(TAG,"composeDeviceId: " + composedDeviceIdCache);
        }
        return composedDeviceIdCache;
    }

    /**
     * Builds a digit string from a fixed prefix followed by the length mod 10 of thirteen Build
     * fields. For example, a BRAND of google (6 characters) adds the digit 6, so the result is
     * always the prefix plus 13 digits.
     */
    private static String getBuildInfo(){
        StringBuilder buildInfo = new StringBuilder();
        buildInfo.append("35")
        .append(Build.BOARD.length() % 10)
        .append(Build.BRAND.length() % 10)
        .append(Build.CPU_ABI.length() % 10)
        .append(Build.DEVICE.length() % 10)
        .append(Build.DISPLAY.length() % 10)
        .append(Build.HOST.length() % 10)
        .append(Build.ID.length() % 10)
        .append(Build.MANUFACTURER.length() % 10)
        .append(Build.MODEL.length() % 10)
        .append(Build.PRODUCT.length() % 10)
        .append(Build.TAGS.length() % 10)
        .append(Build.TYPE.length() % 10)
        .append(Build.USER.length() % 10);
        AppLogger.info(TAG,"getBuildInfo buildInfo:" + buildInfo.toString());
        return buildInfo.toString();
    }

    private static String getAndroidId(){
        // Settings.Secure.getString can return null here, and getDeviceId then moves on to the
        // build digest.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        AppLogger.info(TAG,"getAndroidId androidId:" + id );
        return id;
    }

    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker: manufacturer Google with model Pixel 5 gives Google Pixel 5,
        // while a model already starting with the manufacturer text is returned alone. The check
        // is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        // Only the first character is changed; the rest keeps its case, and empty or null input
        // gives empty text.
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static boolean hasPhoneStatePermission(Context context) {
        return hasPermission(context, "android.permission.READ_PHONE_STATE");
    }

    public static boolean hasPermission(Context context, String permission){
        final PackageManager packageManager = context.getPackageManager();
        int i = packageManager.checkPermission(permission, context.getPackageName());
        return i == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 获取屏幕分辨率
     *
     * @return 宽*高
     */
    public static String getScreenResolution() {
        DisplayMetrics dm = new DisplayMetrics();
        dm = context.getResources().getDisplayMetrics();
        // Reports the live display size as width*height in pixels, e.g. 1080*1920.
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    /**
     * 获取配置分辨率
     *
     * @return
     */
    public static String getConfiguredResolution() {
        // Uses the sizes stored in AppConfig, not the live display.
        return AppConfig.screenWidth + "*" + AppConfig.screenHeight;
    }

    /**
     * return Phone model.
     *
     * @return 获取手机型号
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * return phone brand.
     *
     * @return 获取手机品牌
     */
    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * return the signature of the package.
     *
     * @return
     */
    public static String getAppSignature(Context context) {
        // Returns the hex of the first signing certificate, or null when the package lookup or the
        // conversion throws.
        String signature = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo != null) {
                byte[] bytes = packageInfo.signatures[0].toByteArray();
                signature = Md5Utils.toHex(bytes, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.warn(TAG, e.getMessage());
        }
        return signature;
    }



    /**
     * Compares the MD5 of a fixed reference string with the MD5 of this app's signature hex,
     * ignoring case. The check runs only outside debug builds and only when both hashes are
     * non-empty; a mismatch calls exitApp and returns false. In every other case the result stays
     * true.
     */
    public static boolean isOfficialBuild(AppContext context){
        boolean result = true;
        String originalSignature = Md5Utils.md5("7df7ec81512a152664a1d94114f405ae");
        String userSignature = Md5Utils.md5(com.midero.uplus.util.DeviceInfo.getAppSignature(context));
        if (!AppConfig.DEBUG) {
            if(!TextUtils.isEmpty(userSignature) && !TextUtils.isEmpty(originalSignature)){
                result = originalSignature.equalsIgnoreCase(userSignature);
                AppLogger.info(TAG,"isOfficial:" + result);
                if(!result){
                    context.exitApp();
                }
            }
        }
        return result;
    }

    /**
     * return the product Id the package.
     * 返回产品Id指定值
     *
     * @return
     */
    public static String getProductId() {
        return "70295";
    }
}
