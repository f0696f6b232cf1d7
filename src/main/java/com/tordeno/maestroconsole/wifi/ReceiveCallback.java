package com.tordeno.maestroconsole.wifi;

import com.tordeno.maestroconsole.tcp.SocketTransceiver;

/**
 * Receives connection events and text messages from a SocketTransceiver.
 */
public interface ReceiveCallback {

	public abstract void onConnect(
			SocketTransceiver socketTransceiver);
	
	public abstract void onConnectFailed();

	public abstract void onReceive(
			SocketTransceiver from, String msg);

	public abstract void onDisconnect(
			SocketTransceiver socketTransceiver);

}
