/*
 * Parses timed lyrics, whose fields are separated by the literal ^@$, into per-line arrays and
 * answers playback-time questions from them. A linecount record sizes the arrays, each line record
 * sets one line's times, text and gender letter, and the piece records after it fill that line's
 * piece start times and text. Before any data is loaded the queries return fallbacks such as -1,
 * -10, 1 or "". The queries turn a time into a current or next line, a piece index, a countdown in
 * whole seconds or a duration.
 */
package com.tordeno.maestroconsole.wifi;

import android.graphics.Color;

import com.tordeno.maestroconsole.MainPage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Lyrics {
	/**
	 * Count from the linecount record; it is -1 after init until one is read.
	 */
	int lineNumber;
	int lineStartPos;
	int lineEndPos;
	String[] lyricsLineString;
	/**
	 * piecePos[line][piece] is the start time of each piece, and a row stays null until that
	 * line's record has been parsed.
	 */
	int[][] piecePos;
	String[][] pieceLyrics;
	/**
	 * One row per line, with [0] the start time and [1] the end time; in the file form an end of 0
	 * is filled in later.
	 */
	int[][] lyricsLineTimes;
	/**
	 * First character of each line's gender field, read by getLineGender.
	 */
	char[] lyricsGender;
	private int language;
	/**
	 * lineSeparate and pieceSeparate say which kind of record splitRecord holds, and each is
	 * cleared as soon as a join is tried.
	 */
	private boolean lineSeparate=false;
	private boolean pieceSeparate=false;
	private String splitRecord;
	
	/**
	 * Returns false only when the file is missing or reading throws IOException; a record whose
	 * fields fail inside the try blocks is logged and skipped, so true does not mean every line
	 * loaded.
	 */
	public boolean open(String lyricsPath){
		File lyricsFile=null;
		boolean result=true;
		lyricsFile=new File(lyricsPath);
		if(!lyricsFile.exists()){
			MainPage.LOG("lyrics file is not exists.path="+lyricsPath);
			return false;
		}else{
			init();
			InputStreamReader fReader;
			try {
				fReader = new InputStreamReader(new FileInputStream(lyricsFile),"utf-8");
				BufferedReader br=new BufferedReader(fReader);
				String line="";
				String[] strs;
				int lineNo=0;
				// Set when the latest line record gave end time 0; the next line record's start,
				// or for the final line its last piece, then supplies that end.
				boolean lineEndPending=false;
				while((line=br.readLine())!=null){
					// fields are separated by the literal text "^@$"
					strs=line.trim().split("\\^@\\$");
					// Must be tested before "line", since "linecount" also starts with "line";
					// keywords are checked on the untrimmed text, so leading whitespace hides a
					// record.
					if(line.startsWith("linecount")){
						try{
							//linecount^@$25
							this.setLineNumber(Integer.parseInt(strs[1]));
							// Every per-line array is sized here, so line and piece records that
							// come before this one fail on the null arrays and are logged.
							lyricsLineString=new String[this.getLineNumber()];
							piecePos=new int[this.getLineNumber()][];
							pieceLyrics=new String[this.getLineNumber()][];
							lyricsLineTimes=new int[this.getLineNumber()][2];
							lyricsGender=new char[this.getLineNumber()];
						}catch(Exception ee){
							ee.printStackTrace();
							MainPage.LOG("lyrics parse linecount error[line="+lineNo+"]");
						}
					}else if(line.startsWith("line")){
						//line^@$1^@$5^@$830^@$8460
						lineNo=Integer.parseInt(strs[1]);
						int pieceCount=Integer.parseInt(strs[2]);
						try{
							piecePos[lineNo]=new int[pieceCount];
							pieceLyrics[lineNo]=new String[pieceCount];
							lyricsLineTimes[lineNo][0]=Integer.parseInt(strs[3]);
							if(lineEndPending&&lineNo>0){
								lyricsLineTimes[lineNo-1][1]=Integer.parseInt(strs[3]);
								lineEndPending=false;
								// Example: the previous line starts at 10000 with end 0 and this
								// line starts at 16000; the gap of 6000 exceeds 4000, so the
								// previous end becomes 14000.
								if(lyricsLineTimes[lineNo-1][1]-lyricsLineTimes[lineNo-1][0]>4000)
									lyricsLineTimes[lineNo-1][1]=lyricsLineTimes[lineNo-1][0]+4000;
							}
							int lineEndTime=Integer.parseInt(strs[4]);
							if(lineEndTime==0){
								lineEndPending=true;
							}else{
								lyricsLineTimes[lineNo][1]=Integer.parseInt(strs[4]);
							}
							
							
							lyricsLineString[lineNo]=strs[5].trim();
							lyricsGender[lineNo]=strs[6].charAt(0);
							
							// Runs after the split, so it only strips '@' left inside the text.
							lyricsLineString[lineNo]=lyricsLineString[lineNo].replaceAll("@", "");
						}catch(Exception e){
							e.printStackTrace();
							MainPage.LOG("lyrics parse line error[line="+lineNo+"],line.string="+line.trim());
							// A record that fails to parse is kept in splitRecord. It is joined with
							// the next input line that has no record keyword and parsed again.
							splitRecord=line.trim();
							lineSeparate=true;
							continue;
						}
					}else if(line.startsWith("piece")){
						int pieceno;
						try{
							pieceno=Integer.parseInt(strs[1]);
							// Pieces go to the line of the most recent line record, so piece
							// records must follow their line.
							piecePos[lineNo][pieceno]=Integer.parseInt(strs[2]);
							if(strs.length>=4)
								pieceLyrics[lineNo][pieceno]=strs[3];
							else
								pieceLyrics[lineNo][pieceno]="";
							// For the final line with a pending end, its last piece sets the end
							// 500 after that piece starts, under the same 4000 cap; for example
							// start 60000 and last piece 62000 give 62500.
							if(lineEndPending&&lineNo==lyricsLineTimes.length-1&&pieceno==pieceLyrics[lineNo].length-1){
								lyricsLineTimes[lineNo][1]=piecePos[lineNo][pieceno]+500;
								if(lyricsLineTimes[lineNo][1]-lyricsLineTimes[lineNo][0]>4000)
									lyricsLineTimes[lineNo][1]=lyricsLineTimes[lineNo][0]+4000;
							}
						}catch(Exception e){
							e.printStackTrace();
							MainPage.LOG("lyrics parse piece error[line="+lineNo+"]");
							splitRecord=line.trim();
							pieceSeparate=true;
							continue;
						}
						
						
					}else if(lineSeparate&&splitRecord.startsWith("line")){	//处理linse和piece分离的情况
						lineSeparate=false;
							// The parts are joined with no separator:
							// "line^@$2^@$3^@$900^@$0^@$hel" plus "lo^@$M" gives text "hello" and
							// gender 'M'.
							line=splitRecord+line.trim();
							strs=line.split("\\^@\\$");
							//line^@$1^@$5^@$830^@$8460
							lineNo=Integer.parseInt(strs[1]);
							int pieceCount=Integer.parseInt(strs[2]);
							try{
								piecePos[lineNo]=new int[pieceCount];
								pieceLyrics[lineNo]=new String[pieceCount];
								lyricsLineTimes[lineNo][0]=Integer.parseInt(strs[3]);
								if(lineEndPending&&lineNo>0){
									lyricsLineTimes[lineNo-1][1]=Integer.parseInt(strs[3]);
									lineEndPending=false;
									if(lyricsLineTimes[lineNo-1][1]-lyricsLineTimes[lineNo-1][0]>4000)
										lyricsLineTimes[lineNo-1][1]=lyricsLineTimes[lineNo-1][0]+4000;
								}
								int lineEndTime=Integer.parseInt(strs[4]);
								if(lineEndTime==0){
									lineEndPending=true;
								}else{
									lyricsLineTimes[lineNo][1]=Integer.parseInt(strs[4]);
								}
								lyricsLineString[lineNo]=strs[5].trim();
								lyricsGender[lineNo]=strs[6].charAt(0);
								
								lyricsLineString[lineNo]=lyricsLineString[lineNo].replaceAll("@", "");
								
							}catch(Exception e){
								e.printStackTrace();
								MainPage.LOG("lyrics parse line error2[line="+lineNo+"]");
							}
							splitRecord="";
					}else if(pieceSeparate&&splitRecord.startsWith("piece")){
						pieceSeparate=false;
						try{
							line=splitRecord+line.trim();
							strs=line.split("\\^@\\$");
							int pieceno=Integer.parseInt(strs[1]);
							piecePos[lineNo][pieceno]=Integer.parseInt(strs[2]);
							if(strs.length>=4)
								pieceLyrics[lineNo][pieceno]=strs[3];
							else
								pieceLyrics[lineNo][pieceno]="";
							
							if(lineEndPending&&lineNo==lyricsLineTimes.length-1&&pieceno==pieceLyrics[lineNo].length-1){
								lyricsLineTimes[lineNo][1]=piecePos[lineNo][pieceno]+500;
								if(lyricsLineTimes[lineNo][1]-lyricsLineTimes[lineNo][0]>4000)
									lyricsLineTimes[lineNo][1]=lyricsLineTimes[lineNo][0]+4000;
							}
						}catch(Exception e){
							e.printStackTrace();
							MainPage.LOG("lyrics parse piece error2[line="+lineNo+"]");
						}
					}
					
				}
				br.close();
				fReader.close();
			} catch (IOException e) {
				// Deleting the file means a later open of the same path returns false at the
				// exists check.
				lyricsFile.delete();
				MainPage.LOG("read lyrics file error["+e.getMessage()+"]");
				result= false;
			}
		}
		return result;
	}
	
	/**
	 * Stream form: the end times are taken as given, '@' is not removed and split records are not
	 * rejoined. A piece with no text gets "". The stream is closed after a full read.
	 */
	public boolean open(InputStream is){
		InputStreamReader fReader;
		boolean result=true;
		if(is==null){
			MainPage.LOG("is is null.");
			return false;
		}else{
			init();
			try {
				fReader = new InputStreamReader(is,"utf-8");
				BufferedReader br=new BufferedReader(fReader);
				String line="";
				String[] strs;
				int lineNo=0;
				while((line=br.readLine())!=null){
					strs=line.trim().split("\\^@\\$");
					if(line.startsWith("linecount")){
						try{
							//linecount^@$25
							this.setLineNumber(Integer.parseInt(strs[1]));
							lyricsLineString=new String[this.getLineNumber()];
							piecePos=new int[this.getLineNumber()][];
							pieceLyrics=new String[this.getLineNumber()][];
							lyricsLineTimes=new int[this.getLineNumber()][2];
							lyricsGender=new char[this.getLineNumber()];
						}catch(Exception ee){
							ee.printStackTrace();
							MainPage.LOG("lyrics parse linecount error[line="+lineNo+"]");
						}
					}else if(line.startsWith("line")){
						//line^@$1^@$5^@$830^@$8460
						lineNo=Integer.parseInt(strs[1]);
						int pieceCount=Integer.parseInt(strs[2]);
						try{
							piecePos[lineNo]=new int[pieceCount];
							pieceLyrics[lineNo]=new String[pieceCount];
							lyricsLineTimes[lineNo][0]=Integer.parseInt(strs[3]);
							// An end of 0 is stored as given, so that line's own start-to-end
							// range never contains a positive time.
							lyricsLineTimes[lineNo][1]=Integer.parseInt(strs[4]);
							lyricsLineString[lineNo]=strs[5].trim();
							lyricsGender[lineNo]=strs[6].charAt(0);
						}catch(Exception e){
							e.printStackTrace();
							MainPage.LOG("lyrics parse line error[line="+lineNo+"]");
						}
					}else if(line.startsWith("piece")){
						int pieceno;
						try{
							pieceno=Integer.parseInt(strs[1]);
							piecePos[lineNo][pieceno]=Integer.parseInt(strs[2]);
							pieceLyrics[lineNo][pieceno]=strs.length>=4?strs[3]:"";
						}catch(Exception e){
							e.printStackTrace();
							MainPage.LOG("lyrics parse piece error[line="+lineNo+",line="+line+",strs.len="+strs.length+"]");
						}
					}
				}
				br.close();
				fReader.close();
			} catch (IOException e) {
				MainPage.LOG("read lyrics file error["+e.getMessage()+"]");
				result= false;
			}
		}
		
		return result;
	}
	
	/**
	 * Drops arrays from an earlier load before parsing; the query methods check these for null.
	 */
	private void init(){
		lineNumber=-1;
		lyricsLineString=null;
		piecePos=null;
		pieceLyrics=null;
		lyricsLineTimes=null;
		this.lineStartPos=-1;
		this.lineEndPos=-1;
		lyricsGender=null;
	}
	
	/**
	 * Before the first line starts, returns 0 within 500 of that start and otherwise the lead in
	 * whole seconds as a negative number truncated toward zero: with the first start at 8000,
	 * times 7600 and 7400 both give 0 and 5200 gives -2. After that it returns the line whose
	 * range holds the time, or the next line across a gap under 5000, and -10 when neither fits.
	 */
	public int lyricsLine(long time){
		if(lyricsLineTimes!=null){
			if(lyricsLineTimes.length>0&&time<lyricsLineTimes[0][0]){
				if(time+500>lyricsLineTimes[0][0]){
					return 0;
				}else{
					return (int) ((time-lyricsLineTimes[0][0])/1000);
				}
			}
			for(int i=0;i<lyricsLineTimes.length;i++){
				if(lyricsLineTimes[i][0]<time&&lyricsLineTimes[i][1]>=time)
					return i;
				else if(i<lyricsLineTimes.length-1)		//no line and next line is in 5 seconds
					if(lyricsLineTimes[i][1]<time&&lyricsLineTimes[i+1][0]>=time&&lyricsLineTimes[i+1][0]-lyricsLineTimes[i][1]<5000)
						return i+1;
			}
		}
		return -10;
	}
	
	public int getNextLine(long time){
		if(lyricsLineTimes!=null){
			if(time<lyricsLineTimes[0][0]){
				return 0;
			}
			if(time>=lyricsLineTimes[lyricsLineTimes.length-1][1]){
				return -10;
			}
			for(int i=0;i<lyricsLineTimes.length-1;i++){
				if(time>lyricsLineTimes[i][1]&&time<=lyricsLineTimes[i+1][0])
					return i+1;
			}
		}
		return -10;
	}
	
	/**
	 * On the line found by lyricsLine, returns the piece before the first piece starting after the
	 * time; with pieces at 1000, 1500 and 2200, time 1700 gives 1, time 900 gives 0 because the
	 * i>0 test passes over the first piece, and 2500 gives -1.
	 */
	public int lyricsPieceNo(int time){
		int no=lyricsLine(time);
		if(no>=0){
			for(int i=0;i<piecePos[no].length;i++){
				if(piecePos[no][i]>time){
					if(i>0)
						return i-1;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Takes the line index directly and, unlike the one-argument form, returns the last piece once
	 * the time reaches its start: with pieces at 1000, 1500 and 2200, time 2500 gives 2.
	 */
	public int lyricsPieceNo(int no,int time){
		if(no>=0&&piecePos!=null){
			for(int i=0;i<piecePos[no].length;i++){
				if(piecePos[no][i]>time){
					if(i>0)
						return i-1;
				}
			}
			if(time>=piecePos[no][piecePos[no].length-1])
				return piecePos[no].length-1;
		}
		return -1;
	}
	
	/**
	 * Joins pieces 0 to pieceNo-1 of the line: pieces "he", "llo", " you" with pieceNo 2 give
	 * "hello", and pieceNo 0 gives "".
	 */
	public String lyricsPiecesBefore(int no,int pieceNo){
		String s="";
		if(pieceLyrics!=null&&no<pieceLyrics.length)
		for(int i=0;i<pieceLyrics[no].length;i++){
			if(i<pieceNo){
				s+=pieceLyrics[no][i];
			}
		}
		return s;
	}
	
	/**
	 * Counts whole seconds until the first piece of the first line that has pieces; for example a
	 * first piece at 12000 and time 8500 give 3, and the result is -1 once that piece is reached.
	 */
	public int getCutDownLevel(int time){
		int level=-1;
		if(piecePos!=null){
			int line=0;
			for(int i=0;i<piecePos.length;i++){
				if(piecePos[i].length>0){
					line=i;
					break;
				}
			}
			if(time<piecePos[line][0]){
				level=(piecePos[line][0]-time)/1000;
			}
		}
		return level;
	}
	
	/**
	 * It is negative when endLine starts before startLine ends.
	 */
	public int getNextDuring(int startLine,int endLine){
		if(lyricsLineTimes!=null&&startLine>=0&&endLine>=0&&startLine<lyricsLineTimes.length&&endLine<lyricsLineTimes.length)
			return lyricsLineTimes[endLine][0]-lyricsLineTimes[startLine][1];
		else
			return -1;
	}
	
	/**
	 * Whole seconds until the line starts, truncated toward zero: start 9000 at time 6500 gives 2,
	 * and the result turns negative only a full second after the start.
	 */
	public int getLineLevel(int lineNo,int time){
		if(lyricsLineTimes!=null&&lineNo<lyricsLineTimes.length&&lineNo>=0){
			return (lyricsLineTimes[lineNo][0]-time)/1000;
		}
		return -1;
	}
	
	public int getLineNumber() {
		return lineNumber;
	}
	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}
	public int getLanguage() {
		return language;
	}
	public void setLanguage(int language) {
		this.language = language;
	}
	
	public int getLineStart(int no){
		if(lyricsLineTimes!=null&&no>=0&&no<lyricsLineTimes.length)
			return lyricsLineTimes[no][0];
		else
			return -1;
	}
	
	public int getLineEnd(int no){
		if(lyricsLineTimes!=null&&no>=0&&no<lyricsLineTimes.length)
			return lyricsLineTimes[no][1];
		else
			return -1;
		
	}
	
	/**
	 * Letters M, F and B map to 1, 2 and 3 and any other letter to 0, while a bad index or no
	 * loaded data gives 1; getGenderColor shows 0 as blue.
	 */
	public int getLineGender(int no){
		int gender=1;
		if(lyricsGender!=null&&no<lyricsGender.length&&no>=0){
			switch(lyricsGender[no]){
			case 'M':
				gender=1;
				break;
			case 'F':
				gender=2;
				break;
			case 'B':
				gender=3;
				break;
			default:
				gender=0;
				break;
			}
		}
		return gender;
	}
	
	/**
	 * 2 is red, 3 is green, and 1 or any other value is blue.
	 */
	public int getGenderColor(int gender){
		int color=Color.BLUE;
		switch(gender){
		case 1:
			color=Color.BLUE;
			break;
		case 2:
			color=Color.RED;
			break;
		case 3:
			color=Color.GREEN;
			break;
		}
		return color;
	}
	
	public String getLyricsLineString(int no){
		if(lyricsLineString!=null&&no>=0&&no<lyricsLineString.length)
			return lyricsLineString[no];
		else
			return "";
	}
	
	public int getLyricsPiecePos(int no,int pieceNo){
		if(piecePos!=null&&no>=0&&pieceNo>=0&&no<piecePos.length)
			if(pieceNo<piecePos[no].length)
				return piecePos[no][pieceNo];
			else
				return -1;
		else
			return -1;
	}
	
	public String getLyricsPieceString(int no,int pieceNo){
		if(pieceLyrics!=null&&no>=0&&pieceNo>=0&&no<pieceLyrics.length)
			if(pieceNo<pieceLyrics[no].length)
				return pieceLyrics[no][pieceNo];
			else
				return "";
		else
			return "";
	}
	
	/**
	 * A piece lasts until the next piece starts and the last piece until the line end; pieces at
	 * 4000 and 4600 on a line ending at 5200 give 600 each. With language 2 and a last piece
	 * starting exactly at the line end, 100 replaces 0.
	 */
	public int getPieceDuring(int no,int start){
		if(piecePos==null||no<0||start<0||no>=piecePos.length)
			return -1;
		int l=piecePos[no].length;
		if(l>start){
			if(start==l-1){
				if(getLineEnd(no)!=getLyricsPiecePos(no, start)||language!=2)
					return getLineEnd(no)-getLyricsPiecePos(no, start);
				else
					return 100;			
			}else
				return getLyricsPiecePos(no, start+1)-getLyricsPiecePos(no, start);
		}else
			return -1;
	}
}
