/*
 * Runs a phone remote for a karaoke player linked either over Bluetooth LE or over a socket
 * connection. User actions become hex frames. BLE frames queue in cmdList, and a timer task
 * releases them one at a time, holding the queue until a reply arrives or a 5 s MSG_RESET_CMD
 * fires; socket frames go straight to an executor. BLE notifications collect in receiveMsg and are
 * cut, checksummed and parsed by subUsefulCmd, cmdSumCheck and onMessageReceive. Socket replies
 * are parsed by onMessageReceive2. Both parsers edit the shared queue, history and favorite lists
 * and refresh the adapters through the handlers, while a lyrics timer steps a local play-time
 * estimate that device reports correct.
 */
package com.tordeno.maestroconsole;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.Space;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.tordeno.maestroconsole.bean.BgvInfo;
import com.tordeno.maestroconsole.bean.KaraokeInfo;
import com.tordeno.maestroconsole.bean.MusicItem;
import com.tordeno.maestroconsole.ble.BLEUtils;
import com.tordeno.maestroconsole.ble.BluetoothLeClass;
import com.tordeno.maestroconsole.tcp.SocketTransceiver;
import com.tordeno.maestroconsole.tcp.UdpClient;
import com.tordeno.maestroconsole.util.CharacterParser;
import com.tordeno.maestroconsole.util.Constant;
import com.tordeno.maestroconsole.util.CustomAdapter;
import com.tordeno.maestroconsole.util.Downloader;
import com.tordeno.maestroconsole.util.Utils;
import com.tordeno.maestroconsole.view.CircleProgress;
import com.tordeno.maestroconsole.view.NoScrollViewPager;
import com.tordeno.maestroconsole.view.Pitch;
import com.tordeno.maestroconsole.view.PitchView;
import com.tordeno.maestroconsole.view.SideBar;
import com.tordeno.maestroconsole.view.StrokeTextView;
import com.tordeno.maestroconsole.view.WheelView;
import com.tordeno.maestroconsole.wifi.Commands;
import com.tordeno.maestroconsole.wifi.Lyrics;
import com.tordeno.maestroconsole.wifi.ReceiveCallback;
import com.tordeno.maestroconsole.wifi.SocketController;
import com.tordeno.maestroconsole.wifi.WifiUtils;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Main screen hosting the keypad, remote, song search, reserved and favorite pages. Commands go
 * over Bluetooth LE when connectType is 1 and over the Wi-Fi path otherwise. Device replies come
 * in through ReceiveCallback and are applied to the reserved, history, recommended and favorite
 * lists and to the play controls.
 */
public class MainPage extends Activity implements View.OnClickListener, ReceiveCallback,
        SideBar.OnTouchingLetterChangedListener {
    public final static String TAG = "KaraokeConsole.MainPage";
    // turns LOG output on or off
    public static boolean DEBUG = true;


    /**
     * Pixel width of the highlighted part of the lyric line in slot 0 (the second field is slot
     * 1), as last worked out by displayLyrics. The value -1 marks a slot whose line was just
     * replaced and has not been measured yet.
     */
    int pastCharWidth1 = 0;
    int pastCharWidth2 = 0;

    NoScrollViewPager mViewPager;
    ListView deviceListView;
    ListView lvSongSearch;
    ListView lvFavorite;
    ListView lvReserved;
    GridView gvReserve;
    GridView gvBgv;

    ProgressBar mProgress;
    ProgressBar progressBar;
    LinearLayout mLoadLayout;
    PopupWindow mPop;
    /**
     * Index of the last visible row in the song search list, refreshed on every scroll. After a
     * load-more step the list is scrolled back to it, so the rows the user was reading stay in
     * view.
     */
    int mLastItem;

    /**
     * The three list adapters differ by their type argument: 0 for search results, 1 for the
     * reserved page and 2 for favorites. The type decides which row buttons show and what the last
     * row button does.
     */
    SongListAdapter mSongAdapter;
    SongListAdapter mFavAdapter;
    SongListAdapter mReservedAdapter;

    SQLiteDatabase mSQLiteDatabase;

    // Nav
    LinearLayout navNavigation, navSongSearch, navFavorite, navReserved, navRemote;
    ImageView navNavigationIcon, navSongSearchIcon, navFavoriteIcon, navReservedIcon, navRemoteIcon;
    TextView navNavigationText, navSongSearchText, navFavoriteText, navReservedText, navRemoteText;
    /**
     * Indexed 0 to 4 in pager order (keypad, remote, search, reserved, favorites), so navSelected
     * can highlight a nav item straight from a pager index.
     */
    TextView[] navTexts = new TextView[5];
    ImageView[] navImages = new ImageView[5];

    // PlaybackPage
    LinearLayout tabReserveParent, tabControlParent, tabPitchParent, tabBgvParent;
    ImageView tabReserve, tabControl, tabPitch, tabBgv;
    LinearLayout songPage;

    RelativeLayout tabContentParent;
    RelativeLayout playbackPage;
    /**
     * Screen size in pixels, filled by getWindowPixels. The reserved tab indicator is a third of
     * width wide, and the device dialog is sized from both values.
     */
    private int height, width;

    LinearLayout searchArea;
    TextView searchBtnText;
    Button searchBtn, voiceSearchBtn;
    EditText searchEdit;

    SharedPreferences mPrefers;
    /**
     * Path of the background video now downloading, or empty when none is. A grid tap on this path
     * does not start playback, so a half-written file is not opened.
     */
    private String downloadPath = "";
    // last sent ble cmd
    String lastCMDStr = "";
    /**
     * Frame most recently built by unionHexString2, cleared at the start of each call. The send
     * runnable captures its own copy, so a later call cannot change a frame already queued.
     */
    String hexStr = "";

/* BLE */
    String deviceModel = "";
    /**
     * Song database ids gathered from the device's id replies until the one flagged as last
     * arrives. loadSongList and onCreateDB read it; it is cleared after loading, on BLE connect,
     * and by resetAll unless isLoading is set.
     */
    List<String> songDbIdList = new ArrayList<>();

    String regex = "[a-zA-Z]+.*";

    CircleProgress circle;

    TextView nowPlaying, nowSinger, titlePlay, titlePlayed, titleRec;

    ImageView bgvButton;
    SurfaceView surfaceBgv;
    /**
     * True between the surface callback's create and destroy events.
     */
    boolean surfaceCreated;
    ImageView coBgv, coScore, coRecord, coNext, coStop, coPause, coMelody, coJump, coPitch;

    ImageView imgSex1, imgSex2;

    Pitch pitch;
    PitchView pitchImage;

    /**
     * Set once the BLE song list has been refreshed. Until then a play-state reply only stores its
     * song number in curSongNumber, because the song cannot be looked up yet.
     */
    boolean dataUpdated;
    /**
     * Result of opening the lyric file in playVideo; the lyrics timer draws only while it is true.
     */
    boolean lyricsDisplayOn;

    // set by the first back press, cleared again after 3 seconds
    boolean backPressedOnce = false;
    /**
     * Set when start-up counts as complete: resetRunnable ran out of queries, a song-start or
     * play-state reply arrived, or the Wi-Fi init reply said ok. The playback page button shows a
     * notice instead of opening while it is false, and resetAll clears it.
     */
    boolean initDone = false;

    ImageView eqMicPlus, eqEchoPlus, eqKeyPlus, eqMusicPlus, eqTempoPlus;
    ImageView eqMicMinus, eqEchoMinus, eqKeyMinus, eqMusicMinus, eqTempoMinus;

    // Media control
    LinearLayout mediaControlParent;
    ImageView keycodeUp, keycodeDown, keycodeLeft, keycodeRight, keycodePlay;
    TextView keycodeRec, keycodeBack, keycodeRes, keycodeUsb;
    TextView keycode0, keycode1, keycode2, keycode3, keycode4, keycode5, keycode6, keycode7, keycode8,
            keycode9;

    /**
     * Rows added to the visible part of the search list per load-more step, and the number of rows
     * shown past the target of a letter jump.
     */
    public final int LOAD_MORE_COUNT = 100;
    /**
     * Pager index of the page now shown. Nav clicks and page swipes compare against it, so
     * choosing the page already shown does nothing.
     */
    private int curPageInx = 0;
    // runs the song-list updates one at a time, in order
    ExecutorService updateServices = Executors.newSingleThreadExecutor();
    /**
     * Cached pool for the background video list fetch and for the lyric and note downloads in
     * playVideo.
     */
    ExecutorService normalExecutor = Executors.newCachedThreadPool();

    /**
     * Cached pool used for song database loading and for every socket send, which keeps network
     * and disk work off the main thread.
     */
    ExecutorService downloadService = Executors.newCachedThreadPool();
    /**
     * The head of this list is the next song expected to start; 8105 removes index 0 only when its
     * code matches. onMessageReceive2 changes the list directly for 8105, 8905, 8805 and 8505, and
     * inside posted runnables for 8702, 8405, 8305 and 9405.
     */
    final List<Object> reservedList = new ArrayList<>();
    /**
     * Which list the reserved page shows: 0 the device queue, 1 the played history, 2 local
     * recordings. Reply handlers refresh mReservedAdapter only when the matching tab is active;
     * reserveGridAdapter always gets the queue.
     */
    private int reservedIndex = 0;

    boolean loading;

    /**
     * Sort column names for each transport, indexed by sortIndex like the sortArray labels shown
     * to the user.
     */
    String[] dbSortArrayWifi;
    String[] dbSortArrayBt;

    /**
     * sortIndex picks the sort order; for Wi-Fi lists 0 sorts by name, 1 by artist and 2 by
     * number, and 2 also disables the letter side bar outside search. favIndex is the favorite
     * list shown, 0 to 9.
     */
    int sortIndex = 0;
    int favIndex = 0;

    /**
     * Parallel arrays: nationArray holds the labels and nationCodeArray the codes used in queries,
     * both indexed by nationIndex. Device data can replace both, and nationIndex then goes back to
     * 0.
     */
    String[] nationArray;
    String[] nationCodeArray;
    int nationIndex = 0;
    ImageView reservedIndicator;

    // Favorite
    private String[] favArray;

    /**
     * Counts lyric ticks spent showing a finished line fully highlighted. Once it reaches 10, the
     * slot moves on to the next line and the count returns to 0.
     */
    private int skipCount = 0;
    /**
     * Guards the search list against stacking load-more or letter-jump requests. It is set when
     * one is queued and cleared when the handler carries it out.
     */
    boolean isLoading;

    /**
     * The song now playing, as a Wi-Fi record (wifiItem) or a BLE record (bleItem). Song info and
     * lyric downloads use the one that matches connectType.
     */
    KaraokeInfo wifiItem;
    MusicItem bleItem;  // store current song info
    /**
     * lock only wraps the executor submit in loadSongList; lock2 serialises the generic
     * command-result branch of onMessageReceive.
     */
    final Object lock = new Object();
    final Object lock2 = new Object();
    List<View> viewList = new ArrayList<>();
    CustomAdapter reserveGridAdapter, bgvGridAdapter;

    /**
     * Saved device entries, read from preferences at start and written back by saveAddress after a
     * rename.
     */
    Set<String> macSets;

    boolean isConnected;
    /**
     * Follows the song start and finish replies.
     */
    boolean isPlaying;
    /**
     * Set when the first entry of a queue or favorite list reply arrives. MSG_RESET_CMD then waits
     * 3 s more instead of resending and clears the flag, so a later timeout resends unless another
     * entry arrived meanwhile.
     */
    boolean isAnswering;
    final List<Object> historyList = new ArrayList<>();
    /**
     * BLE frames waiting to be sent. unionHexString appends, the timer task sends and removes the
     * head, and resetAll clears the list.
     */
    final List<String> cmdList = new ArrayList<>();
    Timer mTimer;

    /**
     * How many play-state queries resetRunnable has sent; it stops asking after 10.
     */
    int stateCount;
    /**
     * Background video file in use. It is null until playBgv first picks one and empty when no
     * file exists.
     */
    String bgvPath;

    boolean preLine1Clean;
    boolean preLine2Clean;
    /**
     * newDisplay asks the next lyrics tick to reset all line, highlight and countdown state;
     * preparePlay and the song replay reply set it.
     */
    boolean newDisplay;
    boolean isBtConnected;

    /**
     * Discovery client from try2ConnectServer; a new one is made on each attempt while no device
     * is connected.
     */
    UdpClient udpClient;
    Lyrics lyrics = new Lyrics();
    int lyricsSelectNext, lyricsSelect;
    /**
     * Device play time stored 50 ms after a play key press on the playback page. The next time
     * report compares against it to decide songPause.
     */
    long songCheckTime;

    boolean inSearchMode;
    // noteParse: refer to display lyrics/pitch.
    // isFavSync: set once favorite lists up to type 9 have arrived, so a later end of the queue
    // list does not restart the favorite chain.
    boolean noteParse, songJump, songPause, songPlayCompleted = true, songPauseCheck, isFavSync, isNew = false;
    /**
     * Lyric line numbers now shown in slot 0 and slot 1. prePreLine1 and prePreLine2 keep the pair
     * from before the last change of both slots.
     */
    int preLine1, preLine2, prePreLine1, prePreLine2;
    /**
     * Hex text of BLE notifications not yet cut into frames. bleHandler appends each notification,
     * and subUsefulCmd removes complete frames from the front.
     */
    private String receiveMsg = "";
    SocketController socketController;
    /**
     * Set when the lyric state is reset; the next displayLyrics call loads the first upcoming pair
     * of lines and clears it.
     */
    boolean prepareReady;
    Timer mLyricsTimer;

    /**
     * Counts F5 time frames modulo 10. Only the frame that arrives while it is 0 updates the
     * device play time, so one frame in ten is used.
     */
    int timeCount;

    /**
     * Last highlight width drawn for each slot. displayLyrics compares new widths against it, so
     * the highlight does not step back and unchanged widths are not redrawn.
     */
    int preLyricsTimePos1, preLyricsTimePos2;

	int playMode = 0; // 0: song page; 1: video

    /**
     * Gender codes of the lines in each slot; they pick the highlight colour through
     * lyrics.getGenderColor. currentLine is the line at the current time, below 0 between lines.
     */
    int gender1, gender2, noteValue, lastGender = -1, count, currentLine;
    Handler updateHandler = new Handler();
    /**
     * Lyric ticks between time requests on Wi-Fi and between time samples on BLE.
     */
    int countPeriod = 100;

    /**
     * Timer period in milliseconds, and also the nominal amount the play estimate advances per
     * tick.
     */
    int LYRICS_PERIOD = 10;
    /**
     * Current step per tick, set by calcLyricSpeed and clamped around LYRICS_PERIOD.
     */
    int speed = LYRICS_PERIOD;
    Handler lyricsHandler = new Handler();

    CharacterParser mCharacterParser;
    SortAdapter sortAdapter;
    AlertDialog downloadAlert;
    String[] sortArray;

    SideBar sideBar;
    TextView typeSort;
    TextView nationSort;

    ListView nationLV;

    /**
     * Progress dialog for video sync or recording download. showSyncDialog builds it, and it is
     * dismissed at 100 percent or by resetAll.
     */
    AlertDialog syncDialog;
    TextView syncMessage;

    /**
     * Set in onDestroy; stops showDeviceList and the scan message from opening dialogs or scanning
     * while the activity closes.
     */
    boolean isExiting;
    /**
     * Local recordings as KaraokeInfo rows, refilled by getRecList and shown when reservedIndex is
     * 2.
     */
    final List<Object> recList = new ArrayList<>();
    MediaPlayer recPlayer;

    // lyrics timer ticks, counted modulo countPeriod
    int syncTick;
    /**
     * Device chooser dialog; showDeviceList keeps at most one of them showing.
     */
    AlertDialog mDeviceAlert;
    DeviceAdapter deviceAdapter;

    BluetoothLeClass mBLE;
    /**
     * When set, surfaceCreated resumes the existing background player on the new surface instead
     * of restarting it, and clears the flag.
     */
    boolean onPause = false;

    /**
     * Set by the first usable play-state reply; resetRunnable stops asking for play state once it
     * is set.
     */
    boolean playState;

    /* 歌词 */
    StrokeTextView[] textViewFullLyrics = new StrokeTextView[2];
    WheelView wheelView;
    TextView textDialog;
    /**
     * Local estimate of the song position, in the units of Utils.audioCurrentPlayTime. Each lyrics
     * tick advances it and calcLyricSpeed corrects it.
     */
    private int audioCurrentPlayTime;
    /**
     * lastCutDownLvl is the countdown level last drawn, -1 for none. curSongNumber holds a
     * play-state song number that arrived before the song list was ready.
     */
    int lastCutDownLvl = -1, curSongNumber;
    /**
     * Estimate value at the last redraw; the timer skips drawing while the estimate has not moved.
     */
    private int lastAudioCurrentPlayTime = -1;

    /**
     * Runs general UI work on the main thread. Its queue is emptied on BLE disconnect and in
     * onDestroy.
     */
    Handler handler = new MessageHandler(this);
    private MediaPlayer aviPlayer;
    /**
     * True while a BLE or socket link is up. It makes the device dialog cancellable, stops new
     * discovery and turns the status tap into a disconnect prompt.
     */
    boolean connectOn =false;
    /**
     * Set when the device confirms power-up; until then unionHexString queues only status and
     * play-state queries.
     */
    boolean isPoweredUp = false;
    // ==================== Cut down =============
    boolean cutDownDisplay;
    /**
     * Lyric line after a long gap that the mid-song countdown counts toward, or -1. A value of 2
     * or more switches the timer from the song-start countdown to displayCutDownDuringPlaying.
     */
    private int cutDownLineNo = -1;
    /**
     * While set, line changes are frozen so the countdown target stays in place.
     */
    private boolean cutDownNextLine = false;
    /**
     * Set together with the countdown; the first tick between lines clears it and schedules
     * resetCutDown.
     */
    private boolean cutDownSwitch = false;

    /**
     * Label of the connected device in the status text: the BLE list label or the socket address.
     */
    private String currentIp;
    /**
     * sTime marks the start of timed steps, such as list replies and merges, so their cost can be
     * logged.
     */
    long cTime = 0, sTime = 0;

    /**
     * Last toast shown; showToast cancels it so messages do not pile up.
     */
    Toast toast;
    LinearLayout cutDownParent;
    int count3;
    private int lyricFullLen;
    // Bgv
    SurfaceHolder bgvHolder;
    /**
     * Player for the muted background video on bgvHolder.
     */
    MediaPlayer bgvPlayer;
    /**
     * Two samples of wall clock and device time, taken at sync points, from which calcLyricSpeed
     * works out the step. prevSyncClock 0 means no first sample has been taken yet.
     */
    long prevSyncClock, syncClock, prevSyncPlayTime, syncPlayTime;

    TextView connectStatus;
    ImageView connectStatusIcon;
    int connectType = -1;   // -1: not connected, 1: BLE, 2: Wi-Fi

    AlertDialog renameDialog;

    TextView versionName;

    AlertDialog downloadDialog;
    TextView downloadMsg;
    /**
     * True while a background video download runs; the grid download callback refuses to start
     * another until it ends.
     */
    boolean downloadBgv;

    TextView favNotice;
    /**
     * Handles BLE events, device list messages and many posted UI updates. onDestroy and resetAll
     * clear its queue.
     */
    Handler bleHandler = new BLEHandler(this);

    // tag for database
    boolean getDBReply;

    /**
     * Maps remote and EQ buttons to key codes sent as CMD_TYPE_ROCKEY. Buttons with two codes use
     * the first on BLE (connectType 1) and the second otherwise; the EQ keys share one code across
     * transports.
     */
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
                    // On Wi-Fi a jump makes the next lyrics tick ask the device for its time
                    // instead of stepping the estimate, because the position has moved.
                    songJump = true;
                }
                break;
            case R.id.remote_key_plus:
                keyHexStr = "78";
                break;
            case R.id.remote_key_minus:
                keyHexStr = "79";
                break;
            case R.id.remote_tempo_plus:
                keyHexStr = "7E";
                break;
            case R.id.remote_tempo_minus:
                keyHexStr = "7F";
                break;
            case R.id.remote_echo_plus:
                keyHexStr = "7A";
                break;
            case R.id.remote_echo_minus:
                keyHexStr = "7B";
                break;
            case R.id.remote_mic_plus:
                keyHexStr = "76";
                break;
            case R.id.remote_mic_minus:
                keyHexStr = "77";
                break;
            case R.id.remote_music_plus:
                keyHexStr = "74";
                break;
            case R.id.remote_music_minus:
                keyHexStr = "75";
                break;
            case R.id.remote_stop:
                keyHexStr = connectType == 1 ? "CE" : "EB";
                break;
            case R.id.remote_pause:
                keyHexStr = connectType == 1 ? "D8" : "EC";
                break;
            case R.id.remote_next:
                keyHexStr = connectType == 1 ? "E4" : "ED";
                break;
            case R.id.remote_melody:
                keyHexStr = connectType == 1 ? "85" : "EA";
                break;

            default:
                LOG("Invalid hex string>>>>>>>");
                break;
        }

        // An empty code means the view had no mapping, so no frame is built.
        if (!TextUtils.isEmpty(keyHexStr)) {
            if (connectType == 1) {
                unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_ROCKEY, keyHexStr, true);
            } else {
                unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_ROCKEY, keyHexStr);
            }
        }
    };

    /**
     * Maps the keypad digits, arrows and function keys to key codes, choosing the BLE or Wi-Fi
     * code by connectType. The digit codes differ between transports: key 1 is C0 on BLE and C1 on
     * Wi-Fi.
     */
    View.OnClickListener keycodeListener = v -> {
        String keyHexString = "";
        switch (v.getId()) {
            case R.id.keycode_up:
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
                // In playback mode the play key also arms a pause check. 50 ms later the device
                // time is stored, and the next time report sets songPause when the time has not
                // moved past it, so one key toggles the paused flag.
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

        if (!TextUtils.isEmpty(keyHexString)) {
            if (connectType == 1) {
                unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_ROCKEY, keyHexString, true);
            } else {
                unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_ROCKEY, keyHexString);
            }
        }
    };

    /**
     * Reserved page tabs. The indicator slides to 0, one third or two thirds of the screen width
     * (0, 360 and 720 on a 1080 px screen), and the adapter switches to the matching list.
     */
    private View.OnClickListener mIndicatorListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.reserved_title_play:
                    reservedIndicator.animate().x(0)
                            .setDuration(100);
                    reservedIndex = 0;
                    // The queue is shown with connectType as its data type, so rows render as BLE
                    // or Wi-Fi items.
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
                    // Leaving the recordings tab stops any recording playback; choosing recordings
                    // does not.
                    stopRecPlay();
                    break;
                case R.id.reserved_title_rec_list:
                    reservedIndicator
                            .animate()
                            .x((int) Math.ceil(width * 2 / 3.0))
                            .setDuration(100);
                    reservedIndex = 2;
                    // Recordings use data type 2 because they are KaraokeInfo rows.
                    mReservedAdapter.setData(recList, 2);
                    break;
                default:
                    break;
            }
        }
    };

    /******************** 歌词相关 ************************/
    int[] prePos = new int[]{0, 0};
    /**
     * Last drawn text and highlight width for each slot; DisplayLyricsLine redraws a slot only
     * when one of them changes.
     */
    String[] preCs = new String[]{"", ""};
    /**
     * Runs when the GATT services are found. It marks the link up, enables notifications on the
     * read characteristic and schedules the start-up queries.
     */
    private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {

        @Override
        public void onServiceDiscover(BluetoothGatt gatt) {
            isBtConnected = true;
            bleHandler.sendEmptyMessage(Constant.MSG_BT_CONNECTED);
            // Notifications on this characteristic are what feed onCharacteristicChanged and so
            // the whole reply path.
            mBLE.setCharacteristicNotify(BLEUtils.READ_SERVICE_UUID,
                    BLEUtils.READ_CHARAS_UUID, BLEUtils.READ_DESCR_UUID);

            // The start-up queries begin 2 s later through MSG_START_RESET_RUNNABLE, which also
            // removes any earlier run of resetRunnable.
            bleHandler.sendEmptyMessageDelayed(Constant.MSG_START_RESET_RUNNABLE, 2000);

            // Scheduled once, on the first service discovery; later discoveries reuse it.
            if (mTimer == null) {
                mTimer = new Timer();
                // The task starts after 100 ms and checks the queue every 1 ms.
                mTimer.schedule(task, 100, 1);
            }
        }
    };
    private BluetoothLeClass.OnDisconnectListener mOnDisConnected = new BluetoothLeClass.OnDisconnectListener() {

        @Override
        public void onDisconnect(BluetoothGatt gatt) {
            // Cleared before resetAll, so the disconnect message later treats the link as down and
            // clears the queue views.
            isBtConnected = false;
            resetAll();
            // Pending messages and runnables on handler are dropped so that nothing queued before
            // the disconnect runs afterwards. bleHandler is left alone so MSG_BT_DISCONNECTED is
            // delivered.
            handler.removeCallbacksAndMessages(null);
            bleHandler.sendEmptyMessage(Constant.MSG_BT_DISCONNECTED);
        }
    };
    /**
     * Reads are only logged and writes ignored; only notifications bring data into the app.
     */
    private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BluetoothLeClass.OnDataAvailableListener() {


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            LOG("onCharacteristicRead ...");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LOG("onCharRead " + gatt.getDevice().getName() + " read "
                        + characteristic.getUuid().toString() + " -> "
                        + BLEUtils.bytes2HexString(characteristic.getValue()));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic) {

            // The notified value is passed to bleHandler, so it is handled on that handler's
            // thread, not on the GATT callback thread.
            Message msg = bleHandler.obtainMessage(Constant.MSG_RECEIVE_MESSAGE);
            // The byte array is handed over as is; the hex conversion happens in bleHandler.
            msg.obj = characteristic.getValue();
            bleHandler.sendMessage(msg);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
        }
    };

    // Repeats the start-up queries every 2 s until the device has answered them.
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            // At most one query goes out per round, in this order: power status until powered up,
            // then the song database id until its reply arrives, then play state up to 10 times. A
            // device already powered up but without an id reply gets only the id query.
            boolean reset = false;
            if (!isPoweredUp) {
                reset = true;
                unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_QUERY_SYSTEM_STATUS, "01", true);
            }
            if (!getDBReply && !reset) {
                reset = true;
                unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_QUERY_SONGDB_ID, "", true);
            }
            // After 10 play-state queries this step is skipped, so start-up can finish even if the
            // device never answers.
            if (!playState && !reset && stateCount < 10) {
                reset = true;
                unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_PLAY_STATE, "", true);
                stateCount++;
            }
            // Rounds repeat every 2 s while any query was sent. A round that sends nothing ends
            // the chain and marks start-up done.
            if (reset) {
                bleHandler.postDelayed(this, 2000);
            } else {
                initDone = true;
            }
        }
    };

    /**
     * Clears the countdown and both lyric lines; it is scheduled 2.5 s after a long mid-song gap
     * begins.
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

    // Advances the estimated play position by one tick and refreshes the lyrics;
    // the position is resynchronised with the device every countPeriod ticks.
    Runnable lyricsTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Wi-Fi branch. Nothing advances without a socket controller or while paused, and
            // syncTick stays where it is.
            if (connectType == 2) {
                if (socketController == null || songPause) {
                    return;
                }
                // syncTick cycles from 0 to countPeriod - 1, so with countPeriod 100 the device is
                // asked for its position once every 100 ticks. The estimate still advances on that
                // tick.
                if (syncTick == 0) {
                    downloadService.execute(new Runnable() {
                        @Override
                        public void run() {
                            SocketController.client.getTransceiver().send(Commands.CMD_START + Commands.UART_CMD_TYPE_LYRICS_TIME);
                        }
                    });
                }
                // A jump sends an extra time request and skips the step for this tick.
                if (songJump) {
                    songJump = false;
                    downloadService.execute(new Runnable() {
                        @Override
                        public void run() {
                            SocketController.client.getTransceiver().send(Commands.CMD_START + Commands.UART_CMD_TYPE_LYRICS_TIME);
                        }
                    });
                    LOG("songJump");
                } else {
                    // The step is clamped to LYRICS_PERIOD - 2 through LYRICS_PERIOD + 5, which is
                    // 8 to 15 for the default period of 10.
                    if (speed <= LYRICS_PERIOD - 2) {
                        speed = LYRICS_PERIOD - 2;
                    }
                    if (speed > LYRICS_PERIOD + 5) {
                        speed = LYRICS_PERIOD + 5;
                    }
                    audioCurrentPlayTime = audioCurrentPlayTime + speed;
                }
            } else {
                // BLE branch. A pending pause check is resolved here by comparing the device time
                // with the value stored after the key press.
                if (songPauseCheck && songCheckTime > 0) {
                    songPause = Utils.audioCurrentPlayTime <= songCheckTime;
                    songPauseCheck = false;
                    songCheckTime = 0;
                }
                // While paused, the estimate and syncTick both stay put.
                if (songPause) {
                    return;
                }
                // On the sync tick this branch samples wall-clock time and device position. The
                // first sample only fills prevSyncClock and prevSyncPlayTime; later samples feed
                // calcLyricSpeed, which advances the estimate by one step.
                if (syncTick == 0) {
                    if (prevSyncClock == 0) {
                        prevSyncClock = System.currentTimeMillis();
                        prevSyncPlayTime = Utils.audioCurrentPlayTime;
                    } else {
                        syncClock = System.currentTimeMillis();
                        syncPlayTime = Utils.audioCurrentPlayTime;
                        calcLyricSpeed();
                    }
                } else {
                    // Off the sync tick, the estimate steps by the clamped speed; on the sync tick
                    // only calcLyricSpeed moves it.
                    if (speed < LYRICS_PERIOD - 2) {
                        speed = LYRICS_PERIOD - 2;
                    }
                    if (speed > LYRICS_PERIOD + 5) {
                        speed = LYRICS_PERIOD + 5;
                    }
                    audioCurrentPlayTime = audioCurrentPlayTime + speed;
                }
            }
            syncTick++;
            syncTick = syncTick % countPeriod;
            // Drawing happens only with lyrics loaded, and only when the estimate changed since
            // the last draw.
            if (lyricsDisplayOn && lastAudioCurrentPlayTime != audioCurrentPlayTime) {
                lastAudioCurrentPlayTime = audioCurrentPlayTime;
                // After preparePlay or a replay, this tick only resets all lyric and countdown
                // state and arms prepareReady; the next tick draws.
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
                    // While a countdown is active, cutDownLineNo below 2 selects the song-start
                    // countdown and 2 or more the countdown toward the line after a long gap.
                    if (!cutDownDisplay) {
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

    private String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    // Sends the queued BLE commands one at a time; a command that expects a reply
    // blocks the queue until it is answered or times out after 5 s.
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // A frame is sent only when no earlier frame is waiting for its reply, so cmdList
            // behaves as a FIFO.
            if ("".equals(lastCMDStr) && cmdList.size() > 0) {
                mBLE.send(cmdList.get(0));
                // Characters 2 to 4 are the type byte after AA. Frames of type 00, 12 or 0D are
                // not waited on. Any other frame, such as AA0400, becomes lastCMDStr and schedules
                // a MSG_RESET_CMD carrying the frame 5 s later.
                String type = cmdList.get(0).substring(2, 4);
                if (type.equals("00")
                        || type.equals("12")
                        || type.equals("0D")) {
                    lastCMDStr = "";
                } else {
                    lastCMDStr = cmdList.get(0);
                    Message msg = bleHandler.obtainMessage(Constant.MSG_RESET_CMD);
                    msg.obj = cmdList.get(0);
                    bleHandler.sendMessageDelayed(msg, 5000);
                }
                // The head is removed once sent. A timed-out frame is not put back, although the
                // reset handler may queue a fresh query.
                cmdList.remove(0);
            }
        }
    };

    /**
     * Playback page buttons reuse the remote page: each performClick runs controlListener on the
     * matching remote button, so the key codes live in one place. The four tab icons toggle their
     * panels instead.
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
                    // Clicking a tab that is already selected passes false and hides its panel.
                    switchTabContent(v, !v.isSelected());
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Writes to logcat at info level, only while DEBUG is true.
     */
    static public void LOG(String msg) {
        if (DEBUG)
            Log.i(TAG, "" + msg);
    }

    /**
     * Order matters here. getWindowPixels must run before init, because initReserved sizes the tab
     * indicator from width, and the saved device set is read before any device is listed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        getWindowPixels();
        mPrefers = getSharedPreferences("karaoke_console_prefs", Context.MODE_PRIVATE);
        macSets = mPrefers.getStringSet("mac-address", new HashSet<String>());
        mCharacterParser = CharacterParser.getInstance();
        init();
        // The background video fetch starts after the views exist, since its completion message
        // fills the grid adapter.
        loadData();
    }

    /**
     * On a pool thread, downloads the background video list and parses it. Only the first video is
     * fetched now, but every missing thumbnail is. Success sends MSG_BGV_DOWNLOAD_COMPLETE to fill
     * the grid; a failed fetch or parse only logs and leaves the grid empty.
     */
    private void loadData() {
        normalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean b;
                b = Utils.readPage("http://updates.example/bgv/bgv.xml");
                if (b){
                    b = Utils.parseBgvXml(Utils.TEMP_PATH);
                    if (b) {
                        // Files already on disk are not fetched again.
                        for (int i =0 ; i < Utils.KARAOKE_BGV_LIST.size(); i++) {
                            BgvInfo info = Utils.KARAOKE_BGV_LIST.get(i);
                            // 先下载第一个bgv
                            if (i == 0 && !(new File(info.getBgvPath()).exists())){
                                Utils.readPage(info.getBgvUrl(), info.getBgvPath());
                            }
                            // 下载所有的缩略图
                            if (!(new File(info.getThumbPath()).exists())){
                                Utils.readPage(info.getThumbUrl(), info.getThumbPath());
                            }
                        }
                        LOG("bgv download success");
                        handler.sendEmptyMessage(Constant.MSG_BGV_DOWNLOAD_COMPLETE);
                    }else {
                        LOG("parse bgv xml fail");
                        return;
                    }
                }else {
                    LOG("download bgv xml fail");
                    return;
                }

            }
        });
    }

    /**
     * @Method init()
     * @Describe 初始化
     */
    private void init() {
        // Builds everything in order: Utils state, the recording list, the views, then BLE, so the
        // BLE callbacks find their views. Runtime permissions are requested on Android M and
        // later, and the GPS prompt appears on Lollipop and later.
        Utils.init();
        getRecList();
        initViews();
        initBt();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            verifyPermissions();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            openGPSSettings();
        }
    }

    /**
     * Builds the song pages and the playback page, which share the window and are swapped by
     * visibility.
     */
    private void initViews(){

        songPage = (LinearLayout) findViewById(R.id.song_page);
        playbackPage = (RelativeLayout) findViewById(R.id.play_back_page);
        initSongPage(songPage);
        initPlaybackPage(playbackPage);

    }

    /**
     * Builds the pager and then the bottom navigation, which selects page 0.
     */
    private void initSongPage(View view){
        initViewPager(view);
        initBottom(view);
    }

    /**
     * Wires the landscape playback page. The four tab icons share pcListener, the lyric and gender
     * views are looked up, and a surface callback drives the background video.
     */
    private void initPlaybackPage(View view){
        mediaControlParent = (LinearLayout) view.findViewById(R.id.media_control_parent);
        nowPlaying = (TextView) mediaControlParent.findViewById(R.id.nowPlaying);
        nowSinger = (TextView) mediaControlParent.findViewById(R.id.nowSinger);
        tabControl = (ImageView) mediaControlParent.findViewById(R.id.music_control_ms);
        tabPitch = (ImageView) mediaControlParent.findViewById(R.id.music_control_pitch);
        tabReserve = (ImageView) mediaControlParent.findViewById(R.id.music_control_reserve);
        tabBgv = (ImageView) mediaControlParent.findViewById(R.id.music_control_bgv);
        tabControl.setOnClickListener(pcListener);
        tabPitch.setOnClickListener(pcListener);
        tabReserve.setOnClickListener(pcListener);
        tabBgv.setOnClickListener(pcListener);
        tabContentParent = (RelativeLayout) view.findViewById(R.id.tab_content_parent);
        initTabContent(tabContentParent);
        textViewFullLyrics[0] = (StrokeTextView) view.findViewById(R.id.textViewFullLyrics1);
        textViewFullLyrics[1] = (StrokeTextView) view.findViewById(R.id.textViewFullLyrics2);
        imgSex1 = (ImageView) view.findViewById(R.id.img_sex1);
        imgSex2 = (ImageView) view.findViewById(R.id.img_sex2);
        cutDownParent = (LinearLayout) view.findViewById(R.id.cut_down_parent);
        surfaceBgv = (SurfaceView) view.findViewById(R.id.surfaceView);
        bgvHolder = surfaceBgv.getHolder();    // 获得句柄
        bgvHolder.addCallback(new SurfaceHolder.Callback() {
            // When the surface comes back, a paused player is reattached and resumed, any other
            // existing player is stopped and restarted 1 s later, and with no player playBgv
            // builds one.
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                surfaceCreated = true;
                if (bgvPlayer != null) {
                    if (onPause){
                        onPause = false;
                        bgvPlayer.setDisplay(surfaceHolder);
                        bgvPlayer.start();
                        return;
                    }
                    stopBgvPlay();
                    playBgDelay();
                }else{
                    playBgv();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) { }

            // Destruction only clears the flag; the player is left as it is.
            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) { LOG("surfaceDestroyed#############");surfaceCreated = false;}
        });
        bgvHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Builds the four playback tabs: the pitch view, two rows of controls, the reserve grid and
     * the background video grid.
     */
    private void initTabContent(View view){
        tabPitchParent = (LinearLayout) view.findViewById(R.id.tab_pitch_parent);
        pitchImage = (PitchView) tabPitchParent.findViewById(R.id.pitch_image);
        pitch = new Pitch(getApplicationContext(), pitchImage);
        tabControlParent = (LinearLayout) view.findViewById(R.id.tab_control_parent);
        LinearLayout r1 = (LinearLayout) tabControlParent.findViewById(R.id.music_control_row1_parent);
        LinearLayout r2 = (LinearLayout) tabControlParent.findViewById(R.id.music_control_row2_parent);
        int i = 0;
        // Every control row child except Space spacers gets pcListener, so a new button only needs
        // its id handled there.
        while (i < r1.getChildCount()){
            if (!(r1.getChildAt(i) instanceof Space)){
                r1.getChildAt(i).setOnClickListener(pcListener);
            }
            i ++;
        }
        i = 0;
        while (i < r2.getChildCount()){
            if (!(r2.getChildAt(i) instanceof Space)){
                r2.getChildAt(i).setOnClickListener(pcListener);
            }
            i ++;
        }

        tabReserveParent = (LinearLayout) view.findViewById(R.id.tab_reserve_parent);
        gvReserve = (GridView) tabReserveParent.findViewById(R.id.gv_reserve);
        reserveGridAdapter = new CustomAdapter(getApplicationContext());
        // The grid is bound to the shared queue list, so later setData calls with reservedList
        // refresh it.
        gvReserve.setAdapter(reserveGridAdapter);
        reserveGridAdapter.setData(reservedList);
        gvReserve.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A grid tap deletes the queue entry at that position and then asks the device to
                // sing the same song now. BLE numbers are zero-padded to five digits for models
                // containing 807 and to six otherwise, so 123 becomes 00123 or 000123, and are
                // sent as text.
                Object item = reserveGridAdapter.getItem(position);
                if (item instanceof MusicItem){
                    // 发送删除点歌数据 先删除列表再唱选中
                    unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_SONG_DEL, Utils.intToHexString(position), true);
                } else if (item instanceof KaraokeInfo){
                    // The Wi-Fi delete uses the position as formatted by getStringPos.
                    unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_SONG_DEL, WifiUtils.getStringPos(position));
                }
                // 发送点歌数据
                if (item instanceof MusicItem){
                    unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_SONG_SING, String.format(Locale.getDefault(), ((deviceModel.contains("807") ? "%05d": "%06d")), ((MusicItem) item).getSongNumber()), false);
                }else if (item instanceof KaraokeInfo){
                    unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_SONG_PLAY, String.valueOf(((KaraokeInfo) item).getCode()));
                }
            }
        });
        tabBgvParent = (LinearLayout) view.findViewById(R.id.tab_bgv_parent);
        gvBgv = (GridView) tabBgvParent.findViewById(R.id.gv_bgv);
        bgvGridAdapter = new CustomAdapter(1, getApplicationContext());
        gvBgv.setAdapter(bgvGridAdapter);
        bgvGridAdapter.setCallback(new CustomAdapter.Callback() {
            @Override
            public void download(View parentView, BgvInfo bgvInfo, int per) {
                // Download request from a grid row, ignored while any download runs or when the
                // file already exists. State 0 starts a Downloader that reports progress to
                // handler, state 1 only warns, and state 2 clears the download marks.
                File f = new File(bgvInfo.getBgvPath());
                if (downloadBgv || f.exists()) {
                    LOG("downloading..or file is exists " + "downloadBgv=" + downloadBgv + " " + f.exists());
                    return;
                }
                // 0: idle, 1: downloading, 2: download finished
                switch (bgvInfo.getState()){
                    case 0:
                        bgvInfo.setProgressBar((ProgressBar)parentView.findViewById(R.id.item_progress));
                        bgvInfo.setDownloadBtn((TextView) parentView.findViewById(R.id.item_download));
                        bgvInfo.getProgressBar().setProgress(0);
                        bgvInfo.getProgressBar().setVisibility(View.VISIBLE);
                        bgvInfo.setState(1);
                        // Progress reaches handler as MSG_UPDATE_PROGRESS with the BgvInfo, whose
                        // bar and button are stored just above.
                        Downloader downloader = new Downloader(bgvInfo, handler);
                        downloader.download();
                        showToast(getString(R.string.bgv_download_start));
                        downloadBgv = true;
                        downloadPath = bgvInfo.getBgvPath();
                        break;
                   case 1:
                        showToast(getString(R.string.bgv_download_loading));
                        break;
                   case 2:
                        showToast(getString(R.string.bgv_download_end));
                        downloadPath = "";
                        downloadBgv = false;
                        break;
                }
            }
        });
        gvBgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Plays a tapped video only when its file exists, differs from the one playing and
                // is not the one being downloaded. While bgvPath is still null nothing starts.
                String path = ((BgvInfo) bgvGridAdapter.getItem(position)).getBgvPath();
                File f = new File(path);
                // 只有下载文件存在且不正在下载时才播放bgv
                if (!f.exists()) return;
                if ((bgvPath != null && !bgvPath.equals(path)) && !downloadPath.equals(path)){
                    bgvPath = path;
                    playBgv();
                }
            }
        });
    }

    /**
     * Shows at most one tab panel: the chosen panel follows b, and the other three are hidden and
     * deselected. Any view that is not the control, pitch or reserve tab is treated as the
     * background video tab.
     */
    private void switchTabContent(View view, boolean b){
        if (view != null){
            if (view.equals(tabControl)){
                tabPitch.setSelected(false);
                tabControl.setSelected(b);
                tabReserve.setSelected(false);
                tabBgv.setSelected(false);
                tabPitchParent.setVisibility(View.INVISIBLE);
                tabControlParent.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
                tabReserveParent.setVisibility(View.INVISIBLE);
                tabBgvParent.setVisibility(View.INVISIBLE);
            } else if (view.equals(tabPitch)){
                tabPitch.setSelected(b);
                tabControl.setSelected(false);
                tabReserve.setSelected(false);
                tabBgv.setSelected(false);
                tabPitchParent.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
                tabControlParent.setVisibility(View.INVISIBLE);
                tabReserveParent.setVisibility(View.INVISIBLE);
                tabBgvParent.setVisibility(View.INVISIBLE);
            } else if (view.equals(tabReserve)){
                tabPitch.setSelected(false);
                tabControl.setSelected(false);
                tabReserve.setSelected(b);
                tabBgv.setSelected(false);
                tabPitchParent.setVisibility(View.INVISIBLE);
                tabControlParent.setVisibility(View.INVISIBLE);
                tabReserveParent.setVisibility(b? View.VISIBLE : View.INVISIBLE);
                tabBgvParent.setVisibility(View.INVISIBLE);
            } else {
                tabPitch.setSelected(false);
                tabControl.setSelected(false);
                tabReserve.setSelected(false);
                tabBgv.setSelected(b);
                tabPitchParent.setVisibility(View.INVISIBLE);
                tabControlParent.setVisibility(View.INVISIBLE);
                tabReserveParent.setVisibility(View.INVISIBLE);
                tabBgvParent.setVisibility(b? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     *
     * 检查Android M 系统权限问题
     *
     */
    private void verifyPermissions(){
        // Counts the granted permissions and, if any is missing, requests the whole list once; the
        // answer arrives in onRequestPermissionsResult.
        try {
            int i = 0;
            for (String permission : permissions){
                if (ActivityCompat.checkSelfPermission(MainPage.this, permission) == PackageManager.PERMISSION_GRANTED)
                    i ++;
            }
            if (i != permissions.length){
                ActivityCompat.requestPermissions(MainPage.this, permissions, Constant.REQUEST_CODE_PERMISSION_VERIFY);
            }
        }catch (Exception e){
            e.printStackTrace();
            LOG("verifyPermissions error[" + e.getMessage() + "]");
        }
    }
    /**
     *
     * 检查GPS是否打开
     *
     */
    private boolean checkGPSIsOpen() {
        // Asks LocationManager whether the GPS provider is enabled.
        boolean isOpen = false;
        LocationManager locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        isOpen = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        return isOpen;
    }

    /**
     *
     * 强制帮用户打开GPS
     *
     */
    private void openGPSSettings() {
        // If GPS is off, shows a dialog that cannot be cancelled: Cancel finishes the activity,
        // and Settings opens location settings. A RESULT_OK return makes onActivityResult call
        // this again.
        LOG("openGPSSettings@@@@@" + checkGPSIsOpen());
        if (!checkGPSIsOpen()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notifyTitle)
                    .setMessage(R.string.gpsNotifyMsg)
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() { // 取消按钮响应事件
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    finish();
                                }
                            })
                    .setPositiveButton(R.string.setting,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent intent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent,
                                            Constant.REQUEST_CODE_GPS_PERMISSION); // 跳转到其他的界面
                                }
                            }).setCancelable(false).show();
        }
    }

    /**
     * Rebuilds recList from the recordings folder. Each entry's name is the file name, artistSpell
     * the modification time as yyyy-MM-dd HH:mm:ss, and artist the absolute path, which the
     * reserved list later opens. A missing folder leaves the list empty.
     */
    private void getRecList(){
        recList.clear();
        File f = new File(Utils.RECORD_ROOT_PATH);
        if (f.exists())
            if (null != f.listFiles()){
                for (int i = 0; i < f.listFiles().length; i++){
                    KaraokeInfo ki = new KaraokeInfo();
                    File f_ = f.listFiles()[i];
                    ki.setName(f_.getName());
                    SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    Date date = new Date(f_.lastModified());
                    ki.setArtistSpell(sdf.format(date));
                    ki.setArtist(f_.getAbsolutePath());
                    recList.add(ki);
                }
            }
    }

    /**
     * Inflates the five pages in nav bar order (keypad, remote, search, reserved, favorites). Each
     * init call runs before its view is added to the pager, so its listeners are set.
     */
    private void initViewPager(View songPage) {

        mViewPager = (NoScrollViewPager) songPage.findViewById(R.id.mViewpager);
        View keycodePage = LayoutInflater.from(getApplicationContext()).inflate(R.layout.page_navigation, mViewPager, false);
        // 遥控器
        View remotePage = LayoutInflater.from(getApplicationContext()).inflate(R.layout.page_remote, mViewPager, false);
        View songSearchPage = LayoutInflater.from(getApplicationContext()).inflate(R.layout.page_song_search, mViewPager, false);
        // 已点
        View reservedPage = LayoutInflater.from(getApplicationContext()).inflate(R.layout.page_reserved, mViewPager, false);
        // 收藏夹
        View favoritePage = LayoutInflater.from(getApplicationContext()).inflate(R.layout.page_favorite, mViewPager, false);

        initKeycodePage(keycodePage);
        initRemotePage(remotePage);
        initSongSearch(songSearchPage);
        initReserved(reservedPage);
        initFavorite(favoritePage);
        viewList.add(keycodePage);
        viewList.add(remotePage);
        viewList.add(songSearchPage);
        viewList.add(reservedPage);
        viewList.add(favoritePage);
        // The pager only adds and removes these fixed views; no page is ever rebuilt.
        MyPager mPager = new MyPager(viewList);
        mViewPager.setAdapter(mPager);

        // 页面改变事件
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // Swipes update the nav bar only when the page changed, keeping curPageInx in step
                // with nav clicks.
                if (curPageInx != arg0) {
                    navSelected(arg0);
                    curPageInx = arg0;
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });
    }

    /**
     * Stores the nav icons and labels in pager order and routes their clicks to onClick.
     */
    private void initBottom(View view){
        navNavigation = (LinearLayout) view.findViewById(R.id.nav_navigation);
        navRemote = (LinearLayout) view.findViewById(R.id.nav_remote);
        navSongSearch = (LinearLayout) view.findViewById(R.id.nav_song_search);
        navReserved = (LinearLayout) view.findViewById(R.id.nav_reserved);
        navFavorite = (LinearLayout) view.findViewById(R.id.nav_favorite);

        navNavigationIcon = (ImageView) view.findViewById(R.id.nav_navigation_icon);
        navRemoteIcon = (ImageView) view.findViewById(R.id.nav_remote_icon);
        navSongSearchIcon = (ImageView) view.findViewById(R.id.nav_song_search_icon);
        navReservedIcon = (ImageView) view.findViewById(R.id.nav_reserved_icon);
        navFavoriteIcon = (ImageView) view.findViewById(R.id.nav_favorite_icon);

        navNavigationText = (TextView) view.findViewById(R.id.nav_navigation_text);
        navRemoteText = (TextView) view.findViewById(R.id.nav_remote_text);
        navSongSearchText = (TextView) view.findViewById(R.id.nav_song_search_text);
        navReservedText = (TextView) view.findViewById(R.id.nav_reserved_text);
        navFavoriteText = (TextView) view.findViewById(R.id.nav_favorite_text);

        navTexts[0] = navNavigationText;
        navTexts[1] = navRemoteText;
        navTexts[2] = navSongSearchText;
        navTexts[3] = navReservedText;
        navTexts[4] = navFavoriteText;

        navImages[0] = navNavigationIcon;
        navImages[1] = navRemoteIcon;
        navImages[2] = navSongSearchIcon;
        navImages[3] = navReservedIcon;
        navImages[4] = navFavoriteIcon;

        navNavigation.setOnClickListener(this);
        navRemote.setOnClickListener(this);
        navSongSearch.setOnClickListener(this);
        navReserved.setOnClickListener(this);
        navFavorite.setOnClickListener(this);

        // Page 0 starts highlighted to match the pager's first page.
        navSelected(0);
    }

    /**
     * Keypad page: the app version, the connection status that opens the device dialog, the
     * playback page button and the keys.
     */
    private void initKeycodePage(View view) {
        bgvButton = (ImageView) view.findViewById(R.id.bgv_button);

        versionName = (TextView) view.findViewById(R.id.version_name);
        try {
            // A failed package lookup leaves the version text empty.
            versionName.setText(String.format(Locale.getDefault(), "%s", getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName));
        } catch (Exception e) {
            e.printStackTrace();
        }

        connectStatusIcon = (ImageView) view.findViewById(R.id.connect_status_icon);
        connectStatus = (TextView) view.findViewById(R.id.connect_status_text);

        keycode0 = (TextView) view.findViewById(R.id.keycode_0);
        keycode1 = (TextView) view.findViewById(R.id.keycode_1);
        keycode2 = (TextView) view.findViewById(R.id.keycode_2);
        keycode3 = (TextView) view.findViewById(R.id.keycode_3);
        keycode4 = (TextView) view.findViewById(R.id.keycode_4);
        keycode5 = (TextView) view.findViewById(R.id.keycode_5);
        keycode6 = (TextView) view.findViewById(R.id.keycode_6);
        keycode7 = (TextView) view.findViewById(R.id.keycode_7);
        keycode8 = (TextView) view.findViewById(R.id.keycode_8);
        keycode9 = (TextView) view.findViewById(R.id.keycode_9);
        keycodeBack = (TextView) view.findViewById(R.id.keycode_back);
        keycodeRes = (TextView) view.findViewById(R.id.keycode_res);
        keycodePlay = (ImageView) view.findViewById(R.id.keycode_play);
        keycodeLeft = (ImageView) view.findViewById(R.id.keycode_left);
        keycodeUp = (ImageView) view.findViewById(R.id.keycode_up);
        keycodeRight = (ImageView) view.findViewById(R.id.keycode_right);
        keycodeDown = (ImageView) view.findViewById(R.id.keycode_down);
        keycodeUsb = (TextView) view.findViewById(R.id.keycode_usb);
        keycodeRec = (TextView) view.findViewById(R.id.keycode_rec);

        // All keypad views share keycodeListener.
        keycode0.setOnClickListener(keycodeListener);
        keycode1.setOnClickListener(keycodeListener);
        keycode2.setOnClickListener(keycodeListener);
        keycode3.setOnClickListener(keycodeListener);
        keycode4.setOnClickListener(keycodeListener);
        keycode5.setOnClickListener(keycodeListener);
        keycode6.setOnClickListener(keycodeListener);
        keycode7.setOnClickListener(keycodeListener);
        keycode8.setOnClickListener(keycodeListener);
        keycode9.setOnClickListener(keycodeListener);
        keycodeBack.setOnClickListener(keycodeListener);
        keycodeRes.setOnClickListener(keycodeListener);
        keycodePlay.setOnClickListener(keycodeListener);
        keycodeLeft.setOnClickListener(keycodeListener);
        keycodeUp.setOnClickListener(keycodeListener);
        keycodeRight.setOnClickListener(keycodeListener);
        keycodeDown.setOnClickListener(keycodeListener);
        keycodeUsb.setOnClickListener(keycodeListener);
        keycodeRec.setOnClickListener(keycodeListener);

        bgvButton.setOnClickListener(this);
        connectStatusIcon.setOnClickListener(this);
        connectStatus.setOnClickListener(this);
    }

    /**
     * Remote page: transport, scoring and EQ buttons. The playback page reaches the same buttons
     * through performClick.
     */
    private void initRemotePage(View view) {
        coMelody = (ImageView) view.findViewById(R.id.remote_melody);
        coStop = (ImageView) view.findViewById(R.id.remote_stop);
        coPause = (ImageView) view.findViewById(R.id.remote_pause);
        coNext = (ImageView) view.findViewById(R.id.remote_next);
        coJump = (ImageView) view.findViewById(R.id.remote_jump);
        coPitch = (ImageView) view.findViewById(R.id.remote_pitch);
        coRecord = (ImageView) view.findViewById(R.id.remote_record);
        coScore = (ImageView) view.findViewById(R.id.remote_score);
        coBgv = (ImageView) view.findViewById(R.id.remote_bgv);

        eqMusicPlus = (ImageView) view.findViewById(R.id.remote_music_plus);
        eqMusicMinus = (ImageView) view.findViewById(R.id.remote_music_minus);
        eqMicPlus = (ImageView) view.findViewById(R.id.remote_mic_plus);
        eqMicMinus = (ImageView) view.findViewById(R.id.remote_mic_minus);
        eqEchoPlus = (ImageView) view.findViewById(R.id.remote_echo_plus);
        eqEchoMinus = (ImageView) view.findViewById(R.id.remote_echo_minus);
        eqTempoPlus = (ImageView) view.findViewById(R.id.remote_tempo_plus);
        eqTempoMinus = (ImageView) view.findViewById(R.id.remote_tempo_minus);
        eqKeyPlus = (ImageView) view.findViewById(R.id.remote_key_plus);
        eqKeyMinus = (ImageView) view.findViewById(R.id.remote_key_minus);

        // Every remote and EQ button routes through controlListener.
        coMelody.setOnClickListener(controlListener);
        coStop.setOnClickListener(controlListener);
        coPause.setOnClickListener(controlListener);
        coNext.setOnClickListener(controlListener);
        coJump.setOnClickListener(controlListener);
        coPitch.setOnClickListener(controlListener);
        coRecord.setOnClickListener(controlListener);
        coScore.setOnClickListener(controlListener);
        coBgv.setOnClickListener(controlListener);

        eqMusicPlus.setOnClickListener(controlListener);
        eqMusicMinus.setOnClickListener(controlListener);
        eqMicPlus.setOnClickListener(controlListener);
        eqMicMinus.setOnClickListener(controlListener);
        eqEchoPlus.setOnClickListener(controlListener);
        eqEchoMinus.setOnClickListener(controlListener);
        eqTempoPlus.setOnClickListener(controlListener);
        eqTempoMinus.setOnClickListener(controlListener);
        eqKeyPlus.setOnClickListener(controlListener);
        eqKeyMinus.setOnClickListener(controlListener);
    }

    /**
     * Search page: sort and nation pickers, text and voice search, the letter side bar and the
     * paged result list. The footer view is made first because the scroll listener adds it.
     */
    private void initSongSearch(View view) {
        createFooterView();

        typeSort = (TextView) view.findViewById(R.id.text_sort_type);
        nationSort = (TextView) view.findViewById(R.id.text_sort_nation);
        searchEdit = (EditText) view.findViewById(R.id.edit_search);

        searchArea = (LinearLayout) view.findViewById(R.id.search_area_parent);
        searchBtn = (Button) view.findViewById(R.id.button_search);
        voiceSearchBtn = (Button) view.findViewById(R.id.button_voice_search);
        searchBtnText = (TextView) view.findViewById(R.id.button_search_text);
        lvSongSearch = (ListView) view.findViewById(R.id.lv_song_search);

        sideBar = (SideBar) view.findViewById(R.id.mSideBar);
        // The side bar reports letters to onTouchingLetterChanged.
        sideBar.setOnTouchingLetterChangedListener(this);
        mProgress = (ProgressBar) view.findViewById(R.id.mProgress);
        textDialog = (TextView) view.findViewById(R.id.text_dialog);
        sideBar.setTextView(textDialog);

        // Both transports' column names are loaded, so the list can be queried with either.
        dbSortArrayBt = getResources().getStringArray(
                R.array.db_sort_types_bt);
        dbSortArrayWifi = getResources().getStringArray(
                R.array.db_sort_types_wifi);

        sortArray = getResources().getStringArray(R.array.sort_types);
        nationArray = getResources().getStringArray(R.array.countries);
        nationCodeArray = getResources().getStringArray(
                R.array.countries_number);

        typeSort.setText(sortArray[sortIndex]);
        nationSort.setText(nationArray[nationIndex]);

        sortAdapter = new SortAdapter();
        mSongAdapter = new SongListAdapter(0);

        typeSort.setOnClickListener(this);
        nationSort.setOnClickListener(this);

        searchArea.setOnClickListener(this);
        searchBtn.setOnClickListener(this);
        searchBtnText.setOnClickListener(this);
        voiceSearchBtn.setOnClickListener(this);

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // On the keyboard's search action, the query runs through the helper for the
                // current transport and sorts by the chosen label, or by title when the index is
                // out of range.
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideInputMethod(searchEdit);
                    String sort = "title";
                    if (sortIndex < sortArray.length)
                        sort = sortArray[sortIndex];

                    if (connectType == 1)
                        mSongAdapter.setData(
                                BLEUtils.queryByInput(searchEdit.getText()
                                        .toString(), sort), connectType);
                    else
                        mSongAdapter.setData(WifiUtils
                                .queryByInput(searchEdit.getText()
                                        .toString(), sort), connectType);

                    // The back key leaves search mode and restores the full list.
                    showToast("press 'return' to return.");
                    result = true;
                }

                return result;
            }
        });

        lvSongSearch.setAdapter(mSongAdapter);
        lvSongSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long l) {
                // A tap toggles the row's button strip. When the last row expands, a synthetic
                // drag scrolls it into view.
                mSongAdapter.openExpand(position);
                if (position == mSongAdapter.getCount() - 1
                        && mSongAdapter.getExpandPosition() != -1) {
                    fling();
                    LOG("fling  to the bottom.");
                }
            }
        });

        lvSongSearch.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // For example, first visible row 90 with 10 visible gives 99. With 100 rows shown
                // and more in the list, that is the last row, so a load is queued.
                mLastItem = firstVisibleItem + visibleItemCount - 1;
                // load the next page once the last loaded row becomes visible
                if (mLastItem != -1 && mSongAdapter.getCount() > 0
                        && mLastItem == totalItemCount - 1
                        && mLastItem < mSongAdapter.list.size() - 1) {
                    // isLoading keeps repeated scroll callbacks from queueing more than one
                    // delayed MSG_SONG_LIST_LOAD_MORE until the flag is cleared.
                    if (!isLoading) {
                        isLoading = true;
                        LOG("onScroll start loading..........");
                        handler.sendEmptyMessageDelayed(Constant.MSG_SONG_LIST_LOAD_MORE, 1500);
                    }
                    // The footer spinner shows until the load message removes it.
                    if (lvSongSearch.getFooterViewsCount() == 0)
                        lvSongSearch.addFooterView(mLoadLayout);
                } else if (mSongAdapter.getCount() == 0) {
                    // With an empty list, MSG_REMOVE_LIST_FOOTER is queued after 1 s instead of
                    // loading.
                    handler.sendEmptyMessageDelayed(Constant.MSG_REMOVE_LIST_FOOTER, 1000);
                }
            }
        });
    }

    /**
     * Reserved page: a tab indicator a third of the screen wide, three tab titles and a type 1
     * adapter starting on the queue.
     */
    private void initReserved(View view) {
        lvReserved = (ListView) view.findViewById(R.id.lv_reserved);
        reservedIndicator = (ImageView) view.findViewById(R.id.reserved_indicator);
        ViewGroup.LayoutParams param = reservedIndicator.getLayoutParams();
        // One third of the width, rounded up, so the three tab positions line up with
        // mIndicatorListener.
        param.width = (int) Math.ceil(width / 3.0);
        reservedIndicator.setLayoutParams(param);

        titlePlay = (TextView) view.findViewById(R.id.reserved_title_play);
        titlePlayed = (TextView) view.findViewById(R.id.reserved_title_played);
        titleRec = (TextView) view.findViewById(R.id.reserved_title_rec_list);

        titlePlay.setOnClickListener(mIndicatorListener);
        titlePlayed.setOnClickListener(mIndicatorListener);
        titleRec.setOnClickListener(mIndicatorListener);

        mReservedAdapter = new SongListAdapter(1);
        lvReserved.setAdapter(mReservedAdapter);
        mReservedAdapter.count = 0;
        mReservedAdapter.setData(reservedList, 1);
        lvReserved.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long l) {
                // On the recordings tab a tap plays an mp3 here or hands an mp4 to a video viewer;
                // other files do nothing. On the other tabs a tap toggles the row buttons.
                if (reservedIndex == 2) {
                    String path = ((KaraokeInfo) mReservedAdapter
                            .getItem(position)).getArtist();
                    LOG("onItemClick@@@@@@@@@@" + path);
                    if (path.endsWith(".mp3")) {
                        playRecord(path);
                    } else if (path.endsWith(".mp4")) {
                        Intent intent = new Intent();
                        intent.setDataAndType(Uri.fromFile(new File(path)),
                                "video/*");
                        startActivity(intent);
                    }
                } else
                    mReservedAdapter.openExpand(position);
            }
        });
    }

    /**
     * Favorites page: a type 2 adapter showing list favIndex, and the wheel that picks the list.
     */
    private void initFavorite(View view) {
        lvFavorite = (ListView) view.findViewById(R.id.lv_favorite);
        favNotice = (TextView) view.findViewById(R.id.favorite_notice);

        mFavAdapter = new SongListAdapter(2);
        lvFavorite.setAdapter(mFavAdapter);
        // Starts with the favorite list already in Utils.favArray, treated as BLE items.
        mFavAdapter.setData(Utils.favArray[favIndex], 1);
        lvFavorite.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long l) {
                LOG("lvFavorite onItemClick**********");
                mFavAdapter.openExpand(position);
            }
        });

        initWheelView(view);
    }

    private void initWheelView(View view) {
        wheelView = (WheelView) view.findViewById(R.id.wheel_view);
        favArray = getResources().getStringArray(R.array.fav_list);
        // The wheel starts with the built-in list names; Wi-Fi group replies later replace them.
        wheelView.setItems(Arrays.asList(favArray));
        wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // wheel positions are offset by two from the favorite list index
                if ((selectedIndex - 2) <= 9 && (selectedIndex - 2) >= 0) {
                    // For example, wheel position 2 shows list 0 and position 11 shows list 9;
                    // other positions are ignored.
                    favIndex = selectedIndex - 2;
                    mFavAdapter.setData(Utils.favArray[favIndex], connectType);
                }
            }
        });
    }

    /**
     * The socket callback is registered again on each resume, which also refreshes the playback
     * button.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LOG("onResume>>>>>>>>>>>>>isBtConnected=" + isBtConnected
                + ",state>>>>"
                + (mBLE == null ? "disconnect" : mBLE.getBLEState()));
        initTcp();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LOG("onStop###########");
    }

    /**
     * isExiting is set first, so pending dialogs and scans do not start while the activity tears
     * down.
     */
    @Override
    protected void onDestroy() {
        isExiting = true;
        if (mDeviceAlert != null) {
            mDeviceAlert.dismiss();
            mDeviceAlert = null;
        }

        // The BLE scan stops and the GATT link closes before the timers are cancelled.
        if (mBLE != null) {
            mBLE.stopScan();
            mBLE.disconnect();
            mBLE.close();
        }

        dismissPopupWindow();
        // mTimer is made on the first service discovery, so it is null when no BLE link was made.
        if (mTimer != null)
            mTimer.cancel();
        // The lyrics timer would go on posting work for executors that are shut down below.
        lyricsDisplayTimerClose();
        // Shared Utils state is reset before the clients disconnect.
        Utils.reset();

        if (SocketController.client != null)
            SocketController.client.disconnect();
        if (udpClient != null)
            udpClient.disconnect();

        // Handler queues are emptied before the executors shut down, so queued UI work does not
        // run on a closing activity.
        bleHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        updateHandler.removeCallbacksAndMessages(null);
        lyricsHandler.removeCallbacksAndMessages(null);

        // The socket controller is destroyed and both media players released last.
        if (socketController != null)
            socketController.destroy();
        stopRecPlay();
        stopAvi();

        if (normalExecutor != null)
            normalExecutor.shutdown();
        if (updateServices != null)
            updateServices.shutdown();
        if (downloadService != null)
            downloadService.shutdown();

        super.onDestroy();
    }

    /**
     * Needs Android 4.3 or later with BLE. Without it, or without an adapter, the activity
     * finishes after a toast.
     */
    private void initBt() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                showToast(getString(R.string.error_bluetooth_not_supported));

                finish();
            } else {
                // If Bluetooth is off, mBLE stays null and the user is asked to enable it. The
                // answer arrives in onActivityResult with REQUEST_CODE_BT_ENABLE.
                if (!bluetoothAdapter.isEnabled()) {
                    // If Bluetooth is off, the user is asked to turn it on, and onActivityResult
                    // calls initBt again on success.
                    Intent enableBtIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent,
                            Constant.REQUEST_CODE_BT_ENABLE);
                } else {
                    // The helper is given bleHandler. The three listeners are attached only when
                    // it initialises.
                    mBLE = new BluetoothLeClass(this, bleHandler);
                    if (!mBLE.initialize()) {
                        LOG("Unable to initialize Bluetooth");
                    } else {
                        mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
                        mBLE.setOnDataAvailableListener(mOnDataAvailable);
                        mBLE.setOnDisconnectListener(mOnDisConnected);
                    }
                }
            }
        } else {
            showToast(getString(R.string.ble_not_supported));
            finish();
        }
    }

    /**
     * Loads the first four favorite lists from preferences, each stored as a set of song numbers
     * resolved through the BLE song database; unknown numbers are skipped.
     */
    private void getFavorites() {
        String[] favArray = getResources().getStringArray(R.array.fav_list);
        for (int i = 0; i < 4; i++) {
            // Each list's preference key is its name from the fav_list array.
            Set<String> songSet = mPrefers.getStringSet(favArray[i],
                    new HashSet<String>());
            for (String music : songSet) {
                MusicItem item = BLEUtils
                        .queryItemByNumber(Integer.parseInt(music));
                if (item != null)
                    Utils.favArray[i].add(item);
            }
            LOG("FAV" + i + " size=" + Utils.favArray[i].size());
        }
    }


    private void saveFavorites(int index) {
        // Maps a favorites index to its prefs key.
        String[] favArray = getResources().getStringArray(R.array.fav_list);
        SharedPreferences.Editor editor = mPrefers.edit();
        Set<String> set = new HashSet<>();
        // Only song numbers are stored, as strings in a set, so order and duplicates are not kept.
        for (int i = 0; i < Utils.favArray[index].size(); i++) {
            set.add(((MusicItem) Utils.favArray[index].get(i)).getSongNumber() + "");
        }
        editor.remove(favArray[index]).apply();
        editor.putStringSet(favArray[index], set).apply();
        LOG("saveFavorites completed>>>>>" + set.size());
    }


    /**
     * Stores a renamed device: any entry with the same address is removed first, then the new
     * entry is added and the whole set written back. A null name or address is ignored.
     */
    private void saveAddress(String address, String name) {
        if (name == null || address == null)
            return;
        for (String s : macSets) {
            // Entries have the form "address||name".
            String address_ = s.substring(0, s.indexOf("||"));
            if (address.equals(address_)) {
                macSets.remove(s);
                // Stop here: the set was just changed.
                break;
            }
        }
        // The set is written only when the add changed it.
        if (macSets.add(address.trim() + "||" + name)) {
            SharedPreferences.Editor editor = mPrefers.edit();
            editor.remove("mac-address").apply();
            editor.putStringSet("mac-address", macSets).apply();
        }
    }


    /**
     * Returns the saved name for an address, or null when none is stored.
     */
    private String isRenamed(String ads) {
        for (String s : macSets) {
            String address = s.substring(0, s.indexOf("||"));
            if (address.equals(ads)) {
                String newName = s.substring(s.indexOf("||") + 2);
                return newName;
            }
        }
        return null;
    }


    /**
     * Sets the dialog's private mShowing flag to false by reflection, so the automatic dismiss
     * after a button press does nothing and the dialog stays up. Errors are printed and ignored.
     */
    private void keepDialogOpen(AlertDialog dialog) {
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets mShowing back to true so the next dismiss closes the dialog; it must run before
     * dismissing a dialog held open by keepDialogOpen.
     */
    private void closeDialog(AlertDialog dialog) {
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the Wi-Fi device to put a song at the front (insert) or end (append) of its queue. The
     * local list changes only when the reply arrives, and a null item sends nothing.
     */
    private void add2Reserved2(KaraokeInfo item, boolean insert) {
        if (insert) {
            if (item != null) {
                unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_SONG_INSERT, String.valueOf(item.getCode()));
            }
        } else {
            if (item != null) {
                unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_SONG_APPEND, String.valueOf(item.getCode()));
            }
        }
    }


    /**
     * BLE version: the padded song number is sent as text, which unionHexString converts to hex;
     * the queue updates on the insert or append reply.
     */
    private void add2Reserved(MusicItem item, boolean insert) {
        if (insert) {
            if (item != null) {
                unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_SONG_INSERT, String.format(Locale.getDefault(), deviceModel.contains("807") ? "%05d" : "%06d", item.getSongNumber()), false);
            }
        } else {
            if (item != null) {
                unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_SONG_APPEND, String.format(Locale.getDefault(), deviceModel.contains("807") ? "%05d" : "%06d", item.getSongNumber()), false);
            }
        }
    }

    /**
     * Handles a successful reply for the pending frame cmd, whose type is characters 2 to 4 and
     * whose data starts at character 6. Frames under 8 characters are ignored. Most types only
     * log; power-up sets isPoweredUp, which opens unionHexString to every command.
     */
    private void onCmdSuccess(String cmd) {
        LOG("success cmd>>>>>" + cmd);
        if (cmd.length() < 8)
            return;
        // The type is read as hex, so 0c matches the power-up case.
        int type = Integer.parseInt(cmd.substring(2, 4), 16);
        String data = cmd.substring(6);
        switch (type) {
            case 0x0:  //shortcut key cmd
                if (data.length() == 2) {
                    int code = Integer.parseInt(data, 16);
                    LOG("key code =" + code + "  success");
                }
                break;
            case 0x01: //debug cmd
                if (data.length() == 2) {
                    int code = Integer.parseInt(data, 16);
                    LOG("debug code =" + code + "  success");
                }
                break;
            case 0x02: //sing song
                LOG("CMD_TYPE_SONG_SING>>>>>" + data);
                break;
            case 0x04: //query list
                LOG("CMD_TYPE_SONG_QUERY>>>>>" + data);

                if (data.length() == 0) {
                    LOG("query  or reserved list is null--->" + cmd);
                }
                break;
            case 0x05: //insert song
                LOG("CMD_TYPE_SONG_INSERT>>>>>" + data);
                break;
            case 0x06: //append song
                LOG("CMD_TYPE_SONG_APPEND>>>>>" + data);
                break;
            case 0x08: //move song
                LOG("CMD_TYPE_SONG_MOVE>>>>>" + data);
                break;
            case 0x09: //delete song
                LOG("CMD_TYPE_SONG_DEL>>>>>" + data);
                break;
            case 0x0a: //control cmd
                LOG("CMD_TYPE_CONTROL>>>>>" + data);
                if (data.length() == 4) {
                    LOG("CMD_TYPE_CONTROL SUCCESS>>>>>");
                }
                break;
            case 0x0b: //query system config cmd
                LOG("CMD_TYPE_QUERY_CONFIG>>>>>" + data);
                break;
            case 0x0c: //power-up cmd
                if (data.length() == 2) {
                    LOG("system is powered up..");
                    // The power query frame AA0C0101 is also cleared from the pending slot here.
                    if (cmd.equals("AA0C0101")) {
                        lastCMDStr = "";
                    }
                    isPoweredUp = true;
                }
                break;
            case 0x0f: //favorites song query
                LOG("UART_CMD_TYPE_FAV_QUERY>>>>>>");
                break;
            case 0x10: //add song to favorites
                LOG("UART_CMD_TYPE_FAV_ADD>>>>>>" + data);
                break;
            case 0x11: //remove song from favorites
                LOG("UART_CMD_TYPE_FAV_DEL>>>>>>" + data);
                break;
            default:
                break;
        }
    }

    /**
     * Logs why the pending frame failed, by its type; nothing is retried here.
     */
    private void dealHexCmd(String hexCmd) {
        if (hexCmd == null || hexCmd.length() == 0)
            return;
        String cmd = hexCmd;
        if (cmd.length() < 6)
            return;
        int type = Integer.parseInt(cmd.substring(2, 4), 16);
        String data = cmd.substring(6);
        switch (type) {
            case 0x00:  //shortcut key cmd
                if (data.length() == 2) {
                    int code = Integer.parseInt(data, 16);
                    LOG("key code =" + code + "  fail");
                }
                break;
            case 0x01: //debug cmd
                if (data.length() == 2) {
                    int code = Integer.parseInt(data, 16);
                    LOG("debug code =" + code + "  fail");
                }
                break;
            case 0x02: //sing song
                // A failed sing frame carries the number as hex text, decoded back to a number for
                // the log.
                int number = Integer.parseInt(BLEUtils.hexString2String(data));
                LOG("sing song fail number=" + number + "  fail");
                break;
            case 0x04: //query list
                if (data.length() == 0) {
                    LOG("query fail or reserved list is null--->" + hexCmd);
                }
                break;
            case 0x05: //insert song
                LOG("song insert fail...");
                break;
            case 0x06: //append song
                LOG("song append fail...");
                break;
            case 0x07: //switch song
                if (data.length() == 8) {
                    LOG("song switch fail...");
                }
                break;
            case 0x08: //move song
                if (data.length() == 8) {
                    LOG("song move fail...");
                }
                break;
            case 0x09: //delete song
                if (data.length() == 4) {
                    LOG("song del fail...");
                }
                LOG("query songdb id fail...");
                break;
            case 0x0b: //query system config cmd
                break;
            case 0x0c: //powerup cmd
                break;
            case 0x0d: //search song info by id
                LOG("query songdb id fail...");
                break;
        }
    }

    /**
     * Parses one checksummed BLE frame. The hex string must have even length, and the frame must
     * start with AA on a byte boundary; when the first AA is at an odd offset the next AA is
     * tried, so in 1AAA81 the AA at 1 is skipped and the one at 2 used.
     */
    private void onMessageReceive(final String data) {
        if (data != null) {
            if (data.length() % 2 == 0) {
                // indexOf counts characters, and two characters make a byte, so only even offsets
                // are frame starts.
                int indexStart = data.indexOf("AA");
                String hexDataString = "";
                if (indexStart != -1) {
                    if (indexStart % 2 == 0) {
                        hexDataString = data.substring(indexStart);
                    } else {
                        // handle odd number data
                        int nextIndex = data.indexOf("AA", indexStart + 1);
                        if (nextIndex != -1 && nextIndex % 2 == 0) {
                            hexDataString = data.substring(nextIndex);
                        }
                    }
                    // deal data: the type byte follows "AA", the payload sits between
                    // the 3-byte header and the trailing byte
                    if (hexDataString.length() >= 8) {
                        // For example, AA81033132337F gives type 0x81, which is 129, and data
                        // 313233.
                        int cmdType = Integer.parseInt(hexDataString.substring(2, 4), 16);
                        String dataStr = hexDataString.substring(6, hexDataString.length() - 2);
                        // Most reply types clear lastCMDStr and cancel the pending MSG_RESET_CMD on
                        // bleHandler. Types 136, 145 and unknown types leave both untouched.
                        switch (cmdType) {

                            case 128:

                                // Generic result for the pending frame. Data starting with 30
                                // means success; otherwise the data is read as text, the listed
                                // answers are treated as handled, and anything else is logged as a
                                // failure. Either way the pending slot is freed.
                                synchronized (lock2) {
                                    if (dataStr.startsWith("30")) {
                                        try {
                                            String startStr = lastCMDStr;
                                            lastCMDStr = "";
                                            // Cancelling the timeout keeps MSG_RESET_CMD from
                                            // acting on a frame that was already answered.
                                            bleHandler.removeMessages(Constant.MSG_RESET_CMD);
                                            onCmdSuccess(startStr);
                                        } catch (Exception e) {
                                            LOG("onCmdSuccess*********error [" + e.getMessage() + "]");
                                        }
                                    } else {
                                        try {
                                            String startStr = lastCMDStr;
                                            lastCMDStr = "";
                                            bleHandler.removeMessages(Constant.MSG_RESET_CMD);
                                            String returnString = BLEUtils.hexString2String(dataStr);
                                            LOG("receive data =[" + returnString + "],data=" + dataStr);
                                            if (returnString.equalsIgnoreCase("enot ready") || returnString.equalsIgnoreCase("etest")
                                                    || returnString.equalsIgnoreCase("eno db") || returnString.equalsIgnoreCase("enosong")) {
                                                onCmdSuccess(startStr);
                                            } else {
                                                dealHexCmd(startStr);
                                            }
                                        } catch (Exception e) {
                                            LOG("dealHexCmd*********error [" + e.getMessage() + "]");
                                        }
                                    }
                                }

                                break;
                            case 129: // song started

                                // Song start. The number text is parsed to drop leading zeros, so
                                // 00123 becomes 123 and can match the head of the queue, which is
                                // removed only on a match.
                                if (dataStr.length() > 0) {
                                    lastCMDStr = "";
                                    bleHandler.removeMessages(Constant.MSG_RESET_CMD);
                                    String number = BLEUtils.hexString2String(dataStr);
                                    try {
                                        number = Integer.parseInt(number) + "";
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    LOG("reply song start>>>>>>number=" + number);
                                    if (mReservedAdapter != null) {
                                        // Only the head is checked; a started song that is not
                                        // first in the queue leaves the list unchanged.
                                        if (reservedList.size() > 0 && number.equals(((MusicItem) reservedList.get(0)).getSongNumber() + "")) {
                                            isPlaying = true;
                                            reservedList.remove(0);
                                            LOG("update reserved list after song started...size=" + reservedList.size());
                                        }
                                    }
                                    try {
                                        MusicItem item = BLEUtils.queryItemByNumber(Integer.parseInt(number));
                                        if (item == null) {
                                            LOG("the song number=" + number + " not found.");
                                            // An unknown number leaves the switch here, skipping
                                            // the UI refresh below.
                                            break;
                                        }
                                        bleItem = item;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Utils.songStart = true;
                                    initDone = true;
                                    // On the playback page, the new song's lyrics are fetched and
                                    // started.
                                    if (playMode == 1) {
                                        playVideo();
                                    }
                                    // reservedIndex 0 means mReservedAdapter shows the queue; 1
                                    // means it shows historyList. reserveGridAdapter always gets
                                    // the queue.
                                    if (reservedIndex == 0 && mReservedAdapter != null)
                                        mReservedAdapter.setData(reservedList, 1);
                                    reserveGridAdapter.setData(reservedList);
                                    bgvButton.setVisibility(View.VISIBLE);
                                }
                                break;
                            case 130: // song finished
                                // Song finish: the song joins history, the lyric state resets and
                                // the device time returns to 0. An unknown number skips all of
                                // that.
                                if (dataStr.length() > 0) {
                                    lastCMDStr = "";
                                    bleHandler.removeMessages(Constant.MSG_RESET_CMD);
                                    String number = BLEUtils.hexString2String(dataStr);
                                    LOG("reply song finished>>>>>>number=" + number);
                                    try {
                                        MusicItem item = BLEUtils.queryItemByNumber(Integer.parseInt(number));
                                        if (item == null) {
                                            LOG("the song number=" + number + " not found.");
                                            break;
                                        }
                                        // History grows without limit until resetAll clears it.
                                        historyList.add(item);
                                        LOG("update history list after song finished...size=" + historyList.size());
                                    } catch (Exception e) {
                                        LOG("add history error");
                                    }
                                    isPlaying = false;
                                    if (reservedIndex == 1)
                                        mReservedAdapter.setData(historyList, 1);
                                    reserveGridAdapter.setData(reservedList);
                                    bgvButton.setVisibility(View.INVISIBLE);
                                    resetPlay();
                                    Utils.audioCurrentPlayTime = 0;
                                    Utils.songStart = false;
                                }

                                break;
                            case 131: // song inserted
                                // Insert reply: the song goes to the head of the local queue,
                                // matching the device.
                                if (dataStr.length() > 1) {
                                    lastCMDStr = "";
                                    bleHandler.removeMessages(Constant.MSG_RESET_CMD);

                                    MusicItem item = BLEUtils.queryItemByNumber(Integer.parseInt(BLEUtils.hexString2String(dataStr)));
                                    if (item == null) {
                                        LOG("the song number=" + Integer.parseInt(BLEUtils.hexString2String(dataStr)) + " not found.");
                                    } else {
                                        reservedList.add(0, item);
                                        if (reservedIndex == 0)
                                            mReservedAdapter.setData(reservedList, 1);

                                        reserveGridAdapter.setData(reservedList);
                                        LOG("reply insert song  number=" + item.getSongNumber() + "  success");
                                        showToast(getString(R.string.add_success));
                                    }

                                }
                                break;
                            case 132: // song appended
                                // Append reply: the song goes to the end of the local queue.
                                if (dataStr.length() > 1) {
                                    lastCMDStr = "";
                                    bleHandler.removeMessages(Constant.MSG_RESET_CMD);

                                    MusicItem item = BLEUtils.queryItemByNumber(Integer.parseInt(BLEUtils.hexString2String(dataStr)));
                                    if (item == null) {
                                        LOG("the song number=" + Integer.parseInt(BLEUtils.hexString2String(dataStr)) + " not found.");
                                    } else {
                                        reservedList.add(item);
                                        if (reservedIndex == 0)
                                            mReservedAdapter.setData(reservedList, 1);

                                        reserveGridAdapter.setData(reservedList);
                                        LOG("reply append song  number=" + item.getSongNumber() + "  success");
                                        showToast(getString(R.string.add_success));
                                    }

                                }
                                break;
                            case 133: // songs switched
                                lastCMDStr = "";
                                bleHandler.removeMessages(Constant.MSG_RESET_CMD);
                                // Two 16-bit big-endian indexes: 00010003 gives from 1 and to 3.
                                // The two entries are swapped in place; indexes outside the queue
                                // leave it as it is, but the views still refresh.
                                if (dataStr.length() == 8) {
                                    int songFrom = Integer.parseInt(dataStr.substring(0, 2), 16) * 256 + Integer.parseInt(dataStr.substring(2, 4), 16);
                                    int songTo = Integer.parseInt(dataStr.substring(4, 6), 16) * 256 + Integer.parseInt(dataStr.substring(6), 16);
                                    LOG("switch song>>>>>> from=" + songFrom + ",to=" + songTo);
                                    // The remove and add pairs keep each index in place, so the
                                    // sequence swaps the two entries without shifting the others.
                                    if (songFrom >= 0 && songTo >= 0 && songFrom < reservedList.size() && songTo < reservedList.size()) {
                                        Object song1 = reservedList.get(songFrom);
                                        Object song2 = reservedList.get(songTo);
                                        // update reserved list's order
                                        reservedList.remove(songFrom);
                                        reservedList.add(songFrom, song2);
                                        reservedList.remove(songTo);
                                        reservedList.add(songTo, song1);
                                        LOG("reply switch song  from= " + songFrom + " to " + songTo + " success");
                                    }
                                    if (reservedIndex == 0)
                                        mReservedAdapter.setData(reservedList, 1);
                                    reserveGridAdapter.setData(reservedList);
                                }
                                break;
                            case 134: // song moved to top

                                lastCMDStr = "";
                                bleHandler.removeMessages(Constant.MSG_RESET_CMD);
                                // Same layout as a switch, but only the first index is used: that
                                // entry moves to the head.
                                if (dataStr.length() == 8) {
                                    int songFrom = Integer.parseInt(
                                            dataStr.substring(0, 2), 16) * 256
                                            + Integer.parseInt(dataStr.substring(
                                            2, 4), 16);
                                    int songTo = Integer.parseInt(dataStr
                                            .substring(4, 6), 16) * 256 + Integer.parseInt(
                                            dataStr.substring(6), 16);
                                    LOG("move song>>>>>> from=" + songFrom + ",to="
                                            + songTo);
                                    if (songFrom >= 0 && songFrom < reservedList.size()) {
                                        Object song1 = reservedList.get(songFrom);

                                        reservedList.remove(songFrom);
                                        reservedList.add(0, song1);
                                        LOG("reply move song  from= " + songFrom
                                                + " to 0  success");
                                    }
                                    if (reservedIndex == 0)
                                        mReservedAdapter.setData(reservedList, 1);
                                    reserveGridAdapter.setData(reservedList);

                                }

                                break;
                            case 135: // song deleted
                                lastCMDStr = "";
                                bleHandler.removeMessages(Constant.MSG_RESET_CMD);
                                // One 16-bit index; out-of-range positions are ignored.
                                if (dataStr.length() == 4) {
                                    int position = Integer.parseInt(dataStr.substring(
                                            0, 2), 16)
                                            * 256
                                            + Integer.parseInt(dataStr.substring(2), 16);
                                    if (position >= 0 && position < reservedList.size()) {
                                        reservedList.remove(position);
                                        LOG("reply delete song  position=" + position + "  success");
                                    }

                                    if (reservedIndex == 0)
                                        mReservedAdapter.setData(reservedList, 1);
                                    reserveGridAdapter.setData(reservedList);
                                }
                                break;
                            case 136:
                                LOG("DEBUG MSG[" + dataStr + "]");
                                break;
                            case 137: // reserved song list query
                                lastCMDStr = "";
                                bleHandler.removeMessages(Constant.MSG_RESET_CMD);
                                // The device sends the queue one song per reply and ends it with
                                // 00000. The end reply stops the timing and, unless favorites are
                                // already synced, starts the favorite chain at list 00.
                                if (dataStr.length() > 1) {

                                    String numberStr = BLEUtils.hexString2String(dataStr);
                                    if (!isAnswering) {
                                        isAnswering = true;
                                        // isAnswering tells MSG_RESET_CMD that entries are still
                                        // arriving, so it waits rather than resending.
                                        sTime = System.currentTimeMillis();
                                    }
                                    LOG("device song list song number>>" + numberStr);
                                    if (numberStr.equals("00000")) {
                                        // list is null
                                        LOG("device song list is null>>");
                                        if (lastCMDStr.equals("AA0400")) {
                                            lastCMDStr = "";
                                        }
                                        isAnswering = false;
                                        LOG("song query cost=" + (System.currentTimeMillis() - sTime) + ",reserve.size=" + reservedList.size());
                                        sTime = 0;
                                        if (!isFavSync) {
                                            unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_FAV_QUERY, "00", true);
                                        }

                                    } else {
                                        try {
                                            MusicItem item = BLEUtils.queryItemByNumber(Integer.parseInt(numberStr));
                                            if (item == null) {
                                                LOG("the song number=" + Integer.parseInt(numberStr) + " not found.");
                                            } else {
                                                reservedList.add(item);
                                                if (reservedIndex == 0)
                                                    mReservedAdapter.setData(reservedList, 1);
                                                reserveGridAdapter.setData(reservedList);
                                            }
                                        } catch (Exception e) {
                                            LOG("Invalid song number>>>>>>" + numberStr);
                                        }

                                    }

                                }

                                break;
                            case 139: // song db id query
                                LOG("UART_REPLY_TYPE_QUERY_SONGDB_ID--id=" + dataStr);
                                lastCMDStr = "";
                                bleHandler.removeMessages(Constant.MSG_RESET_CMD);
                                if (dataStr.length() >= 4) {

                                    // Ids arrive one per reply, and a first byte of 01 marks the
                                    // last. Later replies are ignored once getDBReply is set, and
                                    // the last one starts loadSongList with all collected ids.
                                    if (!getDBReply) {
                                        String id = BLEUtils.hexString2String(dataStr
                                                .substring(2));

                                        // The id follows the flag byte and is kept as text.
                                        songDbIdList.add(id);
                                        if (dataStr.substring(0, 2).equals("01")) {
                                            getDBReply = true;
                                            if (lastCMDStr.equals("AA0D00")) {
                                                lastCMDStr = "";
                                            }
                                            loadSongList(songDbIdList);
                                        }
                                    }
                                } else {
                                    LOG("wrong id=" + dataStr);
                                }

                                break;
                            case 141: // favorite list query

                                lastCMDStr = "";
                                bleHandler.removeMessages(Constant.MSG_RESET_CMD);
                                // Favorite replies carry a two-digit decimal list index, then a
                                // song number as hex text. 00000 ends a list and asks for the next
                                // one, so the end of list 3 requests 04, until list 9 ends and
                                // isFavSync is set. Indexes outside Utils.favArray are dropped.
                                if (dataStr.length() > 1) {
                                    int type = Integer.parseInt(dataStr.substring(0, 2));
                                    if (type < 0 || type >= Utils.favArray.length) {
                                        LOG("wrong fav type=" + type);
                                        break;
                                    }
                                    String numberStr = BLEUtils.hexString2String(dataStr.substring(2));
                                    if (!isAnswering) {
                                        isAnswering = true;
                                        sTime = System.currentTimeMillis();
                                    }
                                    try {
                                        if (numberStr.equals("00000")) {
                                            // if list is null
                                            if (lastCMDStr.equals("AA0F010" + type)) {
                                                lastCMDStr = "";
                                            }
                                            // Only the end of lists 0 to 8 asks for the next list,
                                            // so the chain stops after list 9.
                                            if (type < 9) {
                                                unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_FAV_QUERY, "0" + (type + 1), true);
                                            } else {
                                                LOG("query fav end.");
                                                isAnswering = false;
                                                isFavSync = true;
                                                LOG("query fav cost=" + (System.currentTimeMillis() - sTime));
                                                sTime = 0;
                                            }
                                        } else {
                                            MusicItem item = BLEUtils.queryItemByNumber(Integer.parseInt(numberStr));
                                            if (item == null) {
                                                LOG("the song number=" + numberStr + " not found.");
                                            } else {
                                                Utils.favArray[type].add(item);
                                                if (type == favIndex)
                                                    mFavAdapter.setData(Utils.favArray[favIndex], 1);
                                                if (type == 9) {
                                                    isFavSync = true;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        LOG("Invalid song number>>>>>>" + numberStr);
                                    }
                                }
                                break;
                            case 142:
                                LOG("REPLY_TYPE_SONG_FAV_ADD***********data=" + dataStr);
                                lastCMDStr = "";
                                bleHandler.removeMessages(Constant.MSG_RESET_CMD);
                                // Add reply: the song joins the list unless a song with the same
                                // number is already in it.
                                if (dataStr.length() > 1) {
                                    try {
                                        int type = Integer.parseInt(dataStr.substring(0, 2));
                                        if (type < 0 || type >= Utils.favArray.length) {
                                            LOG("wrong fav type=" + type);
                                            break;
                                        }
                                        MusicItem item = BLEUtils.queryItemByNumber(Integer.parseInt(BLEUtils.hexString2String(dataStr.substring(2))));
                                        if (item == null) {
                                            LOG("the song number=" + BLEUtils.hexString2String(dataStr.substring(2)) + " not found.");
                                        } else {
                                            // skip songs that are already in the list
                                            boolean result = true;
                                            for (int i = 0; i < Utils.favArray[type].size(); i++) {
                                                if (((MusicItem) Utils.favArray[type].get(i)).getSongNumber() == item.getSongNumber()) {
                                                    result = false;
                                                    break;
                                                }
                                            }
                                            if (result) {
                                                Utils.favArray[type].add(item);
                                                if (type == favIndex)
                                                    mFavAdapter.setData(Utils.favArray[type], 1);
                                                LOG("add fav index=" + type + ",number=" + item.getSongNumber() + "  success");
                                                showToast(getString(R.string.fav_add_success));
                                            }

                                        }
                                    } catch (Exception e) {
                                        LOG("Invalid song number>>>>>>" + BLEUtils.hexString2String(dataStr.substring(2)));
                                    }
                                }
                                break;
                            case 143:
                                LOG("REPLY_TYPE_SONG_FAV_DEL***********data=" + dataStr);
                                lastCMDStr = "";
                                bleHandler.removeMessages(Constant.MSG_RESET_CMD);
                                // Delete reply: the first entry with that number is removed, and
                                // the view refreshes even when none matched.
                                try {
                                    if (dataStr.length() > 1) {
                                        int type = Integer.parseInt(dataStr.substring(0, 2));
                                        if (type < 0 || type >= Utils.favArray.length) {
                                            LOG("wrong fav type=" + type);
                                            break;
                                        }
                                        MusicItem item = BLEUtils.queryItemByNumber(Integer.parseInt(BLEUtils.hexString2String(dataStr.substring(2))));
                                        if (item == null) {
                                            LOG("the song number=" + BLEUtils.hexString2String(dataStr.substring(2)) + " not found.");
                                        } else {
                                            boolean result = false;
                                            for (int i = 0; i < Utils.favArray[type].size(); i++) {
                                                if (((MusicItem) Utils.favArray[type].get(i)).getSongNumber() == item.getSongNumber()) {
                                                    Utils.favArray[type].remove(i);
                                                    result = true;
                                                    break;
                                                }
                                            }
                                            if (result) {
                                                showToast(getString(R.string.fav_remove_success));
                                                LOG("remove fav index=" + type + ",number=" + item.getSongNumber() + "  success");
                                            } else {
                                                LOG("remove fail..not found the number=" + item.getSongNumber());
                                            }
                                            if (type == favIndex)
                                                mFavAdapter.setData(Utils.favArray[type], 1);
                                        }
                                    }
                                } catch (Exception e) {
                                    LOG("Invalid song number>>>>>>" + BLEUtils.hexString2String(dataStr.substring(2)));
                                }
                                break;
                            case 144:
                                LOG("REPLY_TYPE_PLAY_STATE[" + dataStr + "]");
                                lastCMDStr = "";
                                bleHandler.removeMessages(Constant.MSG_RESET_CMD);
                                // Play state is applied when none was seen yet or no current song
                                // is known. Before the song list is ready only the number is kept
                                // and the method returns; MSG_UPDATE_SONG_LIST resolves it later.
                                if (dataStr.length() > 1) {

                                    if (!playState || bleItem == null) {
                                        playState = true;

                                        if (!initDone) {
                                            initDone = true;
                                        }
                                        if (!dataUpdated) {
                                            curSongNumber = Integer.parseInt(BLEUtils.hexString2String(dataStr));
                                            LOG("db is not ready.");
                                            return;
                                        }

                                        if (Utils.songStart)
                                            bgvButton.setVisibility(View.VISIBLE);
                                        // A usable play state ends resetRunnable's polling.
                                        bleHandler.removeCallbacks(resetRunnable);


                                        MusicItem item = BLEUtils.queryItemByNumber(Integer.parseInt(BLEUtils.hexString2String(dataStr)));
                                        if (item == null) {
                                            LOG("the song number=" + Integer.parseInt(BLEUtils.hexString2String(dataStr)) + " not found.");
                                        } else {
                                            // With no current song and the playback page open, the
                                            // song is stored, and the video starts only when its
                                            // lyric file is not cached yet.
                                            if (bleItem == null && playMode == 1) {
                                                bleItem = item;
                                                if (!new File(Utils.LYRICS_ROOT_PATH + bleItem.getSongNumber() + ".lyric.txt").exists()) {
                                                    playVideo();
                                                }
                                                return;
                                            }

                                            // refresh ui
                                            bleItem = item;
                                            // The labels are updated on handler, after the current
                                            // song has been replaced.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    displaySongInfo();
                                                }
                                            });
                                        }


                                    }


                                }

                                break;

                            case 145: // current lyric time
                                // A time report in hex updates the device time. The first one also
                                // marks the song as started and shows the playback button once
                                // start-up is done.
                                if (dataStr.length() > 1) {
                                    Utils.audioCurrentPlayTime = Integer.parseInt(dataStr, 16);
                                    if (!Utils.songStart) {
                                        Utils.songStart = true;
                                        bleHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (initDone)
                                                    bgvButton.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }
                                } else {
                                    LOG("wrong REPLY_TYPE_LYRIC_CURRENT_TIME [" + hexDataString + "]");
                                }
                                break;

                            default:
                                LOG("unavailable cmd>>>>" + data);
                                break;
                        }
                    }

                }
            }


        }
    }

    /**
     * Closes the sort or nation popup if it is showing and forgets it.
     */
    private void dismissPopupWindow() {
        if (mPop != null && mPop.isShowing()) {
            mPop.dismiss();
            mPop = null;
        }
    }

    /**
     * Back is handled in this order: close the popup, leave the playback page, leave search mode
     * and restore the full list, then the two-press exit.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mPop != null && mPop.isShowing()) {
                dismissPopupWindow();
                return true;
            } else if (playMode == 1) {
                backMain(null);
                return true;
            } else if (inSearchMode) {
                searchArea.setVisibility(View.VISIBLE);
                searchEdit.setText("");
                searchEdit.setVisibility(View.INVISIBLE);
                hideInputMethod(searchEdit);
                inSearchMode = false;
                if (connectType == 1) {
                    updateSongList();
                } else
                    updateSongList2();
                return true;
            } else {

                // The first press returns false without calling super, so the activity stays open.
                // A second press while backPressedOnce is still set falls through to
                // super.onKeyDown.
                if (!backPressedOnce) {
                    backPressedOnce = true;
                    showToast(getString(R.string.exit_warning));
                    bleHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backPressedOnce = false;
                        }
                    }, 3000);
                    return false;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks for a new device name. An empty name keeps the dialog open through keepDialogOpen;
     * otherwise message 37 carries the name and the row position to bleHandler, which renames and
     * saves the device.
     */
    private void showRenameDialog(final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText text = new EditText(this);
        builder.setView(text)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeDialog(renameDialog);
                        dialog.dismiss();
                        hideInputMethod(text);
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (text.getText().toString().equals(""))
                        {
                            keepDialogOpen(renameDialog);
                            showToast("filename is null..");
                        } else{
                            // The message carries the text as obj and the list row as arg1.
                            Message msg = bleHandler.obtainMessage(37, text.getText().toString());
                            msg.arg1 = position;
                            bleHandler.sendMessage(msg);
                            text.requestFocus();
                            hideInputMethod(text);
                            closeDialog(renameDialog);
                            dialog.dismiss();
                        }
                    }
                });
        renameDialog = builder.create();
        renameDialog.show();
        text.requestFocus();
        showInputMethod(text);
    }

    /**
     * Dialog for song database progress. The back key is swallowed, and the dialog is closed by
     * MSG_UPDATE_SONG_LIST or after the last merge.
     */
    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_songdb_progress, mViewPager, false);
        downloadMsg = (TextView) view.findViewById(R.id.download_message);
        progressBar = (ProgressBar) view.findViewById(R.id.download_progress);
        builder.setView(view);
        // swallow the back key so the download dialog cannot be dismissed
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes back, so the dialog stays up.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        downloadDialog = builder.create();
        downloadDialog.show();
    }



    /**
     * BLE favorite chooser. A list may hold at most 50 songs and may not hold the same number
     * twice. The frame is 0 plus the list index in hex, then the padded number as hex text; the
     * local list changes when the add reply arrives.
     */
    private void showFavSelectDialog(final MusicItem item) {
        new AlertDialog.Builder(this).setSingleChoiceItems(getResources().getStringArray(R.array.fav_list), 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                boolean isExists = false;
                // Lists at 50 or more are refused before any frame is built.
                if (Utils.favArray[which].size() < 50) {
                    for (int i = 0; i < Utils.favArray[which].size(); i++) {
                        if (((MusicItem) Utils.favArray[which].get(i)).getSongNumber() == item.getSongNumber()) {
                            isExists = true;
                            break;
                        }
                    }
                    if (isExists) {
                        LOG("is already in the fav" + (which + 1));
                        showToast("add fail,is already in fav" + (which + 1));
                    } else {
                        unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_FAV_ADD, "0" +
                                Integer.toHexString(which) + BLEUtils.string2HexString(String.format(Locale.getDefault(), deviceModel.contains("807") ? "%05d" : "%06d", item.getSongNumber())), true);
                    }
                } else {
                    LOG("fav list" + which + " is full");
                    showToast("add fail,fav list" + which + " is full");
                }
            }
        }).show();
    }

    private void showFavSelectDialog2(final int code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Group names come from the favList preference, separated by semicolons, with one default
        // group when nothing is stored.
        String[] favList = mPrefers.getString("favList", "fav1;").split(";");
        builder.setSingleChoiceItems(favList, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
                // The payload is -index-code, for example -1-123.
                unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_FAV_ADD, "-" + which + "-" + code);
            }
        }).show();
    }

    /**
     * Shows the nation or sort list as a popup under its label. A nation list of up to 11 items is
     * sized per item, so 5 items get five item heights; longer lists use a fixed height. The sort
     * list uses sortAdapter and the default height.
     */
    private void showNationList(boolean isNation) {
        View popView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_nation_list, mViewPager, false);
        nationLV = (ListView) popView.findViewById(R.id.nation_lv);
        int height = (int) getResources().getDimension(R.dimen.sort_height);
        BaseAdapter adapter;
        if (isNation) {
            adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.item_spinner, android.R.id.text1, nationArray);
            if (adapter.getCount() <= 11) {
                height = (int) (getResources().getDimension(R.dimen.nation_list_item_height) * adapter.getCount());
            } else {
                height = (int) getResources().getDimension(R.dimen.nation_height);
            }
        } else {
            adapter = sortAdapter;
        }
        if (adapter != null) {
            nationLV.setAdapter(adapter);
            if (isNation) {
                nationLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A nation tap reloads the list and closes the popup only when the nation
                        // changed.
                        if (nationIndex != position) {
                            nationIndex = position;
                            if (connectType == 1) {
                                updateSongList();
                            } else {
                                updateSongList2();
                            }
                            dismissPopupWindow();
                        }
                    }
                });
            } else {
                nationLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A sort tap always marks the row and closes the popup, reloading only on
                        // a change.
                        sortAdapter.selected(position);
                        if (sortIndex != position) {
                            sortIndex = position;
                            if (connectType == 1) {
                                updateSongList();
                            } else {
                                updateSongList2();
                            }
                        }
                        dismissPopupWindow();
                    }
                });
            }
            // Any popup still showing is closed before the new one replaces mPop.
            dismissPopupWindow();
            mPop = new PopupWindow(popView, (int) (getResources().getDimension(R.dimen.nation_width) + 0.5f), height);
            mPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mPop.setOutsideTouchable(true);
            mPop.showAsDropDown(isNation ? nationSort : typeSort, isNation ? 0 : -20, 15);
        }
    }

    /**
     * Opens the device chooser unless the activity is closing or a chooser is already showing.
     * Tapping a Wi-Fi row reconnects the socket unless it is already connected to that address;
     * tapping a BLE row connects when no link is up and records the label and model.
     */
    private void showDeviceList() {
        if (!isExiting && (mDeviceAlert == null || !mDeviceAlert.isShowing())) {
            if (mDeviceAlert != null) {
                mDeviceAlert = null;
            }
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_device_list, mViewPager, false);
                deviceListView = (ListView) view.findViewById(R.id.device_lv);
                if (deviceAdapter == null) {
                    deviceAdapter = new DeviceAdapter();
                }
                deviceListView.setAdapter(deviceAdapter);
                deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        DeviceAdapter.Device device_ = (DeviceAdapter.Device) parent.getAdapter().getItem(position);
                        LOG("device item click device " + (device_ == null ? "is null"
                                : "deviceType:" + device_.deviceType + "deviceInfo=" + device_.deviceInfo));
                        if (device_ == null) {
                            return;
                        }
                        if (device_.deviceType == 2) {
                            // wifi device: (re)connect the socket client to the selected ip
                            String ip = device_.ip;
                            // With no controller or client the tap is only logged.
                            if (socketController != null && SocketController.client != null) {
                                if (ip.equals(SocketController.client.getHostIP())) {
                                    if (!SocketController.client.isConnected()) {
                                        SocketController.client.disconnect();
                                        SocketController.client.connect(ip);
                                    }
                                } else {
                                    SocketController.client.disconnect();
                                    SocketController.client.connect(ip);
                                }
                            } else {
                                LOG("client is null.");
                            }
                        } else {
                            // BLE rows are looked up by their label in the adapter's parallel
                            // lists.
                            BluetoothDevice device = deviceAdapter.getDevice(device_.deviceInfo);
                            if (device != null && mBLE.getBLEState() != BluetoothLeClass.BLEState.connected) {
                                if (mBLE.connect(device)) {
                                    LOG("connect to Gatt...");
                                    deviceAdapter.onSelected(position);
                                    currentIp = device_.deviceInfo;
                                    deviceModel = device_.model;
                                } else {
                                    LOG("connect fail...");
                                    showToast(getString(R.string.ble_wrong_address_warning));
                                }
                            } else {
                                LOG("device is null? " + (device == null) + " ble is connected? " + mBLE.getBLEState());
                            }
                        }
                    }
                });
                // The dialog can be cancelled only while connected. Back closes it, stops the BLE
                // scan and, when not connected, empties the list.
                builder.setCancelable(connectOn);
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            if (mBLE != null) {
                                mBLE.stopScan();
                            }
                            if (!connectOn) {
                                deviceAdapter.reset();
                            }
                            return true;
                        }
                        return false;
                    }
                });
                mDeviceAlert = builder.create();
                Window window = mDeviceAlert.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                // Placed at the top below the sort bar, and sized to 70% by 20% of the screen,
                // which is 756 by 384 on a 1080 by 1920 display.
                lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                int y = (int) (getResources().getDimension(R.dimen.sort_height_new) + 0.5f);
                int margin = (int) (getResources().getDimension(R.dimen.default_margin) + 0.5f);
                lp.y = margin * 2 + y + 5;
                mDeviceAlert.onWindowAttributesChanged(lp);
                mDeviceAlert.show();
                // The content view is set after show, when the window has been created.
                window.setContentView(view);
                window.setLayout(width * 7 / 10, height * 2 / 10);
                // With an empty list, both a BLE scan and socket discovery start.
                if (deviceAdapter.getCount() < 1) {
                    deviceAdapter.reset();
                    if (mBLE != null && !isBtConnected) {
                        mBLE.startScan();
                    }
                    try2ConnectServer();
                }
            } catch (Exception e) {
                LOG("catch error[" + e.getMessage() + "]");
                e.printStackTrace();
            }
        }
    }

    /**
     * BLE list refresh: sets the picker labels and queries the song database by nation and sort
     * column, unless in search mode. Indexes out of range skip the query.
     */
    private void updateSongList() {
        LOG("updateSongList*******sortIndex=" + sortIndex);
        if (sortIndex < sortArray.length)
            typeSort.setText(sortArray[sortIndex]);
        if (nationIndex < nationArray.length)
            nationSort.setText(nationArray[nationIndex]);
        // In search mode the labels change but the search results stay.
        if (!inSearchMode)
            if (nationIndex < nationCodeArray.length && sortIndex < dbSortArrayBt.length) {
                mSongAdapter.setData(BLEUtils.queryByNation(nationCodeArray[nationIndex], dbSortArrayBt[sortIndex]), connectType);
        }
    }

    /**
     * Wi-Fi list refresh: returns until the nation arrays and per-nation song lists exist, then
     * sorts in the background and delivers the result through MSG_UPDATE_LIST.
     */
    private void updateSongList2() {
        if (nationCodeArray == null || nationArray == null || WifiUtils.typeSongList == null)
            return;
        if (sortIndex < sortArray.length)
            typeSort.setText(sortArray[sortIndex]);
        if (nationIndex < nationArray.length)
            nationSort.setText(nationArray[nationIndex]);
        if (nationIndex < nationArray.length && sortIndex < sortArray.length && nationIndex < nationCodeArray.length
                && !inSearchMode) {
            final String input_ = searchEdit.getText().toString();
            if (inSearchMode) {
                updateServices.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on updateServices. The spinner is posted to the UI thread, and the
                        // result goes back as MSG_UPDATE_LIST on handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                prepareUpdate();
                            }
                        });
                        Message msg = handler.obtainMessage(Constant.MSG_UPDATE_LIST);
                        msg.obj = WifiUtils.sortByNation(nationCodeArray[nationIndex], dbSortArrayWifi[sortIndex], input_, inSearchMode);
                        handler.sendMessage(msg);
                    }
                });
            } else {
                // The job sorts by the choice made now, even if the user picks again meanwhile.
                final int nation = nationIndex, sort = sortIndex;
                updateServices.execute(new Runnable() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                prepareUpdate();
                            }
                        });
                        // Sorts the shared per-nation list in place: 0 by name, 1 by artist, 2 by
                        // code, and other values keep the order.
                        Collections.sort(WifiUtils.typeSongList[nation], new Comparator<KaraokeInfo>() {
                            @Override
                            public int compare(KaraokeInfo o1, KaraokeInfo o2) {
                                int result = -1;
                                switch (sort) {
                                    case 0://name
                                        if (!TextUtils.isEmpty(o1.getName()) &&
                                                !TextUtils.isEmpty(o2.getName())) {
                                            result = o1.getName().compareTo(o2.getName());
                                        } else {
                                            // An empty name sorts before a filled one, because
                                            // Boolean.compare puts false first: an empty name
                                            // against "Abc" gives -1.
                                            result = Boolean.compare(!TextUtils.isEmpty(o1.getName()), !TextUtils.isEmpty(o2.getName()));
                                        }
                                        break;
                                    case 1://artist
                                        if (!TextUtils.isEmpty(o1.getArtist()) &&
                                                !TextUtils.isEmpty(o2.getArtist())) {
                                            result = o1.getArtist().compareTo(o2.getArtist());
                                        } else {
                                            result = Boolean.compare(!TextUtils.isEmpty(o1.getArtist()), !TextUtils.isEmpty(o2.getArtist()));
                                        }
                                        break;
                                    case 2://number
                                        // Codes are compared by subtraction, so lower numbers come
                                        // first.
                                        result = o1.getCode() - o2.getCode();
                                        break;
                                    default:
                                        result = 0;
                                }
                                return result;
                            }
                        });
                        Message msg = handler.obtainMessage(Constant.MSG_UPDATE_LIST);
                        msg.obj = WifiUtils.typeSongList[nation];
                        handler.sendMessage(msg);
                    }
                });
            }
        }
    }

    /**
     * Shows the spinner and hides the song list until MSG_UPDATE_LIST delivers new data. Must run
     * on the UI thread.
     */
    private void prepareUpdate() {
        mProgress.setVisibility(View.VISIBLE);
        lvSongSearch.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the soft keyboard for the window that holds v.
     */
    private void hideInputMethod(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Toggles the keyboard and then asks for it explicitly for v.
     */
    private void showInputMethod(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            imm.showSoftInput(v, 0);
        }
    }

    /**
     * Reads the display size in pixels into width and height.
     */
    private void getWindowPixels() {
        width = getResources().getDisplayMetrics().widthPixels;
        height = getResources().getDisplayMetrics().heightPixels;
        Rect outRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
    }

	/**
	 * On downloadService, checks each song database id. An existing file is kept if its MD5
	 * matches the server's and deleted if not; a missing file is downloaded until the MD5 matches.
	 * If the set changed, the first file becomes the working database and the others are merged
	 * in. Nation lists are then rebuilt and MSG_UPDATE_SONG_LIST sent.
	 */
	private void loadSongList(final List<String> list) {
		// The lock only covers submitting the job; the job itself runs later on the executor.
		synchronized (lock) {
			downloadService.execute(new Runnable() {
				@Override
				public void run() {
					// isNew is decided from the stored id list before any download.
					onCreateDB();
					loading = true;
					String sql1 = "select number from musicDB where number=";
					String sql2 = "insert into musicDB(number,title,singer,composer,writer,nation,checked,update_sign_number) values(?,?,?,?,?,?,?,?)";
					LOG("list size=" + list.size());
					if (list.size() > 0) {
						File f;
						String md5, fileMD5;
						for (int j = 0; j < list.size(); j++) {
							final int index = j;
							// The progress dialog opens on the first id and shows i/n for the
							// later ones, such as 2/3.
							if (j == 0)
								bleHandler.post(new Runnable() {
									@Override
									public void run() {
										showDownloadDialog();
										downloadMsg.setText(String.format(getString(R.string.message_download), 1 + "/" + list.size()));
										progressBar.setProgress(0);
									}
								});
							else
								bleHandler.post(new Runnable() {
									@Override
									public void run() {
										downloadMsg.setText(String.format(getString(R.string.message_download), (index + 1) + "/" + list.size()));
										progressBar.setProgress(0);
									}
								});

							int downloadResult = 0;
							int count = 0;
							boolean check = true;
							// Ids whose file would fall outside the database folder are skipped.
							f = songDbFile(list.get(j));
							if (f == null) {
								LOG("invalid db id=" + list.get(j));
								continue;
							}
							File parent = f.getParentFile();
							if (!parent.exists()) {
								parent.mkdirs();
							}
							if (f.exists()) {
								LOG("DB file is exists id=" + list.get(j));
								// The expected MD5 is fetched again for each id that already has a
								// file.
								md5 = Utils.readMD5("http://songpack.example/songpack/index.php?action=md5&dbid=" + list.get(j));
								fileMD5 = Utils.getFileMD5String(f).toUpperCase();
								if (fileMD5.equals(md5.toUpperCase())) {
									LOG("check MD5 success*****************");
								} else {
									f.delete();
									// A changed first file forces a rebuild even when the id list
									// is the same.
									if (j == 0)
										isNew = true;
									LOG("check MD5 fail*****************newFile.md5=" + fileMD5.toUpperCase() + ",expect.md5=" + md5.toUpperCase());
								}
								LOG("MD5 remote=" + md5.toUpperCase() + ",MD5 local=" + fileMD5);
							}
							if (!f.exists()) {
								md5 = Utils.readMD5("http://songpack.example/songpack/index.php?action=md5&dbid=" + list.get(j));
								// retry the download until the MD5 matches, the URL is wrong or 20 retries passed
								while (check && count <= 20 && downloadResult != 2) {
									downloadResult = Utils.readPage("http://songpack.example/songpack/index.php?action=download&dbid=" + list.get(j), f, bleHandler);
									if (downloadResult == 1) {
										fileMD5 = Utils.getFileMD5String(f).toUpperCase();
										if (fileMD5.equals(md5.toUpperCase())) {
											LOG("check MD5 success*****************list.size=" + list.size());
											check = false;
										} else {
											if (f.exists())
												f.delete();
											LOG("check MD5 fail*****************newFile.md5=" + fileMD5.toUpperCase() + ",expect.md5=" + md5.toUpperCase() + ",count=" + count);
										}
									}
									count++;
								}
								if (downloadResult == 2)
									bleHandler.post(new Runnable() {
										@Override
										public void run() {
											showToast(getString(R.string.warning_load_wrong_url));
										}
									});
								else if (check) {
									// MSG_UNKNOWN_ERROR
									bleHandler.sendEmptyMessage(Constant.MSG_UNKNOWN_ERROR);
									// Still no match after all attempts: the id is passed over
									// with an error toast.
									LOG("MSG_UNKNOWN_ERROR with db file,will pass the db. count > 20");
									bleHandler.post(new Runnable() {
										@Override
										public void run() {
											showToast(getString(R.string.warning_songdb_load_fail));
										}
									});
								}
							}
						}
						// Rebuild: copy the first database to the working path, add
						// update_sign_number if it is missing, then merge every other file row by
						// row.
						if (isNew) {
							int inx = 0;
							f = songDbFile(list.get(inx));
							if (f != null && f.exists()) {
								copyDB2Operate(f, BLEUtils.DATABASE_PATH);
								File db = new File(BLEUtils.DATABASE_PATH);
								mSQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(BLEUtils.DATABASE_PATH, null);
								LOG("mSQLiteDatabase =" + mSQLiteDatabase.isOpen() + " ,db.length=" + db.length() + "f.canRead=" + db.canRead());
								// Older databases get the column with default 0 before merging
								// writes 1 into it.
								if (!Utils.checkColumnExist(mSQLiteDatabase, "musicDB", "update_sign_number")) {
									try {
										mSQLiteDatabase.execSQL("alter table musicDB add update_sign_number INTEGER default 0");
										mSQLiteDatabase.close();
										LOG("add column update_sign_number success.");
									} catch (Exception e) {
										e.printStackTrace();
										mSQLiteDatabase.close();
										LOG("add column error[" + e.getMessage() + "]");
									}
								}
							}
							for (int j = 0; j < list.size(); j++) {
								if (j == 0)
									bleHandler.post(new Runnable() {
										@Override
										public void run() {
											downloadMsg.setText(getString(R.string.message_update_db));
											progressBar.setProgress(0);
										}
									});
								// The first database is the base copy, so it is not merged into
								// itself.
								if (j != inx) {
									sTime = System.currentTimeMillis();
									mSQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(BLEUtils.DATABASE_PATH, null);
									queryAndInsert(mSQLiteDatabase, list.get(j), sql2, sql1);
									mSQLiteDatabase.close();
									LOG("insert cost=" + (System.currentTimeMillis() - sTime));
									// The dialog closes after the last merge.
									if (j == list.size() - 1 && downloadDialog != null) {
										downloadDialog.dismiss();
										downloadDialog = null;
									}
								}
							}
						} else
							LOG("is the old db..");
					}
					// The nation arrays are filtered first, then replaced by the database's own
					// lists when both have the same non-zero size.
					getEffectiveNationList();
					List<String> list1 = BLEUtils.queryNationList();
					List<String> list2 = BLEUtils.queryNationCodeList();
					int inx = list1.indexOf("OPM");
					LOG("inx=" + inx + ",list1.size=" + list1.size() + ",list2.size=" + list2.size());
					// The entry named OPM moves to the front of both lists, keeping the label and
					// the code paired.
					if (inx != -1) {
						list1.remove(inx);
						list1.add(0, "OPM");
						String s = list2.get(inx);
						list2.remove(inx);
						list2.add(0, s);
					}
					if (list1.size() == list2.size() && list1.size() > 0) {
						nationArray = list1.toArray(new String[list1.size()]);
						nationCodeArray = list2.toArray(new String[list1.size()]);
						nationIndex = 0;
					}
					// download complete
					bleHandler.sendEmptyMessage(Constant.MSG_UPDATE_SONG_LIST);
					// Ids are cleared so the next connect collects a fresh set.
					songDbIdList.clear();
				}
			});
		}
	}


	/**
	 * Maps an id to songpack_<id>.db inside the database folder and returns null when the
	 * canonical path leaves that folder, as an id containing ../ would. An I/O error also gives
	 * null.
	 */
	private File songDbFile(String id) {
		File base = new File("/data/data/com.tordeno.maestroconsole/songdbs");
		File f = new File(base, "songpack_" + id + ".db");
		try {
			if (f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator))
				return f;
		} catch (IOException e) {
			LOG("songDbFile error[" + e.getMessage() + "]");
		}
		return null;
	}

	/**
	 * Keeps only the nations whose code appears in the song database, in the current order. The
	 * new arrays are sized by the database's set, so when fewer codes match the trailing slots are
	 * null.
	 */
	private void getEffectiveNationList(){
		List<String> arrayIndex=new ArrayList<String>();
		List<String> arrays=new ArrayList<String>();
		for (int i = 0; i < nationArray.length; i++){
			arrayIndex.add(nationCodeArray[i]);
			arrays.add(nationArray[i]);
		}
		Set<String> nations=BLEUtils.queryAllNations();
		LOG("all nations size="+nations.size()+",arrayIndex size="+arrayIndex.size());

		nationArray=new String[nations.size()];
		nationCodeArray=new String[nations.size()];
		Object[] obj=nations.toArray();
		int index=0;
		for (int j=0;j<arrayIndex.size();j++){
			// The first matching database code ends the inner search for that nation.
			for (int i = 0; i < obj.length; i++) {
				if (obj[i].toString().equals(arrayIndex.get(j))){
					nationCodeArray[index]=arrayIndex.get(j);
					nationArray[index]=arrays.get(j);
					index++;
					break;
				}
			}
		}
	}


	/**
	 * Compares the sorted current ids, joined with dashes (B and A become A-B), with the stored
	 * songids preference. Any difference, or no stored value, sets isNew and deletes the working
	 * database. A missing database gets the new id string stored; an existing one is opened.
	 */
	private void onCreateDB(){
		isNew = false;
		File f = new File(BLEUtils.DATABASE_PATH);
		String ids=mPrefers.getString("songids",null);
		String name="";
		String[] arr2=songDbIdList.toArray(new String[songDbIdList.size()]);
		Arrays.sort(arr2);
		for (int i=0;i<arr2.length;i++){
			name=name+arr2[i];
			if (i!=arr2.length-1)
				name=name+"-";
		}
		LOG("expect name-->"+name+",ids="+ids);
		// The stored string is split and sorted the same way, so order does not count as a change.
		if (ids !=null){
			String[] arr=ids.split("-");
			Arrays.sort(arr);
			// 判断数据库数量是否一致
			if (arr.length == arr2.length){
				for (int i = 0;i < arr.length;i++){
					if (!arr[i].equals(arr2[i])){
						isNew = true;
						break;
					}
				}
			}else {
				isNew = true;
			}

			LOG("isNew ? "+isNew);
			if (isNew){
				LOG("will delete the old.."+f.exists());
				if (f.exists()){
					f.delete();
				}
			}

		}else {
			isNew =true;
		}

		// A database deleted above, or never made, gets the new id list recorded.
		if (!f.exists()){
			SharedPreferences.Editor editor = mPrefers.edit();
			editor.remove("songids").apply();
			editor.putString("songids", name).apply();
			LOG("DB create success...");

		}else {
			mSQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(BLEUtils.DATABASE_PATH, null);
		}
	}

	/**
	 * Copies f to dst in 1 KB chunks; errors are only logged.
	 */
	private void copyDB2Operate(File f ,String dst){
		try{
			LOG("start copyDB2Operate*****");
			InputStream input = new FileInputStream(f);
			FileOutputStream fos = new FileOutputStream(new File(dst));
			byte[] buffer = new byte[1024];
			int length;
			while ((length = input.read(buffer)) != -1) {
				fos.write(buffer, 0, length);
			}
			input.close();
			fos.close();
			LOG("end copyDB2Operate*****");

		}catch (Exception e){
			LOG("catch copyDB2Operate error["+e.getMessage()+"]");
		}
	}


	/**
	 * 歌曲信息入库
	 * @param db	操作db
	 * @param sqlInsert 插入语句
	 * @param sqlQuery	查询语句
	 */
	private void queryAndInsert(SQLiteDatabase db, String dbId , String sqlInsert, String sqlQuery){

		// Merges one song database into db. Each source row is looked up by number: an existing
		// row gets update_sign_number 1, and a new one is inserted with it. Rows with nation 2 and
		// checked 0 are copied as blobs, all others as text; a failing row is logged and skipped.
		byte[] titleBg = null,singerBg = null,composerBg = null,writerBg = null;
		String title = null,singer = null,composer = null,writer = null;
		Cursor c;
		LOG("queryAndInsert****************");
		try {
			String sql = "select * from musicDB order by number" ;
			String sql2 = "update musicDB set update_sign_number=1 where number=";
			File dbFile = songDbFile(dbId);
			if (dbFile == null) {
				LOG("invalid db id=" + dbId);
				return;
			}
			// The source database is opened separately from db and closed at the end.
			SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(dbFile.getPath(),null);
			c = d.rawQuery(sql, null);
			sTime = System.currentTimeMillis();
			while (c.moveToNext()){
				int number = 0;
				try {
					int nation = c.getInt(c.getColumnIndex("nation"));
					int checked = c.getInt(c.getColumnIndex("checked"));
					if( nation == 2 && checked == 0){
						singerBg = c.getBlob(c.getColumnIndex("singer"));
					}else{
						singer = c.getString(c.getColumnIndex("singer"));
					}
					if( nation == 2 && checked == 0){
						titleBg = c.getBlob(c.getColumnIndex("title"));
					}else{
						title = c.getString(c.getColumnIndex("title"));
					}

					if( nation == 2 && checked == 0){
						composerBg = c.getBlob(c.getColumnIndex("composer"));
					}else{
						composer = c.getString(c.getColumnIndex("composer"));
					}

					if( nation == 2 && checked == 0){
						writerBg = c.getBlob(c.getColumnIndex("writer"));
					}else{
						writer = c.getString(c.getColumnIndex("writer"));
					}
					// Number 0 after the lookup means the row is not in the target yet.
					Cursor c1 = db.rawQuery(sqlQuery + c.getInt(c.getColumnIndex("number")), null);
					if (c1.moveToNext()) {
						number = c1.getInt(0);
						db.execSQL(sql2+c.getInt(c.getColumnIndex("number")));
					}
					c1.close();
					if (number == 0){
						if (nation == 2 && checked == 0) {
							db.execSQL(sqlInsert, new Object[]{c.getInt(c.getColumnIndex("number")), titleBg, singerBg, composerBg, writerBg, nation, c.getInt(c.getColumnIndex("checked")),1});
						}else
							db.execSQL(sqlInsert, new Object[]{c.getInt(c.getColumnIndex("number")), title, singer, composer, writer, nation, c.getInt(c.getColumnIndex("checked")),1});
					}
				}catch (Exception e){
					LOG("insert error ["+e.getMessage()+"]");
					e.printStackTrace();
				}
			}

			c.close();
			d.close();
		}catch (Exception e){
			LOG("queryAndInsert  exception["+e.getMessage()+"]");
			e.printStackTrace();
		}
	}


	/**
	 * Shows one progress dialog for video sync (type 0) or recording download (type 1), creating
	 * it once and updating the circle on later calls. At 100 it shows the completion text and
	 * closes 500 ms later; back is swallowed.
	 */
	private void showSyncDialog(int type ,int pro){
		if (syncDialog == null || !syncDialog.isShowing()){
			if (syncDialog != null && syncDialog.isShowing()){
				syncDialog.dismiss();
				syncDialog = null;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_sync_video, mViewPager, false);
			circle = (CircleProgress) view.findViewById(R.id.circle_progress);
			syncMessage = (TextView) view.findViewById(R.id.sync_video_message);
			syncMessage.setText(type == 0? getString(R.string.message_sync_bg_video):getString(R.string.message_download_record));
			circle.setProgress(0);
			syncDialog = builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK){
						return true;
					}
					return false;
				}
			}).setCancelable(false).create();
			syncDialog.setCanceledOnTouchOutside(false);
			Window mWindow = syncDialog.getWindow();
			mWindow.setBackgroundDrawableResource(android.R.color.transparent);
			syncDialog.show();
			mWindow.setContentView(view);
		}
		// Progress is applied only once the dialog's views exist.
		if (circle != null && syncMessage != null){
			circle.setProgress(pro);
			if (pro == 100){
				syncMessage.setText(type == 0 ? getString(R.string.message_sync_bg_video_complete):getString(R.string.message_download_record_complete));
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (syncDialog != null){
							syncDialog.dismiss();
							syncDialog = null;
						}
					}
				}, 500);
			}
		}
	}



	/**
	 * 创造快速滑动
	 *
	 */
	private void fling() {
		// Sends a down at y 500 and then a move to y 300 to the list, a 200 px upward drag that
		// scrolls the expanded last row into view.
		long startTime = SystemClock.currentThreadTimeMillis();
		MotionEvent motionEvent = MotionEvent.obtain(startTime,
				SystemClock.currentThreadTimeMillis(), MotionEvent.ACTION_DOWN,
				150, 500, 0);
		lvSongSearch.dispatchTouchEvent(motionEvent);

		motionEvent = MotionEvent.obtain(startTime,
				SystemClock.currentThreadTimeMillis(), MotionEvent.ACTION_MOVE,
				150, 300, 0);
		lvSongSearch.dispatchTouchEvent(motionEvent);

	}

	/**
	 * Footer with a spinner and a loading label, added to the list while more rows load.
	 */
	@SuppressWarnings("deprecation")
	private void createFooterView() {
		mLoadLayout = new LinearLayout(this);
		mLoadLayout.setMinimumHeight(60);
		mLoadLayout.setGravity(Gravity.CENTER);
		mLoadLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams mProgressBarLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mProgressBarLayoutParams.gravity = Gravity.START;
		ProgressBar mProgressBar = new ProgressBar(this);
		mProgressBar.setPadding(0, 0, 15, 0);
		mLoadLayout.addView(mProgressBar, mProgressBarLayoutParams);

		LinearLayout.LayoutParams mTipContentLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView mTipContent = new TextView(this);
		mTipContent.setTextColor(Color.parseColor("#ffffff"));
		mTipContent.setText(getString(R.string.msg_loading));
		mLoadLayout.addView(mTipContent, mTipContentLayoutParams);
	}

	/**
	 * Custom toast near the bottom; the previous toast is cancelled first.
	 */
	private void showToast(String msg, boolean isLong){
		if (toast != null)
			toast.cancel();
		toast = new Toast(getApplicationContext());
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_toast, mViewPager, false);
		TextView textView = (TextView) view.findViewById(R.id.toast_textview);
		toast.setView(view);
		toast.setGravity(Gravity.BOTTOM, 1, 100);
		if (textView != null){
			textView.setText(msg);
		}
		if (isLong)
			toast.setDuration(Toast.LENGTH_LONG);
		else
			toast.setDuration(Toast.LENGTH_SHORT);

		toast.show();
	}

	private void showToast(String msg){
		showToast(msg, false);
	}

	/**
	 * Resets all five nav items and then highlights one; indexes 5 and above are ignored.
	 */
	private void navSelected(int index) {
		if (index < 5) {
			for (int i = 0; i < 5; i++) {
				navImages[i].setSelected(false);
				navTexts[i].setTextColor(Color.parseColor("#FFFFFF"));
			}
			navImages[index].setSelected(true);
			navTexts[index].setTextColor(getResources().getColor(
					R.color.color_blue));
		}
	}

    /**
     * Plays a recording file. The player is made once and reset for later files. prepare is
     * synchronous and the prepared listener starts playback; an error or an empty path releases
     * the player.
     */
    private void playRecord(String path) {
        if (TextUtils.isEmpty(path)) {
            stopRecPlay();
            LOG("currentUrl is null");
        } else {
            try {
                LOG("playRecord url*********** " + path);
                if (recPlayer == null) {
                    initPlayer();
                } else {
                    recPlayer.reset();
                }
                recPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                recPlayer.setDataSource(path);
                recPlayer.prepare();
            } catch (Exception e) {
                LOG("rec play error[" + e.getMessage() + "]");
                stopRecPlay();
            }
        }
    }

    /**
     * Builds the recording player, which starts when prepared and releases itself on completion.
     */
    private void initPlayer() {
        recPlayer = new MediaPlayer();
        try {
            recPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {

                }
            });
            recPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            recPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    LOG("onCompletion@@@@@@@@@");
                    stopRecPlay();
                }
            });
            recPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            LOG("get error[" + e.getMessage() + "]");
            stopRecPlay();
        }
    }

    /**
     * Releases the recording player if there is one; the field ends null unless release throws.
     */
    private void stopRecPlay() {
        LOG("stopRecPlay###########");
        if (recPlayer != null) {
            try {
                recPlayer.release();
                recPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles bottom navigation, search, sort and device status clicks. Nav clicks move the pager
     * only when the page changes.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bgv_button:
                // The playback page stays closed until start-up is done.
                if (!initDone) {
                    showToast(getString(R.string.init_done));
                } else {
                    displayPlaybackPage();
                }
                break;
            case R.id.text_sort_type:
                showNationList(false);
                break;
            case R.id.text_sort_nation:
                showNationList(true);
                break;
            case R.id.nav_navigation:
                if (curPageInx != 0) {
                    navSelected(0);
                    curPageInx = 0;
                    mViewPager.setCurrentItem(curPageInx);
                }
                break;
            case R.id.nav_remote:
                if (curPageInx != 1) {
                    navSelected(1);
                    curPageInx = 1;
                    mViewPager.setCurrentItem(curPageInx);
                }
                break;
            case R.id.nav_song_search:
                if (curPageInx != 2) {
                    navSelected(2);
                    curPageInx = 2;
                    mViewPager.setCurrentItem(curPageInx);
                }
                break;
            case R.id.nav_reserved:
                if (curPageInx != 3) {
                    navSelected(3);
                    curPageInx = 3;
                    mViewPager.setCurrentItem(curPageInx);
                }
                break;
            case R.id.nav_favorite:
                if (curPageInx != 4) {
                    navSelected(4);
                    curPageInx = 4;
                    mViewPager.setCurrentItem(curPageInx);
                }
                break;
            case R.id.connect_status_text:
            case R.id.connect_status_icon:
                // When connected, asks before disconnecting: BLE closes the link, while Wi-Fi
                // disconnects the socket and clears the list highlight. When not connected, opens
                // the device list and starts a BLE scan.
                if (connectOn) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.warning_disconnect_bt))
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (connectType == 1) {
                                disconnect();
                            } else {
                                if (socketController != null && SocketController.client != null && currentIp != null && SocketController.client.isConnected()) {
                                    SocketController.client.disconnect();
                                    deviceAdapter.setSelected("");
                                }
                            }
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    showDeviceList();
                    if (mBLE != null) {
                        mBLE.startScan();
                    }
                }
                break;
            case R.id.button_search_text:
            case R.id.button_search:
                // The first tap swaps the search label for the text field; every tap shows the
                // keyboard.
                if (!inSearchMode) {
                    searchArea.setVisibility(View.INVISIBLE);
                    searchEdit.setVisibility(View.VISIBLE);
                    searchEdit.requestFocus();
                    inSearchMode = true;
                }
                showInputMethod(searchEdit);
                break;
            case R.id.button_voice_search:
                // Voice search runs only when a speech recogniser is available.
                if (SpeechRecognizer.isRecognitionAvailable(getApplicationContext())) {
                    startVoiceRecognitionActivity();
                } else {
                    Log.i(TAG, "SpeechRecognizer is not available.");
                    showToast("SpeechRecognizer is not available.");
                }
                break;
        }
    }

    // 开启语音识别
    private void startVoiceRecognitionActivity() {
        // Starts the system speech recogniser in free-form US English; the text comes back in
        // onActivityResult.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.recognizer_title));// 用来设置提示字眼
        // 设置语言模式
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);// 自由形式的语音识别
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en_US");
        // 开始执行我们的Intent、语音识别
        startActivityForResult(intent, Constant.REQUEST_CODE_VOICE_RECOGNITION);
    }

    /**
     * Results other than RESULT_OK are ignored, so a refused Bluetooth request leaves mBLE null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG("onActivityResult############requestCode=" + requestCode + ",resultCode=" + resultCode + "  " + (data == null));
        // 判断是否访问成功
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Constant.REQUEST_CODE_VOICE_RECOGNITION:// 语音识别
                    if (data != null) {
                        // 取得语音的字符
                        ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        // The first match fills the search box, but no query runs until the search
                        // action.
                        if (matches != null && matches.size() > 0) {
                            for (int i = 0; i < matches.size(); i++) {
                                LOG("matches[" + i + "]=" + matches.get(i));
                            }
                            // The first match fills the search box, which opens if it was closed.
                            searchArea.setVisibility(View.INVISIBLE);
                            searchEdit.setVisibility(View.VISIBLE);
                            searchEdit.setText(matches.get(0));
                            searchEdit.requestFocus();
                            searchEdit.setSelection(searchEdit.getText().length());
                            inSearchMode = true;
                        }
                    }
                    break;
                case Constant.REQUEST_CODE_BT_ENABLE:// Bluetooth enabled
                    // Bluetooth was turned on, so BLE is set up again.
                    initBt();
                    break;
                case Constant.REQUEST_CODE_GPS_PERMISSION:// GPS settings returned
                    openGPSSettings();
                    break;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the first grant result is checked, so location granted with storage denied counts as
     * success. Any other outcome opens the app settings screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constant.REQUEST_CODE_PERMISSION_VERIFY && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {// apply sucess
            LOG("grant permission success");
        } else {// apply failed
            LOG("grant denied");
            showToast(getString(R.string.notifyMsg));
            Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
            startActivityForResult(intent, 11);
        }
    }

    /**
     * User-requested BLE disconnect; resetAll runs only when the helper exists.
     */
    private void disconnect() {
        LOG("bt disconnect*********");
        if (mBLE != null) {
            mBLE.disconnect();
            mBLE.close();
            resetAll();
        }
    }

    /**
     * Returns everything to the disconnected state: lists and queued BLE frames are cleared,
     * pending bleHandler work is dropped, search is closed, flags are reset, connectType becomes
     * -1 and the status view is updated.
     */
    private void resetAll() {
        reservedList.clear();
        if(!isLoading){
            songDbIdList.clear();
        }
        historyList.clear();
        // Dropping bleHandler's queue also stops resetRunnable and any pending MSG_RESET_CMD.
        bleHandler.removeCallbacksAndMessages(null);
        cmdList.clear();
        // A sync cut off by the disconnect ends here, so its dialog, which ignores the back key,
        // closes.
        if (syncDialog != null) {
            syncDialog.dismiss();
            syncDialog = null;
        }
        if (inSearchMode) {
            inSearchMode = false;
            searchArea.setVisibility(View.VISIBLE);
            searchEdit.setText("");
            searchEdit.setVisibility(View.INVISIBLE);
        }

        // The spinner shows until a new song list arrives.
        mProgress.setVisibility(View.VISIBLE);
        mSongAdapter.setData(new ArrayList<>(), connectType);
        // Off the pager the list misses that change: it lays out anew once the pager adds it back.
        lvSongSearch.requestLayout();
        bleHandler.removeCallbacks(resetRunnable);
        getDBReply = false;
        isPoweredUp = false;
        playState = false;
        curSongNumber = 0;
        isPlaying = false;
        nationIndex = 0;
        sortIndex = 0;
        isNew = false;
        isAnswering = false;
        isFavSync = false;
        dataUpdated = false;
        // Both transports' commands are refused from here until a new link sets connectType.
        connectType = -1;
        connectOn = false;
        initDone = false;
        Utils.songStart = false;
        Utils.lastSongStart = false;
        Utils.reset();
        mReservedAdapter.notifyDataSetChanged();
        mFavAdapter.setData(Utils.favArray[favIndex], 1);
        // The device chooser list and highlight are emptied so a rescan starts clean.
        deviceAdapter.reset();
        deviceAdapter.resetSelected();
        updateConnectStatus();
        showToast("disconnect!");
    }

    /**
     * Returns the first file in the background video folder, listing the folder only once into
     * Utils.bgvGroup; empty when nothing is there.
     */
    private String getBgvPath() {
        String tmpBgvPath = "";

        // Load the background video list if it has not been loaded yet
        if (Utils.bgvGroup == null && Utils.getBgvSize() > 0) {
            Utils.bgvGroup = new File(Utils.BGV_ROOT_PATH).list();
        }
        if (Utils.bgvGroup != null && Utils.bgvGroup.length > 0) {
            tmpBgvPath = Utils.BGV_ROOT_PATH + Utils.bgvGroup[0];
        } else {
            LOG("Invalid bgv path");
        }
        return tmpBgvPath;
    }

    /**
     * Starts the muted background video at bgvPath, choosing the first local file when none was
     * chosen; an empty path hides the surface. Errors stop the player and retry 1 s later.
     */
    private void playBgv() {
        if (bgvPath == null) {
            bgvPath = getBgvPath();
        }
        String path = bgvPath;
        try {
            if (TextUtils.isEmpty(path)) {
                updateHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        surfaceBgv.setVisibility(View.INVISIBLE);
                    }
                });
            } else {
                // One player is kept and reset for each new file.
                if (bgvPlayer == null) {
                    initBgvPlayer();
                } else {
                    bgvPlayer.reset();
                }
                bgvPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                // The video is silent, so the song's own audio is not mixed with it.
                bgvPlayer.setVolume(0, 0);
                bgvPlayer.setDataSource(path);
                bgvPlayer.prepare();
            }
        } catch (Exception e) {
            Log.i(TAG, "bg play error[path=" + path + "] [" + e.getMessage() + "]");
            e.printStackTrace();
            stopBgvPlay();
            playBgDelay();
        }
    }

    /**
     * Builds a muted, looping player on the surface; on completion it is released and playBgv
     * starts again. Setup errors stop it and, on the playback page, clear the path and retry.
     */
    private void initBgvPlayer() {
        bgvPlayer = new MediaPlayer();
        try {
            bgvPlayer.setDisplay(bgvHolder);
            bgvPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                }
            });
            bgvPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            bgvPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    playBgv();
                }
            });
            bgvPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            bgvPlayer.setVolume(0, 0);
            bgvPlayer.setLooping(true);
        } catch (Exception e) {
            LOG("initBgvPlayer get error[" + e.getMessage() + "]");
            e.printStackTrace();
            stopBgvPlay();
            if (playMode == 1) {
                bgvPath = "";
                playBgDelay();
            }
        }
    }

    public void stopBgvPlay() {
        LOG("stopBgvPlay###########");
        if (bgvPlayer != null) {
            try {
                // If stop() throws, the player is still released below.
                bgvPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            bgvPlayer.release();
            bgvPlayer = null;
        }
    }

    /**
     * Retries playBgv after 1 s on updateHandler.
     */
    private void playBgDelay() {
        updateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playBgv();
            }
        }, 1000);
    }

    /**
     * Clears the playback page: countdown, gender icons, both lyric lines, song info and the pitch
     * view.
     */
    private void resetPlayPage() {
        cutDownParent.setVisibility(View.GONE);
        imgSex1.setImageResource(android.R.color.transparent);
        imgSex2.setImageResource(android.R.color.transparent);
        textViewFullLyrics[0].setText("");
        textViewFullLyrics[1].setText("");
        nowPlaying.setText("");
        nowSinger.setText("");
        if (pitch != null) {
            pitch.cleanScreen();
        }
    }

    /**
     * On a pool thread: resets lyric timing, picks the current song for the transport, shows its
     * info, fetches missing lyric and note files, opens them and starts the lyrics timer. Without
     * a current song it asks the device for one, shows a toast and returns.
     */
    private void playVideo() {
        normalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LOG("playVideo@@@@@@");
                resetPlay();
                int code;
                String lyricsPath, notePath;
                if (connectType == 1) {
                    // The play-state query may bring the song; the user can then open the page
                    // again.
                    if (bleItem == null) {
                        LOG("bleItem is null");
                        unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_PLAY_STATE, "", true);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showToast(getString(R.string.lyrics_fetch_error));
                            }
                        });
                        return;
                    }
                    code = bleItem.getSongNumber();
                    lyricsPath = Utils.LYRICS_ROOT_PATH + code + ".lyric.txt";
                    notePath = Utils.NOTE_ROOT_PATH + code + ".note.txt";
                    lyrics.setLanguage(bleItem.getNation());
                } else {
                    if (wifiItem == null) {
                        LOG("wifi wifiItem is null");
                        unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_CURRENT_SONG, "");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showToast(getString(R.string.lyrics_fetch_error));
                            }
                        });
                        return;
                    }
                    code = wifiItem.getCode();
                    lyricsPath = Utils.LYRICS_ROOT_PATH + code + ".lyric.txt";
                    notePath = Utils.NOTE_ROOT_PATH + code + ".note.txt";
                    lyrics.setLanguage(wifiItem.getType());
                }
                displaySongInfo();
                boolean l = true, n = true;
                // The server path uses the 5-digit number with its last three digits dropped as a
                // folder: 12345 uses folder 12/, and 7 uses 00/.
                String numberFormat = String.format(Locale.getDefault(), "%05d", code);
                String parentName = "";
                if (numberFormat.length() > 3) {
                    parentName = numberFormat.substring(0, numberFormat.length() - 3);
                }
                if (!TextUtils.isEmpty(parentName)) parentName += "/";
                // Downloads happen only for files not cached under the song number.
                if (!(new File(lyricsPath)).exists()) {
                    l = Utils.readPage(
                            (deviceModel.equalsIgnoreCase("MS807") ? "http://lyrics-a.example/ms807/txt/" : "http://lyrics-b.example/txt/") +
                                    parentName +
                                    String.format(Locale.getDefault(), "%05d", code) + ".lyric.txt",
                            lyricsPath);
                }
                if (!(new File(notePath)).exists()) {
                    n = Utils.readPage(
                            (deviceModel.equalsIgnoreCase("MS807") ? "http://lyrics-a.example/ms807/txt/" : "http://lyrics-b.example/txt/") +
                                    parentName +
                                    String.format(Locale.getDefault(), "%05d", code) + ".note.txt",
                            notePath);
                }
                LOG("lyric download result=" + (new File(lyricsPath)).exists() +
                        ",note download result=" + (new File(notePath)).exists());
                // l and n stay true when the files were cached, so only failed downloads skip
                // opening.
                if (l) {
                    lyricsDisplayOn = lyrics.open(lyricsPath);
                    if (!lyricsDisplayOn) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showToast(getString(R.string.lyrics_parse_error));
                            }
                        });
                    }
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.lyrics_download_error));
                        }
                    });
                }
                if (n) {
                    // Notes drive the pitch view; a parse failure only shows a toast.
                    noteParse = pitch.parseNote(notePath);
                    if (!noteParse) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showToast(getString(R.string.lyrics_parse_error));
                            }
                        });
                    }
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.note_download_error));
                        }
                    });
                }
                LOG("lyricsPath=" + lyricsPath + ",note.path=" + notePath + ",parentName="
                        + parentName
                        + ",lyricsDisplayOn=" + lyricsDisplayOn + ",noteParse=" + noteParse);

                // Files that failed to parse are deleted, so the next attempt downloads them
                // again.
                File f = new File(lyricsPath);
                if (!lyricsDisplayOn && f.exists()) {
                    f.delete();
                }
                File f1 = new File(notePath);
                if (!noteParse && f1.exists()) {
                    f1.delete();
                }
                // The timer starts even without lyrics; drawing then waits on lyricsDisplayOn.
                preparePlay();
            }
        });
    }


    private void playAvi(String path) {
        playAvi(path, false);
    }

    /**
     * Plays a local video file. isKtv draws it on the background surface, otherwise only sound
     * plays. Errors stop and release the player.
     */
    private void playAvi(String path, boolean isKtv) {
        if (path != null) {
            try {
                LOG("playAvi url=*********** " + path + ",isMkv=" + isKtv + ",is null ?" + (aviPlayer == null));
                initAviPlayer();
                FileInputStream fis = new FileInputStream(path);
                FileDescriptor fd = fis.getFD();

                if (isKtv) {
                    aviPlayer.setDisplay(bgvHolder);
                } else {
                    aviPlayer.setDisplay(null);
                }
                aviPlayer.setDataSource(fd);//stream is a FileInputStream
                fis.close();
                aviPlayer.setVolume(1, 1);
                aviPlayer.prepare();
            } catch (Exception e) {
                LOG("playAvi error[" + e.getMessage() + "]");
                e.printStackTrace();
                stopAvi();
            }
        }
    }
	// ============ avi ==============================
	private void initAviPlayer() {
		// Builds the video player, which starts when prepared and returns to the main page when
		// done.
		aviPlayer = new MediaPlayer();
		try {
			aviPlayer.setLooping(false);
			
			aviPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					LOG("aviPlayer onPrepared##########during =" + mp.getDuration()) ;
					mp.start();
				}
			}) ;
			aviPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					LOG("aviPlayer onCompletion@@@@@@@@@@@@@@@") ;
					handler.post(new Runnable() {
						@Override
						public void run() { backMain(null) ; }
					}) ;
				}
			}) ;
			aviPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		} catch (Exception e) {
			LOG("aviPlayer get error[" + e.getMessage()+"]") ;
		}
	}
	
	/**
	 * stop() can throw when the player is in the wrong state; the player is released all the same.
	 * The field always ends null.
	 */
	public void stopAvi() {
		if (aviPlayer!=null) {
			try { aviPlayer.stop(); }
			catch (Exception e) { e.printStackTrace(); }
			aviPlayer.release();
			aviPlayer = null ;
		}
	}
	
	// ============ wifi ==============================
	private void displaySongInfo() {
		updateHandler.post(new Runnable() {
			@Override
			public void run() {
				if(connectType == 1) {
					if(bleItem!=null) {
						nowPlaying.setText(bleItem.getSongName());
						nowSinger.setText(bleItem.getSinger()) ;
						if(bleItem.getNation()==2) textViewFullLyrics[0].setGravity(Gravity.END | Gravity.CENTER_VERTICAL) ;
						else textViewFullLyrics[0].setGravity(Gravity.START | Gravity.CENTER_VERTICAL) ;
					}
				} else {
					if(wifiItem!=null) {
						nowPlaying.setText(wifiItem.getName());
						nowSinger.setText(wifiItem.getArtist()) ;
						if(wifiItem.getType()==2) textViewFullLyrics[0].setGravity(Gravity.END | Gravity.CENTER_VERTICAL) ;
						else textViewFullLyrics[0].setGravity(Gravity.START | Gravity.CENTER_VERTICAL) ;
					}
				}
			}
		}) ;
	}
	
	/**
	 * Clears the song labels and forgets the current song of the active transport.
	 */
	private void resetSongInfo() {
		updateHandler.post(new Runnable() {
			@Override
			public void run() {
				nowPlaying.setText("");
				nowSinger.setText("") ;
				if(connectType == 1) bleItem = null ;
				else wifiItem = null ;
			}
		}) ;
	}
	// ================= option mode ===================
	private void displayPlaybackPage() {
    	// Switches to the landscape playback page, shows the background surface when videos exist,
    	// then starts the lyrics for the current song.
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        songPage.setVisibility(View.INVISIBLE);
        playbackPage.setVisibility(View.VISIBLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		bgvButton.setVisibility(View.VISIBLE);
		if(Utils.getBgvSize()>0) surfaceBgv.setVisibility(View.VISIBLE) ;
		else  surfaceBgv.setVisibility(View.INVISIBLE);
		playVideo() ;
		// playMode is set after playVideo is submitted; the lyric job itself does not read it.
		playMode = 1 ;
	}

	// 获取设备方向
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = getResources().getConfiguration().orientation;
	}

	/**
	 * Returns to the portrait song pages: hides the playback page and tabs, stops the background
	 * video and the lyric timer, and shows the playback button only while a song is playing.
	 */
	public void backMain(View v) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        playbackPage.setVisibility(View.INVISIBLE);
        songPage.setVisibility(View.VISIBLE);
		
		tabControl.setSelected(false);
		tabPitch.setSelected(false);
		tabReserve.setSelected(false) ;
		
		tabControlParent.setVisibility(View.INVISIBLE);
		tabPitchParent.setVisibility(View.INVISIBLE);
		tabReserveParent.setVisibility(View.INVISIBLE);
		
		surfaceBgv.setVisibility(View.INVISIBLE);
		
		stopBgvPlay() ;
		resetPlayPage() ;
		lyricsDisplayTimerClose();
		if(Utils.songStart) bgvButton.setVisibility(View.VISIBLE) ;
		else bgvButton.setVisibility(View.INVISIBLE) ;
		
		playMode = 0 ;
	}
	
	/**
	 * next and melody take a View so layouts can call them; each forwards to its remote page
	 * button.
	 */
	public void next(View v) {
		coNext.performClick();
	}
	
	public void melody(View v) {
		coMelody.performClick() ;
	}

	private void calcLyricSpeed() {
		// Called on a sync tick, when syncTick is 0, this sets it to 1, and the caller's increment
		// then carries the cycle on.
		if (syncTick >= countPeriod) {
			syncTick = 0;
		} else {
			syncTick = 1 ;
		}
        // A gap over 1000 snaps the estimate to the device time and keeps the earlier sample.
        if (Math.abs(Utils.audioCurrentPlayTime - audioCurrentPlayTime)>1000) {
        	audioCurrentPlayTime = Utils.audioCurrentPlayTime ;
    	}
    	else {
            // The drift term spreads the gap between player time and local time over countPeriod
            // ticks. For example, a gap of 200 with countPeriod 10 gives speed_m 2000 and speed_n
            // 20.0.
            int speed_m = 100*(Utils.audioCurrentPlayTime - audioCurrentPlayTime)/countPeriod;
            float speed_n = (float) speed_m / 100;
            // The base step is LYRICS_PERIOD scaled by the ratio of play time to clock time between
            // the two samples. For example, 40/50 with LYRICS_PERIOD 50 gives 40, plus speed_n.
            speed = Math.round(100*(syncPlayTime - prevSyncPlayTime)*LYRICS_PERIOD/((float) (syncClock - prevSyncClock)*100) + speed_n);
        	// A negative step becomes LYRICS_PERIOD - 2 and a larger one is capped at
        	// LYRICS_PERIOD + 2, which is 8 and 12 for a period of 10.
        	if (speed < 0)
        		speed = LYRICS_PERIOD-2 ;
        	if (speed > LYRICS_PERIOD+2)
        		speed = LYRICS_PERIOD+2;
            audioCurrentPlayTime += speed;
            // The new sample becomes the base for the next speed calculation.
            prevSyncClock = syncClock;
            prevSyncPlayTime = syncPlayTime;
		}
	}
	
	/**
	 * Countdown toward the line after a long gap. A level from 0 to 4 shows that many indicators,
	 * so 3 shows the first three, and it only changes when it drops. A negative level hides the
	 * countdown and marks it done; levels above 4 show nothing new.
	 */
	private void displayCutDownDuringPlaying(int time) {
    	// Without a target line the countdown is marked done and reset.
    	if (cutDownLineNo < 2) {
    		cutDownDisplay = true;
    		cutDownNextLine = false;
    		cutDownLineNo = -1;
    		cutDownSwitch = false;
    		lastCutDownLvl = -1 ;
    		return ;
    	}
    	int lvl = lyrics.getLineLevel(cutDownLineNo,time) ;
    	if(lastCutDownLvl==-1||lvl<lastCutDownLvl) {
    		// Levels above 4 are too early to show; below 0 the target line has begun.
    		if(lvl>4||lvl<0) {
    			if(lvl<0 && !cutDownDisplay){
    				for (int i=0; i<cutDownParent.getChildCount(); i++) {
	    				cutDownParent.getChildAt(i).setVisibility(View.INVISIBLE);
	    			}
	    			cutDownParent.setVisibility(View.GONE);
	    			cutDownDisplay = true;
	    			lastCutDownLvl = -1 ;
					cutDownLineNo = -1;
	    			cutDownParent.invalidate() ;
	    			LOG("lvl=" + lvl+",cutdownParent=" + cutDownParent.getVisibility() 
	    					+",time=" + time) ;
    			}
    			if(lvl<0) cutDownParent.setVisibility(View.GONE);
    		} else {
		    	cutDownNextLine = false;
		        cutDownParent.setVisibility(View.VISIBLE);
				// Indicators are lit from the first child, one per level.
				for (int i=0; i<cutDownParent.getChildCount(); i++) {
					if (i<lvl)
						cutDownParent.getChildAt(i).setVisibility(View.VISIBLE);
					else
						cutDownParent.getChildAt(i).setVisibility(View.INVISIBLE);
				}
    		    lastCutDownLvl = lvl ;
		    }
    	}
	}
	
	
	private void displayCutDown(long time) {
  		
    	// Song-start countdown, with the same rules, using the level from getCutDownLevel.
    	int lvl = lyrics.getCutDownLevel((int) time) ;

    	if(lastCutDownLvl==-1||lvl<lastCutDownLvl) {
    		if(lvl>4||lvl<0) {
    			if(lvl<0 && !cutDownDisplay) {
	    			cutDownParent.setVisibility(View.GONE);
					cutDownDisplay = true;
	    			lastCutDownLvl = -1 ;
    			}
    			if(lvl<0) cutDownParent.setVisibility(View.GONE);
    		} else {
		        if(lvl>=0&&lvl<=4) {
		    		cutDownParent.setVisibility(View.VISIBLE);
					for (int i=0; i<cutDownParent.getChildCount(); i++) {
						if (i<lvl)
							cutDownParent.getChildAt(i).setVisibility(View.VISIBLE);
						else
							cutDownParent.getChildAt(i).setVisibility(View.INVISIBLE);
					}
		        }
		        lastCutDownLvl = lvl ;
		    }
    	}
	}

	/**
	 * Only one timer runs at a time.
	 */
	public void lyricsDisplayTimer() {
		// Starts after 10 ms and ticks every LYRICS_PERIOD ms. Each tick posts the runnable to
		// lyricsHandler, so drawing happens on the main thread.
		if (mLyricsTimer==null) {
			mLyricsTimer =new Timer() ;
			mLyricsTimer.schedule(new TimerTask() {
				@Override
				public void run() { callByLyricsTimer() ; }
			}, 10, LYRICS_PERIOD) ;
		} else {
			LOG("lyricsDisplayTimer is not null") ;
		}
	}
	
	public void callByLyricsTimer() {
		lyricsHandler.post(lyricsTimerRunnable) ;
	}

	/**
	 * Cancels and forgets the timer, so lyricsDisplayTimer can start a new one.
	 */
	public void lyricsDisplayTimerClose() {
		if (mLyricsTimer!=null) {
			mLyricsTimer.cancel();
			mLyricsTimer.purge();
			mLyricsTimer = null ;
		}
	}

	/**
	 * Arms the lyric state for a new song. newDisplay makes the next tick reset; the estimate
	 * starts at the device time if a song is running, otherwise the device time is set to -1.
	 */
	private void preparePlay() {
		  lyricsSelectNext=0;
		  lyricsSelect=0;
		  songPlayCompleted=false;
		  newDisplay=true;
		  audioCurrentPlayTime=0;
		  lastAudioCurrentPlayTime=-1 ;

		if (!Utils.songStart)
			Utils.audioCurrentPlayTime=-1;
		else {
			if (Utils.audioCurrentPlayTime>0)
				audioCurrentPlayTime = Utils.audioCurrentPlayTime;
		}
		lyricsDisplayTimer();
	}

	/**
	 * Stops the timer and returns sync, step and pause-check state to their starting values; the
	 * page is cleared on lyricsHandler.
	 */
	private void resetPlay() {
		lyricsDisplayTimerClose();
		songPlayCompleted = true;
		newDisplay = false;
		audioCurrentPlayTime = 0;
		lastAudioCurrentPlayTime=-1 ;
		  
		syncTick = 0;
		count3 = 0;
		speed = LYRICS_PERIOD;
		songJump = false;
		prevSyncClock = 0;
		syncClock = 0;
		prevSyncPlayTime = 0;
		syncPlayTime = 0;

		count = 0 ;
		
		// The page views are cleared on the main thread, because this can run on a pool thread.
		lyricsHandler.post(new Runnable() {
			@Override
			public void run() { resetPlayPage() ; }
		}) ;
		
		songPauseCheck = false;
		songCheckTime = 0;
	}
	
	/*
	 * This function shows full lyrics and timing color lyric.
	 */
	void LyricsScreenDisplay(String text1, int width1, int color1, boolean arabic1,boolean enabled1, 
																		String text2, int width2, int color2, boolean arabic2, boolean enabled2) {
		// Each slot is drawn only when its enabled flag is set, so one call can update a single
		// line.
		if(enabled1) DisplayLyricsLine(0, text1, width1, color1, arabic1) ;
		if(enabled2) DisplayLyricsLine(1, text2, width2, color2, arabic2) ;
	}


	/**
	 * Redraws a slot only when its text or width changed; null text is ignored.
	 */
	void DisplayLyricsLine(int line, String cs, int pos, int color, boolean arabic) {
		boolean changed = false ;
		if(cs!=null) {
			if(pos!=prePos[line]) {
				prePos[line] = pos ;
				changed = true ;
			}
			if(!preCs[line].equals(cs)) {
				preCs[line] = cs ;
				changed = true ;
			}
			if(changed) {
				textViewFullLyrics[line].setArabic(arabic) ;
                textViewFullLyrics[line].setText(cs, line, pos, color);
			}
		}

	}


    void displayLyrics(final int time) {
        int myTime = time;
        // Arabic lyrics (language 2) are looked up 330 ahead, so time 1000 is read as 1330.
        if (lyrics.getLanguage() == 2) {
            myTime += 330;
        }
        currentLine = lyrics.lyricsLine(myTime);

        // First tick after a reset: the next pair of lines is shown with no highlight. If no line
        // lies ahead, nothing is drawn yet.
        if (prepareReady) {
            prepareReady = false;
            int line = lyrics.getNextLine(myTime);
            if (line < 0) {
                return;
            }

            // reset position;
            preLine1 = line;
            // Slot 1 starts on the line after slot 0.
            preLine2 = preLine1 + 1;
            preLyricsTimePos1 = 0;
            preLyricsTimePos2 = 0;
            pastCharWidth1 = -1;
            pastCharWidth2 = -1;

            gender1 = lyrics.getLineGender(preLine1);
            gender2 = lyrics.getLineGender(preLine2);
            // Arabic text in slot 0 is aligned to the end.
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

        // The pitch view moves only when notes were parsed and the pitch tab is open.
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

            // For a long gap, the first tick schedules resetCutDown in 2.5 s; later ticks load the
            // line after the gap into slot 0 and the following line into slot 1.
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

            // Slot 1 catches up the same way, skipping the line in slot 0.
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
                                pastCharWidth2 = (int) textViewFullLyrics[1].getPaint().measureText(lyrics.getLyricsLineString(preLine2));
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

            // The saved pair changes only when both slots have moved.
            if (prePreLine1 != preLine1 && prePreLine2 != preLine2) {
                prePreLine1 = preLine1;
                prePreLine2 = preLine2;
            }

            // Slot 0 is being sung. For left-to-right text the highlight only grows; for Arabic it
            // only shrinks once positive. When both lines have gender 3, both are painted with
            // slot 0's width.
            if (currentLine == preLine1) {
                pastCharWidth1 = calLyricsPosition(0, preLine1, myTime);
                if (lyrics.getLanguage() != 2) {
                    if (preLyricsTimePos1 >= pastCharWidth1) {
                        pastCharWidth1 = preLyricsTimePos1;
                    }
                } else {
                    if (preLyricsTimePos1 <= pastCharWidth1 && preLyricsTimePos1 > 0) {
                        pastCharWidth1 = preLyricsTimePos1;
                    }
                }

                if (pastCharWidth1 != preLyricsTimePos1) {
                    preLyricsTimePos1 = pastCharWidth1;

                    if (gender1 == gender2 && gender1 == 3) {
                        LyricsScreenDisplay(lyrics.getLyricsLineString(preLine1), pastCharWidth1, lyrics.getGenderColor(gender1), (lyrics.getLanguage() == 2), true, lyrics.getLyricsLineString(preLine2), pastCharWidth1, lyrics.getGenderColor(gender2), (lyrics.getLanguage() == 2), true);
                    } else {
                        LyricsScreenDisplay(lyrics.getLyricsLineString(preLine1), pastCharWidth1, lyrics.getGenderColor(gender1), (lyrics.getLanguage() == 2), true, "", 0, 0, false, false);
                    }
                }
            }


            // Slot 1 is being sung, under the same direction rule.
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

    /**
     * Highlight width in pixels for a line at a time: the width of the pieces already sung plus
     * the elapsed share of the current piece. A piece starting at 2000 with duration 400 is 25%
     * done at 2100, adding 20 px of an 80 px piece. Arabic adds 500 to the time, on top of
     * displayLyrics' 330, and mirrors the result from the line width.
     */
    private int calLyricsPosition(int tView, int line, int time) {

        int pastChar = 0;
        int perSent = 0;
        int pastCharWidth = 0;
        try {
            if (lyrics.getLanguage() == 2) {
                // An empty line gives -1.
                time += 500;
            }

            String s = lyrics.getLyricsLineString(line);
            if (TextUtils.isEmpty(s)) {
                pastCharWidth = -1;
            } else {
                int len = s.length();
                if (len > 0) {
                    // A time before the first piece gives 0.
                    int pieceNo = lyrics.lyricsPieceNo(line, time);
                    if (pieceNo < 0) {
                        return 0;
                    }

                    pastChar = lyrics.lyricsPiecesBefore(line, pieceNo).length();
                    if (pastChar > s.length()) {
                        pastChar = s.length();
                    }
                    pastCharWidth = (int) textViewFullLyrics[tView].getPaint().measureText(s, 0, pastChar);

                    String s3 = lyrics.getLyricsPieceString(line, pieceNo);
                    if (TextUtils.isEmpty(s3)) {
                        return pastCharWidth;
                    }
                    int currentChar = s3.length();
                    // The current piece is pulled back inside the line when the counts overrun it.
                    if ((pastChar + currentChar) > s.length()) {
                        pastChar = s.length() - currentChar;
                    }
                    if (pastChar < 0) {
                        pastChar = 0;
                    }
                    int currentCharWidth = (int) textViewFullLyrics[tView].getPaint().measureText(s, 0, pastChar + currentChar);
                    currentCharWidth -= pastCharWidth; // char of current piece
                    int pieceDuring = lyrics.getPieceDuring(line, pieceNo);
                    if (pieceDuring != 0) {
                        // perSent is in hundredths of a percent, 10000 for a whole piece.
                        perSent = ((time - lyrics.getLyricsPiecePos(line, pieceNo)) * 10000) / pieceDuring;
                    }
                    int perSentPos = (int) ((currentCharWidth * perSent) / 10000.0);
                    pastCharWidth += perSentPos;
                    if (pastCharWidth < 0) {
                        pastCharWidth = 0;
                    }

                    // For Arabic the width is measured from the right end of the line.
                    if (lyrics.getLanguage() == 2) {
                        int tl = (int) textViewFullLyrics[tView].getPaint().measureText(s, 0, len);
                        pastCharWidth = tl - pastCharWidth;
                    }
                } else if (lyrics.getLanguage() == 2) {
                    int tl = (int) textViewFullLyrics[tView].getPaint().measureText(s, 0, len);
                    int bl = textViewFullLyrics[tView].getWidth();
                    pastCharWidth = bl - (bl - tl) / 2;
                }
                // Nothing sung yet returns 0, for Arabic too.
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



    /**
     * Touching the search page outside the field hides the keyboard.
     */
    @Override
    //用户触碰屏幕的时候
    public boolean onTouchEvent(MotionEvent event) {
        if(curPageInx == 2){
            hideInputMethod(searchEdit);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Registers this activity with the shared socket controller and shows the playback button only
     * while a song runs and start-up is done.
     */
    private void initTcp() {
        socketController = SocketController.getInstance();
        socketController.setReceiveCallback(this);
        if (Utils.songStart && initDone) {
            bgvButton.setVisibility(View.VISIBLE);
        } else {
            bgvButton.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Socket connected. On the main thread the row is highlighted, the state set to Wi-Fi, the
     * status shown and scanning stopped; 50 ms later the phone's product name is sent as the
     * device command.
     */
    @Override
    public void onConnect(final SocketTransceiver transceiver) {
        LOG("client onConnect@@@@@@@@@@@");

        bleHandler.post(new Runnable() {
            @Override
            public void run() {
                String ip = transceiver.getInetAddress().getHostAddress();
                // Host addresses can come with a leading slash, which the device list does not
                // use.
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


        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_DEVICE, Build.PRODUCT);
            }
        }, 50);
    }

    /**
     * Socket dropped: resetAll runs on the main thread, and the flags are cleared at once.
     */
    @Override
    public void onDisconnect(final SocketTransceiver transceiver) {
        LOG("client onDisconnect@@@@@@@@@@@");

        handler.post(new Runnable() {
            @Override
            public void run() {

                resetAll();
            }
        });

        isConnected = false;
        WifiUtils.STREAM_START = false;
    }

    /**
     * Discovery restarts after a failed connect unless a connection exists.
     */
    @Override
    public void onConnectFailed() {
        LOG("client onConnectFailed@@@@@@@@@@@");
        if (!isConnected) {
            try2ConnectServer();
        }
    }

    /**
     * Every socket reply goes through onMessageReceive2.
     */
    @Override
    public void onReceive(SocketTransceiver transceiver, String s) {
        onMessageReceive2(s);
    }



    /**连接失败后尝试连接服务器*/
    private synchronized void try2ConnectServer() {
        // Starts discovery with a new UdpClient unless a device is connected; it reports through
        // handler.
        if (!connectOn) {
            LOG("try2ConnectServer@@@@@@@@@@@@@@");
            udpClient = new UdpClient(handler, this);
            udpClient.connect();
        }
    }





    /**拼16进制cmd*/
    private synchronized void unionHexString2(final WifiUtils.CMDTYPE type, String load){
        // Builds CMD_START, the type code and the payload into one frame and sends it on
        // downloadService; an unknown type adds no code. Appending song 123 sends CMD_START, the
        // append code and 123.
        hexStr = "";

        if(socketController == null || SocketController.client == null){
            LOG("FAILED CMD TYPE client close*********"+type);
            return;
        }

        hexStr = Commands.CMD_START;
        String typeLen = "";
        switch (type) {
            case CMD_TYPE_ROCKEY:
                typeLen = Commands.UART_CMD_TYPE_RCKEY;
                break;
            case CMD_TYPE_DEVICE:
                typeLen = Commands.UART_CMD_TYPE_DEVICE;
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
            case CMD_TYPE_QUERY_SONGDB_ID:
                typeLen = Commands.UART_CMD_TYPE_QUERY_SONGDB_ID;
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
            case CMD_TYPE_LYRICS_TIME:
                typeLen = Commands.UART_CMD_TYPE_LYRICS_TIME;
                break;
            case CMD_TYPE_CURRENT_SONG:
                typeLen = Commands.UART_CMD_TYPE_CURRENT_SONG;
                break;
            default:
                break;
        }

        hexStr  += typeLen;
        hexStr  += load;
        // Without a transceiver the built frame is dropped.
        if (SocketController.client.getTransceiver() == null) {
            return;
        }

        // keep this command, hexStr may be overwritten before the task runs
        final String cmd = hexStr;
        downloadService.execute(new Runnable() {

            @Override
            public void run() {
                SocketController.client.getTransceiver().send(cmd);
            }
        });

    }

	

	/**
	 * Parses one socket reply and updates state; most view and queue changes are posted to
	 * bleHandler or handler.
	 */
	private void onMessageReceive2(final String msg) {
		if (!(msg != null && msg.length() >= 6)) {
			LOG("msg.length < 6 ,return.");
			return ;
		}

		// message layout: 2-char prefix, 4-char reply type, then payload
		String cmd = msg.substring(2);

		if (cmd.length() < 4)
			return;

		String type = cmd.substring(0, 4);
		String data = cmd.substring(4);

		// Three frequent reply types are left out of the log.
		if (!(type.equals("1002") || type.equals("1004") || type
				.equals("1005"))) {
			LOG("[type=" + type + ",data=" + data + "]");
		}

		switch (type) {
		case Commands.REPLY_TYPE_INIT_DONE:
			LOG("REPLY_TYPE_INIT_DONE@@@@@@@@@@@");
			// An init reply of ok finishes start-up and asks for the lyric time.
			if (data.equals("ok")) {
				initDone = true;
				bleHandler.post(new Runnable(){

					@Override
					public void run() {
						showToast(MainPage.this.getString(R.string.notice_sync_complete));
						if(Utils.songStart){
							bgvButton.setImageResource(R.drawable.bgv_selected);
						}
					}
					
				});
				unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_LYRICS_TIME, "");
			} else {
				LOG("wrong init done reply data=" + data);
			}
			break;
		
		case Commands.REPLY_TYPE_UPDATE_PLAY_STATE:
			LOG("REPLY_TYPE_UPDATE_PLAY_STATE@@@@@@@@@@@" + data);
			// When the data after its first character is START in any case and start-up is done,
			// the playback button shows; anything else hides it.
			if (data.length() > 1){
				final String reply = data.substring(1);
				bleHandler.post(new Runnable(){

					@Override
					public void run() {
						if(reply.toUpperCase().equals("START") && initDone){
							bgvButton.setVisibility(View.VISIBLE);
						}
						else{
							bgvButton.setVisibility(View.INVISIBLE);
						}
					}
					
				});
				
			}
			else {
				LOG("wrong REPLY_TYPE_UPDATE_PLAY_STATE data=" + data);
			}
			break;
		case Commands.REPLY_TYPE_LYRICS_TIME_UPDATE:
			// Reports are ignored until the device time is positive; after that a pending pause
			// check is resolved.
			if (Utils.audioCurrentPlayTime > 0) {
				if(songPauseCheck && songCheckTime > 0){
					songPause = Utils.audioCurrentPlayTime <= songCheckTime;
					songPauseCheck = false;
					songCheckTime = 0;
				}
				// The first sample only fills prevSyncClock and prevSyncPlayTime; later samples
				// feed calcLyricSpeed.
				if (prevSyncClock == 0) {
					prevSyncClock = System.currentTimeMillis();
					prevSyncPlayTime = Utils.audioCurrentPlayTime;
				} else {
					syncClock = System.currentTimeMillis();
					syncPlayTime = Utils.audioCurrentPlayTime;

					calcLyricSpeed();
				}
			} else {
				LOG("lyrics time init update");
			}
			break;
		case Commands.REPLY_TYPE_CURRENT_SONG:
			LOG("REPLY_TYPE_CURRENT_SONG@@@@@@@@@@@" + data);
			// Current song reply. With no song known and the playback page open, the song is
			// stored and its lyrics started; otherwise only the labels update.
			if (data.length() > 1) {
				try {
					int code = Integer.parseInt(data.substring(1));
					KaraokeInfo karaokeInfo = WifiUtils.querySongByCode(code);
					if (karaokeInfo != null) {
						if(wifiItem == null && playMode == 1){
							wifiItem = karaokeInfo;
							this.playVideo();
						}
						else{
							wifiItem = karaokeInfo;
							bleHandler.post(new Runnable(){

								@Override
								public void run() {
									displaySongInfo();
								}
								
							});
						}
					} else {
						LOG("song not found code=" + code);
					}
				} catch (Exception e) {
					LOG("REPLY_TYPE_CURRENT_SONG error[" + e.getMessage() + "]");
				}
			} else {
				LOG("REPLY_TYPE_CURRENT_SONG length is wrong@@@@@@@@@@@");
			}
			break;
		case Commands.REPLY_TYPE_UPDATE_VIDEO_PROGRESS:
			try {
				// Video sync progress in percent drives the type 0 dialog.
				int pro = Integer.parseInt(data);
				bleHandler.post(new Runnable(){

					@Override
					public void run() {
						showSyncDialog(0, pro);
					}
					
				});
				
			} catch (Exception e) {
				LOG("REPLY_TYPE_UPDATE_VIDEO_PROGRESS error[" + e.getMessage()
						+ "]");
				e.printStackTrace();
			}
			break;
		case Commands.REPLY_TYPE_UPDATE_SONG_LIST:
			// Song list ready: nations are rebuilt with OPM first, the lyric time is requested now
			// and the current song 100 ms later, and the per-nation lists are filled in the
			// background before the list refreshes.
			List<String> nationNames = WifiUtils.queryNationNameList();
			List<String> nationCodes = WifiUtils.queryNationCodeList();
			
			// keep "OPM" as the first nation
			int inx = nationNames.indexOf("OPM");
			if(inx != -1){
				nationNames.remove(inx);
				nationNames.add(0, "OPM");
				
				String s = nationCodes.get(inx);
				nationCodes.remove(inx);
				nationCodes.add(0, s);
			}
			
			nationArray = new String[nationNames.size()];
			nationNames.toArray(nationArray);
			nationCodeArray = new String[nationNames.size()];
			nationCodes.toArray(nationCodeArray);
			nationIndex = 0;
			LOG("REPLY_TYPE_UPDATE_SONG_LIST@@@@@@@@@@@@nationArray.size="
					+ nationArray.length);
			
			unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_LYRICS_TIME,"");
			
			handler.postDelayed(new Runnable(){

				@Override
				public void run() {
					unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_CURRENT_SONG,"");
				}
				
			}, 100);
			
			// updateServices runs one job at a time, so this fill finishes before a later sort
			// starts.
			updateServices.execute(new Runnable() {
				@Override
				public void run() {
					WifiUtils.initTypeSongList(nationArray.length);
					for (int i = 0; i < WifiUtils.typeSongList.length; i++) {
						WifiUtils.queryTypeSongList(nationCodes.get(i), WifiUtils.typeSongList[i]);
					}
					handler.post(new Runnable(){

						@Override
						public void run() {
							updateSongList2();
						}
						
					});
				}
			});

			break;
			
		case Commands.REPLY_TYPE_UPDATE_RECORD_PROGRESS:
			try {
				// Recording download progress. At 100 the recording list reloads and shows if its
				// tab is open.
				final int pro = Integer.parseInt(data);
				bleHandler.post(new Runnable(){

					@Override
					public void run() {
						showSyncDialog(1, pro);
						if(pro == 100){
							getRecList();
							if(reservedIndex == 2){
								mReservedAdapter.setData(recList,2);
							}
						}
					}
					
				});
			} catch (Exception e) {
				LOG("REPLY_TYPE_UPDATE_VIDEO_PROGRESS error[" + e.getMessage()
						+ "]");
				e.printStackTrace();
			}
			break;
		case Commands.REPLY_TYPE_RECORD_DOWNLOAD:
			LOG("REPLY_TYPE_RECORD_DOWNLOAD@@@@@@@@@@@@@@@"
					+ WifiUtils.record_ext);
			// A recording is ready. A prompt offers to fetch it; the download choice sits on the
			// dialog's negative button and sends the record fetch.
			if (downloadAlert != null && downloadAlert.isShowing()) {
				downloadAlert.dismiss();
				downloadAlert = null;
			}
			bleHandler.post(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainPage.this);
					builder.setMessage(
							MainPage.this
									.getString(R.string.notice_download_record))
							.setPositiveButton(
									MainPage.this.getString(R.string.btn_not),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									})
							.setNegativeButton(
									MainPage.this
											.getString(R.string.btn_download),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											unionHexString2(
													WifiUtils.CMDTYPE.CMD_TYPE_FILE_FETCH,
													"record");
											dialog.dismiss();
										}
									});
					downloadAlert = builder.create();
					downloadAlert.show();
				}

			});
			break;
		case Commands.REPLY_TYPE_RECORD_DOWNLOAD_EXT:
			// The data is split on dashes: the second part is the file extension and the third the
			// song code, which stays 0 when missing or not a number, as in x-mp4-123.
			if (data.length() >= 2) {
				String[] arr = data.trim().split("-");
				if (arr.length >= 2) {
					WifiUtils.record_ext = arr[1];
					WifiUtils.currentCode = 0;
					try {
						WifiUtils.currentCode = Integer.parseInt(arr[2]);
					} catch (Exception e) {
						e.printStackTrace();
					}
					LOG("REPLY_TYPE_RECORD_DOWNLOAD_EXT@@@@@@@@@@@@@@@"
							+ WifiUtils.record_ext + ",code="
							+ WifiUtils.currentCode);
					if (downloadAlert != null && downloadAlert.isShowing()) {
						downloadAlert.dismiss();
						downloadAlert = null;
					}
					bleHandler.post(new Runnable() {

						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									MainPage.this);
							builder.setMessage(
									MainPage.this
											.getString(R.string.notice_download_record))
									.setPositiveButton(
											MainPage.this
													.getString(R.string.btn_not),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											})
									.setNegativeButton(
											MainPage.this
													.getString(R.string.btn_download),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													unionHexString2(
															WifiUtils.CMDTYPE.CMD_TYPE_FILE_FETCH,
															"record");
													dialog.dismiss();
												}
											});
							downloadAlert = builder.create();
							downloadAlert.show();
						}

					});
				}
			}
			break;
		case Commands.REPLY_TYPE_START_PLAY:
			LOG("REPLY_TYPE_START_PLAY@@@@@@@@@@@@@@"
					+ "playMode=" + playMode + ",songStart=" + Utils.songStart);
			break;
		case Commands.REPLY_TYPE_SONG_REPLAY:
			LOG("REPLY_TYPE_SONG_REPLAY@@@@@@@@@@@");
			// On the playback page a replay resets the lyric state and the page.
			if (playMode == 1){
				newDisplay = true;
				updateHandler.post(new Runnable() {

					@Override
					public void run() {
						resetPlayPage();
					}

				});
				displaySongInfo();
			}
			break;
		case Commands.REPLY_TYPE_BACK_TO_HOME:
			// The device went home: the queue clears, the playback button hides, and the playback
			// page closes.
			handler.post(new Runnable(){

				@Override
				public void run() {
					reservedList.clear();
					mReservedAdapter.notifyDataSetChanged();
					bgvButton.setVisibility(View.INVISIBLE);
					if (playMode == 1){
						resetPlay();
						backMain(null);
					}
				}
				
			});
			break;
		case Commands.REPLY_TYPE_SONG_SINGING:
			if (data.length() > 1) {
				final String code = data.substring(1);
				LOG("reply song start@@@@@@@@@@@@@@@code=" + code);
				// Codes are compared as text. A reply code "00123" does not match getCode() 123,
				// so the head stays, although parseInt below still finds song 123.
				// The shared list is changed on the UI thread, like every other change to it.
				bleHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mReservedAdapter != null
								&& reservedList.size() > 0 && code
								.equals(""
										+ ((KaraokeInfo) reservedList.get(0)).getCode())) {
							isPlaying = true;
							reservedList.remove(0);
							LOG("update reserved list after song started...size="
									+ reservedList.size()+",playMode=" + playMode);
						} else {
							LOG("cant't find song in the reserved list code=" + code);
						}
					}
				});

				// The current song is looked up by code; an unknown code ends the case before the
				// views refresh.
				try {
					KaraokeInfo item = WifiUtils.querySongByCode(Integer
							.parseInt(code));
					if (item != null) {
						wifiItem = item;
					} else {
						LOG("the song number=" + code
								+ " not found.");
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				bleHandler.post(new Runnable(){

					@Override
					public void run() {
						if (reservedIndex == 0
								&& mReservedAdapter != null) {
							mReservedAdapter.setData(reservedList,2);
						}
						reserveGridAdapter.setData(reservedList);
						
						bgvButton.setImageResource(R.drawable.bgv_selected);
						bgvButton.setVisibility(View.VISIBLE);
					}
					
				});
				// On the playback page the lyric state resets and the new song's lyrics start.
				if(playMode == 1){
					Utils.audioCurrentPlayTime = 0;
					resetPlay();
					playVideo();
				}
			} else {
				LOG("REPLY_TYPE_SONG_SINGING data len is wrong data="
						+ data);
			}
			break;
		case Commands.REPLY_TYPE_SONG_FINISHED:
			// A finished song joins history; an unknown code skips the rest. Device time, pause
			// flag and song info are reset on the main thread.
			if (data.length() > 1) {
				final String code = data.substring(1);
				LOG("reply song finished>>>>>>code=" + code);

				try {
					KaraokeInfo item = WifiUtils.querySongByCode(Integer
							.parseInt(code));
					if (item != null) {
						historyList.add(item);
						LOG("update history list after song finished...size="
								+ historyList.size());
					} else {
						LOG("the song code=" + code
								+ " not found.");
						break;
					}
				} catch (Exception e) {
					LOG("add history error");
				}
				isPlaying =false;
				bleHandler.post(new Runnable(){

					@Override
					public void run() {
						if (reservedIndex == 1) {
							mReservedAdapter.setData(historyList,2);
						}
						bgvButton.setVisibility(View.INVISIBLE);
						
						if(playMode == 1){
							resetPlay();
						}
						Utils.audioCurrentPlayTime = 0;
						Utils.songStart = false;
						songPause = false;
						resetSongInfo();
					}
					
				});

			} else {
				LOG("REPLY_TYPE_SONG_FINISHED data len is wrong data="
						+ data);
			}
			break;
		case Commands.REPLY_TYPE_DEVICE:
			// The local database MD5 is only logged before the database is requested.
			data = data.substring(1);
			LOG("REPLY_TYPE_DEVICE ok device=" + data);
			File file = new File(
					BLEUtils.DATABASE_PATH);
			String md5 = "";
			if (file.exists()) {
				md5 = WifiUtils.getFileMD5String(file);
			}
			if (md5 == null)
				md5 = "";
			LOG("local db md5=" + md5);
			unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_FILE_FETCH, "db");
			break;

		case Commands.REPLY_TYPE_SONG_SWITCH:

			// Seven characters: one lead character, then two 3-digit indexes, so x002005 swaps
			// entries 2 and 5.
			if (data.length() == 7) {
				int from = Integer.parseInt(data.substring(1, 4));
				int to = Integer.parseInt(data.substring(4, 7));
				LOG("switch song>>>>>> from=" + from + ",to="
						+ to);
				bleHandler.post(new Runnable() {
					@Override
					public void run() {
						// Out-of-range indexes leave the queue as it is.
						if (from < reservedList.size()
								&& to < reservedList.size()) {
							Object from_ = reservedList.get(from);
							Object to_ = reservedList.get(to);
							reservedList.remove(from);
							reservedList.add(from, to_);

							reservedList.remove(to);
							reservedList.add(to, from_);
							LOG("reply switch song  from= " + from
									+ " to " + to + " success");
						}
					}
				});
				bleHandler.post(new Runnable(){

					@Override
					public void run() {
						if (reservedIndex == 0) {
							mReservedAdapter.setData(
									reservedList,2);
						}
						reserveGridAdapter.setData(reservedList);
					}
					
				});
				
			} else {
				LOG("REPLY_TYPE_SONG_SWITCH data len is wrong data="
						+ data);
			}
			break;
		case Commands.REPLY_TYPE_SONG_MOVE:

			// Same layout; the entry at the first index moves to the head.
			if (data.length() == 7) {
				int from = Integer.parseInt(data.substring(1, 4));
				int to = Integer.parseInt(data.substring(4, 7));
				LOG("move song>>>>>> from=" + from + ",to="
						+ to);
				bleHandler.post(new Runnable() {
					@Override
					public void run() {
						if (from < reservedList.size()) {
							KaraokeInfo first_song = (KaraokeInfo) reservedList
									.get(from);
							// move the song to the top of the reserved list
							reservedList.remove(from);
							reservedList.add(0, first_song);
							LOG("reply move song  from= " + from
									+ " to 0  success");
						}
					}
				});
				bleHandler.post(new Runnable(){

					@Override
					public void run() {
						if (reservedIndex == 0) {
							mReservedAdapter.setData(
									reservedList,2);
						}
						reserveGridAdapter.setData(reservedList);
					}
					
				});
				
			} else {
				LOG("REPLY_TYPE_SONG_MOVE data len is wrong data="
						+ data);
			}
			break;
		case Commands.REPLY_TYPE_SONG_DEL:
			// Four characters: one lead character and a 3-digit index.
			if (data.length() == 4) {
				final int index = Integer.parseInt(data.substring(1));
				bleHandler.post(new Runnable(){

					@Override
					public void run() {
						if (index < reservedList.size()) {
							reservedList.remove(index);
							LOG("reply delete song  position="
									+ index + "  success");
						}
						if (reservedIndex == 0) {
							mReservedAdapter.setData(
									reservedList,2);
						}
						reserveGridAdapter.setData(reservedList);
					}
					
				});
				
			} else {
				LOG("REPLY_TYPE_SONG_DEL data len is wrong data="
						+ data);
			}
			break;
		case Commands.REPLY_TYPE_SONG_APPEND:
			// Append reply: the song is added at the end on the main thread, and unknown codes are
			// logged.
			if (data.length() > 1) {
				KaraokeInfo item = WifiUtils.querySongByCode(Integer
						.parseInt(data.substring(1)));
				if (item == null) {
					LOG("the song code=" + data.substring(1)
							+ " not found.");
					break;
				}
				
				bleHandler.post(new Runnable(){

					@Override
					public void run() {
						reservedList.add(item);
						if (reservedIndex == 0) {
							mReservedAdapter.setData(
									reservedList,2);
						}
						reserveGridAdapter.setData(reservedList);
						LOG("reply insert song  code=" + item.getCode()
								+ "  success");
						showToast(MainPage.this.getString(R.string.add_success));
					}
					
				});
				
			} else {
				LOG("REPLY_TYPE_SONG_APPEND data len is wrong data="
						+ data);
			}
			break;
		case Commands.REPLY_TYPE_SONG_INSERT:
			// Insert reply: the song is added at the head.
			if (data.length() > 1) {
				KaraokeInfo item = WifiUtils.querySongByCode(Integer
						.parseInt(data.substring(1)));
				if (item == null) {
					LOG("the song code=" + data.substring(1)
							+ " not found.");
					break;
				}
				bleHandler.post(new Runnable(){

					@Override
					public void run() {
						reservedList.add(0, item);
						if (reservedIndex == 0) {
							mReservedAdapter.setData(
									reservedList,2);
						}
						reserveGridAdapter.setData(reservedList);
						LOG("reply insert song  code=" + item.getCode()
								+ "  success");
						showToast(MainPage.this.getString(R.string.add_success));
					}
					
				});
			} else {
				LOG("REPLY_TYPE_SONG_INSERT data len is wrong data="
						+ data);
			}
			break;
		case Commands.REPLY_TYPE_SONG_QUERY:
			// Queue list reply, one song each; 00000 marks an empty or finished list.
			if (data.length() > 1) {
				final String s = data.substring(1);
				LOG("device song list song number>>" + s);
				if (s.equals("00000")) {
					LOG("device song list is null>>");
					break;
				}
				try {
					KaraokeInfo item = WifiUtils.querySongByCode(Integer
							.parseInt(s));
					if (item == null) {
						LOG("the song code=" + Integer.parseInt(s)
								+ " not found.");
						break;
					}
					bleHandler.post(new Runnable(){

						@Override
						public void run() {
							reservedList.add(item);
							if (reservedIndex == 0) {
								mReservedAdapter.setData(
										reservedList,2);
							}
							reserveGridAdapter.setData(reservedList);
						}
						
					});
				} catch (Exception e) {
					LOG("Invalid song code>>>>>>" + s);
				}
			} else {
				LOG("REPLY_TYPE_SONG_QUERY data len is wrong data="
						+ data);
			}
			break;
	
		case Commands.REPLY_TYPE_SONG_FAV_GROUP_LIST:
			LOG("REPLY_TYPE_SONG_FAV_GROUP_LIST***********data=" + data);
			// Group names come separated by semicolons; they replace the favList preference and
			// the wheel items.
			if (data.length() > 1) {
				try {
					final String data_ = data.substring(1);
					Utils.reset();
					if (data_.equals("00000")) {
						LOG("device fav list is null");
						break;
					}
					final String[] favList = data_.split(";");
					if(favList.length > 0){
						bleHandler.post(new Runnable(){

							@Override
							public void run() {
								mPrefers.edit().remove("favList").apply();
								mPrefers.edit().putString("favList", data_).apply();
								wheelView.setItems(Arrays.asList(favList));
							}
							
						});
					}
					else{
						LOG("favList is null");
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					LOG("Invalid song number>>>>>>" + data.substring(1));
				}
			} else {
				LOG("REPLY_TYPE_SONG_FAV_GROUP_LIST data len is wrong data="
						+ data);
			}
			break;
		case Commands.REPLY_TYPE_SONG_FAV_GROUP_ADD:
			LOG("REPLY_TYPE_SONG_FAV_GROUP_ADD***********data=" + data);
			// New group with a first song. The name and code are split at the last dash, the name
			// is appended to favList, and the song goes into the list whose index is the new group
			// count minus one, so a third group uses list 2.
			if (data.length() > 1) {
				try {
					final String data_ = data.substring(1);
					
					if(data_.contains("-")){
						bleHandler.post(new Runnable(){

							@Override
							public void run() {
								String favList = mPrefers.getString("favList", "");
								// Split at the last dash only, so a group name may hold dashes
								// ("K-Pop-10003").
								String[] array = data_.split("-(?=[^-]*$)");
								if(array.length >= 2){
									KaraokeInfo ki;
									try {
										ki = WifiUtils.querySongByCode(Integer.parseInt(array[1]));
									} catch (NumberFormatException e) {
										LOG("Invalid song number>>>>>>" + data_);
										return;
									}
									favList = favList + array[0] + ";";
									LOG("new favList= " + favList);
									mPrefers.edit().putString("favList",favList).apply();
									Utils.favArray[favList.split(";").length - 1].add(ki);
									
									wheelView.setItems(Arrays.asList(favList.split(";")));
									wheelView.setSelection(0);
								}
							}
							
						});
						
					}
					else{
						LOG("REPLY_TYPE_SONG_FAV_GROUP_ADD wrong data=" + data);
					}
				} catch (Exception e) {
					e.printStackTrace();
					LOG("Invalid song number>>>>>>" + data.substring(1));
				}
			} else {
				LOG("REPLY_TYPE_SONG_FAV_GROUP_ADD data len is wrong data="
						+ data);
			}
			break;
		case Commands.REPLY_TYPE_SONG_FAV_GROUP_DEL:
			LOG("REPLY_TYPE_SONG_FAV_GROUP_DEL***********data=" + data);
			// Deletes group pos: its name leaves favList, its songs are cleared, and the lists
			// after it shift down one slot.
			if (data.length() > 1) {
				try {
					final String data_ = data.substring(1);
					
					
					bleHandler.post(new Runnable(){

						@Override
						public void run() {
							String favList = mPrefers.getString("favList", "");
							int pos;
							try {
								pos = Integer.parseInt(data_);
							} catch (NumberFormatException e) {
								LOG("Invalid fav pos>>>>>>" + data_);
								return;
							}
							String[] array = favList.split(";");
							// Positions past the last group are ignored.
							if(pos < array.length){
								favList = "";
								String[] array2 = new String[array.length -1];
								int j = 0;
								for(int i=0;i<array.length;i++){
									if(i != pos){
										array2[j] = array[i];
										j++;
									}
								}
								for(String s : array2){
									favList = favList + s + ";";
								}
								Utils.favArray[pos].clear();
								// shift the following groups down by one
								for(int i=pos + 1;i<Utils.favArray.length;i++){
									if(i > 0)
										Utils.favArray[i-1] = Utils.favArray[i];
								}
								// The freed last slot gets its own list, not the one now in the
								// slot before it.
								Utils.favArray[Utils.favArray.length - 1] = new ArrayList<KaraokeInfo>();
								LOG("new favList= " + favList);
								mPrefers.edit().remove("favList").apply();
								mPrefers.edit().putString("favList",favList).apply();
								
								wheelView.setItems(Arrays.asList(array2));
								wheelView.setSelection(0);
							}
						}
						
					});
				} catch (Exception e) {
					e.printStackTrace();
					LOG("Invalid song number>>>>>>" + data.substring(1));
				}
			} else {
				LOG("REPLY_TYPE_SONG_FAV_GROUP_DEL data len is wrong data="
						+ data);
			}
			break;
		case Commands.REPLY_TYPE_SONG_FAV_ADD:
			LOG("REPLY_TYPE_SONG_FAV_ADD***********data=" + data);
			// pos-code adds the song to list pos without a duplicate check; the view refreshes if
			// that list is shown.
			if (data.length() > 1) {
				try {
					final String data_ = data.substring(1);
					
					if(data_.contains("-")){
						String[] array = data_.split("-");
						final int pos = Integer.parseInt(array[0]);
						final int code = Integer.parseInt(array[1]);
						
						if(pos < Utils.favArray.length){
							final KaraokeInfo item = WifiUtils.querySongByCode(code);
							if(item == null){
								LOG("the song code=" + data_ + " not found.");
								break;
							}
							Utils.favArray[pos].add(item);
							bleHandler.post(new Runnable(){

								@Override
								public void run() {
									
									
									if(favIndex == pos)
										mFavAdapter.setData(Utils.favArray[favIndex],2);
									LOG("add fav list number=" + item.getCode() + "  success");
									showToast(MainPage.this.getString(R.string.fav_add_success));
								}
								
							});
							
						}
					}
					else{
						LOG("REPLY_TYPE_SONG_FAV_ADD wrong data=" + data);
					}
				} catch (Exception e) {
					LOG("Invalid song code>>>>>>" + data.substring(1));
				}
			} else {
				LOG("REPLY_TYPE_SONG_FAV_ADD data len is wrong data="
						+ data);
			}
			break;
		case Commands.REPLY_TYPE_SONG_FAV_DEL:
			LOG("REPLY_TYPE_SONG_FAV_DEL***********data=" + data);
			// list-index removes the entry at that index from that list.
			try {
				if (data.length() > 1) {
					try {
						final String data_ = data.substring(1);
						
						if(data_.contains("-")){
							String[] array = data_.split("-");
							final int pos1 = Integer.parseInt(array[0]);
							final int pos2 = Integer.parseInt(array[1]);
							
							if(pos1 < Utils.favArray.length && pos2 < Utils.favArray[pos1].size()){
								Utils.favArray[pos1].remove(pos2);
								
								if(favIndex == pos1){
									bleHandler.post(new Runnable(){

										@Override
										public void run() {
											mFavAdapter.setData(Utils.favArray[favIndex],2);
											LOG("remove fav pos=" + pos1 + "  success");
											showToast(MainPage.this.getString(R.string.fav_remove_success));
										}
										
									});
								}
							}
						}
						else{
							LOG("REPLY_TYPE_SONG_FAV_DEL wrong data=" + data);
						}
					} catch (Exception e) {
						LOG("Invalid song code>>>>>>" + data.substring(1));
					}
				} else {
					LOG("REPLY_TYPE_SONG_FAV_DEL data len is wrong data="
							+ data);
				}
			} catch (Exception e) {
				LOG("Invalid fav pos>>>>>>" + data.substring(1));
			}
			break;
		case Commands.REPLY_TYPE_SONG_FAV_QUERY:
			LOG("REPLY_TYPE_SONG_FAV_QUERY***********data=" + data);
			// index-code adds to that list; a bare code goes to list 0 and hides the empty notice.
			if (data.length() > 1) {
				try {
					final String data_ = data.substring(1);
					if (data_.equals("00000")) {
						LOG("device fav list is null");
						break;
					}
					
					if(data_.contains("-")){
						String[] array = data_.split("-");
						if(array.length >= 2){
							final int index = Integer.parseInt(array[0]);
							final int code = Integer.parseInt(array[1]);
							final KaraokeInfo item = WifiUtils.querySongByCode(code);
							if(item != null && index < Utils.favArray.length){
								Utils.favArray[index].add(item);
								if(index == favIndex){
									handler.post(new Runnable() {
										@Override
										public void run() {
											mFavAdapter.setData(Utils.favArray[index],2);
										}
									});
								}
							}
							else{
								LOG("the song code=" + code
										+ " not found.index="+index);
							}
						}
					}
					else{
						final KaraokeInfo item = WifiUtils.querySongByCode(Integer
								.parseInt(data_));
						if (item != null) {
							Utils.favArray[0].add(item);
							bleHandler.post(new Runnable(){

								@Override
								public void run() {
									mFavAdapter.setData(Utils.favArray[favIndex], 2);
									favNotice.setVisibility(View.INVISIBLE);
								}
								
							});
						} else {
							LOG("the song code=" + data_
									+ " not found.");
						}
					}
				} catch (Exception e) {
					LOG("Invalid song number>>>>>>" + data.substring(1));
				}
			} else {
				LOG("REPLY_TYPE_SONG_FAV_QUERY data len is wrong data="
						+ data);
			}
			break;
		default:
			LOG("Invalid cmd>>>>" + msg);
			break;

		}

	}

    /**
     * Connected: shows the BLE or Wi-Fi icon with the device label. Disconnected: shows the
     * disconnected icon and prompt, hides the playback button and clears currentIp.
     */
    private void updateConnectStatus(){
        if(connectOn){
            if(connectType==1) {
                connectStatusIcon.setImageResource(R.drawable.remote_bt_connected);
            }
            else{
                connectStatusIcon.setImageResource(R.drawable.wifi_connected);
            }
            connectStatus.setText(String.format(getString(R.string.device_status_info),currentIp));


        }
        else{
            connectStatusIcon.setImageResource(R.drawable.network_state_disconnected);
            connectStatus.setText(getString(R.string.click_open_device_list));
            bgvButton.setVisibility(View.INVISIBLE);
            currentIp = "";
        }
    }



    /**
     * A connection was made: closes the chooser, stops BLE scanning and forgets discovered socket
     * hosts.
     */
    private void stopScan(){
        if(mDeviceAlert!=null && mDeviceAlert.isShowing()){
            mDeviceAlert.dismiss();
        }
        if(mBLE!=null) {
            mBLE.stopScan();
        }
        if(udpClient!=null){
            udpClient.hostList.clear();
        }

    }

    /**
     * Queues a BLE frame of AA, the type byte, the payload length in bytes, then the payload.
     * Before power-up only status and play-state queries pass, and others show a warning.
     * isHexString false converts the text to hex first, so 00123 becomes ten hex characters and a
     * length of 5.
     */
    private void unionHexString(BLEUtils.CMDTYPE type,String load,boolean isHexString){
        if(isPoweredUp||type==BLEUtils.CMDTYPE.CMD_TYPE_QUERY_SYSTEM_STATUS
                ||type==BLEUtils.CMDTYPE.CMD_TYPE_PLAY_STATE){
            if(load==null){
                load="";
            }
            if(!isHexString){
                load = BLEUtils.bytes2HexString(load.getBytes());
            }
            String hexStr1 = "AA";
            String typeLen = BLEUtils.intToHexString(type.getValue());

            hexStr1+=typeLen;
            // The length counts bytes, which is hex characters divided by two.
            typeLen = BLEUtils.intToHexString(load.length()/2);
            hexStr1+=typeLen;
            hexStr1+=load;
            // Without a BLE helper the frame is not queued.
            if(mBLE!=null) {
                cmdList.add(hexStr1); // 存入列表
            }
            else{
                LOG("avaiable cmd since ble is not supported");
            }

        }
        else{
            LOG("FAILED CMD TYPE*********"+type);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showToast(getString(R.string.system_isup_warning));
                }
            });
        }
    }

    /**
     * Cuts complete frames from receiveMsg and repeats until none is left.
     */
    private void subUsefulCmd(){
        int headIndex;
        int len;
        // With neither AA nor F5 in the buffer, the whole buffer is dropped as noise.
        if(receiveMsg.contains("AA") || receiveMsg.contains("F5")){
            // An F5 frame is handled first when it starts before any AA frame, so F5 inside an AA
            // frame stays part of it. Each one is 10 hex characters, and everything up to the end
            // of the frame is cut from the buffer.
            headIndex = receiveMsg.indexOf("F5");
            int aaIndex = receiveMsg.indexOf("AA");
            if(headIndex!=-1 && (aaIndex==-1 || headIndex<aaIndex) && receiveMsg.length()>=headIndex+10){
                String songPlayTimeRead = receiveMsg.substring(headIndex,headIndex+10);
                receiveMsg = receiveMsg.substring(headIndex+10);
                // The six hex characters after F5 are the device time: F5001F4000 gives 0x001F40,
                // which is 8000.
                if(timeCount==0) {
                    Utils.audioCurrentPlayTime = Integer.parseInt(songPlayTimeRead.substring(2, 8), 16);
                    LOG("new time="+Utils.audioCurrentPlayTime);
                }
                timeCount++;
                timeCount = timeCount%10;
                // The first time frame of a song marks it started and sets the playback button
                // image.
                if(!Utils.songStart){
                    Utils.songStart = true;
                    bleHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(initDone) {
                                bgvButton.setImageResource(R.drawable.bgv_selected);
                            }
                            else{
                                bgvButton.setImageResource(R.drawable.btn_bgv_pressed);
                            }

                        }
                    });
                }
                // Parsing repeats on the rest of the buffer.
                subUsefulCmd();
            }
            else{
                headIndex = receiveMsg.indexOf("AA");
                // AA frame: the length byte is the third byte, and the frame spans 8 + 2 × len
                // characters (AA, type, length, payload, checksum), so len 3 gives 14 characters.
                // An incomplete frame stays in the buffer for the next notification.
                if (headIndex!=-1 && receiveMsg.length()>=headIndex+8 ) {
                    len = Integer.parseInt(receiveMsg.substring(headIndex + 4, headIndex + 6),
                            16);
                    if (receiveMsg.length() >= headIndex + 8 + len * 2) {
                        String tmp = receiveMsg.substring(headIndex,
                                headIndex + 8 + len * 2);
                        receiveMsg = receiveMsg.substring(headIndex + 8 + 2 * len);
                        // A frame with a bad checksum is cut from the buffer but not parsed.
                        if (cmdSumCheck(tmp)) {
                            onMessageReceive(tmp);
                        }
                        subUsefulCmd();
                    }
                }
            }
        }
        else{
            receiveMsg = "";
        }
    }
    /**
     * Sums every byte but the last modulo 256 and compares the sum, as upper-case hex without a
     * leading zero, with the last byte. For AA0100AB, AA + 01 + 00 gives AB, so it is valid.
     */
    private boolean cmdSumCheck(String s){
        boolean valid = false;
        if(s.length()>=2){
            byte sum = 0;
            String sumStr = s.replace(" ", "");
            int string_len = sumStr.length() - 2;
            int len = string_len / 2;
            // An odd number of characters before the checksum gets a leading 0.
            if (string_len % 2 == 1)
            {
                // 开头补0
                sumStr = "0" + sumStr;
                len++;
            }

            for (int i = 0; i < len; i++) {
                sum += (byte) Integer.parseInt(sumStr.substring(i * 2, i * 2+2),16);
            }
            String localSumCheck = Integer.toHexString(sum&0xff).toUpperCase();
            String receiveSum = s.substring(s.length()-2);
            // The leading zero is dropped to match toHexString output, so 0B compares as B.
            if(receiveSum.startsWith("0")){
                receiveSum = receiveSum.substring(1);
            }
            if(!localSumCheck.equals(receiveSum)){
                LOG("checking sum fail sumcheck="+localSumCheck.toUpperCase()+",sum receive="+s.substring(s.length()-2));
            }
            else{
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Finds the first row whose title (type 0) or artist starts with the letter, ignoring case, or
     * -1 when none does. BLE rows are read as MusicItem and others as KaraokeInfo.
     */
    public int getPositionForSection(String str,int type) {
        String sort;
        for (int i = 0; i < mSongAdapter.list.size(); i++) {
            if(mSongAdapter.dataType==1) {
                if (type == 0) {

                    sort = ((MusicItem)mSongAdapter.list.get(i)).getSongName();
                } else {
                    sort = ((MusicItem)mSongAdapter.list.get(i)).getSinger();
                }
            }
            else{
                if (type == 0) {

                    sort = ((KaraokeInfo)mSongAdapter.list.get(i)).getName();
                } else {
                    sort = ((KaraokeInfo)mSongAdapter.list.get(i)).getArtist();
                }
            }
            if (!TextUtils.isEmpty(sort)) {
                String firstPinyinChar = sort.substring(0, 1);
                if (str.toUpperCase().equals(firstPinyinChar.toUpperCase())) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * With number sorting outside search there are no letters to jump to, so the side bar does
     * nothing.
     */
    @Override
    public void onTouchingLetterChanged(String s) {
        if(!inSearchMode && sortIndex==2){
            return;
        }
        // While a load is running, the letter is re-posted as MSG_RESELECT_LETTER after 500 ms
        // instead of being dropped.
        if (!isLoading) {
            isLoading = true;
            if (lvSongSearch.getFooterViewsCount() == 0)
                lvSongSearch.addFooterView(mLoadLayout);
            Message msg = handler.obtainMessage(Constant.MSG_FAST_SELECTION);
            // The row for the letter is found now and shown by MSG_FAST_SELECTION.
            msg.arg1 = getPositionForSection(s,sortIndex);
            handler.sendMessage(msg);

        }else {
            Message msg = handler.obtainMessage(Constant.MSG_RESELECT_LETTER);
            msg.obj = s;
            handler.sendMessageDelayed(msg, 500);
        }
    }

    /**
     * Paged list adapter: list holds all rows and count how many are shown, at most 100 after
     * setData and raised by load-more. type picks the page (0 search, 1 reserved, 2 favorites) and
     * dataType the row class (1 BLE MusicItem, 2 Wi-Fi KaraokeInfo). One row at a time may be
     * expanded to show its buttons.
     */
    class SongListAdapter extends BaseAdapter {

        List list=new ArrayList();
        private int expandItemId=-1;
        int count=100;
        int type=0;
        int dataType=0;

        public SongListAdapter(int type_) {
            this.type = type_;
        }

        /**
         * An empty list shows nothing. 250 songs show 100 rows, then 200, then 250.
         */
        @Override
        public int getCount() {
            return list.size()==0?0:count;
        }


        /**
         * Moves a row when both indexes are in range.
         */
        public void move(int from,int to){
            if(from<list.size() && to<list.size()) {
                Object tmp = getItem(from);
                remove(from);
                add(tmp, to);
                notifyDataSetChanged();
            }
            else{
                LOG("Invalid position>>>>>>>from="+from+",to="+to+",size="+list.size());
            }
        }
        /**
         * count follows the list only while every row is shown, so paging is kept.
         */
        public void remove(int position){
            if(position<list.size()) {
                if (count == list.size()) {
                    count--;
                }
                list.remove(position);
                notifyDataSetChanged();
                LOG("remove after  count="+count);
            }
        }

        public void add(Object item,int position){
            if (count == list.size()) {
                count++;
            }
            list.add(position, item);
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        /**
         * Keeps the given list itself, so later changes to it show after a notify, and resets
         * paging and the expanded row. On favorites it shows the notice when the list is empty.
         */
        public void setData(List list_, int dataType_) {
            this.list = list_;
            dataType = dataType_;
            if (list_.size() >= 100) {
                count = 100;
            } else {
                count = list_.size();
            }

            expandItemId=-1;
            notifyDataSetChanged();
            if(type==2) {
                if (list.size() > 0) {
                    favNotice.setVisibility(View.INVISIBLE);
                } else {
                    favNotice.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Tapping the expanded row collapses it; tapping any other row expands that one instead.
         */
        public void openExpand(int pos){
            if(expandItemId==pos){
                expandItemId=-1;
            }
            else {
                expandItemId = pos;
            }
            notifyDataSetChanged();
        }
        public int getExpandPosition(){
            return expandItemId;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Button listeners are made once per recycled view and act on expandItemId at click
            // time, not on the row they were created for.
            Holder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_songlist, mViewPager, false);
                holder = new Holder();
                holder.songNumber = (TextView) convertView.findViewById(R.id.song_number);
                holder.singer = (TextView) convertView.findViewById(R.id.song_singer);
                holder.songName = (TextView) convertView.findViewById(R.id.song_name);
                holder.songExpand = (RelativeLayout)convertView.findViewById(R.id.song_expand);
                holder.operateInsert = (ImageView) holder.songExpand.findViewById(R.id.operate_insert);
                holder.operateAppend = (ImageView) holder.songExpand.findViewById(R.id.operate_append);
                holder.operatePlay = (ImageView) holder.songExpand.findViewById(R.id.operate_play);
                holder.operateFav = (ImageView) holder.songExpand.findViewById(R.id.operate_favorite);
                holder.operateInsert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Insert: on the queue tab it moves the expanded entry to the top, except
                        // the top entry itself; on other tabs and pages it inserts the song at the
                        // head of the device queue.
                        if(expandItemId!=-1) {
                            if(type==1){
                                if(reservedIndex == 0){
                                    if(expandItemId>0 && dataType>0){
                                        if(dataType==1) {
                                            MainPage.this.unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_SONG_MOVE,
                                                    Utils.intToHexString(expandItemId) + Utils.intToHexString(0), true);
                                        }
                                        else if(dataType==2){
                                            unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_SONG_MOVE,
                                                    WifiUtils.getStringPos(expandItemId) + WifiUtils.getStringPos(0));
                                        }
                                    }
                                }
                                else {
                                    if(dataType==1) {
                                        add2Reserved((MusicItem)list.get(expandItemId),true);
                                    }
                                    else if(dataType==2) {
                                        add2Reserved2((KaraokeInfo)list.get(expandItemId),true);
                                    }
                                }
                            }
                            else {
                                if(dataType==1) {
                                    add2Reserved((MusicItem)list.get(expandItemId),true);
                                }
                                else if(dataType==2) {
                                    add2Reserved2((KaraokeInfo)list.get(expandItemId),true);
                                }
                            }
                            expandItemId = -1;
                            SongListAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
                holder.operateAppend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Append adds the song at the end of the device queue.
                        if(expandItemId!=-1) {

                            if(dataType==1) {
                                add2Reserved((MusicItem)list.get(expandItemId),false);
                            }
                            else if(dataType==2){
                                add2Reserved2((KaraokeInfo)list.get(expandItemId),false);
                            }

                            expandItemId = -1;
                            SongListAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
                holder.operatePlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Play asks the device to sing the song now.
                        if(expandItemId!=-1) {
                            if(dataType==1) {
                                unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_SONG_SING,
                                        String.format(Locale.getDefault(), deviceModel.contains("807")?"%05d":"%06d", ((MusicItem)list.get(expandItemId)).getSongNumber()), false);
                            }
                            else if(dataType== 2) {
                                unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_SONG_PLAY,String.valueOf(((KaraokeInfo)list.get(expandItemId)).getCode()));
                            }
                            expandItemId = -1;
                            SongListAdapter.this.notifyDataSetChanged();
                        }
                    }
                });

                holder.operateFav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(expandItemId!=-1) {
                            if(type == 2){
                                if(dataType==1) {
                                    unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_FAV_DEL, "0" + Integer.toHexString(favIndex) + BLEUtils.string2HexString(
                                            String.format(Locale.getDefault(), deviceModel.contains("807")?"%05d":"%06d", ((MusicItem)list.get(expandItemId)).getSongNumber()))
                                            , true);
                                }
                                else if(dataType==2) {
                                    unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_FAV_DEL, "-" + Integer.toHexString(favIndex) + "-" + expandItemId);
                                }
                            }
                            else if(type==0) {
                                if(dataType==1) {
                                    showFavSelectDialog(BLEUtils.queryItemByNumber(((MusicItem)list.get(expandItemId)).getSongNumber()));
                                }
                                else if(dataType==2) {
                                    showFavSelectDialog2(((KaraokeInfo)list.get(expandItemId)).getCode());
                                }
                            }
                            else {
                                if (reservedIndex == 0) {
                                    if(dataType==1) {

                                        unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_SONG_DEL, Utils.intToHexString(expandItemId), true);
                                    }
                                    else if(dataType==2){
                                        unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_SONG_DEL, WifiUtils.getStringPos(expandItemId));
                                    }
                                } else {
                                    if(dataType==1) {

                                        showFavSelectDialog(BLEUtils.queryItemByNumber(((MusicItem)list.get(expandItemId)).getSongNumber()));
                                    }
                                    else if(dataType==2){
                                        showFavSelectDialog2(((KaraokeInfo)list.get(expandItemId)).getCode());
                                    }
                                }
                            }
                            expandItemId = -1;
                            SongListAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
                holder.pointer = (ImageView)convertView.findViewById(R.id.song_pointer_down);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.pointer.setTag(position);
            if(list.size()>0&& position < list.size()) {
                try {
                    if (this.type == 1 && reservedIndex == 2) {
                        holder.songNumber.setText("");
                        holder.singer.setText(String.format(Locale.getDefault(), "%s", ((KaraokeInfo)list.get(position)).getArtistSpell()));
                        holder.songName.setText(("" + ((KaraokeInfo)list.get(position)).getName()).replaceAll("@", " "));
                        holder.pointer.setVisibility(View.INVISIBLE);
                    } else {
                        if(dataType == 1) {
                            holder.songNumber.setText(String.format(Locale.getDefault(), "%06d", ((MusicItem)list.get(position)).getSongNumber()));
                            holder.singer.setText(String.format(Locale.getDefault(), "%s", ((MusicItem)list.get(position)).getSinger().replaceAll("@", " ")));
                            holder.songName.setText(("" + ((MusicItem)list.get(position)).getSongName()).replaceAll("@", " "));
                        }
                        else{
                            holder.songNumber.setText(String.format(Locale.getDefault(), "%06d", ((KaraokeInfo)list.get(position)).getCode()));
                            holder.singer.setText(String.format("%s", ((KaraokeInfo)list.get(position)).getArtist().replaceAll("@", " ")));
                            holder.songName.setText(((KaraokeInfo)list.get(position)).getName().replaceAll("@", " "));
                        }
                        holder.operateAppend.setVisibility(View.VISIBLE);
                        holder.operatePlay.setVisibility(View.VISIBLE);
                        holder.pointer.setVisibility(View.VISIBLE);
                        holder.operateFav.setImageResource(R.drawable.icon_operate_favorite);
                        if (this.type == 1) {
                            if (reservedIndex == 0) {
                                holder.operatePlay.setVisibility(View.INVISIBLE);
                                holder.operateAppend.setVisibility(View.INVISIBLE);
                                holder.operateFav.setImageResource(R.drawable.icon_operate_del);
                            }
                        } else if (this.type == 2) {
                            holder.operateFav.setImageResource(R.drawable.icon_operate_del);
                        }
                    }
                }catch (Exception e){e.printStackTrace();}
                if(expandItemId == position){
                    holder.songExpand.setVisibility(View.VISIBLE);
                }
                else{
                    holder.songExpand.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        class Holder {
            TextView songName;
            TextView singer;
            TextView songNumber;
            RelativeLayout songExpand;
            ImageView operateInsert;
            ImageView operateAppend;
            ImageView operatePlay;
            ImageView operateFav;
            ImageView pointer;

        }
    }

    /**
     * Pager adapter over the fixed list of page views.
     */
    class MyPager extends PagerAdapter {

        List<View> views;

        public MyPager(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

	static class BLEHandler extends Handler {
        private final WeakReference<MainPage> mActivity;  
        
        public BLEHandler(MainPage activity) {  
        	mActivity = new WeakReference<MainPage>(activity);  
        }
		@Override
		public void handleMessage(Message msg) {
			final  MainPage activity = mActivity.get();
			if (activity == null) return;
			switch (msg.what) {
			// song list received from the device
			case Constant.MSG_UPDATE_SONG_LIST:
				removeMessages(Constant.MSG_UPDATE_SONG_LIST);
				activity.unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_SONG_QUERY,"",true);

				activity.updateSongList();
				activity.mProgress.setVisibility(View.GONE);
				activity.lvSongSearch.setVisibility(View.VISIBLE);
				
				if(activity.reservedIndex==0){
					activity.mReservedAdapter.setData(activity.reservedList,1);
				}
				activity.reserveGridAdapter.setData(activity.reservedList);
				if(activity.downloadDialog!=null){
					activity.downloadDialog.dismiss();
					activity.downloadDialog = null;
				}
				post(new Runnable() {
					
					@Override
					public void run() {
						if(activity.mDeviceAlert!=null)
						activity.mDeviceAlert.dismiss();
						if(activity.deviceAdapter!=null)
						activity.deviceAdapter.notifyDataSetChanged();
					}
				});
				
				
				if(activity.playState){
					if(activity.curSongNumber<=0) LOG("wrong song number="+activity.curSongNumber);
					MusicItem item = BLEUtils.queryItemByNumber(activity.curSongNumber);
					if(item==null) {
						LOG("the song number="+activity.curSongNumber+" not found.");
						break;
					}
					if(activity.bleItem==null&&activity.playMode==1){
						activity.bleItem = item;
						File f2= new File(Utils.LYRICS_ROOT_PATH+activity.bleItem.getSongNumber()+".lyric.txt");
						if(!f2.exists()) activity.playVideo();
					}else{
						activity.bleItem = item;
						post(new Runnable() {
							
							@Override
							public void run() {
								activity.displaySongInfo();
							}
						});
					}
				}
				activity.dataUpdated = true;
				break;
			// download progress
			case Constant.MSG_UPDATE_PROGRESS:
				int per = msg.arg1;
				activity.progressBar.setProgress(per);
				break;
			case Constant.MSG_UNKNOWN_ERROR:
				activity.showToast(activity.getString(R.string.unknown_error));
				break;
			// raw data received over BLE
			case Constant.MSG_RECEIVE_MESSAGE:
				final byte[] bytes = (byte[]) msg.obj;
				final String hex = BLEUtils.bytes2HexString(bytes);

				activity.receiveMsg += hex;
				activity.subUsefulCmd();
				break;
			// BLE connected
			case Constant.MSG_BT_CONNECTED:
				activity.showToast(activity.getString(R.string.ble_connected));
				activity.connectOn = true;
				activity.connectType = 1;
				activity.updateConnectStatus();
				activity.wheelView.setItems(Arrays.asList(activity.favArray));
				activity.titleRec.setVisibility(View.INVISIBLE);

				post(activity.resetRunnable);
				if(activity.mBLE!=null) activity.mBLE.stopScan();
				if(activity.mDeviceAlert!=null){
					if(activity.mDeviceAlert.isShowing()) activity.mDeviceAlert.dismiss();
				}
				activity.songDbIdList.clear();
				break;
			// BLE disconnected
			case Constant.MSG_BT_DISCONNECTED:
				activity.showToast(activity.getString(R.string.ble_disconnected));
				LOG("BLE disconnected@@@@@@@");
				activity.connectOn = false;
				activity.connectType = -1;
				activity.isFavSync = false;
				activity.updateConnectStatus();
				activity.deviceAdapter.onSelected(-1);
				
				if(!activity.isBtConnected){
					activity.reservedList.clear();
					if(!activity.isLoading){
							activity.songDbIdList.clear();
					}
					
					
					if(activity.reservedIndex==0){
						activity.mReservedAdapter.setData(activity.reservedList,1);
					}
					activity.reserveGridAdapter.setData(activity.reservedList);					
				}
				Utils.songStart = false;
				if(activity.playMode==1){
					activity.backMain(null);
				}
				break;
			case Constant.MSG_CREATE_FAVORITE_ERROR:
				activity.showToast(activity.getString(R.string.create_favorite_error));
				break;
			// a command got no answer in time: resend it, or wait longer while the device is still answering
			case Constant.MSG_RESET_CMD:
				Object obj = msg.obj;
				if(obj==null) return;
				String obStr = String.valueOf(obj);
				if(activity.lastCMDStr.equals(obStr)){
					boolean notReset = false;
					if(activity.lastCMDStr.equals("AA0400")){
						if(!activity.isAnswering){
							activity.lastCMDStr="";
							activity.unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_SONG_QUERY,"",true);
							LOG("CMD_TYPE_SONG_QUERY AGAIN******");
						}else{
							removeMessages(Constant.MSG_RESET_CMD);
							Message resetMsg = obtainMessage(Constant.MSG_RESET_CMD);
							resetMsg.obj = activity.lastCMDStr;
							sendMessageDelayed(resetMsg, 3000);
							LOG("extend the reset time of SONG_QUERY by 3s");
							activity.sTime = System.currentTimeMillis();
							activity.isAnswering = false;
						}
						notReset = true;
					}
					if(activity.lastCMDStr.startsWith("AA0F010")){
						if(!activity.isAnswering){
							activity.lastCMDStr="";
							Utils.reset();
							activity.mFavAdapter.setData(Utils.favArray[activity.favIndex],1);
							activity.unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_FAV_QUERY,"00",true);
							LOG("CMD_TYPE_FAV_QUERY AGAIN******");
						}else{
							removeMessages(Constant.MSG_RESET_CMD);
							Message resetMsg = obtainMessage(Constant.MSG_RESET_CMD);
							resetMsg.obj = activity.lastCMDStr;
							sendMessageDelayed(resetMsg, 3000);
							LOG("extend the reset time of FAV_QUERY by 3s");
							activity.isAnswering = false;
						}
						
						notReset = true;
					}
					if(!notReset){
						activity.lastCMDStr="";
					}
				}

				break;
			case Constant.MSG_SEND_CMD:
				activity.mBLE.send(activity.lastCMDStr);
				break;
			case Constant.MSG_QUERY_SYSTEM_STATUS:
				activity.unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_QUERY_SYSTEM_STATUS,"01",true);
				break;
			case Constant.MSG_SONG_DB_ID_QUERY:
				if(activity.mProgress.getVisibility()!=View.VISIBLE) {
					activity.mProgress.setVisibility(View.VISIBLE);
					activity.lvSongSearch.setVisibility(View.GONE);
				}
				activity.unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_QUERY_SONGDB_ID,"",true);
				break;
			case Constant.MSG_START_RESET_RUNNABLE:
				removeCallbacks(activity.resetRunnable);
				post(activity.resetRunnable);
			
				break;
			// start a BLE scan when no device is listed
			case 35:
				if(!activity.isExiting&&activity.deviceAdapter.getCount()<=0&&activity.mBLE!=null&&!activity.connectOn){
					activity.deviceAdapter.reset();
					activity.mBLE.startScan();
				}
				break;
			case 36:
				removeMessages(36);
				BluetoothDevice device = (BluetoothDevice) msg.obj;
				activity.deviceAdapter.addDevice(device);
				break;
			// rename a BLE device and store its new name
			case 37:
				String newName = msg.obj.toString();
				int pos = msg.arg1;
				String name = activity.deviceAdapter.deviceNames.get(pos);
				activity.deviceAdapter.deviceNames.remove(pos);
				activity.deviceAdapter.deviceNames.add(pos,newName);
				activity.saveAddress(activity.deviceAdapter.mLeDevices.get(pos).getAddress(), activity.deviceAdapter.deviceNames.get(pos));
				activity.deviceAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}
	
	static class MessageHandler extends Handler {  
        private final WeakReference<MainPage> mActivity;  
        
        public MessageHandler(MainPage activity) {  
        	mActivity = new WeakReference<MainPage>(activity);  
        }
		
		@Override
		public void handleMessage(Message msg) {
			final  MainPage activity = mActivity.get();
			if(activity!=null){
			switch (msg.what) {
			// show the next 100 songs of the list
			case Constant.MSG_SONG_LIST_LOAD_MORE:
				removeMessages(Constant.MSG_SONG_LIST_LOAD_MORE);
				activity.isLoading = false;
				if(activity.mSongAdapter.count+activity.LOAD_MORE_COUNT<=activity.mSongAdapter.list.size()){
					activity.mSongAdapter.count = activity.mSongAdapter.count+activity.LOAD_MORE_COUNT;
				}else{
					activity.mSongAdapter.count = activity.mSongAdapter.list.size();
				}
				activity.mSongAdapter.notifyDataSetChanged();
				activity.lvSongSearch.setSelection(activity.mLastItem);
				if(activity.lvSongSearch.getFooterViewsCount()!=0) 
					activity.lvSongSearch.removeFooterView(activity.mLoadLayout);
				break;
			// jump to a position, showing 100 songs past it
			case Constant.MSG_FAST_SELECTION:
				final int posi = msg.arg1;
				removeMessages(Constant.MSG_FAST_SELECTION);
				activity.isLoading = false;
				LOG("selection position="+posi);
				if(posi!=-1){
					if(posi+activity.LOAD_MORE_COUNT<activity.mSongAdapter.list.size()){
						activity.mSongAdapter.count = posi+activity.LOAD_MORE_COUNT;
					}else{
						activity.mSongAdapter.count = activity.mSongAdapter.list.size();
					}
				}
				activity.mSongAdapter.notifyDataSetChanged();
				post(new Runnable() {
					
					@Override
					public void run() {
						activity.lvSongSearch.setSelection(posi);
					}
				});
				if(activity.lvSongSearch.getFooterViewsCount()!=0) 
					activity.lvSongSearch.removeFooterView(activity.mLoadLayout);
				break;
			case Constant.MSG_UPDATE_SONG_LIST:
				LOG("MSG_UPDATE_SONG_LIST@@@@@@@@@@@@@");
				removeMessages(Constant.MSG_UPDATE_SONG_LIST);
				activity.mProgress.setVisibility(View.GONE);
				activity.lvSongSearch.setVisibility(View.VISIBLE);
				
				
				if(activity.reservedIndex==0){
					activity.mReservedAdapter.setData(activity.reservedList,2);		
				}
				activity.reserveGridAdapter.setData(activity.reservedList);
				break;
			case Constant.MSG_RESELECT_LETTER:
				LOG("MSG_RESELECT_LETTER**********");
				String str = msg.obj.toString();
				if(activity.mSongAdapter!=null) activity.onTouchingLetterChanged(str);
				break;
			case Constant.MSG_UPDATE_LIST:
				try {
					List selectList = (List) msg.obj;
					activity.mProgress.setVisibility(View.GONE);
					activity.lvSongSearch.setVisibility(View.VISIBLE);
					
					activity.mSongAdapter.setData(selectList,activity.connectType);
				} catch (Exception e) {
					e.printStackTrace();
					LOG("update list error["+e.getMessage()+"]");
				}
				break;
			// wifi device found
			case Constant.MSG_ADD_DEVICE:
				String ip = msg.obj.toString();
				if(ip.startsWith("/")) ip = ip.substring(1);
				activity.deviceAdapter.addDevice(ip);
				break;
			// background video download progress
			case Constant.MSG_UPDATE_PROGRESS:
				BgvInfo item = (BgvInfo) msg.obj;
				if(item.getProgressBar()!=null){
					int pro = msg.arg1;
					item.getProgressBar().setProgress(pro);
					if(item.getProgressBar().getProgress()==100){
						item.getProgressBar().setVisibility(View.INVISIBLE);
						item.getDownloadBtn().setVisibility(View.INVISIBLE);
						activity.showToast(activity.getString(R.string.bgv_download_end));
				        activity.downloadPath="";
				        activity.downloadBgv=false;
					}
				}
				break;
			case Constant.MSG_BGV_DOWNLOAD_COMPLETE:
				if(activity.playMode==1)
				activity.surfaceBgv.setVisibility(View.VISIBLE);
				activity.bgvGridAdapter.setData(Utils.KARAOKE_BGV_LIST);
				break;
			case Constant.MSG_REMOVE_LIST_FOOTER:
				removeMessages(Constant.MSG_REMOVE_LIST_FOOTER);
				if(activity.lvSongSearch.getFooterViewsCount()!=0) 
					activity.lvSongSearch.removeFooterView(activity.mLoadLayout);
				break;
			default:
				break;
			}
			}
		}
	}

	class SortAdapter extends BaseAdapter{
		String[] sortNames;
		Holder holder;
		int selected = 0;
		TypedArray normalIcons;
		TypedArray selectedIcons;
		public SortAdapter(){
			sortNames = getResources().getStringArray(R.array.sort_types);
			normalIcons = getResources().obtainTypedArray(R.array.sort_text_normal_icons);
			selectedIcons = getResources().obtainTypedArray(R.array.sort_text_selected_icons);
		}

		@Override
		public int getCount() {
			return sortNames.length;
		}

		@Override
		public Object getItem(int position) {
			return sortNames[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				holder = new Holder();
				
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_text_sort_list, mViewPager, false);
				holder.sortIcon = (ImageView) convertView.findViewById(R.id.sort_text_icon);
				holder.sortText = (TextView) convertView.findViewById(R.id.sort_text_text);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			holder.sortText.setText(sortNames[position]);
			
			if(selected==position){
				holder.sortIcon.setImageDrawable(selectedIcons.getDrawable(position));
				holder.sortText.setTextColor(getResources().getColor(R.color.color_blue));
			}else{
				holder.sortIcon.setImageDrawable(normalIcons.getDrawable(position));
				holder.sortText.setTextColor(getResources().getColor(android.R.color.white));
			}
			return convertView;
		}
		
		public void selected(int pos){
			selected = pos;
			notifyDataSetChanged();
		}
		
		class Holder{
			ImageView sortIcon;
			TextView sortText;
		}
		
	}

	class DeviceAdapter extends BaseAdapter{
		private List<String> devices = new ArrayList<>();
		private List<Device> deviceList = new ArrayList<>();
		int selectedId = -1;
		private ArrayList<BluetoothDevice> mLeDevices;
		private List<String> deviceNames = new ArrayList<>();
		public DeviceAdapter(){
			mLeDevices = new ArrayList<>();
		}
		public void addDevice(BluetoothDevice device) {
			if(!mLeDevices.contains(device)) {
				mLeDevices.add(device);
				if(TextUtils.isEmpty(device.getName())){
					Device d = new Device();
					d.deviceInfo = device.getAddress();
					d.deviceType = 1;
					d.model = "KC901";
					deviceList.add(d);
					deviceNames.add(d.deviceInfo);
				}else{
					Device d = new Device();
					if(device.getName().equalsIgnoreCase("KARAOKE PLAYER")){
						d.deviceInfo = "MSMP" + "(" + device.getAddress().replaceAll(":", "").substring(6)+")";
					}else{
						d.deviceInfo = device.getName() + "(" + device.getAddress().replaceAll(":", "").substring(6)+")";
					}
					if(device.getName().equalsIgnoreCase("MAESTRA")||device.getName().equalsIgnoreCase("MAESTRO")){
						d.model = "MS807";
					}else if(device.getName().equalsIgnoreCase("KARAOKE PLAYER")){
						d.model = "KC807";
					}else if(device.getName().equalsIgnoreCase("7000JB HD PLUS")){
						d.model = "KC901";
					}else if(device.getName().equalsIgnoreCase("ARRAY")){
						d.model = "KC903";
					}
					d.deviceType = 1;
					deviceList.add(d);
					deviceNames.add(d.deviceInfo);
				}
				LOG("new device add1>>>>>--name "+deviceNames+",count="+getCount());
				notifyDataSetChanged();
			}
		}
		
		public void addDevice(String ip) {
			if(!devices.contains(ip)) {
				Device d = new Device();
				if(BLEUtils.DEVICE_MODEL.equalsIgnoreCase("KA901")&&BLEUtils.DEVICE_VENDOR.equalsIgnoreCase("MEGASOUND")){
					d.deviceInfo =  "EXODUS" + "(" + ip+")"; 
				}else{
					d.deviceInfo =  ip; 
				}
				d.deviceType = 2;
				d.ip = ip;
				d.model = "KA902";
				deviceList.add(d);
				devices.add(d.ip);
				notifyDataSetChanged();
				LOG("new device add2>>>>>--name "+d.deviceInfo+",device.model="+BLEUtils.DEVICE_MODEL+",device.vendor="+BLEUtils.DEVICE_VENDOR+",count="+getCount());
			}
		}
		
		public void setSelected(String ip){
			// The row is found in the shown list, where BLE devices may come before the wifi ones.
			selectedId = -1;
			for (int i = 0; i < deviceList.size(); i++) {
				if (ip.equals(deviceList.get(i).ip)) selectedId = i;
			}
			notifyDataSetChanged();
		}
		public void resetSelected(){
			selectedId = -1;
			notifyDataSetChanged();
		}
		public void reset(){
			if(mLeDevices.size()!=0) mLeDevices.clear();
			if(deviceNames.size()!=0) deviceNames.clear();
			devices.clear();
			deviceList.clear();
			selectedId=-1;
			notifyDataSetChanged();
		}
		public BluetoothDevice getDevice(String deviceInfo){
			if(deviceNames.contains(deviceInfo)){
				int i =  deviceNames.indexOf(deviceInfo);
				return mLeDevices.get(i);
			}
			return null;
		}
		@Override
		public int getCount() {
			return deviceList.size();
		}

		@Override
		public Object getItem(int position) {
			return deviceList.get(position);
		}

		public void onSelected(int id){
			selectedId = id;
			notifyDataSetChanged();
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if(convertView==null){
				holder = new Holder();
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_device, parent, false);
				holder.deviceName = (TextView) convertView.findViewById(R.id.device_ip);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			holder.deviceName.setText(deviceList.get(position).deviceInfo);
			if(position==selectedId){
				holder.deviceName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.base_blue));
			}else{
				holder.deviceName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
			}
			return convertView;
		}
		
		class Holder{
			TextView deviceName;
			TextView deviceStatus;
		}
		class Device{
			String deviceInfo;
			String ip;
			int deviceType;
			String model;
		}
	}

}
