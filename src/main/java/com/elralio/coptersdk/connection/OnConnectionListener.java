/*
 * Tells the caller of an asynchronous connect whether the link opened.
 */
package com.elralio.coptersdk.connection;

public interface OnConnectionListener {
	/**
	 * 连接建立成功
	 */
	public void onSuccess();
	
	/**
	 * 连接建立失败
	 */
	public void onFailure();

}
