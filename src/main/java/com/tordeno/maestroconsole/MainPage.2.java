package com.tordeno.maestroconsole;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.tordeno.maestroconsole.ble.BLEUtils;
import com.tordeno.maestroconsole.ble.BluetoothLeClass;
import com.tordeno.maestroconsole.util.Utils;
import com.tordeno.maestroconsole.view.SideBar;
import com.tordeno.maestroconsole.view.StrokeTextView;
import com.tordeno.maestroconsole.wifi.Lyrics;
import com.tordeno.maestroconsole.wifi.ReceiveCallback;
import com.tordeno.maestroconsole.wifi.SocketController;
import com.tordeno.maestroconsole.wifi.WifiUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainPage extends Activity implements View.OnClickListener, ReceiveCallback, SideBar.OnTouchingLetterChangedListener {

    /**
     * Used with String.matches, this accepts a string whose first character is an ASCII letter and
     * which contains no line break.
     */
    String regex = "[a-zA-Z]+.*";

    boolean first = false;

/* BLE */
    String deviceModel = "";
    long sTime = 0;
    Handler bleHandler = new BLEHandler(this);
    boolean initDone = false;
    int connectType = -1;   // -1: not connected, 1: BLE, 2: Wi-Fi
    boolean isPoweredUp;
    boolean getDBReply;
    boolean playState;
    int stateCount;
    boolean isBtConnected;
    BluetoothLeClass mBLE;
    Timer mTimer;
    private String receiveMsg = "";
    final List<String> cmdList = new ArrayList<>();
    String lastCMDStr = "";
    List<String> songDbIdList = new ArrayList<>();
    final Object lock2 = new Object();
    private BluetoothLeClass.OnDisconnectListener mOnDisConnected = new BluetoothLeClass.OnDisconnectListener() {

        @Override
        public void onDisconnect(BluetoothGatt gatt) {
            isBtConnected = false;
            resetAll();
            // Pending messages and runnables on handler are dropped so that nothing queued before
            // the disconnect runs afterwards. bleHandler is left alone so message 11 is delivered.
            handler.removeCallbacksAndMessages(null);
            bleHandler.sendEmptyMessage(11);
        }
    };
    private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {

        @Override
        public void onServiceDiscover(BluetoothGatt gatt) {
            isBtConnected = true;
            bleHandler.sendEmptyMessage(10);
            // Notifications are enabled before the send timer starts, so replies to the first
            // queued commands can be received.
            mBLE.setCharacteristicNotify(BLEUtils.READ_SERVICE_UUID,
                    BLEUtils.READ_CHARAS_UUID, BLEUtils.READ_DESCR_UUID);

            bleHandler.sendEmptyMessageDelayed(18, 2000);

            // A TimerTask can be scheduled only once, so one Timer is kept for the activity's
            // lifetime. A later service discovery reuses the running task instead of scheduling it
            // again.
            if (mTimer == null) {
                mTimer = new Timer();
                // The task starts after 100 ms and then runs every 1 ms. Each tick sends at most
                // one command.
                mTimer.schedule(task, 100, 1);
            }
        }
    };
    // Sends the queued BLE commands one at a time; a command that expects a reply
    // blocks the queue until it is answered or times out after 5 s.
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if ("".equals(lastCMDStr) && cmdList.size() > 0) {
                mBLE.send(cmdList.get(0));
                // The command type is the second byte of the hex string (characters 2 and 3), so
                // every queued command needs at least four characters. A shorter one throws on the
                // Timer thread, and an uncaught exception there stops the Timer for good.
                String type = cmdList.get(0).substring(2, 4);
                // Types 00, 12 and 0D get no reply, so the queue moves on at the next tick. Every
                // other type holds the queue through lastCMDStr.
                if (type.equals("00")
                        || type.equals("12")
                        || type.equals("0D")) {
                    lastCMDStr = "";
                } else {
                    lastCMDStr = cmdList.get(0);
                    Message msg = bleHandler.obtainMessage(14);
                    msg.obj = cmdList.get(0);
                    bleHandler.sendMessageDelayed(msg, 5000);
                }
                // The command is removed only after it has been sent and its type checked, so it
                // stays at the head of the list until then.
                cmdList.remove(0);
            }
        }
    };
    private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BluetoothLeClass.OnDataAvailableListener() {


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            LOG("onCharacteristicRead ...");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LOG("onCharRead " + gatt.getDevice().getName() + " read "
                        + characteristic.getUuid().toString() + " -> "
                        + BLEUtils.bytesToHexString(characteristic.getValue()));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic) {

            // The written value is passed to bleHandler, so it is handled on that handler's
            // thread, not on the GATT callback thread.
            Message msg = bleHandler.obtainMessage(9);
            msg.obj = characteristic.getValue();
            bleHandler.sendMessage(msg);
        }

        @Override
        public void writeToCharacteristic(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
        }
    };

    public final int LOAD_MORE_COUNT = 100;

    /* 首页 */
    SocketController socketController;
    final List<Object> reservedList = new ArrayList<>();
    final List<Object> historyList = new ArrayList<>();
    final List<Object> recList = new ArrayList<>();

    /* 歌词 */
    StrokeTextView[] textViewFullLyrics = new StrokeTextView[2];
    long t1, t2;
    int count2;
    boolean lyricsDisplayOn, isNew = false, newDisplay, cutDownDisplay;
    private int lastAudioCurrentPlayTime = -1, audioCurrentPlayTime;
    int preLyricsTimePos1, preLyricsTimePos2, preLine1, preLine2, prePreLine1,
            prePreLine2, timeCount, gender1, gender2, lastGender = -1, lyricsSelect,
            lyricsSelectNext, playMode, lastCutDownLvl = -1, countPeriod = 100,
            LYRICS_PERIOD = 10;
    /**
     * The per-tick step starts at LYRICS_PERIOD and is later adjusted within the clamp range.
     */
    int speed = LYRICS_PERIOD;
    private int width, cutDownLineNo = -1, reservedIndex = 0, skipCount = 0;
    long tt1, tt2;
    private boolean cutDownNextLine = false, cutDownSwitch = false;
    boolean songPause, songPauseCheck;
    long songCheckTime;
    private String downloadPath = "";

    /* control_ui */
    ImageView coStop, coJump, coPitch, coScore, reservedIndicator;
    private int curPageInx = 0;
    ImageView eqMusicMinus, eqEchoMinus, eqTempoMinus, eqKeyMinus, eqMusicPlus,
            eqEchoPlus, eqTempoPlus, eqKeyPlus;
    int currentLine;
    boolean songJump;
    /**
     * A single thread runs the submitted updates one after another in submission order.
     */
    ExecutorService updateServices = Executors.newSingleThreadExecutor();
    ExecutorService normalExecutor = Executors.newCachedThreadPool();
    List<View> viewList = new ArrayList<>();
    boolean onPause = false;
    boolean songPlayCompleted = true;

    /**
     * Clicks from this panel are forwarded with performClick, so they run the same handlers as the
     * main controls. The four tab buttons toggle their content instead.
     */
    private View.OnClickListener pcListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.music_control_stop:
                    coStop.performClick();
                    break;
                case R.id.music_control_jump:
                    coJump.performClick();
                    break;
                case R.id.music_control_music_plus:
                    eqMusicPlus.performClick();
                    break;
                case R.id.music_control_echo_plus:
                    eqEchoPlus.performClick();
                    break;
                case R.id.music_control_tempo_plus:
                    eqTempoPlus.performClick();
                    break;
                case R.id.music_control_key_plus:
                    eqKeyPlus.performClick();
                    break;
                case R.id.music_control_music_minus:
                    eqMusicMinus.performClick();
                    break;
                case R.id.music_control_echo_minus:
                    eqEchoMinus.performClick();
                    break;
                case R.id.music_control_tempo_minus:
                    eqTempoMinus.performClick();
                    break;
                case R.id.music_control_key_minus:
                    eqKeyMinus.performClick();
                    break;
                case R.id.music_control_score:
                    coScore.performClick();
                    break;
                case R.id.music_control_pitch2:
                    coPitch.performClick();
                    break;
                case R.id.music_control_pitch:
                case R.id.music_control_ms:
                case R.id.music_control_bgv:
                case R.id.music_control_reserve:
                    switchTabContent(v, !v.isSelected());
                    break;
                default:
                    break;
            }
        }
    };

    private String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    TextView[] navTexts = new TextView[5];
    ImageView[] navImages = new ImageView[5];

    View.OnClickListener keycodeListener = v -> {
        String keyHexString = "";
        switch (v.getId()) {
            case R.id.keycode_up:
                // The BLE and Wi-Fi key codes differ. For digits, BLE starts at C0 for key 1 and
                // puts key 0 at C9, while Wi-Fi uses C0 to C9 in order. For example, key 3 sends
                // C2 over BLE and C3 over Wi-Fi.
                keyHexString = connectType == 1 ? "E7" : "CA";
                break;
            case R.id.keycode_down:
                keyHexString = connectType == 1 ? "E8" : "CB";
                break;
            case R.id.keycode_left:
                keyHexString = connectType == 1 ? "E9" : "CC";
                break;
            case R.id.keycode_right:
                keyHexString = connectType == 1 ? "EA" : "CD";
                break;
            case R.id.keycode_back:
                keyHexString = connectType == 1 ? "EC" : "CF";
                break;
            case R.id.keycode_play:
                if (connectType == 1) {
                    keyHexString = "EB";
                    break;
                }
                keyHexString = "CE";
                // For the play key in playMode 1, the current device position is recorded 50 ms
                // later. The lyrics timer compares against it to tell pause from resume.
                if (playMode == 1) {
                    bleHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            songPauseCheck = true;
                            songCheckTime = Utils.audioCurrentPlayTime;
                        }
                    }, 50);
                }
                break;
            case R.id.keycode_res:
                keyHexString = connectType == 1 ? "EE" : "D0";
                break;
            case R.id.keycode_rec:
                keyHexString = connectType == 1 ? "80" : "D2";
                break;
            case R.id.keycode_usb:
                keyHexString = connectType == 1 ? "81" : "D1";
                break;
            case R.id.keycode_0:
                keyHexString = connectType == 1 ? "C9" : "C0";
                break;
            case R.id.keycode_1:
                keyHexString = connectType == 1 ? "C0" : "C1";
                break;
            case R.id.keycode_2:
                keyHexString = connectType == 1 ? "C1" : "C2";
                break;
            case R.id.keycode_3:
                keyHexString = connectType == 1 ? "C2" : "C3";
                break;
            case R.id.keycode_4:
                keyHexString = connectType == 1 ? "C3" : "C4";
                break;
            case R.id.keycode_5:
                keyHexString = connectType == 1 ? "C4" : "C5";
                break;
            case R.id.keycode_6:
                keyHexString = connectType == 1 ? "C5" : "C6";
                break;
            case R.id.keycode_7:
                keyHexString = connectType == 1 ? "C6" : "C7";
                break;
            case R.id.keycode_8:
                keyHexString = connectType == 1 ? "C7" : "C8";
                break;
            case R.id.keycode_9:
                keyHexString = connectType == 1 ? "C8" : "C9";
                break;

            default:
                LOG("Invalid hex string>>>>>>>");
                break;
        }

        if (TextUtils.isEmpty(keyHexString) == false) {
            // Any connectType other than 1, including -1, goes out on the Wi-Fi path.
            if (connectType == 1) {
                unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_ROCKEY, keyHexString, true);
            } else {
                unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_ROCKEY, keyHexString);
            }
        }
    };

    View.OnClickListener controlListener = v -> {
        String keyHexStr = "";
        switch (v.getId()) {
            case R.id.remote_bgv:
                keyHexStr = connectType == 1 ? "71" : "84";
                break;
            case R.id.remote_score:
                keyHexStr = connectType == 1 ? "70" : "83";
                break;
            case R.id.remote_record:
                keyHexStr = connectType == 1 ? "E1" : "82";
                break;
            case R.id.remote_pitch:
                keyHexStr = connectType == 1 ? "72" : "81";
                break;
            case R.id.remote_jump:
                if (connectType == 1) {
                    keyHexStr = "DB";
                } else {
                    keyHexStr = "80";
                    // Only the Wi-Fi jump sets this flag, so the lyrics timer resynchronises on
                    // its next tick.
                    songJump = true;
                }
                break;
            case R.id.remote_key_plus:
                // These keys use the same code on both transports. The ternary keeps the layout of
                // the other cases.
                keyHexStr = connectType == 1 ? "78" : "78";
                break;
            case R.id.remote_key_minus:
                keyHexStr = connectType == 1 ? "79" : "79";
                break;
            case R.id.remote_tempo_plus:
                keyHexStr = connectType == 1 ? "7E" : "7E";
                break;
            case R.id.remote_tempo_minus:
                keyHexStr = connectType == 1 ? "7F" : "7F";
                break;
            case R.id.remote_echo_plus:
                keyHexStr = connectType == 1 ? "7A" : "7A";
                break;
            case R.id.remote_echo_minus:
                keyHexStr = connectType == 1 ? "7B" : "7B";
                break;
            case R.id.remote_mic_plus:
                keyHexStr = connectType == 1 ? "76" : "76";
                break;
            case R.id.remote_mic_minus:
                keyHexStr = connectType == 1 ? "77" : "77";
                break;
            case R.id.remote_music_plus:
                keyHexStr = connectType == 1 ? "74" : "74";
                break;
            case R.id.remote_music_minus:
                keyHexStr = connectType == 1 ? "75" : "75";
                break;
            case R.id.remote_stop:
                keyHexStr = connectType == 1 ? "CE" : "EB";
                break;
            case R.id.remote_pause:
                keyHexStr = connectType == 1 ? "D8" : "CE";
                break;
            case R.id.remote_next:
                keyHexStr = connectType == 1 ? "E4" : "EB";
                break;
            case R.id.remote_melody:
                keyHexStr = connectType == 1 ? "85" : "EA";
                break;

            default:
                LOG("Invalid hex string>>>>>>>");
                break;
        }

        if (TextUtils.isEmpty(keyHexStr) == false) {
            if (connectType == 1) {
                unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_ROCKEY, keyHexStr, true);
            } else {
                unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_ROCKEY, keyHexStr);
            }
        }
    };

    private View.OnClickListener mIndicatorListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.reserved_title_play:
                    reservedIndicator.animate().x(0)
                            .setDuration(100);
                    reservedIndex = 0;
                    mReservedAdapter.setData(reservedList, connectType);
                    stopRecPlay();
                    break;
                case R.id.reserved_title_played:
                    reservedIndicator
                            .animate()
                            .x((int) Math
                                    .ceil(width / 3.0))
                            .setDuration(100);
                    reservedIndex = 1;
                    mReservedAdapter.setData(historyList, connectType);
                    stopRecPlay();
                    break;
                case R.id.reserved_title_rec_list:
                    reservedIndicator
                            .animate()
                            .x((int) Math.ceil(width * 2 / 3.0))
                            .setDuration(100);
                    reservedIndex = 2;
                    // The recording tab always passes list type 2 and does not call stopRecPlay,
                    // unlike the other two tabs.
                    mReservedAdapter.setData(recList, 2);
                    break;
                default:
                    break;
            }
        }
    };


    /******************** 歌词相关 ************************/
    long cTime = 0;
    Lyrics lyrics = new Lyrics();
    Handler updateHandler = new Handler();
    Handler lyricsHandler = new Handler();

    int[] prePos = new int[]{0, 0};
    String[] preCs = new String[]{"", ""};
    boolean prepareReady, preLine1Clean, preLine2Clean;
    String hexStr = "";

    // Advances the estimated play position by one tick and refreshes the lyrics;
    // the position is resynchronised with the device every countPeriod ticks.
    Runnable lyricsTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (connectType == 2) {
                if (socketController == null || songPause) {
                    return;
                }
                // count2 cycles from 0 to countPeriod - 1, so with countPeriod 100 the device is
                // asked for its position once every 100 ticks. The estimate still advances on that
                // tick.
                if (count2 == 0) {
                    downloadService.execute(new Runnable() {
                        @Override
                        public void run() {
                            SocketController.client.getTransceiver().send("AA1203");
                        }
                    });
                }
                // A Wi-Fi jump leaves the estimate untouched for this tick and re-queries the
                // device position instead.
                if (songJump) {
                    songJump = false;
                    downloadService.execute(new Runnable() {
                        @Override
                        public void run() {
                            SocketController.client.getTransceiver().send("AA1203");
                        }
                    });
                    LOG("songJump");
                } else {
                    // Clamp the step to between LYRICS_PERIOD - 2 and LYRICS_PERIOD + 5. With
                    // LYRICS_PERIOD 10 that is 8 to 15 per tick.
                    if (speed <= LYRICS_PERIOD - 2) {
                        speed = LYRICS_PERIOD - 2;
                    }
                    if (speed > LYRICS_PERIOD + 5) {
                        speed = LYRICS_PERIOD + 5;
                    }
                    audioCurrentPlayTime = audioCurrentPlayTime + speed;
                }
            } else {
                // This resolves a check armed by the play key. If the device position has moved
                // past the snapshot, playback is running; otherwise it counts as paused. The check
                // is used once and then cleared.
                if (songPauseCheck && songCheckTime > 0) {
                    if (Utils.audioCurrentPlayTime > songCheckTime) {
                        songPause = false;
                    } else {
                        songPause = true;
                    }
                    songPauseCheck = false;
                    songCheckTime = 0;
                }
                if (songPause) {
                    return;
                }
                // On the sync tick this branch does not advance the estimate. It samples
                // wall-clock time and device position instead. The first sample only fills t1 and
                // tt1, and later samples feed calcLyricSpeed.
                if (count2 == 0) {
                    if (t1 == 0) {
                        t1 = System.currentTimeMillis();
                        tt1 = Utils.audioCurrentPlayTime;
                    } else {
                        t2 = System.currentTimeMillis();
                        tt2 = Utils.audioCurrentPlayTime;
                        calcLyricSpeed();
                    }
                } else {
                    if (speed < LYRICS_PERIOD - 2) {
                        speed = LYRICS_PERIOD - 2;
                    }
                    if (speed > LYRICS_PERIOD + 5) {
                        speed = LYRICS_PERIOD + 5;
                    }
                    audioCurrentPlayTime = audioCurrentPlayTime + speed;
                }
            }
            count2++;
            count2 = count2 % countPeriod;
            // lastAudioCurrentPlayTime starts at -1, so the first tick always draws. After that, a
            // tick that did not move the position draws nothing.
            if (lyricsDisplayOn && lastAudioCurrentPlayTime != audioCurrentPlayTime) {
                lastAudioCurrentPlayTime = audioCurrentPlayTime;
                // For a new song, all per-line lyric and countdown state is reset. Nothing is
                // drawn on this tick, and drawing starts on the next tick that changes the
                // position.
                if (newDisplay) {
                    preLyricsTimePos2 = 0;
                    preLyricsTimePos1 = 0;
                    preLine2 = -1;
                    preLine1 = -1;
                    preLine2Clean = true;
                    preLine1Clean = true;
                    prePreLine2 = -1;
                    prePreLine1 = -1;
                    gender1 = 0;
                    gender2 = 0;
                    currentLine = -1;
                    newDisplay = false;
                    cutDownDisplay = false;
                    cutDownNextLine = false;
                    cutDownSwitch = false;
                    cutDownLineNo = -1;
                    lastCutDownLvl = -1;
                    lastGender = -1;
                    prePos[0] = 0;
                    prePos[1] = 0;
                    preCs[0] = "";
                    preCs[1] = "";
                    prepareReady = true;
                } else {
                    if (!cutDownDisplay) {
                        // cutDownLineNo is -1 after a reset, so the start-of-song countdown is
                        // used. The in-play countdown is used only from line index 2 on.
                        if (cutDownLineNo < 2) {
                            displayCutDown(audioCurrentPlayTime);
                        } else {
                            displayCutDownDuringPlaying(audioCurrentPlayTime);
                        }
                    }
                    displayLyrics(audioCurrentPlayTime);
                }
            }
        }
    };

    Handler handler = new MessageHandler(this);

    /**
     * lastCutDownLvl is reset to -1 so the next countdown level is always redrawn, and both lyric
     * lines are blanked.
     */
    private Runnable resetCutDown = new Runnable() {
        @Override
        public void run() {
            cutDownDisplay = false;
            lastCutDownLvl = -1;
            textViewFullLyrics[0].setText("");
            textViewFullLyrics[1].setText("");
        }
    };

    ExecutorService downloadService = Executors.newCachedThreadPool();
    int dbIndex = 0;
    final Object lock = new Object();

    // Repeats the start-up queries every 2 s until the device has answered them.
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            boolean reset = false;
            // At most one query is sent per round, in this order: power-up status, then song
            // database id, then play state. Each waits until the one before has been answered.
            if (!isPoweredUp) {
                reset = true;
                unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_QUERY_SYSTEM_STATUS, "01", true);
            }
            if (!getDBReply && !reset) {
                reset = true;
                unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_QUERY_SONGDB_ID, "", true);
            }
            // Play state is asked for at most 10 times. After that, start-up finishes even without
            // an answer.
            if (!playState && !reset && stateCount < 10) {
                reset = true;
                unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_PLAY_STATE, "", true);
                stateCount++;
            }
            // Rounds repeat every 2 s on bleHandler, and initDone is set only in a round that
            // sends nothing.
            if (reset) {
                bleHandler.postDelayed(this, 2000);
            } else {
                initDone = true;
            }
        }
    };

    SongListAdapter mReservedAdapter;

}
