/*
 * Accepts packets that are instances of one BasePacket class or its subclasses.
 */
package com.elralio.coptersdk.connection;

import com.elralio.coptersdk.packet.BasePacket;

/**
 * 数据包类型过滤器
 *
 */
public final class PacketTypeFilter implements PacketFilter {
	private Class packetType;
	
	/**
	 * 构造方法
	 * @param packetType 数据包的类型
	 */
	public PacketTypeFilter(Class packetType) {
		// Non-packet classes fail here at construction instead of rejecting every packet later.
		if (!BasePacket.class.isAssignableFrom(packetType)) {
			throw new IllegalArgumentException("参数必须为Packet的子类");
		}
		
		this.packetType = packetType;
	}

	@Override
	public final boolean accept(BasePacket packet) {
		// A null packet is never an instance, so it is rejected.
		return packetType.isInstance(packet);
	}
	
	@Override
	public final String toString() {
		return "PacketTypeFilter: " + packetType.getName();
	}

}
