package com.tordeno.maestroconsole;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.Space;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordeno.maestroconsole.bean.BgvInfo;
import com.tordeno.maestroconsole.bean.KaraokeInfo;
import com.tordeno.maestroconsole.bean.MusicItem;
import com.tordeno.maestroconsole.ble.BLEUtils;
import com.tordeno.maestroconsole.util.CharacterParser;
import com.tordeno.maestroconsole.util.CustomAdapter;
import com.tordeno.maestroconsole.util.Downloader;
import com.tordeno.maestroconsole.util.Utils;
import com.tordeno.maestroconsole.view.NoScrollViewPager;
import com.tordeno.maestroconsole.view.Pitch;
import com.tordeno.maestroconsole.view.PitchView;
import com.tordeno.maestroconsole.view.SideBar;
import com.tordeno.maestroconsole.view.StrokeTextView;
import com.tordeno.maestroconsole.wifi.ReceiveCallback;
import com.tordeno.maestroconsole.wifi.WifiUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class MainPage extends Activity implements View.OnClickListener, ReceiveCallback, SideBar.OnTouchingLetterChangedListener {

    static public boolean DEBUG = true;

    static public void LOG(String msg) {
        if (DEBUG)
            Log.i("KaraokeConsole.MainPage", "" + msg);
    }

    // Bgv
    SurfaceHolder bgvHolder;
    String bgvPath;
    MediaPlayer bgvPlayer;
    CustomAdapter customAdapter;
    CustomAdapter customAdapter2;
    LinearLayout cutDownParent;
    boolean downloadBgv;
    GridView gvBgv;
    GridView gvReserve;
    ImageView imgSex1;
    ImageView imgSex2;
    CharacterParser mCharacterParser;
    SharedPreferences mPrefers;
    NoScrollViewPager mViewPager;
    Set<String> macSets;
    LinearLayout mediaControlParent;

    // Nav
    LinearLayout navFavorite;
    ImageView navFavoriteIcon;
    TextView navFavoriteText;
    LinearLayout navNavigation;
    ImageView navNavigationIcon;
    TextView navNavigationText;
    LinearLayout navRemote;
    ImageView navRemoteIcon;
    TextView navRemoteText;
    LinearLayout navReserved;
    ImageView navReservedIcon;
    TextView navReservedText;
    LinearLayout navSongSearch;
    ImageView navSongSearchIcon;
    TextView navSongSearchText;

    // PlaybackPage
    TextView nowPlaying;
    TextView nowSinger;
    Pitch pitch;
    PitchView pitchImage;
    RelativeLayout playbackPage;
    LinearLayout songPage;
    SurfaceView surfaceBgv;
    boolean surfaceCreated;
    ImageView tabBgv;
    LinearLayout tabBgvParent;
    RelativeLayout tabContentParent;
    ImageView tabControl;
    LinearLayout tabControlParent;
    ImageView tabPitch;
    LinearLayout tabPitchParent;
    ImageView tabReserve;
    LinearLayout tabReserveParent;
    List<View> viewList;
    private int curPageInx;
    ExecutorService normalExecutor;
    final List<Object> reservedList;
    final List<Object> recList;
    boolean onPause;
    StrokeTextView[] textViewFullLyrics;
    private String downloadPath;
    private View.OnClickListener pcListener;
    private String[] permissions;
    TextView[] navTexts;
    ImageView[] navImages;
    String deviceModel;
    Handler handler;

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
        loadData();
    }

    private void loadData() {
        normalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean b;
                b = Utils.readPage("http://updates.example/bgv/bgv.xml");
                if (b){
                    b = Utils.parseBgvXml("/data/data/com.tordeno.maestroconsole/temp");
                    if (b) {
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
                        handler.sendEmptyMessage(7);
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
        Utils.init();
        getRecList();
        initViews();
        initBt();
        if (Build.VERSION.SDK_INT >= 23) {
            verifyPermissions();
        }
        if (Build.VERSION.SDK_INT >= 21) {
            openGPSSettings();
        }
    }

    private void initViews(){

        songPage = (LinearLayout) findViewById(R.id.song_page);
        playbackPage = (RelativeLayout) findViewById(R.id.play_back_page);
        initSongPage(songPage);
        initPlaybackPage(playbackPage);

    }

    private void initSongPage(View view){
        initViewPager(view);
        initBottom(view);
    }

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

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) { LOG("surfaceDestroyed#############");surfaceCreated = false;}
        });
        bgvHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    private void initTabContent(View view){
        tabPitchParent = (LinearLayout) view.findViewById(R.id.tab_pitch_parent);
        pitchImage = (PitchView) tabPitchParent.findViewById(R.id.pitch_image);
        pitch = new Pitch(getApplicationContext(), pitchImage);
        tabControlParent = (LinearLayout) view.findViewById(R.id.tab_control_parent);
        LinearLayout r1 = (LinearLayout) tabControlParent.findViewById(R.id.music_control_row1_parent);
        LinearLayout r2 = (LinearLayout) tabControlParent.findViewById(R.id.music_control_row2_parent);
        int i = 0;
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
        customAdapter = new CustomAdapter(getApplicationContext());
        gvReserve.setAdapter(customAdapter);
        customAdapter.setData(reservedList);
        gvReserve.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Object item = customAdapter.getItem(position);
                if (item instanceof MusicItem){
                    // 发送删除点歌数据 先删除列表再唱选中
                    unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_SONG_DEL, Utils.intToHexString(position), true);
                } else if (item instanceof KaraokeInfo){
                    unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_SONG_DEL, WifiUtils.getStringPos(position));
                }
                // 发送点歌数据
                if (item instanceof MusicItem){
                    unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_SONG_SING, String.format(Locale.getDefault(), ((deviceModel.contains("807") ? "%05d": "%06d")), Integer.valueOf(((MusicItem) item).getSongNumber())), false);
                }else if (item instanceof KaraokeInfo){
                    unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_SONG_PLAY, String.format("%s", Integer.valueOf(((KaraokeInfo) item).getCode())));
                }
            }
        });
        tabBgvParent = (LinearLayout) view.findViewById(R.id.tab_bgv_parent);
        gvBgv = (GridView) tabBgvParent.findViewById(R.id.gv_bgv);
        customAdapter2 = new CustomAdapter(1, getApplicationContext());
        gvBgv.setAdapter(customAdapter2);
        customAdapter2.setCallback(new CustomAdapter.Callback() {
            @Override
            public void download(View parentView, BgvInfo bgvInfo, int per) {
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
                String path = ((BgvInfo) customAdapter2.getItem(position)).getBgvPath();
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
        try {
            int i = 0;
            for (String permission : permissions){
                if (ActivityCompat.checkSelfPermission(MainPage.this, permission) == PackageManager.PERMISSION_GRANTED)
                    i ++;
            }
            if (i != permissions.length){
                ActivityCompat.requestPermissions(MainPage.this, permissions, 8888);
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
                                            9999); // 跳转到其他的界面
                                }
                            }).setCancelable(false).show();
        }
    }

    private void getRecList(){
        recList.clear();
        File f = new File("/mnt/sdcard/karaoke/record/");
        if (f.exists())
            if (null != f.listFiles()){
                for (int i = 0; i < f.listFiles().length; i++){
                    KaraokeInfo ki = new KaraokeInfo();
                    File f_ = f.listFiles()[i];
                    ki.setName(f_.getName());
                    SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    java.util.Date date = new Date(f_.lastModified());
                    ki.setArtistSpell(sdf.format(date));
                    ki.setArtist(f_.getAbsolutePath());
                    recList.add(ki);
                }
            }
    }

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
        MyPager mPager = new MyPager(viewList);
        mViewPager.setAdapter(mPager);

        // 页面改变事件
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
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

        navSelected(0);
    }
}
