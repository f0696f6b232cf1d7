package com.tordeno.maestroconsole;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import com.tordeno.maestroconsole.bean.KaraokeInfo;
import com.tordeno.maestroconsole.bean.MusicItem;
import com.tordeno.maestroconsole.ble.BLEUtils;
import com.tordeno.maestroconsole.util.Utils;
import com.tordeno.maestroconsole.view.SideBar;
import com.tordeno.maestroconsole.wifi.ReceiveCallback;
import com.tordeno.maestroconsole.wifi.WifiUtils;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MainPage extends Activity implements View.OnClickListener, ReceiveCallback, SideBar.OnTouchingLetterChangedListener {

    SharedPreferences mPrefers;

    private String[] favArray;

    boolean isPoweredUp;

    String lastCMDStr, deviceModel;

    Set<String> macSets;


    private void saveFavorites(int index) {
        // This local array shadows the field. It maps a favorites index to its prefs key, and
        // index must be valid for both it and Utils.favArray.
        String[] favArray = getResources().getStringArray(R.array.fav_list);
        SharedPreferences.Editor editor = mPrefers.edit();
        // Song numbers are stored as strings, and the set drops duplicates.
        Set<String> set = new HashSet<>();
        for (int i = 0; i < Utils.favArray[index].size(); i++) {
            set.add(Utils.favArray[index].get(i).getSongNumber() + "");
        }
        editor.remove(favArray[index]).apply();
        editor.putStringSet(favArray[index], set).apply();
        LOG("saveFavorites completed>>>>>" + set.size());
    }


    private void saveAddress(String address, String name) {
        if (name == null || address == null)
            return;
        for (String s : macSets) {
            // Every entry must have the form "address||name". Without "||", indexOf returns -1 and
            // substring throws.
            String address_ = s.substring(0, s.indexOf("||"));
            if (address.equals(address_)) {
                macSets.remove(s);
                // The break must stay. Going on with the for-each after remove() would throw
                // ConcurrentModificationException.
                break;
            }
        }
        // Any older entry for this address is removed first, so each address keeps only one name.
        // Prefs are written only when the set actually changed.
        if (macSets.add(address.trim() + "||" + name)) {
            SharedPreferences.Editor editor = mPrefers.edit();
            editor.remove("mac-address").apply();
            editor.putStringSet("mac-address", macSets).apply();
        }
    }


    /**
     * Returns the saved name for this address, or null if none is stored.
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


    private void keepDialogOpen(AlertDialog dialog) {
        try {
            // Clears Dialog's private mShowing flag by reflection, so the framework treats the
            // dialog as already hidden and the automatic dismiss after a button click does
            // nothing. Call closeDialog afterwards, or a later dismiss() will not close it either.
            // If the field is not found, the trace is printed and the dialog closes as usual.
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeDialog(AlertDialog dialog) {
        try {
            // Restores mShowing to true so the next dismiss() really closes a dialog that
            // keepDialogOpen held open.
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void add2Reserved2(KaraokeInfo item, boolean insert) {
        if (insert) {
            if (item != null) {
                unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_SONG_INSERT, String.format("%s", item.getCode()));
            }
        } else {
            if (item != null) {
                unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_SONG_APPEND, String.format("%s", item.getCode()));
            }
        }
    }


    private void add2Reserved(MusicItem item, boolean insert) {
        if (insert) {
            if (item != null) {
                // Song numbers are zero-padded to 5 digits on "807" models and to 6 elsewhere, so
                // 123 becomes "00123" or "000123". deviceModel must be non-null here.
                unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_SONG_INSERT, String.format(Locale.getDefault(), deviceModel.contains("807") ? "%05d" : "%06d", item.getSongNumber()), false);
            }
        } else {
            if (item != null) {
                unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_SONG_APPEND, String.format(Locale.getDefault(), deviceModel.contains("807") ? "%05d" : "%06d", item.getSongNumber()), false);
            }
        }
    }

    private void onCmdSuccess(String cmd) {
        LOG("success cmd>>>>>" + cmd);
        if (cmd.length() < 8)
            return;
        // Reply layout is hex text: chars 2-3 hold the type byte and data starts at char 6. For
        // "AA0C0101" the type is 0x0C and the data is "01". The length check guarantees at least
        // one data byte.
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
                if (data.length() == 10) {
                }
                break;
            case 0x06: //append song
                LOG("CMD_TYPE_SONG_APPEND>>>>>" + data);
                if (data.length() == 10) {
                }
                break;
            case 0x08: //move song
                LOG("CMD_TYPE_SONG_MOVE>>>>>" + data);
                if (data.length() == 8) {
                }
                break;
            case 0x09: //delete song
                LOG("CMD_TYPE_SONG_DEL>>>>>" + data);
                if (data.length() == 4) {
                }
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
                    // This exact power-up reply also clears the last command string.
                    if (cmd.equals("AA0C0101")) {
                        lastCMDStr = "";
                    }
                    if (!isPoweredUp) {
                        isPoweredUp = true;
                    }
                }
                break;
            case 0x0f: //favorites song query
                LOG("UART_CMD_TYPE_FAV_QUERY>>>>>>");
                break;
            case 0x10: //add song to favorites
                LOG("UART_CMD_TYPE_FAV_ADD>>>>>>" + data);
                if (data.length() == 12) {
                }
                break;
            case 0x11: //remove song from favorites
                LOG("UART_CMD_TYPE_FAV_DEL>>>>>>" + data);
                break;
            default:
                break;
        }
    }

    private void dealHexCmd(String hexCmd) {
        if (hexCmd == null || hexCmd.length() == 0)
            return;
        String cmd = hexCmd;
        // Failure replies may be as short as 6 chars, so data can be empty here. The query case
        // relies on that.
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
                // Throws NumberFormatException if the decoded data is not a decimal integer.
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
}
