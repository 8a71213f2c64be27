/*
 * Reads two device identifiers and caches them in static fields: an OEM id obtained through the
 * TWUtil class looked up by name, and a device id read from a sysfs file. When a read fails, a
 * fixed fallback ("-1" or "0") is stored and returned on every later call.
 */
package com.quamedex.bases.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

public class DeviceUtils {
    private static String sOemid = null;
    private static String sDeviceId = null;

    /**
     * TWUtil.open(null) == 0 表示成功
     */
    public static String getOemid() {
        // Only the "-1" fallback is stored in sOemid; a successful read is returned directly, so
        // the reflective lookup runs again on the next call.
        if (sOemid == null) {
            try {
                Class<?> twUtilClass = Class.forName("android.tw.john.TWUtil");
                Object twUtil = twUtilClass.newInstance();

                Method twUtilClassOpen = twUtilClass.getDeclaredMethod("open", new Class[]{short[].class});
                int retOpen = (int) twUtilClassOpen.invoke(twUtil, new Object[]{null});
                // An open result other than 0 skips close and falls through to the "-1" fallback.
                if (retOpen == 0) {
                    Method twUtilClassWrite = twUtilClass.getDeclaredMethod("write", int.class);
                    int offset = 0xFFF1;
                    Object retWrite = twUtilClassWrite.invoke(twUtil, offset);
                    // The value returned by write is formatted as lowercase hex, so 255 becomes
                    // "ff"; a non-integral return type makes format throw, and that case also ends
                    // in "-1".
                    String desc = String.format("%x", retWrite);

                    Method twUtilClassClose = twUtilClass.getDeclaredMethod("close");
                    twUtilClassClose.invoke(twUtil);
                    DFLog.d("Oemid = %s", desc);
                    return desc;
                }
            } catch (NoClassDefFoundError | Exception e) {
                e.printStackTrace();
            }
            DFLog.e("DeviceUtils", "获取 Oemid 异常 默认 = -1");
            sOemid = "-1";
        }
        return sOemid;
    }

    public static String getDeviceId() {
        if (sDeviceId == null) {
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader("/sys/block/mmcblk0/device/cid"));
                // readLine gives null for an empty file, so nothing is cached and the next call
                // reads the file again.
                sDeviceId = bufferedReader.readLine();
            } catch (Exception e) {
                sDeviceId = "0";
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return sDeviceId;
    }
}
