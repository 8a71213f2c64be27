/*
 * Pins down small utility rules that statistics upload and settings rely on. These are the
 * statistics line format parsed by StatisticsUtil.mapStringToMap, the skipping of bad lines on
 * upload, md5 padding and literal separators in StringUtil, and DFLog.xml output. They also cover
 * the Util.compress round trip through HttpManager to a VendorServer, and PreferencesUtils
 * defaults and delete. Tests that need the server start their own and stop it in finally, so a
 * timed-out wait does not leave it running.
 */
package cn.mellator.hicar.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.mellator.hicar.Constant;
import cn.mellator.hicar.net.HttpManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import host.TestHosts;
import host.VendorServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Rules the statistics and settings rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void statisticsLineParsesBackToTheRecordedEntry() {
        Map<String, String> entry = new HashMap<>();
        entry.put("longitude", "113.2");
        entry.put("latitude", "23.1");
        entry.put("time", "2024-05-01 08:30:00");
        // Map.toString gives the {key=value, key=value} form written to the statistics file, so
        // parsing that text must return an equal map.
        assertEquals(entry, StatisticsUtil.mapStringToMap(entry.toString()));
        // a line that is not key=value gives null
        assertNull(StatisticsUtil.mapStringToMap("{broken}"));
    }

    @Test
    public void malformedStatisticsLineIsSkippedOnUpload() throws Exception {
        // One full entry and one line holding only an empty time are written; the upload must send
        // the first and skip the second.
        Util.writeDataToFile(Constant.APP_ACTIVE_STATISTICS_OUT_PUT_NAME,
                "{longitude=0, latitude=0, time=2024-05-01 08:30:00}\n{time=}\n", false);
        VendorServer server = VendorServer.start();
        try {
            // The upload runs asynchronously, so the test waits until one entry has reached the
            // server.
            StatisticsUtil.reportLocalAppActive();
            TestHosts.await(() -> server.statistics().size() == 1);
        } finally {
            server.stop();
        }
        assertEquals("2024-05-01 08:30:00", server.statistics().get(0).getString("time"));
    }

    @Test
    public void md5IsPaddedAndSignIsLiteral() {
        // md5("168") starts with two zero digits
        assertEquals("006f52e9102a8d3be2fe5614f42ba989", StringUtil.md5("168"));
        // The sign is matched as literal text, so "." and "|" split normally and the text after
        // the last sign comes back: "c" and "b".
        assertEquals("c", StringUtil.getLastStringBySign("a.b.c", "."));
        assertEquals("b", StringUtil.getLastStringBySign("a|b", "|"));
    }

    @Test
    public void xmlLogCarriesTheXml() {
        DFLog.xml("<a><b>1</b></a>");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("<b>1</b>")));
    }

    @Test
    public void compressedListRoundTripsThroughTheServer() throws Exception {
        // long enough for Base64 line breaks, with non-ASCII text
        JSONArray list = new JSONArray();
        for (int i = 0; i < 20; i++) {
            list.put(new JSONObject().put("time", "2024-05-01 08:30:" + (10 + i)).put("place", "广州" + i));
        }
        // The check confirms that the compressed text really contains a line break, so the round
        // trip below covers one.
        assertTrue(Util.compress(list.toString()).contains("\n"));
        VendorServer server = VendorServer.start();
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        try {
            HttpManager.getInstance(RuntimeEnvironment.getApplication()).doJson(Constant.Api.HI_CAR_STATISTICS,
                    Collections.singletonMap("list", Util.compress(list.toString())), new HttpManager.HttpCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            answer.set(jsonObject);
                        }

                        @Override
                        public void onFail(Exception e) {
                        }
                    });
            // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time
            // so that a callback posted there can run.
            for (int i = 0; i < 500 && answer.get() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.stop();
        }
        // The server answers code "0" and has decoded the entries back to JSON text equal to what
        // was sent.
        assertEquals("0", answer.get().getString("code"));
        assertEquals(list.toString(), new JSONArray(server.statistics()).toString());
    }

    @Test
    public void preferencesFallBackToDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        // A key that was never set returns the given default.
        assertEquals(0, PreferencesUtils.getInt(context, PreferencesUtils.YZS_HIDE, 0));
        // no phone id, or a phone never set: auto-connect counts as on
        assertTrue(PreferencesUtils.getBooleanNotEmpty(context, "", true));
        assertTrue(PreferencesUtils.getBooleanNotEmpty(context, "phone-1", true));
        PreferencesUtils.putString(context, "LastConnectPhoneId", "phone-1");
        PreferencesUtils.putInt(context, PreferencesUtils.YZS_HIDE, 1);
        // delete clears every stored value, so both earlier puts read back as their defaults.
        PreferencesUtils.delete(context);
        assertEquals("", PreferencesUtils.getString(context, "LastConnectPhoneId", ""));
        assertEquals(0, PreferencesUtils.getInt(context, PreferencesUtils.YZS_HIDE, 0));
    }
}
