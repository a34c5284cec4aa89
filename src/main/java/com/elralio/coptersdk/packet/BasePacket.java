/*
 * Abstract base for every message type. Subclasses supply the message id, the payload length and
 * the two byte converters, and pack() wraps encode() in a frame. The frame is six header bytes,
 * then the payload, then a two-byte CRC, so subclasses work on payload fields from offset 6. The
 * sequence counter and the target ids are static, so every packet object shares one set of them.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.bean.MavComponent;
import com.elralio.coptersdk.util.ChecksumCalculator;

/**
 * 基础数据包(基类)
 */
public abstract class BasePacket {

    /**
     * 起始字节
     */
    private static byte startByte = 0x19;

    /**
     * 每发送一个数据包，就进行+1处理
     */
    private static byte sequence = 0;

    /**
     * 系统id,默认是1000
     */
    public static int systemId = 1000;

    /**
     * 目标系统id，收到心跳包时更新
     */
    public static int targetSystemId = 1000;

    /**
     * 目标组件id，收到心跳包时更新
     */
    public static int targetComponentId = -66;

    /**
     * 消息编号
     */
    public abstract int getMsgId();

    /**
     * 载荷的长度
     */
    public abstract int getPayloadLength();

    /**
     * 解析数据包
     */
    public abstract void decode(byte[] payload);

    /**
     * 打包成带帧头和 CRC16 校验的完整数据
     */
    public final byte[] pack() {
        // The frame length is header 6 + payload + CRC 2. For example, a 33-byte payload gives 41
        // bytes, with the CRC in slots 39 and 40.
        byte[] payload = new byte[6 + getPayloadLength() + 2];
        payload[0] = startByte;

        // A length above 127 wraps when cast to byte: 128 is stored as -128 (0x80).
        payload[1] = (byte) getPayloadLength();

        // 转换成自增的序号,不允许超过127,超过则置为0，同时自增
        if (sequence < 127) {
            // The counter is shared by all packets. The first pack() sends 1, the count rises to
            // 127, and the next pack() sends 0.
            sequence++;
        } else {
            sequence = 0;
        }
        // 当前的数据包的序号
        payload[2] = sequence;

        // systemid
        payload[3] = -1;

        payload[4] = (byte) MavComponent.MAV_COMP_ID_MISSIONPLANNER.getId();
        payload[5] = (byte) getMsgId();
        // encode runs after the header is filled and before the CRC, so the array handed to the
        // CRC already holds the payload.
        encode(payload);

        // 添加crc16 校验
        int checksum = ChecksumCalculator.computeCrcWithTable(payload);
        payload[payload.length - 2] = (byte) (checksum);
        payload[payload.length - 1] = (byte) (checksum >> 8);

        return payload;
    }

    /**
     * 此方法作用就是用于将java对象转成byte字节数据。
     */
    public abstract void encode(byte[] payload);

    /**
     * 数据载荷(CRC16)校验
     */
    private static byte[] appendChecksum(byte[] payload) {
        int checksum = ChecksumCalculator.computeCrcWithTable(payload);
        payload[payload.length - 2] = (byte) (checksum);
        payload[payload.length - 1] = (byte) (checksum >> 8);
        return payload;
    }

}
