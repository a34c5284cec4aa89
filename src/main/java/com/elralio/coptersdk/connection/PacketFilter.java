package com.elralio.coptersdk.connection;

import com.elralio.coptersdk.packet.BasePacket;

/**
 * 数据包过滤器接口
 *
 */
public interface PacketFilter {
	/**
	 * 判断数据包是否符合要求
	 */
	public boolean accept(BasePacket packet);
}
