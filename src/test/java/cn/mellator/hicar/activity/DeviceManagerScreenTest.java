/*
 * Drives DeviceManagerActivity against a HiCarService that trusts two phones, where phone B is
 * connected and phone A is paired but offline. The list rows are read as "name|state|action"
 * strings after forcing the ListView to build its children. Clicks on a row's views and on the
 * header views are checked against the service's connection state and its trust list, and against
 * the reconnect system property. Every wait uses settle so the screen's delayed messages run while
 * the condition is polled.
 */
package cn.mellator.hicar.activity;

import static cn.mellator.hicar.activity.HiCarScreensTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemProperties;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.mellator.hicar.R;
import cn.mellator.hicar.service.HiCarService;

import com.huawei.hicarsdk.TrustPhoneInfo;

import host.Hosts;
import host.Phone;
import host.TestHosts;
import host.VendorServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * The device manager screen with two paired phones, the second one connected: the list, a row's
 * connect/disconnect, deleting in manage mode, cancel, back and the auto-connect setting.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerScreenTest {
    private HiCarService mService;

    private String mIdA;

    @Before
    public void setUp() throws Exception {
        // The model must be set before the hosts and the service start, so both see the TS10
        // model.
        ShadowBuild.setModel(HiCarScreensTest.TS10);
        Hosts.installAll();
        mService = TestHosts.startHiCarService();
        Phone phoneA = new Phone("phone-a", "Phone A", "AA:BB:CC:DD:EE:0A");
        // Phone A is paired first and then disconnected, and the test waits for that disconnect
        // before pairing B, so that only B is connected at the end while both stay trusted.
        TestHosts.pair(mService, phoneA);
        // The id is read while A is still connected, because once it disconnects
        // getConnectedPhoneId no longer refers to it.
        mIdA = HiCarService.getConnectedPhoneId();
        phoneA.disconnect();
        TestHosts.await(() -> !mService.isConnectedDevice());
        TestHosts.pair(mService, new Phone("phone-b", "Phone B", "AA:BB:CC:DD:EE:0B"));
    }

    @After
    public void tearDown() throws Exception {
        TestHosts.stopHiCarService(mService);
    }

    /**
     * Opens the screen with no intent extras; setup() runs it through resume.
     */
    private static DeviceManagerActivity open() {
        return Robolectric.buildActivity(DeviceManagerActivity.class).setup().get();
    }

    /**
     * Each row's name, state and action.
     */
    private static List<String> rows(DeviceManagerActivity activity) {
        ListView list = activity.findViewById(R.id.rv_devicelist);
        // Under Robolectric a ListView creates no child views until populateItems is called, so
        // getChildAt would find nothing without it.
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // For example the connected phone B gives "Phone B|已连接|断开".
            rows.add(text(row, R.id.tv_bluetooth_name) + "|" + text(row, R.id.tv_link_status) + "|"
                    + text(row, R.id.tv_go_connect));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Rows are built again before each click, so the index refers to the list as it is shown right
     * now.
     */
    private static void click(DeviceManagerActivity activity, int row, int id) {
        ListView list = activity.findViewById(R.id.rv_devicelist);
        shadowOf(list).populateItems();
        list.getChildAt(row).findViewById(id).performClick();
    }

    /**
     * Gives the trusted phones' ids in the order the service returns them.
     */
    private List<String> trusted() {
        List<String> ids = new ArrayList<>();
        for (TrustPhoneInfo phone : mService.getTrustDeviceList()) {
            ids.add(phone.getPhoneId());
        }
        return ids;
    }

    @Test
    public void listsConnectedPhoneFirstAndRowsDisconnectAndConnect() throws Exception {
        // A server is started here only, because this test is the only one in the class that opens
        // HiCarActivity, which sends an upgrade check.
        VendorServer server = VendorServer.start();
        HiCarActivity hiCar = Robolectric.buildActivity(HiCarActivity.class).setup().get();
        // button5 on the main screen opens the device manager; the started intent is captured and
        // reused below so the screen is built from that exact intent.
        hiCar.findViewById(R.id.button5).performClick();
        Intent intent = shadowOf(hiCar).getNextStartedActivity();
        assertEquals(DeviceManagerActivity.class.getName(), intent.getComponent().getClassName());
        // The upgrade check must reach the server before it is stopped.
        TestHosts.await(() -> !server.checks().isEmpty());
        server.stop();

        DeviceManagerActivity activity = Robolectric.buildActivity(DeviceManagerActivity.class, intent).setup().get();
        settle(() -> rows(activity).size() == 2);
        // The connected phone is listed first even though it was paired second.
        assertEquals("Phone B|已连接|断开", rows(activity).get(0));
        assertEquals("Phone A|未连接|连接", rows(activity).get(1));

        // The action of row 0 disconnects B; the action of row 1, now that nothing is connected,
        // connects A again.
        click(activity, 0, R.id.tv_go_connect);
        settle(() -> !mService.isConnectedDevice());
        click(activity, 1, R.id.tv_go_connect);
        settle(() -> mIdA.equals(HiCarService.getConnectedPhoneId()));
    }

    @Test
    public void manageModeDeletesMarkedPhoneAndDisconnectsItBackCloses() {
        DeviceManagerActivity activity = open();
        settle(() -> rows(activity).size() == 2);
        activity.findViewById(R.id.tv_manage).performClick();
        // In manage mode a tap on row 0's delete icon takes B off the list at once, but it stays
        // trusted and connected until manage is tapped again.
        click(activity, 0, R.id.iv_delete);
        assertEquals(1, rows(activity).size());
        // The second tap on manage commits the deletion: B is disconnected and only A's id is left
        // in the trust list.
        activity.findViewById(R.id.tv_manage).performClick();
        settle(() -> !mService.isConnectedDevice());
        assertEquals(List.of(mIdA), trusted());
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autoConnectToggleWritesTheReconnectSetting() {
        DeviceManagerActivity activity = open();
        activity.findViewById(R.id.tb_auto_connect).performClick();
        // Each get is called with the default opposite to the expected value, so a property that
        // was never written fails the check.
        assertTrue(SystemProperties.getBoolean("persist.hicar.reconnect", false));
        activity.findViewById(R.id.tb_auto_connect).performClick();
        assertFalse(SystemProperties.getBoolean("persist.hicar.reconnect", true));
    }

    @Test
    public void cancelLeavesManageModeAndRestoresTheList() {
        DeviceManagerActivity activity = open();
        settle(() -> rows(activity).size() == 2);
        activity.findViewById(R.id.tv_manage).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_cancel).getVisibility());
        // Row 1 (phone A) is marked for deletion; cancel then drops the mark, so the list, the
        // trust list and B's connection all stay as they were.
        click(activity, 1, R.id.iv_delete);
        activity.findViewById(R.id.tv_cancel).performClick();
        assertEquals(2, rows(activity).size());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_cancel).getVisibility());
        // Leaving manage mode puts back the manage label and hides cancel.
        assertEquals("管理", ((TextView) activity.findViewById(R.id.tv_manage)).getText().toString());
        assertEquals(2, trusted().size());
        assertTrue(mService.isConnectedDevice());
    }
}
