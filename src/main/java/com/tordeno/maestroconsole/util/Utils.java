/*
 * Static helpers and shared state for the karaoke console: fixed storage paths, favorite and
 * background-video lists, folder creation, HTTP downloads into files, MD5 checks, a database
 * column probe, hex formatting and parsing of a background-video XML list. `init` allocates
 * `favArray` and then calls `createRoot` so the storage folders exist, and `reset` later empties
 * those same lists. The `Handler` overload of `readPage` streams a download and posts progress
 * percentages to the caller's handler, then logs the file's digest via `getFileMD5String`.
 * `parseBgvXml` loads a file through `loadInit` and rebuilds `KARAOKE_BGV_LIST` from its `bgv`
 * elements.
 */
package com.tordeno.maestroconsole.util;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.tordeno.maestroconsole.MainPage;
import com.tordeno.maestroconsole.bean.BgvInfo;
import com.tordeno.maestroconsole.bean.KaraokeInfo;
import com.tordeno.maestroconsole.ble.BLEUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Utils {
	public static final String URL_BASE = "http://updates-a.example/";
	public static final String URL_BASE_807 = "http://updates-b.example/ms807/";
	public static final String URL_LYRIC_BASE = "http://updates-a.example/txt/";
	public static final String URL_LYRIC_BASE_807 = "http://updates-b.example/ms807/txt/";
	public static final String URL_BGV_BASE = "http://updates-a.example/bgv/";
	@SuppressLint("SdCardPath")		
	public static final String PRIVATE_PATH_BASE="/data/data/com.tordeno.maestroconsole/";
	
	@SuppressLint("SdCardPath")
	public static final String TEMP_PATH = "/data/data/com.tordeno.maestroconsole/temp";
	@SuppressLint("SdCardPath")
	public static final String BGV_ROOT_PATH = "/mnt/sdcard/karaoke/bgv/";	
	@SuppressLint("SdCardPath")
	public static final String BGS_ROOT_PATH = "/mnt/sdcard/karaoke/bgs/";	
	@SuppressLint("SdCardPath")
	public static final String PLAY_DOWNLOAD_ROOT_PATH = "/mnt/sdcard/karaoke/play/";	
	@SuppressLint("SdCardPath")
	public static final String RECORD_ROOT_PATH = "/mnt/sdcard/karaoke/record/";	
	@SuppressLint("SdCardPath")
	public static final String LYRICS_ROOT_PATH = "/mnt/sdcard/karaoke/lyric/";	
	@SuppressLint("SdCardPath")
	public static final String NOTE_ROOT_PATH = "/mnt/sdcard/karaoke/note/";	
	
	/**
	 * Ten favorite lists, raw-typed, created by `init`; `reset` clears each list but keeps the
	 * array, and calling `init` again replaces every list with a new empty one.
	 */
	public static List[] favArray = null;
	private static final boolean DEBUG = true;
	public static String[] bgvGroup = null;
	public static int audioCurrentPlayTime = -1;
	public static boolean songStart = false;
	public static boolean lastSongStart = false;
	public static boolean bgvSynced = false;
	// KARAOKE INFORMATION LIST
	public static final List<KaraokeInfo> KARAOKE_FAVORITE_LIST = new ArrayList<KaraokeInfo>();
	/**
	 * Rebuilt by `parseBgvXml`, which clears it first, so it only ever holds items from the most
	 * recent parse.
	 */
	public static final List<BgvInfo> KARAOKE_BGV_LIST = new ArrayList<BgvInfo>();
	
	/**
	 * An empty or null tag falls back to the class's simple name, and `"" + msg` turns a null
	 * message into the text "null" so `Log.i` always gets a string.
	 */
	public static void LOG(String tag, String msg) {
		if(DEBUG){
			if(TextUtils.isEmpty(tag)){
				tag = Utils.class.getSimpleName();
			}
			Log.i(tag, "" + msg);
		}
	}
	
	public static void LOG(String msg) {
		String tag = "Karaoke.Utils";
		if(DEBUG){
			Log.i(tag, "" + msg);
		}
	}

	/**
	 * The lists must exist before anything adds to `favArray`; the folders are then created so
	 * later downloads have somewhere to write.
	 */
	public static void init() {
		favArray = new List[10];
		for (int i = 0; i < favArray.length; i++) {
			favArray[i] = new ArrayList<KaraokeInfo>();
		}
		createRoot();
	}

	/**
	 * Each folder is created with `mkdirs` only when it is missing; the result is logged and a
	 * failure is not reported to the caller.
	 */
	public static void createRoot() {
		File folder = new File(BGV_ROOT_PATH);
		if (!folder.exists()) {
			boolean result = folder.mkdirs();
			LOG("create bgv root folder result=" + result);
		}
		folder = new File(RECORD_ROOT_PATH);
		if (!folder.exists()) {
			boolean result = folder.mkdirs();
			LOG("create record root folder result=" + result);
		}
		folder = new File(BGS_ROOT_PATH);
		if (!folder.exists()) {
			boolean result = folder.mkdirs();
			LOG("create bgs root folder result=" + result);
		}
		folder = new File(PLAY_DOWNLOAD_ROOT_PATH);
		if (!folder.exists()) {
			boolean result = folder.mkdirs();
			LOG("create download root folder result=" + result);
		}
		
		folder = new File(LYRICS_ROOT_PATH);
		if (!folder.exists()) {
			boolean result = folder.mkdirs();
			LOG("create lyrics root folder result=" + result);
		}
		folder = new File(NOTE_ROOT_PATH);
		if (!folder.exists()) {
			boolean result = folder.mkdirs();
			LOG("create note root folder result=" + result);
		}
	   
	}
	
	/**
	 * Counts every entry in the bgv folder, files and subfolders alike, creating the folder first
	 * if needed; it returns 0 when the folder still does not exist.
	 */
	public static int getBgvSize(){
		int nSize = 0;
		File fileDir = new File(BGV_ROOT_PATH);
		if(!fileDir.exists()){
			boolean result = fileDir.mkdirs();
			LOG("create file result=" + result);
		}
		if(fileDir.exists()){
			nSize = fileDir.listFiles().length;
		}else{			
			LOG("file exists? " + fileDir.exists() );
		}
		return nSize;
	}
	
	/**
	 * Copies in 1 KB chunks, then flushes and syncs the descriptor so the bytes reach storage
	 * before closing; it also closes the input stream, so callers must not reuse it, and any error
	 * is only logged.
	 */
	public static void copyFile(InputStream is, String targetPath){
		try{
			FileOutputStream fos = new FileOutputStream(new File(targetPath));
			FileDescriptor fd = fos.getFD();
		    byte buffer[] = new byte[1024];
		    
			int len;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}			
			fos.flush();
			fd.sync();
			is.close();
			fos.close();
		}catch(Exception e){			
			Log.i("Utils", "catch copyFile error [" + e.getMessage() + "]");
		}
	}

	public static void reset() {
		if(favArray != null){
			for (List list : favArray) {
				list.clear();
			}
		}
		KARAOKE_FAVORITE_LIST.clear();
	}	
	
	// Returns 1 on success, 2 on a bad URL or request method, -1 on any other failure.
	public static int readPage(String address, File dest, Handler mHandler) {
		LOG("readPage download url*******" + address );
		URL url;
		try {
			url = new URL(address);
		} catch (MalformedURLException e) {
			return 2;
		}
		
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			try {
				conn.setRequestMethod("GET");
			} catch (ProtocolException e) {
				return 2;
			}
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// A length of 0 skips the percentage step below, leaving `per` at 0.
				long length = conn.getContentLength();
				FileOutputStream fos = new FileOutputStream(dest);
				FileDescriptor fd = fos.getFD();
				InputStream is = conn.getInputStream();
				LOG("download file length=" + length);
				byte buffer[] = new byte[1024];
				long sTime = System.currentTimeMillis();
				long dTime = 0;

				int per = 0;
				long total = 0L;
				int len;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);					
					
					dTime = System.currentTimeMillis();
					total += len; 
					if(length != 0L){
						// The multiply is done in long before dividing, e.g. total 512 of length
						// 2048 gives 51200 / 2048 = 25.
						per = (int) (100L * total / length);
					}
					
					// report progress at most once a second, and always at 100%
					if((dTime - sTime < 1000) && per !=100 ){
						continue;
					}
					
					Message msg = mHandler.obtainMessage(Constant.MSG_UPDATE_PROGRESS);
					msg.arg1 = per;
					mHandler.sendMessage(msg);
					// The timer restarts only after a message is sent, so the one-second gap is
					// measured from the last report.
					sTime = dTime;
				}
				// If the loop never reported 100, for instance when the length was 0, a final 100
				// is posted so the receiver always sees completion.
				if(per < 100){
					Message msg = mHandler.obtainMessage(Constant.MSG_UPDATE_PROGRESS);
					msg.arg1 = 100;
					mHandler.sendMessage(msg);
				}
				
				fos.flush();
				fd.sync();
				fos.close();
				is.close();
				// The digest is computed only for the log; it does not change the result.
				LOG("readPage download complete***********MD5=" + getFileMD5String(dest));
				return 1;
			}

		} catch (Exception e) {
			e.printStackTrace();
			LOG("catch readPage error[" + e.getMessage() + "]");
			// Any exception deletes the partly written file, so a failed download leaves no file
			// behind; a non-200 response returns -1 without creating the file.
			if(dest.exists()){
				dest.delete();
			}
		}
		return -1;
	}	

	/**
	 * Same download without progress reports; true only on a 200 response that is fully written,
	 * and a non-200 response leaves any existing file at the path untouched.
	 */
	public static boolean readPage(String address, String destPath) {
		LOG("readPage download url*******" + address + ",dst=" + destPath);
		URL url;
		try {
			url = new URL(address);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			try {
				conn.setRequestMethod("GET");
			} catch (ProtocolException e) {
				e.printStackTrace();
				return false;
			}
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				int length = conn.getContentLength();
				File file = new File(destPath);
				FileOutputStream fos = new FileOutputStream(file);
				FileDescriptor fd = fos.getFD();
				InputStream is = conn.getInputStream();
				LOG("download file length=" + length);
				byte buffer[] = new byte[1024];
				int len;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				fos.flush();
				fd.sync();
				fos.close();
				is.close();
				
				LOG("download complete***********");
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			LOG("catch readPage error[" + e.getMessage() + "]");
			File file = new File(destPath);
			if(file.exists()){
				file.delete();
			}
		}
		return false;
	}

	/**
	 * Writes to the fixed `TEMP_PATH`, replacing whatever an earlier call left there.
	 */
	public static boolean readPage(String address) {
		return readPage(address, TEMP_PATH);
	}

	/**
	 * Reads the whole response body as text in 256-byte chunks using the platform's default
	 * charset, without trimming; it returns an empty string on a non-200 response or on any error.
	 */
	public static String readMD5(String address) {
		LOG("readMD5 download url*******" + address );
		try {
			URL url = new URL(address);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
				byte[] buff = new byte[256];
				int len = 0;
				String temp = "";
				
				while ((len = bis.read(buff)) != -1) {
					temp += new String(buff, 0, len);
				}
				bis.close();
				LOG("readMD5 MD5=" + temp);
				return temp;
			}
		} catch (Exception e) {
			LOG("catch readMD5 error [" + e.getMessage() + "]");
		}
		return "";
	}
	
	/**
	 * Maps the whole file read-only and hashes it with a single `update`, then formats the digest
	 * through `BLEUtils.bytes2HexString`; on any failure it returns the empty string, and the
	 * try-with-resources block closes the stream.
	 */
	public static String getFileMD5String(File f) {
		String md5 = "";
		try (FileInputStream in = new FileInputStream(f)) {
			FileChannel ch = in.getChannel();
			MappedByteBuffer byteBuffer = ch.map(FileChannel.MapMode.READ_ONLY,
					0, f.length());
			MessageDigest messagedigest = MessageDigest.getInstance("MD5");
			messagedigest.update(byteBuffer);
			return BLEUtils.bytes2HexString(messagedigest.digest());
		} catch (Exception e) {
			LOG("getFileMD5String error [" + e.getMessage() + "]");
		}
		return md5;
	}
	
	 public static boolean checkColumnExist(SQLiteDatabase db, String tableName, String columnName) {
	        boolean result = false;
	        Cursor cursor = null;
	        try{
	            // Column names are read from the cursor of a full-table query, so no rows need to
	            // be fetched; if the query throws, for example because the table is missing, the
	            // result stays false.
	            cursor = db.rawQuery( "SELECT * FROM " + tableName, null);
	            result = null != cursor && -1 != cursor.getColumnIndex(columnName);
	        }catch (Exception e) {
	        	e.printStackTrace();
	        	LOG("checkColumnExists..." + e.getMessage());
	        }
	        finally{
	            if(null != cursor && !cursor.isClosed()){
	                cursor.close();
	            }
	        }
	         
	        return result;
	    }
	 
	 /**
	  * Splits the value into a high part `value / 256` and a low part `value % 256`, formats each
	  * with `BLEUtils.intToHexString(..., 1)` and concatenates them, e.g. 300 gives high 1 and low
	  * 44. It returns "" when high exceeds 256, i.e. for values of 65792 or more.
	  */
	 public static String intToHexString(int value){
		 String hexString="";
		 int low = value % 256;
		 int high = value / 256;
		 if(high <=256){
			 String highHex = BLEUtils.intToHexString(high, 1);
			 String lowHex = BLEUtils.intToHexString(low, 1);			
			 hexString = highHex + lowHex;			 
		 }		
		 return hexString;
	 }
	 
	/**
	 * Returns null on any parse or I/O failure, and `parseBgvXml` checks for that null.
	 */
	private static Document loadInit(String xmlFilePath) {
		Document document = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setIgnoringElementContentWhitespace(true);
			// refuse DOCTYPE declarations where the parser supports it, to keep external entities out
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception ignored) {
			}
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(new File(xmlFilePath));
			document.normalize();
		} catch (Exception e) {
			e.printStackTrace();
			LOG("error msg:" + e.getMessage());
		}

		return document;
	}

	public static boolean parseBgvXml(String xmlFilePath) {
		boolean parseResult = false;
		try {
			Document document = loadInit(xmlFilePath);
			// The list is cleared before the null check, so a failed load leaves it empty rather
			// than stale.
			KARAOKE_BGV_LIST.clear();
			if (document == null) {
				MainPage.LOG("document is null");
			} else {
				NodeList bgvNodes = document.getElementsByTagName("bgv");
				if (bgvNodes == null) {
				} else {
					for (int i = 0; i < bgvNodes.getLength(); i++) {
						// `getElementsByTagName` searches every descendant, and only the first
						// match of each tag is used; a missing tag leaves that field unset on the
						// item.
						Element bgvElement = (Element) bgvNodes.item(i);

						BgvInfo item = new BgvInfo();
						if (bgvElement.getElementsByTagName("thumb") != null && bgvElement.getElementsByTagName("thumb").item(0) != null) {
							item.setThumbUrl(bgvElement.getElementsByTagName("thumb").item(0).getTextContent());
							if(item.getThumbUrl() != null){
								// The local path is the root folder plus the text after the last
								// "/", e.g. a link ending "/bgv/a.mp4" maps to `BGV_ROOT_PATH` +
								// "a.mp4"; thumbnails go under `BGS_ROOT_PATH` instead.
								item.setThumbPath(BGS_ROOT_PATH + item.getThumbUrl().substring(item.getThumbUrl().lastIndexOf("/") + 1));
							}
						} if (bgvElement.getElementsByTagName("link") != null && bgvElement.getElementsByTagName("link").item(0) != null) {
							item.setBgvUrl(bgvElement.getElementsByTagName("link").item(0).getTextContent());
							if(item.getBgvUrl() != null){
								item.setBgvPath(BGV_ROOT_PATH + item.getBgvUrl().substring(item.getBgvUrl().lastIndexOf("/") + 1));
							}
						} if (bgvElement.getElementsByTagName("title") != null && bgvElement.getElementsByTagName("title").item(0) != null) {
							item.setTitle(bgvElement.getElementsByTagName("title").item(0).getTextContent());
						} if (bgvElement.getElementsByTagName("desc") != null && bgvElement.getElementsByTagName("desc").item(0) != null) {
							item.setDesc(bgvElement.getElementsByTagName("desc").item(0).getTextContent());
						}

						KARAOKE_BGV_LIST.add(item);
					}
					// True whenever the document loaded, even when it holds no `bgv` elements.
					parseResult = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOG("error msg:" + e.getMessage());
		}
		return parseResult;
	}	
	
	 public static boolean isArabic(String value){
		 boolean result = false;
		 if(TextUtils.isEmpty(value)){
			 result = false;
		 }else{
			// check that every character other than spaces is Arabic
			 String ARABIC_REGEX = "[\\u0600-\\u06FF]+"; 
			 StringBuilder newStr = new StringBuilder();
			 for(int i=0; i<value.length(); i++){
				 // Only U+0020 gives the hex text "20", so ordinary spaces are dropped but tabs or
				 // newlines stay and make the match fail; an input made only of spaces leaves an
				 // empty string, which `+` rejects, so the result is false.
				 String charStr = Integer.toHexString(value.charAt(i));
				 if(!charStr.equals("20")){ 
				 	newStr.append(value.charAt(i));
				 }
			 }
			 result = newStr.toString().matches(ARABIC_REGEX);
		 }
		 return result;
	 }
}
