/*
 * Uploads a waypoint mission to the copter through a handshake driven by the copter's requests,
 * and reports progress to an OnWriteListener. uploadMission registers a listener for mission
 * request and ack packets, then resends the mission count every 300 ms. Each request for sequence
 * n stops the previous resend and starts resending item n, until the next request or an ack
 * arrives. The items are a home point, a takeoff at takeoffAltitude, the waypoints, then a
 * return-to-launch or land item, and a final land when extraItem is set. Call setReturnToLaunch
 * and setExtraItem before uploadMission, which fixes the count.
 */
package com.elralio.coptersdk;

import android.os.Handler;
import android.os.Message;

import com.elralio.coptersdk.bean.ChannelIds;
import com.elralio.coptersdk.bean.MavCommand;
import com.elralio.coptersdk.bean.MavResult;
import com.elralio.coptersdk.bean.WayPoint;
import com.elralio.coptersdk.connection.CompositeFilter;
import com.elralio.coptersdk.connection.Connection;
import com.elralio.coptersdk.connection.PacketListener;
import com.elralio.coptersdk.connection.PacketTypeFilter;
import com.elralio.coptersdk.packet.BasePacket;
import com.elralio.coptersdk.packet.MissionAckPacket;
import com.elralio.coptersdk.packet.MissionCountPacket;
import com.elralio.coptersdk.packet.MissionItemPacket;
import com.elralio.coptersdk.packet.MissionRequestPacket;
import com.elralio.coptersdk.util.AppLog;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 航点控制
 */
public class WayPointControl {
    /**
     * A raw list whose elements createMissionItem casts to WayPoint. The no-argument constructor
     * leaves this list and the handler null, and uploadMission needs both.
     */
    private List waypoints;

    private int takeoffAltitude = 0;

    private OnWriteListener listener;

    /**
     * The two leading items, home and takeoff.
     */
    private static final int HEADER_COUNT = 2;

    /**
     * The total announced in the count packet. A request outside 0 to messageCount-1 fails the
     * upload.
     */
    private int messageCount = 0;

    private Timer timer;

    private TimerTask timerTask;

    private boolean returnToLaunch;

    private boolean extraItem;

    private static final String TAG = "WayPointControl";

    private static final int MSG_PROGRESS = 0;

    private static final int MSG_SUCCESS = 1;

    private static final int MSG_FAILURE = 2;

    private Handler handler;

    private PacketListener packetListener;

    /**
     * Holds its owner through a WeakReference, so pending messages don't keep the control
     * reachable.
     */
    static final class WayPointHandler extends Handler {
        private WeakReference<WayPointControl> ownerRef;

        public WayPointHandler(WayPointControl owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public final void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            WayPointControl owner = ownerRef.get();
            switch (msg.what) {
                // Progress messages are built with new Message(), whose what is 0, so they land
                // here with arg1 set to the requested seq.
                case MSG_PROGRESS :
                    // With 3 waypoints and return-to-launch, messageCount is 6, so a request for
                    // seq 4 reports 4 of 6.
                    owner.listener.onProgress(msg.arg1, owner.messageCount);
                    break;
                case MSG_SUCCESS :
                    owner.listener.onSuccess();
                    break;
                case MSG_FAILURE :
                    owner.listener.onFailure();
                default:
                    break;
            }
        }
    }

    public WayPointControl(List waypoints, int takeoffAltitude) {
        handler = new WayPointHandler(this);
        this.waypoints = waypoints;
        this.takeoffAltitude = takeoffAltitude;
    }

    public WayPointControl() {
    }

    public final void setExtraItem(boolean extraItem) {
        this.extraItem = extraItem;
    }

    public final void setReturnToLaunch(boolean rtl) {
        returnToLaunch = rtl;
    }

    public final void uploadMission(OnWriteListener listener) {
        this.listener = listener;
        Connection.addPacketListener(packetListener = new PacketListener() {
            @Override
            public final void onPacket(BasePacket packet) {
                if (packet instanceof MissionRequestPacket) {
                    short seq = ((MissionRequestPacket) packet).seq;
                    AppLog.debug(TAG, "收到回复 seq = " + seq);
                    // A request for seq 0 starts the item transfer but reports no progress.
                    if (seq > 0 && WayPointControl.this.listener != null) {
                        Message msg = new Message();
                        msg.arg1 = seq;
                        handler.sendMessage(msg);
                    }
                    if (seq >= 0 && seq < messageCount) {
                        BasePacket missionItem = createMissionItem(seq);
                        if (missionItem != null) {
                            sendWithRetry(missionItem);
                        } else {
                            if (WayPointControl.this.listener != null) {
                                handler.sendEmptyMessage(MSG_SUCCESS);
                            }
                            Connection.removePacketListener(this);
                            stopTimer();
                        }
                    } else {
                        // A request for a sequence outside the mission, negative ones included,
                        // ends the upload as a failure.
                        Connection.removePacketListener(this);
                        stopTimer();
                        if (WayPointControl.this.listener != null) {
                            handler.sendEmptyMessage(MSG_FAILURE);
                        }
                    }
                } else {
                    // The filter passes only request and ack packets, so anything else is an ack.
                    // Any ack ends the upload: ACCEPTED is success, other results failure.
                    MissionAckPacket missionAck = (MissionAckPacket) packet;
                    Connection.removePacketListener(this);
                    stopTimer();
                    if (WayPointControl.this.listener != null) {
                        handler.sendEmptyMessage(missionAck.result == MavResult.ACCEPTED ? MSG_SUCCESS : MSG_FAILURE);
                    }
                }
            }
        }, new CompositeFilter(new PacketTypeFilter(MissionAckPacket.class),
                new PacketTypeFilter(MissionRequestPacket.class)));
        // For 3 waypoints with return-to-launch and no extra item: 3 + 2 + 1 + 0 = 6 items, with
        // seq 0 as home, 1 as takeoff, 2 to 4 as the waypoints and 5 as return-to-launch.
        messageCount = waypoints.size() + HEADER_COUNT + (returnToLaunch ? 1 : 0) + (extraItem ? 1 : 0);
        BasePacket missionCount = new MissionCountPacket(messageCount);
        sendWithRetry(missionCount);
    }

    private BasePacket createMissionItem(int index) {
        MissionItemPacket missionItem = null;
        if (index == 0) {
            missionItem = new MissionItemPacket(0, 0, 0, index, MavCommand.WAYPOINT, ChannelIds.ONE);
        } else if (index == 1) {
            missionItem = new MissionItemPacket(0, 0, takeoffAltitude, index, MavCommand.TAKEOFF, ChannelIds.FOUR);
        } else if (index > 1 && index < waypoints.size() + HEADER_COUNT) {
            WayPoint wayPoint = (WayPoint) waypoints.get(index - HEADER_COUNT);
            missionItem = new MissionItemPacket(wayPoint.latLng.latitude, wayPoint.latLng.longitude, wayPoint.height, index, MavCommand.WAYPOINT, ChannelIds.FOUR);
        } else if (index == waypoints.size() + HEADER_COUNT) {
            if (returnToLaunch) {
                missionItem = new MissionItemPacket(0, 0, takeoffAltitude, index, MavCommand.RETURN_TO_LAUNCH, ChannelIds.FOUR);
            } else {
                missionItem = new MissionItemPacket(0, 0, takeoffAltitude, index, MavCommand.LAND, ChannelIds.FOUR);
            }
        } else if (index == waypoints.size() + 3) {
            missionItem = new MissionItemPacket(0, 0, takeoffAltitude, index, MavCommand.LAND, ChannelIds.FOUR);
        }
        return missionItem;
    }

    private void sendWithRetry(final BasePacket packet) {
        // Sends only while the Connection's copterConnected flag is true. Otherwise the upload ends
        // and onFailure is called directly on the calling thread, not through the handler.
        if (!Connection.getInstance().copterConnected) {
            Connection.removePacketListener(packetListener);
            stopTimer();
            if (listener != null) {
                listener.onFailure();
            }
            return;
        }
        // Stopping first keeps a single packet on resend, so each new request replaces the loop
        // for the previous item.
        stopTimer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (packet instanceof MissionItemPacket) {
                    AppLog.debug(TAG,"发送 seq = " + ((MissionItemPacket) packet).sequence);
                } else {
                    AppLog.debug(TAG, "发送包总数 = " + ((MissionCountPacket) packet).missionCount);
                }
                Connection.getInstance().send(packet);
            }
        };
        // The Timer sends on its own thread, at once and then every 300 ms, until stopTimer
        // cancels it.
        timer = new Timer();
        timer.schedule(timerTask, 0, 300);
    }

    /**
     * Cancels the timer and the task and sets both to null, so repeated calls are harmless.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }
}
