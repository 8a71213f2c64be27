/*
 * Guards dialog show and dismiss calls against a missing or finishing Activity, and handles a
 * downloaded APK: checkApkUpdatePackage vets it by version code and signing certificates before
 * installUpdatePackage hands it to the system installer. The dialog helpers find the owning
 * Activity by unwrapping the dialog's context. The install step reads the host context from
 * UpgradeManager.
 */
package com.quamedex.bases.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.view.ContextThemeWrapper;

import com.quamedex.bases.android.FileProvider;
import com.quamedex.bases.utils.AppUtils;
import com.quamedex.bases.utils.DFLog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class Utils {

    public static boolean isValid(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    /**
     * Returns true only when the dialog was actually shown. It is skipped with a log line when it
     * is null or already showing, or when its Activity cannot be found or is finishing.
     */
    public static boolean safeShowDialog(Dialog dialog) {
        if (dialog == null || dialog.isShowing()) {
            DFLog.d("Dialog shown failed:%s", "The Dialog is not valid!");
            return false;
        }
        Activity activity = getActivity(dialog);
        if (!isValid(activity)) {
            DFLog.d("Dialog shown failed:%s", "The Dialog bind's Activity was recycled or finished!");
            return false;
        }
        dialog.show();
        return true;
    }

    /**
     * Walks down ContextThemeWrapper layers until an Activity appears. Any other context type
     * stops the walk, so the result is null rather than a guess.
     */
    private static Activity getActivity(Dialog dialog) {
        Activity result = null;
        Context context = dialog.getContext();
        while (!(context instanceof Activity)) {
            if (context instanceof ContextThemeWrapper) {
                context = ((ContextThemeWrapper) context).getBaseContext();
            } else {
                break;
            }
        }
        if (context instanceof Activity) {
            result = (Activity) context;
        }
        return result;
    }

    /**
     * Does nothing, without logging, when the dialog is null or not showing, or when its Activity
     * is gone or finishing.
     */
    public static void safeDismissDialog(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        Activity activity = getActivity(dialog);
        if (activity != null && !activity.isFinishing()) {
            dialog.dismiss();
        }
    }

    /**
     * Returns true once the installer intent has been started, and false if building or starting
     * it threw. NEW_TASK is set because the intent is launched from the host context rather than
     * from an Activity.
     */
    public static boolean installUpdatePackage(File file) {
        boolean result = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            // From Android N on, a content URI is built with the authority "<host
            // package>.FileProvider" and read access is granted to the receiver. Older versions
            // pass the plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(UpgradeManager.get().getHostContext(), String.format("%s.FileProvider", AppUtils.getAppPackageName(UpgradeManager.get().getHostContext())), file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            UpgradeManager.get().getHostContext().startActivity(intent);
            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static boolean checkApkUpdatePackage(Context context, String apkPath, int targetVerCode) {
        boolean isUpgradePkg = false;
        try {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath,
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
            if (info != null) {
                // Passes only when the archive's versionCode is at least targetVerCode and its
                // signatures match the installed app. For example, archive 120 against target 120
                // passes if signed alike, while 119 fails. An unreadable archive, a null info or
                // any exception yields false.
                isUpgradePkg = info.versionCode >= targetVerCode && hasSameSignatures(context, info);
                DFLog.e(" info != null  upgradePkgVerCode : %s, targetVerCode = %s, result = %s", info.versionCode, targetVerCode, isUpgradePkg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isUpgradePkg;
    }

    /**
     * Compares signer certificates as sets, so order and repeats do not matter. An empty or
     * missing list on either side counts as a mismatch. A NameNotFoundException propagates to
     * checkApkUpdatePackage, which turns it into false.
     */
    private static boolean hasSameSignatures(Context context, PackageInfo archiveInfo) throws PackageManager.NameNotFoundException {
        Signature[] archiveSignatures = archiveInfo.signatures;
        if (archiveSignatures == null || archiveSignatures.length == 0) {
            return false;
        }
        PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNATURES);
        Signature[] installedSignatures = installed.signatures;
        if (installedSignatures == null || installedSignatures.length == 0) {
            return false;
        }
        return new HashSet<>(Arrays.asList(installedSignatures)).equals(new HashSet<>(Arrays.asList(archiveSignatures)));
    }
}
