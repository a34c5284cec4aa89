/*
 * Invoked by Connection.notifyConnectionChanged when the link comes up or goes down.
 */
package com.elralio.coptersdk.connection;

public interface ConnectionListener {
	/**
	 * 连接建立成功
	 */
	public void onConnect();
	
	/**
	 * 与飞控的连接断开
	 */
	public void onDisconnect();

}
