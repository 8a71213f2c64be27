/*
 * Drives the upgrade check end to end against a local VendorServer whose offer is set relative to
 * the app's own version code. UpgradeCheckHelper.check queries the server through a CommonChecker.
 * A higher offered code opens a dialog; its update button downloads the APK, starts an install
 * intent and reports the result back to the server. Asynchronous results are collected by await,
 * which idles the main looper between polls so posted callbacks and dialogs get to run. setUp
 * initialises HttpUtils and UpgradeManager before any check.
 */
package com.quamedex.bases.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.mellator.hicar.Constant;
import cn.mellator.hicar.utils.UpgradeUtil;

import com.quamedex.bases.net.request.CommonRequestManager;
import com.quamedex.bases.net.request.HttpUtils;
import com.quamedex.bases.upgrade.impl.universal.CommonChecker;
import com.quamedex.bases.upgrade.impl.universal.R;
import com.quamedex.bases.upgrade.impl.universal.UpgradeCheckHelper;
import com.quamedex.bases.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.function.Supplier;

import host.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeJobTest {
    private Application app;
    private VendorServer server;
    private int verCode;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = VendorServer.start();
        HttpUtils.get().init(new CommonRequestManager());
        UpgradeManager.get().init(app);
        // Creates, starts and resumes an Activity, so one is in the foreground while the checks
        // run.
        Robolectric.buildActivity(Activity.class).setup();
        // Offers are made relative to this code, so the tests do not depend on the app's actual
        // version.
        verCode = AppUtils.getVerCode(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newerVersionShowsDialogAndUpdateDownloadsAndInstalls() throws Exception {
        byte[] apk = new byte[300_000];
        new Random(1).nextBytes(apk);
        server.offer(verCode + 1, "2.0", "Faster pairing", false, apk);

        // Starts the check as the app does; the dialog appears asynchronously, hence the await on
        // getLatestDialog.
        UpgradeUtil.start(false);
        Dialog dialog = await(ShadowDialog::getLatestDialog);
        assertEquals("Faster pairing", ((TextView) dialog.findViewById(R.id.textView_content)).getText().toString());
        View update = dialog.findViewById(R.id.button_update);
        assertEquals(View.VISIBLE, update.getVisibility());
        // A non-forced upgrade keeps the close button visible; forcedUpgradeCannotBeCancelled
        // checks the opposite case.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.imageView_close).getVisibility());

        update.performClick();
        // Once this intent has been started, the file is complete and the progress bar stands at
        // 100, as the following checks require.
        Intent install = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("cn.mellator.hicar.FileProvider", install.getData().getAuthority());
        // The file name joins the package name and the offered version name, so for version 2.0 it
        // ends in _2.0.apk.
        File file = new File(app.getExternalCacheDir(), app.getPackageName() + "_2.0.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.progress)).getProgress());

        // The report may reach the server after the install intent, so it is polled on its own.
        // The result is "1", and appId is built from the offered version code.
        Map<String, String> result = await(() -> server.results().isEmpty() ? null : server.results().get(0));
        assertEquals("1", result.get("result"));
        assertEquals("app-" + (verCode + 1), result.get("appId"));
        assertEquals("HiCar-TW", result.get("strategyId"));
    }

    /** Version compare: the same version code is no upgrade. Also the check's params and headers. */
    @Test
    public void sameVersionShowsNoDialog() {
        // The offered code equals the app's code, so the check succeeds but reports no upgrade.
        server.offer(verCode, "1.0", "same", false, new byte[10]);
        BaseBean bean = check(false);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(bean.isUpgrade());
        assertFalse(UpgradeCheckHelper.hasUpgrade());

        Map<String, String> query = server.checks().get(0);
        // flag carries the app's current version code.
        assertEquals(String.valueOf(verCode), query.get("flag"));
        assertEquals("HiCar-TW", query.get("strategyId"));
        assertEquals(Build.MODEL, query.get("plat"));
        assertEquals(Build.VERSION.RELEASE, query.get("androidVersion"));
        assertNotNull(query.get("cid"));
        assertNotNull(query.get("language"));
        assertEquals("car", server.lastCheckHeaders().get("origin-flag"));
    }

    /** Query values with spaces or reserved characters reach the server as they are. */
    @Test
    public void checkQueryValuesAreEncoded() {
        // A model name containing a space tests the encoding of the plat parameter.
        ShadowBuild.setModel("TS10 Pro");
        server.offer(verCode, "1.0", "same", false, new byte[10]);
        BaseBean[] result = new BaseBean[1];
        UpgradeCheckHelper.check(false, new CommonChecker.Builder()
                .url(Constant.Api.HI_CAR_UPDATE)
                .strategyId("HiCar-TW")
                .addParam("note", "a&b=c")
                .build(), bean -> result[0] = bean);
        assertTrue(await(() -> result[0]).isSuccess());

        Map<String, String> query = server.checks().get(0);
        assertEquals("TS10 Pro", query.get("plat"));
        // Unencoded, the query would split at & and = into note=a and b=c, and note would read
        // only a.
        assertEquals("a&b=c", query.get("note"));
        // systemVersion is sent even though the test sets none; its fixed non-ASCII fallback text
        // also arrives intact.
        assertEquals("未知", query.get("systemVersion"));
    }

    @Test
    public void serverDownFailsQuietly() {
        int port = server.port();
        // With the server stopped and the HTTP proxy pointed at its old port, requests go to a
        // port where nothing listens.
        server.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        BaseBean bean = check(false);
        assertFalse(bean.isSuccess());
        assertNull(ShadowDialog.getLatestDialog());
        // A passive check (false) that fails shows neither a dialog nor a toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void forcedUpgradeCannotBeCancelled() {
        server.offer(verCode + 1, "2.0", "must", true, new byte[10]);
        check(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A forced offer makes the dialog non-cancelable and hides the close button with
        // INVISIBLE, so the button still keeps its layout space.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.imageView_close).getVisibility());
    }

    /** Checks as UpgradeUtil does, and waits for the result on the main thread. */
    private BaseBean check(boolean activeCheck) {
        // A one-element array lets the callback lambda hand its bean back; await polls it until it
        // is non-null.
        BaseBean[] result = new BaseBean[1];
        UpgradeCheckHelper.check(activeCheck, new CommonChecker.Builder()
                .url(Constant.Api.HI_CAR_UPDATE)
                .reportUrl(Constant.Api.HI_CAR_UPDATE_INFO)
                .strategyId("HiCar-TW")
                .build(), bean -> result[0] = bean);
        return await(() -> result[0]);
    }

    /**
     * Polls up to 300 times with 50 ms sleeps, about 15 s plus idle time, running queued
     * main-looper work before each read. It returns the first non-null value; a callback that
     * never delivers ends in fail.
     */
    private static <T> T await(Supplier<T> supplier) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = supplier.get();
            if (value != null) return value;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
        // Never reached, since fail throws; it only satisfies the method's return type.
        return null;
    }
}
