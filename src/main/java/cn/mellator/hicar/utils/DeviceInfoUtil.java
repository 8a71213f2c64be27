/*
 * Static accessors for device identity and platform details: build fields, system properties, a
 * sysfs ID, telephony IDs and a value read through TWUtil. Most methods catch their failures and
 * return a fixed fallback such as "0" or "-1" instead of throwing. getSystemVersion caches its
 * result in a static field and isTS18 depends on it. getStandbyIccid first resolves a data
 * subscription ID through reflection on SubscriptionManager, trying three method names in turn.
 */
package cn.mellator.hicar.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.tw.john.TWUtil;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 设备信息
 */

public class DeviceInfoUtil {
    private static final String TAG = "DeviceInfoUtil";

    /**
     * Cache for getSystemVersion; an empty value counts as not cached, so an empty result is
     * recomputed on every call.
     */
    private static String systemVersion = "";

    /**
     * Returns the first line of a fixed sysfs file; if opening or reading throws, cid becomes "0",
     * and readLine on an empty file leaves it null. If closing throws, the return in finally
     * replaces whatever was read with the IMEI.
     */
    public static String getCid(Context context) {
        BufferedReader bufferedReader = null;
        String cid = null;
        try {
            bufferedReader = new BufferedReader(new FileReader("/sys/class/block/mmcblk0/device/cid"));
            cid = bufferedReader.readLine();
        } catch (Exception e) {
            e.printStackTrace();
            cid = "0";
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e) {
                // 关闭失败时改用IMEI
                e.printStackTrace();
                return getImei(context);
            }
        }

        return cid;
    }

    public static String getDevice() {
        // Falls back to "0" when Build.DEVICE is null or empty.
        return TextUtils.isEmpty(Build.DEVICE) ? "0" : Build.DEVICE;
    }

    /**
     * 获取设备制造商
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }



    public static String getAndroidSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Each platform check compares Build.MODEL with a fixed string; calling equals on the literal
     * makes a null MODEL give false instead of throwing.
     */
    public static boolean isTS7Platform() {
        return "sp7731e_1h10_native".equals(Build.MODEL);
    }

    /**
     * T5   Build.Mode= QUAD-CORE T507
     */
    public static boolean isT5Platform() {
        return "QUAD-CORE T507".equals(Build.MODEL);
    }


    /**
     * TS10   Build.Mode= ums512_1h10_Natv
     */
    public static boolean isTS10() {
        return "ums512_1h10_Natv".equals(Build.MODEL);
    }


    /**
     * TS18   系统版本以TS18.1.2或TS18.2.2开头，或Build.Mode包含uis8581a2h10
     */
    public static boolean isTS18() {
        String model = Build.MODEL;

        // True when the cached system version starts with either prefix, or when MODEL is
        // non-empty and contains the substring; && binds tighter than ||, so the emptiness test
        // guards only the contains call.
        return getSystemVersion().startsWith("TS18.1.2") || getSystemVersion().startsWith("TS18.2.2") || !TextUtils.isEmpty(model) && model.contains("uis8581a2h10");
    }


    @SuppressLint("MissingPermission")
    public static String getImei(Context context) {
        // Returns "0" only when no telephony service is available; otherwise getDeviceId's result
        // is passed through as is.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            return tm.getDeviceId();
        }

        return "0";
    }

    /**
     * Reads the characters at positions length-4 and length-5 and returns cid unchanged when they
     * match, when they are not both numeric, or when either digit equals either position.
     * Otherwise it swaps the characters at the two digit positions, smaller first. Example:
     * "abcdefg31xyz" has length 12, so positions 8 and 7 hold '1' and '3'; neither equals "8" or
     * "7", so the characters at 1 and 3 are swapped, giving "adcbefg31xyz". A null or a string
     * shorter than 5 throws inside the try and falls back to cid.
     */
    public static String getMixCid(String cid) {
        DFLog.d("设备号 " + cid);
        String result = null;
        try {
            String tempCid = cid;
            int length = tempCid.length();
            int fLength = length - 4;
            int sLength = length - 5;
            String fc = String.valueOf(tempCid.charAt(fLength));
            String sc = String.valueOf(tempCid.charAt(sLength));
            DFLog.d("字符串 " + fc + " " + sc);
            if (android.text.TextUtils.equals(fc, sc)) {
                result = cid;
            } else if (Util.isNumeric(fc) && Util.isNumeric(sc)) {
                String fIndex = String.valueOf(fLength);
                String sIndex = String.valueOf(sLength);

                // Because positions are compared as strings, this check can only match when a
                // position is a single digit, that is for lengths of 13 or less.
                if (android.text.TextUtils.equals(fc, fIndex) || android.text.TextUtils.equals(fc, sIndex) || android.text.TextUtils.equals(sc, fIndex) || android.text.TextUtils.equals(sc, sIndex)) {
                    return cid;
                }
                // 以两个数字为下标，交换这两个位置上的字符
                StringBuilder stringBuilder = new StringBuilder();
                Integer f = Integer.valueOf(fc);
                Integer s = Integer.valueOf(sc);
                // Ordering the digits so f < s keeps the substring bounds below valid; equal
                // digits never reach here because the first branch returns cid.
                if (f > s) {
                    Integer tmp = f;
                    f = s;
                    s = tmp;
                }
                // cid is split into five pieces around positions f and s, then rebuilt with the
                // two single characters exchanged.
                String left = tempCid.substring(0, f);
                String f_c = tempCid.substring(f, f + 1);
                String mid = tempCid.substring(f + 1, s);
                String s_c = tempCid.substring(s, s + 1);
                String right = tempCid.substring(s + 1);
                if (TextUtils.isEmpty(left)) {
                    stringBuilder.append(s_c).append(mid).append(f_c).append(right);
                } else {
                    stringBuilder.append(left).append(s_c).append(mid).append(f_c).append(right);
                }

                DFLog.d("字符串 " + left + " " + f_c + " " + mid + " " + s_c + " " + right);
                result = stringBuilder.toString();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        // Any null or empty result, including after an exception, returns the input unchanged.
        return TextUtils.isEmpty(result) ? cid : result;
    }

    /**
     * 获取OEM ID（十六进制）
     */
    public static String getOemId() {
        // Opens TWUtil, writes a fixed request code and formats the returned int as lowercase hex,
        // e.g. 255 becomes "ff" and -1 becomes "ffffffff". A nonzero open result or anything
        // thrown, including errors such as a missing class since Throwable is caught, ends in the
        // "-1" result.
        try {
            TWUtil twUtil = new TWUtil();
            int openResult = twUtil.open(null);
            if (openResult == 0) {
                int requestCode = 65521;
                int value = twUtil.write(requestCode);
                String text = String.format("%x", value);
                twUtil.close();
                return text;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        DFLog.e("获取 Oemid 异常 默认 = -1");

        return "-1";
    }

    /**
     * 获取ROM版本
     */
    public static String getRomVersion() {
        // Unlike getSystemVersion, this reads the property alone and returns a placeholder default
        // when it is unset.
        return SystemProperties.get("ro.tw.version", "未知");
    }

    public static String getSystemVersion() {

        if (!TextUtils.isEmpty(systemVersion)) {
            return systemVersion;
        }

        String version = "";
        String romVersion;
        try {
            // If the property lookup throws, an empty string is cached, which the check above
            // treats as not cached, so the lookup is retried on the next call.
            romVersion = SystemProperties.get("ro.tw.version");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            systemVersion = version;
            return version;
        }

        // 优先读取版本文件，读取失败或内容为空时使用ro.tw.version
        version = romVersion;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/system/etc/version"));
            String line = reader.readLine();
            if (line != null && line.length() > 0) {
                version = line;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    // A close failure still caches and returns the version already chosen.
                    systemVersion = version;
                    return version;
                }
            }
        }

        systemVersion = version;
        return version;


    }

    /**
     * 获取平台信息
     */
    public static String getPlatform() {

        return Build.MODEL;
    }


    /**
     * Calls TelephonyManager.getSimSerialNumber(int) by reflection with the ID from
     * getDefaultDataSubId, which may be -1; a reflection failure leaves "0", and a null return
     * becomes the text "null" through String.valueOf.
     */
    public static String getStandbyIccid(Context context) {
        Integer subscriptionId = DeviceInfoUtil.getDefaultDataSubId(context);
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String iccid = "0";
        try {
            Class telephonyManagerClass = telephonyManager.getClass();
            Method getSimSerialNumber = telephonyManagerClass.getMethod("getSimSerialNumber", new Class[]{int.class});
            getSimSerialNumber.setAccessible(true);
            iccid = String.valueOf(getSimSerialNumber.invoke(telephonyManager, new Object[]{subscriptionId}));

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        DFLog.d(TAG, "defaultDataSubId --- %d  ICCID --- %s", subscriptionId, iccid);
        return iccid;

    }

    /**
     * Starts at -1 and asks the SubscriptionManager obtained from its static from(Context) for
     * getDefaultDataSubId, then getDefaultDataSubscrptionId, then getDefaultDataPhoneId. Each
     * later name is tried only when the previous lookup throws NoSuchMethodException; any other
     * failure ends the search and -1 is returned.
     */
    private static Integer getDefaultDataSubId(Context context) {
        Integer defaultDataSubId = -1;
        try {
            Class subscriptionManagerClass = Class.forName("android.telephony.SubscriptionManager");
            Method fromMethod = subscriptionManagerClass.getDeclaredMethod("from",
                    Context.class);
            fromMethod.setAccessible(true);
            // Method.invoke ignores its first argument for a static method, so passing the Class
            // object works here.
            Object subscriptionManager = fromMethod.invoke(subscriptionManagerClass, context);
            Method getIdMethod = subscriptionManager.getClass().getMethod(
                    "getDefaultDataSubId");
            if (getIdMethod != null) {
                defaultDataSubId = ((Integer) getIdMethod.invoke(subscriptionManager)).intValue();

            }
        } catch (NoSuchMethodException e) {
            try {
                Class subscriptionManagerClass = Class.forName("android.telephony.SubscriptionManager");
                Method fromMethod = subscriptionManagerClass.getDeclaredMethod("from",
                        Context.class);
                fromMethod.setAccessible(true);
                Object subscriptionManager = fromMethod.invoke(subscriptionManagerClass, context);
                Method getIdMethod = subscriptionManager.getClass().getMethod(
                        "getDefaultDataSubscrptionId");
                if (getIdMethod != null) {
                    defaultDataSubId = ((Integer) getIdMethod.invoke(subscriptionManager)).intValue();

                }
            } catch (NoSuchMethodException fallbackException) {
                try {
                    Class subscriptionManagerClass = Class.forName("android.telephony.SubscriptionManager");
                    Method fromMethod = subscriptionManagerClass.getDeclaredMethod("from",
                            Context.class);
                    fromMethod.setAccessible(true);
                    Object subscriptionManager = fromMethod.invoke(subscriptionManagerClass, context);
                    Method getIdMethod = subscriptionManager.getClass().getMethod("getDefaultDataPhoneId");
                    if (getIdMethod != null) {
                        defaultDataSubId = ((Integer) getIdMethod.invoke(subscriptionManager)).intValue();
                        // Invokes the method a second time just to build the log line.
                        DFLog.d("" + ((Integer) getIdMethod.invoke(subscriptionManager)).intValue());
                    }
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException lastFallbackException) {
                    lastFallbackException.printStackTrace();
                } catch (Exception lastFallbackException) {
                    lastFallbackException.printStackTrace();
                }
            } catch (IllegalAccessException | InvocationTargetException fallbackException) {
                fallbackException.printStackTrace();
            } catch (Exception fallbackException) {
                fallbackException.printStackTrace();
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultDataSubId;
    }
}
