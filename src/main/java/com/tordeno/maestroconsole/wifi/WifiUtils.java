/*
 * Static helpers shared across the app: a few public mutable fields, fixed network ports and a
 * command-code enum, a Wi-Fi broadcast address lookup, stream and file copying, MD5 and formatting
 * helpers, and read-only queries against a local SQLite song database. Each database method opens
 * the file at DATABASE_PATH, walks a cursor, maps each row into a KaraokeInfo (or a string), then
 * closes the database outside its try block so it is closed after errors too. Most failures inside
 * these methods are caught and logged, so callers see an empty or partly filled list, false, or
 * null instead of an exception. The static fields are plain globals with no locking, so any thread
 * that touches them shares one copy.
 */
package com.tordeno.maestroconsole.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.tordeno.maestroconsole.MainPage;
import com.tordeno.maestroconsole.bean.KaraokeInfo;
import com.tordeno.maestroconsole.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WifiUtils {
    /**
     * Tag under which LOG writes every message from this class at info level.
     */
    public static final String TAG = "Karaoke.Util";
    
    /**
     * Public mutable flag starting as false; no method in this class reads or changes it.
     */
    public static boolean STREAM_START = false;
    
    /**
     * Public mutable value starting at 0; no method in this class reads or changes it.
     */
    public static int currentCode = 0;
    
    
    /**
     * Stays null until initTypeSongList runs, so readers must not index it before that call.
     */
    public static List<KaraokeInfo>[] typeSongList = null;
    
    /**
     * Concatenating with "" turns a null msg into the text "null" instead of passing null to
     * Log.i.
     */
    public static void LOG(String msg){
        Log.i(TAG,""+msg);
    }
   
    /**
     * Absolute path inside the app's private data directory; the annotation only silences the lint
     * warning about a hard-coded path. Because every query uses openOrCreateDatabase, a missing
     * file is created empty and the following select fails on the missing table, which the
     * caller's catch logs.
     */
    @SuppressLint("SdCardPath")
    public static final String DATABASE_PATH="/data/data/com.tordeno.maestroconsole/imusic.db";
    
    
    /**
     * Deletes the direct children of the background-video root but keeps the root itself;
     * File.delete removes only files and empty directories, and its result is ignored, so
     * non-empty subdirectories stay in place.
     */
    public static void removeBgv(){
        File bgvFile=new File(Utils.BGV_ROOT_PATH);
        
        if(bgvFile.exists()){
            if(bgvFile.isDirectory()){
                File files[]=bgvFile.listFiles();
                if(files!=null){
                    for(int i=0;i<files.length;i++){
                        files[i].delete();
                    }
                }
            }
            // The root directory itself is never deleted here, so this normally logs true.
            LOG("file exists? "+bgvFile.exists());
        }
    }
    
    /**
     * Replaces any earlier array with len new empty lists.
     */
    public static void initTypeSongList(int len){
        // Java cannot create an array of a generic type, so a raw ArrayList array is made and
        // filled slot by slot; a len of 0 leaves an empty, non-null array.
        typeSongList=new ArrayList[len];
        for(int i=0;i<len;i++){
            typeSongList[i]=new ArrayList<KaraokeInfo>();
        }
    }
    
    
    
    /**
     * Fixed port numbers exposed to other classes; nothing in this class uses them.
     */
    public static final int TCP_PORT=6659;
    public static final int UDP_SERVER_PORT=6665;
    public static final int UDP_LYRICS_SERVER_PORT=6688;
    /**
     * File extensions kept as public non-final fields, so other code can reassign them at run
     * time.
     */
    public static String record_ext=".mp3";
    public static String bgv_ext=".mp4";
    
    
    /**
     * Command types of the Wi-Fi link; SocketController.unionHexString and
     * MainPage.unionHexString2 give each its code from Commands.
     */
    public static enum CMDTYPE{
        CMD_TYPE_ROCKEY(0),
        CMD_TYPE_FILE_FETCH(1),
        CMD_TYPE_SONG_PLAY(2),
        CMD_TYPE_DEVICE(3),
        CMD_TYPE_SONG_QUERY(4),
        CMD_TYPE_SONG_INSERT(5),
        CMD_TYPE_SONG_APPEND(6),
        CMD_TYPE_SONG_SWITCH(7),
        CMD_TYPE_SONG_MOVE(8),
        CMD_TYPE_SONG_DEL(9),
        
        /**
         * Codes 10 to 12 and 14 are unassigned, so from here on ordinal() no longer matches the
         * code; send getValue(), never ordinal().
         */
        CMD_TYPE_QUERY_SONGDB_ID(13),
        
        CMD_TYPE_FAV_QUERY(15),
        CMD_TYPE_FAV_ADD(16),
        CMD_TYPE_FAV_DEL(17),
        

        
        CMD_TYPE_LYRICS_TIME(18),
        CMD_TYPE_CURRENT_SONG(19),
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
     * Computes the subnet's directed broadcast address from the current DHCP lease. Returns null
     * if any step throws, including when the WifiManager is null, since getDhcpInfo is called
     * inside the try.
     */
    public static InetAddress getBroadcastAddress(Context context) {  
        WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);  
        InetAddress retVal=null;
        try {
          DhcpInfo dhcp = wifi.getDhcpInfo();  
          // no DHCP info: fall back to the limited broadcast address
          if(dhcp==null){
              retVal= InetAddress.getByName("255.255.255.255");  
          }else{
              int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;  
              byte[] quads = new byte[4];  
              // DhcpInfo packs the first octet into the lowest byte, so shifting by k*8 and
              // masking with 0xFF yields the octets in address order, from quads[0] for the first
              // through quads[3] for the last.
              for (int k = 0; k < 4; k++)  
                quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);  
              retVal= InetAddress.getByAddress(quads);  
          }
        } catch (Exception e) {  
          
        }  
        
        return retVal;
     }
    
    /**
     * Opens the source for reading and the destination for writing, which creates or truncates it,
     * then delegates to the stream version. Returns false if either file cannot be opened or the
     * copy fails.
     */
    public static boolean copyFile(String src_path,String dst_path){
        boolean bSuc=false;
        try {
            FileInputStream istream=new FileInputStream(new File(src_path));
            FileOutputStream ostream=new FileOutputStream(new File(dst_path));
            bSuc=copyFile(istream,ostream);
        } catch (Exception e) {           
            LOG("copyFile error["+e.getMessage()+"]");
        }
        return bSuc;
    }
    
    /**
     * Same as the path version, but the caller supplies the input stream; the stream overload
     * closes it once copying succeeds.
     */
    public static boolean copyFile(InputStream istream,String dst_path){        
        boolean bSuc=false;
        try {
            FileOutputStream ostream=new FileOutputStream(new File(dst_path));
            bSuc=copyFile(istream,ostream);
        } catch (Exception e) {           
            LOG("copyFile error["+e.getMessage()+"]");
        }
        return bSuc;
    }
    
    
    /**
     * Copies in 1 KB chunks until read returns -1, so an empty input still succeeds and leaves an
     * empty output. Both streams are closed here on success, so callers must not use them
     * afterwards. Returns true only once both closes have finished.
     */
    public static boolean copyFile(InputStream istream,OutputStream ostream){
        boolean bSuc=false;
        try {
           LOG("start copyFile*****");

            byte[] buffer = new byte[1024];
            int nr;
            while ((nr = istream.read(buffer)) != -1) {
                ostream.write(buffer,0,nr);
            }

            istream.close();
            ostream.close();
            bSuc=true;
            LOG("end copyFile*****");
        } catch (Exception e) {          
            LOG("catch copyFile error["+e.getMessage()+"]");
        }
        
        return bSuc;
       
    }
    
    /**
     * Upper-case hex, two characters per byte: {0x0A, (byte)0xFF} gives "0AFF".
     */
    public static String bytes2HexString(byte[] b) {
        StringBuilder result = new StringBuilder();
        for (byte bt : b) {
            // Masking with 0xFF turns a negative byte such as (byte)0xFF into 255 instead of a
            // sign-extended int, whose hex would be ffffffff.
            String hex = Integer.toHexString(bt & 0xFF);
            // toHexString drops leading zeros, so 0x0A gives "a", which is padded to "0a" before
            // upper-casing.
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            result.append(hex.toUpperCase());
        }
        return result.toString();
    }
    
    /**
     * Left-pads a number with zeros to three characters: 7 gives "007" and 42 gives "042", while
     * 123 or 1234 come back unchanged.
     */
    public static String getStringPos(int pos) {
        String mPos = pos + "";
        if (mPos.length() < 3) {
            if (mPos.length() == 1) {
                mPos = "00" + mPos;
            } else {
                mPos = "0" + mPos;
            }
        }
        return mPos;
    }
    
    
    /**
     * Returns dividend divided by divisor, rounded to the nearest whole number, as a float. For
     * example, (3, 10) gives 10/3 = 3.33, which rounds to 3.0. A zero divisor returns 0 instead
     * of dividing.
     */
    public static float getFloatValue(int divisor,int dividend){
        float ret=0f;
        if(divisor==0){
            return ret;
        }
        
        double rate=((double)dividend)/(double)divisor;
        // Math.round on a double returns a long with halves rounded up (2.5 gives 3, -2.5 gives
        // -2); going through its decimal text yields the same whole value as a float.
        ret=Float.parseFloat(""+Math.round(rate));
        
        return ret;
    }
    
    
    
    
    /**
     * Divides pixels by the screen density and adds 0.5 before truncating, which rounds positive
     * results to the nearest dp: 100 px at density 1.5 gives 66.67 + 0.5, truncated to 67.
     */
    public static int Px2Dp(Context context, float px) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }
    
    
    /**
     * Reads the name column of every NATIONCODE row in the order SQLite returns them, since no
     * order by is given. Empty or NULL names are skipped, so the list can be shorter than the
     * table and then no longer lines up by position with queryNationCodeList, which runs the same
     * select but keeps every row.
     */
    public static List<String> queryNationNameList(){
        List<String> nameList=new ArrayList<String>();
        String name;
        SQLiteDatabase mSQLiteDatabase=null;
        
        try {
            mSQLiteDatabase =SQLiteDatabase.openOrCreateDatabase(DATABASE_PATH, null);
            
            String sql="select * from NATIONCODE";
            Cursor c=mSQLiteDatabase.rawQuery(sql,null);
            
            byte[] mBuffer;
            while(c.moveToNext()){
                // getBlob on a text column returns its stored bytes, which are decoded as UTF-8
                // and trimmed; a SQL NULL gives a null blob, and the getString fallback then
                // returns null, which isEmpty drops.
                mBuffer= c.getBlob(c.getColumnIndex("name"));
                
                if(mBuffer!=null){
                    name=new String(mBuffer,0,mBuffer.length,"utf-8").trim();
                }else{
                    name=c.getString(c.getColumnIndex("name"));
                }
              
               if(!TextUtils.isEmpty(name)){
                   nameList.add(name);
               }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            LOG("queryNationNameList["+e.getMessage()+"]");
        }
        // Runs after the catch, so the database is closed whether or not the query succeeded.
        if(mSQLiteDatabase!=null){
            mSQLiteDatabase.close();
        }
        LOG("queryNationNameList############size="+nameList.size());
        return nameList;
    }
    
    
    /**
     * Returns every NATIONCODE code as decimal text in the row order SQLite returns. getInt maps a
     * SQL NULL to 0, so such a row yields "0".
     */
    public static List<String> queryNationCodeList(){
        List<String> codeList=new ArrayList<String>();
        String code;
        SQLiteDatabase mSQLiteDatabase=null;
        
        try {
            mSQLiteDatabase =SQLiteDatabase.openOrCreateDatabase(DATABASE_PATH, null);
            
            String sql="select * from NATIONCODE";
            Cursor c=mSQLiteDatabase.rawQuery(sql,null);           
            while(c.moveToNext()){
                // Concatenating an int never produces an empty string, so the isEmpty check below
                // keeps every row.
                code=""+c.getInt(c.getColumnIndex("code"));
                if(!TextUtils.isEmpty(code)){
                    codeList.add(code);
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            LOG("queryNationCodeList["+e.getMessage()+"]");
        }
        if(mSQLiteDatabase!=null){
            mSQLiteDatabase.close();
        }
        LOG("queryNationCodeList############size="+codeList.size());
        return codeList;
    }
    
    
    /**
     * Builds a KARAOKE query with bound values for the nation and search text; "all" in any case
     * means no nation filter. With search set and a non-empty input, a prefix match on Name or
     * Spell is added. For nation "US", input "ab" and order "Name desc" the SQL is "select * from
     * KARAOKE where nation=? and  (Name like ? or Spell like ?) order by Name desc" with values
     * US, ab%, ab%. A null nation or an invalid order is caught here and gives an empty list.
     */
    public static List<KaraokeInfo> sortByNation(String nation,String order,String input,boolean  search){
        List<KaraokeInfo> songList=new ArrayList<KaraokeInfo>();
        SQLiteDatabase mSQLiteDatabase=null;
        
        try {
            KaraokeInfo karaokeInfo;
            mSQLiteDatabase =SQLiteDatabase.openOrCreateDatabase(DATABASE_PATH, null);
            
            List<String> args=new ArrayList<String>();
            String sql="select * from KARAOKE";
            if(!nation.equalsIgnoreCase("all")){
               sql+=" where nation=?";
               args.add(nation);
            }
            if(search){
                if(!TextUtils.isEmpty(input)){
                    if(nation.equalsIgnoreCase("all")){
                        sql+=" where ";
                    }else{
                        sql+=" and ";
                    }
                    sql+=" (Name like ? or Spell like ?)";
                    // The trailing % makes LIKE a prefix match, and SQLite's LIKE ignores ASCII
                    // case by default; a % or _ typed by the user also acts as a wildcard.
                    args.add(input+"%");
                    args.add(input+"%");
                }
            }
            // ORDER BY cannot take a bound value, so the order text is spliced into the SQL only
            // after it passes the column check. The exception thrown here is caught by this
            // method's own catch, so the caller just gets an empty list.
            if(!isKaraokeOrderClause(mSQLiteDatabase,order)){
                throw new IllegalArgumentException("invalid order: "+order);
            }
            sql+=" order by "+order;
            Cursor c=mSQLiteDatabase.rawQuery(sql,args.toArray(new String[0]));
           
           
            String name,eName,fileName,artist,eArtist,artistSpell,language,spell,thumbnail;
            byte[] mBuffer;
            MainPage.LOG("nation="+nation+",input="+input+",order="+order+",search="+search);
            // i becomes each song's id, its position in this result list counted from 0; _id below
            // is the table's own row id.
            int i=0;
            while(c.moveToNext()){
                karaokeInfo=new KaraokeInfo();
                
                // Same read as for nation names: stored text comes back as bytes and is decoded as
                // UTF-8, and a SQL NULL falls back to getString, which yields null.
                mBuffer= c.getBlob(c.getColumnIndex("Name"));                
                if(mBuffer!=null){
                    name=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    name=c.getString(c.getColumnIndex("Name"));
                }
                
                mBuffer=c.getBlob(c.getColumnIndex("EName"));
                if(mBuffer!=null){
                    eName=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    eName=c.getString(c.getColumnIndex("EName"));
                }
                
                
                mBuffer=c.getBlob(c.getColumnIndex("FileName"));
                if(mBuffer!=null){
                    fileName=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    fileName=c.getString(c.getColumnIndex("FileName"));
                }
                
                mBuffer=c.getBlob(c.getColumnIndex("Artist"));
                if(mBuffer!=null){
                    artist=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    artist=c.getString(c.getColumnIndex("Artist"));
                }
                
                mBuffer=c.getBlob(c.getColumnIndex("EArtist"));
                if(mBuffer!=null){
                    eArtist=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    eArtist=c.getString(c.getColumnIndex("EArtist"));
                }
                
                mBuffer=c.getBlob(c.getColumnIndex("ArtistSpell"));
                if(mBuffer!=null){
                    artistSpell=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    artistSpell=c.getString(c.getColumnIndex("ArtistSpell"));
                }
                
                
                mBuffer=c.getBlob(c.getColumnIndex("Language"));
                if(mBuffer!=null){
                    language=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    language=c.getString(c.getColumnIndex("Language"));
                }
                
                mBuffer=c.getBlob(c.getColumnIndex("Spell"));
                if(mBuffer!=null){
                    spell=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    spell=c.getString(c.getColumnIndex("Spell"));
                }
                
                mBuffer=c.getBlob(c.getColumnIndex("Thumbnail"));
                if(mBuffer!=null){
                    thumbnail=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    thumbnail=c.getString(c.getColumnIndex("Thumbnail"));
                }
                
                // replaceAll treats its first argument as a regex, but "@" has no special meaning
                // there, so every @ becomes a space. A NULL Name throws here; the catch then
                // returns only the songs added before that row.
                name=name.replaceAll("@", " ");
                karaokeInfo.setName(name);
                karaokeInfo.seteName(eName);
                karaokeInfo.setFileName(fileName);
                karaokeInfo.setArtist(artist);
                karaokeInfo.seteArtist(eArtist);
                karaokeInfo.setArtistSpell(artistSpell);
                karaokeInfo.setLanguage(language);
                karaokeInfo.setSpell(spell);
                karaokeInfo.setThumbnail(thumbnail);
                
                karaokeInfo.setId(i);
                karaokeInfo.set_id(c.getInt(c.getColumnIndex("_id"))); 
                
                karaokeInfo.setCode(c.getInt(c.getColumnIndex("Code")));
                karaokeInfo.setType(c.getInt(c.getColumnIndex("Type")));
                
                karaokeInfo.setCharacters(c.getInt(c.getColumnIndex("Characters")));                
                
                karaokeInfo.setOrderTime(c.getInt(c.getColumnIndex("OrderTime")));
                karaokeInfo.setTrack(c.getInt(c.getColumnIndex("Track")));                
                karaokeInfo.setAvailable(c.getInt(c.getColumnIndex("Available")));
                karaokeInfo.setFavorite(c.getInt(c.getColumnIndex("Favorite")));

                

                songList.add(karaokeInfo);
                i++;
            }
            c.close();
        } catch (Exception e) {
            LOG("sortByNation["+e.getMessage()+"]");
            e.printStackTrace();
        }
        if(mSQLiteDatabase!=null){
            mSQLiteDatabase.close();
        }
        return songList;
    }
    
    
    
    
    /**
     * Accepts a comma-separated list of terms, each a KARAOKE column name optionally followed by
     * asc or desc, ignoring case. "Name, Code desc" passes. "Name collate nocase" fails because it
     * has three words, and "" fails because an empty word is not a column.
     */
    private static boolean isKaraokeOrderClause(SQLiteDatabase db,String order){
        if(order==null){
            return false;
        }
        List<String> columns=new ArrayList<String>();
        // A zero-row query still reports the table's full column list, so no data is read just to
        // learn the names.
        Cursor c=db.rawQuery("select * from KARAOKE limit 0",null);
        try {
            for(String col:c.getColumnNames()){
                // Locale.US keeps lower-casing independent of the device language, where a rule
                // such as dotless i would otherwise change a letter.
                columns.add(col.toLowerCase(Locale.US));
            }
        } finally {
            c.close();
        }
        for(String term:order.split(",")){
            // Splitting on runs of whitespace lets terms hold extra spaces between the column and
            // its direction.
            String[] parts=term.trim().split("\\s+");
            if(parts.length<1||parts.length>2){
                return false;
            }
            if(!columns.contains(parts[0].toLowerCase(Locale.US))){
                return false;
            }
            if(parts.length==2&&!parts[1].equalsIgnoreCase("asc")&&!parts[1].equalsIgnoreCase("desc")){
                return false;
            }
        }
        return true;
    }
    
    /**
     * Clears and refills the caller's list. A null list is only logged.
     */
    public static void queryTypeSongList(String nation,List<KaraokeInfo> songList){
        if(songList==null){
            LOG("queryTypeSongList list is null.");
            return ;
        }
        // The list is cleared before the query, so after an error it holds only the rows read
        // before the failure.
        songList.clear();
        SQLiteDatabase mSQLiteDatabase=null;
        
        try {
            KaraokeInfo karaokeInfo;
            mSQLiteDatabase =SQLiteDatabase.openOrCreateDatabase(DATABASE_PATH, null);
            
            // Unlike sortByNation, this filters on one exact nation and always sorts by Name;
            // "all" is not special here and matches only rows whose nation is literally "all".
            String sql="select * from KARAOKE where nation=? order by Name";
            Cursor c=mSQLiteDatabase.rawQuery(sql,new String[]{nation});
           
           
            String name,eName,fileName,artist,eArtist,artistSpell,language,spell,thumbnail;
            byte[] mBuffer;
            
            int i=0;
            while(c.moveToNext()){
                karaokeInfo=new KaraokeInfo();
                
                mBuffer= c.getBlob(c.getColumnIndex("Name"));                
                if(mBuffer!=null){
                    name=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    name=c.getString(c.getColumnIndex("Name"));
                }
                
                mBuffer=c.getBlob(c.getColumnIndex("EName"));
                if(mBuffer!=null){
                    eName=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    eName=c.getString(c.getColumnIndex("EName"));
                }
                               
                mBuffer=c.getBlob(c.getColumnIndex("FileName"));
                if(mBuffer!=null){
                    fileName=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    fileName=c.getString(c.getColumnIndex("FileName"));
                }
                
                mBuffer=c.getBlob(c.getColumnIndex("Artist"));
                if(mBuffer!=null){
                    artist=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    artist=c.getString(c.getColumnIndex("Artist"));
                }
                
                mBuffer=c.getBlob(c.getColumnIndex("EArtist"));
                if(mBuffer!=null){
                    eArtist=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    eArtist=c.getString(c.getColumnIndex("EArtist"));
                }
                
                mBuffer=c.getBlob(c.getColumnIndex("ArtistSpell"));
                if(mBuffer!=null){
                    artistSpell=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    artistSpell=c.getString(c.getColumnIndex("ArtistSpell"));
                }
                
                
                mBuffer=c.getBlob(c.getColumnIndex("Language"));
                if(mBuffer!=null){
                    language=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    language=c.getString(c.getColumnIndex("Language"));
                }
                
                mBuffer=c.getBlob(c.getColumnIndex("Spell"));
                if(mBuffer!=null){
                    spell=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    spell=c.getString(c.getColumnIndex("Spell"));
                }
                
                mBuffer=c.getBlob(c.getColumnIndex("Thumbnail"));
                if(mBuffer!=null){
                    thumbnail=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    thumbnail=c.getString(c.getColumnIndex("Thumbnail"));
                }
                
                // The writer column is read but not stored in the KaraokeInfo.
                mBuffer=c.getBlob(c.getColumnIndex("writer"));

                // Unlike the other song queries, the name is stored as read, with any @ left in
                // place.
                karaokeInfo.setName(name);
                karaokeInfo.seteName(eName);
                karaokeInfo.setFileName(fileName);
                karaokeInfo.setArtist(artist);
                karaokeInfo.seteArtist(eArtist);
                karaokeInfo.setArtistSpell(artistSpell);
                karaokeInfo.setLanguage(language);
                karaokeInfo.setSpell(spell);
                karaokeInfo.setThumbnail(thumbnail);
                
                // id is the song's position within this nation's list, not the table row id.
                karaokeInfo.setId(i);
                karaokeInfo.set_id(c.getInt(c.getColumnIndex("_id"))); 
                
                karaokeInfo.setCode(c.getInt(c.getColumnIndex("Code")));
                karaokeInfo.setType(c.getInt(c.getColumnIndex("Type")));
                
                karaokeInfo.setCharacters(c.getInt(c.getColumnIndex("Characters")));                
                
                karaokeInfo.setOrderTime(c.getInt(c.getColumnIndex("OrderTime")));
                karaokeInfo.setTrack(c.getInt(c.getColumnIndex("Track")));                
                karaokeInfo.setAvailable(c.getInt(c.getColumnIndex("Available")));
                karaokeInfo.setFavorite(c.getInt(c.getColumnIndex("Favorite")));

                songList.add(karaokeInfo);
                i++;
               
            }
            c.close();
        } catch (Exception e) {
            LOG("queryTypeSongList["+e.getMessage()+"]");
            e.printStackTrace();
        }
        if(mSQLiteDatabase!=null){
            mSQLiteDatabase.close();
        }
        LOG("queryTypeSongList############size="+songList.size()+",nation="+nation);
       
    }
    
    
    
    
    
    /**
     * A null input throws straight to the caller, because input.equals runs outside the try; an
     * empty input returns an empty list without opening the database. An order of "singer" in any
     * case does a prefix match on Artist sorted by Artist, and any other value does one on Name
     * sorted by Name.
     */
    public static List<KaraokeInfo> queryByInput(String input,String order){
        List<KaraokeInfo> list=new ArrayList<KaraokeInfo>();
        KaraokeInfo karaokeInfo;
        
        SQLiteDatabase mSQLiteDatabase=null;
        if(!input.equals("")){
            try {
                mSQLiteDatabase =SQLiteDatabase.openOrCreateDatabase(DATABASE_PATH, null);
                String sql;
                // A null order throws here inside the try, so the catch logs it and an empty list
                // comes back.
                if(order.equalsIgnoreCase("singer")){
                    sql="select * from KARAOKE where Artist like ? order by Artist";
                }else{
                    sql="select * from KARAOKE where Name like ? order by Name";
                }
                Cursor c=mSQLiteDatabase.rawQuery(sql,new String[]{input+"%"});
                int i=0;
    
                while(c.moveToNext()){
                    karaokeInfo=new KaraokeInfo();
                    
                    // This query reads every text column with getString only, with no blob
                    // decoding as the other song queries do.
                    String name=c.getString(c.getColumnIndex("Name"));
                    String eName=c.getString(c.getColumnIndex("EName"));
                    String fileName=c.getString(c.getColumnIndex("FileName"));
                    String artist=c.getString(c.getColumnIndex("Artist"));
                    String eArtist=c.getString(c.getColumnIndex("EArtist"));
                    String artistSpell=c.getString(c.getColumnIndex("ArtistSpell"));
                    String language=c.getString(c.getColumnIndex("Language"));
                    String spell=c.getString(c.getColumnIndex("Spell"));
                    String thumbnail=c.getString(c.getColumnIndex("Thumbnail"));

                    name=name.replaceAll("@", " ");
                    karaokeInfo.setName(name);
                    karaokeInfo.seteName(eName);
                    karaokeInfo.setFileName(fileName);
                    karaokeInfo.setArtist(artist);
                    karaokeInfo.seteArtist(eArtist);
                    karaokeInfo.setArtistSpell(artistSpell);
                    karaokeInfo.setLanguage(language);
                    karaokeInfo.setSpell(spell);
                    karaokeInfo.setThumbnail(thumbnail);
                    
                    karaokeInfo.setId(i);
                    karaokeInfo.set_id(c.getInt(c.getColumnIndex("_id"))); 
                    
                    karaokeInfo.setCode(c.getInt(c.getColumnIndex("Code")));
                    karaokeInfo.setType(c.getInt(c.getColumnIndex("Type")));
                    
                    karaokeInfo.setCharacters(c.getInt(c.getColumnIndex("Characters")));                
                    
                    karaokeInfo.setOrderTime(c.getInt(c.getColumnIndex("OrderTime")));
                    karaokeInfo.setTrack(c.getInt(c.getColumnIndex("Track")));                
                    karaokeInfo.setAvailable(c.getInt(c.getColumnIndex("Available")));
                    karaokeInfo.setFavorite(c.getInt(c.getColumnIndex("Favorite")));
                    
                    list.add(karaokeInfo);
                    i++;
                }
                c.close();
            } catch (Exception e) {            
                LOG("queryInput["+e.getMessage()+"]");
            }
            if(mSQLiteDatabase!=null){
                mSQLiteDatabase.close();
            }
            LOG("queryInput>>>>>>>>>>>size="+list.size());
        }
        return list;
    }
    
    
    
    public static KaraokeInfo querySongByCode(int code){
        KaraokeInfo karaokeInfo=null;
        SQLiteDatabase mSQLiteDatabase=null;
        try {
            mSQLiteDatabase =SQLiteDatabase.openOrCreateDatabase(DATABASE_PATH, null);
            // The code is an int, so putting it straight into the SQL text needs no quoting.
            String sql="select * from KARAOKE where Code="+code;
            Cursor c=mSQLiteDatabase.rawQuery(sql,null);          
            // Only the first matching row is used; when none matches, karaokeInfo stays null and
            // null is returned.
            if(c.moveToNext()){
                karaokeInfo=new KaraokeInfo();
                String name,eName,fileName,artist,eArtist,artistSpell,language,spell,thumbnail;
                byte[] mBuffer;
                
                mBuffer= c.getBlob(c.getColumnIndex("Name"));                
                if(mBuffer!=null){
                    name=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    name=c.getString(c.getColumnIndex("Name"));
                }
                
                mBuffer=c.getBlob(c.getColumnIndex("EName"));
                if(mBuffer!=null){
                    eName=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    eName=c.getString(c.getColumnIndex("EName"));
                }
                
               
                mBuffer=c.getBlob(c.getColumnIndex("FileName"));
                if(mBuffer!=null){
                    fileName=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    fileName=c.getString(c.getColumnIndex("FileName"));
                }
                
                mBuffer=c.getBlob(c.getColumnIndex("Artist"));
                if(mBuffer!=null){
                    artist=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    artist=c.getString(c.getColumnIndex("Artist"));
                }
                
                mBuffer=c.getBlob(c.getColumnIndex("EArtist"));
                if(mBuffer!=null){
                    eArtist=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    eArtist=c.getString(c.getColumnIndex("EArtist"));
                }
                
                mBuffer=c.getBlob(c.getColumnIndex("ArtistSpell"));
                if(mBuffer!=null){
                    artistSpell=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    artistSpell=c.getString(c.getColumnIndex("ArtistSpell"));
                }
               
                
                mBuffer=c.getBlob(c.getColumnIndex("Language"));
                if(mBuffer!=null){
                    language=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    language=c.getString(c.getColumnIndex("Language"));
                }
                
                mBuffer=c.getBlob(c.getColumnIndex("Spell"));
                if(mBuffer!=null){
                    spell=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    spell=c.getString(c.getColumnIndex("Spell"));
                }
                
                mBuffer=c.getBlob(c.getColumnIndex("Thumbnail"));
                if(mBuffer!=null){
                    thumbnail=new String(mBuffer,0,mBuffer.length,"utf-8");
                }else{
                    thumbnail=c.getString(c.getColumnIndex("Thumbnail"));
                }
                
                
                name=name.replaceAll("@", " ");
                karaokeInfo.setName(name);
                karaokeInfo.seteName(eName);
                karaokeInfo.setFileName(fileName);
                karaokeInfo.setArtist(artist);
                karaokeInfo.seteArtist(eArtist);
                karaokeInfo.setArtistSpell(artistSpell);
                karaokeInfo.setLanguage(language);
                karaokeInfo.setSpell(spell);
                karaokeInfo.setThumbnail(thumbnail);
                
                // A single result has no list position, so its id is always 0.
                karaokeInfo.setId(0);
                karaokeInfo.set_id(c.getInt(c.getColumnIndex("_id"))); 
                
                karaokeInfo.setCode(c.getInt(c.getColumnIndex("Code")));
                karaokeInfo.setType(c.getInt(c.getColumnIndex("Type")));
                
                karaokeInfo.setCharacters(c.getInt(c.getColumnIndex("Characters")));                
                
                karaokeInfo.setOrderTime(c.getInt(c.getColumnIndex("OrderTime")));
                karaokeInfo.setTrack(c.getInt(c.getColumnIndex("Track")));                
                karaokeInfo.setAvailable(c.getInt(c.getColumnIndex("Available")));
                karaokeInfo.setFavorite(c.getInt(c.getColumnIndex("Favorite")));
               
            }
            // Closing after the if means the cursor is closed whether or not a row was found.
            c.close();
            
        }catch(Exception e){
            LOG("querySongByCode["+e.getMessage()+"]");            
        }
        if(mSQLiteDatabase!=null){
            mSQLiteDatabase.close();
        }
        return karaokeInfo;
    }
    
    
    
    
    
    
    
    
    /**
     * Maps the whole file read-only into memory and hashes it, returning 32 upper-case hex
     * characters. Any failure, such as a missing file or one too large to map, is logged and gives
     * null; try-with-resources closes the stream, and with it the channel, on both paths.
     */
    public static String getFileMD5String(File file){
        try (FileInputStream   in =new FileInputStream(file)) {
            FileChannel ch=in.getChannel();
            MappedByteBuffer byteBuffer=ch.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest  messagedigest=MessageDigest.getInstance("MD5");
            messagedigest.update(byteBuffer);
            return bytes2HexString(messagedigest.digest());
        } catch (Exception e) {            
            LOG("getFileMD5String error ["+e.getMessage()+"]");
        }
        return null;
    }
    
}
