package com.tordeno.maestroconsole;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordeno.maestroconsole.bean.BgvInfo;
import com.tordeno.maestroconsole.bean.MusicItem;
import com.tordeno.maestroconsole.ble.BLEUtils;
import com.tordeno.maestroconsole.ble.BluetoothLeClass;
import com.tordeno.maestroconsole.util.CustomAdapter;
import com.tordeno.maestroconsole.util.Utils;
import com.tordeno.maestroconsole.view.NoScrollViewPager;
import com.tordeno.maestroconsole.view.SideBar;
import com.tordeno.maestroconsole.view.WheelView;
import com.tordeno.maestroconsole.wifi.ReceiveCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainPage extends Activity implements View.OnClickListener,ReceiveCallback,
		SideBar.OnTouchingLetterChangedListener{
	MusicItem bleItem;
	boolean connectOn;
	int count;
	int curSongNumber;
	CustomAdapter customAdapter;
	CustomAdapter customAdapter2;
	boolean dataUpdated;
	DeviceAdapter deviceAdapter;
	boolean downloadBgv;
	AlertDialog downloadDialog;
	private String[] favArray;
	int favIndex;
	boolean isAnswering;
	boolean isBtConnected;
	boolean isExiting;
	boolean isFavSync;
	boolean isLoading;
	ListView lvSongSearch;
	BluetoothLeClass mBLE;
	AlertDialog mDeviceAlert;
	SongListAdapter mFavAdapter;
	int mLastItem;
	LinearLayout mLoadLayout;
	ProgressBar mProgress;
	SongListAdapter mReservedAdapter;
	SongListAdapter mSongAdapter;
	NoScrollViewPager mViewPager;
	int playMode;
	boolean playState;
	ProgressBar progressBar;
	SurfaceView surfaceBgv;
	TextView titleRec;
	WheelView wheelView;
	final List<Object> reservedList;
	private String downloadPath;
	String lastCMDStr;
	List<String> songDbIdList;
	long sTime;
	private int reservedIndex;
	private Runnable resetRunnable;
	int connectType;
	private String receiveMsg;

	/**
	 * Holds the activity through a WeakReference so queued BLE messages do not keep a finished
	 * activity alive.
	 */
	static class BLEHandler extends Handler {
        private final WeakReference<MainPage> mActivity;  
        
        public BLEHandler(MainPage activity) {  
        	mActivity = new WeakReference<MainPage>(activity);  
        }
		@Override
		public void handleMessage(Message msg) {
			final  MainPage activity = mActivity.get();
			switch (msg.what) {
			// song list received from the device
			case 2:
				// Drops other queued update messages so one refresh covers them all.
				removeMessages(2);
				activity.unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_SONG_QUERY,"",true);

				activity.updateSongList();
				activity.mProgress.setVisibility(View.GONE);
				activity.lvSongSearch.setVisibility(View.VISIBLE);
				
				if(activity.reservedIndex==0){
					activity.mReservedAdapter.setData(activity.reservedList,1);
				}
				activity.customAdapter.setData(activity.reservedList);
				if(activity.downloadDialog!=null){
					activity.downloadDialog.dismiss();
					activity.downloadDialog = null;
				}
				post(new Runnable() {
					
					@Override
					public void run() {
						if(activity.mDeviceAlert!=null)
						activity.mDeviceAlert.dismiss();
						if(activity.deviceAdapter!=null)
						activity.deviceAdapter.notifyDataSetChanged();
					}
				});
				
				
				if(activity.playState){
					// This check only logs; the lookup below still runs with the same number.
					if(activity.curSongNumber<=0) LOG("wrong song number="+activity.curSongNumber);
					MusicItem item = BLEUtils.queryItemByNumber(activity.curSongNumber);
					if(item==null) {
						LOG("the song number="+activity.curSongNumber+" not found.");
						// Leaving the case here skips setting dataUpdated.
						break;
					}
					// With no current item in play mode 1, the video starts only when the song has
					// no lyric file. Otherwise bleItem is just replaced and its info is shown on a
					// later loop pass.
					if(activity.bleItem==null&&activity.playMode==1){
						activity.bleItem = item;
						File f2= new File("/mnt/sdcard/karaoke/lyric/"+activity.bleItem.getSongNumber()+".lyric.txt");
						if(!f2.exists()) activity.playVideo();
					}else{
						activity.bleItem = item;
						post(new Runnable() {
							
							@Override
							public void run() {
								activity.displaySongInfo();
							}
						});
					}
				}
				activity.dataUpdated = true;
				break;
			// download progress
			case 6:
				int per = msg.arg1;
				activity.progressBar.setProgress(per);
				break;
			case 8:
				activity.showToast(activity.getString(R.string.unknown_error));
				break;
			// raw data received over BLE
			case 9:
				final byte[] bytes = (byte[]) msg.obj;
				final String hex = BLEUtils.bytes2HexString(bytes);

				// Each packet's hex text is appended to receiveMsg rather than replacing it, so
				// subUsefulCmd always works on everything received so far.
				activity.receiveMsg += hex;
				activity.subUsefulCmd();
				break;
			// BLE connected
			case 10:
				activity.showToast(activity.getString(R.string.ble_connected));
				activity.connectOn = true;
				activity.connectType = 1;
				activity.updateConnectStatus();
				activity.wheelView.setItems(Arrays.asList(activity.favArray));
				activity.titleRec.setVisibility(View.INVISIBLE);

				post(activity.resetRunnable);
				if(activity.mBLE!=null) activity.mBLE.stopScan();
				if(activity.mDeviceAlert!=null){
					if(activity.mDeviceAlert.isShowing()) activity.mDeviceAlert.dismiss();
				}
				// A new connection starts with an empty song database id list.
				activity.songDbIdList.clear();
				break;
			// BLE disconnected
			case 11:
				activity.showToast(activity.getString(R.string.ble_disconnected));
				LOG("BLE disconnected@@@@@@@");
				activity.connectOn = false;
				activity.connectType = -1;
				activity.isFavSync = false;
				activity.updateConnectStatus();
				activity.deviceAdapter.onSelected(-1);
				
				// Reserved songs are kept while the classic Bluetooth link is still up. The id
				// list also survives while a page is loading.
				if(!activity.isBtConnected){
					activity.reservedList.clear();
					if(!activity.isLoading){
							activity.songDbIdList.clear();
					}
					
					
					if(activity.reservedIndex==0){
						activity.mReservedAdapter.setData(activity.reservedList,1);
					}
					activity.customAdapter.setData(activity.reservedList);					
				}
				Utils.songStart = false;
				if(activity.playMode==1){
					activity.backMain(null);
				}
				break;
			case 12:
				activity.showToast(activity.getString(R.string.create_favorite_error));
				break;
			// a command got no answer in time: resend it, or wait longer while the device is still answering
			case 14:
				Object obj = msg.obj;
				if(obj==null) return;
				String obStr = String.valueOf(obj);
				// A timeout only acts if its command is still the last one sent; a timeout for an
				// older command finds a different lastCMDStr and is ignored.
				if(activity.lastCMDStr.equals(obStr)){
					boolean notReset = false;
					// For the song query, silence means resend. If answers arrived since the last
					// check, the timeout is re-armed for 3000 ms and isAnswering is cleared, so
					// the next timeout resends unless more answers come in.
					if(activity.lastCMDStr.equals("AA0400")){
						if(!activity.isAnswering){
							activity.lastCMDStr="";
							activity.unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_SONG_QUERY,"",true);
							LOG("CMD_TYPE_SONG_QUERY AGAIN******");
						}else{
							removeMessages(14);
							Message obtrReset = obtainMessage(14);
							obtrReset.obj = activity.lastCMDStr;
							sendMessageDelayed(obtrReset, 3000);
							LOG("extend the reset time of SONG_QUERY by 5s");
							activity.sTime = System.currentTimeMillis();
							activity.isAnswering = false;
						}
						notReset = true;
					}
					// Favourite queries follow the same rule, but a resend first resets the
					// favourite data and shows the current favourite list again.
					if(activity.lastCMDStr.startsWith("AA0F010")){
						if(!activity.isAnswering){
							activity.lastCMDStr="";
							Utils.reset();
							activity.mFavAdapter.setData(Utils.favArray[activity.favIndex],1);
							activity.unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_FAV_QUERY,"00",true);
							LOG("CMD_TYPE_FAV_QUERY AGAIN******");
						}else{
							removeMessages(14);
							Message obtrReset = obtainMessage(14);
							obtrReset.obj = activity.lastCMDStr;
							sendMessageDelayed(obtrReset, 3000);
							LOG("extend the reset time of FAV_QUERY by 5s");
							activity.isAnswering = false;
						}
						
						notReset = true;
					}
					// Any other command is not retried; clearing lastCMDStr stops later timeouts
					// from matching it.
					if(!notReset){
						activity.lastCMDStr="";
					}
				}

				break;
			case 15:
				activity.mBLE.send(activity.lastCMDStr);
				break;
			case 16:
				activity.unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_QUERY_SYSTEM_STATUS,"01",true);
				break;
			case 17:
				if(activity.mProgress.getVisibility()!=View.VISIBLE) {
					activity.mProgress.setVisibility(View.VISIBLE);
					activity.lvSongSearch.setVisibility(View.GONE);
				}
				activity.unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_QUERY_SONGDB_ID,"",true);
				break;
			case 18:
				removeCallbacks(activity.resetRunnable);
				post(activity.resetRunnable);
			
				break;
			// start a BLE scan when no device is listed
			case 35:
				// Scans only when nothing is listed, the app is not exiting, BLE is available and
				// no device is connected.
				if(!activity.isExiting&&activity.deviceAdapter.getCount()<=0&&activity.mBLE!=null&&!activity.connectOn){
					activity.deviceAdapter.reset();
					activity.mBLE.startScan();
				}
				break;
			case 36:
				// Other queued discovery messages are dropped; only this message's device is
				// added.
				removeMessages(36);
				BluetoothDevice device = (BluetoothDevice) msg.obj;
				activity.deviceAdapter.addDevice(device);
				break;
			// rename a BLE device and store its new name
			case 37:
				String newName = msg.obj.toString();
				int pos = msg.arg1;
				// deviceNames and mLeDevices are parallel, so the new name goes in at the same
				// index. pos must be valid in both lists.
				String name = activity.deviceAdapter.deviceNames.get(pos);
				activity.deviceAdapter.deviceNames.remove(pos);
				activity.deviceAdapter.deviceNames.add(pos,newName);
				activity.saveAddress(activity.deviceAdapter.mLeDevices.get(pos).getAddress(), activity.deviceAdapter.deviceNames.get(pos));
				activity.deviceAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};
	
	static class MessageHandler extends Handler {  
        private final WeakReference<MainPage> mActivity;  
        
        public MessageHandler(MainPage activity) {  
        	mActivity = new WeakReference<MainPage>(activity);  
        }
		
		@Override
		public void handleMessage(android.os.Message msg) {
			final  MainPage activity = mActivity.get();
			if(activity!=null){
			switch (msg.what) {
			// show the next 100 songs of the list
			case 0:
				removeMessages(0);
				activity.isLoading = false;
				// The visible count grows by 100 per page, capped at the list size. With count 200
				// and 250 songs it becomes 250.
				if(activity.mSongAdapter.count+100<=activity.mSongAdapter.list.size()){
					activity.mSongAdapter.count = activity.mSongAdapter.count+100;
				}else{
					activity.mSongAdapter.count = activity.mSongAdapter.list.size();
				}
				activity.mSongAdapter.notifyDataSetChanged();
				activity.lvSongSearch.setSelection(activity.mLastItem);
				if(activity.lvSongSearch.getFooterViewsCount()!=0) 
					activity.lvSongSearch.removeFooterView(activity.mLoadLayout);
				break;
			// jump to a position, showing 100 songs past it
			case 1:
				final int posi = msg.arg1;
				removeMessages(1);
				activity.isLoading = false;
				LOG("selection position="+posi);
				if(posi!=-1){
					// Shows 100 songs past the target, capped at the list size. With posi 40 and
					// 500 songs the count is 140; with 120 songs it is 120. A posi of -1 leaves
					// the count as it is.
					if(posi+100<activity.mSongAdapter.list.size()){
						activity.mSongAdapter.count = posi+100;
					}else{
						activity.mSongAdapter.count = activity.mSongAdapter.list.size();
					}
				}
				activity.mSongAdapter.notifyDataSetChanged();
				// Posted, so the selection runs after this message, once the list has handled
				// notifyDataSetChanged.
				post(new Runnable() {
					
					@Override
					public void run() {
						activity.lvSongSearch.setSelection(posi);
					}
				});
				if(activity.lvSongSearch.getFooterViewsCount()!=0) 
					activity.lvSongSearch.removeFooterView(activity.mLoadLayout);
				break;
			case 2:
				LOG("MSG_UPDATE_SONG_LIST@@@@@@@@@@@@@");
				removeMessages(2);
				activity.mProgress.setVisibility(View.GONE);
				activity.lvSongSearch.setVisibility(View.VISIBLE);
				
				
				if(activity.reservedIndex==0){
					activity.mReservedAdapter.setData(activity.reservedList,2);		
				}
				activity.customAdapter.setData(activity.reservedList);
				break;
			case 3:
				LOG("MSG_RESELECT_LETTER**********");
				String str = msg.obj.toString();
				if(activity.mSongAdapter!=null) activity.onTouchingLetterChanged(str);
				break;
			case 4:
				try {
					List selectList = (List) msg.obj;
					activity.mProgress.setVisibility(View.GONE);
					activity.lvSongSearch.setVisibility(View.VISIBLE);
					
					activity.mSongAdapter.setData(selectList,activity.connectType);
				} catch (Exception e) {
					e.printStackTrace();
					LOG("update list error["+e.getMessage()+"]");
				}
				break;
			// wifi device found
			case 5:
				String ip = msg.obj.toString();
				// Drops a leading "/" from the address text before it is used as a key and label.
				if(ip.startsWith("/")) ip = ip.substring(1);
				activity.deviceAdapter.addDevice(ip);
				break;
			// background video download progress
			case 6:
				BgvInfo item = (BgvInfo) msg.obj;
				if(item.getProgressBar()!=null){
					int pro = msg.arg1;
					item.getProgressBar().setProgress(pro);
					// A progress of 100 means the download is finished: the bar and button are
					// hidden and no background video download is marked as running.
					if(item.getProgressBar().getProgress()==100){
						item.getProgressBar().setVisibility(View.INVISIBLE);
						item.getDownloadBtn().setVisibility(View.INVISIBLE);
						activity.showToast(activity.getString(R.string.bgv_download_end));
				        activity.downloadPath="";
				        activity.downloadBgv=false;
					}
				}
				break;
			case 7:
				if(activity.playMode==1)
				activity.surfaceBgv.setVisibility(View.VISIBLE);
				activity.customAdapter2.setData(Utils.KARAOKE_BGV_LIST);
				break;
			case 13:
				removeMessages(13);
				if(activity.lvSongSearch.getFooterViewsCount()!=0) 
					activity.lvSongSearch.removeFooterView(activity.mLoadLayout);
				break;
			default:
				break;
			}
			}
		}
	};

	/**
	 * Highlights one sort type with the selected icon and blue text. The two icon arrays are read
	 * by the same position as sort_types, so all three must be the same length.
	 */
	class SortAdapter extends BaseAdapter{
		String[] sortNames;
		Holder holder;
		int selected = 0;
		TypedArray normalIcons;
		TypedArray selectedIcons;
		public SortAdapter(){
			sortNames = getResources().getStringArray(R.array.sort_types);
			normalIcons = getResources().obtainTypedArray(R.array.sort_text_normal_icons);
			selectedIcons = getResources().obtainTypedArray(R.array.sort_text_selected_icons);
		}

		@Override
		public int getCount() {
			return sortNames.length;
		}

		@Override
		public Object getItem(int position) {
			return sortNames[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				holder = new Holder();
				
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_text_sort_list, mViewPager, false);
				holder.sortIcon = (ImageView) convertView.findViewById(R.id.sort_text_icon);
				holder.sortText = (TextView) convertView.findViewById(R.id.sort_text_text);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			holder.sortText.setText(sortNames[position]);
			
			if(selected==position){
				holder.sortIcon.setImageDrawable(selectedIcons.getDrawable(position));
				holder.sortText.setTextColor(getResources().getColor(R.color.color_blue));
			}else{
				holder.sortIcon.setImageDrawable(normalIcons.getDrawable(position));
				holder.sortText.setTextColor(getResources().getColor(android.R.color.white));
			}
			return convertView;
		}
		
		public void selected(int pos){
			selected = pos;
			notifyDataSetChanged();
		}
		
		class Holder{
			ImageView sortIcon;
			TextView sortText;
		}
		
	}

	/**
	 * deviceList holds every listed entry, BLE and wifi, in display order. mLeDevices and
	 * deviceNames are parallel lists for BLE devices only, and devices holds wifi addresses only.
	 */
	class DeviceAdapter extends BaseAdapter{
		private List<String> devices = new ArrayList<>();
		private List<Device> deviceList = new ArrayList<>();
		int selectedId = -1;
		private ArrayList<BluetoothDevice> mLeDevices;
		private List<String> deviceNames = new ArrayList<>();
		public DeviceAdapter(){
			mLeDevices = new ArrayList<>();
		}
		public void addDevice(BluetoothDevice device) {
			// A device is added once; a repeat discovery changes nothing.
			if(!mLeDevices.contains(device)) {
				mLeDevices.add(device);
				// Without a name, the device is listed by its address with a default model.
				if(TextUtils.isEmpty(device.getName())){
					Device d = new Device();
					d.deviceInfo = device.getAddress();
					d.deviceType = 1;
					d.model = "KC901";
					deviceList.add(d);
					deviceNames.add(d.deviceInfo);
				}else{
					Device d = new Device();
					if(device.getName().equalsIgnoreCase("KARAOKE PLAYER")){
						// Colons are removed, so the 17-character address becomes 12 hex digits
						// and substring(6) keeps the last 6 as a suffix.
						d.deviceInfo = "MSMP" + "(" + device.getAddress().replaceAll(":", "").substring(6)+")";
					}else{
						d.deviceInfo = device.getName() + "(" + device.getAddress().replaceAll(":", "").substring(6)+")";
					}
					// Names not matched here leave model null.
					if(device.getName().equalsIgnoreCase("MAESTRA")||device.getName().equalsIgnoreCase("MAESTRO")){
						d.model = "MS807";
					}else if(device.getName().equalsIgnoreCase("KARAOKE PLAYER")){
						d.model = "KC807";
					}else if(device.getName().equalsIgnoreCase("7000JB HD PLUS")){
						d.model = "KC901";
					}else if(device.getName().equalsIgnoreCase("ARRAY")){
						d.model = "KC903";
					}
					d.deviceType = 1;
					deviceList.add(d);
					deviceNames.add(d.deviceInfo);
				}
				LOG("new device add1>>>>>--name "+deviceNames+",count="+getCount());
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Wifi devices are deduplicated by address, independently of the BLE lists.
		 */
		public void addDevice(String ip) {
			if(!devices.contains(ip)) {
				Device d = new Device();
				if(BLEUtils.DEVICE_MODEL.equalsIgnoreCase("KA901")&&BLEUtils.DEVICE_VENDOR.equalsIgnoreCase("MEGASOUND")){
					d.deviceInfo =  "EXODUS" + "(" + ip+")"; 
				}else{
					d.deviceInfo =  ip; 
				}
				d.deviceType = 2;
				d.ip = ip;
				d.model = "KA902";
				deviceList.add(d);
				devices.add(d.ip);
				notifyDataSetChanged();
				LOG("new device add2>>>>>--name "+d.deviceInfo+",device.model="+BLEUtils.DEVICE_MODEL+",device.vendor="+BLEUtils.DEVICE_VENDOR+",count="+getCount());
			}
		}
		
		public void setSelected(String ip){
			selectedId = devices.indexOf(ip);
			notifyDataSetChanged();
		}
		public void resetSelected(){
			selectedId = -1;
			notifyDataSetChanged();
		}
		/**
		 * Empties every list and clears the selection, so a later scan starts from nothing.
		 */
		public void reset(){
			if(mLeDevices.size()!=0) mLeDevices.clear();
			if(deviceNames.size()!=0) deviceNames.clear();
			devices.clear();
			deviceList.clear();
			selectedId=-1;
			notifyDataSetChanged();
		}
		/**
		 * Relies on deviceNames and mLeDevices sharing indexes. With duplicate names the first
		 * match wins, and an unknown name gives null.
		 */
		public BluetoothDevice getDevice(String deviceInfo){
			if(deviceNames.contains(deviceInfo)){
				int i =  deviceNames.indexOf(deviceInfo);
				return mLeDevices.get(i);
			}
			return null;
		}
		@Override
		public int getCount() {
			return deviceList.size();
		}

		@Override
		public Object getItem(int position) {
			return deviceList.get(position);
		}

		public void onSelected(int id){
			selectedId = id;
			notifyDataSetChanged();
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if(convertView==null){
				holder = new Holder();
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_device, parent, false);
				holder.deviceName = (TextView) convertView.findViewById(R.id.device_ip);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			holder.deviceName.setText(deviceList.get(position).deviceInfo);
			if(position==selectedId){
				holder.deviceName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.base_blue));
			}else{
				holder.deviceName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
			}
			return convertView;
		}
		
		class Holder{
			TextView deviceName;
			TextView deviceStatus;
		}
		class Device{
			String deviceInfo;
			String ip;
			int deviceType;
			String model;
		}
	}

}
