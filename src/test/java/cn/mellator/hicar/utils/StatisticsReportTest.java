/*
 * Covers the offline statistics path. setUp starts a VendorServer, installs the device service and
 * starts HiCarService with no network, then connects a phone and waits until the statistics file
 * appears in the app's files directory. Each test then brings the network up with a connectivity
 * broadcast. On success the entry reaches the server and the file is removed; when the server
 * fails, an error log containing ServerError appears and the file stays. tearDown stops the
 * service before the server.
 */
package cn.mellator.hicar.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import cn.mellator.hicar.App;
import cn.mellator.hicar.Constant;
import cn.mellator.hicar.service.HiCarService;

import java.io.File;

import host.DmsdpDeviceService;
import host.Hosts;
import host.TestHosts;
import host.VendorServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Job: a phone connect made offline is kept in the statistics file and reported to the vendor
 * server when the network comes up (App's network listener).
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsReportTest {
    private VendorServer server;
    private HiCarService service;
    private File file;

    @Before
    public void setUp() throws Exception {
        server = VendorServer.start();
        DmsdpDeviceService device = Hosts.installDmsdpDeviceService();
        // the network is off
        service = TestHosts.startHiCarService();
        // The file holding connect entries not yet reported; its appearing is the signal that the
        // offline connect was recorded.
        file = new File(App.getApp().getFilesDir(), Constant.APP_ACTIVE_STATISTICS_OUT_PUT_NAME);
        device.connectPhone("phone-1", "Mate", "AA:BB:CC:DD:EE:01");
        TestHosts.await(file::exists);
    }

    @After
    public void tearDown() throws Exception {
        TestHosts.stopHiCarService(service);
        server.stop();
    }

    @Test
    public void offlineConnectIsReportedWhenNetworkComesUp() throws Exception {
        networkUp();
        TestHosts.await(() -> !file.exists());
        assertEquals(1, server.statistics().size());
        JSONObject entry = server.statistics().get(0);
        // With no location known, longitude and latitude are both "0", and time has the yyyy-MM-dd
        // HH:mm:ss form checked below.
        assertEquals("0", entry.getString("longitude"));
        assertEquals("0", entry.getString("latitude"));
        assertTrue(entry.getString("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void failingServerKeepsTheFile() {
        server.failStatistics(true);
        networkUp();
        // Waits for the error log rather than for a file change, because on failure the file is
        // expected to stay.
        TestHosts.await(() -> ShadowLog.getLogs().stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.contains("ServerError")));
        assertTrue(file.exists());
        assertTrue(server.statistics().isEmpty());
    }

    private static void networkUp() {
        App app = App.getApp();
        // Marks a connected Wi-Fi network as active in the shadow ConnectivityManager before
        // sending CONNECTIVITY_ACTION, so App's network listener, woken by the broadcast, finds a
        // connected network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
