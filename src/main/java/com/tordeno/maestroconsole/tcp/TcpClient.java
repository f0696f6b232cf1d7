package com.tordeno.maestroconsole.tcp;

import android.util.Log;

import com.tordeno.maestroconsole.wifi.WifiUtils;

import java.net.Socket;

/**
 * Opens the command link to a host on WifiUtils.TCP_PORT from a background thread. Subclasses get
 * onConnect or onConnectFailed, then the replies of the link, and onDisconnect once it closes.
 */
public abstract class TcpClient implements Runnable {
    private String hostIP;
    // 标识tcp连接是否建立
    private volatile boolean connected = false;
    private volatile SocketTransceiver transceiver;

    public TcpClient() {
    }

    /**
     * The host is kept after a disconnect, so getHostIP still names the last device asked for.
     */
    public void connect(String hostIP) {
        this.hostIP = hostIP;
        new Thread(this).start();
    }

    @Override
    public void run() {
        try {
            Socket socket = new Socket(hostIP, WifiUtils.TCP_PORT);
            transceiver = new SocketTransceiver(socket) {
                @Override
                public void onReceive(String s) {
                    TcpClient.this.onReceive(this, s);
                }

                @Override
                public void onReceive(byte[] buffer, int offset, int len, boolean end) {
                    TcpClient.this.onReceive(this, buffer, offset, len, end);
                }

                /**
                 * A link already replaced by a newer connect leaves the newer one's state alone.
                 */
                @Override
                public void onDisconnect() {
                    if (transceiver == this) {
                        connected = false;
                        transceiver = null;
                    }
                    TcpClient.this.onDisconnect(this);
                }
            };
            connected = true;
            Log.i("tcpClient", "connected to " + hostIP + ":" + WifiUtils.TCP_PORT);
            // Replies are read only after onConnect returns, so its own requests are answered
            // afterwards.
            onConnect(transceiver);
            transceiver.start();
        } catch (Exception e) {
            Log.i("tcpClient", "connect error[" + e.toString() + "]");
            connected = false;
            onConnectFailed();
        }
    }

    /**
     * Does nothing while no link is open. Otherwise onDisconnect follows from the reader thread.
     */
    public void disconnect() {
        if (transceiver != null) {
            transceiver.stop();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public String getHostIP() {
        return hostIP;
    }

    /**
     * null while no link is open.
     */
    public SocketTransceiver getTransceiver() {
        return transceiver;
    }

    public abstract void onConnect(SocketTransceiver transceiver);

    public abstract void onConnectFailed();

    public abstract void onReceive(SocketTransceiver transceiver, String s);

    public abstract void onReceive(SocketTransceiver transceiver, byte[] buffer, int offset, int len, boolean end);

    public abstract void onDisconnect(SocketTransceiver transceiver);
}
