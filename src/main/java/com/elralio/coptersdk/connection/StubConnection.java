/*
 * Placeholder that Connection.getInstance returns before any connect: it reports no link and no
 * MAC, and its other methods do nothing.
 */
package com.elralio.coptersdk.connection;

import com.elralio.coptersdk.packet.BasePacket;

public final class StubConnection extends Connection {

	@Override
	protected final void doConnect(String mac, boolean isIp) {
		
	}

	@Override
	protected final void doConnectAsync(String ip, OnConnectionListener listener) {
	
	}
	
	@Override
	public final boolean isConnected() {
		
		// Because this is false, Connection.send throws on the stub.
		return false;
	}

	@Override
	public final void disconnect() {
		
		
	}

	@Override
	public final String getCurrentMac() {
		return null;
	}

	@Override
	public final void initResources() {
		
	}

	
	@Override
	public final void sendPacket(BasePacket packet) {
		
	}

}
