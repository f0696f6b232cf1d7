package com.tordeno.maestroconsole.wifi;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Single UDP sender thread that drains a FIFO queue of strings and sends each one as a datagram to
 * host:port.
 */
public class SendThread extends Thread {

    public static final String TAG="SendThread";
    private static boolean wakeUpNeeded=false;
    volatile boolean runFlag = true;
    int port;
    DatagramSocket socket;
    private String message = null;
    final Object waitLock = "lock2";
    List<String> msgList = new ArrayList<String>();
    public static volatile SendThread sendThread;

    /**
     * Builds and starts the thread only once per instance. Every call sets wakeUpNeeded, so the
     * next queued message triggers a wake-up.
     */
    public static SendThread getInstance() {
        Log.i(TAG, "getInstance@@@@@@@@@@@@"+(sendThread == null));
        if (sendThread == null) {
            synchronized (SendThread.class) {
                if (sendThread == null) {
                    Log.i(TAG, "init sendThread@@@@@@@@@@@@@@@");
                    sendThread = new SendThread();
                    sendThread.setName("SendThread-1");
                    sendThread.startRun();
                }
            }
        }
        wakeUpNeeded=true;
        return sendThread;
    }

    public void initAddress(String host, int port, DatagramSocket socket) {
        this.host = host;
        this.port = port;
        this.socket = socket;
    }

    String host;

    public SendThread() {
    }

    /**
     * runFlag is cleared before the notify, so the woken loop exits instead of waiting again.
     * Nulling sendThread lets the next getInstance build a new thread.
     */
    public void stopRun() {
        runFlag = false;
        synchronized (waitLock) {
            wakeUpNeeded=false;
            waitLock.notifyAll();
        }
        synchronized (this) {
            msgList.clear();
        }
        sendThread = null;
        Log.i(TAG, "stopRun@@@@@@@@@@");
    }

    private void startRun() {
        runFlag = true;
        if (sendThread != null) sendThread.start();
    }

    private synchronized void add(String msg){
        msgList.add(msg);
    }
    private synchronized String remove(){
        if(msgList.size()>0) return msgList.remove(0);
        else return null;
    }

    public void sendMessage(String msg) {
        this.add2List(msg);
    }


    /**
     * Null or empty messages are dropped. The worker is notified only while wakeUpNeeded says it
     * is waiting.
     */
    private synchronized void add2List(String msg) {
        if (msg != null && msg.length() > 0) {
            add(msg);
            synchronized (waitLock) {
                if(wakeUpNeeded) {
                    wakeUpNeeded=false;
                    waitLock.notifyAll();
                }
            }
        }
    }
    private void send(byte[] bytes) {
        try {
            //向服务电脑发送数据
            if(host==null){
                Log.i(TAG,"host can't be null.");
                // Without a host, packets go to the limited broadcast address.
                host="255.255.255.255";
            }
            DatagramPacket dp = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), port);
            if (socket != null) {
                socket.send(dp);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG,"catch send DatagramPacket error [" + e.getMessage() + "]");
        }

    }

    @Override
    public void run() {
        while (runFlag) {
            try {
                message = remove();
                if (message != null) {
                    send(message.getBytes());
                }
                // The check and wait share waitLock with the producer's test of wakeUpNeeded, so a
                // message added after the check always notifies the worker, and so does stopRun.
                synchronized (waitLock) {
                    if(runFlag && msgList.size()<=0){
                        wakeUpNeeded = true;
                        waitLock.wait();
                    }
                }
            } catch (Exception e) {
                Log.i(TAG, "wait interrupt");
                e.printStackTrace();
            }
        }
        // A thread started by a later getInstance stays the instance.
        if (sendThread == this) sendThread=null;
    }

}
