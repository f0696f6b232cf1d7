package com.tordeno.maestroconsole;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.tordeno.maestroconsole.bean.KaraokeInfo;
import com.tordeno.maestroconsole.bean.MusicItem;
import com.tordeno.maestroconsole.ble.BLEUtils;
import com.tordeno.maestroconsole.ble.BluetoothLeClass;
import com.tordeno.maestroconsole.tcp.UdpClient;
import com.tordeno.maestroconsole.util.Utils;
import com.tordeno.maestroconsole.view.SideBar;
import com.tordeno.maestroconsole.view.WheelView;
import com.tordeno.maestroconsole.wifi.ReceiveCallback;
import com.tordeno.maestroconsole.wifi.SocketController;
import com.tordeno.maestroconsole.wifi.WifiUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ExecutorService;

/**
 * Main screen hosting the keypad, remote, song search, reserved and favorite pages. Commands go
 * over Bluetooth LE when connectType is 1 and over the Wi-Fi path otherwise.
 */
public class MainPage extends Activity implements View.OnClickListener, ReceiveCallback, SideBar.OnTouchingLetterChangedListener {
    private int width;

    int favIndex;

    int nationIndex;
    private int reservedIndex;

    int sortIndex;

    SortAdapter sortAdapter;

    SongListAdapter mSongAdapter;

    SharedPreferences mPrefers;

    ExecutorService normalExecutor;
    ExecutorService updateServices;

    BluetoothLeClass mBLE;
    UdpClient udpClient;
    SocketController socketController;

    ImageView coPause, coStop, coMelody, coNext, coJump, coPitch,
            coRecord, coScore, coBgv;
    String[] sortArray, nationArray, nationArrayIndex;
    private String[] favArray;
    String[] dbSortArrayWifi, dbSortArrayBt;

    ListView lvSongSearch, lvReserved, lvFavorite;
    LinearLayout searchArea, mLoadLayout;
    Button searchBtn, voiceSearchBtn;
    TextView searchBtnText, typeSort, nationSort;
    EditText searchEdit;

    ProgressBar mProgress;

    AlertDialog mDeviceAlert;

    TextView titlePlay, titlePlayed, titleRec;
    ImageView reservedIndicator;
    SongListAdapter mReservedAdapter;
    SongListAdapter mFavAdapter;
    TextView favNotice;

    ImageView bgvButton;
    TextView keycode0, keycode1, keycode2, keycode3, keycode4,
            keycode5, keycode6, keycode7, keycode8,
            keycode9, keycodeBack, keycodeUsb, keycodeRec, keycodeRes;
    ImageView keycodePlay, keycodeUp, keycodeLeft,
            keycodeRight, keycodeDown;

    boolean isBtConnected;

    boolean isExiting;
    boolean isLoading;
    final List<Object> reservedList;

    ImageView eqMusicPlus, eqMusicMinus;
    ImageView eqMicPlus, eqMicMinus;
    ImageView eqEchoPlus, eqEchoMinus;
    ImageView eqTempoPlus, eqTempoMinus;
    ImageView eqKeyPlus, eqKeyMinus;

    View.OnClickListener keycodeListener;
    View.OnClickListener controlListener;

    TextView versionName;
    ImageView connectStatusIcon;
    TextView connectStatus;
    private View.OnClickListener mIndicatorListener;

    SideBar sideBar;
    TextView textDialog;
    WheelView wheelView;

    int count;

    Timer mTimer;

    Handler updateHandler, lyricsHandler;
    ExecutorService downloadService;
    Handler handler;
    Handler bleHandler;
    int connectType;

    private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover;
    private BluetoothLeClass.OnDisconnectListener mOnDisConnected;
    private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable;

    /**
     * Adapter position of the last visible row in the search list, footer included; -1 when
     * nothing is visible.
     */
    int mLastItem;

    private void initKeycodePage(View view) {
        bgvButton = (ImageView) view.findViewById(R.id.bgv_button);

        versionName = (TextView) view.findViewById(R.id.version_name);
        try {
            // A lookup failure is only logged, so the label keeps its layout text.
            versionName.setText(String.format(Locale.getDefault(), "%s", getPackageManager().getPackageInfo(getPackageName(), 16384).versionName));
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

        // All keypad views share keycodeListener, so it must be assigned before this method runs
        // or the keys stay inert.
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

        // controlListener must already be set; every remote and EQ button routes through it.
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

    private void initSongSearch(View view) {
        // Builds mLoadLayout before the scroll listener below can add it as a footer.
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
        sideBar.setOnTouchingLetterChangedListener(this);
        mProgress = (ProgressBar) view.findViewById(R.id.mProgress);
        textDialog = (TextView) view.findViewById(R.id.text_dialog);
        sideBar.setTextView(textDialog);

        dbSortArrayBt = getResources().getStringArray(
                R.array.db_sort_types_bt);
        dbSortArrayWifi = getResources().getStringArray(
                R.array.db_sort_types_wifi);

        sortArray = getResources().getStringArray(R.array.sort_types);
        nationArray = getResources().getStringArray(R.array.countries);
        // Parallel to nationArray, so both arrays need the same length and order.
        nationArrayIndex = getResources().getStringArray(
                R.array.countries_number);

        // sortIndex and nationIndex must already be valid indices into these arrays, or this
        // throws ArrayIndexOutOfBoundsException.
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
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The keyboard is hidden before querying so the results are not covered.
                    hideInputMethod(searchEdit);
                    String sort = "title";
                    // Falls back to "title" when sortIndex is past the end of sortArray.
                    if (sortIndex < sortArray.length)
                        sort = sortArray[sortIndex];

                    // connectType 1 queries the Bluetooth song data; any other value queries the
                    // Wi-Fi data.
                    if (connectType == 1)
                        mSongAdapter.setData(
                                BLEUtils.queryByInput(searchEdit.getText()
                                        .toString(), sort), connectType);
                    else
                        mSongAdapter.setData(WifiUtils
                                .queryByInput(searchEdit.getText()
                                        .toString(), sort), connectType);

                    showToast("press 'return' to return.");
                    result = true;
                }

                // Only the search action is consumed; other IME actions get default handling.
                return result;
            }
        });

        lvSongSearch.setAdapter(mSongAdapter);
        lvSongSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long l) {
                mSongAdapter.openExpand(position);
                // When the row just tapped is the last one and is now expanded, fling() is called
                // so the expanded part can be scrolled into view.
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
                // Example: first visible row 40 with 8 rows on screen gives 47. totalItemCount
                // counts the footer, so after it is added the match is on the footer row.
                mLastItem = firstVisibleItem + visibleItemCount - 1;
                // load the next page once the last loaded row becomes visible
                if (mLastItem != -1 && mSongAdapter.getCount() > 0
                        && mLastItem == totalItemCount - 1
                        && mLastItem < mSongAdapter.list.size() - 1) {
                    // isLoading keeps repeated scroll callbacks from queueing more than one
                    // delayed message 0 until the flag is cleared.
                    if (!isLoading) {
                        isLoading = true;
                        LOG("onScroll start loading..........");
                        handler.sendEmptyMessageDelayed(0, 1500);
                    }
                    // onScroll fires many times, so the footer is added only when none is
                    // attached.
                    if (lvSongSearch.getFooterViewsCount() == 0)
                        lvSongSearch.addFooterView(mLoadLayout);
                } else if (mSongAdapter.getCount() == 0) {
                    // With an empty list, message 13 is queued after 1 s instead of loading.
                    handler.sendEmptyMessageDelayed(13, 1000);
                }
            }
        });
    }

    private void initReserved(View view) {
        lvReserved = (ListView) view.findViewById(R.id.lv_reserved);
        reservedIndicator = (ImageView) view.findViewById(R.id.reserved_indicator);
        ViewGroup.LayoutParams param = reservedIndicator.getLayoutParams();
        // The indicator spans one of the three tabs, rounded up: width 1080 gives 360, 1081 gives
        // 361.
        param.width = (int) Math.ceil(width / 3.0);
        reservedIndicator.setLayoutParams(param);

        titlePlay = (TextView) view.findViewById(R.id.reserved_title_play);
        titlePlayed = (TextView) view.findViewById(R.id.reserved_title_played);
        titleRec = (TextView) view.findViewById(R.id.reserved_title_rec_list);

        // mIndicatorListener must be assigned before this method runs.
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
                // Index 2 is the recordings tab. There the artist field holds a file path, which
                // must be non-null. Rows must be KaraokeInfo instances or the cast throws.
                if (reservedIndex == 2) {
                    String path = ((KaraokeInfo) mReservedAdapter
                            .getItem(position)).getArtist();
                    LOG("onItemClick@@@@@@@@@@" + path);
                    // .mp3 plays inside the app, .mp4 is handed to a video viewer, and any other
                    // extension is ignored.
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

    private void initFavorite(View view) {
        lvFavorite = (ListView) view.findViewById(R.id.lv_favorite);
        favNotice = (TextView) view.findViewById(R.id.favorite_notice);

        mFavAdapter = new SongListAdapter(2);
        lvFavorite.setAdapter(mFavAdapter);
        // Starts with type 1 because getFavorites builds these lists from the Bluetooth song data.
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
        wheelView.setItems(Arrays.asList(favArray));
        wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // wheel positions are offset by two from the favorite list index
                if ((selectedIndex - 2) <= 9 && (selectedIndex - 2) >= 0) {
                    favIndex = selectedIndex - 2;
                    mFavAdapter.setData(Utils.favArray[favIndex], connectType);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG("onResume>>>>>>>>>>>>>isBtConnected=" + isBtConnected
                + ",state>>>>"
                + (mBLE == null ? "disconnect" : mBLE.getBLEState()));
        // Runs on every resume, not only the first, so repeated calls must cope with an existing
        // connection.
        initTcp();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LOG("onStop###########");
    }

    @Override
    protected void onDestroy() {
        // Set first so callbacks that arrive during teardown can see the activity is going away.
        isExiting = true;
        // Dismissing the dialog before the activity is destroyed avoids a leaked-window error.
        if (mDeviceAlert != null) {
            mDeviceAlert.dismiss();
            mDeviceAlert = null;
        }

        // Scanning stops and the link drops before close() releases the Bluetooth resources; mBLE
        // is null when Bluetooth was never enabled here.
        if (mBLE != null) {
            mBLE.stopScan();
            mBLE.disconnect();
            mBLE.close();
        }

        dismissPopupWindow();
        // mTimer must be non-null here; there is no null check.
        mTimer.cancel();
        Utils.reset();

        if (SocketController.client != null)
            SocketController.client.disconnect();
        if (udpClient != null)
            udpClient.disconnect();

        // Clears every pending message, including the delayed 0 and 13 from the search scroll, so
        // none run after destroy. Anything the disconnects above posted is dropped too. All four
        // handlers must be non-null.
        bleHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        updateHandler.removeCallbacksAndMessages(null);
        lyricsHandler.removeCallbacksAndMessages(null);

        if (socketController != null)
            socketController.destroy();
        stopRecPlay();
        stopAvi();

        // shutdown() accepts no new tasks but lets queued and running ones finish; it does not
        // interrupt them.
        if (normalExecutor != null)
            normalExecutor.shutdown();
        if (updateServices != null)
            updateServices.shutdown();
        if (downloadService != null)
            downloadService.shutdown();

        super.onDestroy();
    }

    private void initBt() {
        // Bluetooth LE needs API 18 and the hardware feature; without either the activity
        // finishes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                showToast(getString(R.string.error_bluetooth_not_supported));

                finish();
            } else {
                // If Bluetooth is off, mBLE stays null and the user is asked to enable it. The
                // answer arrives in onActivityResult with request code 7777.
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent,
                            7777);
                } else {
                    mBLE = new BluetoothLeClass(this, bleHandler);
                    // If initialize() fails, mBLE is still set but has no listeners.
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

    private void getFavorites() {
        String[] favArray = getResources().getStringArray(R.array.fav_list);
        // Only the first four favorite lists are restored, so fav_list needs at least four
        // entries.
        for (int i = 0; i < 4; i++) {
            // A missing key yields an empty set, leaving that list unchanged.
            Set<String> songSet = mPrefers.getStringSet(favArray[i],
                    new HashSet<String>());
            for (String music : songSet) {
                // Stored entries must be decimal song numbers; a non-numeric one throws
                // NumberFormatException and stops the load. Numbers with no matching song are
                // skipped.
                MusicItem item = BLEUtils
                        .queryItemByNumber(Integer.parseInt(music));
                if (item != null)
                    Utils.favArray[i].add(item);
            }
            LOG("FAV" + i + " size=" + Utils.favArray[i].size());
        }
    }

}
