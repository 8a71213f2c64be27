/*
 * Checks that wake intents given to HiCarActivity become key events and a hot word at the phone's
 * device service, and that a brand-icon request from the phone is answered with a PNG of the app
 * drawable. Each test runs with a local vendor server that takes HiCarActivity's upgrade check, a
 * device-service host and a started HiCarService; tearDown undoes these in reverse order. The
 * first test delivers three wake types through one activity: one by create and two by newIntent.
 * The second test connects a phone and waits for the first icon send before the phone asks for the
 * icon again.
 */
package cn.mellator.hicar.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import cn.mellator.hicar.R;
import cn.mellator.hicar.service.HiCarService;

import host.DmsdpDeviceService;
import host.Hosts;
import host.TestHosts;
import host.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

/**
 * HiCarActivity's wake intents (tw_awake_type) and the phone's brand icon request reach the phone
 * through HiCarService and the DMSDP device-service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AwakeTypeAndBrandIconTest {
    private VendorServer mServer;

    private DmsdpDeviceService mDevice;

    private HiCarService mService;

    @Before
    public void setUp() throws Exception {
        // the upgrade check of HiCarActivity goes to the vendor server stand-in
        mServer = VendorServer.start();
        // The proxy properties send the activity's plain HTTP traffic to the local server's port,
        // so the upgrade check lands there; tearDown clears both.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.port()));
        mDevice = Hosts.installDmsdpDeviceService();
        mService = TestHosts.startHiCarService();
    }

    @After
    public void tearDown() throws Exception {
        // Waits until the server has logged at least one upgrade check before stopping anything,
        // so the check always arrives while the server is still up.
        TestHosts.await(() -> !mServer.checks().isEmpty());
        TestHosts.stopHiCarService(mService);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mServer.stop();
    }

    /**
     * The only extra is the wake type, keyed by HiCarActivity.TW_AWAKE_TYPE; the component is set
     * so the intent suits both buildActivity and newIntent.
     */
    private static Intent awake(int type) {
        return new Intent(RuntimeEnvironment.getApplication(), HiCarActivity.class)
                .putExtra(HiCarActivity.TW_AWAKE_TYPE, type);
    }

    @Test
    public void awakeTypesSendTrackKeysAndVoiceWake() {
        // create() hands the first intent to onCreate; the next two go through onNewIntent, so
        // both wake paths are covered.
        ActivityController<HiCarActivity> activity = Robolectric.buildActivity(HiCarActivity.class,
                awake(HiCarActivity.TW_STARTHICAR_AND_PREVIOUSTRACK)).create();
        activity.newIntent(awake(HiCarActivity.TW_STARTHICAR_AND_NEXTTRACK));
        activity.newIntent(awake(HiCarActivity.TW_STARTHICAR_AND_HICARVOICE));
        // Three intents give two key events: the two track wakes each send one, and the voice wake
        // sends a hot word.
        assertEquals(2, mDevice.keyEvents().size());
        // Each key event is recorded as a pair of ints, and both entries here carry 0 as their
        // second value.
        assertArrayEquals(new int[] {88, 0}, mDevice.keyEvents().get(0));
        assertArrayEquals(new int[] {87, 0}, mDevice.keyEvents().get(1));
        assertTrue(mDevice.hotWords().get(0).contains("\"wakeType\": \"voice\""));
    }

    @Test
    public void brandIconRequestSendsTheIcon() {
        // setup() takes the activity through create, start and resume before any phone is present.
        Robolectric.buildActivity(HiCarActivity.class).setup();
        mDevice.connectPhone("phone-1", "Mate", "AA:BB:CC:DD:EE:01");
        // the screen sends the icon once the phone is connected
        TestHosts.await(() -> mDevice.dataSent(502).size() == 1);
        // The request goes in on the same data type, 502, that the screen uses to send the icon.
        mDevice.phoneSendsData(502, "{\"brandIconData\":\"request\"}".getBytes(StandardCharsets.UTF_8));
        // A second send on type 502 is the answer to the request; index 1 is that answer.
        TestHosts.await(() -> mDevice.dataSent(502).size() == 2);
        byte[] png = mDevice.dataSent(502).get(1);
        Bitmap sent = BitmapFactory.decodeByteArray(png, 0, png.length);
        Bitmap icon = ((BitmapDrawable) RuntimeEnvironment.getApplication().getDrawable(R.drawable.variety_192))
                .getBitmap();
        // Only the width and height of the decoded PNG are compared with the drawable's bitmap,
        // not its pixels.
        assertEquals(icon.getWidth(), sent.getWidth());
        assertEquals(icon.getHeight(), sent.getHeight());
    }
}
