/*
 * Abstract UDP client that opens a socket on its own thread and hands it, with the target host and
 * port, to the shared SendThread for outgoing messages. Every received datagram is turned into a
 * string and passed to onReceive. Subclasses supply onConnected, which is called once the socket
 * is ready; onReceive; and onDisconnect, which run calls after the loop ends for any reason.
 * connect must come before sendMessage has any effect, because connect is what fetches the
 * SendThread instance.
 */
package com.tordeno.maestroconsole.tcp;

import android.util.Log;

import com.tordeno.maestroconsole.wifi.SendThread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public abstract class UdpLyricsClient implements Runnable {
    // 保存客户端的Socket对象
    private DatagramSocket socket = null;
    // 标识udp通讯是否继续
    private boolean udpLife = true;
    private int port;
    private String host;
    public SendThread sendThread;

    public UdpLyricsClient(int port, String host) {
        this.port = port;
        this.host = host;
    }

    public void connect() {
        udpLife = true;
        sendThread = SendThread.getInstance();
        new Thread(this).start();
    }

    /**
     * Drops the message silently when connect has not run or when disconnect or the end of run has
     * cleared sendThread.
     */
    public void sendMessage(String message) {
        if (sendThread != null) {
            sendThread.sendMessage(message);
        }
    }

    @Override
    public void run() {
        try {
            byte[] buf = new byte[256];
            // 接收服务器端响应的数据包
            DatagramPacket dp = new DatagramPacket(buf, buf.length);

            try {
                socket = new DatagramSocket();
                if (sendThread != null) {
                    sendThread.initAddress(host, port, socket);
                }
                onConnected(host);
            } catch (Exception e) {
                Log.i("udpClient", "udp init error[" + e.toString() + "]");
                // Skips the receive loop, but run still ends by calling onDisconnect.
                udpLife = false;
            }

            while (udpLife) {
                try {
                    socket.receive(dp);
                    if (socket != null) {
                        onReceive(new String(dp.getData(), 0, dp.getLength()));
                    }
                } catch (Exception se) {
                    Log.e("udpClient", se.toString());
                    socket.close();
                    break;
                }
            }
            socket.close();
            // Clearing sendThread turns later sendMessage calls into no-ops.
            sendThread = null;
            socket = null;
            Log.i("udpClient", "udp close");
        } catch (Exception e) {
            Log.i("udpClient", "receive data fail");
            e.printStackTrace();
        }
        // Placed outside the outer try, so subclasses are notified even when cleanup throws.
        onDisconnect();
    }

    public abstract void onReceive(String message);

    public abstract void onConnected(String host);

    public abstract void onDisconnect();

    public void disconnect() {
        udpLife = false;
        try {
            socket.close();
            socket = null;
            sendThread = null;
        } catch (Exception e) {
            Log.i("udpClient", "close socket error[" + e.getMessage() + "]");
        }
    }
}
