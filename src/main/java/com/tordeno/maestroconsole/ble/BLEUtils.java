package com.tordeno.maestroconsole.ble;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tordeno.maestroconsole.bean.MusicItem;
import com.tordeno.maestroconsole.wifi.WifiUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Frame types, hex helpers, GATT UUIDs and the song pack queries of the BLE link.
 *
 * songpack.db, merged from the packs by MainPage.loadSongList, holds two tables:
 *   musicDB(number INTEGER, title TEXT, singer TEXT, composer TEXT, writer TEXT,
 *           nation INTEGER, checked INTEGER, update_sign_number INTEGER)
 *   nation(code INTEGER, name TEXT)
 * title and singer may also be stored as UTF-8 blobs (Arabic rows with checked=0).
 */
public class BLEUtils {
    public static final String TAG = "Karaoke.BLEUtils";

    public static void LOG(String msg){
        Log.i(TAG,""+msg);
    }

    @SuppressLint("SdCardPath")
    public static final String DATABASE_PATH="/data/data/com.tordeno.maestroconsole/songpack.db";

    // Model and vendor the Wi-Fi player announces in its discovery reply.
    public static String DEVICE_MODEL="";
    public static String DEVICE_VENDOR="";

    // The player's service holds both characteristics: notifications come on READ_CHARAS_UUID,
    // frames are written to WRITE_CHARAS_UUID.
    public static final String READ_SERVICE_UUID="0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String READ_CHARAS_UUID="0000ffe1-0000-1000-8000-00805f9b34fb";
    public static final String WRITE_CHARAS_UUID="0000ffe2-0000-1000-8000-00805f9b34fb";
    // client characteristic configuration
    public static final String READ_DESCR_UUID="00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Frame types sent to the player; its replies (0x80 and up) are read in
     * MainPage.onMessageReceive.
     */
    public static enum CMDTYPE{
        CMD_TYPE_ROCKEY(0x00),
        CMD_TYPE_SONG_SING(0x02),
        CMD_TYPE_SONG_QUERY(0x04),
        CMD_TYPE_SONG_INSERT(0x05),
        CMD_TYPE_SONG_APPEND(0x06),
        CMD_TYPE_SONG_MOVE(0x08),
        CMD_TYPE_SONG_DEL(0x09),
        CMD_TYPE_QUERY_SYSTEM_STATUS(0x0C),
        CMD_TYPE_QUERY_SONGDB_ID(0x0D),
        CMD_TYPE_FAV_QUERY(0x0F),
        CMD_TYPE_FAV_ADD(0x10),
        CMD_TYPE_FAV_DEL(0x11),
        CMD_TYPE_PLAY_STATE(0x12),
        ;
        private int value;
        CMDTYPE(int val){
            this.value=val;
        }
        public int getValue(){
            return value;
        }
    }

    /**
     * Upper-case hex, two characters per byte.
     */
    public static String bytes2HexString(byte[] b) {
        return WifiUtils.bytes2HexString(b);
    }

    /**
     * One byte as two hex characters: 13 gives "0D".
     */
    public static String intToHexString(int value) {
        return intToHexString(value, 1);
    }

    /**
     * The low bytes of value as 2*bytes hex characters, most significant first: (258, 2) gives
     * "0102".
     */
    public static String intToHexString(int value, int bytes) {
        StringBuilder result = new StringBuilder();
        for (int i = bytes - 1; i >= 0; i--) {
            result.append(String.format(Locale.US, "%02X", (value >> (i * 8)) & 0xFF));
        }
        return result.toString();
    }

    /**
     * Hex pairs to text: "3030303132" gives "00012".
     */
    public static String hexString2String(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Text to hex pairs: "00012" gives "3030303132".
     */
    public static String string2HexString(String s) {
        return bytes2HexString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static SQLiteDatabase openDB(){
        return SQLiteDatabase.openDatabase(DATABASE_PATH, null, SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * A text column that may hold a UTF-8 blob (read as a blob, a TEXT value would keep its
     * terminating NUL).
     */
    private static String getText(Cursor c,String column) throws Exception{
        int index=c.getColumnIndex(column);
        if(c.getType(index)==Cursor.FIELD_TYPE_BLOB){
            byte[] mBuffer=c.getBlob(index);
            return new String(mBuffer,0,mBuffer.length,"utf-8");
        }
        return c.getString(index);
    }

    private static MusicItem readItem(Cursor c) throws Exception{
        MusicItem item=new MusicItem();
        item.setSongNumber(c.getInt(c.getColumnIndex("number")));
        item.setSongName(getText(c,"title"));
        item.setSinger(getText(c,"singer"));
        item.setNation(c.getInt(c.getColumnIndex("nation")));
        return item;
    }

    /**
     * Only the first matching row is used. Returns null when no row has this number or the
     * query fails.
     */
    public static MusicItem queryItemByNumber(int number){
        MusicItem item=null;
        SQLiteDatabase mSQLiteDatabase=null;
        try {
            mSQLiteDatabase=openDB();
            Cursor c=mSQLiteDatabase.rawQuery("select * from musicDB where number=?",new String[]{""+number});
            if(c.moveToNext()){
                item=readItem(c);
            }
            c.close();
        } catch (Exception e) {
            LOG("queryItemByNumber["+e.getMessage()+"]");
        }
        if(mSQLiteDatabase!=null){
            mSQLiteDatabase.close();
        }
        return item;
    }

    /**
     * Songs of one nation code, sorted by order, a musicDB column (db_sort_types_bt).
     */
    public static List<MusicItem> queryByNation(String nation,String order){
        List<MusicItem> list=new ArrayList<MusicItem>();
        SQLiteDatabase mSQLiteDatabase=null;
        try {
            mSQLiteDatabase=openDB();
            // The order text is concatenated into the SQL, so it must name a musicDB column.
            if(!isColumn(mSQLiteDatabase,order)){
                throw new IllegalArgumentException("invalid order: "+order);
            }
            String sql="select * from musicDB where nation=? order by "+order;
            Cursor c=mSQLiteDatabase.rawQuery(sql,new String[]{nation});
            while(c.moveToNext()){
                list.add(readItem(c));
            }
            c.close();
        } catch (Exception e) {
            LOG("queryByNation["+e.getMessage()+"]");
        }
        if(mSQLiteDatabase!=null){
            mSQLiteDatabase.close();
        }
        LOG("queryByNation############size="+list.size()+",nation="+nation+",order="+order);
        return list;
    }

    private static boolean isColumn(SQLiteDatabase db,String name){
        if(name==null){
            return false;
        }
        Cursor c=db.rawQuery("select * from musicDB limit 0",null);
        try {
            for(String col:c.getColumnNames()){
                if(col.equalsIgnoreCase(name.trim())){
                    return true;
                }
            }
        } finally {
            c.close();
        }
        return false;
    }

    /**
     * Songs whose title starts with input, or whose singer does when order is "singer" (any
     * case). An empty input returns an empty list.
     */
    public static List<MusicItem> queryByInput(String input,String order){
        List<MusicItem> list=new ArrayList<MusicItem>();
        SQLiteDatabase mSQLiteDatabase=null;
        if(!input.equals("")){
            try {
                mSQLiteDatabase=openDB();
                String sql;
                if(order.equalsIgnoreCase("singer")){
                    sql="select * from musicDB where singer like ? order by singer";
                }else{
                    sql="select * from musicDB where title like ? order by title";
                }
                Cursor c=mSQLiteDatabase.rawQuery(sql,new String[]{input+"%"});
                while(c.moveToNext()){
                    list.add(readItem(c));
                }
                c.close();
            } catch (Exception e) {
                LOG("queryByInput["+e.getMessage()+"]");
            }
            if(mSQLiteDatabase!=null){
                mSQLiteDatabase.close();
            }
            LOG("queryByInput>>>>>>>>>>>size="+list.size());
        }
        return list;
    }

    /**
     * Nation names in table order; queryNationCodeList gives their codes at the same index.
     */
    public static List<String> queryNationList(){
        List<String> nameList=new ArrayList<String>();
        SQLiteDatabase mSQLiteDatabase=null;
        try {
            mSQLiteDatabase=openDB();
            Cursor c=mSQLiteDatabase.rawQuery("select * from nation",null);
            while(c.moveToNext()){
                String name=getText(c,"name");
                // A row without a name is still added, so the two lists stay parallel.
                nameList.add(name==null?"":name.trim());
            }
            c.close();
        } catch (Exception e) {
            LOG("queryNationList["+e.getMessage()+"]");
        }
        if(mSQLiteDatabase!=null){
            mSQLiteDatabase.close();
        }
        LOG("queryNationList############size="+nameList.size());
        return nameList;
    }

    public static List<String> queryNationCodeList(){
        List<String> codeList=new ArrayList<String>();
        SQLiteDatabase mSQLiteDatabase=null;
        try {
            mSQLiteDatabase=openDB();
            Cursor c=mSQLiteDatabase.rawQuery("select * from nation",null);
            while(c.moveToNext()){
                codeList.add(""+c.getInt(c.getColumnIndex("code")));
            }
            c.close();
        } catch (Exception e) {
            LOG("queryNationCodeList["+e.getMessage()+"]");
        }
        if(mSQLiteDatabase!=null){
            mSQLiteDatabase.close();
        }
        LOG("queryNationCodeList############size="+codeList.size());
        return codeList;
    }

    /**
     * The nation codes that have at least one song.
     */
    public static Set<String> queryAllNations(){
        Set<String> nations=new HashSet<String>();
        SQLiteDatabase mSQLiteDatabase=null;
        try {
            mSQLiteDatabase=openDB();
            Cursor c=mSQLiteDatabase.rawQuery("select distinct nation from musicDB",null);
            while(c.moveToNext()){
                nations.add(""+c.getInt(0));
            }
            c.close();
        } catch (Exception e) {
            LOG("queryAllNations["+e.getMessage()+"]");
        }
        if(mSQLiteDatabase!=null){
            mSQLiteDatabase.close();
        }
        LOG("queryAllNations############size="+nations.size());
        return nations;
    }
}
