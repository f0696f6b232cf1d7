package com.tordeno.maestroconsole;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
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
import com.tordeno.maestroconsole.bean.KaraokeInfo;
import com.tordeno.maestroconsole.bean.MusicItem;
import com.tordeno.maestroconsole.ble.BluetoothLeClass;
import com.tordeno.maestroconsole.tcp.UdpClient;
import com.tordeno.maestroconsole.util.CharacterParser;
import com.tordeno.maestroconsole.util.CustomAdapter;
import com.tordeno.maestroconsole.view.CircleProgress;
import com.tordeno.maestroconsole.view.NoScrollViewPager;
import com.tordeno.maestroconsole.view.Pitch;
import com.tordeno.maestroconsole.view.PitchView;
import com.tordeno.maestroconsole.view.SideBar;
import com.tordeno.maestroconsole.view.StrokeTextView;
import com.tordeno.maestroconsole.view.WheelView;
import com.tordeno.maestroconsole.wifi.Lyrics;
import com.tordeno.maestroconsole.wifi.ReceiveCallback;
import com.tordeno.maestroconsole.wifi.SocketController;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

public class MainPage extends Activity implements View.OnClickListener, ReceiveCallback,
        SideBar.OnTouchingLetterChangedListener {
    /**
     * A compile-time constant, so other classes that read it get the string copied into their own
     * code.
     */
    public final static String TAG = "KaraokeConsole.MainPage";
    /**
     * Static and not final, so all MainPage instances share one flag and changing it affects every
     * one of them. Since it is not a constant, code guarded by it stays in the build.
     */
    public static boolean DEBUG = true;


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
    int mLastItem;

    SongListAdapter mSongAdapter;
    SongListAdapter mFavAdapter;
    SongListAdapter mReservedAdapter;

    SQLiteDatabase mSQLiteDatabase;

    LinearLayout navNavigation, navSongSearch, navFavorite, navReserved, navRemote;
    ImageView navNavigationIcon, navSongSearchIcon, navFavoriteIcon, navReservedIcon, navRemoteIcon;
    TextView navNavigationText, navSongSearchText, navFavoriteText, navReservedText, navRemoteText;
    TextView[] navTexts;
    ImageView[] navImages;

    LinearLayout tabReserveParent, tabControlParent, tabPitchParent, tabBgvParent;
    ImageView tabReserve, tabControl, tabPitch, tabBgv;
    LinearLayout songPage;

    RelativeLayout tabContentParent;
    RelativeLayout playbackPage;
    private int height, width;

    LinearLayout searchArea;
    TextView searchBtnText;
    Button searchBtn, voiceSearchBtn;
    EditText searchEdit;

    SharedPreferences mPrefers;
    private String downloadPath;
    String lastCMDStr;
    String hexStr;
    String deviceModel;
    int dbIndex;
    List<String> songDbIdList;
    String regex;

    CircleProgress circle;

    TextView nowPlaying, nowSinger, titlePlay, titlePlayed, titleRec;

    ImageView bgvButton;
    SurfaceView surfaceBgv;
    boolean surfaceCreated;
    ImageView coBgv, coScore, coRecord, coNext, coStop, coPause, coMelody, coJump, coPitch;
    View.OnClickListener controlListener;

    ImageView imgSex1, imgSex2;

    Pitch pitch;
    PitchView pitchImage;

    boolean dataUpdated;
    boolean lyricsDisplayOn;

    boolean first;
    boolean initDone;

    ImageView eqMicPlus, eqEchoPlus, eqKeyPlus, eqMusicPlus, eqTempoPlus;
    ImageView eqMicMinus, eqEchoMinus, eqKeyMinus, eqMusicMinus, eqTempoMinus;

    // Media control
    LinearLayout mediaControlParent;
    ImageView keycodeUp, keycodeDown, keycodeLeft, keycodeRight, keycodePlay;
    TextView keycodeRec, keycodeBack, keycodeRes, keycodeUsb;
    TextView keycode0, keycode1, keycode2, keycode3, keycode4, keycode5, keycode6, keycode7, keycode8,
            keycode9;
    View.OnClickListener keycodeListener;

    /**
     * A blank final instance field, not a compile-time constant. Each constructor must set it, and
     * its value is read at run time rather than inlined into callers.
     */
    public final int LOAD_MORE_COUNT;
    private int curPageInx = 0;
    ExecutorService updateServices;
    ExecutorService normalExecutor;
    ExecutorService downloadService;
    /**
     * Final with no initializer, so every constructor must assign it exactly once. Afterwards the
     * reference cannot change, so the contents must be updated in place (clear, add, remove),
     * never replaced.
     */
    final List<Object> reservedList;
    private int reservedIndex;
    private View.OnClickListener mIndicatorListener;

    boolean loading;

    String[] dbSortArrayWifi;
    String[] dbSortArrayBt;

    int sortIndex = 0;
    int favIndex = 0;

    String[] nationArray;
    String[] nationArrayIndex;
    int nationIndex = 0;
    ImageView reservedIndicator;

    // Favorite
    private String[] favArray;

    private int skipCount;
    boolean isLoading;

    KaraokeInfo wifiItem;
    MusicItem bleItem;

    /**
     * These two monitors are final, so any block that synchronizes on them always locks the same
     * object for the life of the activity; reassigning either would let two threads hold different
     * locks at once.
     */
    final Object lock;
    final Object lock2;

    List<View> viewList;
    CustomAdapter customAdapter, customAdapter2;

    Set<String> macSets;

    boolean isConnected;
    boolean isPlaying;
    boolean isAnswering;

    /**
     * Final like reservedList: assigned once per constructor, then only its contents may change.
     */
    final List<Object> historyList;
    final List<String> cmdList;
    Timer mTimer;

    int stateCount;
    String bgvPath;

    boolean preLine1Clean;
    boolean preLine2Clean;
    boolean newDisplay;
    boolean isBtConnected;

    UdpClient udpClient;
    Lyrics lyrics;
    int lyricsSelectNext, lyricsSelect;
    long songCheckTime;

    boolean inSearchMode;
    boolean noteParse, songJump, songPause, songPlayCompleted, songPauseCheck, isFavSync, isNew;
    int preLine1, preLine2, prePreLine1, prePreLine2;
    private String receiveMsg;
    SocketController socketController;
    boolean prepareReady;
    Timer mLyricsTimer;

    int timeCount;

    int preLyricsTimePos1, preLyricsTimePos2;

    int[] prePos;
    String[] preCs;
    int playMode;

    int gender1, gender2, noteValue, lastGender, count, currentLine;

    Handler updateHandler;
    int countPeriod;

    int LYRICS_PERIOD;
    int speed;
    Handler lyricsHandler;

    CharacterParser mCharacterParser;
    SortAdapter sortAdapter;
    AlertDialog downloadAlert;
    String[] sortArray;

    SideBar sideBar;
    TextView typeSort;
    TextView nationSort;

    ListView nationLV;

    AlertDialog syncDialog;
    TextView syncMessage;

    boolean isExiting;

    /**
     * Final like reservedList: assigned once per constructor, then only its contents may change.
     */
    final List<Object> recList;
    MediaPlayer recPlayer;

    // BLE connected
    int count2;
    AlertDialog mDeviceAlert;
    DeviceAdapter deviceAdapter;

    BluetoothLeClass mBLE;
    private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover;
    private BluetoothLeClass.OnDisconnectListener mOnDisConnected;
    private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable;
    boolean onPause;

    boolean playState;

    StrokeTextView[] textViewFullLyrics;
    WheelView wheelView;
    TextView textDialog;
    private int audioCurrentPlayTime;
    int lastCutDownLvl, curSongNumber;
    private int lastAudioCurrentPlayTime;

    Handler handler;
    private Runnable resetRunnable;
    private MediaPlayer aviPlayer;
    boolean connectOn;
    boolean isPoweredUp;
    boolean cutDownDisplay;
    private int cutDownLineNo;
    private boolean cutDownNextLine;
    private boolean cutDownSwitch;
    private Runnable resetCutDown;

    private String currentIp;
    long cTime, sTime;

    Toast toast;
    LinearLayout cutDownParent;
    int count3;

    Runnable lyricsTimerRunnable;
    private int lyricFullLen;
    SurfaceHolder bgvHolder;
    MediaPlayer bgvPlayer;
    long t1, t2, tt1, tt2;

    TextView connectStatus;
    ImageView connectStatusIcon;

    private String[] permissions;
    int connectType;

    AlertDialog renameDialog;

    TextView versionName;

    AlertDialog downloadDialog;
    TextView downloadMsg;
    boolean downloadBgv;

    TextView favNotice;

    Handler bleHandler;

    TimerTask task;

    private View.OnClickListener pcListener;

    boolean getDBReply;

}
