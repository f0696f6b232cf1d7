/*
 * Runs the console's network side as a lazily created singleton. getInstance builds a TcpClient
 * whose callbacks parse text replies, write streamed files to disk and forward events to the
 * registered ReceiveCallback, and each TCP connect also starts a UDP lyrics client on the same
 * host. Text replies carry a four-character type after two leading characters, and most of them
 * update Utils play state and pass a fixed string to the callback. A file transfer is announced by
 * a text reply that sets one static stream flag and the expected length; the byte callback then
 * writes chunks into the shared static stream fos until the end flag, a text end reply or, for bgv
 * and record, the byte count reaches that length. After a transfer ends the device is asked for
 * the lyrics time again, and destroy closes both clients and clears the singleton so the next
 * getInstance rebuilds everything.
 */
package com.tordeno.maestroconsole.wifi;

import android.annotation.SuppressLint;
import android.util.Log;

import com.tordeno.maestroconsole.MainPage;
import com.tordeno.maestroconsole.tcp.SocketTransceiver;
import com.tordeno.maestroconsole.tcp.TcpClient;
import com.tordeno.maestroconsole.tcp.UdpLyricsClient;
import com.tordeno.maestroconsole.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SocketController {
    /**
     * Held per instance, but the static TcpClient callbacks reach it only through
     * socketController, so once closeTcp clears that field no event is forwarded, even if the old
     * instance still holds a callback.
     */
    private ReceiveCallback receiveCallback;

    public static final String TAG = "Karaoke.SocketController";
	/**
	 * Gates LOG; when false, LOG writes nothing.
	 */
	public static boolean DEBUG = true;
    /**
     * Reset to false by init and set to true by closeTcp.
     */
    static boolean isExiting=false;

    /**
     * Replaced on every TCP connect by initLyricsClient and cleared by closeTcp.
     */
    public static UdpLyricsClient lyricsClient;

    /**
     * Created once per controller instance by initTcp; closeTcp disconnects it and sets it to
     * null, after which unionHexString only logs.
     */
    public static TcpClient client;

    public static SocketController socketController;

    @SuppressLint("LongLogTag")
	public static void LOG(String msg) {
		if(DEBUG) {
			// Concatenating with an empty string turns a null msg into the text null instead of
			// passing null on to Log.i.
			Log.i(TAG, "" + msg);
        }
	}

    public void setReceiveCallback(ReceiveCallback callback) {
        this.receiveCallback = callback;
    }

    /**
     * Double-checked creation: init, and with it a fresh TcpClient, runs only on the call that
     * creates the instance, and the instance is assigned before init so later callbacks can read
     * socketController.
     */
    public static SocketController getInstance() {
        if (socketController == null) {
            synchronized (SocketController.class) {
                if(socketController==null){
                    socketController = new SocketController();
                    init();
                }
            }
        }
        return socketController;
    }

    private static void init() {
        isExiting = false;

        initTcp();
    }

    /**
     * Called from each TCP onConnect; the old lyrics client is disconnected first, so only the
     * newest one stays connected. The new client targets the TCP client's host IP on
     * WifiUtils.UDP_LYRICS_SERVER_PORT, so client must already be set.
     */
    private static void initLyricsClient(){
        if(lyricsClient!=null){
            lyricsClient.disconnect();
        }
        lyricsClient = new UdpLyricsClient(WifiUtils.UDP_LYRICS_SERVER_PORT, client.getHostIP()) {
            @Override
            public void onReceive(String msg) {
                MainPage.LOG("lyricsClient onReceive--"+msg);
                try {
                    // A datagram such as TIME 1234 sets audioCurrentPlayTime to 1234; trim drops
                    // the space after the prefix, and a non-numeric rest throws
                    // NumberFormatException, which the catch only logs.
                    if (msg.startsWith("TIME")) {
                        Utils.audioCurrentPlayTime = Integer.parseInt(msg.substring("TIME".length()).trim());
                    }
                } catch (Exception e) {
                  LOG("onReceive parse error["+e.getMessage()+"]");
                }
            }

            @Override
            public void onConnected(String host) {
                LOG("lyricsClient onConnected@@@@host="+host);
                // Sends a TIME request once the UDP link is up; TIME replies are parsed by
                // onReceive above.
                lyricsClient.sendMessage("TIME");
            }

            @Override
            public void onDisconnect() {
                LOG("lyricsClient onDisconnect");
            }
        };
        lyricsClient.connect();
    }

    private static void initTcp(){
        client = new TcpClient() {
            @Override
            public void onConnect(SocketTransceiver transceiver) {
                // Order on connect: the callback hears of the connection first, then the lyrics
                // client is rebuilt against this host, then the device is asked for the lyrics
                // time over TCP.
                LOG("client onConnect@@@@@@@@@@@");
                if (socketController != null && socketController.receiveCallback != null) {
                    socketController.receiveCallback.onConnect(transceiver);
                }
                initLyricsClient();

                transceiver.send(Commands.CMD_START + Commands.UART_CMD_TYPE_LYRICS_TIME);
            }

            @Override
            public void onConnectFailed() {
                LOG("client onConnectFailed@@@@@@@@@@@");
                if (socketController != null && socketController.receiveCallback != null) {
                    socketController.receiveCallback.onConnectFailed();
                }
            }

            @Override
            public void onDisconnect(SocketTransceiver transceiver) {
                LOG("client onDisconnect@@@@@@@@@@@");
                if (socketController != null && socketController.receiveCallback != null) {
                    socketController.receiveCallback.onDisconnect(transceiver);
                }
                // Besides notifying the callback, the drop tears down the lyrics client and
                // reports the same AA1003-end string that the song-finished paths send.
                if(lyricsClient!=null){
                    lyricsClient.disconnect();
                }
                Utils.lastSongStart=false;
                if (socketController != null && socketController.receiveCallback != null) {
                    socketController.receiveCallback.onReceive(transceiver,"AA1003-end");
                }

                WifiUtils.STREAM_START = false;
                // A transfer cut off by the drop is closed and ended, so the next one writes a new
                // file.
                try {
                    if (fos != null) fos.close();
                } catch (IOException e) {
                    LOG("close file error[" + e.getMessage() + "]");
                }
                fos = null;
                dbStart = syncBgv = lyricsStart = recordStart = false;
            }

            @Override
            public void onReceive(SocketTransceiver transceiver, String reply) {
                if(reply!=null && !reply.startsWith("AA9205")) {
                    LOG("client onReceive@@@@@@@@@@@" + reply);
                }
                // A null reply, or one shorter than six characters, has no full type to switch on,
                // so it is dropped.
                if(reply==null || reply.length()<6) {
                    LOG("msg.length < 6 ,return.");
                    return;
                }
                // characters 2..5 of the reply carry the message type
                String type = reply.substring(2, 6);
                // For a reply AAwxyzDATA, type is wxyz and data is DATA.
                String data = reply.substring(6);
                switch (type) {
                    case Commands.REPLY_TYPE_LYRICS_TIME:
                        // lyrics time: first data character is skipped
                        try {
                            // Data needs more than one character: for data X4500 the first
                            // character is skipped and 4500 becomes audioCurrentPlayTime, which
                            // makes songStart true. AA1005 is sent on every valid time, but
                            // AA1003-start or -end fires only when songStart differs from
                            // lastSongStart; a parse failure is caught and logged.
                            if(data.length()>1) {
                               Utils.audioCurrentPlayTime = Integer.parseInt(data.substring(1));
                              if (socketController != null && socketController.receiveCallback != null) {
                                socketController.receiveCallback.onReceive(transceiver,"AA1005");
                              }
                              Utils.songStart = Utils.audioCurrentPlayTime>0;
                              if(Utils.lastSongStart!=Utils.songStart) {
                                 Utils.lastSongStart=Utils.songStart;
                                 if (socketController != null && socketController.receiveCallback != null) {
                                    socketController.receiveCallback.onReceive(transceiver, "AA1003"+(Utils.songStart?"-start":"-end"));
                                 }
                              }
                          }
                        } catch (Exception e) {
                            LOG("REPLY_TYPE_LYRICS_TIME error[" + e.getMessage() + "]");
                            e.printStackTrace();
                        }
                        break;
                    case Commands.REPLY_TYPE_BACK_TO_HOME:
                        LOG("REPLY_TYPE_BACK_TO_HOME@@@@@@@@@@@");
                        // Marks the song stopped without touching lastSongStart and forwards the
                        // raw reply.
                        Utils.songStart=false;
                        if (socketController != null && socketController.receiveCallback != null) {
                            socketController.receiveCallback.onReceive(transceiver,reply);
                        }
                        break;
                    case Commands.REPLY_TYPE_BGV_CURRENT_POSITION:
                        LOG("REPLY_TYPE_BGV_CURRENT_POSITION@@@@@@@@@@@"+data);
                        // Only logs a too-short position; the data is not used in either case.
                        if(data.length()<=1){
                            LOG("REPLY_TYPE_BGV_CURRENT_POSITION wrong@@@@@@@@@@@");
                        }
                        break;
                    case Commands.REPLY_TYPE_SONG_REPLAY:
                        LOG("REPLY_TYPE_SONG_REPLAY@@@@@@@@@@@");
                        break;
                    case Commands.REPLY_TYPE_SONG_SINGING:
                    case Commands.REPLY_TYPE_SONG_FINISHED:
                        // The shared case branches on the literal type: 8105 marks the song
                        // started and sends AA1003-start, 8205 marks it stopped and sends
                        // AA1003-end, both set lastSongStart, and the raw reply is then forwarded
                        // whatever the type.
                        if("8105".equals(type)) {
                            try {
                                Utils.songStart=true;
                                Utils.lastSongStart=true;

                                if (socketController != null && socketController.receiveCallback != null) {
                                    socketController.receiveCallback.onReceive(transceiver,"AA1003-start");
                                }
                            }catch (Exception e){
                                LOG("get currentItem error["+e.getMessage()+"]");
                                e.printStackTrace();
                            }
                        }else if("8205".equals(type)){
                            Utils.songStart=false;
                            Utils.lastSongStart=true;
                            if (socketController != null && socketController.receiveCallback != null) {
                                socketController.receiveCallback.onReceive(transceiver,"AA1003-end");
                            }
                        }
                        if (socketController != null && socketController.receiveCallback != null) {
                            socketController.receiveCallback.onReceive(transceiver,reply);
                        }
                        break;
                    case Commands.REPLY_TYPE_JUMP_TO_FANFARE:
                        // Marks the song stopped and reports AA1003-end without forwarding the raw
                        // reply.
                        Utils.songStart=false;
                        Utils.lastSongStart=true;
                        if ( socketController != null && socketController.receiveCallback != null) {
                            socketController.receiveCallback.onReceive(transceiver,"AA1003-end");
                        }
                        break;
                    case Commands.REPLY_TYPE_FILE_FETCH:
                        try {
                            LOG("REPLY_TYPE_FILE_FETCH@@@@@@@@@@@@@@@data="+ data);
                            // The first data character is skipped before matching start or end.
                            // For data -start bgv-2048-.mp4, cutting six characters and trimming
                            // leaves bgv-2048-.mp4, which splits into type bgv, length 2048 and
                            // extension .mp4. Empty data makes substring throw, which the outer
                            // catch logs.
                            if (data.substring(1).startsWith("start")) {
                                String[] parts = data.substring("-start".length()).trim().split("-");
                                // With fewer than two parts nothing is armed, and a non-numeric
                                // length throws before total or STREAM_START is touched.
                                if (parts.length >= 2) {
                                    String streamType = parts[0];
                                    fileLength = Long.parseLong(parts[1]);
                                    if(parts.length>2){
                                        WifiUtils.bgv_ext = parts[2];
                                    }
                                    total = 0;
                                    WifiUtils.STREAM_START = true;
                                    LOG("stream type="+streamType + ",fileLength="+ fileLength);
                                    // One flag is set per start; an unknown type sets none, so the
                                    // byte callback has no file to open. Only bgv notifies the
                                    // callback at start, with AA10020, the same form the byte
                                    // callback uses for bgv progress, at 0.
                                    switch (streamType) {
                                        case "db":
                                            dbStart = true;
                                            break;
                                        case "bgv":
                                            syncBgv = true;
                                            if (socketController != null && socketController.receiveCallback != null) {
                                                socketController.receiveCallback.onReceive(transceiver,"AA10020");
                                            }
                                            break;
                                        case "record":
                                            recordStart = true;
                                            break;
                                        case "lyrics":
                                            lyricsStart=true;
                                            break;
                                    }
                                }
                            } else if (data.substring(1).equals("end")) {
                                // A text end closes any open file and finalizes whichever flag is
                                // set first, in the order db, bgv, lyrics, record, as the byte
                                // callback does on its end chunk, and here also resets fileLength
                                // and total.
                                WifiUtils.STREAM_START = false;

                                try {
                                    if (fos != null) {
                                        fos.flush();
                                        fos.close();
                                        fos = null;
                                    }
                                }catch (Exception e){
                                    LOG("close db os error["+e.getMessage()+"]");
                                }

                                if(dbStart) {
                                    dbStart = false;
                                    fileLength=0;
                                    total=0;
                                    if (socketController != null && socketController.receiveCallback != null) {
                                        socketController.receiveCallback.onReceive(transceiver,"AA1000");
                                    }

                                    if (socketController != null) {
                                        // After a database transfer the song and favourite lists
                                        // are queried again; unionHexString sends nothing while
                                        // syncBgv is set.
                                        socketController.unionHexString(WifiUtils.CMDTYPE.CMD_TYPE_SONG_QUERY,"");
                                        socketController.unionHexString(WifiUtils.CMDTYPE.CMD_TYPE_FAV_QUERY,"");
                                    }
                                }else if(syncBgv) {
                                    syncBgv = false;
                                    fileLength=0;
                                    total=0;
                                    Utils.bgvSynced=true;
                                    if (socketController != null && socketController.receiveCallback != null) {
                                        socketController.receiveCallback.onReceive(transceiver,"AA1002100");
                                    }
                                }
                                else if(lyricsStart){
                                    lyricsStart=false;
                                    fileLength=0;
                                    total=0;
                                    // -1 clears the play time before the lyrics time is requested
                                    // again.
                                    Utils.audioCurrentPlayTime=-1;
                                    if (socketController != null) {
                                        socketController.unionHexString(WifiUtils.CMDTYPE.CMD_TYPE_LYRICS_TIME,"");
                                    }
                                    if ( socketController != null && socketController.receiveCallback != null) {
                                        // getInstance returns the existing controller here, since
                                        // the guard has just checked that socketController is not
                                        // null.
                                        getInstance().receiveCallback.onReceive(transceiver,"AA1001");
                                    }
                                }
                                else if(recordStart){
                                    recordStart=false;
                                    fileLength=0;
                                    total=0;

                                    if (socketController != null && socketController.receiveCallback != null) {
                                        socketController.receiveCallback.onReceive(transceiver,"AA1004100");
                                    }
                                }

                                // Sent after every text end, whichever flag was set, even when
                                // none was.
                                transceiver.send(Commands.CMD_START + Commands.UART_CMD_TYPE_LYRICS_TIME);
                            }
                        } catch (Exception e) {
                           LOG("CMD_TYPE_FILE_FETCH error [" + e.getMessage() + "]");
                        }
                        break;
                    default:
                        if (socketController != null && socketController.receiveCallback != null) {
                            socketController.receiveCallback.onReceive(transceiver,reply);
                        }
                        break;
                }// switch
            }

            @Override
            public void onReceive(SocketTransceiver transceiver, byte[] buffer, int offset, int len, boolean end) {
                try {
                    // The first chunk of a transfer opens the file chosen by the first set flag in
                    // the order db, bgv, lyrics, record. If none is set, f stays null, the
                    // FileOutputStream constructor throws and the catch only logs, so each chunk
                    // repeats this until a start reply arrives.
                    if (fos == null) {
                        File f = null;
                        if (dbStart) {
                            f = new File(WifiUtils.DATABASE_PATH);
                        } else if (syncBgv) {
                            // bgv files are numbered one above Utils.getBgvSize(): with 3
                            // reported, the name is 4 followed by the extension from the start
                            // reply, and fileInFolder rejects a name that resolves outside
                            // BGV_ROOT_PATH.
                            f = fileInFolder(Utils.BGV_ROOT_PATH, (Utils.getBgvSize()+1) + WifiUtils.bgv_ext);
                        } else if(lyricsStart){
                            f = new File(Utils.TEMP_PATH);
                        }else if(recordStart){
                            // Record files are named by the local date, a dash,
                            // WifiUtils.currentCode and record_ext, inside RECORD_ROOT_PATH.
                            f = fileInFolder(Utils.RECORD_ROOT_PATH, new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date())+"-"+WifiUtils.currentCode + WifiUtils.record_ext);
                        }

                        fos = new FileOutputStream(f);

                        // Start time of the transfer, used only for the cost logged at the end.
                        sTime = System.currentTimeMillis();
                    }

                    fos.write(buffer, offset, len);
                    total += len;
                    // end marks the last chunk: the file is closed and the flag finalized as in
                    // the text end reply, except that fileLength and total are left as they are.
                    if (end) {
                        fos.flush();
                        fos.close();
                        fos=null;

                        long eTime = System.currentTimeMillis();
                        double cost = (eTime - sTime) / 1000.0;
                        LOG("copy file cost=" + cost);
                        LOG("origin file length=" + fileLength + ",file length=" + total);
                        if (dbStart) {
                            dbStart = false;

                            // The digest is only logged, not compared with anything.
                            String s = WifiUtils.getFileMD5String(new File(WifiUtils.DATABASE_PATH));
                            LOG("new db file md5=" + s);

                            if (socketController != null && socketController.receiveCallback != null) {
                                socketController.receiveCallback.onReceive(transceiver,"AA1000");
                            }

                            if (socketController != null) {
                                socketController.unionHexString(WifiUtils.CMDTYPE.CMD_TYPE_SONG_QUERY, "");
                                socketController.unionHexString(WifiUtils.CMDTYPE.CMD_TYPE_FAV_QUERY, "");
                            }
                        } else if (syncBgv) {
                            syncBgv = false;
                            Utils.bgvSynced=true;
                            LOG("stream bgv end normal@@@@@@@@");
                            if ( socketController != null && socketController.receiveCallback != null) {
                                socketController.receiveCallback.onReceive(transceiver,"AA1002100");
                            }
                        }  else if (lyricsStart) {
                            lyricsStart = false;
                            LOG("stream lyric end normal@@@@@@@@");
                            if (socketController != null) {
                                socketController.unionHexString(WifiUtils.CMDTYPE.CMD_TYPE_LYRICS_TIME, "");
                            }
                            if ( socketController != null && socketController.receiveCallback != null) {
                                getInstance().receiveCallback.onReceive(transceiver,"AA1001");
                            }
                        }  else if(recordStart){
                            recordStart=false;
                            LOG("stream record end normal@@@@@@@@");
                            if (socketController != null && socketController.receiveCallback != null) {
                                socketController.receiveCallback.onReceive(transceiver,"AA1004100");
                            }
                        }
                        WifiUtils.STREAM_START = false;
                        transceiver.send(Commands.CMD_START + Commands.UART_CMD_TYPE_LYRICS_TIME);

                    }else if(syncBgv) {

                        // Progress and size checks sit inside the callback test, so without a
                        // callback a bgv transfer ends only by the end flag or the text end reply.
                        // For total 512 of fileLength 2048 the callback gets AA1002 with 25
                        // appended; the fileLength test avoids dividing by zero.
                        if (socketController != null && socketController.receiveCallback != null) {
                            if(fileLength!=0) {
                                socketController.receiveCallback.onReceive(transceiver,"AA1002"+(total * 100 / fileLength));
                            }

                            // A transfer can finish by size before any end flag: once total
                            // reaches fileLength the file is closed and the lyrics time requested.
                            // With fileLength 0 the first chunk already meets this.
                            if(total>=fileLength) {
                                syncBgv = false;
                                Utils.bgvSynced=true;
                                if (socketController != null && socketController.receiveCallback != null) {
                                    socketController.receiveCallback.onReceive(transceiver,"AA1002100");
                                }
                                LOG("stream bgv end by check data size@@@@@@@@");
                                WifiUtils.STREAM_START = false;

                                try {
                                    if (fos != null) {
                                        fos.flush();
                                        fos.close();
                                        fos = null;
                                    }
                                }catch (Exception e){
                                    LOG("close bgv os error["+e.getMessage()+"]");
                                }
                                transceiver.send(Commands.CMD_START + Commands.UART_CMD_TYPE_LYRICS_TIME);
                            }
                        }

                    }else if(recordStart) {

                        // Same progress and size handling as bgv, with AA1004 as the prefix and no
                        // synced flag; without a callback it likewise ends only by the end flag or
                        // text end.
                        if ( socketController != null && socketController.receiveCallback != null) {
                            if(fileLength!=0) {
                                socketController.receiveCallback.onReceive(transceiver,"AA1004"+(total * 100 / fileLength));
                            }

                            if(total>=fileLength){
                                recordStart=false;
                                if ( socketController != null && socketController.receiveCallback != null) {
                                    socketController.receiveCallback.onReceive(transceiver,"AA1004100");
                                }
                                WifiUtils.STREAM_START = false;
                                LOG("stream record end by check data size@@@@@@@@");
                                try {
                                    if (fos != null) {
                                        fos.flush();
                                        fos.close();
                                        fos = null;
                                    }
                                }catch (Exception e){
                                    LOG("close record os error["+e.getMessage()+"]");
                                    e.printStackTrace();
                                }
                                transceiver.send(Commands.CMD_START + Commands.UART_CMD_TYPE_LYRICS_TIME);
                            }

                        }
                    }

                }catch (Exception e) {
                    // A failure aborts only the current chunk; fos and the flags are left as they
                    // were, so later chunks carry on with the same state.
                    LOG("copy db error[" + e.getMessage() + "]");
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Resolves name inside folder and throws IOException when the canonical path leaves it, so a
     * name such as ../x is rejected. Requiring the trailing separator also stops a sibling like
     * folder2 from passing the prefix test, and a name such as . that resolves to the folder
     * itself fails too.
     */
    private static File fileInFolder(String folder, String name) throws IOException {
        File dir = new File(folder);
        File f = new File(dir, name);
        if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            throw new IOException("invalid file name [" + name + "]");
        }
        return f;
    }

    /**
     * Shared by every TcpClient callback: the text handler closes and nulls it, the byte handler
     * opens it on the first chunk, so only one file is open through it at a time.
     */
    static FileOutputStream fos = null;
    /**
     * Expected size from the start reply; bgv and record compare total against it for progress and
     * completion.
     */
    static long fileLength;

    /**
     * Bytes written in the current transfer; reset by each start reply.
     */
    static long total = 0;
    static long sTime;
    /**
     * Stream flags set by a start reply and cleared when that transfer ends or the TCP link drops;
     * the byte handler checks them in the order db, bgv, lyrics, record. syncBgv is public and
     * also blocks unionHexString.
     */
    static boolean dbStart = false;
    public static boolean syncBgv = false;
    static boolean recordStart = false;
    static boolean lyricsStart = false;

    /**
     * Builds a command as Commands.CMD_START, then the type code for type, then load, and sends it
     * over the current transceiver. Nothing is sent while a bgv sync runs or when the transceiver
     * is null, and a type with no case adds an empty code. Being synchronized on the instance,
     * concurrent commands are assembled one at a time.
     */
    private synchronized void unionHexString(WifiUtils.CMDTYPE type, String load) {
      if(socketController!=null && client!=null){
         if(!syncBgv) {

            String hexStr = Commands.CMD_START;
            String typeLen = "";
            switch (type) {

                case CMD_TYPE_ROCKEY:
                    typeLen = Commands.UART_CMD_TYPE_RCKEY;
                    break;
                case CMD_TYPE_DEVICE:
                    typeLen = Commands.UART_CMD_TYPE_DEVICE;
                    break;
                case CMD_TYPE_FAV_QUERY:
                    typeLen = Commands.UART_CMD_TYPE_FAV_QUERY;
                    break;
                case CMD_TYPE_FAV_ADD:
                    typeLen = Commands.UART_CMD_TYPE_FAV_ADD;
                    break;
                case CMD_TYPE_FAV_DEL:
                    typeLen = Commands.UART_CMD_TYPE_FAV_DEL;
                    break;
                case CMD_TYPE_QUERY_SONGDB_ID:
                    typeLen = Commands.UART_CMD_TYPE_QUERY_SONGDB_ID;
                    break;
                case CMD_TYPE_FILE_FETCH:
                    typeLen = Commands.UART_CMD_TYPE_FILE_FETCH;
                    break;
                case CMD_TYPE_SONG_QUERY:
                    typeLen = Commands.UART_CMD_TYPE_SONG_QUERY;
                    break;
                case CMD_TYPE_SONG_INSERT:
                    typeLen = Commands.UART_CMD_TYPE_SONG_INSERT;
                    break;

                case CMD_TYPE_SONG_APPEND:
                    typeLen = Commands.UART_CMD_TYPE_SONG_APPEND;
                    break;

                case CMD_TYPE_SONG_SWITCH:
                    typeLen = Commands.UART_CMD_TYPE_SONG_SWITCH;
                    break;

                case CMD_TYPE_SONG_MOVE:
                    typeLen = Commands.UART_CMD_TYPE_SONG_MOVE;
                    break;
                case CMD_TYPE_SONG_DEL:
                    typeLen = Commands.UART_CMD_TYPE_SONG_DEL;
                    break;

                case CMD_TYPE_SONG_PLAY:
                    typeLen = Commands.UART_CMD_TYPE_SONG_PLAY;
                    break;
                case CMD_TYPE_LYRICS_TIME:
                    typeLen = Commands.UART_CMD_TYPE_LYRICS_TIME;
                    break;
                default:
                    break;
            }
            hexStr += typeLen;
            hexStr += load;

            if (client.getTransceiver() != null) {
                client.getTransceiver().send(hexStr);
            }
        }
      } else {
        LOG("FAILED CMD TYPE client close*********" + type);
      }
    }

    /**
     * Shuts down networking through closeTcp; this controller is not reused afterwards, and
     * getInstance builds a new one.
     */
    public void destroy() {
        closeTcp();
    }

    private void closeTcp() {
        LOG("closeTcp@@@@@@@@@@@@@");
        // The TCP client is stopped first, then the lyrics client's send thread and link, and the
        // singleton is cleared only after both clients are shut down.
        isExiting = true;

        if(client!=null){
            client.disconnect();
            client = null;
        }

        if(lyricsClient!=null){
            // The lyrics client's send thread is stopped before its link is disconnected.
            if(lyricsClient.sendThread!=null){
                lyricsClient.sendThread.stopRun();
            }
            lyricsClient.disconnect();
            lyricsClient=null;
        }

        socketController = null;

        System.gc();
    }


}
