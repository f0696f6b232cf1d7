package com.tordeno.maestroconsole;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.tordeno.maestroconsole.tcp.SocketTransceiver;
import com.tordeno.maestroconsole.tcp.UdpClient;
import com.tordeno.maestroconsole.util.Utils;
import com.tordeno.maestroconsole.view.Pitch;
import com.tordeno.maestroconsole.view.SideBar;
import com.tordeno.maestroconsole.view.StrokeTextView;
import com.tordeno.maestroconsole.wifi.Lyrics;
import com.tordeno.maestroconsole.wifi.ReceiveCallback;
import com.tordeno.maestroconsole.wifi.SocketController;
import com.tordeno.maestroconsole.wifi.WifiUtils;
import java.util.concurrent.ExecutorService;

public class MainPage extends Activity implements View.OnClickListener, ReceiveCallback, SideBar.OnTouchingLetterChangedListener {

    ImageView bgvButton;
    boolean connectOn;
    private String currentIp;
    int currentLine;
    DeviceAdapter deviceAdapter;
    boolean isConnected;

    // Refer to display lyrics/pitch.
    boolean noteParse;
    int pastCharWidth1;
    int pastCharWidth2;
    Pitch pitch;
    boolean prepareReady;
    EditText searchEdit;
    SocketController socketController;
    ImageView tabPitch;
    TextView titleRec;
    UdpClient udpClient;
    private int curPageInx;
    StrokeTextView[] textViewFullLyrics;
    Lyrics lyrics;
    int preLyricsTimePos1;
    int preLyricsTimePos2;
    int preLine1;
    int preLine2;
    int prePreLine1;
    int prePreLine2;
    int gender1;
    int gender2;
    int lastGender;

    private int cutDownLineNo;
    private boolean cutDownNextLine;
    private boolean cutDownSwitch;
    private int skipCount;
    private Runnable resetCutDown;
    ExecutorService downloadService;
    String hexStr;
    boolean initDone;
    Handler handler;
    Handler bleHandler;
    int connectType;


    void displayLyrics(final int time) {
        int myTime = time;
        // For language 2 the time is moved 330 ms later for line lookup and pitch;
        // calLyricsPosition adds a further 500 ms.
        if (lyrics.getLanguage() == 2) {
            myTime += 330;
        }
        currentLine = lyrics.lyricsLine(myTime);

        // prepareReady is consumed here even when no next line exists, so this setup runs at most
        // once per set.
        if (prepareReady) {
            prepareReady = false;
            int line = lyrics.getNextLine(myTime);
            if (line < 0) {
                return;
            }

            // reset position;
            preLine1 = line;
            preLine2 = preLine1 + 1;
            preLyricsTimePos1 = 0;
            preLyricsTimePos2 = 0;
            // -1 marks a line with no fill drawn yet.
            pastCharWidth1 = -1;
            pastCharWidth2 = -1;

            gender1 = lyrics.getLineGender(preLine1);
            gender2 = lyrics.getLineGender(preLine2);
            if ( Utils.isArabic(lyrics.getLyricsLineString(preLine1)) ) {
                textViewFullLyrics[0].setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            } else {
                textViewFullLyrics[0].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            }

            LyricsScreenDisplay(lyrics.getLyricsLineString(preLine1), 0, -1, (lyrics.getLanguage() == 2), true, lyrics.getLyricsLineString(preLine2), 0, -1, (lyrics.getLanguage() == 2), true);

            prePreLine1 = preLine1;
            prePreLine2 = preLine2;
            lastGender = gender2;
        }

        if ((noteParse) && pitch != null && tabPitch.isSelected()) {
            pitch.setPos(myTime);
        }

        if (currentLine < 0) {
            // between lines: finish the shown pair, then handle a long gap before the next line
            if (skipCount < 10 && preLine1 > 2) {
                skipCount++;
                if (lyrics.getLanguage() == 2) {
                    pastCharWidth1 = 0;
                    pastCharWidth2 = 0;
                } else {
                    // fill the whole line
                    pastCharWidth1 = (int) textViewFullLyrics[0].getPaint().measureText(lyrics.getLyricsLineString(preLine1));
                    pastCharWidth2 = (int) textViewFullLyrics[1].getPaint().measureText(lyrics.getLyricsLineString(preLine2));
                }
                gender1 = lyrics.getLineGender(preLine1);
                gender2 = lyrics.getLineGender(preLine2);
                LyricsScreenDisplay(lyrics.getLyricsLineString(preLine1), pastCharWidth1, lyrics.getGenderColor(gender1), (lyrics.getLanguage() == 2), true, "", 0, 0, false, false);
                LyricsScreenDisplay("", 0, 0, false, false, lyrics.getLyricsLineString(preLine2), pastCharWidth2, lyrics.getGenderColor(gender2), (lyrics.getLanguage() == 2), true);
            }

            if (cutDownLineNo >= 2) {
                if (cutDownSwitch) {
                    cutDownSwitch = false;
                    handler.removeCallbacks(resetCutDown);
                    handler.postDelayed(resetCutDown, 2500);
                } else if (!cutDownNextLine && preLine1 != cutDownLineNo) {
                    preLine1 = cutDownLineNo;
                    preLyricsTimePos1 = 0;
                    pastCharWidth1 = -1;
                    gender1 = lyrics.getLineGender(preLine1);
                    if ( Utils.isArabic(lyrics.getLyricsLineString(preLine1)) ) {
                        textViewFullLyrics[0].setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    } else {
                        textViewFullLyrics[0].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    }
                    LyricsScreenDisplay(lyrics.getLyricsLineString(preLine1), 0, -1, (lyrics.getLanguage() == 2), true, "", 0, -1, false, false);
                    lastGender = gender1;

                    preLine2 = cutDownLineNo + 1;
                    preLyricsTimePos2 = 0;
                    pastCharWidth2 = -1;
                    gender2 = lyrics.getLineGender(preLine2);
                    LyricsScreenDisplay("", 0, -1, false, false, lyrics.getLyricsLineString(preLine2), 0, -1, (lyrics.getLanguage() == 2), true);
                    lastGender = gender2;
                }
            }
        } else {

            if (!cutDownNextLine && lyrics.getNextDuring(currentLine, currentLine+1) >= 5000) {
                if (currentLine >= 1) {
                    cutDownNextLine = true;
                    cutDownSwitch = true;
                    cutDownLineNo = currentLine + 1;
                }
            }

            // Moves view 0 to the first non-null line from currentLine that view 1 is not showing.
            // The first 10 calls only fill the old line and return early, skipping the progress
            // update below. skipCount is reset once the switch happens.
            if ((!cutDownNextLine) && (preLine1 < currentLine)) {
                int m = lyrics.getLineNumber();
                for (int i = currentLine; i < m; i++) {
                    if (lyrics.getLyricsLineString(i) != null && i != preLine2) {
                        if (skipCount < 10) {
                            skipCount++;
                            if (lyrics.getLanguage() == 2) {
                                pastCharWidth1 = 0;
                            } else {
                                // fill the whole line
                                pastCharWidth1 = (int) textViewFullLyrics[0].getPaint().measureText(lyrics.getLyricsLineString(preLine1));
                            }

                            gender1 = lyrics.getLineGender(preLine1);
                            LyricsScreenDisplay(lyrics.getLyricsLineString(preLine1), pastCharWidth1, lyrics.getGenderColor(gender1), (lyrics.getLanguage() == 2), true, "", 0, 0, false, false);
                            return;
                        } else {
                            preLyricsTimePos1 = 0;
                            pastCharWidth1 = -1;
                            preLine1 = i;
                            gender1 = lyrics.getLineGender(preLine1);
                            if ( Utils.isArabic(lyrics.getLyricsLineString(preLine1)) ) {
                                textViewFullLyrics[0].setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                            } else {
                                textViewFullLyrics[0].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            }
                            LyricsScreenDisplay(lyrics.getLyricsLineString(preLine1), 0, -1, (lyrics.getLanguage() == 2), true, "", 0, -1, false, false);
                            lastGender = gender1;
                            skipCount = 0;
                            break;
                        }
                    }
                }
            }

            // Same as above for view 1, avoiding the line view 0 shows.
            if ((!cutDownNextLine) && (preLine2 < currentLine)) {
                int m = lyrics.getLineNumber();
                for (int i = currentLine; i < m; i++) {
                    if (lyrics.getLyricsLineString(i) != null && i != preLine1) {
                        if (skipCount < 10) {
                            skipCount++;
                            if (lyrics.getLanguage() == 2) {
                                pastCharWidth2 = 0;
                            } else {
                                // fill the whole line
                                pastCharWidth2 = (int) textViewFullLyrics[0].getPaint().measureText(lyrics.getLyricsLineString(preLine2));
                            }
                            gender2 = lyrics.getLineGender(preLine2);
                            LyricsScreenDisplay("", 0, 0, false, false, lyrics.getLyricsLineString(preLine2), pastCharWidth2, lyrics.getGenderColor(gender2), (lyrics.getLanguage() == 2), true);
                            return;
                        } else {
                            preLyricsTimePos2 = 0;
                            pastCharWidth2 = -1;

                            preLine2 = i;
                            gender2 = lyrics.getLineGender(preLine2);
                            LyricsScreenDisplay("", 0, -1, false, false, lyrics.getLyricsLineString(preLine2), 0, -1, (lyrics.getLanguage() == 2), true);
                            lastGender = gender2;
                            skipCount = 0;
                            break;
                        }
                    }
                }
            }

            // The previous-line pair is only updated when both views have moved on.
            if (prePreLine1 != preLine1 && prePreLine2 != preLine2) {
                prePreLine1 = preLine1;
                prePreLine2 = preLine2;
            }

            if (currentLine == preLine1) {
                pastCharWidth1 = calLyricsPosition(0, preLine1, myTime);
                if (lyrics.getLanguage() != 2) {
                    // Keeps the fill from moving backwards when the time jitters. Outside language
                    // 2 the width only grows; for language 2 it only shrinks, and a previous value
                    // of 0 counts as "not set yet".
                    if (preLyricsTimePos1 >= pastCharWidth1) {
                        pastCharWidth1 = preLyricsTimePos1;
                    }
                } else {
                    if (preLyricsTimePos1 <= pastCharWidth1 && preLyricsTimePos1 > 0) {
                        pastCharWidth1 = preLyricsTimePos1;
                    }
                }

                // Redraws only when the width changed since the last call.
                if (pastCharWidth1 != preLyricsTimePos1) {
                    preLyricsTimePos1 = pastCharWidth1;

                    // When both lines have gender 3, line two is drawn with line one's progress
                    // width.
                    if (gender1 == gender2 && gender1 == 3) {
                        LyricsScreenDisplay(lyrics.getLyricsLineString(preLine1), pastCharWidth1, lyrics.getGenderColor(gender1), (lyrics.getLanguage() == 2), true, lyrics.getLyricsLineString(preLine2), pastCharWidth1, lyrics.getGenderColor(gender2), (lyrics.getLanguage() == 2), true);
                    } else {
                        LyricsScreenDisplay(lyrics.getLyricsLineString(preLine1), pastCharWidth1, lyrics.getGenderColor(gender1), (lyrics.getLanguage() == 2), true, "", 0, 0, false, false);
                    }
                }
            }


            if (preLine2 == currentLine) {
                pastCharWidth2 = calLyricsPosition(1, preLine2, myTime);
                if (lyrics.getLanguage() != 2) {
                    if (preLyricsTimePos2 >= pastCharWidth2) {
                        pastCharWidth2 = preLyricsTimePos2;
                    }
                } else {
                    if (preLyricsTimePos2 <= pastCharWidth2 && preLyricsTimePos2 > 0) {
                        pastCharWidth2 = preLyricsTimePos2;
                    }
                }

                if (pastCharWidth2 != preLyricsTimePos2) {
                    preLyricsTimePos2 = pastCharWidth2;
                    LyricsScreenDisplay("", 0, 0, false, false, lyrics.getLyricsLineString(preLine2), pastCharWidth2, lyrics.getGenderColor(gender2), (lyrics.getLanguage() == 2), true);
                }
            }
        }
    }

    private int calLyricsPosition(int tView, int line, int time) {

        int pastChar = 0;
        int perSent = 0;
        int pastCharWidth = 0;
        try {
            if (lyrics.getLanguage() == 2) {
                time += 500;
            }

            String s = lyrics.getLyricsLineString(line);
            if (TextUtils.isEmpty(s)) {
                // -1 marks an empty line; callers pass it through as the width.
                pastCharWidth = -1;
            } else {
                int len = s.length();
                if (len > 0) {
                    int pieceNo = lyrics.lyricsPieceNo(line, time);
                    // A time before the line's first piece gives no fill.
                    if (pieceNo < 0) {
                        return 0;
                    }

                    String s2 = lyrics.lyricsPiecesBefore(line, pieceNo);

                    pastChar = s2.length();
                    if (pastChar > s.length()) {
                        pastChar = s.length();
                    }
                    pastCharWidth = (int) textViewFullLyrics[tView].getPaint().measureText(s, 0, pastChar);

                    String s3 = lyrics.getLyricsPieceString(line, pieceNo);
                    if (TextUtils.isEmpty(s3)) {
                        return pastCharWidth;
                    }
                    int currentChar = s3.length();
                    if ((pastChar + currentChar) > s.length()) {
                        // Clamps the piece so it ends inside the line when the piece texts are
                        // longer than the line string.
                        pastChar = s.length() - currentChar;
                    }
                    if (pastChar < 0) {
                        pastChar = 0;
                    }
                    int currentCharWidth = (int) textViewFullLyrics[tView].getPaint().measureText(s, 0, pastChar + currentChar);
                    // Subtracting leaves only the width of the current piece.
                    currentCharWidth -= pastCharWidth; // char of current piece
                    int pieceDuring = lyrics.getPieceDuring(line, pieceNo);
                    if (pieceDuring != 0) {
                        // perSent is the progress through the current piece in units of 1/10000.
                        // For example, a piece that starts at 1000 ms and lasts 400 ms gives (100
                        // * 10000) / 400 = 2500 at time 1100, so a piece 80 px wide adds 20 px.
                        perSent = ((time - lyrics.getLyricsPiecePos(line, pieceNo)) * 10000) / pieceDuring;
                    }
                    int perSentPos = (int) ((currentCharWidth * perSent) / 10000.0);
                    pastCharWidth += perSentPos;
                    if (pastCharWidth < 0) {
                        pastCharWidth = 0;
                    }

                    if (lyrics.getLanguage() == 2) {
                        int tl = (int) textViewFullLyrics[tView].getPaint().measureText(s, 0, len);
                        // For language 2 the filled width is counted from the line's end. For
                        // example, a 300 px line with 120 px sung gives 180.
                        pastCharWidth = tl - pastCharWidth;
                    }
                } else if (lyrics.getLanguage() == 2) {
                    int tl = (int) textViewFullLyrics[tView].getPaint().measureText(s, 0, len);
                    int bl = textViewFullLyrics[tView].getWidth();
                    pastCharWidth = bl - (bl - tl) / 2;
                }
                // Nothing before the piece and no progress always gives 0, even for language 2, so
                // an untouched line draws unfilled.
                if (pastChar == 0 && perSent == 0) {
                    pastCharWidth = 0;
                }
            }
        } catch (Exception e) {
            LOG("calLyricsPosition error[" + e.getMessage() + "]");
            e.printStackTrace();
        }
        return pastCharWidth;
    }



    @Override
    //用户触碰屏幕的时候
    public boolean onTouchEvent(MotionEvent event) {
        // On page 2 any touch closes the keyboard of the search field.
        if(curPageInx == 2){
            hideInputMethod(searchEdit);
        }
        return super.onTouchEvent(event);
    }

    private void initTcp() {
        socketController = SocketController.getInstance();
        socketController.setReceiveCallback(this);
        // The button shows only once a song has started and init is done.
        if (Utils.songStart && initDone) {
            bgvButton.setVisibility(View.VISIBLE);
        } else {
            bgvButton.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onConnect(final SocketTransceiver transceiver) {
        LOG("client onConnect@@@@@@@@@@@");

        bleHandler.post(new Runnable() {
            @Override
            public void run() {
                String ip = transceiver.getInetAddress().getHostAddress();
                // Drops a leading slash if present, so the value matches what deviceAdapter holds.
                if (ip.startsWith("/")) {
                    ip = ip.substring(1);
                }
                deviceAdapter.setSelected(ip);

                showToast(getString(R.string.notice_connect_success));
                isConnected = true;
                connectOn = true;
                connectType = 2;
                currentIp = ip;
                titleRec.setVisibility(View.VISIBLE);
                updateConnectStatus();

                stopScan();
            }
        });


        // The device command carrying Build.PRODUCT goes out 50 ms after connect, on handler.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_DEVICE, Build.PRODUCT);
            }
        }, 50);
    }

    @Override
    public void onDisconnect(final SocketTransceiver transceiver) {
        LOG("client onDisconnect@@@@@@@@@@@");

        handler.post(new Runnable() {
            @Override
            public void run() {

                resetAll();
            }
        });

        // isConnected is cleared at once, before resetAll runs on handler.
        isConnected = false;
        WifiUtils.STREAM_START = false;
    }

    @Override
    public void onConnectFailed() {
        LOG("client onConnectFailed@@@@@@@@@@@");
        // Retries only while not connected; try2ConnectServer also does nothing once connectOn is
        // set.
        if (isConnected == false) {
            try2ConnectServer();
        }
    }

    @Override
    public void onReceive(SocketTransceiver transceiver, String s) {
        onMessageReceive2(s);
    }



    /**连接失败后尝试连接服务器*/
    private synchronized void try2ConnectServer() {
        // synchronized, so concurrent failures cannot both pass this check and create two
        // UdpClients.
        if (!connectOn) {
            LOG("try2ConnectServer@@@@@@@@@@@@@@");
            udpClient = new UdpClient(handler, this);
            udpClient.connect();
        }
    }





    /**拼16进制cmd*/
    private synchronized void unionHexString2(final WifiUtils.CMDTYPE type, String load){
        // Cleared first, so an early return leaves hexStr empty.
        hexStr = "";

        if(socketController == null || SocketController.client == null){
            LOG("FAILED CMD TYPE client close*********"+type);
            return;
        }

        // The frame is "AA", then the four-hex-digit code for the type, then the payload. An
        // unmatched type adds nothing between them.
        hexStr = "AA";
        String typeLen = "";
        switch (type) {
            case CMD_TYPE_ROCKEY:
                typeLen = "0001";
                break;
            case CMD_TYPE_DEVICE:
                typeLen = "0105";
                break;
            case CMD_TYPE_FILE_FETCH:
                typeLen = "0305";
                break;
            case CMD_TYPE_SONG_QUERY:
                typeLen = "0400";
                break;
            case CMD_TYPE_SONG_INSERT:
                typeLen = "0505";
                break;
            case CMD_TYPE_SONG_APPEND:
                typeLen = "0605";
                break;
            case CMD_TYPE_SONG_SWITCH:
                typeLen = "0205";
                break;
            case CMD_TYPE_SONG_MOVE:
                typeLen = "0804";
                break;
            case CMD_TYPE_SONG_DEL:
                typeLen = "0902";
                break;
            case CMD_TYPE_SONG_PLAY:
                typeLen = "0A02";
                break;
            case CMD_TYPE_QUERY_SONGDB_ID:
                typeLen = "0D00";
                break;
            case CMD_TYPE_FAV_QUERY:
                typeLen = "0F01";
                break;
            case CMD_TYPE_FAV_ADD:
                typeLen = "1006";
                break;
            case CMD_TYPE_FAV_DEL:
                typeLen = "1103";
                break;
            case CMD_TYPE_LYRICS_TIME:
                typeLen = "1203";
                break;
            case CMD_TYPE_CURRENT_SONG:
                typeLen = "1306";
                break;
            default:
                break;
        }

        hexStr  += typeLen;
        hexStr  += load;
        // Without a transceiver nothing is sent, though hexStr keeps the built frame.
        if (SocketController.client.getTransceiver() == null) {
            return;
        }

        // keep this command, hexStr may be overwritten before the task runs
        final String cmd = hexStr;
        // The send runs on downloadService, not on the calling thread.
        downloadService.execute(new Runnable() {

            @Override
            public void run() {
                SocketController.client.getTransceiver().send(cmd);
            }
        });

    }
}
