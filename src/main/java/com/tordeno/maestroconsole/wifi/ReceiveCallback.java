/*
 * Callbacks for socket events: connect success or failure, each received message with its
 * transceiver, and disconnect.
 */
package com.tordeno.maestroconsole.wifi;

import com.tordeno.maestroconsole.tcp.SocketTransceiver;

public interface ReceiveCallback {

	void onConnect(
			SocketTransceiver socketTransceiver);
	
	void onConnectFailed();

	void onReceive(
			SocketTransceiver from, String msg);

	void onDisconnect(
			SocketTransceiver socketTransceiver);

}
