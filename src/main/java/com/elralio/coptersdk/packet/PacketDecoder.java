package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.CopterControl;
import com.elralio.coptersdk.util.ClassFinder;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class PacketDecoder {
    private static volatile Collection<BasePacket> packetCache;

    /**
     * Looks up the packet whose message id matches byte 5 of the buffer, decodes the buffer into it
     * and returns it. Packet instances are discovered once from this package and then reused.
     */
    public static BasePacket decode(byte[] buffer) {
        if (CopterControl.context == null)
            throw new RuntimeException("CopterControl未初始化，请在Application#onCreate方法中调用CopterControl#init()方法");
        String basePackage = BasePacket.class.getPackage().getName();
        Set<Class<? extends BasePacket>> classes;
        if (packetCache == null) {
            synchronized (PacketDecoder.class) {
                if (packetCache == null) {
                    classes = ClassFinder.loadClassesContaining(CopterControl.context, basePackage);
                    // Filled before it is published, so other threads never see a partial set.
                    Collection<BasePacket> cache = new HashSet<>();
                    for (Class<? extends BasePacket> packet : classes) {
                        if (BasePacket.class.isAssignableFrom(packet) && packet != BasePacket.class) {
                            try {
                                cache.add(packet.newInstance());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    packetCache = cache;
                }
            }

        }
        for (BasePacket packet : packetCache) {
            if ((buffer[5] & 0xFF) == packet.getMsgId()) {
                packet.decode(buffer);
                return packet;
            }
        }
        return null;
    }
}
