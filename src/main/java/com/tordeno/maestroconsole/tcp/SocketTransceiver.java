package com.tordeno.maestroconsole.tcp;

import android.util.Log;

import com.tordeno.maestroconsole.wifi.WifiUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * One TCP connection. Text goes both ways as UTF-8 lines ended by '\n'. When a text reply leaves
 * WifiUtils.STREAM_START set, file data follows as chunks: one byte (1 on the last chunk, else 0),
 * a 4-byte big-endian length, then that many bytes. Text lines resume after the last chunk.
 */
public abstract class SocketTransceiver implements Runnable {
    // 连接的Socket对象
    private Socket socket;
    private InetAddress addr;
    private DataInputStream in;
    private OutputStream out;
    // 标识读线程是否继续
    private boolean runFlag;

    public SocketTransceiver(Socket socket) throws IOException {
        this.socket = socket;
        this.addr = socket.getInetAddress();
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = socket.getOutputStream();
    }

    public InetAddress getInetAddress() {
        return addr;
    }

    // 启动读线程
    public void start() {
        runFlag = true;
        new Thread(this).start();
    }

    /**
     * Closing the socket makes the blocking read throw, which ends run and calls onDisconnect.
     */
    public void stop() {
        runFlag = false;
        try {
            socket.close();
        } catch (Exception e) {
            Log.i("tcpClient", "close socket error[" + e.getMessage() + "]");
        }
    }

    /**
     * Writes one command as a line. Errors are only logged; a dead link is reported by the reader.
     */
    public synchronized void send(String s) {
        try {
            out.write((s + "\n").getBytes("UTF-8"));
            out.flush();
        } catch (Exception e) {
            Log.e("tcpClient", "send error[" + e.toString() + "]");
        }
    }

    @Override
    public void run() {
        while (runFlag) {
            try {
                String s = readLine();
                // null: the other side closed the connection
                if (s == null) {
                    break;
                }
                onReceive(s);
                // The reply just handled may have started a file stream; its chunks come next.
                if (WifiUtils.STREAM_START) {
                    boolean end;
                    do {
                        end = in.readByte() != 0;
                        byte[] buffer = new byte[in.readInt()];
                        in.readFully(buffer);
                        onReceive(buffer, 0, buffer.length, end);
                    } while (!end);
                }
            } catch (Exception e) {
                Log.e("tcpClient", e.toString());
                break;
            }
        }
        runFlag = false;
        try {
            socket.close();
        } catch (Exception e) {
            Log.i("tcpClient", "close socket error[" + e.getMessage() + "]");
        }
        Log.i("tcpClient", "tcp close");
        onDisconnect();
    }

    /**
     * Bytes up to '\n' decoded as UTF-8, or null at the end of the stream before any byte.
     */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                if (line.size() == 0) {
                    return null;
                }
                break;
            }
            line.write(b);
        }
        return line.toString("UTF-8");
    }

    public abstract void onReceive(String s);

    public abstract void onReceive(byte[] buffer, int offset, int len, boolean end);

    public abstract void onDisconnect();
}
