/*
 * Flies a scripted session under Robolectric against a StandInCopter registered with
 * ShadowCopterDevice, printing each result as it arrives. It connects through Connection, waits
 * for GPS and shared RC state, then runs unlock, takeoff, a stick command, a waypoint upload,
 * waypoint flight, a photo, landing and lock, and finally disconnects. Each job goes through run,
 * which hands the job a Step listener and keeps the main looper turning in waitFor until that Step
 * reports an outcome. The order matters: the device must be registered before connect, and status
 * is read only after the first reports are in.
 */
package com.elralio.coptersdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elralio.coptersdk.CopterControl;
import com.elralio.coptersdk.OnSendListener;
import com.elralio.coptersdk.OnWriteListener;
import com.elralio.coptersdk.bean.LatLng;
import com.elralio.coptersdk.bean.WayPoint;
import com.elralio.coptersdk.connection.Connection;
import com.elralio.coptersdk.connection.OnConnectionListener;
import com.elralio.coptersdk.stubs.ShadowCopterDevice;
import com.elralio.coptersdk.stubs.StandInCopter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The README's example: an app, under Robolectric, that flies the stand-in copter of stubs/ over
 * Bluetooth and prints each result as it comes. Run: mvn -q test -Dtest=CopterExample
 */
@RunWith(RobolectricTestRunner.class)
public class CopterExample {

    /**
     * The same address registers the device and opens the connection, so the two must match for
     * connect to find it.
     */
    private static final String MAC = "00:11:22:33:44:55";

    @Test
    public void fly() throws Exception {
        StandInCopter device = new StandInCopter();
        device.satellites = 9;
        device.battery = 87;
        // Position and home are set equal, so the copter starts at its home point.
        device.latitude = device.homeLatitude = 22.5;
        device.longitude = device.homeLongitude = 113.9;
        // Must come before connect, which looks the device up under this address.
        ShadowCopterDevice.copters.put(MAC, device);

        final CopterControl copter = CopterControl.getInstance();
        copter.init(RuntimeEnvironment.getApplication());
        run("connect " + MAC, step -> Connection.getInstance().connect(MAC, step));
        // The printf below reads both values, so this waits until the copter's first reports have
        // filled them in.
        waitFor(() -> copter.getGpsStatus() != null && CopterControl.sharedRcState != null);
        System.out.printf("mode %s, armed %b, battery %d%%, satellites %d, position %.5f, %.5f%n",
                copter.getCurrentMode(), copter.isArmed(), copter.getRemainingBattery(),
                copter.getNumAvailableSatellites(), copter.getGpsStatus().latitude, copter.getGpsStatus().longitude);

        run("unLock", copter::unLock);
        run("takeoff(10)", step -> copter.takeoff(10, step));
        // This call takes no listener, so nothing is awaited and the line only reports that it was
        // sent.
        copter.attitudeControl(10f, -5f, 20);
        System.out.println("attitudeControl(10, -5, 20): sent");
        final List<WayPoint> points = Arrays.asList(new WayPoint(new LatLng(22.5005, 113.9), 20),
                new WayPoint(new LatLng(22.5005, 113.9005), 20), new WayPoint(new LatLng(22.5, 113.9005), 20));
        // The second argument is the altitude of the takeoff item, which FlightTest checks at
        // mission index 1.
        run("writeWayPoints", step -> copter.writeWayPoints(points, 20, true, false, step));
        run("startWayPointFly", copter::startWayPointFly);
        run("takePhoto", copter::takePhoto);
        run("land", copter::land);
        run("lock", copter::lock);
        Connection.getInstance().disconnect();
        System.out.println("disconnected: " + !Connection.getInstance().isConnected());
        device.stop();
    }

    /** Starts a job and waits, running the app's main looper, until its listener is told. */
    private static void run(String name, Consumer<Step> job) {
        // A fresh Step per job keeps its done flag and printed name apart from earlier jobs.
        Step step = new Step(name);
        job.accept(step);
        waitFor(() -> step.done);
    }

    private static void waitFor(BooleanSupplier condition) {
        // After 30 s the loop gives up without failing, so the script goes on even if a job never
        // answered.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Callbacks posted to the main looper run only when it is idled here, so without this,
            // done would never become true.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, leaving the condition unchecked.
                return;
            }
        }
    }

    /**
     * One listener type serves connect, send and write jobs, so run can pass it to any of them.
     */
    static final class Step implements OnSendListener, OnWriteListener, OnConnectionListener {
        private final String name;
        /**
         * Volatile so the polling loop sees a write made on whichever thread calls back.
         */
        volatile boolean done;

        Step(String name) {
            this.name = name;
        }

        @Override
        public void onProgress(long count, long total) {
            // Progress only prints and does not end the wait.
            System.out.println(name + ": progress " + count + "/" + total);
        }

        @Override
        public void onSuccess() {
            System.out.println(name + ": success");
            done = true;
        }

        @Override
        public void onFailure() {
            System.out.println(name + ": failure");
            // Failure also ends the wait, so a refused job does not hold the script for the full
            // 30 s.
            done = true;
        }
    }
}
