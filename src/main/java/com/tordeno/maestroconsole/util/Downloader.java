/*
 * Downloads a background video from its URL to its local path on a worker thread and reports
 * progress to a Handler. download sets the loading flag and starts MyLoadThread, which streams the
 * HTTP body into the file in 4 KB chunks. It posts MSG_UPDATE_PROGRESS with the percentage and the
 * BgvInfo no more than about once a second, plus whenever the percentage is exactly 100. pause
 * clears the flag, which stops the copy after the current chunk. A paused or failed transfer
 * deletes the partial file and resets the info state to 0, while a finished one sets state 2 and
 * posts a final progress message.
 */
package com.tordeno.maestroconsole.util;

import android.os.Handler;
import android.os.Message;

import com.tordeno.maestroconsole.MainPage;
import com.tordeno.maestroconsole.bean.BgvInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {

    private String loadUrl = "";
    private String filePath;
    /**
     * Volatile because pause runs on the caller's thread while the worker checks the flag between
     * chunks.
     */
    private volatile boolean isLoading;
    private BgvInfo info = null;
    private Handler mHandler;

    private static final int TIME = 100;
    /**
     * Minimum number of milliseconds between progress messages.
     */
    private static final int UpdateTime = 1000;

    public Downloader(BgvInfo bgvInfo, Handler handler) {
        if (bgvInfo != null) {
            info = bgvInfo;
            filePath = info.getBgvPath();
            loadUrl = info.getBgvUrl();
        }
        mHandler = handler;
    }

    public void download() {
        isLoading = true;
        new Thread(new MyLoadThread()).start();
    }

    public void pause() {
        isLoading = false;
        MainPage.LOG("load pause!!");
    }

    private void deleteLoadFail(File file) {
        if (file != null && file.exists()) {
            file.delete();
            MainPage.LOG("delete complete!");
        }
    }

    class MyLoadThread implements Runnable {

        @Override
        public void run() {
            File mpFile = null;

            MainPage.LOG("into the download()2");
            InputStream in = null;
            try {

                URL url = new URL(loadUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    MainPage.LOG("preparing loading....");
                    int length = conn.getContentLength();
                    in = conn.getInputStream();

                    mpFile = new File(filePath);

                    File parent = mpFile.getParentFile(); //获取父目录
                    if (parent != null && !parent.exists()) //判断是否存在该目录
                    {
                        parent.mkdirs(); //创建目录
                    }

                    FileOutputStream fOut = new FileOutputStream(mpFile);
                    byte[] b = new byte[4096];
                    int len = 0;
                    long sTime = System.currentTimeMillis();
                    long eTime = 0;
                    long total = 0;
                    int per = 0;
                    while (isLoading && (len = in.read(b)) > 0) {
                        fOut.write(b, 0, len);
                        eTime = System.currentTimeMillis();
                        total += len;
                        if (length != 0) {
                            // The product is computed as a long before narrowing; for example,
                            // 1,500,000 of 3,000,000 bytes gives 150,000,000 / 3,000,000 = 50. A
                            // zero length leaves per at its last value.
                            per = (int) (total * 100 / length);
                        }

                        // Skips the message unless a second has passed since the last one or the
                        // percentage is exactly 100.
                        if ((eTime - sTime) < UpdateTime && per != 100) {
                            continue;
                        }

                        sTime = eTime;
                        Message msg = mHandler.obtainMessage(Constant.MSG_UPDATE_PROGRESS);
                        msg.arg1 = per;
                        msg.obj = info;
                        mHandler.sendMessage(msg);
                    }

                    fOut.flush();
                    fOut.close();
                    in.close();
                    // Counts as complete if the loop ended with the flag still set, meaning the
                    // stream ran out, or if the percentage reached 100 before a pause.
                    if (isLoading || per >= 100) {
                        MainPage.LOG("loading complete....");
                        info.setState(2);
                        Message message = mHandler.obtainMessage(Constant.MSG_UPDATE_PROGRESS, info);
                        message.arg1 = per;
                        mHandler.sendMessage(message);
                    } else {
                        MainPage.LOG("entering delete!");
                        deleteLoadFail(mpFile);
                        info.setState(0);
                    }
                } else {
                    MainPage.LOG("CONNECT FAIL");
                }
            } catch (Exception e) {
                MainPage.LOG("catch error[" + e.getMessage() + "]");
                e.printStackTrace();
                // Any failure, such as a bad URL or an I/O error, removes whatever partial file
                // exists. mpFile is still null if the failure came before the file was opened, so
                // in that case nothing is deleted.
                deleteLoadFail(mpFile);
                info.setState(0);
            }
        }
    }
}
