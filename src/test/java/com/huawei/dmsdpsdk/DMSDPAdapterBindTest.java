/*
 * Checks how DMSDPAdapter binds to the device service. A refused or unbindable bind answers the
 * caller with null. Callers that arrive while a bind is pending all get the same adapter once the
 * main looper runs. releaseInstance unbinds the one connection, even after the service died and
 * came back. mGot collects every callback answer in order, and tearDown releases the instance so
 * each test starts unbound.
 */
package com.huawei.dmsdpsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import host.DmsdpDeviceService;
import host.Hosts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Every caller of createInstance or getDMSDPAdapter gets an answer, and release unbinds the one
 * binding made.
 */
@RunWith(RobolectricTestRunner.class)
public class DMSDPAdapterBindTest {
    private final List<DMSDPAdapter> mGot = new ArrayList<>();

    private Application mContext;

    private ShadowApplication mShadow;

    private IBinder mBinder;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mShadow = shadowOf(mContext);
        // The device service's own binder, passed back later to act as the system reconnecting the
        // binding.
        mBinder = Hosts.installDmsdpDeviceService().onBind(new Intent());
    }

    @After
    public void tearDown() {
        DMSDPAdapter.releaseInstance();
    }

    @Test
    public void refusedBindAnswersNullAndNextCreateBindsAgain() {
        mShadow.setThrowInBindService(new SecurityException("not allowed"));
        DMSDPAdapter.createInstance(mContext, mGot::add);
        // The SecurityException from bindService becomes a null answer at once, with no looper
        // idle needed.
        assertEquals(Collections.singletonList(null), mGot);

        mShadow.setThrowInBindService(null);
        DMSDPAdapter.createInstance(mContext, mGot::add);
        // The connection is delivered on the main looper, so the answer arrives only after idling
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(mGot.get(1));

        DMSDPAdapter.releaseInstance();
        // After release, a new getDMSDPAdapter call finds the component unbindable and answers
        // null as the third entry.
        mShadow.declareComponentUnbindable(DmsdpDeviceService.COMPONENT);
        DMSDPAdapter.getDMSDPAdapter(mContext, mGot::add);
        assertEquals(3, mGot.size());
        assertNull(mGot.get(2));
    }

    @Test
    public void callersDuringPendingBindShareOneBindingThatReleaseUnbinds() {
        DMSDPAdapter.createInstance(mContext, mGot::add);
        DMSDPAdapter.createInstance(mContext, mGot::add);
        DMSDPAdapter.getDMSDPAdapter(mContext, mGot::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, mGot.size());
        assertNotNull(mGot.get(0));
        // All three calls, made before the connection arrived, share one adapter instance.
        assertTrue(mGot.get(1) == mGot.get(0) && mGot.get(2) == mGot.get(0));

        DMSDPAdapter.releaseInstance();
        // No connection is left bound after release.
        assertTrue(mShadow.getBoundServiceConnections().isEmpty());
    }

    @Test
    public void afterServiceDiedCreateGetsAdapterOnReconnectAndReleaseUnbinds() {
        DMSDPAdapter.createInstance(mContext, mGot::add);
        shadowOf(Looper.getMainLooper()).idle();
        ServiceConnection connection = mShadow.getBoundServiceConnections().get(0);

        // the service's process dies; the system brings it back on the same binding
        connection.onServiceDisconnected(DmsdpDeviceService.COMPONENT);
        // A create made while the service is disconnected is held and answered when
        // onServiceConnected fires on the same connection.
        DMSDPAdapter.createInstance(mContext, mGot::add);
        connection.onServiceConnected(DmsdpDeviceService.COMPONENT, mBinder);
        assertEquals(2, mGot.size());
        assertNotNull(mGot.get(1));

        connection.onServiceDisconnected(DmsdpDeviceService.COMPONENT);
        DMSDPAdapter.releaseInstance();
        // Release after a second disconnect still unbinds exactly that one connection.
        assertEquals(Collections.singletonList(connection), mShadow.getUnboundServiceConnections());
    }
}
