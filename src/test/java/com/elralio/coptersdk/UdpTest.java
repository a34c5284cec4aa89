package com.elralio.coptersdk;

import static com.elralio.coptersdk.CopterRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elralio.coptersdk.CopterRig.Outcome;
import com.elralio.coptersdk.connection.Connection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;

/**
 * UDP to a given address: the stand-in copter runs in a network namespace that this test makes
 * and removes, at 10.231.0.2, with this machine's side at 10.231.0.1; both bind port 5250.
 */
@RunWith(RobolectricTestRunner.class)
public class UdpTest {

    private static final String NAMESPACE = "coptersdk-test";
    private static final String COPTER = "10.231.0.2";
    /**
     * One copter process is shared by every test in the class.
     */
    private static Process copter;

    /**
     * The command is split on spaces, so no argument may contain one; a nonzero exit fails with
     * the command as the message.
     */
    private static void run(String command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command.split(" ")).inheritIO().start();
        assertEquals(command, 0, process.waitFor());
    }

    @BeforeClass
    public static void startCopterInNamespace() throws Exception {
        // The exit status is ignored because the namespace and link usually don't exist.
        new ProcessBuilder("ip", "netns", "del", NAMESPACE).start().waitFor(); // left by a run cut short
        new ProcessBuilder("ip", "link", "del", "csdk-host").start().waitFor();
        run("ip netns add " + NAMESPACE);
        run("ip link add csdk-host type veth peer name csdk-copter");
        run("ip link set csdk-copter netns " + NAMESPACE);
        run("ip addr add 10.231.0.1/24 dev csdk-host");
        run("ip link set csdk-host up");
        run("ip netns exec " + NAMESPACE + " ip addr add " + COPTER + "/24 dev csdk-copter");
        run("ip netns exec " + NAMESPACE + " ip link set csdk-copter up");
        run("ip netns exec " + NAMESPACE + " ip link set lo up");
        // The two trailing arguments are satellites then battery, checked by the telemetry test.
        copter = new ProcessBuilder("ip", "netns", "exec", NAMESPACE, "java", "-cp",
                "target/classes:target/test-classes", "com.elralio.coptersdk.stubs.StandInCopter", "9", "76")
                .redirectErrorStream(true).start();
        // main prints this line only after binding its port; stderr is merged so a startup error
        // shows in the assertion message.
        String line = new BufferedReader(new InputStreamReader(copter.getInputStream())).readLine();
        assertTrue(String.valueOf(line), line != null && line.startsWith("stand-in copter"));
    }

    @AfterClass
    public static void removeNamespace() throws Exception {
        // Waits for the process to end before its namespace is deleted.
        copter.destroy();
        copter.waitFor();
        run("ip netns del " + NAMESPACE);
    }

    @Test
    public void connectThatCannotBindItsPortFailsAndDisconnectStillEndsCleanly() throws Exception {
        new CopterRig();
        // Holding local port 5250 makes the SDK's bind fail, so connect must report false.
        try (DatagramSocket taken = new DatagramSocket(5250)) {
            Outcome linked = new Outcome();
            Connection.getInstance().connect(COPTER, linked);
            assertFalse(linked.await());
        }
        // A disconnect after a failed connect must still leave the connection closed.
        Connection.getInstance().disconnect();
        assertFalse(Connection.getInstance().isConnected());
    }

    @Test
    public void connectsToTheGivenAddressGetsTelemetryAndArms() throws Exception {
        CopterRig rig = new CopterRig();
        Outcome linked = new Outcome();
        Connection.getInstance().connect(COPTER, linked);
        assertTrue(linked.await());
        // 76 and 9 are the values passed on the copter's command line.
        await("telemetry", () -> rig.control.getRemainingBattery() == 76
                && rig.control.getNumAvailableSatellites() == 9 && CopterControl.sharedRcState != null);

        Outcome armed = new Outcome();
        rig.control.unLock(armed);
        assertTrue(armed.await());
        assertTrue(rig.control.isArmed());

        Connection.getInstance().disconnect();
        assertFalse(Connection.getInstance().isConnected());
        rig.close();

        CopterRig bluetooth = new CopterRig().connect(); // the UDP sender went with its link
        Outcome landed = new Outcome();
        bluetooth.control.land(landed);
        assertTrue(landed.await());
        bluetooth.close();
    }
}
