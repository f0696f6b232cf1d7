package com.tordeno.maestroconsole;

import android.app.Activity;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import com.tordeno.maestroconsole.bean.MusicItem;
import com.tordeno.maestroconsole.ble.BLEUtils;
import com.tordeno.maestroconsole.util.CustomAdapter;
import com.tordeno.maestroconsole.util.Utils;
import com.tordeno.maestroconsole.view.SideBar;
import com.tordeno.maestroconsole.wifi.ReceiveCallback;

import java.io.File;
import java.util.List;

/**
 * Activity that takes device replies through ReceiveCallback, click events and SideBar letter
 * touches, and keeps the reserved queue, the history and the favorite lists shown in its adapters
 * in step with those replies.
 */
public class MainPage extends Activity implements View.OnClickListener,
        ReceiveCallback, SideBar.OnTouchingLetterChangedListener {

    private int audioCurrentPlayTime;
    ImageView bgvButton;
    final List<Object> reservedList;
    List<String> songDbIdList;
    final List<Object> historyList;
    SongListAdapter mReservedAdapter;
    SongListAdapter mFavAdapter;
    int curSongNumber;

    MusicItem bleItem;  // store current song info

    /**
     * 0 makes mReservedAdapter show reservedList; 1 makes it show historyList.
     */
    private int reservedIndex;
    /**
     * Index of the favorite list shown in mFavAdapter; replies for other types update
     * Utils.favArray only.
     */
    int favIndex;
    boolean playState;
    int playMode;

    /**
     * While false, a play-state reply only records the song number in curSongNumber.
     */
    boolean dataUpdated;

    // tag for database
    boolean getDBReply;

    /**
     * Set by the first song start or play-state reply; bgvButton is shown from the lyric-time
     * reply only after this.
     */
    boolean initDone;

    /**
     * True while a streamed list reply is in progress; sTime holds when it began.
     */
    boolean isAnswering;
    boolean isPlaying;
    private String[] favArray;

    LinearLayout searchArea;
    EditText searchEdit;
    CustomAdapter customAdapter;
    boolean inSearchMode;

    // last sent ble cmd
    String lastCMDStr;

    // set by the first back press, cleared again after 3 seconds
    boolean first;

    long sTime;

    /**
     * Held in the 128 reply while the pending command is read, cleared and handed on.
     */
    final Object lock2;

    private Runnable resetRunnable;
    Handler handler;
    Handler bleHandler;

    /**
     * 1 selects updateSongList when search mode ends; any other value selects updateSongList2.
     */
    int connectType;

    /**
     * Set once favorite lists up to type 9 have arrived, so a later end of the queue list does not
     * restart the favorite chain.
     */
    boolean isFavSync;

    PopupWindow mPop;

    private void onMessageReceive(final String data) {
        if (data != null) {
            // Input must be whole bytes as hex pairs; an odd-length string is dropped without a
            // log.
            if (data.length() % 2 == 0) {
                int indexStart = data.indexOf("AA");
                String hexDataString = "";
                if (indexStart != -1) {
                    // "AA" counts as a frame start only at an even offset, where it lines up with
                    // a byte. In "1AA1AA8002..." the first match is at 1, so the frame starts at
                    // the next match, at 4. If the next match is also odd or absent, hexDataString
                    // stays empty and the frame is dropped by the length check.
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
                        // Frames need at least 8 hex chars (4 bytes), so the payload may be empty.
                        // For example, "AA9102" + "01F4" + "5C" gives cmdType 0x91 = 145 and
                        // dataStr "01F4".
                        int cmdType = Integer.parseInt(hexDataString.substring(2, 4), 16);
                        String dataStr = hexDataString.substring(6, hexDataString.length() - 2);
                        // Most reply types clear lastCMDStr and cancel the pending message 14 on
                        // bleHandler. Types 136, 145 and unknown types leave both untouched.
                        switch (cmdType) {

                            case 128:

                                synchronized (lock2) {
                                    if (dataStr.startsWith("30")) {
                                        try {
                                            // The pending command is read before it is cleared, so
                                            // the handler receives the command this reply answers.
                                            // lock2 is held across the read, the clear and the
                                            // handler call.
                                            String startStr = lastCMDStr;
                                            lastCMDStr = "";
                                            bleHandler.removeMessages(14);
                                            onCmdSuccess(startStr);
                                        } catch (Exception e) {
                                            LOG("onCmdSuccess*********error [" + e.getMessage() + "]");
                                        }
                                    } else {
                                        try {
                                            String startStr = lastCMDStr;
                                            lastCMDStr = "";
                                            bleHandler.removeMessages(14);
                                            String returnString = BLEUtils.hexString2String(dataStr);
                                            LOG("receive data =[" + returnString + "],data=" + dataStr);
                                            // These four text replies still count as completion of
                                            // the pending command and go to onCmdSuccess rather
                                            // than dealHexCmd.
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

                                if (dataStr.length() > 0) {
                                    lastCMDStr = "";
                                    bleHandler.removeMessages(14);
                                    String number = BLEUtils.hexString2String(dataStr);
                                    try {
                                        // Parsing and reprinting drops leading zeros, e.g. "00012"
                                        // becomes "12", so the text can match getSongNumber() +
                                        // "". On a parse failure the raw text is kept.
                                        number = Integer.parseInt(number) + "";
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    LOG("reply song start>>>>>>number=" + number);
                                    if (mReservedAdapter != null) {
                                        // Only the head of the queue is removed, and only when its
                                        // number matches. A started song elsewhere in the queue
                                        // leaves the list unchanged.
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
                                            // This break leaves the whole switch, so an unknown
                                            // number skips songStart, initDone and all UI updates.
                                            // A parse failure is only logged and keeps the
                                            // previous bleItem.
                                            break;
                                        }
                                        bleItem = item;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Utils.songStart = true;
                                    initDone = true;
                                    if (playMode == 1) {
                                        playVideo();
                                    }
                                    // reservedIndex 0 means mReservedAdapter shows the queue; 1
                                    // means it shows historyList. customAdapter always gets the
                                    // queue.
                                    if (reservedIndex == 0 && mReservedAdapter != null)
                                        mReservedAdapter.setData(reservedList, 1);
                                    customAdapter.setData(reservedList);
                                    bgvButton.setVisibility(View.VISIBLE);
                                }
                                break;
                            case 130: // song finished
                                if (dataStr.length() > 0) {
                                    lastCMDStr = "";
                                    bleHandler.removeMessages(14);
                                    String number = BLEUtils.hexString2String(dataStr);
                                    LOG("reply song finished>>>>>>number=" + number);
                                    try {
                                        MusicItem item = BLEUtils.queryItemByNumber(Integer.parseInt(number));
                                        if (item == null) {
                                            LOG("the song number=" + number + " not found.");
                                            // An unknown finished number also breaks out of the
                                            // switch, leaving isPlaying, songStart and the visible
                                            // bgvButton as they were.
                                            break;
                                        }
                                        historyList.add(item);
                                        LOG("update history list after song finished...size=" + historyList.size());
                                    } catch (Exception e) {
                                        LOG("add history error");
                                    }
                                    // The reset below (hidden button, resetPlay, zero play time,
                                    // songStart false) prepares for the next "song started" reply.
                                    isPlaying = false;
                                    if (reservedIndex == 1)
                                        mReservedAdapter.setData(historyList, 1);
                                    customAdapter.setData(reservedList);
                                    bgvButton.setVisibility(View.INVISIBLE);
                                    resetPlay();
                                    Utils.audioCurrentPlayTime = 0;
                                    Utils.songStart = false;
                                }

                                break;
                            case 131: // song inserted
                                if (dataStr.length() > 1) {
                                    lastCMDStr = "";
                                    bleHandler.removeMessages(14);

                                    MusicItem item = BLEUtils.queryItemByNumber(Integer.parseInt(BLEUtils.hexString2String(dataStr)));
                                    if (item == null) {
                                        LOG("the song number=" + Integer.parseInt(BLEUtils.hexString2String(dataStr)) + " not found.");
                                    } else {
                                        // Both branches put the inserted song at the front of the
                                        // queue.
                                        if (reservedList.size() > 0)
                                            reservedList.add(0, item);
                                        else
                                            reservedList.add(item);
                                        if (reservedIndex == 0)
                                            mReservedAdapter.setData(reservedList, 1);

                                        customAdapter.setData(reservedList);
                                        LOG("reply insert song  number=" + item.getSongNumber() + "  success");
                                        showToast(getString(R.string.add_success));
                                    }

                                }
                                break;
                            case 132: // song appended
                                if (dataStr.length() > 1) {
                                    lastCMDStr = "";
                                    bleHandler.removeMessages(14);

                                    MusicItem item = BLEUtils.queryItemByNumber(Integer.parseInt(BLEUtils.hexString2String(dataStr)));
                                    if (item == null) {
                                        LOG("the song number=" + Integer.parseInt(BLEUtils.hexString2String(dataStr)) + " not found.");
                                    } else {
                                        reservedList.add(item);
                                        if (reservedIndex == 0)
                                            mReservedAdapter.setData(reservedList, 1);

                                        customAdapter.setData(reservedList);
                                        LOG("reply append song  number=" + item.getSongNumber() + "  success");
                                        showToast(getString(R.string.add_success));
                                    }

                                }
                                break;
                            case 133: // songs switched
                                lastCMDStr = "";
                                bleHandler.removeMessages(14);
                                if (dataStr.length() == 8) {
                                    // Two 16-bit big-endian indices: "00020005" gives from 2 and
                                    // to 5. The values are never negative, so only the upper bound
                                    // can reject them.
                                    int songFrom = Integer.parseInt(dataStr.substring(0, 2), 16) * 256 + Integer.parseInt(dataStr.substring(2, 4), 16);
                                    int songTo = Integer.parseInt(dataStr.substring(4, 6), 16) * 256 + Integer.parseInt(dataStr.substring(6), 16);
                                    LOG("switch song>>>>>> from=" + songFrom + ",to=" + songTo);
                                    if (songFrom >= 0 && songTo >= 0 && songFrom < reservedList.size() && songTo < reservedList.size()) {
                                        // Both songs are read before any change. Each remove is
                                        // followed by an add at the same index, so size and other
                                        // positions stay fixed, and from == to leaves the list as
                                        // it was.
                                        Object song1 = reservedList.get(songFrom);
                                        Object song2 = reservedList.get(songTo);
                                        // update reserved list's order
                                        reservedList.remove(songFrom);
                                        reservedList.add(songFrom, song2);
                                        reservedList.remove(songTo);
                                        reservedList.add(songTo, song1);
                                        LOG("reply switch song  from= " + songFrom + " to " + songTo + " success");
                                    }
                                    // The adapters are refreshed even when the indices were out of
                                    // range and nothing moved.
                                    if (reservedIndex == 0)
                                        mReservedAdapter.setData(reservedList, 1);
                                    customAdapter.setData(reservedList);
                                }
                                break;
                            case 134: // song moved to top

                                lastCMDStr = "";
                                bleHandler.removeMessages(14);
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
                                    // Only songFrom is used; songTo is parsed just for the log.
                                    // "00030000" moves item 3 to the front.
                                    if (songFrom >= 0 && songFrom < reservedList.size()) {
                                        Object song1 = reservedList.get(songFrom);

                                        reservedList.remove(songFrom);
                                        reservedList.add(0, song1);
                                        LOG("reply move song  from= " + songFrom
                                                + " to 0  success");
                                    }
                                    if (reservedIndex == 0)
                                        mReservedAdapter.setData(reservedList, 1);
                                    customAdapter.setData(reservedList);

                                }

                                break;
                            case 135: // song deleted
                                lastCMDStr = "";
                                bleHandler.removeMessages(14);
                                if (dataStr.length() == 4) {
                                    // One 16-bit big-endian position: "0001" removes item 1.
                                    // Positions past the end change nothing.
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
                                    customAdapter.setData(reservedList);
                                }
                                break;
                            case 136:
                                // Debug text does not clear the pending command or cancel message
                                // 14.
                                LOG("DEBUG MSG[" + dataStr + "]");
                                break;
                            case 137: // reserved song list query
                                lastCMDStr = "";
                                bleHandler.removeMessages(14);
                                if (dataStr.length() > 1) {

                                    String numberStr = BLEUtils.hexString2String(dataStr);
                                    // The device sends the list one song per reply. isAnswering
                                    // and sTime are set on the first reply and measure the whole
                                    // stream until the "00000" terminator.
                                    if (!isAnswering) {
                                        isAnswering = true;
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
                                        // At the end of the queue list, favorite syncing starts
                                        // with type "00", unless it has already finished.
                                        if (!isFavSync) {
                                            unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_FAV_QUERY, "00", true);
                                        }

                                    } else {
                                        try {
                                            MusicItem item = BLEUtils.queryItemByNumber(Integer.parseInt(numberStr));
                                            if (item == null) {
                                                LOG("the song number=" + Integer.parseInt(numberStr) + " not found.");
                                            } else {
                                                // Songs are appended in arrival order; the queue is
                                                // not cleared here before a new listing.
                                                reservedList.add(item);
                                                if (reservedIndex == 0)
                                                    mReservedAdapter.setData(reservedList, 1);
                                                customAdapter.setData(reservedList);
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
                                bleHandler.removeMessages(14);
                                if (dataStr.length() >= 4) {

                                    // Once getDBReply is set, later id replies are ignored. The
                                    // first byte "01" marks the last part; the rest is decoded as
                                    // text. At least 4 chars means the flag byte plus one id byte.
                                    if (!getDBReply) {
                                        String id = BLEUtils.hexString2String(dataStr
                                                .substring(2));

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
                                bleHandler.removeMessages(14);
                                if (dataStr.length() > 1) {
                                    // The type is read as decimal, not hex, so "09" gives 9. Types
                                    // outside favArray are dropped.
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
                                            // Each list's "00000" terminator requests the next
                                            // type; "0" + (type + 1) gives "01" to "09". The end
                                            // of type 9 ends the chain, so at most ten lists are
                                            // fetched, one request at a time.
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
                                                // isFavSync is also set by the first type-9 song,
                                                // before that list's terminator arrives.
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
                                bleHandler.removeMessages(14);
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
                                            // Duplicates are matched by song number; a duplicate
                                            // adds nothing and shows no toast.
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
                                bleHandler.removeMessages(14);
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
                                            // Only the first entry with the number is removed. The
                                            // adapter is refreshed whether or not a match was
                                            // found.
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
                                bleHandler.removeMessages(14);
                                if (dataStr.length() > 1) {

                                    // Acts only on the first play-state reply, or while no song
                                    // item is known yet. Later replies only clear the pending
                                    // command.
                                    if (!playState || bleItem == null) {
                                        playState = true;

                                        if (!initDone) {
                                            initDone = true;
                                        }
                                        // The return leaves onMessageReceive, not just the switch,
                                        // and the number waits in curSongNumber. playState is
                                        // already true here, so later state replies get through
                                        // only while bleItem is null.
                                        if (!dataUpdated) {
                                            curSongNumber = Integer.parseInt(BLEUtils.hexString2String(dataStr));
                                            LOG("db is not ready.");
                                            return;
                                        }

                                        if (Utils.songStart)
                                            bgvButton.setVisibility(View.VISIBLE);
                                        // Cancels resetRunnable if it is still pending on
                                        // bleHandler.
                                        bleHandler.removeCallbacks(resetRunnable);


                                        MusicItem item = BLEUtils.queryItemByNumber(Integer.parseInt(BLEUtils.hexString2String(dataStr)));
                                        if (item == null) {
                                            LOG("the song number=" + Integer.parseInt(BLEUtils.hexString2String(dataStr)) + " not found.");
                                        } else {
                                            // In playMode 1 the first known item plays its video
                                            // only when no lyric file for that song number exists
                                            // at this path. The return skips displaySongInfo.
                                            if (bleItem == null && playMode == 1) {
                                                bleItem = item;
                                                if (!new File("/mnt/sdcard/karaoke/lyric/" + bleItem.getSongNumber() + ".lyric.txt").exists()) {
                                                    playVideo();
                                                }
                                                return;
                                            }

                                            // refresh ui
                                            bleItem = item;
                                            // The song display is refreshed through handler, not
                                            // called directly from the reply path.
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
                                if (dataStr.length() > 1) {
                                    // The whole payload is one hex number: "01F4" gives 500. It
                                    // must fit a signed int, so at most 8 hex digits up to
                                    // 7FFFFFFF.
                                    Utils.audioCurrentPlayTime = Integer.parseInt(dataStr, 16);
                                    // Only the first time report after a reset posts the
                                    // visibility update, and bgvButton is shown only once initDone
                                    // is set.
                                    if (!Utils.songStart) {
                                        Utils.songStart = true;
                                        bleHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (initDone)
                                                    bgvButton.setVisibility(View.VISIBLE);
                                                if (playMode == 0 && dataUpdated && playState) {
                                                }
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
     * mPop is nulled only after a dismiss; a popup that is not showing keeps its reference.
     */
    private void dismissPopupWindow() {
        if (mPop != null && mPop.isShowing()) {
            mPop.dismiss();
            mPop = null;
        }
    }

    /**
     * Back is handled in priority order: open popup, playMode 1, search mode, then the two-press
     * exit.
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
                // Search results are replaced by the full song list, fetched in the way that
                // matches connectType.
                if (connectType == 1) {
                    updateSongList();
                } else
                    updateSongList2();
                return true;
            } else {

                // The first press returns false without calling super, so the activity stays open.
                // A second press while first is still set falls through to super.onKeyDown.
                if (!first) {
                    first = true;
                    showToast(getString(R.string.exit_warning));
                    bleHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (first) {
                                first = false;
                            }
                        }
                    }, 3000);
                    return false;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
