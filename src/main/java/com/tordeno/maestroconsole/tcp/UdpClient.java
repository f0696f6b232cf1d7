/*
 * Finds hosts on the local network by sending a UDP greeting and collecting the addresses that
 * reply with an acknowledgement. connect starts run on a new thread. run builds one socket and one
 * greeting packet, then loops: it sends the greeting while hostList is empty and blocks on
 * receive. Each new acknowledging address is posted to the handler as MSG_ADD_DEVICE and recorded
 * in hostList, and model and vendor tokens in the reply are copied into static BLEUtils fields.
 * disconnect clears the loop flag and closes the socket.
 */
package com.tordeno.maestroconsole.tcp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tordeno.maestroconsole.ble.BLEUtils;
import com.tordeno.maestroconsole.util.Constant;
import com.tordeno.maestroconsole.wifi.WifiUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class UdpClient implements Runnable {
    // 标识udp通讯是否继续
    private boolean udpLife = true;
    // 保存客户端的Socket对象
    private DatagramSocket socket = null;
    // 主页面的消息句柄，用于发送消息到主页面显示
    Handler mHandler;
    Context mContext;

    /**
     * Addresses already reported. Once the list is non-empty the greeting is no longer resent, and
     * a repeat reply from a listed address is ignored.
     */
    public List<String> hostList = new ArrayList<String>();

    public UdpClient(Handler handler, Context context) {
        mHandler = handler;
        mContext = context;
    }

    // 关闭线程
    public void disconnect() {
        // Closing the socket makes the blocking receive fail, which ends the loop.
        udpLife = false;
        if (socket != null) socket.close();
    }

    // 启动线程
    public void connect() {
        udpLife = true;
        new Thread(this).start();
    }

    @Override
    public void run() {
        try {
            byte[] buf = new byte[1024];
            DatagramPacket dpSend = null;
            // 接收服务器端响应的数据包
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                socket = new DatagramSocket();
                String sendStr = "hello server!";
                byte data[] = sendStr.getBytes();
                InetAddress host = WifiUtils.getBroadcastAddress(mContext);
                Log.i("udpClient", "host address=" + host.getHostName());
                // UDP服务器监听的端口6665
                dpSend = new DatagramPacket(data, data.length, host, WifiUtils.UDP_SERVER_PORT);
            } catch (Exception ee) {
                ee.printStackTrace();
                Log.e("udpClient", ee.toString());
            }

            while (udpLife) {
                try {
                    // The greeting is resent only until the first host answers; after that the
                    // loop just listens.
                    if (hostList.size() <= 0) {
                        socket.send(dpSend);
                    }
                    // Blocks until a datagram arrives; dp and its buffer are reused, so each
                    // receive overwrites the previous contents.
                    socket.receive(dp);
                    if (socket != null) {
                        // Decodes only the bytes of the current datagram, not the whole 1024-byte
                        // buffer.
                        String backStr = new String(dp.getData(), 0, dp.getLength());
                        Log.i("udpClient", "receive--ip=" + dp.getAddress().getHostAddress() + ",hostName=" + dp.getAddress().getHostName()+",data="+backStr);
                        if (backStr.startsWith("HELLO SERVER OK") && !hostList.contains(dp.getAddress().getHostAddress())) {
                            // Tokens after the prefix: "HELLO SERVER OK MODEL=X VENDOR=Y" gives
                            // extras {"MODEL=X", "VENDOR=Y"}, so DEVICE_MODEL becomes X and
                            // DEVICE_VENDOR becomes Y. With fewer than two tokens both static
                            // fields are left unchanged.
                            String extra = backStr.substring("HELLO SERVER OK".length()).trim();
                            String[] extras = extra.split(" ");
                            if(extras.length > 1){
                                BLEUtils.DEVICE_MODEL = extras[0].replace("MODEL=", "");
                                BLEUtils.DEVICE_VENDOR = extras[1].replace("VENDOR=", "");
                            }
                            Message message = mHandler.obtainMessage();
                            message.what = Constant.MSG_ADD_DEVICE;
                            message.obj = dp.getAddress().getHostAddress();
                            mHandler.sendMessage(message);
                            hostList.add(dp.getAddress().getHostAddress());
                        }
                    }
                } catch (Exception se) {
                    Log.e("udpClient", se.toString());
                    socket.close();
                    break;
                }
            }
            socket.close();
            Log.i("udpClient", "udp close");
        } catch (Exception e) {
            Log.i("udpClient", "建立接收数据报失败");
            e.printStackTrace();
        }
    }
}
