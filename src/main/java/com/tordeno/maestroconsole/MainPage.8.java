package com.tordeno.maestroconsole;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.tordeno.maestroconsole.ble.BLEUtils;
import com.tordeno.maestroconsole.util.Utils;
import com.tordeno.maestroconsole.view.CircleProgress;
import com.tordeno.maestroconsole.view.NoScrollViewPager;
import com.tordeno.maestroconsole.view.SideBar;
import com.tordeno.maestroconsole.wifi.ReceiveCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class MainPage  extends Activity implements View.OnClickListener, ReceiveCallback,
		SideBar.OnTouchingLetterChangedListener {

	/** public view part **/
	ImageView[] navImages;
	TextView[] navTexts;

	ExecutorService downloadService;

	String[] nationArray, nationArrayIndex;

	int nationIndex;

	List<String> songDbIdList;
	Toast toast;

	AlertDialog downloadDialog;
	ProgressBar progressBar;
	TextView downloadMsg;

	LinearLayout mLoadLayout;
	SQLiteDatabase mSQLiteDatabase;
	SharedPreferences mPrefers;
	NoScrollViewPager mViewPager;
	boolean isNew;
	long sTime;
	ListView lvSongSearch;
	int count;
	int dbIndex;
	final Object lock;
	boolean loading;
	AlertDialog syncDialog;
	TextView syncMessage;
	CircleProgress circle;
	Handler handler;
	Handler bleHandler;

	private void loadSongList(final List<String> list) {
		synchronized (lock) {
			downloadService.execute(new Runnable() {
				@Override
				public void run() {
					onCreateDB();
					loading = true;
					String sql1 = "select number from musicDB where number=";
					String sql2 = "insert into musicDB(number,title,singer,composer,writer,nation,checked,update_sign_number) values(?,?,?,?,?,?,?,?)";
					LOG("list size=" + list.size());
					if (list.size() > 0) {
						File f;
						String md5, fileMD5;
						for (int j = 0; j < list.size(); j++) {
							dbIndex = j;
							if (j == 0)
								bleHandler.post(new Runnable() {
									@Override
									public void run() {
										showDownloadDialog();
										downloadMsg.setText(String.format(getString(R.string.message_download), 1 + "/" + list.size()));
										progressBar.setProgress(0);
									}
								});
							else
								bleHandler.post(new Runnable() {
									@Override
									public void run() {
										downloadMsg.setText(String.format(getString(R.string.message_download), (dbIndex + 1) + "/" + list.size()));
										progressBar.setProgress(0);
									}
								});

							int downloadResult = 0;
							int count = 0;
							boolean check = true;
							f = songDbFile(list.get(j));
							if (f == null) {
								LOG("invalid db id=" + list.get(j));
								continue;
							}
							File parent = f.getParentFile();
							if (!parent.exists()) {
								parent.mkdirs();
							}
							if (f.exists()) {
								LOG("DB file is exists id=" + list.get(j));
								md5 = Utils.readMD5("http://songpack.example/songpack/index.php?action=md5&dbid=" + list.get(j));
								fileMD5 = Utils.getFileMD5String(f).toUpperCase();
								if (fileMD5.equals(md5.toUpperCase())) {
									LOG("check MD5 success*****************");
								} else {
									f.delete();
									if (j == 0)
										isNew = true;
									LOG("check MD5 fail*****************newFile.md5=" + fileMD5.toUpperCase() + ",expect.md5=" + md5.toUpperCase());
								}
								LOG("MD5 remote=" + md5.toUpperCase() + ",MD5 local=" + fileMD5);
							}
							if (!f.exists()) {
								md5 = Utils.readMD5("http://songpack.example/songpack/index.php?action=md5&dbid=" + list.get(j));
								// retry the download until the MD5 matches, the URL is wrong or 20 retries passed
								while (check && count <= 20 && downloadResult != 2) {
									downloadResult = Utils.readPage("http://songpack.example/songpack/index.php?action=download&dbid=" + list.get(j), f, bleHandler);
									if (downloadResult == 1) {
										fileMD5 = Utils.getFileMD5String(f).toUpperCase();
										if (fileMD5.equals(md5.toUpperCase())) {
											LOG("check MD5 success*****************list.size=" + list.size());
											check = false;
										} else {
											if (f.exists())
												f.delete();
											LOG("check MD5 fail*****************newFile.md5=" + fileMD5.toUpperCase() + ",expect.md5=" + md5.toUpperCase() + ",count=" + count);
										}
									}
									count++;
								}
								if (downloadResult == 2)
									bleHandler.post(new Runnable() {
										@Override
										public void run() {
											showToast(getString(R.string.warning_load_wrong_url));
										}
									});
								else if (count > 20) {
									// MSG_UNKNOWN_ERROR
									bleHandler.sendEmptyMessage(8);
									LOG("MSG_UNKNOWN_ERROR with db file,will pass the db. count > 20");
									bleHandler.post(new Runnable() {
										@Override
										public void run() {
											showToast(getString(R.string.warning_songdb_load_fail));
										}
									});
								}
							}
						}
						if (isNew) {
							int inx = 0;
							f = songDbFile(list.get(inx));
							if (f != null && f.exists()) {
								copyDB2Operate(f, "/data/data/com.tordeno.maestroconsole/songpack.db");
								File db = new File("/data/data/com.tordeno.maestroconsole/songpack.db");
								mSQLiteDatabase = SQLiteDatabase.openOrCreateDatabase("/data/data/com.tordeno.maestroconsole/songpack.db", null);
								LOG("mSQLiteDatabase =" + mSQLiteDatabase.isOpen() + " ,db.length=" + db.length() + "f.canRead=" + db.canRead());
								if (!Utils.checkColumnExist(mSQLiteDatabase, "musicDB", "update_sign_number")) {
									try {
										mSQLiteDatabase.execSQL("alter table musicDB add update_sign_number INTEGER default 0");
										mSQLiteDatabase.close();
										LOG("add column update_sign_number success.");
									} catch (Exception e) {
										e.printStackTrace();
										mSQLiteDatabase.close();
										LOG("add column error[" + e.getMessage() + "]");
									}
								}
							}
							for (int j = 0; j < list.size(); j++) {
								if (j == 0)
									bleHandler.post(new Runnable() {
										@Override
										public void run() {
											downloadMsg.setText(getString(R.string.message_update_db));
											progressBar.setProgress(0);
										}
									});
								if (j != inx) {
									sTime = System.currentTimeMillis();
									mSQLiteDatabase = SQLiteDatabase.openOrCreateDatabase("/data/data/com.tordeno.maestroconsole/songpack.db", null);
									queryAndInsert(mSQLiteDatabase, list.get(j), sql2, sql1);
									LOG("insert cost=" + (System.currentTimeMillis() - sTime));
									if (j == list.size() - 1 && downloadDialog != null) {
										downloadDialog.dismiss();
										downloadDialog = null;
									}
								}
							}
						} else
							LOG("is the old db..");
					}
					getEffectiveNationList();
					List<String> list1 = BLEUtils.queryNationList();
					List<String> list2 = BLEUtils.queryNationCodeList();
					int inx = list1.indexOf("OPM");
					LOG("inx=" + inx + ",list1.size=" + list1.size() + ",list2.size=" + list2.size());
					if (inx != -1) {
						list1.remove(inx);
						list1.add(0, "OPM");
						String s = list2.get(inx);
						list2.remove(inx);
						list2.add(0, s);
					}
					if (list1.size() == list2.size() && list1.size() > 0) {
						nationArray = list1.toArray(new String[list1.size()]);
						nationArrayIndex = list2.toArray(new String[list1.size()]);
						nationIndex = 0;
					}
					// download complete
					bleHandler.sendEmptyMessage(2);
					songDbIdList.clear();
				}
			});
		}
	}


	private File songDbFile(String id) {
		File base = new File("/data/data/com.tordeno.maestroconsole/songdbs");
		File f = new File(base, "songpack_" + id + ".db");
		try {
			if (f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator))
				return f;
		} catch (IOException e) {
			LOG("songDbFile error[" + e.getMessage() + "]");
		}
		return null;
	}

	private void getEffectiveNationList(){
		List<String> arrayIndex=new ArrayList<String>();
		List<String> arrays=new ArrayList<String>();
		for (int i = 0; i < nationArray.length; i++){
			arrayIndex.add(nationArrayIndex[i]);
			arrays.add(nationArray[i]);
		}
		Set<String> nations=BLEUtils.queryAllNations();
		LOG("all nations size="+nations.size()+",arrayIndex size="+arrayIndex.size());

		nationArray=new String[nations.size()];
		nationArrayIndex=new String[nations.size()];
		Object[] obj=nations.toArray();
		int index=0;
		for (int j=0;j<arrayIndex.size();j++){
			for (int i = 0; i < obj.length; i++) {
				if (obj[i].toString().equals(arrayIndex.get(j))){
					nationArrayIndex[index]=arrayIndex.get(j);
					nationArray[index]=arrays.get(j);
					index++;
					break;
				}
			}
		}
	}


	private void onCreateDB(){
		File f = new File("/data/data/com.tordeno.maestroconsole/songpack.db");
		String ids=mPrefers.getString("songids",null);
		String name="";
		String[] arr2=songDbIdList.toArray(new String[songDbIdList.size()]);
		Arrays.sort(arr2);
		for (int i=0;i<arr2.length;i++){
			name=name+arr2[i];
			if (i!=arr2.length-1)
				name=name+"-";
		}
		LOG("expect name-->"+name+",ids="+ids);
		if (ids !=null){
			String[] arr=ids.split("-");
			Arrays.sort(arr);
			// 判断数据库数量是否一致
			if (arr.length == arr2.length){
				for (int i = 0;i < arr.length;i++){
					if (!arr[i].equals(arr2[i])){
						isNew = true;
						break;
					}
				}
			}else {
				isNew = true;
			}

			LOG("isNew ? "+isNew);
			if (isNew){
				LOG("will delete the old.."+f.exists());
				if (f.exists()){
					f.delete();
				}
			}

		}else {
			isNew =true;
		}

		if (!f.exists()){
			SharedPreferences.Editor editor = mPrefers.edit();
			editor.remove("songids").apply();
			editor.putString("songids", name).apply();
			LOG("DB create success...");

		}else {
			mSQLiteDatabase = SQLiteDatabase.openOrCreateDatabase("/data/data/com.tordeno.maestroconsole/songpack.db", null);
		}
	}

	private void copyDB2Operate(File f ,String dst){
		try{
			LOG("start copyDB2Operate*****");
			InputStream input = new FileInputStream(f);
			FileOutputStream fos = new FileOutputStream(new File(dst));
			byte[] buffer = new byte[1024];
			int length;
			while ((length = input.read(buffer)) != -1) {
				fos.write(buffer, 0, length);
			}
			input.close();
			fos.close();
			LOG("end copyDB2Operate*****");

		}catch (Exception e){
			LOG("catch copyDB2Operate error["+e.getMessage()+"]");
		}
	}


	/**
	 * 歌曲信息入库
	 * @param db	操作db
	 * @param sqlInsert 插入语句
	 * @param sqlQuery	查询语句
	 */
	private void queryAndInsert(SQLiteDatabase db, String path , String sqlInsert, String sqlQuery){

		byte[] titleBg = null,singerBg = null,composerBg = null,writerBg = null;
		String title = null,singer = null,composer = null,writer = null;
		Cursor c;
		LOG("queryAndInsert****************");
		try {
			String sql = "select * from musicDB order by number" ;
			String sql2 = "update musicDB set update_sign_number=1 where number=";
			File dbFile = songDbFile(path);
			if (dbFile == null) {
				LOG("invalid db id=" + path);
				return;
			}
			SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(dbFile.getPath(),null);
			c = d.rawQuery(sql, null);
			sTime = System.currentTimeMillis();
			while (c.moveToNext()){
				int number = 0;
				try {
					int mType = c.getInt(c.getColumnIndex("nation"));
					int checked = c.getInt(c.getColumnIndex("checked"));
					if( mType == 2 && checked == 0){
						singerBg = c.getBlob(c.getColumnIndex("singer"));
					}else{
						singer = c.getString(c.getColumnIndex("singer"));
					}
					if( mType == 2 && checked == 0){
						titleBg = c.getBlob(c.getColumnIndex("title"));
					}else{
						title = c.getString(c.getColumnIndex("title"));
					}

					if( mType == 2 && checked == 0){
						composerBg = c.getBlob(c.getColumnIndex("composer"));
					}else{
						composer = c.getString(c.getColumnIndex("composer"));
					}

					if( mType == 2 && checked == 0){
						writerBg = c.getBlob(c.getColumnIndex("writer"));
					}else{
						writer = c.getString(c.getColumnIndex("writer"));
					}
					Cursor c1 = db.rawQuery(sqlQuery + c.getInt(c.getColumnIndex("number")), null);
					if (c1.moveToNext()) {
						number = c1.getInt(0);
						db.execSQL(sql2+c.getInt(c.getColumnIndex("number")));
					}
					c1.close();
					if (number == 0){
						if (mType == 2 && checked == 0) {
							db.execSQL(sqlInsert, new Object[]{c.getInt(c.getColumnIndex("number")), titleBg, singerBg, composerBg, writerBg, mType, c.getInt(c.getColumnIndex("checked")),1});
						}else
							db.execSQL(sqlInsert, new Object[]{c.getInt(c.getColumnIndex("number")), title, singer, composer, writer, mType, c.getInt(c.getColumnIndex("checked")),1});
					}
				}catch (Exception e){
					LOG("insert error ["+e.getMessage()+"]");
					e.printStackTrace();
				}
			}

			d.close();
		}catch (Exception e){
			LOG("queryAndInsert  exception["+e.getMessage()+"]");
			e.printStackTrace();
		}
	}


	private void showSyncDialog(int type ,int pro){
		if (syncDialog == null || !syncDialog.isShowing()){
			if (syncDialog != null && syncDialog.isShowing()){
				syncDialog.dismiss();
				syncDialog = null;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_sync_video, mViewPager, false);
			circle = (CircleProgress) view.findViewById(R.id.circle_progress);
			syncMessage = (TextView) view.findViewById(R.id.sync_video_message);
			syncMessage.setText(type == 0? getString(R.string.message_sync_bg_video):getString(R.string.message_download_record));
			circle.setProgress(0);
			syncDialog = builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK){
						return true;
					}
					return false;
				}
			}).setCancelable(false).create();
			syncDialog.setCanceledOnTouchOutside(false);
			Window mWindow = syncDialog.getWindow();
			mWindow.setBackgroundDrawableResource(android.R.color.transparent);
			syncDialog.show();
			mWindow.setContentView(view);
		}
		if (circle != null && syncMessage != null){
			circle.setProgress(pro);
			if (pro == 100){
				syncMessage.setText(type == 0 ? getString(R.string.message_sync_bg_video_complete):getString(R.string.message_download_record_complete));
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (syncDialog != null){
							syncDialog.dismiss();
							syncDialog = null;
						}
					}
				}, 500);
			}
		}
	}



	/**
	 * 创造快速滑动
	 *
	 */
	private void fling() {
		long startTime = SystemClock.currentThreadTimeMillis();
		MotionEvent motionEvent = MotionEvent.obtain(startTime,
				SystemClock.currentThreadTimeMillis(), MotionEvent.ACTION_DOWN,
				150, 500, 0);
		lvSongSearch.dispatchTouchEvent(motionEvent);

		motionEvent = MotionEvent.obtain(startTime,
				SystemClock.currentThreadTimeMillis(), MotionEvent.ACTION_MOVE,
				150, 300, 0);
		lvSongSearch.dispatchTouchEvent(motionEvent);

	}

	@SuppressWarnings("deprecation")
	private void createFooterView() {
		mLoadLayout = new LinearLayout(this);
		mLoadLayout.setMinimumHeight(60);
		mLoadLayout.setGravity(Gravity.CENTER);
		mLoadLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams mProgressBarLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mProgressBarLayoutParams.gravity = Gravity.START;
		ProgressBar mProgressBar = new ProgressBar(this);
		mProgressBar.setPadding(0, 0, 15, 0);
		mLoadLayout.addView(mProgressBar, mProgressBarLayoutParams);

		LinearLayout.LayoutParams mTipContentLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView mTipContent = new TextView(this);
		mTipContent.setTextColor(Color.parseColor("#ffffff"));
		mTipContent.setText(getString(R.string.msg_loading));
		mLoadLayout.addView(mTipContent, mTipContentLayoutParams);
	}

	private void showToast(String msg, boolean isLong){
		if (toast != null)
			toast.cancel();
		toast = new Toast(getApplicationContext());
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_toast, mViewPager, false);
		TextView textView = (TextView) view.findViewById(R.id.toast_textview);
		toast.setView(view);
		toast.setGravity(Gravity.BOTTOM, 1, 100);
		if (textView != null){
			textView.setText(msg);
		}
		if (isLong)
			toast.setDuration(Toast.LENGTH_LONG);
		else
			toast.setDuration(Toast.LENGTH_SHORT);

		toast.show();
	}

	private void showToast(String msg){
		showToast(msg, false);
	}

	private void navSelected(int index) {
		if (index < 5) {
			for (int i = 0; i < 5; i++) {
				navImages[i].setSelected(false);
				navTexts[i].setTextColor(Color.parseColor("#FFFFFF"));
			}
			navImages[index].setSelected(true);
			navTexts[index].setTextColor(getResources().getColor(
					R.color.color_blue));
		}
	}



}
