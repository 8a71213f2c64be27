package cn.mellator.hicar.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import cn.mellator.hicar.R;
import cn.mellator.hicar.adapter.HiCarDemoCarAdapter;
import cn.mellator.hicar.service.HiCarService;

import host.Hosts;
import host.TestHosts;
import host.VendorServer;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * Job: on a TS7 the USB hint's button switches the USB host, at most once in 4 s.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbHostSwitchTest {
    private VendorServer server;
    private HiCarService service;

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setModel("sp7731e_1h10_native");
        // HiCarActivity's upgrade check goes to the vendor server stand-in
        server = VendorServer.start();
        Hosts.installDmsdpDeviceService();
        service = TestHosts.startHiCarService();
    }

    @After
    public void tearDown() throws Exception {
        TestHosts.await(() -> !server.checks().isEmpty());
        TestHosts.stopHiCarService(service);
        server.stop();
        // the car adapter singleton took the TS7 module id: the next test makes its own
        Field carAdapter = HiCarDemoCarAdapter.class.getDeclaredField("mHiCarDemoCarAdapter");
        carAdapter.setAccessible(true);
        carAdapter.set(null, null);
    }

    @Test
    public void buttonSwitchesHostOnceWithinFourSeconds() {
        HiCarActivity activity = Robolectric.buildActivity(HiCarActivity.class).setup().get();
        Button button = activity.findViewById(R.id.btn_usb_change);
        // the activity polls its service binding every 200 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, button.getVisibility());
        // the host node is absent on this machine: its value reads -1 and the write fails silently
        assertEquals(R.drawable.usb2, icon(button));
        button.performClick();
        assertEquals(R.drawable.usb1, icon(button));
        button.performClick();
        assertEquals(R.drawable.usb1, icon(button));
    }

    private static int icon(Button button) {
        return shadowOf(button.getCompoundDrawables()[0]).getCreatedFromResId();
    }
}
