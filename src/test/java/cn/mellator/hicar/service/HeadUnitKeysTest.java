package cn.mellator.hicar.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.tw.john.TWUtil;
import android.view.KeyEvent;

import host.DmsdpDeviceService;
import host.Hosts;
import host.TestHosts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: a head-unit key from the MCU (TWUtil) reaches the phone through HiCarService.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadUnitKeysTest {
    private HiCarService service;

    @After
    public void tearDown() throws Exception {
        TestHosts.stopHiCarService(service);
    }

    @Test
    public void voiceButtonAndRefuseCallKeyReachThePhone() {
        DmsdpDeviceService device = Hosts.installAll();
        service = TestHosts.startHiCarService();
        device.connectPhone("phone-1", "Mate", "AA:BB:CC:DD:EE:01");
        TestHosts.await(service::isConnectedDevice);

        // message 0x201, key 0x5a with arg1 2: the HiCar voice button, a button-press hot word
        TWUtil.deliver(0x201, 2, 0x5a);
        TestHosts.await(() -> !device.hotWords().isEmpty());
        assertTrue(device.hotWords().get(0).contains("\"wakeType\": \"buttonPress\""));
        int sent = device.keyEvents().size();

        // then key 0x19: the refuse-call button still reaches the phone
        TWUtil.deliver(0x201, 1, 0x19);
        TestHosts.await(() -> device.keyEvents().size() == sent + 2);
        assertArrayEquals(new int[] {KeyEvent.KEYCODE_ENDCALL, 0}, device.keyEvents().get(sent));
        assertArrayEquals(new int[] {KeyEvent.KEYCODE_ENDCALL, 1}, device.keyEvents().get(sent + 1));
    }
}
