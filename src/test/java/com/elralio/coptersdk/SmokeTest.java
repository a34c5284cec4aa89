package com.elralio.coptersdk;

import static org.junit.Assert.*;

import com.elralio.coptersdk.stubs.ShadowCopterDevice;
import com.elralio.coptersdk.stubs.ShadowGpsLocationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCopterDevice.class, ShadowGpsLocationManager.class})
public class SmokeTest {
    CopterRig rig;

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    @Test
    public void connects() throws Exception {
        rig = new CopterRig();
        rig.copter.battery = 77;
        rig.connect();
        CopterRig.await("battery", () -> rig.control.getRemainingBattery() == 77);
        System.out.println("mode " + rig.control.getCurrentMode() + " reqs " + rig.copter.streamRequests);
    }

    @Test
    public void connectsAgain() throws Exception {
        rig = new CopterRig();
        rig.copter.battery = 66;
        rig.connect();
        CopterRig.await("battery", () -> rig.control.getRemainingBattery() == 66);
        System.out.println("mode " + rig.control.getCurrentMode() + " reqs " + rig.copter.streamRequests);
    }
}
