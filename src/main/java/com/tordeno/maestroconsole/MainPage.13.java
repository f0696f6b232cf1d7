package com.tordeno.maestroconsole;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.tordeno.maestroconsole.bean.KaraokeInfo;
import com.tordeno.maestroconsole.bean.MusicItem;
import com.tordeno.maestroconsole.ble.BLEUtils;
import com.tordeno.maestroconsole.ble.BluetoothLeClass;
import com.tordeno.maestroconsole.tcp.UdpClient;
import com.tordeno.maestroconsole.util.Utils;
import com.tordeno.maestroconsole.view.NoScrollViewPager;
import com.tordeno.maestroconsole.view.SideBar;
import com.tordeno.maestroconsole.wifi.ReceiveCallback;
import com.tordeno.maestroconsole.wifi.WifiUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainPage extends Activity implements
        View.OnClickListener, ReceiveCallback, SideBar.OnTouchingLetterChangedListener{

    NoScrollViewPager mViewPager;
    ListView lvSongSearch;
    LinearLayout mLoadLayout;
    TextView favNotice;

    SongListAdapter mSongAdapter;

    ImageView connectStatusIcon;
    TextView connectStatus;

    UdpClient udpClient;
    int connectType;
    ImageView bgvButton;
    BluetoothLeClass mBLE;

    final List<String> cmdList;
    boolean isPoweredUp = false;
    boolean connectOn =false;

    AlertDialog mDeviceAlert;

    boolean dataUpdated;
    boolean isLoading;
    boolean inSearchMode;
    int sortIndex;
    int favIndex;

    private int reservedIndex;
    String deviceModel;
    private String receiveMsg;
    int timeCount;

    boolean playState;
    int playMode;
    boolean initDone;

    private int audioCurrentPlayTime;
    private String currentIp;
    String hexStr;
    Handler handler;
    Handler bleHandler;

    /**
     * connectType 1 shows the Bluetooth icon and any other value shows the Wi-Fi icon.
     * Disconnecting also hides the BGV button and clears currentIp.
     */
    private void updateConnectStatus(){
        if(connectOn){
            if(connectType==1) {
                connectStatusIcon.setImageResource(R.drawable.remote_bt_connected);
            }
            else{
                connectStatusIcon.setImageResource(R.drawable.wifi_connected);
            }
            connectStatus.setText(String.format(getString(R.string.device_status_info),currentIp));


        }
        else{
            connectStatusIcon.setImageResource(R.drawable.network_state_disconnected);
            connectStatus.setText(getString(R.string.click_open_device_list));
            bgvButton.setVisibility(View.INVISIBLE);
            currentIp = "";
        }
    }



    /**
     * Dismisses the device dialog, stops the BLE scan and clears the UDP hosts found so far. Each
     * step is skipped when its object is missing.
     */
    private void stopScan(){
        if(mDeviceAlert!=null && mDeviceAlert.isShowing()){
            mDeviceAlert.dismiss();
        }
        if(mBLE!=null) {
            mBLE.stopScan();
        }
        if(udpClient!=null){
            udpClient.hostList.clear();
        }

    }

    /**
     * Builds an outgoing frame as hex text: "AA", the command type, the payload length in bytes,
     * then the payload. Only query-status and play-state commands pass before power-up; anything
     * else is refused with a toast on the handler thread.
     */
    private void unionHexString(BLEUtils.CMDTYPE type,String load,boolean isHexString){
        if(isPoweredUp||type==BLEUtils.CMDTYPE.CMD_TYPE_QUERY_SYSTEM_STATUS
                ||type==BLEUtils.CMDTYPE.CMD_TYPE_PLAY_STATE){
            if(load==null){
                load="";
            }
            // Plain text is turned into hex first, so the length below counts bytes, not
            // characters. A null load becomes empty and gives a length of 0.
            if(!isHexString){
                load = BLEUtils.bytes2HexString(load.getBytes());
            }
            String hexStr1 = "AA";
            String typeLen = BLEUtils.intToHexString(type.getValue());

            hexStr1+=typeLen;
            // The length is the number of hex pairs, so a 4-character payload such as "3132" is
            // sent with a length of 2.
            typeLen = BLEUtils.intToHexString(load.length()/2);
            hexStr1+=typeLen;
            hexStr1+=load;
            // Frames are only queued while a BLE object exists; otherwise the command is logged
            // and dropped.
            if(mBLE!=null) {
                cmdList.add(hexStr1); // 存入列表
            }
            else{
                LOG("avaiable cmd since ble is not supported");
            }

        }
        else{
            LOG("FAILED CMD TYPE*********"+type);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showToast(getString(R.string.system_isup_warning));
                }
            });
        }
    }

    /**
     * Pulls complete frames out of the hex receive buffer and calls itself until no complete frame
     * is left. A partial frame stays in receiveMsg until more data arrives. If neither marker is
     * present, the whole buffer is discarded.
     */
    private void subUsefulCmd(){
        int headIndex;
        int len;
        if(receiveMsg.contains("AA") || receiveMsg.contains("F5")){
            // F5 frames are handled before AA frames. Each one is 10 hex characters, and
            // everything up to the end of the frame is cut from the buffer.
            headIndex = receiveMsg.indexOf("F5");
            if(headIndex!=-1 && receiveMsg.length()>=headIndex+10){
                String songPlayTimeRead = receiveMsg.substring(headIndex,headIndex+10);
                receiveMsg = receiveMsg.substring(headIndex+10);
                // Only one F5 frame in ten updates the play time. Characters 2 to 8 are a 24-bit
                // hex value, so "F5000064xx" gives 100.
                if(timeCount==0) {
                    Utils.audioCurrentPlayTime = Integer.parseInt(songPlayTimeRead.substring(2, 8), 16);
                    LOG("new time="+Utils.audioCurrentPlayTime);
                }
                timeCount++;
                timeCount = timeCount%10;
                // The first F5 frame after songStart was cleared marks the song as started and
                // switches the BGV icon on bleHandler's thread.
                if(!Utils.songStart){
                    Utils.songStart = true;
                    bleHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(initDone) {
                                bgvButton.setImageResource(R.drawable.bgv_selected);
                            }
                            else{
                                bgvButton.setImageResource(R.drawable.btn_bgv_pressed);
                            }

                            if(playMode==0 && dataUpdated && playState){
                            }
                        }
                    });
                }
                subUsefulCmd();
            }
            else{
                // An AA frame is "AA", type, length and a trailing checksum, which is 8 hex
                // characters plus 2 per payload byte. With a length byte of 01 the frame is 10
                // characters long.
                headIndex = receiveMsg.indexOf("AA");
                if (headIndex!=-1 && receiveMsg.length()>=headIndex+8 ) {
                    len = Integer.parseInt(receiveMsg.substring(headIndex + 4, headIndex + 6),
                            16);
                    if (receiveMsg.length() >= headIndex + 8 + len * 2) {
                        String tmp = receiveMsg.substring(headIndex,
                                headIndex + 8 + len * 2);
                        receiveMsg = receiveMsg.substring(headIndex + 8 + 2 * len);
                        // The frame is removed from the buffer even when its checksum fails, so
                        // one bad frame cannot stall parsing.
                        if (cmdSumCheck(tmp)) {
                            onMessageReceive(tmp);
                        }
                        subUsefulCmd();
                    }
                }
            }
        }
        else{
            receiveMsg = "";
        }
    }
    /**
     * Sums every byte except the last one modulo 256 and compares the result with that last byte.
     * For "AA010105B1": AA+01+01+05 = B1, so the frame is valid.
     */
    private boolean cmdSumCheck(String s){
        boolean valid = false;
        if(s.length()>=2){
            byte sum = 0;
            String sumStr = s.replace(" ", "");
            int string_len = sumStr.length() - 2;
            int len = string_len / 2;
            // An odd-length string gets a leading zero so the hex pairs line up.
            if (string_len % 2 == 1)
            {
                // 开头补0
                sumStr = "0" + sumStr;
                len++;
            }

            for (int i = 0; i < len; i++) {
                sum += (byte) Integer.parseInt(sumStr.substring(i * 2, i * 2+2),16);
            }
            String localSumCheck = Integer.toHexString(sum&0xff).toUpperCase();
            String receiveSum = s.substring(s.length()-2);
            // toHexString drops leading zeros, so "0B" is compared as "B". The received checksum
            // must be upper-case to match.
            if(receiveSum.startsWith("0")){
                receiveSum = receiveSum.substring(1);
            }
            if(!localSumCheck.equals(receiveSum)){
                LOG("checking sum fail sumcheck="+localSumCheck.toUpperCase()+",sum receive="+s.substring(s.length()-2));
            }
            else{
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Returns the first row whose name (type 0) or singer (any other type) starts with the given
     * letter, ignoring case, or -1 if none does. dataType 1 reads MusicItem rows; every other
     * value reads KaraokeInfo rows.
     */
    public int getPositionForSection(String str,int type) {
        String sort;
        for (int i = 0; i < mSongAdapter.list.size(); i++) {
            if(mSongAdapter.dataType==1) {
                if (type == 0) {

                    sort = ((MusicItem)mSongAdapter.list.get(i)).getSongName();
                } else {
                    sort = ((MusicItem)mSongAdapter.list.get(i)).getSinger();
                }
            }
            else{
                if (type == 0) {

                    sort = ((KaraokeInfo)mSongAdapter.list.get(i)).getName();
                } else {
                    sort = ((KaraokeInfo)mSongAdapter.list.get(i)).getArtist();
                }
            }
            if (!TextUtils.isEmpty(sort)) {
                String firstPinyinChar = sort.substring(0, 1);
                if (str.toUpperCase().equals(firstPinyinChar.toUpperCase())) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        // Letter jumps do nothing in sort mode 2 unless a search is active.
        if(!inSearchMode && sortIndex==2){
            return;
        }
        // While a load is running, the letter is re-posted as message 3 after 500 ms instead of
        // being dropped.
        if (!isLoading) {
            isLoading = true;
            // The loading footer is added only once, even across repeated jumps.
            if (lvSongSearch.getFooterViewsCount() == 0)
                lvSongSearch.addFooterView(mLoadLayout);
            Message msg = handler.obtainMessage(1);
            // The position may be -1 when no row matches.
            msg.arg1 = getPositionForSection(s,sortIndex);
            handler.sendMessage(msg);

        }else {
            Message msg = handler.obtainMessage(3);
            msg.obj = s;
            handler.sendMessageDelayed(msg, 500);
        }
    }

    /**
     * type 1 enables the reserved-list behaviour, and type 2 controls favNotice and shows delete
     * icons. count limits the rows shown to at most 100 out of list.
     */
    class SongListAdapter extends BaseAdapter {

        List list=new ArrayList();
        private int expandItemId=-1;
        int count=100;
        int type=0;
        int dataType=0;

        public SongListAdapter(int type_) {
            this.type = type_;
        }

        @Override
        public int getCount() {
            // An empty list always reports 0 rows, whatever value count holds.
            return list.size()==0?0:count;
        }


        public void move(int from,int to){
            // `to` is checked against the size before the removal, so moving to the last index
            // works only when the item starts out earlier in the list.
            if(from<list.size() && to<list.size()) {
                Object tmp = getItem(from);
                remove(from);
                add(tmp, to);
                notifyDataSetChanged();
            }
            else{
                LOG("Invalid position>>>>>>>from="+from+",to="+to+",size="+list.size());
            }
        }
        public void remove(int position){
            if(position<list.size()) {
                // count follows the list size only while every row is shown. While rows are held
                // back by the 100 cap, count stays the same.
                if (count == list.size()) {
                    count--;
                }
                list.remove(position);
                notifyDataSetChanged();
                LOG("remove after  count="+count);
            }
        }

        public void add(Object item,int position){
            if (count == list.size()) {
                count++;
            }
            list.add(position, item);
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        /**
         * Replaces the list by reference and clears any expanded row. At most 100 rows are shown
         * at first.
         */
        public void setData(List list_, int dataType_) {
            this.list = list_;
            dataType = dataType_;
            if (list_.size() >= 100) {
                count = 100;
            } else {
                count = list_.size();
            }

            expandItemId=-1;
            notifyDataSetChanged();
            // Only the type 2 list shows favNotice, and only while it is empty.
            if(type==2) {
                if (list.size() > 0) {
                    favNotice.setVisibility(View.INVISIBLE);
                } else {
                    favNotice.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Tapping the expanded row again collapses it. Only one row can be expanded at a time.
         */
        public void openExpand(int pos){
            if(expandItemId==pos){
                expandItemId=-1;
            }
            else {
                expandItemId = pos;
            }
            notifyDataSetChanged();
        }
        public int getExpandPosition(){
            return expandItemId;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                // Listeners are attached only when a view is created, and they read expandItemId
                // when clicked, not the position. A recycled view therefore always acts on the
                // currently expanded row.
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_songlist, mViewPager, false);
                holder = new Holder();
                holder.songNumber = (TextView) convertView.findViewById(R.id.song_number);
                holder.singer = (TextView) convertView.findViewById(R.id.song_singer);
                holder.songName = (TextView) convertView.findViewById(R.id.song_name);
                holder.songExpand = (RelativeLayout)convertView.findViewById(R.id.song_expand);
                holder.operateInsert = (ImageView) holder.songExpand.findViewById(R.id.operate_insert);
                holder.operateAppend = (ImageView) holder.songExpand.findViewById(R.id.operate_append);
                holder.operatePlay = (ImageView) holder.songExpand.findViewById(R.id.operate_play);
                holder.operateFav = (ImageView) holder.songExpand.findViewById(R.id.operate_favorite);
                holder.operateInsert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(expandItemId!=-1) {
                            if(type==1){
                                // In reservedIndex 0, insert moves the expanded item to position
                                // 0. It does nothing when the item is already first.
                                if(reservedIndex == 0){
                                    if(expandItemId>0 && dataType>0){
                                        if(dataType==1) {
                                            MainPage.this.unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_SONG_MOVE,
                                                    Utils.intToHexString(expandItemId) + Utils.intToHexString(0), true);
                                        }
                                        else if(dataType==2){
                                            unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_SONG_MOVE,
                                                    WifiUtils.getStringPos(expandItemId) + WifiUtils.getStringPos(0));
                                        }
                                    }
                                }
                                else {
                                    if(dataType==1) {
                                        add2Reserved((MusicItem)list.get(expandItemId),true);
                                    }
                                    else if(dataType==2) {
                                        add2Reserved2((KaraokeInfo)list.get(expandItemId),true);
                                    }
                                }
                            }
                            else {
                                if(dataType==1) {
                                    add2Reserved((MusicItem)list.get(expandItemId),true);
                                }
                                else if(dataType==2) {
                                    add2Reserved2((KaraokeInfo)list.get(expandItemId),true);
                                }
                            }
                            expandItemId = -1;
                            (SongListAdapter.this).notifyDataSetChanged();
                        }
                    }
                });
                holder.operateAppend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(expandItemId!=-1) {

                            if(dataType==1) {
                                add2Reserved((MusicItem)list.get(expandItemId),false);
                            }
                            else if(dataType==2){
                                add2Reserved2((KaraokeInfo)list.get(expandItemId),false);
                            }

                            expandItemId = -1;
                            (SongListAdapter.this).notifyDataSetChanged();
                        }
                    }
                });
                holder.operatePlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(expandItemId!=-1) {
                            if(dataType==1) {
                                // Song numbers are zero-padded to 5 digits when deviceModel
                                // contains "807", and to 6 digits otherwise.
                                unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_SONG_SING,
                                        String.format(Locale.getDefault(), deviceModel.contains("807")?"%05d":"%06d", ((MusicItem)list.get(expandItemId)).getSongNumber()), false);
                            }
                            else if(dataType== 2) {
                                unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_SONG_PLAY,String.format("%s",((KaraokeInfo)list.get(expandItemId)).getCode()));
                            }
                            expandItemId = -1;
                            (SongListAdapter.this).notifyDataSetChanged();
                        }
                    }
                });

                holder.operateFav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(expandItemId!=-1) {
                            if(type == 2){
                                if(dataType==1) {
                                    // The "0" prefix turns favIndex into a single byte only while
                                    // favIndex is below 16.
                                    unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_FAV_DEL, "0" + Integer.toHexString(favIndex) + BLEUtils.string2HexString(
                                            String.format(Locale.getDefault(), deviceModel.contains("807")?"%05d":"%06d", ((MusicItem)list.get(expandItemId)).getSongNumber()))
                                            , true);
                                }
                                else if(dataType==2) {
                                    unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_FAV_DEL, "-" + Integer.toHexString(favIndex) + "-" + expandItemId);
                                }
                            }
                            else if(type==0) {
                                if(dataType==1) {
                                    showFavSelectDialog(BLEUtils.queryItemByNumber(((MusicItem)list.get(expandItemId)).getSongNumber()));
                                }
                                else if(dataType==2) {
                                    showFavSelectDialog2(((KaraokeInfo)list.get(expandItemId)).getCode());
                                }
                            }
                            else {
                                if (reservedIndex == 0) {
                                    if(dataType==1) {

                                        unionHexString(BLEUtils.CMDTYPE.CMD_TYPE_SONG_DEL, Utils.intToHexString(expandItemId), true);
                                    }
                                    else if(dataType==2){
                                        unionHexString2(WifiUtils.CMDTYPE.CMD_TYPE_SONG_DEL, WifiUtils.getStringPos(expandItemId));
                                    }
                                } else {
                                    if(dataType==1) {

                                        showFavSelectDialog(BLEUtils.queryItemByNumber(((MusicItem)list.get(expandItemId)).getSongNumber()));
                                    }
                                    else if(dataType==2){
                                        showFavSelectDialog2(((KaraokeInfo)list.get(expandItemId)).getCode());
                                    }
                                }
                            }
                            expandItemId = -1;
                            (SongListAdapter.this).notifyDataSetChanged();
                        }
                    }
                });
                holder.pointer = (ImageView)convertView.findViewById(R.id.song_pointer_down);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.pointer.setTag(position);
            // Rows past the end of the list are left blank. A failure while filling a row is
            // caught so the list can still draw.
            if(list.size()>0&& position < list.size()) {
                try {
                    // In reservedIndex 2, the type 1 list shows KaraokeInfo rows with the artist
                    // spelling and no number.
                    if (this.type == 1 && reservedIndex == 2) {
                        holder.songNumber.setText(String.format("%s", ""));
                        holder.singer.setText(String.format(Locale.getDefault(), "%s", ((KaraokeInfo)list.get(position)).getArtistSpell()));
                        holder.songName.setText(("" + ((KaraokeInfo)list.get(position)).getName()).replaceAll("@", " "));
                        holder.pointer.setVisibility(View.INVISIBLE);
                    } else {
                        if(dataType == 1) {
                            holder.songNumber.setText(String.format(Locale.getDefault(), "%06d", ((MusicItem)list.get(position)).getSongNumber()));
                            holder.singer.setText(String.format(Locale.getDefault(), "%s", ((MusicItem)list.get(position)).getSinger().replaceAll("@", " ")));
                            holder.songName.setText(("" + ((MusicItem)list.get(position)).getSongName()).replaceAll("@", " "));
                        }
                        else{
                            holder.songNumber.setText(String.format(Locale.getDefault(), "%06d", ((KaraokeInfo)list.get(position)).getCode()));
                            holder.singer.setText(String.format("%s", ((KaraokeInfo)list.get(position)).getArtist().replaceAll("@", " ")));
                            holder.songName.setText(((KaraokeInfo)list.get(position)).getName().replaceAll("@", " "));
                        }
                        holder.operateAppend.setVisibility(View.VISIBLE);
                        holder.operatePlay.setVisibility(View.VISIBLE);
                        holder.pointer.setVisibility(View.VISIBLE);
                        holder.operateFav.setImageResource(R.drawable.icon_operate_favorite);
                        if (this.type == 1) {
                            if (reservedIndex == 0) {
                                holder.operatePlay.setVisibility(View.INVISIBLE);
                                holder.operateAppend.setVisibility(View.INVISIBLE);
                                holder.operateFav.setImageResource(R.drawable.icon_operate_del);
                            }
                        } else if (this.type == 2) {
                            holder.operateFav.setImageResource(R.drawable.icon_operate_del);
                        }
                    }
                }catch (Exception e){e.printStackTrace();}
                if(expandItemId == position){
                    holder.songExpand.setVisibility(View.VISIBLE);
                }
                else{
                    holder.songExpand.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        class Holder {
            TextView songName;
            TextView singer;
            TextView songNumber;
            RelativeLayout songExpand;
            ImageView operateInsert;
            ImageView operateAppend;
            ImageView operatePlay;
            ImageView operateFav;
            ImageView pointer;

        }
    }


}
