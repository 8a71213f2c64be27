/*
 * Collects this device's hardware details as display strings from Build fields, a system property,
 * /proc/meminfo, the data partition and the default display. Each getter is static and independent
 * of the others. getRam and getRom return byte sizes formatted by CommonUtils.formatFileSize, or
 * empty text when the value cannot be read, and getScreenInfo fills a ScreenInfo with the
 * resolution and the diagonal size.
 */
package com.huawei.managementsdk.hardware.impl;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.hardware.data.ScreenInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * HardwareUtils
 */
public class HardwareUtils {
    private static final String TAG = "HardwareUtils ";
    private static final String OS_VERSION_PROPERTY = "os.version";
    private static final String MEM_TOTAL = "MemTotal";
    private static final String MEM_INFO_PATH = "/proc/meminfo";
    private static final int BUFFER_SIZE = 4096;
    /**
     * Display.getRealSize exists from API level 17, so the reflective call below is attempted only
     * from that level.
     */
    private static final int LIMIT_SDK_VERSION = 17;
    private static final int SQUARE = 2;
    /**
     * /proc/meminfo reports sizes in kB; multiplying by 1024 gives bytes.
     */
    private static final long KB_TO_BYTE_SIZE = 1024L;

    private HardwareUtils() {
        // private constructor.
    }

    /**
     * get manufacturer.
     *
     * @return manufacturer name
     */
    public static String getManufacturer() {
        return Build.BRAND;
    }

    /**
     * get central control model.
     *
     * @return central control model
     */
    public static String getCentralControlModel() {
        return Build.MODEL;
    }

    /**
     * get system version.
     *
     * @return system version
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * get cpu.
     *
     * @return cpu
     */
    public static String getCpu() {
        return Build.CPU_ABI;
    }

    /**
     * Read physical memory
     *
     * @return String - uint Byte string
     */
    public static String getRam() {
        return getMemInfoType(MEM_TOTAL);
    }

    /**
     * Scans lines until one contains memType. A line such as "MemTotal:  4000000 kB" splits on
     * whitespace into "MemTotal:", "4000000" and "kB", so the second piece times 1024 gives
     * 4096000000 bytes before formatting. End of file, a non-numeric second piece or a read error
     * yields empty text.
     */
    private static String getMemInfoType(String memType) {
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(MEM_INFO_PATH);
            bufferedReader = new BufferedReader(fileReader, BUFFER_SIZE);
            String lineStr = "";
            do {
                lineStr = bufferedReader.readLine();
            } while (lineStr != null && !lineStr.contains(memType));
            // readLine returns null at end of file, which isEmpty treats as empty.
            if (TextUtils.isEmpty(lineStr)) {
                LogUtils.w(TAG, "get memory configuration failed.");
                return "";
            }

            String[] pieceArray = lineStr.split("\\s+");
            if (pieceArray.length > 1) {
                return CommonUtils.formatFileSize(Long.valueOf(pieceArray[1]) * KB_TO_BYTE_SIZE);
            }
        } catch (FileNotFoundException exp) {
            LogUtils.e(TAG, "file not found exception.");
        } catch (IOException exp) {
            LogUtils.e(TAG, "IO exception.");
        } catch (NumberFormatException exp) {
            LogUtils.e(TAG, "number format exception.");
        } finally {
            // Both readers are closed in finally, so the file is released on every path, including
            // the early return.
            safeClose(bufferedReader);
            safeClose(fileReader);
        }
        return "";
    }

    private static void safeClose(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                LogUtils.e(TAG, "safe close io exception.");
            }
        }
    }

    /**
     * get rom
     *
     * @return rom
     */
    public static String getRom() {
        // getBlockSizeLong and getBlockCountLong were added in API level 18, so older systems get
        // empty text.
        if (Build.VERSION.SDK_INT < 18) {
            return "";
        }

        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();

        // Total capacity of the data partition, block size times block count, not its free space.
        return CommonUtils.formatFileSize(blockSize * totalBlocks);
    }

    /**
     * get linux kernel
     *
     * @return linux kernel
     */
    public static String getLinuxKernel() {
        // The kernel version from the os.version property, followed by the build's incremental
        // identifier in parentheses.
        return System.getProperty(OS_VERSION_PROPERTY) + " (" + Build.VERSION.INCREMENTAL + ")";
    }

    /**
     * get information of the screen size and resolution.
     *
     * @param context context
     * @return screen size in inches and resolution.
     */
    public static ScreenInfo getScreenInfo(Context context) {
        // Returns an empty ScreenInfo rather than null, so callers get null fields instead of a
        // null object.
        if (context == null) {
            LogUtils.w(TAG, "context is null.");
            return new ScreenInfo();
        }

        ScreenInfo screenInfo = new ScreenInfo();
        Object obj = context.getSystemService(Context.WINDOW_SERVICE);
        if ((obj == null) || !(obj instanceof WindowManager)) {
            LogUtils.w(TAG, "get WindowManager failed.");
            return screenInfo;
        }

        WindowManager window = (WindowManager) obj;
        Display display = window.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // These metrics may leave out system decorations; they are kept as the fallback if the
        // real size cannot be read.
        display.getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;


        // get real screen size
        if (Build.VERSION.SDK_INT >= LIMIT_SDK_VERSION) {
            try {
                Point point = new Point();
                // Reflection reads the full physical size; any failure is logged and the metrics
                // size is kept.
                Method method = Display.class.getMethod("getRealSize", Point.class);
                method.invoke(display, point);
                screenHeight = point.y;
                screenWidth = point.x;
            } catch (NoSuchMethodException noSuchMethodException) {
                LogUtils.e(TAG, "NoSuchMethodException get display failed.");
            } catch (IllegalAccessException illegalAccessException) {
                LogUtils.e(TAG, "IllegalAccessException get display failed.");
            } catch (InvocationTargetException invocationTargetException) {
                LogUtils.e(TAG, "InvocationTargetException get display failed.");
            }
        }


        screenInfo.setScreenResolution(screenWidth + " X " + screenHeight);

        int dpi = metrics.densityDpi;
        LogUtils.i(TAG, "dpi is: " + dpi);
        // A zero density would divide by zero below, so it is replaced with the default density of
        // 160.
        if (dpi == 0) {
            dpi = DisplayMetrics.DENSITY_DEFAULT;
        }

        // The diagonal in pixels divided by dots per inch gives inches; for 1920 X 1080 at 160 dpi
        // the diagonal is about 2202.9 pixels, giving 13.77.
        double diagonal = Math.sqrt(Math.pow(screenWidth, SQUARE) + Math.pow(screenHeight, SQUARE));

        double screenSize = diagonal / dpi;

        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale is.
        screenInfo.setScreenSizeStr(String.format(Locale.ENGLISH, "%.2f", screenSize));

        return screenInfo;
    }
}
