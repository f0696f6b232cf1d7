package com.tordeno.maestroconsole;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.tordeno.maestroconsole.bean.KaraokeInfo;
import com.tordeno.maestroconsole.bean.MusicItem;
import com.tordeno.maestroconsole.util.Utils;
import com.tordeno.maestroconsole.view.SideBar;
import com.tordeno.maestroconsole.view.StrokeTextView;
import com.tordeno.maestroconsole.wifi.Lyrics;
import com.tordeno.maestroconsole.wifi.ReceiveCallback;
import java.util.Timer;
import java.util.TimerTask;

public class MainPage extends Activity implements View.OnClickListener, ReceiveCallback, SideBar.OnTouchingLetterChangedListener {
	// views
    RelativeLayout playbackPage ;

	SurfaceView surfaceBgv ;
	LinearLayout cutDownParent ;

	StrokeTextView[] textViewFullLyrics;

    int LYRICS_PERIOD;

    int countPeriod;
    private int audioCurrentPlayTime ;
    private int lastAudioCurrentPlayTime ;
	long tt1, tt2 ;
	long t1,	t2 ;
	int speed;
	
	boolean songPauseCheck;
	long songCheckTime;
	int count3 ;
	boolean  songJump;
	int count2 ;
	boolean newDisplay ;
	int count ;

	int[] prePos;
	String[] preCs;
	Handler lyricsHandler ;
	Handler updateHandler ;

	boolean songPlayCompleted;
	Handler handler;
	int connectType;

	Lyrics lyrics;
	int lyricsSelectNext;
	int lyricsSelect;
	
	// ============ avi ==============================
	private MediaPlayer aviPlayer ;
	private void initAviPlayer() {
		aviPlayer = new MediaPlayer();
		try {
			aviPlayer.setLooping(false);
			
			aviPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					LOG("aviPlayer onPrepared##########during =" + mp.getDuration()) ;
					mp.start();
				}
			}) ;
			aviPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					LOG("aviPlayer onCompletion@@@@@@@@@@@@@@@") ;
					// backMain changes views and orientation, so it is run through handler. It
					// receives a null view.
					handler.post(new Runnable() {
						@Override
						public void run() { backMain(null) ; }
					}) ;
				}
			}) ;
			aviPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		} catch (Exception e) {
			LOG("aviPlayer get error[" + e.getMessage()+"]") ;
		}
	}
	
	/**
	 * stop() can throw when the player is in the wrong state. A fresh player is then swapped in so
	 * release() still has a target. The field always ends null.
	 */
	public void stopAvi() {
		if (aviPlayer!=null) {
			try { aviPlayer.stop(); }
			catch (Exception e) { e.printStackTrace(); aviPlayer = null ; aviPlayer = new MediaPlayer(); }
			aviPlayer.release();
			aviPlayer = null ;
		}
	}

	// ============ wifi ==============================
	KaraokeInfo wifiItem ;
	MusicItem bleItem ;
	TextView nowPlaying ;
	TextView nowSinger ;
	
	private void displaySongInfo() {
		updateHandler.post(new Runnable() {
			@Override
			public void run() {
				// connectType 1 reads bleItem, and any other value reads wifiItem. A value of 2 in
				// nation or type right-aligns the first lyric line.
				if(connectType == 1) {
					if(bleItem!=null) {
						nowPlaying.setText(bleItem.getSongName());
						nowSinger.setText(bleItem.getSinger()) ;
						if(bleItem.getNation()==2) textViewFullLyrics[0].setGravity(Gravity.END | Gravity.CENTER_VERTICAL) ;
						else textViewFullLyrics[0].setGravity(Gravity.START | Gravity.CENTER_VERTICAL) ;
					}
				} else {
					if(wifiItem!=null) {
						nowPlaying.setText(wifiItem.getName());
						nowSinger.setText(wifiItem.getArtist()) ;
						if(wifiItem.getType()==2) textViewFullLyrics[0].setGravity(Gravity.END | Gravity.CENTER_VERTICAL) ;
						else textViewFullLyrics[0].setGravity(Gravity.START | Gravity.CENTER_VERTICAL) ;
					}
				}
			}
		}) ;
	}
	
	private void resetSongInfo() {
		updateHandler.post(new Runnable() {
			@Override
			public void run() {
				nowPlaying.setText("");
				nowSinger.setText("") ;
				// Only the item for the current connection type is cleared.
				if(connectType == 1) bleItem = null ;
				else wifiItem = null ;
			}
		}) ;
	}
	
	// ==================== Cut down =============
	boolean cutDownDisplay ;
	private int cutDownLineNo ;
	private boolean cutDownSwitch ;
	private boolean cutDownNextLine;
	int lastCutDownLvl ;
	
	// ================= option mode ===================
	LinearLayout songPage ;
	
	ImageView tabControl ;
	ImageView tabPitch ;
	ImageView tabReserve ;
	
	LinearLayout tabControlParent ;
	LinearLayout tabPitchParent ;
	LinearLayout tabReserveParent ;
	
	ImageView coNext;
	ImageView coMelody;
	ImageView bgvButton ;
	
	int playMode ; // 0: song page; 1: video
	private void displayPlaybackPage() {
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        songPage.setVisibility(View.INVISIBLE);
        playbackPage.setVisibility(View.VISIBLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		bgvButton.setVisibility(View.VISIBLE);
		// The background surface is shown only when Utils reports a non-zero size.
		if(Utils.getBgvSize()>0) surfaceBgv.setVisibility(View.VISIBLE) ;
		else  surfaceBgv.setVisibility(View.INVISIBLE);
		playVideo() ;
		playMode = 1 ;
	}

	// 获取设备方向
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = getResources().getConfiguration().orientation;
	}

	public void backMain(View v) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        playbackPage.setVisibility(View.INVISIBLE);
        songPage.setVisibility(View.VISIBLE);
		
		tabControl.setSelected(false);
		tabPitch.setSelected(false);
		tabReserve.setSelected(false) ;
		
		tabControlParent.setVisibility(View.INVISIBLE);
		tabPitchParent.setVisibility(View.INVISIBLE);
		tabReserveParent.setVisibility(View.INVISIBLE);
		
		surfaceBgv.setVisibility(View.INVISIBLE);
		
		stopBgvPlay() ;
		resetPlayPage() ;
		lyricsDisplayTimerClose();
		if(Utils.songStart) bgvButton.setVisibility(View.VISIBLE) ;
		else bgvButton.setVisibility(View.INVISIBLE) ;
		
		playMode = 0 ;
	}
	
	public void next(View v) {
		coNext.performClick();
	}
	
	public void melody(View v) {
		coMelody.performClick() ;
	}

	private void calcLyricSpeed() {
		if (count2 >= countPeriod) {
			count2 = 0;
		} else {
			count2 = 1 ;
		}
        // A gap of more than one second is treated as a jump, so local time snaps to the player
        // time instead of being smoothed.
        if (Math.abs(Utils.audioCurrentPlayTime - audioCurrentPlayTime)>1000) {
        	audioCurrentPlayTime = Utils.audioCurrentPlayTime ;
    	}
    	else {
            // The drift term spreads the gap between player time and local time over countPeriod
            // ticks. countPeriod must be non-zero or this division throws. For example, a gap of
            // 200 with countPeriod 10 gives speed_m 2000 and speed_n 20.0.
            int speed_m = 100*(Utils.audioCurrentPlayTime - audioCurrentPlayTime)/countPeriod;
            float speed_n = (float) speed_m / (float) 100;
            // The base step is LYRICS_PERIOD scaled by the ratio (tt2-tt1)/(t2-t1). For example,
            // 40/50 with LYRICS_PERIOD 50 gives 40, plus speed_n. If t2 equals t1 the float
            // division gives Infinity, which the clamp below caps at LYRICS_PERIOD+2.
            speed = Math.round(100*(tt2 - tt1)*LYRICS_PERIOD/((float) (t2 - t1)*100) + speed_n);
        	if (speed < 0)
        		speed = LYRICS_PERIOD-2 ;
        	if (speed > LYRICS_PERIOD+2)
        		speed = LYRICS_PERIOD+2;
            audioCurrentPlayTime += speed;
            t1 = t2;
            tt1 = tt2;
            
        	audioCurrentPlayTime += speed;
		}
	}
	
	private void displayCutDownDuringPlaying(int time) {
    	if (cutDownLineNo < 2) {
    		cutDownDisplay = true;
    		cutDownNextLine = false;
    		cutDownLineNo = -1;
    		cutDownSwitch = false;
    		lastCutDownLvl = -1 ;
    		return ;
    	}
    	// This needs cutDownLineNo of at least 2, which the early return above guarantees.
    	int lvl = lyrics.getLineLevel(cutDownLineNo,time) ;
    	// The level is applied only on the first reading or when it drops, so the countdown never
    	// steps back up.
    	if(lastCutDownLvl==-1||lvl<lastCutDownLvl) {
    		// Levels above 4 leave the view unchanged. Negative levels hide the countdown.
    		if(lvl>4||lvl<0) {
    			if(lvl<0 && !cutDownDisplay){
    				for (int i=0; i<cutDownParent.getChildCount(); i++) {
	    				cutDownParent.getChildAt(i).setVisibility(View.INVISIBLE);
	    			}
	    			cutDownParent.setVisibility(View.GONE);
	    			cutDownDisplay = true;
	    			lastCutDownLvl = -1 ;
					cutDownLineNo = -1;
	    			cutDownParent.invalidate() ;
	    			LOG("lvl=" + lvl+",cutdownParent=" + cutDownParent.getVisibility() 
	    					+",time=" + time) ;
    			}
    			if(lvl<0) cutDownParent.setVisibility(View.GONE);
    		} else {
		    	cutDownNextLine = false;
		        cutDownParent.setVisibility(View.VISIBLE);
				// Level n shows the first n children. For example, level 3 shows children 0 to 2
				// and hides the rest.
				for (int i=0; i<cutDownParent.getChildCount(); i++) {
					if (i<lvl)
						cutDownParent.getChildAt(i).setVisibility(View.VISIBLE);
					else
						cutDownParent.getChildAt(i).setVisibility(View.INVISIBLE);
				}
    		    lastCutDownLvl = lvl ;
		    }
    	}
	}
	
	
	private void displayCutDown(long time) {
  		
    	// The time is cast to int, so values beyond the int range wrap.
    	int lvl = lyrics.getCutDownLevel((int) time) ;

    	if(lastCutDownLvl==-1||lvl<lastCutDownLvl) {
    		if(lvl>4||lvl<0) {
    			if(lvl<0 && !cutDownDisplay) {
	    			cutDownParent.setVisibility(View.GONE);
					cutDownDisplay = true;
	    			lastCutDownLvl = -1 ;
    			}
    			if(lvl<0) cutDownParent.setVisibility(View.GONE);
    		} else {
		        if(lvl>=0&&lvl<=4) {
		    		cutDownParent.setVisibility(View.VISIBLE);
					for (int i=0; i<cutDownParent.getChildCount(); i++) {
						if (i<lvl)
							cutDownParent.getChildAt(i).setVisibility(View.VISIBLE);
						else
							cutDownParent.getChildAt(i).setVisibility(View.INVISIBLE);
					}
		        }
		        lastCutDownLvl = lvl ;
		    }
    	}
	}

	Timer mLyricsTimer ;

	/**
	 * Only one timer runs at a time. LYRICS_PERIOD must be positive, or Timer.schedule throws
	 * IllegalArgumentException.
	 */
	public void lyricsDisplayTimer() {
		if (mLyricsTimer==null) {
			mLyricsTimer =new Timer() ;
			mLyricsTimer.schedule(new TimerTask() {
				@Override
				public void run() { callByLyricsTimer() ; }
			}, 10, LYRICS_PERIOD) ;
		} else {
			LOG("lyricsDisplayTimer is not null") ;
		}
	}
	Runnable lyricsTimerRunnable;
	
	/**
	 * This runs on the Timer thread, so the view work is posted to lyricsHandler.
	 */
	public void callByLyricsTimer() {
		lyricsHandler.post(lyricsTimerRunnable) ;
	}

	/**
	 * A cancelled Timer cannot be scheduled again. Clearing the field lets lyricsDisplayTimer
	 * create a new one.
	 */
	public void lyricsDisplayTimerClose() {
		if (mLyricsTimer!=null) {
			mLyricsTimer.cancel();
			mLyricsTimer.purge();
			mLyricsTimer = null ;
		}
	}

	private void preparePlay() {
		  lyricsSelectNext=0;
		  lyricsSelect=0;
		  songPlayCompleted=false;
		  newDisplay=true;
		  audioCurrentPlayTime=0;
		  lastAudioCurrentPlayTime=-1 ;

		// -1 marks that no playback time is known yet. A running song resumes from the player time
		// when it is positive.
		if (!Utils.songStart)
			Utils.audioCurrentPlayTime=-1;
		else {
			if (Utils.audioCurrentPlayTime>0)
				audioCurrentPlayTime = Utils.audioCurrentPlayTime;
		}
		// The timer starts only after the state above is reset, so the first tick sees the fresh
		// values.
		lyricsDisplayTimer();
	}

	private void resetPlay() {
		// The timer stops first, so no tick runs against half-reset state.
		lyricsDisplayTimerClose();
		songPlayCompleted = true;
		newDisplay = false;
		audioCurrentPlayTime = 0;
		lastAudioCurrentPlayTime=-1 ;
		  
		count2 = 0;
		count3 = 0;
		speed = LYRICS_PERIOD;
		songJump = false;
		t1 = 0;
		t2 = 0;
		tt1 = 0;
		tt2 = 0;

		count = 0 ;
		
		// Posting queues the page reset behind any tick already posted to the same handler.
		lyricsHandler.post(new Runnable() {
			@Override
			public void run() { resetPlayPage() ; }
		}) ;
		
		songPauseCheck = false;
		songCheckTime = 0;
	}
	
	/*
	 * This function shows full lyrics and timing color lyric.
	 */
	void LyricsScreenDisplay(String text1, int width1, int color1, boolean arabic1,boolean enabled1, 
																		String text2, int width2, int color2, boolean arabic2, boolean enabled2) {
		if(enabled1) DisplayLyricsLine(0, text1, width1, color1, arabic1) ;
		if(enabled2) DisplayLyricsLine(1, text2, width2, color2, arabic2) ;
	}


	/**
	 * line must be 0 or 1, and preCs entries must be non-null. A null cs leaves the line
	 * untouched. The view is redrawn only when the text or position changed.
	 */
	void DisplayLyricsLine(int line, String cs, int pos, int color, boolean arabic) {
		boolean changed = false ;
		if(cs!=null) {
			if(pos!=prePos[line]) {
				prePos[line] = pos ;
				changed = true ;
			}
			if(!preCs[line].equals(cs)) {
				preCs[line] = cs ;
				changed = true ;
			}
			if(changed) {
				textViewFullLyrics[line].isArabic(arabic) ;
                textViewFullLyrics[line].setText(cs, line, pos, color);
			}
		}

	}
	
}
