package com.tordeno.maestroconsole;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.tordeno.maestroconsole.bean.KaraokeInfo;
import com.tordeno.maestroconsole.util.CustomAdapter;
import com.tordeno.maestroconsole.util.Utils;
import com.tordeno.maestroconsole.view.SideBar;
import com.tordeno.maestroconsole.view.WheelView;
import com.tordeno.maestroconsole.wifi.ReceiveCallback;
import com.tordeno.maestroconsole.wifi.WifiUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Main screen that applies device replies to the reserved, history, recommended and favourite
 * lists and to the play controls.
 */
public class MainPage extends Activity implements View.OnClickListener, ReceiveCallback,
		SideBar.OnTouchingLetterChangedListener {
	private int audioCurrentPlayTime;

	ExecutorService updateServices;

	Handler updateHandler;

	WheelView wheelView;

	int playMode = 0;

	AlertDialog downloadAlert;

	/**
	 * The head of this list is the next song expected to start; 8105 removes index 0 only when its
	 * code matches. This method changes the list directly for 8105, 8905, 8805 and 8505, and
	 * inside posted runnables for 8702, 8405, 8305 and 9405.
	 */
	final List<Object> reservedList;
	final List<Object> historyList;
	final List<Object> recList;
	SongListAdapter mReservedAdapter,mFavAdapter;
	SharedPreferences mPrefers;

	/**
	 * Chooses which list mReservedAdapter shows: 0 is reservedList, 1 is historyList and 2 is
	 * recList. The reply branches refresh that adapter only when their list is the one shown.
	 */
	private int reservedIndex = 0;
	/**
	 * Index into Utils.favArray of the group shown in mFavAdapter. Fav replies refresh the adapter
	 * only when they touch this group.
	 */
	int favIndex = 0;

	KaraokeInfo wifiItem;

	boolean initDone = false;
	
	Handler handler;

	Handler bleHandler;
	
	boolean isPlaying;
	
	boolean newDisplay;
	
	ImageView bgvButton;
	
	CustomAdapter customAdapter;

	private String[] favArray;

	String[] nationArray;
	String[] nationArrayIndex;
	int nationIndex;

	long songCheckTime;
	boolean songPause;
	boolean songPauseCheck;

	/**
	 * Wall-clock time (t1, t2) and play time (tt1, tt2) of the first and the latest 1005 reply,
	 * which calcLyricSpeed works from.
	 */
	long t1;
	long t2;
	long tt1;
	long tt2;
	
	TextView favNotice;

	

	/**
	 * Handles one reply from the device. Layout is a 2-char prefix, a 4-char type, then the
	 * payload in data. Most branches also drop the first payload char, so for "8905" a data of
	 * "x003005" gives from=3 and to=5.
	 */
	private void onMessageReceive2(final String msg) {
		// Anything shorter than 6 chars cannot hold both the prefix and the type, so it is dropped
		// here.
		if (!(msg != null && msg.length() >= 6)) {
			LOG("msg.length < 6 ,return.");
			return ;
		}

		// message layout: 2-char prefix, 4-char reply type, then payload
		String cmd = msg.substring(2);

		if (cmd.length() < 4)
			return;

		String type = cmd.substring(0, 4);
		String data = cmd.substring(4);

		if (!(type.equals("1002") || type.equals("1004") || type
				.equals("1005"))) {
			LOG("[type=" + type + ",data=" + data + "]");
		}

		// A String switch uses equals, so types are case-sensitive. "8c05" would reach default,
		// not the "8C05" branch.
		switch (type) {
		case "9005":
			LOG("REPLY_TYPE_INIT_DONE@@@@@@@@@@@");
			// Only "ok" sets initDone, and initDone must be true before a "START" play-state reply
			// shows bgvButton.
			if (data.equals("ok")) {
				initDone = true;
				bleHandler.post(new Runnable(){

					@Override
					public void run() {
						showToast(MainPage.this.getString(R.string.notice_sync_complete));
						if(Utils.songStart){
							bgvButton.setImageResource(R.drawable.bgv_selected);
						}
					}
					
				});
				unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_LYRICS_TIME, "");
			} else {
				LOG("wrong init done reply data=" + data);
			}
			break;
		
		case "1003":
			LOG("REPLY_TYPE_UPDATE_PLAY_STATE@@@@@@@@@@@" + data);
			// The first payload char is skipped. The rest is uppercased, so "start" and "Start"
			// also count. Any other word, or START before init is done, hides the button.
			if (data.length() > 1){
				final String reply = data.substring(1);
				bleHandler.post(new Runnable(){

					@Override
					public void run() {
						if(reply.toUpperCase().equals("START") && initDone){
							bgvButton.setVisibility(View.VISIBLE);
						}
						else{
							bgvButton.setVisibility(View.INVISIBLE);
						}
					}
					
				});
				
			}
			else {
				LOG("wrong REPLY_TYPE_UPDATE_PLAY_STATE data=" + data);
			}
			break;
		case "1005":
			// This branch reads Utils.audioCurrentPlayTime, not data. Nothing happens until that
			// time is positive.
			if (Utils.audioCurrentPlayTime > 0) {
				// One-shot pause test: if play time has moved past songCheckTime the song is
				// running, otherwise it is paused. Clearing both fields stops the test from
				// repeating.
				if(songPauseCheck && songCheckTime > 0){
					if(Utils.audioCurrentPlayTime > songCheckTime)
						songPause = false;
					else
						songPause = true;
					songPauseCheck = false;
					songCheckTime = 0;
				}
				// t1 is never cleared in this method, so every later reply is measured against the
				// first sample.
				if (t1 == 0) {
					t1 = System.currentTimeMillis();
					tt1 = Utils.audioCurrentPlayTime;
				} else {
					t2 = System.currentTimeMillis();
					tt2 = Utils.audioCurrentPlayTime;

					calcLyricSpeed();
				}
			} else {
				LOG("lyrics time init update");
			}
			break;
		case "9305":
			LOG("REPLY_TYPE_CURRENT_SONG@@@@@@@@@@@" + data);
			if (data.length() > 1) {
				try {
					int code = Integer.parseInt(data.substring(1));
					KaraokeInfo karaokeInfo = WifiUtils.querySongByCode(code);
					if (karaokeInfo != null) {
						// With no current song in playMode 1, the first known song starts playback
						// at once. Otherwise only the song info is redrawn.
						if(wifiItem == null && playMode == 1){
							wifiItem = karaokeInfo;
							this.playVideo();
						}
						else{
							wifiItem = karaokeInfo;
							bleHandler.post(new Runnable(){

								@Override
								public void run() {
									displaySongInfo();
								}
								
							});
						}
					} else {
						LOG("song not found code=" + code);
					}
				} catch (Exception e) {
					LOG("REPLY_TYPE_CURRENT_SONG error[" + e.getMessage() + "]");
				}
			} else {
				LOG("REPLY_TYPE_CURRENT_SONG length is wrong@@@@@@@@@@@");
			}
			break;
		case "1002":
			try {
				int pro = Integer.parseInt(data);
				bleHandler.post(new Runnable(){

					@Override
					public void run() {
						showSyncDialog(0, pro);
					}
					
				});
				
			} catch (Exception e) {
				LOG("REPLY_TYPE_UPDATE_VIDEO_PROGRESS error[" + e.getMessage()
						+ "]");
				e.printStackTrace();
			}
			break;
		case "1000":
			List<String> nationNames = WifiUtils.queryNationNameList();
			List<String> nationCodes = WifiUtils.queryNationCodeList();
			
			// keep "OPM" as the first nation
			int inx = nationNames.indexOf("OPM");
			if(inx != -1){
				nationNames.remove(inx);
				nationNames.add(0, "OPM");
				
				String s = nationCodes.get(inx);
				nationCodes.remove(inx);
				nationCodes.add(0, s);
			}
			
			nationArray = new String[nationNames.size()];
			nationNames.toArray(nationArray);
			nationArrayIndex = new String[nationNames.size()];
			nationCodes.toArray(nationArrayIndex);
			nationIndex = 0;
			LOG("REPLY_TYPE_UPDATE_SONG_LIST@@@@@@@@@@@@nationArray.size="
					+ nationArray.length);
			
			unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_LYRICS_TIME,"");
			
			handler.postDelayed(new Runnable(){

				@Override
				public void run() {
					unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_CURRENT_SONG,"");
				}
				
			}, 100);
			
			// Per-nation song lists are queried on updateServices. updateSongList2 is then posted
			// to handler. nationCodes must have at least as many entries as
			// WifiUtils.typeSongList.
			updateServices.execute(new Runnable() {
				@Override
				public void run() {
					WifiUtils.initTypeSongList(nationArray.length);
					for (int i = 0; i < WifiUtils.typeSongList.length; i++) {
						WifiUtils.queryTypeSongList(nationCodes.get(i), WifiUtils.typeSongList[i]);
					}
					handler.post(new Runnable(){

						@Override
						public void run() {
							updateSongList2();
						}
						
					});
				}
			});

			break;
			
		case "1004":
			try {
				final int pro = Integer.parseInt(data);
				bleHandler.post(new Runnable(){

					@Override
					public void run() {
						showSyncDialog(1, pro);
						// The recommended list is reloaded only when progress reaches exactly 100.
						// It is shown only if that tab is selected.
						if(pro == 100){
							getRecList();
							if(reservedIndex == 2){
								mReservedAdapter.setData(recList,2);
							}
						}
					}
					
				});
			} catch (Exception e) {
				LOG("REPLY_TYPE_UPDATE_VIDEO_PROGRESS error[" + e.getMessage()
						+ "]");
				e.printStackTrace();
			}
			break;
		case "9705":
			LOG("REPLY_TYPE_RECORD_DOWNLOAD@@@@@@@@@@@@@@@"
					+ WifiUtils.record_ext);
			// Any open download prompt is closed first so that only one is kept in downloadAlert.
			if (downloadAlert != null && downloadAlert.isShowing()) {
				downloadAlert.dismiss();
				downloadAlert = null;
			}
			bleHandler.post(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainPage.this);
					// The download action sits on the negative button and "not" on the positive
					// one; both labels and actions must move together.
					builder.setMessage(
							MainPage.this
									.getString(R.string.notice_download_record))
							.setPositiveButton(
									MainPage.this.getString(R.string.btn_not),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									})
							.setNegativeButton(
									MainPage.this
											.getString(R.string.btn_download),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											unionHexString2(
													WifiUtils.CMDTYPE.CMD_TYPE_FILE_FETCH,
													"record");
											dialog.dismiss();
										}
									});
					downloadAlert = builder.create();
					downloadAlert.show();
				}

			});
			break;
		case "9805":
			if (data.length() >= 2) {
				// Payload is split on "-": arr[1] is the extension and arr[2] the song code.
				// "0-wav-1234" gives "wav" and 1234. "0-wav" has no arr[2], the exception is
				// caught and currentCode stays 0.
				String[] arr = data.trim().split("-");
				if (arr.length >= 2) {
					WifiUtils.record_ext = arr[1];
					WifiUtils.currentCode = 0;
					try {
						WifiUtils.currentCode = Integer.parseInt(arr[2]);
					} catch (Exception e) {
						e.printStackTrace();
					}
					LOG("REPLY_TYPE_RECORD_DOWNLOAD_EXT@@@@@@@@@@@@@@@"
							+ WifiUtils.record_ext + ",code="
							+ WifiUtils.currentCode);
					if (downloadAlert != null && downloadAlert.isShowing()) {
						downloadAlert.dismiss();
						downloadAlert = null;
					}
					bleHandler.post(new Runnable() {

						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									MainPage.this);
							builder.setMessage(
									MainPage.this
											.getString(R.string.notice_download_record))
									.setPositiveButton(
											MainPage.this
													.getString(R.string.btn_not),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											})
									.setNegativeButton(
											MainPage.this
													.getString(R.string.btn_download),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													unionHexString2(
															WifiUtils.CMDTYPE.CMD_TYPE_FILE_FETCH,
															"record");
													dialog.dismiss();
												}
											});
							downloadAlert = builder.create();
							downloadAlert.show();
						}

					});
				}
			}
			break;
		case "1001":
			LOG("REPLY_TYPE_START_PLAY@@@@@@@@@@@@@@"
					+ "playMode=" + playMode + ",songStart=" + Utils.songStart);
			if (playMode == 0 && Utils.songStart) {
				updateHandler.post(new Runnable() {

					@Override
					public void run() {
					}

				});

			}
			break;
		case "9605":
			LOG("REPLY_TYPE_SONG_REPLAY@@@@@@@@@@@");
			// newDisplay is set before the page reset is queued on updateHandler.
			if (playMode == 1){
				newDisplay = true;
				updateHandler.post(new Runnable() {

					@Override
					public void run() {
						resetPlayPage();
					}

				});
				displaySongInfo();
			}
			break;
		case "9405":
			handler.post(new Runnable(){

				@Override
				public void run() {
					reservedList.clear();
					mReservedAdapter.notifyDataSetChanged();
					bgvButton.setVisibility(View.INVISIBLE);
					if (playMode == 1){
						resetPlay();
						backMain(null);
					}
				}
				
			});
			break;
		case "8105":
			if (data.length() > 1) {
				final String code = data.substring(1);
				LOG("reply song start@@@@@@@@@@@@@@@code=" + code);
				// Codes are compared as text. A reply code "00123" does not match getCode() 123,
				// so the head stays, although parseInt below still finds song 123.
				if (mReservedAdapter != null
						&& reservedList.size() > 0 && code
						.equals(""
								+ ((KaraokeInfo) reservedList.get(0)).getCode())) {
					isPlaying = true;
					reservedList.remove(0);
					LOG("update reserved list after song started...size="
							+ reservedList.size()+",playMode=" + playMode);
				} else {
					LOG("cant't find song in the reserved list code=" + code);
				}

				try {
					KaraokeInfo item = WifiUtils.querySongByCode(Integer
							.parseInt(code));
					if (item != null) {
						wifiItem = item;
					} else {
						LOG("the song number=" + code
								+ " not found.");
						// This break leaves the switch, so an unknown code skips the list refresh
						// and playback restart. A parse failure instead falls through to them with
						// the previous wifiItem.
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				bleHandler.post(new Runnable(){

					@Override
					public void run() {
						if (reservedIndex == 0
								&& mReservedAdapter != null) {
							mReservedAdapter.setData(reservedList,2);
						}
						customAdapter.setData(reservedList);
						
						bgvButton.setImageResource(R.drawable.bgv_selected);
						bgvButton.setVisibility(View.VISIBLE);
					}
					
				});
				// In playMode 1 the play time is cleared before the page restarts the new song.
				if(playMode == 1){
					Utils.audioCurrentPlayTime = 0;
					resetPlay();
					playVideo();
				}
			} else {
				LOG("REPLY_TYPE_SONG_SINGING data len is wrong data="
						+ data);
			}
			break;
		case "8205":
			if (data.length() > 1) {
				final String code = data.substring(1);
				LOG("reply song finished>>>>>>code=" + code);

				try {
					KaraokeInfo item = WifiUtils.querySongByCode(Integer
							.parseInt(code));
					if (item != null) {
						historyList.add(item);
						LOG("update history list after song finished...size="
								+ historyList.size());
					} else {
						LOG("the song code=" + code
								+ " not found.");
						// An unknown code leaves the switch here, so isPlaying and the play state
						// are not cleared for it.
						break;
					}
				} catch (Exception e) {
					LOG("add history error");
				}
				isPlaying =false;
				bleHandler.post(new Runnable(){

					@Override
					public void run() {
						if (reservedIndex == 1) {
							mReservedAdapter.setData(historyList,2);
						}
						bgvButton.setVisibility(View.INVISIBLE);
						
						if(playMode == 1){
							resetPlay();
						}
						Utils.audioCurrentPlayTime = 0;
						Utils.songStart = false;
						songPause = false;
						resetSongInfo();
					}
					
				});

			} else {
				LOG("REPLY_TYPE_SONG_FINISHED data len is wrong data="
						+ data);
			}
			break;
		case "8C05":
			data = data.substring(1);
			LOG("REPLY_TYPE_DEVICE ok device=" + data);
			File file = new File(
					"/data/data/com.tordeno.maestroconsole/songpack.db");
			String md5 = "";
			if (file.exists()) {
				md5 = WifiUtils.getFileMD5String(file);
			}
			if (md5 == null)
				md5 = "";
			LOG("local db md5=" + md5);
			unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_FILE_FETCH, "db");
			break;

		case "8905":

			// Exactly 7 chars: one skipped char plus two 3-digit indexes.
			if (data.length() == 7) {
				int from = Integer.parseInt(data.substring(1, 4));
				int to = Integer.parseInt(data.substring(4, 7));
				LOG("switch song>>>>>> from=" + from + ",to="
						+ to);
				if (from < reservedList.size()
						&& to < reservedList.size()) {
					// Swap in place by replacing each slot. For [A, B, C, D] with from=1 and to=3
					// the result is [A, D, C, B]. from == to leaves the list unchanged.
					Object from_ = reservedList.get(from);
					Object to_ = reservedList.get(to);
					reservedList.remove(from);
					reservedList.add(from, to_);

					reservedList.remove(to);
					reservedList.add(to, from_);
					LOG("reply switch song  from= " + from
							+ " to " + to + " success");
				}
				bleHandler.post(new Runnable(){

					@Override
					public void run() {
						if (reservedIndex == 0) {
							mReservedAdapter.setData(
									reservedList,2);
						}
						customAdapter.setData(reservedList);
					}
					
				});
				
			} else {
				LOG("REPLY_TYPE_SONG_SWITCH data len is wrong data="
						+ data);
			}
			break;
		case "8805":

			// Only from is used: that song moves to index 0 and to is just logged. For [A, B, C]
			// with from=2 the result is [C, A, B].
			if (data.length() == 7) {
				int from = Integer.parseInt(data.substring(1, 4));
				int to = Integer.parseInt(data.substring(4, 7));
				LOG("move song>>>>>> from=" + from + ",to="
						+ to);
				if (from < reservedList.size()) {
					KaraokeInfo first_song = (KaraokeInfo) reservedList
							.get(from);
					// move the song to the top of the reserved list
					reservedList.remove(from);
					reservedList.add(0, first_song);
					LOG("reply move song  from= " + from
							+ " to 0  success");
				}
				bleHandler.post(new Runnable(){

					@Override
					public void run() {
						if (reservedIndex == 0) {
							mReservedAdapter.setData(
									reservedList,2);
						}
						customAdapter.setData(reservedList);
					}
					
				});
				
			} else {
				LOG("REPLY_TYPE_SONG_MOVE data len is wrong data="
						+ data);
			}
			break;
		case "8702":
			// One skipped char plus a 3-digit position. The removal happens on bleHandler, and an
			// out-of-range position only refreshes the views.
			if (data.length() == 4) {
				final int index = Integer.parseInt(data.substring(1));
				bleHandler.post(new Runnable(){

					@Override
					public void run() {
						if (index < reservedList.size()) {
							reservedList.remove(index);
							LOG("reply delete song  position="
									+ index + "  success");
						}
						if (reservedIndex == 0) {
							mReservedAdapter.setData(
									reservedList,2);
						}
						customAdapter.setData(reservedList);
					}
					
				});
				
			} else {
				LOG("REPLY_TYPE_SONG_DEL data len is wrong data="
						+ data);
			}
			break;
		// 8405 appends at the end, while 8305 below inserts at the head.
		case "8405":
			if (data.length() > 1) {
				KaraokeInfo item = WifiUtils.querySongByCode(Integer
						.parseInt(data.substring(1)));
				if (item == null) {
					LOG("the song code=" + data.substring(1)
							+ " not found.");
					break;
				}
				
				final KaraokeInfo  item_ = item;
				bleHandler.post(new Runnable(){

					@Override
					public void run() {
						reservedList.add(item_);
						if (reservedIndex == 0) {
							mReservedAdapter.setData(
									reservedList,2);
						}
						customAdapter.setData(reservedList);
						LOG("reply insert song  code=" + item_.getCode()
								+ "  success");
						showToast(MainPage.this.getString(R.string.add_success));
					}
					
				});
				
			} else {
				LOG("REPLY_TYPE_SONG_APPEND data len is wrong data="
						+ data);
			}
			break;
		case "8305":
			if (data.length() > 1) {
				KaraokeInfo item = WifiUtils.querySongByCode(Integer
						.parseInt(data.substring(1)));
				if (item == null) {
					LOG("the song code=" + data.substring(1)
							+ " not found.");
					break;
				}
				final KaraokeInfo  item_ = item;
				bleHandler.post(new Runnable(){

					@Override
					public void run() {
						reservedList.add(0, item_);
						if (reservedIndex == 0) {
							mReservedAdapter.setData(
									reservedList,2);
						}
						customAdapter.setData(reservedList);
						LOG("reply insert song  code=" + item_.getCode()
								+ "  success");
						showToast(MainPage.this.getString(R.string.add_success));
					}
					
				});
			} else {
				LOG("REPLY_TYPE_SONG_INSERT data len is wrong data="
						+ data);
			}
			break;
		case "8505":
			if (data.length() > 1) {
				final String s = data.substring(1);
				LOG("device song list song number>>" + s);
				// "00000" marks an empty device list. Each non-empty reply adds one song.
				if (s.equals("00000")) {
					LOG("device song list is null>>");
					break;
				}
				try {
					KaraokeInfo item = WifiUtils.querySongByCode(Integer
							.parseInt(s));
					if (item != null) {
						reservedList.add(item);
					} else {
						LOG("the song code=" + Integer.parseInt(s)
								+ " not found.");
						break;
					}
					bleHandler.post(new Runnable(){

						@Override
						public void run() {
							if (reservedIndex == 0) {
								mReservedAdapter.setData(
										reservedList,2);
							}
							customAdapter.setData(reservedList);
						}
						
					});
				} catch (Exception e) {
					LOG("Invalid song code>>>>>>" + s);
				}
			} else {
				LOG("REPLY_TYPE_SONG_QUERY data len is wrong data="
						+ data);
			}
			break;
	
		case "9C05":
			LOG("REPLY_TYPE_SONG_FAV_GROUP_LIST***********data=" + data);
			if (data.length() > 1) {
				try {
					final String data_ = data.substring(1);
					// The fav groups are reset before the empty check, so "00000" still leaves
					// them cleared.
					Utils.reset();
					if (data_.equals("00000")) {
						LOG("device fav list is null");
						break;
					}
					final String[] favList = data_.split(";");
					if(favList.length > 0){
						bleHandler.post(new Runnable(){

							@Override
							public void run() {
								mPrefers.edit().remove("favList").apply();
								mPrefers.edit().putString("favList", data_).apply();
								wheelView.setItems(Arrays.asList(favList));
							}
							
						});
					}
					else{
						LOG("favList is null");
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					LOG("Invalid song number>>>>>>" + data.substring(1));
				}
			} else {
				LOG("REPLY_TYPE_SONG_FAV_GROUP_LIST data len is wrong data="
						+ data);
			}
			break;
		case "9A05":
			LOG("REPLY_TYPE_SONG_FAV_GROUP_ADD***********data=" + data);
			if (data.length() > 1) {
				try {
					final String data_ = data.substring(1);
					
					if(data_.contains("-")){
						bleHandler.post(new Runnable(){

							@Override
							public void run() {
								// The stored group string ends with ";", e.g. "Pop;Rock;". Adding
								// "Jazz" gives "Pop;Rock;Jazz;", split yields 3 names, and the
								// song goes into Utils.favArray[2].
								String favList = mPrefers.getString("favList", "");
								String[] array = data_.split("-");
								if(array.length >= 2){
									
									KaraokeInfo ki = WifiUtils.querySongByCode(Integer.parseInt(array[1]));
									favList = favList + array[0] + ";";
									LOG("new favList= " + favList);
									mPrefers.edit().putString("favList",favList).apply();
									Utils.favArray[favList.split(";").length - 1].add(ki);
									
									wheelView.setItems(Arrays.asList(favList.split(";")));
									wheelView.setSelection(0);
								}
							}
							
						});
						
					}
					else{
						LOG("REPLY_TYPE_SONG_FAV_GROUP_ADD wrong data=" + data);
					}
				} catch (Exception e) {
					e.printStackTrace();
					LOG("Invalid song number>>>>>>" + data.substring(1));
				}
			} else {
				LOG("REPLY_TYPE_SONG_FAV_GROUP_ADD data len is wrong data="
						+ data);
			}
			break;
		case "9B05":
			LOG("REPLY_TYPE_SONG_FAV_GROUP_DEL***********data=" + data);
			if (data.length() > 1) {
				try {
					final String data_ = data.substring(1);
					
					
					bleHandler.post(new Runnable(){

						@Override
						public void run() {
							String favList = mPrefers.getString("favList", "");
							// Rebuilds the group string without pos. For "a;b;c;" and pos 1 it
							// becomes "a;c;". The removed group's list is cleared before the later
							// groups shift down one slot.
							int pos = Integer.parseInt(data_);
							String[] array = favList.split(";");
							if(pos < array.length){
								favList = "";
								String[] array2 = new String[array.length -1];
								int j = 0;
								for(int i=0;i<array.length;i++){
									if(i != pos){
										array2[j] = array[i];
										j++;
									}
								}
								for(String s : array2){
									favList = favList + s + ";";
								}
								Utils.favArray[pos].clear();
								// shift the following groups down by one
								for(int i=pos + 1;i<Utils.favArray.length;i++){
									if(i > 0)
										Utils.favArray[i-1] = Utils.favArray[i];
								}
								LOG("new favList= " + favList);
								mPrefers.edit().remove("favList").apply();
								mPrefers.edit().putString("favList",favList).apply();
								
								wheelView.setItems(Arrays.asList(array2));
								wheelView.setSelection(0);
							}
						}
						
					});
				} catch (Exception e) {
					e.printStackTrace();
					LOG("Invalid song number>>>>>>" + data.substring(1));
				}
			} else {
				LOG("REPLY_TYPE_SONG_FAV_GROUP_DEL data len is wrong data="
						+ data);
			}
			break;
		case "8E06":
			LOG("REPLY_TYPE_SONG_FAV_ADD***********data=" + data);
			if (data.length() > 1) {
				try {
					final String data_ = data.substring(1);
					
					if(data_.contains("-")){
						String[] array = data_.split("-");
						final int pos = Integer.parseInt(array[0]);
						final int code = Integer.parseInt(array[1]);
						
						// Payload is "group-code". The song is added here, and the view refreshes
						// only if that group is shown.
						if(pos < Utils.favArray.length){
							final KaraokeInfo item = WifiUtils.querySongByCode(code);
							if(item == null){
								LOG("the song code=" + data_ + " not found.");
								break;
							}
							Utils.favArray[pos].add(item);
							bleHandler.post(new Runnable(){

								@Override
								public void run() {
									
									
									if(favIndex == pos)
										mFavAdapter.setData(Utils.favArray[favIndex],2);
									LOG("add fav list number=" + item.getCode() + "  success");
									showToast(MainPage.this.getString(R.string.fav_add_success));
								}
								
							});
							
						}
					}
					else{
						LOG("REPLY_TYPE_SONG_FAV_ADD wrong data=" + data);
					}
				} catch (Exception e) {
					LOG("Invalid song code>>>>>>" + data.substring(1));
				}
			} else {
				LOG("REPLY_TYPE_SONG_FAV_ADD data len is wrong data="
						+ data);
			}
			break;
		case "8F06":
			LOG("REPLY_TYPE_SONG_FAV_DEL***********data=" + data);
			try {
				if (data.length() > 1) {
					try {
						final String data_ = data.substring(1);
						
						if(data_.contains("-")){
							String[] array = data_.split("-");
							final int pos1 = Integer.parseInt(array[0]);
							final int pos2 = Integer.parseInt(array[1]);
							
							// pos2 is an int, so List.remove removes by position, not by matching
							// an element.
							if(pos1 < Utils.favArray.length && pos2 < Utils.favArray[pos1].size()){
								Utils.favArray[pos1].remove(pos2);
								
								if(favIndex == pos1){
									bleHandler.post(new Runnable(){

										@Override
										public void run() {
											mFavAdapter.setData(Utils.favArray[favIndex],2);
											LOG("remove fav pos=" + pos1 + "  success");
											showToast(MainPage.this.getString(R.string.fav_remove_success));
										}
										
									});
								}
							}
						}
						else{
							LOG("REPLY_TYPE_SONG_FAV_DEL wrong data=" + data);
						}
					} catch (Exception e) {
						LOG("Invalid song code>>>>>>" + data.substring(1));
					}
				} else {
					LOG("REPLY_TYPE_SONG_FAV_DEL data len is wrong data="
							+ data);
				}
			} catch (Exception e) {
				LOG("Invalid fav pos>>>>>>" + data.substring(1));
			}
			break;
		case "8D06":
			LOG("REPLY_TYPE_SONG_FAV_QUERY***********data=" + data);
			if (data.length() > 1) {
				try {
					final String data_ = data.substring(1);
					if (data_.equals("00000")) {
						LOG("device fav list is null");
						break;
					}
					
					// "index-code" adds to that group. A bare code adds to group 0 and also hides
					// favNotice.
					if(data_.contains("-")){
						String[] array = data_.split("-");
						if(array.length >= 2){
							final int index = Integer.parseInt(array[0]);
							final int code = Integer.parseInt(array[1]);
							final KaraokeInfo item = WifiUtils.querySongByCode(code);
							if(item != null && index < Utils.favArray.length){
								Utils.favArray[index].add(item);
								if(index == favIndex){
									handler.post(new Runnable() {
										@Override
										public void run() {
											mFavAdapter.setData(Utils.favArray[index],2);
										}
									});
								}
							}
							else{
								LOG("the song code=" + code
										+ " not found.index="+index);
							}
						}
					}
					else{
						final KaraokeInfo item = WifiUtils.querySongByCode(Integer
								.parseInt(data_));
						if (item != null) {
							Utils.favArray[0].add(item);
							bleHandler.post(new Runnable(){

								@Override
								public void run() {
									mFavAdapter.setData(Utils.favArray[0], 2);
									favNotice.setVisibility(View.INVISIBLE);
								}
								
							});
						} else {
							LOG("the song code=" + data_
									+ " not found.");
						}
					}
				} catch (Exception e) {
					LOG("Invalid song number>>>>>>" + data.substring(1));
				}
			} else {
				LOG("REPLY_TYPE_SONG_FAV_QUERY data len is wrong data="
						+ data);
			}
			break;
		default:
			// The whole message is logged so that unknown types can still be traced.
			LOG("Invalid cmd>>>>" + msg);
			break;

		}

	}

}
