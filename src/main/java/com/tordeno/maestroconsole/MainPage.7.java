package com.tordeno.maestroconsole;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.tordeno.maestroconsole.bean.KaraokeInfo;
import com.tordeno.maestroconsole.bean.MusicItem;
import com.tordeno.maestroconsole.ble.BLEUtils;
import com.tordeno.maestroconsole.ble.BluetoothLeClass;
import com.tordeno.maestroconsole.util.Utils;
import com.tordeno.maestroconsole.view.NoScrollViewPager;
import com.tordeno.maestroconsole.view.SideBar;
import com.tordeno.maestroconsole.wifi.ReceiveCallback;
import com.tordeno.maestroconsole.wifi.SocketController;
import com.tordeno.maestroconsole.wifi.WifiUtils;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public class MainPage extends Activity implements View.OnClickListener, ReceiveCallback,
        SideBar.OnTouchingLetterChangedListener {


    private String currentIp;

    ListView deviceListView;
    SocketController socketController;

    BluetoothLeClass mBLE;

    ExecutorService updateServices;


    ListView lvSongSearch;
    AlertDialog mDeviceAlert;

    int nationIndex;
    ListView nationLV;

    boolean isExiting;
    TextView typeSort;


    TextView nationSort;
    String[] sortArray;
    private String[] favArray;
    String[] dbSortArrayWifi;
    String[] dbSortArrayBt;

    String[] nationArray;
    String[] nationArrayIndex;

    private int width;
    private int height;
    int connectType;

    boolean isConnected;
    boolean isBtConnected;
    DeviceAdapter deviceAdapter;
    SongListAdapter mSongAdapter;

    NoScrollViewPager mViewPager;
    SortAdapter sortAdapter;
    int sortIndex;
    String deviceModel;

    /**
     * Asks for a new name for the entry at position. Empty input keeps the dialog open; otherwise
     * message 37 goes to bleHandler with the name in obj and position in arg1.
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
                        // Only the exact empty string is rejected; a name of spaces passes.
                        if (text.getText().toString().equals(""))
                        {
                            keepDialogOpen(renameDialog);
                            showToast("filename is null..");
                        } else{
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
     * downloadMsg and progressBar are kept as fields so progress can be written into this dialog
     * while it is showing.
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
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        downloadDialog = builder.create();
        downloadDialog.show();
    }



    /**
     * Adds item to the favourite list picked in the dialog. Each list holds at most 50 songs, and
     * a song number already in the list is refused.
     */
    private void showFavSelectDialog(final MusicItem item) {
        new AlertDialog.Builder(this).setSingleChoiceItems(getResources().getStringArray(R.array.fav_list), 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                boolean isExists = false;
                // Lists at 50 or more entries are reported as full before any duplicate check.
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
                        // The payload is "0" plus the list index in hex, then the zero-padded song
                        // number as hex text. Song 1234 becomes "01234" on models containing "807"
                        // and "001234" on others. This reads deviceModel, which is set when a BLE
                        // device is picked from the device list.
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

    /**
     * Wifi variant: list names come from the "favList" preference split on ';'. The default
     * "fav1;" gives one entry, "fav1".
     */
    private void showFavSelectDialog2(final int code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] favList = mPrefers.getString("favList", "fav1;").split(";");
        builder.setSingleChoiceItems(favList, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
                // Picking list 1 for code 12345 sends "-1-12345".
                unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_FAV_ADD, "-" + which + "-" + code);
            }
        }).show();
    }

    /**
     * Opens the nation list (isNation) or the sort list as a drop-down under its label.
     */
    private void showNationList(boolean isNation) {
        View popView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_nation_list, mViewPager, false);
        nationLV = (ListView) popView.findViewById(R.id.nation_lv);
        int height = (int) getResources().getDimension(R.dimen.sort_height);
        BaseAdapter adapter;
        if (isNation) {
            adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.item_spinner, android.R.id.text1, nationArray);
            // Up to 11 nations size the popup to fit, so 5 items take five item heights. Longer
            // lists use the fixed nation_height and scroll. The sort list keeps sort_height.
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
                        // Tapping the nation already chosen does nothing and leaves the popup
                        // open. The sort list below always closes it.
                        if (nationIndex != position) {
                            nationIndex = position;
                            // connectType 1 refreshes through the BLE query path; any other value
                            // uses the wifi lists.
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
            // Drops any open popup first, so at most one is on screen.
            dismissPopupWindow();
            mPop = new PopupWindow(popView, (int) (getResources().getDimension(R.dimen.nation_width) + 0.5f), height);
            mPop.setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
            mPop.setOutsideTouchable(true);
            mPop.showAsDropDown(isNation ? nationSort : typeSort, isNation ? 0 : -20, 15);
        }
    }

    /**
     * Shows the device picker unless the activity is exiting or the picker is already up.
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
                        // Type 2 is a wifi device; anything else is treated as a BLE address.
                        if (device_.deviceType == 2) {
                            // wifi device: (re)connect the socket client to the selected ip
                            String ip = device_.ip;
                            if (socketController != null && SocketController.client != null) {
                                // A socket already connected to the same ip is left alone. Any
                                // other case disconnects first, so only one connection is open.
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
                            BluetoothDevice device = deviceAdapter.getDevice(device_.deviceInfo);
                            // A new GATT connection starts only while BLE is not already
                            // connected. On success the row is marked and its address and model
                            // are recorded.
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
                // The picker can be dismissed with a tap outside only once a connection is on.
                builder.setCancelable(connectOn);
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back always closes the picker and stops the BLE scan. Without a
                        // connection the device list is also cleared.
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
                lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                // The picker sits below the top bar: y = 2 * default_margin + sort_height_new + 5
                // pixels.
                int y = (int) (getResources().getDimension(R.dimen.sort_height_new) + 0.5f);
                int margin = (int) (getResources().getDimension(R.dimen.default_margin) + 0.5f);
                lp.y = margin * 2 + y + 5;
                mDeviceAlert.onWindowAttributesChanged(lp);
                mDeviceAlert.show();
                // AlertDialog builds its own content on show(), so the custom view is set after
                // show() to replace it.
                window.setContentView(view);
                // 70% of screen width and 20% of height, using the sizes from getWindowPixels. On
                // 1080x1920 that is 756x384.
                window.setLayout(width * 7 / 10, height * 2 / 10);
                // An empty list starts discovery on both transports: a BLE scan when BT is not
                // connected, plus a wifi server attempt.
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

    AlertDialog renameDialog;
    ProgressBar progressBar;

    AlertDialog downloadDialog;
    TextView downloadMsg;
    
    
    Handler handler;
    Handler bleHandler;
    
    SharedPreferences mPrefers;

    /**
     * BLE refresh. The index checks keep a stale nationIndex or sortIndex from reading past arrays
     * that may be shorter than the popup lists.
     */
    private void updateSongList() {
        LOG("updateSongList*******sortIndex=" + sortIndex);
        if (sortIndex < sortArray.length)
            typeSort.setText(sortArray[sortIndex]);
        if (nationIndex < nationArray.length)
            nationSort.setText(nationArray[nationIndex]);
        // In search mode only the labels change; the search results stay on screen.
        if (!inSearchMode)
            if (nationIndex < nationArrayIndex.length && sortIndex < dbSortArrayBt.length) {
                mSongAdapter.setData(BLEUtils.queryByNation(nationArrayIndex[nationIndex], dbSortArrayBt[sortIndex]), connectType);
        }
    }

    /**
     * Wifi refresh. Returns until the nation arrays are loaded.
     */
    private void updateSongList2() {
        if (nationArrayIndex == null || nationArray == null)
            return;
        if (sortIndex < sortArray.length)
            typeSort.setText(sortArray[sortIndex]);
        if (nationIndex < nationArray.length)
            nationSort.setText(nationArray[nationIndex]);
        if (nationIndex < nationArray.length && sortIndex < sortArray.length && nationIndex < nationArrayIndex.length
                && !inSearchMode) {
            final String input_ = searchEdit.getText().toString();
            if (inSearchMode) {
                updateServices.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on updateServices. The spinner is posted to the UI thread, and the
                        // result goes back as message 4 on handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                prepareUpdate();
                            }
                        });
                        Message msg = handler.obtainMessage(4);
                        msg.obj = WifiUtils.sortByNation(nationArrayIndex[nationIndex], dbSortArrayWifi[sortIndex], input_, inSearchMode);
                        handler.sendMessage(msg);
                    }
                });
            } else {
                updateServices.execute(new Runnable() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                prepareUpdate();
                            }
                        });
                        // Sorts the shared list for this nation in place, so every holder of
                        // typeSongList sees the new order.
                        Collections.sort(WifiUtils.typeSongList[nationIndex], new Comparator<KaraokeInfo>() {
                            @Override
                            public int compare(KaraokeInfo o1, KaraokeInfo o2) {
                                int result = -1;
                                switch (sortIndex) {
                                    case 0://name
                                        if (!TextUtils.isEmpty(o1.getName()) &&
                                                !TextUtils.isEmpty(o2.getName())) {
                                            result = o1.getName().compareTo(o2.getName());
                                        }
                                        break;
                                    case 1://artist
                                        if (!TextUtils.isEmpty(o1.getArtist()) &&
                                                !TextUtils.isEmpty(o2.getArtist())) {
                                            result = o1.getArtist().compareTo(o2.getArtist());
                                        }
                                        break;
                                    // Song codes are compared by subtraction, so smaller codes
                                    // come first.
                                    case 2://number
                                        result = o1.getCode() - o2.getCode();
                                        break;
                                    // Any other sortIndex compares equal, and Collections.sort is
                                    // stable, so the current order is kept.
                                    default:
                                        result = 0;
                                }
                                return result;
                            }
                        });
                        Message msg = handler.obtainMessage(4);
                        msg.obj = WifiUtils.typeSongList[nationIndex];
                        handler.sendMessage(msg);
                    }
                });
            }
        }
    }

    /**
     * Shows the spinner and hides the song list until message 4 delivers new data. Must run on the
     * UI thread.
     */
    private void prepareUpdate() {
        mProgress.setVisibility(View.VISIBLE);
        lvSongSearch.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing if the input service is unavailable. The window token is taken from v.
     */
    private void hideInputMethod(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Toggles the keyboard, then asks for it on v, so it appears for the rename field as soon as
     * the dialog shows.
     */
    private void showInputMethod(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            imm.showSoftInput(v, 0);
        }
    }

    /**
     * Fills width and height, which size the device picker.
     */
    private void getWindowPixels() {
        width = getResources().getDisplayMetrics().widthPixels;
        height = getResources().getDisplayMetrics().heightPixels;
        Rect outRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
    }

    PopupWindow mPop;

    ProgressBar mProgress;

    /**
     * True once a connection is up. It decides whether the device picker is cancelable and whether
     * back clears the list.
     */
    boolean connectOn;

    /**
     * While true, sort and nation changes update labels only.
     */
    boolean inSearchMode;
    EditText searchEdit;
}
