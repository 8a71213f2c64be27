/*
 * Drives HiCarService end to end against a DMSDP device service installed by Hosts, which acts as
 * the head unit's device service and can be told to connect a phone, send phone data or ask for
 * audio attributes. Each test starts the service through TestHosts and acts on the service or the
 * device. It then waits with TestHosts.await for the asynchronous result: a broadcast seen by
 * Robolectric, a field on the service, or what the device recorded. setUp installs a fresh device
 * before each test, and tearDown stops the service only when a test started one.
 */
package cn.mellator.hicar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.SystemProperties;
import android.view.Surface;

import cn.mellator.hicar.activity.HiCarActivity;
import cn.mellator.hicar.utils.PreferencesUtils;

import com.huawei.dmsdpsdk.DeviceInfo;

import host.DmsdpDeviceService;
import host.Hosts;
import host.TestHosts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The projection jobs through HiCarService, with the DMSDP device-service stand-in as the head
 * unit's device service and a phone it is told to connect.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectionJobsTest {
    /**
     * Installed fresh in setUp. Its recorders (listener counts, key events, service requests, data
     * sent, last DeviceInfo) are what the assertions read.
     */
    private DmsdpDeviceService device;

    /**
     * Stays null until a test starts the service, so tearDown skips stopping it in a test that
     * never did.
     */
    private HiCarService service;

    @Before
    public void setUp() {
        device = Hosts.installDmsdpDeviceService();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        if (service != null) {
            TestHosts.stopHiCarService(service);
        }
    }

    /**
     * A phone connects (101) and starts its display service (204), which brings the screen
     * forward.
     */
    private void connectPhone() {
        device.connectPhone("phone-1", "Mate", "AA:BB:CC:DD:EE:01");
        // The activity start happens after the connect arrives, so the test first polls with
        // peekNextStartedActivity, which leaves the intent queued, and only then consumes it with
        // getNextStartedActivity.
        TestHosts.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(HiCarActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The last broadcast of the action, or null.
     */
    private static Intent lastBroadcast(String action) {
        // The broadcasts are copied into a new list before scanning. The loop overwrites last on
        // every match, so the latest one wins: a CONNECTED then a DISCONNECT status yields the
        // DISCONNECT intent.
        List<Intent> intents = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        Intent last = null;
        for (Intent intent : intents) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private List<Integer> keyCodes() {
        List<Integer> codes = new ArrayList<>();
        // Each recorded key event is an int pair of key code and action; only the code at index 0
        // is kept.
        for (int[] key : device.keyEvents()) {
            codes.add(key[0]);
        }
        return codes;
    }

    @Test
    public void serviceInitialisesTheSdkWithItsListeners() {
        service = TestHosts.startHiCarService();
        // Starting the service registers exactly one device listener and one car audio listener,
        // and sends the device a DeviceInfo.
        assertEquals(1, device.listenerCount());
        assertEquals(1, device.carAudioListenerCount());
        assertNotNull(device.lastDeviceInfo());
    }

    @Test
    public void advertisingKeysReachTheDevice() {
        ShadowBuild.setModel("ums512_1h10_Natv");
        service = TestHosts.startHiCarService();
        service.handleStartAdv();
        service.handleStopAdv();
        // Starting advertising sends key code 2000 and stopping sends 2001, recorded in call
        // order.
        assertEquals(Arrays.asList(2000, 2001), keyCodes());
    }

    @Test
    public void phoneConnectsProjectsPausesAndDisconnects() {
        service = TestHosts.startHiCarService();
        connectPhone();
        assertTrue(service.isConnectedDevice());
        String phoneId = HiCarService.getConnectedPhoneId();
        // The connected phone's id is persisted under LastConnectPhoneId, which is what the
        // default of "" would otherwise show.
        assertEquals(phoneId, PreferencesUtils.getString(service, "LastConnectPhoneId", ""));
        TestHosts.await(() -> lastBroadcast("cn.mellator.hicar.action.connect.status") != null);
        assertEquals("CONNECTED", lastBroadcast("cn.mellator.hicar.action.connect.status").getStringExtra("status"));

        service.startProjection();
        // Starting and pausing projection are answered asynchronously, so each step waits for
        // deviceServiceState to reach the value the device reports before the next call.
        TestHosts.await(() -> service.deviceServiceState == 207);
        service.pauseProjection();
        TestHosts.await(() -> service.deviceServiceState == 202);
        // The device saw exactly two service requests, 204 then 202, in that order.
        assertEquals(Arrays.asList(204, 202), device.serviceRequests());

        // disconnectDevice returns 0 right away for the connected id, while the disconnect itself
        // and the DISCONNECT status broadcast come later and are awaited.
        assertEquals(0, service.disconnectDevice(phoneId));
        TestHosts.await(() -> !service.isConnectedDevice());
        TestHosts.await(() -> "DISCONNECT".equals(
                lastBroadcast("cn.mellator.hicar.action.connect.status").getStringExtra("status")));
    }

    @Test
    public void surfaceAndSizeReachTheDevice() {
        service = TestHosts.startHiCarService();
        // A surface over a SurfaceTexture gives updateCarConfig a real Surface, and assertSame
        // checks that the very same instance reaches the device.
        Surface surface = new Surface(new SurfaceTexture(0));
        assertTrue(service.updateCarConfig(surface, 1280, 720));
        DeviceInfo carConfig = device.lastDeviceInfo();
        assertSame(surface, carConfig.getSurface());
        // In the DeviceInfo the device last received, the width lands under property 1005 and the
        // height under 1006.
        assertEquals(1280, carConfig.getProperties().get(1005));
        assertEquals(720, carConfig.getProperties().get(1006));
    }

    @Test
    public void phoneDataAndNavigationFocus() {
        service = TestHosts.startHiCarService();
        connectPhone();
        // Phone data of type 504 carrying callState 1 sets isCalling, sets the
        // persist.hicar.call.state property to "1" and sends a call status broadcast with status
        // 1.
        device.phoneSendsData(504, "{\"callState\":1}".getBytes(StandardCharsets.UTF_8));
        TestHosts.await(() -> lastBroadcast("cn.mellator.hicar.action.call.status") != null);
        assertTrue(service.isCalling);
        assertEquals("1", SystemProperties.get("persist.hicar.call.state"));
        assertEquals(1, lastBroadcast("cn.mellator.hicar.action.call.status").getIntExtra("status", -1));

        // An AutoNavi standard broadcast with the status key type and EXTRA_STATE 3 makes the
        // service send {"navFocus":"NATIVE"} to the phone as data of type 503, exactly once.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(HiCarService.AUTONAVI_STANDARD_BROADCAST)
                .putExtra("KEY_TYPE", HiCarService.GD_STATUS_KEYTYPE).putExtra("EXTRA_STATE", 3));
        TestHosts.await(() -> device.dataSent(503).size() == 1);
        assertEquals("{\"navFocus\":\"NATIVE\"}", new String(device.dataSent(503).get(0), StandardCharsets.UTF_8));

        // Phone data of type 518, even with an empty JSON body, ends the connection.
        device.phoneSendsData(518, "{}".getBytes(StandardCharsets.UTF_8));
        TestHosts.await(() -> !service.isConnectedDevice());
    }

    @Test
    public void phoneAudioGetsTheCarsAttributes() {
        service = TestHosts.startHiCarService();
        // For stream type 3 with focus gain, the service's car audio listener answers with
        // attributes whose usage is alarm.
        assertEquals(AudioAttributes.USAGE_ALARM, device.phonePlaysAudio(new int[] {3},
                AudioManager.AUDIOFOCUS_GAIN).getAudioAttributes().getUsage());
        // voice streams get attributes only during a call
        assertNull(device.phonePlaysAudio(new int[] {11}, AudioManager.AUDIOFOCUS_GAIN));
    }
}
