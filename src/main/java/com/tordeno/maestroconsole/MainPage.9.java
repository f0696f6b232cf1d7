package com.tordeno.maestroconsole;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.tordeno.maestroconsole.bean.KaraokeInfo;
import com.tordeno.maestroconsole.bean.MusicItem;
import com.tordeno.maestroconsole.ble.BLEUtils;
import com.tordeno.maestroconsole.ble.BluetoothLeClass;
import com.tordeno.maestroconsole.util.Utils;
import com.tordeno.maestroconsole.view.NoScrollViewPager;
import com.tordeno.maestroconsole.view.Pitch;
import com.tordeno.maestroconsole.view.SideBar;
import com.tordeno.maestroconsole.view.StrokeTextView;
import com.tordeno.maestroconsole.wifi.Lyrics;
import com.tordeno.maestroconsole.wifi.ReceiveCallback;
import com.tordeno.maestroconsole.wifi.SocketController;
import com.tordeno.maestroconsole.wifi.WifiUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public class MainPage extends Activity implements ReceiveCallback, View.OnClickListener,
        SideBar.OnTouchingLetterChangedListener {

    SocketController socketController;
    private String currentIp;
    List<String> songDbIdList;
    int curSongNumber;
    private int curPageInx;

    Handler updateHandler;
    Handler handler;

    DeviceAdapter deviceAdapter;
    SongListAdapter mSongAdapter;
    NoScrollViewPager mViewPager;

    boolean connectOn;
    int connectType;
    String deviceModel;

    BluetoothLeClass mBLE;
    boolean isPlaying;
    boolean isPoweredUp;
    boolean isLoading;
    boolean isConnected;
    boolean getDBReply;

    MusicItem bleItem;
    KaraokeInfo wifiItem;
    int playMode;
    boolean playState;
    boolean lyricsDisplayOn;
    boolean noteParse;

    final List<Object> reservedList, historyList;
    TextView nowSinger, nowPlaying;
    ProgressBar mProgress;
    LinearLayout searchArea;
    EditText searchEdit;

    boolean isNew;
    boolean inSearchMode;
    private Runnable resetRunnable;
    boolean initDone;
    Handler bleHandler;
    final List<String> cmdList;
    private String[] permissions;
    MediaPlayer recPlayer;
    private MediaPlayer aviPlayer;
    MediaPlayer bgvPlayer;
    SurfaceView surfaceBgv;
    SurfaceHolder bgvHolder;
    boolean isAnswering;
    boolean dataUpdated;
    Lyrics lyrics;
    String bgvPath;
    ExecutorService normalExecutor;
    int sortIndex;
    int dbIndex;
    Pitch pitch;
    StrokeTextView[] textViewFullLyrics;
    LinearLayout cutDownParent;
    ImageView imgSex1, imgSex2;
    int nationIndex;

    private void playRecord(String path) {
        if (TextUtils.isEmpty(path)) {
            stopRecPlay();
            LOG("currentUrl is null");
        } else {
            try {
                LOG("playRecord url*********** " + path);
                // A new player is built only after stopRecPlay has nulled the old one. Otherwise
                // the same player is reset and reused.
                if (recPlayer == null) {
                    initPlayer();
                } else {
                    recPlayer.reset();
                }
                recPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                recPlayer.setDataSource(path);
                // prepare() blocks until ready, and the prepared listener in initPlayer then
                // starts playback.
                recPlayer.prepare();
            } catch (Exception e) {
                // Any failure releases and nulls the player, so the next call starts from a fresh
                // MediaPlayer.
                LOG("rec play error[" + e.getMessage() + "]");
                stopRecPlay();
            }
        }
    }

    private void initPlayer() {
        recPlayer = new MediaPlayer();
        try {
            recPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {

                }
            });
            // Playback starts from here, so callers only need to prepare.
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
                    mp.release();
                }
            });
            recPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            LOG("get error[" + e.getMessage() + "]");
            stopRecPlay();
        }
    }

    private void stopRecPlay() {
        LOG("stopRecPlay###########");
        if (recPlayer != null) {
            try {
                recPlayer.release();
                // Nulled after release so playRecord builds a new player instead of touching the
                // released one.
                recPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bgv_button:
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
                // Each tab switches the pager only when it is not already showing, so a repeat tap
                // does nothing.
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
                    if (connectType == 1 && isPoweredUp && !getDBReply) {
                    }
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
                // When connected, this asks for confirmation before dropping the link. When not
                // connected, it opens the device list and starts a BLE scan.
                if (connectOn) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.warning_disconnect_bt))
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // connectType 1 is the BLE link. Any other type goes through the
                            // shared socket client, and that path only runs if the socket is still
                            // connected.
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
                // The first tap swaps the search label for the edit box. The keyboard is shown on
                // every tap.
                if (!inSearchMode) {
                    searchArea.setVisibility(View.INVISIBLE);
                    searchEdit.setVisibility(View.VISIBLE);
                    searchEdit.requestFocus();
                    inSearchMode = true;
                }
                showInputMethod(searchEdit);
                break;
            case R.id.button_voice_search:
                // This checks for a speech service first, because starting the recognizer intent
                // with none installed would fail.
                if (SpeechRecognizer.isRecognitionAvailable(getApplicationContext())) {
                    startVoiceRecognitionActivity();
                } else {
                    Log.i("KaraokeConsole.MainPage", "SpeechRecognizer is not available.");
                    showToast("SpeechRecognizer is not available.");
                }
                break;
        }
    }

    // 开启语音识别
    private void startVoiceRecognitionActivity() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.recognizer_title));// 用来设置提示字眼
        // 设置语言模式
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);// 自由形式的语音识别
        // Recognition language is fixed to US English whatever the device locale.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en_US");
        // 开始执行我们的Intent、语音识别
        startActivityForResult(intent, 6666);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG("onActivityResult############requestCode=" + requestCode + ",resultCode=" + resultCode + "  " + (data == null));
        // 判断是否访问成功
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 6666:// 语音识别
                    if (data != null) {
                        // 取得语音的字符
                        ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        if (matches != null && matches.size() > 0) {
                            for (int i = 0; i < matches.size(); i++) {
                                LOG("matches[" + i + "]=" + matches.get(i));
                            }
                            // The first match fills the search box only when search mode is off.
                            // In search mode the matches are only logged.
                            if (!inSearchMode) {
                                searchArea.setVisibility(View.INVISIBLE);
                                searchEdit.setVisibility(View.VISIBLE);
                                searchEdit.setText(matches.get(0));
                                searchEdit.requestFocus();
                                searchEdit.setSelection(searchEdit.getText().length());
                                inSearchMode = true;
                            }
                        }
                    }
                    break;
                // Returning from the Bluetooth enable screen continues Bluetooth setup.
                case 7777:// Bluetooth enabled
                    initBt();
                    break;
                // Returning from location settings runs the GPS check again.
                case 9999:// GPS settings returned
                    openGPSSettings();
                    break;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. Any other request code, or an empty result, is
        // treated as denied and opens the app settings.
        if (requestCode == 8888 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {// apply sucess
            LOG("grant permission success");
        } else {// apply failed
            LOG("grant denied");
            showToast(getString(R.string.notifyMsg));
            Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
            startActivityForResult(intent, 11);
        }
    }

    private void disconnect() {
        LOG("bt disconnect*********");
        // State is reset only when a BLE object exists. Without one, this does nothing.
        if (mBLE != null) {
            mBLE.disconnect();
            mBLE.close();
            resetAll();
        }
    }

    private void resetAll() {
        reservedList.clear();
        // The song id list is kept while a load is in progress.
        if(!isLoading){
            songDbIdList.clear();
        }
        historyList.clear();
        bleHandler.removeCallbacksAndMessages(null);
        cmdList.clear();
        if (inSearchMode) {
            inSearchMode = false;
            searchArea.setVisibility(View.VISIBLE);
            searchEdit.setText("");
            searchEdit.setVisibility(View.INVISIBLE);
        }

        mProgress.setVisibility(View.VISIBLE);
        mSongAdapter.setData(new ArrayList<>(), connectType);
        bleHandler.removeCallbacks(resetRunnable);
        getDBReply = false;
        isPoweredUp = false;
        playState = false;
        curSongNumber = 0;
        isPlaying = false;
        nationIndex = 0;
        sortIndex = 0;
        dbIndex = 0;
        isNew = false;
        isAnswering = false;
        dataUpdated = false;
        // -1 matches neither link type, so later checks treat the console as unconnected.
        connectType = -1;
        connectOn = false;
        initDone = false;
        Utils.songStart = false;
        Utils.lastSongStart = false;
        Utils.reset();
        deviceAdapter.reset();
        deviceAdapter.resetSelected();
        // The status display is refreshed only after every flag has been cleared, so it shows the
        // disconnected state.
        updateConnectStatus();
        showToast("disconnect!");
    }

    private String getBgvPath() {
        String tmpBgvPath = "";

        // Load the background video list if it has not been loaded yet
        if (Utils.bgvGroup == null && Utils.getBgvSize() > 0) {
            Utils.bgvGroup = new File("/mnt/sdcard/karaoke/bgv/").list();
        }
        if (Utils.bgvGroup != null && Utils.bgvGroup.length > 0) {
            // Only the first file in the listing is ever used. An empty string here makes playBgv
            // hide the video surface.
            tmpBgvPath = "/mnt/sdcard/karaoke/bgv/" + Utils.bgvGroup[0];
        } else {
            LOG("Invalid bgv path");
        }
        return tmpBgvPath;
    }

    private void playBgv() {
        // The path is resolved only once. After initBgvPlayer sets it to "", later calls just hide
        // the surface and never look for a file again.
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
                if (bgvPlayer == null) {
                    initBgvPlayer();
                } else {
                    bgvPlayer.reset();
                }
                // The background video plays muted on the ring stream, so it never adds sound to
                // the karaoke audio.
                bgvPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                bgvPlayer.setVolume(0, 0);
                bgvPlayer.setDataSource(path);
                bgvPlayer.prepare();
            }
        } catch (Exception e) {
            // After a failure the player is dropped and playBgv runs again one second later. This
            // repeats for as long as it keeps failing.
            Log.i("KaraokeConsole.MainPage", "bg play error[path=" + path + "] [" + e.getMessage() + "]");
            e.printStackTrace();
            stopBgvPlay();
            playBgDelay();
        }
    }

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
                    // This listener releases the player and starts the next background video.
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
            // In play mode 1 an init failure clears the path, so the retry only hides the surface
            // instead of failing again.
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
                // If stop() throws, the broken player is swapped for a fresh one so the release
                // below always has an object to release.
                bgvPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
                bgvPlayer = null;
                bgvPlayer = new MediaPlayer();
            }
            bgvPlayer.release();
            bgvPlayer = null;
        }
    }

    /**
     * The one-second delay spaces out retries after a background-video failure.
     */
    private void playBgDelay() {
        updateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playBgv();
            }
        }, 1000);
    }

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

    private void playVideo() {
        // This runs on the executor because it may download files. Every toast is posted to
        // handler rather than shown from this thread.
        normalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LOG("playVideo@@@@@@");
                resetPlay();
                int code;
                String lyricsPath, notePath;
                // connectType 1 takes the song from the BLE item (number and nation). Any other
                // type takes it from the Wi-Fi item (code and type).
                if (connectType == 1) {
                    if (bleItem == null) {
                        LOG("bleItem is null");
                        // With no current item, this asks the device for its state again and gives
                        // up on this play.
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
                    lyricsPath = "/mnt/sdcard/karaoke/lyric/" + code + ".lyric.txt";
                    notePath = "/mnt/sdcard/karaoke/note/" + code + ".note.txt";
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
                    lyricsPath = "/mnt/sdcard/karaoke/lyric/" + code + ".lyric.txt";
                    notePath = "/mnt/sdcard/karaoke/note/" + code + ".note.txt";
                    lyrics.setLanguage(wifiItem.getType());
                }
                displaySongInfo();
                // These stay true when the file is already cached, so a cached lyric or note file
                // is parsed without downloading. Otherwise they take the result of readPage.
                boolean l = true, n = true;
                // The song code is zero-padded to five digits and all but the last three digits
                // become the server folder. For example, code 1234 gives "01234" and folder "01/",
                // and code 123456 gives "123456" and folder "123/". The local cache file uses the
                // unpadded code.
                String numberFormat = String.format(Locale.getDefault(), "%05d", code);
                String parentName = "";
                if (numberFormat.length() > 3) {
                    parentName = numberFormat.substring(0, numberFormat.length() - 3);
                }
                if (!TextUtils.isEmpty(parentName)) parentName += "/";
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

                // A file that failed to parse is deleted so the next play downloads it again
                // instead of reusing the bad copy.
                File f = new File(lyricsPath);
                if (!lyricsDisplayOn && f.exists()) {
                    f.delete();
                }
                File f1 = new File(notePath);
                if (!noteParse && f1.exists()) {
                    f1.delete();
                }
                // Playback is prepared even when lyrics or notes are missing, so the song still
                // plays without them.
                preparePlay();
            }
        });
    }


    private void playAvi(String path) {
        playAvi(path, false);
    }

    private void playAvi(String path, boolean isKtv) {
        // A null path is ignored. Any other failure tears the player down through stopAvi.
        if (path != null) {
            try {
                LOG("playAvi url=*********** " + path + ",isMkv=" + isKtv + ",is null ?" + (aviPlayer == null));
                initAviPlayer();
                FileInputStream fis = new FileInputStream(path);
                FileDescriptor fd = fis.getFD();

                // KTV files draw onto the background surface. Other files play as audio only, with
                // no display.
                if (isKtv) {
                    aviPlayer.setDisplay(bgvHolder);
                } else {
                    aviPlayer.setDisplay(null);
                }
                // The file is opened by descriptor rather than by path.
                aviPlayer.setDataSource(fd);//stream is a FileInputStream
                aviPlayer.setVolume(1, 1);
                aviPlayer.prepare();
            } catch (Exception e) {
                LOG("playAvi error[" + e.getMessage() + "]");
                e.printStackTrace();
                stopAvi();
            }
        }
    }

}
