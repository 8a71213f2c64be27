/*
 * Gives static access to the process Application and to package, version, string and locale
 * lookups. The Application is resolved once in the static initializer through up to three
 * hidden-API routes, cached in INSTANCE, looked up again by getApplication while it is still null,
 * and overwritten by init. Most lookups turn a failure into a default: -1, an empty string or a
 * partly filled AppInfo.
 */
package com.quamedex.bases.utils;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.Locale;

public class AppUtils {

    /**
     * Read directly by getString(int), getLanguage and getLocaleList, so those need it non-null;
     * only getApplication retries the lookup.
     */
    private static Application INSTANCE;

    static {
        internalInit();
    }

    public static void init(Context application) {
        // The context's application context must be an Application, otherwise the cast throws
        // ClassCastException.
        INSTANCE = ((Application) application.getApplicationContext());
    }


    /**
     * Synchronized so that getApplication retries on different threads run one at a time. Each
     * route is tried only if the one before it returned null or threw.
     */
    private static synchronized void internalInit() {
        if (INSTANCE == null) {
            //1.官方方法获取Application,ActivityThread类静态方法
            Application app = ActivityThread.currentApplication();
            if (app != null) {
                INSTANCE = app;
                return;
            }
            //2.反射 AppGlobals 的 getInitialApplication 用于获取 Application
            try {
                final Class<?> appGlobalsClass = Class.forName("android.app.AppGlobals");
                final Method method = appGlobalsClass.getMethod("getInitialApplication");
                app = (Application) method.invoke(null);
                if (app == null) {
                    // Thrown so that a null from AppGlobals falls into the same catch as a
                    // reflection failure and triggers the third route.
                    throw new IllegalStateException("Static initialization of Applications must be on main thread.");
                }
            } catch (final Exception e) {
                DFLog.e("Failed to get current application from AppGlobals. %s", e.getMessage());
                try {
                    // 3.反射 ActivityThread 的 currentApplication 用于获取 Application
                    final Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                    final Method method = activityThreadClass.getMethod("currentApplication");
                    app = (Application) method.invoke(null);
                } catch (final Exception ex) {
                    DFLog.e("Failed to get current application from ActivityThread. %s", ex.getMessage());
                }
            } finally {
                // Runs after the catch block, so it stores the result of whichever route ran last,
                // which can be null if all of them failed.
                INSTANCE = app;
            }
        }
    }

    public static Application getApplication() {
        if (INSTANCE == null) {
            internalInit();
            DFLog.d("AppUtils", "AppUtils getApplication re init = %s", INSTANCE);
        }
        return INSTANCE;
    }

    /**
     * Returns -1 when the package is not found; checkUpgrade compares this value against stored
     * version codes.
     */
    public static int getVerCode(Context context) {
        int versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(
                    getAppPackageName(context), 0).versionCode;
            DFLog.d("AppUtils", " appVerCode = %s", versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
        return versionCode;

    }

    public static String getVerName(Context context) {
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(
                    getAppPackageName(context), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return verName;
    }


    /**
     * Returns an empty string for a null context instead of throwing.
     */
    public static String getAppPackageName(Context context) {
        if (context != null) {
            return context.getPackageName();
        }
        return "";
    }


    /**
     * On NameNotFoundException the AppInfo is returned with only the fields set before the
     * failure.
     */
    public static AppInfo getAppInfo(Context context) {
        AppInfo appInfo = new AppInfo();
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);

            appInfo.versionName = packageInfo.versionName;
            appInfo.versionCode = packageInfo.versionCode;

            ApplicationInfo applicationInfo = packageInfo.applicationInfo;

            appInfo.iconDrawable = applicationInfo.loadIcon(manager);
            appInfo.packageName = applicationInfo.packageName;
            appInfo.appName = applicationInfo.loadLabel(manager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appInfo;
    }

    public static boolean isMainThread() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            return true;
        }
        return false;
    }

    public static String getString(int resId) {
        return getString(INSTANCE, resId);
    }

    public static String getString(Context context, int resId) {
        String result = "";
        try {
            result = context.getResources().getString(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The getters for name and package return an empty string when the value is null, so callers
     * never see null for those two fields.
     */
    public static class AppInfo {
        String appName;
        Drawable iconDrawable;
        String packageName;
        String versionName;
        int versionCode;

        public AppInfo() {
        }

        public AppInfo(String appName) {
            this.appName = appName;
        }

        public AppInfo(String appName, String packageName) {
            this.appName = appName;
            this.packageName = packageName;
        }

        public AppInfo(String appName, String packageName, Drawable iconDrawable) {
            this.appName = appName;
            this.packageName = packageName;
            this.iconDrawable = iconDrawable;
        }

        public String getAppName() {
            if (appName == null) {
                return "";
            }
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }


        public String getPackageName() {
            if (packageName == null) {
                return "";
            }
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public Drawable getDrawable() {
            return iconDrawable;
        }

        public void setDrawable(Drawable iconDrawable) {
            this.iconDrawable = iconDrawable;
        }

    }


    public static String getLanguage() {
        String lang = "";
        // Above API 23 the result joins the first preferred locale as language_country, for
        // example "en_US"; older versions use the configuration's single locale through toString.
        if (Build.VERSION.SDK_INT > 23) {
            Locale locale = getLocaleList();
            if (locale != null) {
                lang = locale.getLanguage() + "_" + locale.getCountry();
            }
        } else {
            lang = INSTANCE.getResources().getConfiguration().locale.toString();
        }
        return lang;
    }


    /**
     * getLocales and the list's get are called by reflection; index 0 is the user's first
     * preferred locale. Any reflection failure falls back to Locale.getDefault().
     */
    public static Locale getLocaleList() {
        try {
            Configuration config = INSTANCE.getResources().getConfiguration();
            Method method_getLocales = Configuration.class.getDeclaredMethod("getLocales");
            method_getLocales.setAccessible(true);
            Object locales = method_getLocales.invoke(config); //得到LocaleList对象
            Method method_get = locales.getClass().getDeclaredMethod("get", int.class);
            method_get.setAccessible(true);
            return (Locale) method_get.invoke(locales, 0); //get(0)既是最匹配的语言
        } catch (Exception e) {
            e.printStackTrace();
            return Locale.getDefault();
        }
    }
}
