/*
 * Receives each packet from the connection and copies its contents into the shared CopterControl
 * state. Any packet first counts as a sign of life: the first one while the copter is disconnected
 * marks it connected and notifies, and later ones reset the heartbeat retry count. The packet is
 * then matched by type, and each branch stores its fields and returns. Changes to flight mode,
 * satellite count and battery reach their listeners as messages posted through copter.handler.
 */
package com.elralio.coptersdk;

import com.elralio.coptersdk.bean.Attitude;
import com.elralio.coptersdk.bean.GpsStatus;
import com.elralio.coptersdk.bean.HudSystem;
import com.elralio.coptersdk.connection.PacketListener;
import com.elralio.coptersdk.packet.AttitudePacket;
import com.elralio.coptersdk.packet.BasePacket;
import com.elralio.coptersdk.packet.GpsRawPacket;
import com.elralio.coptersdk.packet.HeartbeatPacket;
import com.elralio.coptersdk.packet.RCChannelRawPacket;
import com.elralio.coptersdk.packet.SysStatusPacket;
import com.elralio.coptersdk.packet.VfrHudPacket;

/**
 * 飞行状态监听
 */
public class CopterStateListener implements PacketListener {

    private static boolean debug = false;

    private static String packageName = "com.elralio.coptersdk";

    private static String buildType = "release";

    private static String buildInfo = "";

    private static int protocolVersion = 1;

    private static String firmwareVersion = "1.0";

    /**
     * onPacket dereferences this on every call, so only instances built with the package-private
     * constructor can receive packets.
     */
    CopterControl copter;

    public CopterStateListener() {
    }

    CopterStateListener(CopterControl copter) {
        this.copter = copter;
    }

    @Override
    public void onPacket(BasePacket basePacket) {
        // This check runs before the type dispatch, so a packet of any type keeps the link alive,
        // not only a heartbeat.
        if (!copter.isConnected()) {
            copter.onConnected();
            copter.notifyConnectionChanged();
        } else {
            copter.resetHeartRetry();
        }
        if (basePacket instanceof HeartbeatPacket) {
            HeartbeatPacket heartbeat = (HeartbeatPacket) basePacket;
            // The armed flag is refreshed on every heartbeat, with no listener message.
            copter.armed = heartbeat.isUnlocked();
            // Mode, satellite count and battery notify only on change, and only when the matching
            // listener is set.
            if (heartbeat.flightMode != copter.flightMode) {
                copter.flightMode = heartbeat.flightMode;
                if (copter.modeChangeListener != null) {
                    copter.handler.sendEmptyMessage(CopterControl.MSG_MODE_CHANGED);
                }
            }
            return;
        }
        if (basePacket instanceof RCChannelRawPacket) {
            RCChannelRawPacket rcState = (RCChannelRawPacket) basePacket;
            // RC channel values are stored with no notification.
            copter.rcState = rcState.channel;
            return;
        }
        if (basePacket instanceof GpsRawPacket) {
            GpsRawPacket gpsRaw = (GpsRawPacket) basePacket;
            if (gpsRaw.satellites != copter.numAvailableSatellites) {
                // The GPS snapshot below is replaced on every packet, whether or not it changed.
                copter.numAvailableSatellites = gpsRaw.satellites;
                if (copter.satellitesChangeListener != null) {
                    copter.handler.sendEmptyMessage(CopterControl.MSG_SATELLITES_CHANGED);
                }
            }
            copter.gpsStatus = GpsStatus.fromMessage(gpsRaw);
            return;
        }
        if (basePacket instanceof SysStatusPacket) {
            SysStatusPacket sysStatus = (SysStatusPacket) basePacket;
            // Distance is overwritten on every status packet. Only a change in battery percentage
            // posts a message.
            copter.distance = sysStatus.distance;
            if (sysStatus.fuelPercent != copter.remainingBattery) {
                copter.remainingBattery = sysStatus.fuelPercent;
                if (copter.batteryChangeListener != null) {
                    copter.handler.sendEmptyMessage(CopterControl.MSG_BATTERY_CHANGED);
                }
            }
            return;
        }
        if (basePacket instanceof VfrHudPacket) {
            VfrHudPacket packet = (VfrHudPacket) basePacket;
            // The HUD and attitude snapshots are replaced on every packet, with no notification.
            // Packet types matched by no branch are ignored after the connection bookkeeping.
            copter.hudSystem = HudSystem.fromMessage(packet);
            return;
        }
        if (basePacket instanceof AttitudePacket) {
            AttitudePacket attitude = (AttitudePacket) basePacket;
            copter.attitude = Attitude.fromMessage(attitude);
        }
    }
}
