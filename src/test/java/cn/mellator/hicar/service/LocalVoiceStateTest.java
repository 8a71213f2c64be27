/*
 * Checks that HiCarService hides the local voice assistant when the connected phone reports a
 * call, and shows it again when the phone disconnects. The test reads two effects for each step:
 * the DO_HIDE or DO_SHOW broadcasts the app sent, and the YZS_HIDE value in system settings, 1
 * while hidden and 0 after disconnect.
 */
package cn.mellator.hicar.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import host.DmsdpDeviceService;
import host.Hosts;
import host.TestHosts;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: the local voice assistant is hidden during a phone call and shown again, as it was before
 * the connect, when the phone disconnects.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalVoiceStateTest {
    private HiCarService service;

    @After
    public void tearDown() throws Exception {
        TestHosts.stopHiCarService(service);
    }

    @Test
    public void callHidesVoiceAndDisconnectRestoresIt() {
        DmsdpDeviceService device = Hosts.installDmsdpDeviceService();
        service = TestHosts.startHiCarService();
        device.connectPhone("phone-1", "Mate", "AA:BB:CC:DD:EE:01");
        TestHosts.await(service::isConnectedDevice);

        // Call state 1 is sent as JSON on data type 504 from the phone to the car.
        device.phoneSendsData(504, "{\"callState\":1}".getBytes(StandardCharsets.UTF_8));
        TestHosts.await(() -> voiceActions().contains("com.unisound.intent.action.DO_HIDE"));
        assertEquals(1, voiceOption());

        device.disconnectPhone();
        TestHosts.await(() -> voiceActions().contains("com.unisound.intent.action.DO_SHOW"));
        assertEquals(0, voiceOption());
    }

    private static int voiceOption() {
        // The default of -1 keeps a setting that was never written apart from both 0 and 1.
        return Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), "YZS_HIDE", -1);
    }

    private static List<String> voiceActions() {
        List<String> actions = new ArrayList<>();
        // Scans every broadcast the app has sent since start, so earlier matches stay in the list
        // and contains() is enough.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Actions can be null, so those intents are skipped before the prefix test.
            if (intent.getAction() != null && intent.getAction().startsWith("com.unisound.intent.action.DO_")) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }
}
