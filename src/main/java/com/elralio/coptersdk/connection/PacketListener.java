/*
 * Gets each packet its PacketListenerEntry filter lets through.
 */
package com.elralio.coptersdk.connection;

import com.elralio.coptersdk.packet.BasePacket;

/**
 * 数据包监听接口
 * 
 *
 */
public interface PacketListener {
	public void onPacket(BasePacket packet);
}
