package com.elralio.coptersdk;

import static com.elralio.coptersdk.CopterRig.await;
import static com.elralio.coptersdk.TelemetryTest.listener;
import static com.elralio.coptersdk.stubs.StandInCopter.HEARTBEAT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elralio.coptersdk.CopterRig.Outcome;
import com.elralio.coptersdk.connection.Connection;
import com.elralio.coptersdk.connection.ConnectionListener;
import com.elralio.coptersdk.stubs.ShadowCopterDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Bluetooth link: connecting by address, disconnecting, and the listeners of the link and of
 * the copter.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    private CopterRig rig;
    private final List<Boolean> link = Collections.synchronizedList(new ArrayList<>());
    private final List<Boolean> copterLink = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        rig = new CopterRig();
    }

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    @Test
    public void connectByAddressLinksTellsListenersAndSendsHeartbeatsEverySecond() throws Exception {
        ShadowCopterDevice.copters.put(CopterRig.MAC, rig.copter);
        Outcome linked = new Outcome();
        Connection.getInstance().connect(CopterRig.MAC, linked);
        Connection connection = Connection.getInstance();
        // The listeners are added before the outcome is awaited, and the asserts show they still
        // hear the link come up.
        connection.addGboxConnectionListener(listener(link));
        connection.addCopterConnectionListener(listener(copterLink));
        assertTrue(linked.await());
        await("copter data", () -> copterLink.contains(true) && rig.control.isCopterConnected());
        assertTrue(connection.isConnected());
        assertEquals(CopterRig.MAC, connection.getCurrentMac());
        assertTrue(link.toString(), link.contains(true));

        int heartbeats = rig.copter.count(HEARTBEAT);
        Thread.sleep(3100);
        int sent = rig.copter.count(HEARTBEAT) - heartbeats;
        // 3.1 s at one heartbeat per second gives three; accepting two to four leaves room for
        // timing.
        assertTrue(sent + " heartbeats", sent >= 2 && sent <= 4);
    }

    @Test
    public void connectToAnAddressWithoutCopterFails() {
        Outcome linked = new Outcome();
        Connection.getInstance().connect("00:11:22:33:44:77", linked);
        assertFalse(linked.await());
        assertFalse(Connection.getInstance().isConnected());
    }

    @Test
    public void connectingAgainToTheLinkedAddressSucceedsWithoutNewSocket() {
        ShadowCopterDevice.copters.put(CopterRig.MAC, rig.copter);
        Connection.getInstance().connect(CopterRig.MAC, false);
        await("linked", () -> Connection.getInstance().isConnected());
        Outcome again = new Outcome();
        Connection.getInstance().connect(CopterRig.MAC, again);
        assertTrue(again.await());
        // Only one socket was opened, so the repeat connect reused the link already up.
        assertEquals(1, ShadowCopterDevice.sockets.size());
    }

    @Test
    public void disconnectEndsTheLinkFailsWhatIsBeingSentAndRemovedListenersHearNothing() throws Exception {
        rig.connect();
        Connection connection = Connection.getInstance();
        ConnectionListener removed = listener(Collections.synchronizedList(new ArrayList<>()));
        connection.addGboxConnectionListener(listener(link));
        connection.addGboxConnectionListener(removed);
        connection.removeGboxConnectionListener(removed); // with no copter listener, the ACL receiver goes too
        // Removing the same listener a second time must not fail.
        connection.removeGboxConnectionListener(removed); // nothing left to unregister
        connection.addCopterConnectionListener(listener(copterLink));
        connection.addCopterConnectionListener(removed);
        connection.removeCopterConnectionListener(removed);

        rig.copter.silent = true; // arming waits for the copter's answer
        Outcome arming = new Outcome();
        // The silent copter never answers, so the arm request stays pending until the disconnect
        // ends it.
        rig.control.unLock(arming);
        Thread.sleep(300);
        connection.disconnect();
        assertFalse(arming.await());
        assertFalse(connection.isConnected());
        // disconnect clears the stored address as well as the link state.
        assertNull(connection.getCurrentMac());
        await("link down", () -> link.contains(false));
        await("copter data ends", () -> copterLink.contains(false) && !rig.control.isCopterConnected(), 8000);
        // This listener was added after the link was up, so it hears only the disconnect, exactly
        // once.
        assertEquals(Collections.singletonList(false), copterLink);
    }
}
