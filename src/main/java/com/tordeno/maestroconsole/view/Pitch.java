/*
 * Loads a song's notes from a text file or stream: each note has a start time in ms, an end time
 * in ms and a pitch value. It maps each pitch to one of maxLvlCount vertical levels between the
 * lowest and highest value, and draws note bars into an offscreen bitmap. Bars are drawn either as
 * a window scrolling around the playback time or as a whole line stretched across the width.
 * displayUserLine then overlays the singer's progress, colored by checkNote, and shows the score
 * in pitchRv; a handler timer takes a point per second during silences. The expected order is:
 * construct, then parseNote, then displaySingleLine for each line, then displayUserLine for each
 * pitch sample, then stopScore. These calls share the canvas, the lastNotePos cursor, noteBars and
 * the score counters.
 */
package com.tordeno.maestroconsole.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordeno.maestroconsole.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.tordeno.maestroconsole.MainPage.LOG;

public class Pitch {
    /**
     * MARGIN_TOP and MARGIN_LEFT offset every bar rectangle in setHolder, and pitchBarSet
     * subtracts each twice from the drawing area.
     */
    public final int MARGIN_TOP = 2;
    public final int MARGIN_LEFT = 1;
    public final int BAR_MARGIN = 15;  //gap between bars
    /**
     * The constructor calls pitchBarSet, which replaces the 1280 default from display metrics.
     */
    public int SCREEN_WIDTH = 1280, SCREEN_HEIGHT = 0;
    int width, height;
    public int BAR_HEIGHT = 0;
    /**
     * Floor applied by getScore; init puts it back to 70 on every parse.
     */
    public int BASE_SCORE = 70;
    int min, max;

    /**
     * Handler() binds to the Looper of the thread that constructs Pitch, so posted view resets and
     * decreasingRunnable run on that thread.
     */
    Handler handler = new Handler();
    Canvas canvas;

    Paint paint;
    Bitmap bitmapBase;
    int radius = 0;

    Drawable bitmap_black, bitmap_clean;
    NinePatch ninePatchGreen, ninePatchBlue, ninePatchRed;
    byte[] chunkGreen, chunkBlue, chunkRed;
    /**
     * Packed colors read from resources in pitchBarSet and painted by drawRect: default, right,
     * wrong and already-past bars.
     */
    int green, blue, red, past;
    NoteRectHolder holder;
    Rect barRect;

    PitchView pitchImage;
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    TextView pitchRv;
    ImageView lightPoint, pitchPast, songPerfect;
    ValueAnimator valueAnimator;
    boolean pitchVisible = true;
    private int lvl;
    int lvl1;
    private int top;
    private float originY = 0, originX = 0;

    /**
     * Scratch rectangle filled by setHolder with the last computed bar bounds and its clamped
     * level.
     */
    class NoteRectHolder {
        int left, top, right, bottom, lvl;
    }


    /**
     * For each note, [0] is its start and [1] its end time in ms, with the pitch value at the same
     * index in noteValue.
     */
    int[][] notePos;
    int[] noteValue;
    int noteCount;
    /**
     * Pitch units per bar level, (max - min) / maxLvlCount, set by calTolerance after parsing.
     */
    float tolerance;


    /**
     * Adding 0.5 before truncating rounds the dimensions to the nearest pixel. Field initializers
     * such as maxLvlCount, timeAhead, timePast and mTypeface have already run, so pitchBarSet can
     * use them.
     */
    public Pitch(Context context, PitchView pitch) {
        mContext = context;
        this.pitchImage = pitch;
        pitchBarSet(context.getResources(), (int) (context.getResources().getDimension(R.dimen.pitch_width) + 0.5f), (int) (context.getResources().getDimension(R.dimen.pitch_height) + 0.5f));
    }

    public void pitchBarSet(Resources res, int pitchWidth, int pitchHeight) {
        // All bars are drawn into this bitmap through canvas; close recycles it.
        bitmapBase = Bitmap.createBitmap(pitchWidth, pitchHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmapBase);
        width = res.getDisplayMetrics().widthPixels;
        height = pitchHeight;
        bitmap_black = res.getDrawable(R.drawable.black);
        bitmap_clean = res.getDrawable(R.drawable.clean);
        SCREEN_HEIGHT = pitchHeight - 2 * MARGIN_TOP;
        SCREEN_WIDTH = res.getDisplayMetrics().heightPixels - 2 * MARGIN_LEFT;
        // Height 204 gives SCREEN_HEIGHT 200, lineHeight 40 and BAR_HEIGHT 5.
        int lineHeight = (int) ((2 * SCREEN_HEIGHT) / (maxLvlCount * 1.0f));
        BAR_HEIGHT = (int) (lineHeight - BAR_MARGIN * 2) / 2; //pitch bar height
        // Registers this object with the view; holder, barRect, the colors and paint are only
        // assigned after this call.
        pitchImage.setPitch(this);
        holder = new NoteRectHolder();
        barRect = new Rect();
        green = res.getColor(R.color.color_pitch_bar_def);
        blue = res.getColor(R.color.color_pitch_bar_right);
        red = res.getColor(R.color.color_pitch_bar_wrong);
        past = res.getColor(R.color.color_pitch_bar_past);
        // Pixels per second for a bar to cross the width in timeAhead + timePast ms. A width of
        // 1278 over 10000 ms gives 127.8, stored as 127.
        speed = (int) ((1000 * SCREEN_WIDTH) / ((timeAhead + timePast) * 1.0f)); //pixels moved per second
        //=====================================
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setTextSize(20);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setFakeBoldText(true);
        paint.setTypeface(mTypeface);
        LOG("BAR_HEIGHT=" + BAR_HEIGHT + ",lineHeight=" + lineHeight + ",speed=" + speed + ",screen.width=" + SCREEN_WIDTH + ",height=" + pitchHeight);
    }

    public void setPitchVisible(boolean isVisible) {
        this.pitchVisible = isVisible;
    }

    //parse the line note's position
    public boolean parseNote(String path) {
        // Returns false if the file does not exist or any line fails; on failure the file is
        // deleted.
        File f = new File(path);
        int i = 0;
        String strLine;
        if (f.exists()) {
            try {
                BufferedReader bfr = new BufferedReader(new FileReader(f));
                // Clears the previous song's notes, score and cursors before reading, so a failed
                // parse leaves the arrays null or partly filled.
                init();
                while ((strLine = bfr.readLine()) != null) {
                    // Each trimmed line is split on a regex separator; fields from index 1 on hold
                    // the numbers.
                    String[] arrPitch = strLine.trim().split("\\^@\\$");
                    // This test must come first and end in continue, because a notecount line also
                    // starts with note and would otherwise be read as a note. The arrays it
                    // allocates are filled by the running index i, so a note line before it, or
                    // more notes than the count, throws and fails the parse.
                    if (strLine.toLowerCase().startsWith("notecount")) {
                        noteCount = Integer.parseInt(arrPitch[1]);
                        noteValue = new int[Integer.parseInt(arrPitch[1])];
                        notePos = new int[Integer.parseInt(arrPitch[1])][];
                        continue;
                    }
                    if (strLine.toLowerCase().startsWith("note")) {
                        notePos[i] = new int[2];
                        notePos[i][0] = Integer.parseInt(arrPitch[1]);
                        notePos[i][1] = Integer.parseInt(arrPitch[2]);
                        noteValue[i] = Integer.parseInt(arrPitch[3]);
                        i++;
                    }
                }

                //======================
                calTolerance();
                // The view reset is posted to handler's thread instead of being called here.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pitchImage.reset();
                    }
                });
                noteBarVarsReset();
                // Spreads 60 points over the notes: 30 notes give 2.0 each.
                noteScore = 60 / (noteCount * 1.0f);
                // init has zeroed score and cleared noteCheck, so this yields 0 and writes it
                // back.
                score = getScore();
                newPlay = true;
                noteBars.clear();
                LOG("noteScore=" + noteScore);
                bfr.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                LOG("parse note error [" + e.getMessage() + "],line.no=" + i);
                f.delete();
            }
        }
        return false;
    }

    //parse the line note's position
    public boolean parseNote(InputStream is) {
        String strLine;
        int i = 0;
        if (is == null) {
            LOG("parse note is is null");
        } else {
            try {
                InputStreamReader inputStreamReader = new InputStreamReader(is);
                BufferedReader bfr = new BufferedReader(inputStreamReader);
                init();
                while ((strLine = bfr.readLine()) != null) {
                    String[] arrPitch = strLine.trim().split("\\^@\\$");
                    if (strLine.toLowerCase().startsWith("notecount")) {
                        noteCount = Integer.parseInt(arrPitch[1]);
                        noteValue = new int[Integer.parseInt(arrPitch[1])];
                        notePos = new int[Integer.parseInt(arrPitch[1])][];
                        continue;
                    }
                    if (strLine.toLowerCase().startsWith("note")) {
                        notePos[i] = new int[2];
                        notePos[i][0] = Integer.parseInt(arrPitch[1]);//time start 
                        notePos[i][1] = Integer.parseInt(arrPitch[2]);//time end
                        noteValue[i] = Integer.parseInt(arrPitch[3]);
                        i++;
                    }
                }

                //======================
                calTolerance();

                pitchImage.reset();

                noteBarVarsReset();
                noteScore = 60 / (noteCount * 1.0f);
                score = getScore();
                newPlay = true;
                noteBars.clear();
                LOG("noteScore=" + noteScore);
                bfr.close();
                return true;
            } catch (Exception e) {
                LOG("parse note error [" + e.getMessage() + "],line.no=" + i);
            }
        }
        return false;
    }

    private boolean noteFree;

    /**
     * Returns noteFree, which displayOnlyBar clears whenever a note falls inside its window.
     */
    public boolean hasFreeTime() {
        return noteFree;
    }

    @SuppressWarnings("deprecation")
    private void startDecreasing() {
        // Removing any pending post first keeps a single one-second chain of decreasingRunnable
        // running even if this is called twice.
        handler.removeCallbacks(decreasingRunnable);
        handler.postDelayed(decreasingRunnable, 1000);  //update every 1000ms
        deStart = true;
    }

    @SuppressWarnings("deprecation")
    private void stopDecreasing() {
        handler.removeCallbacks(decreasingRunnable);
        deStart = false;
    }

    public int getScore() {
        // The floor is written back into score. With BASE_SCORE 70, a score of 65 becomes 70 when
        // noteCheck is set and 0 otherwise; a score of 130 is returned as 100 but kept at 130.
        if (score <= BASE_SCORE) {
            if (noteCheck) {
                score = BASE_SCORE;
            } else {
                score = 0;
            }
        }
        return (int) score > 100 ? 100 : (int) score;
    }

    public void stopScore() {
        // newPlay lets this act only once per parsed song; clearing it also stops
        // decreasingRunnable at its next tick.
        if (newPlay) {
            newPlay = false;
            stopDecreasing();
            noteBarVarsReset();
            continuous = 0;
            redCount = 0;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pitchImage.reset();
                }
            });
        }
    }

    private void calTolerance() {
        // Example: values 50, 61 and 70 give min 50, max 70 and tolerance 20 / 10 = 2.0.
        for (int i = 0; i < noteValue.length; i++) {
            if (i == 0) {
                max = min = noteValue[i];
            } else {
                if (max < noteValue[i]) {
                    max = noteValue[i];
                }
                if (min > noteValue[i]) {
                    min = noteValue[i];
                }
            }
        }
        tolerance = (max - min) / (maxLvlCount * 1.0f);
    }

    public void setPos(long startTime) {
        pitchImage.setPos(startTime);
    }

    int maxLvlCount = 10; //the lvl
    private int speed = 100;

    private int getBarLvl(int v) {
        // With min 50 and tolerance 2.0, value 61 gives level 5 and value 70 gives 10, which
        // setHolder clamps to the top level 9.
        return (int) ((v - min) / tolerance);
    }

    private int getNoteColor(int note1, int note2) {
        // Returns 1 when the two values are within 2 of each other, either directly or after
        // shifting note1 by 12 either way, and 0 otherwise; for example 60 against 73 returns 1.
        int color = 0;
        if (Math.abs(note1 - note2) < 3) {
            color = 1;
        } else if (Math.abs(note1 + 12 - note2) < 3) {
            color = 1;
        } else if (Math.abs(note1 - 12 - note2) < 3) {
            color = 1;
        }
        return color;
    }

    int start = -1, end = -1;
    int timeAhead = 8000, timePast = 2000; //time move rang(left/right)

    boolean isFloor = false;
    int cNoteStart = -1, noteWidth = 0, noteColor = -1, noteIndex = -1, curNoteIndex = 0;
    /**
     * Time of the last sample drawn by displayUserLine; -1 makes the next sample only set it,
     * without drawing.
     */
    private int lastTime = -1;

    //display note bars
    public void displayOnlyBar(Canvas canvas, long cTime) {
        // The visible window runs from timePast ms behind cTime to timeAhead ms ahead of it.
        // Nothing is drawn once cTime reaches the last note's end minus timePast. The scan assumes notes
        // are sorted by start time: it begins at lastNotePos and stops at the first hidden note
        // after a visible one.
        if (cTime < notePos[notePos.length - 1][1] - timePast) {  //in the range
            for (int i = lastNotePos; i < notePos.length; i++) {
                // A note is visible when it starts before the right edge at cTime + timeAhead and
                // ends after the left edge at cTime - timePast.
                if ((notePos[i][0] < (cTime + timeAhead) && notePos[i][1] > (cTime - timePast))) {
                    if (noteFree) {
                        noteFree = false;
                    }

                    if (notePos[i][0] <= cTime - timePast) {
                        // A note running past cTime + timeAhead is cut at the right edge. A note
                        // that began before cTime - timePast starts at x 0.
                        barWidth = (int) (speed * (notePos[i][1] >= cTime + timeAhead ? (timeAhead + timePast) : (notePos[i][1] - (cTime - timePast))) / 1000.0);
                    } else {
                        barWidth = (int) (speed * (notePos[i][1] >= cTime + timeAhead ? (timeAhead + cTime - notePos[i][0]) : (notePos[i][1] - notePos[i][0])) / 1000.0);
                    }
                    // x is the note start's offset from the left edge in pixels, or 0 if the note
                    // began earlier. With speed 127, cTime 10000 and a note from 9000 to 12000, x
                    // is 127 and the width is 381.
                    drawRect(canvas, green, (int) (speed * (notePos[i][0] > cTime - timePast ? notePos[i][0] - cTime + timePast : 0) / 1000f), barWidth, getBarLvl(noteValue[i]));

                    // The part already passed, up to cTime, is painted over the green bar in the
                    // past color. In the same example it spans x 127 to 254, and x 254 (timePast *
                    // speed / 1000) is where cTime sits.
                    if (notePos[i][0] < cTime && notePos[i][1] > cTime - timePast) {
                        if (notePos[i][0] <= cTime - timePast) {
                            barWidth = (int) (speed * (notePos[i][1] >= cTime ? timePast : (notePos[i][1] - (cTime - timePast))) / 1000.0);
                        } else {
                            barWidth = (int) (speed * (notePos[i][1] >= cTime ? cTime - notePos[i][0] : (notePos[i][1] - notePos[i][0])) / 1000.0);
                        }
                        drawRect(canvas, past, (int) (speed * (notePos[i][0] > cTime - timePast ? notePos[i][0] - (cTime - timePast) : 0) / 1000f), barWidth, getBarLvl(noteValue[i]));
                    }
                    // The first visible index becomes lastNotePos, so the next frame starts its
                    // scan there and skips notes that have scrolled off the left.
                    if (start == -1) {
                        start = i;
                        lastNotePos = i;
                    }
                    if (notePos[i][1] >= cTime && cTime > notePos[i][0]) {
                        curNoteIndex = i;
                    }
                } else if (start != -1) {
                    break;
                }
            }
            // Cleared so the next frame records its own first visible note.
            start = -1;
            end = -1;
            curNoteIndex = -1;
            return;
        }
    }

    private void noteBarVarsReset() {
        cNoteStart = -1;
        noteWidth = 0;
        noteColor = -1;
        noteIndex = -1;
    }

    public int getNextStart() {
        // Returns -1 when no notes are loaded or the cursor is on the last note.
        if (notePos != null && notePos.length > 0 && lastNotePos < notePos.length - 1) {
            if (lastNotePos == 0) {
                // Before any note has passed, this gives 3000 ms before the first note, floored at
                // 0.
                return notePos[0][0] - 3000 >= 0 ? notePos[0][0] - 3000 : 0;
            } else {
                // Example: the current note ends at 20000 and the next starts at 25000, so the gap
                // of 5000 returns 23000; a gap under 3000 returns -1.
                int gap = notePos[lastNotePos + 1][0] - notePos[lastNotePos][1]; //one line end time, next note begin
                return gap - 3000 < 0 ? -1 : (notePos[lastNotePos + 1][0] - 2000);
            }
        } else {
            return -1;
        }
    }

    boolean deStart, newPlay;
    float score, lineSpeed;
    int continuous = 0, redCount = 0;
    boolean noteCheck;
    float noteScore = 0;
    Context mContext;

    //display note bars and user bar
    public void displayUserLine(int time, int mBuf) {

        // Samples must be positive, not earlier than lineStart and strictly later than the
        // previous sample.
        if (time > 0 && time >= lineStart && time > lastTime) {  //lineStart: starttime of line bar
            lvl1 = getBarLvl(mBuf);
            // Looks for a bar after barInx whose end time the sample has passed.
            inx2 = getLastBar(time, barInx);

            // Within 50 ms of the last bar's end, the last bar is taken even if getLastBar found
            // an earlier one.
            if ((inx2 < noteBars.size() - 1) && time >= noteBars.get(noteBars.size() - 1).timeEnd - 50) {
                inx2 = noteBars.size() - 1;
            }

            // A sample arriving while lastTime is -1 draws nothing; it only primes lastTime below.
            if (inx2 != -1 && lastTime >= 0) {
                if (deStart) {
                    stopDecreasing();
                }
                barInx = inx2;
                NoteBar bar = noteBars.get(barInx);
                // barStart is the later of the bar's start and the previous sample, so each call
                // starts its span from the last drawn sample.
                if (bar.timeStart <= lastTime) {
                    barStart = lastTime;
                } else {
                    barStart = bar.timeStart;
                }
                LOG("lineBar info[" + bar.toString() + ",barInx=" + barInx + "]");
                barEnd = bar.timeEnd;
                // Example: with lineSpeed 255.6, lineStart 20000 and barStart 21000, barLeft is
                // 255, then raised to at least the note bar's own left.
                barLeft = (int) (lineSpeed * (barStart - lineStart) / 1000f);
                if (barLeft < bar.left) {
                    barLeft = bar.left;
                }
                // Raising the width to bar.width makes the overlay cover at least the whole note
                // bar.
                barWidth = (int) (lineSpeed * (time - barStart) / 1000f);
                if (barWidth < bar.width) {
                    barWidth = bar.width;
                }
                //draw the pitch
                drawNineBitmap(canvas, checkNote(lvl1, bar.noteLvl), barLeft, barWidth, bar.noteLvl);
                //update the scores
                pitchRv.setText(String.format(Locale.getDefault(), "%s", getScore()));
                lastTime = time;
            }
            if (lastTime < 0) {
                lastTime = time;
            }
            // no pitch detected
            if (mBuf == 0) {
                // A zero sample clears lastTime and both streak counters, so the next voiced
                // sample only primes lastTime again.
                lastTime = -1;
                if (inx2 >= 0) {
                    barInx = inx2;
                }
                continuous = 0;
                redCount = 0;
                if (!deStart) {
                    // The per-second decrease starts only when the silence falls inside one of the
                    // bars checked by isOnTime.
                    if (isOnTime(time)) {
                        startDecreasing();
                        LOG("startDecreasing note is 0 barInx=" + barInx);
                    }
                }
            }
        }
    }

    private boolean isOnTime(int cTime) {
        // Checks bars from inx1 up to, but not including, inx2 for one whose time range holds
        // cTime; it needs inx1 >= 0 and inx2 > 0.
        if (inx1 >= 0 && inx2 > 0) {
            for (int i = inx1; i < inx2; i++) {
                if (noteBars.get(i).timeStart <= cTime && cTime <= noteBars.get(i).timeEnd) {
                    return true;
                }
            }
        }
        return false;
    }

    private int getLastBar(int time, int lastInx) {
        // Returns the first bar after lastInx that has ended, not the last one. Bars ending at
        // 1000, 2000 and 3000, with lastInx -1 and time 2500, give 0.
        if (lastInx < noteBars.size() - 1) {
            for (int i = lastInx + 1; i < noteBars.size(); i++) {
                if (time >= noteBars.get(i).timeEnd) {
                    return i;
                }
            }
        }
        return -1;
    }

    // compares the sung level with the note level and updates the score
    private NinePatch checkNote(int checkPoint, int noteLvl) {
        // A hit is a sung level within one level of the note. Hits cycle through three states: add
        // noteScore, add 1.5 times noteScore, then add nothing and reset. With noteScore 2.0 this
        // gives 2, 3, 0, 2, 3 and so on.
        if (Math.abs(checkPoint - noteLvl) < 2) {
            continuous++;
            if (continuous == 1) {
                score += noteScore;
            } else if (continuous == 2) {
                score += ((noteScore * 3) / 2);  //success times(go up)
            } else {
                continuous = 0;
            }
            return ninePatchBlue;
        } else {
            continuous = 0;
            // Every second miss adds half a noteScore. Hits do not reset redCount, so misses count
            // up across hits.
            redCount++;
            if (redCount == 2) {
                redCount = 0;
                score += (noteScore / 2);
            }
            return ninePatchRed;
        }
    }

    private NinePatch checkNote(int mBuf) {
        if (mBuf > 0) {  //the correct range
            // Resetting before the increment keeps continuous cycling 1, 2, 3, so the bonus rates
            // 1.0, 1.1 and 1.3 times noteScore repeat.
            if (continuous >= 3) {
                continuous = 0;
            }
            continuous++;
            if (continuous == 1) {
                // bonus score
                score = (float) (score + noteScore * 1);
            } else if (continuous == 2) {
                score = (float) (score + noteScore * 1.1);
            } else {
                score = (float) (score + noteScore * 1.3);
            }
            return ninePatchBlue;
        } else {
            continuous = 0;
            redCount++;
            // Here misses only cycle redCount and never change score.
            if (redCount == 2) {
                redCount = 0;
            }
            return ninePatchRed;
        }
    }

    int inx1, inx2, barStart, barWidth, barLeft, barEnd;

    private void initNoteVars() {
        // Clears the line cursors and noteBars; inx1 and inx2 at -1 make isOnTime return false.
        barInx = -1;
        lineSpeed = 0;
        noteStart = -1;
        noteEnd = -1;
        noteBars.clear();
        inx1 = -1;
        inx2 = -1;
        // Default rate until a line sets lineSpeed from its duration.
        lineSpeed = 200;
    }

    /**
     * lastNotePos is the index where the note scans start; the draw methods move it forward and
     * init resets it to 0. noteStart and noteEnd bound the current line's notes, and barInx is the
     * noteBars entry last drawn by displayUserLine.
     */
    int cost = 0, lastNotePos = 0, lineStart = -1, lineEnd = -1, noteStart = -1, noteEnd = -1, barInx = -1;
    List<NoteBar> noteBars = new ArrayList<NoteBar>();

    //whole notes line(time start,time end)
    public void displaySingleLine(int start, int end) {
        // A zero or negative duration is only logged, and the canvas and state are left untouched.
        cost = end - start;
        if (cost <= 0) {
            LOG("cost time =0 on the line");
        } else {
            cleanScreen();
            lineStart = start;
            lineEnd = end;
            lastTime = -1;
            noteStart = -1;
            noteEnd = -1;
            barInx = -1;
            noteBars.clear();
            // Pixels per second that fit the whole line across the width: 1278 pixels over 5000 ms
            // gives 255.6.
            lineSpeed = (1000 * SCREEN_WIDTH) / (cost * 1.0f);
            for (int i = lastNotePos; i < notePos.length; i++) {
                // Only notes lying wholly between start and end are drawn. The scan runs to the
                // end of the array rather than stopping at the first later note.
                if (notePos[i][0] >= start && notePos[i][1] <= end) {
                    drawNineBitmap(canvas, ninePatchGreen, (int) (lineSpeed * (notePos[i][0] - start) / 1000f), (int) (lineSpeed * (notePos[i][1] - notePos[i][0]) / 1000f), getBarLvl(noteValue[i]));
                    // Ends as the last note that fit, so the next line's scan starts from it.
                    lastNotePos = i;
                    if (noteStart == -1) {
                        noteStart = i;
                    }
                }
            }
            if (noteStart != -1) {
                noteEnd = lastNotePos;
                // noteBars repeats the drawn notes in index order, with the same pixel geometry,
                // for displayUserLine to match samples against.
                for (int i = noteStart; i <= noteEnd; i++) {
                    NoteBar bar = new NoteBar();
                    bar.left = (int) (lineSpeed * (notePos[i][0] - start) / 1000f); //pixels along the line
                    bar.width = (int) (lineSpeed * (notePos[i][1] - notePos[i][0]) / 1000f);
                    bar.noteLvl = getBarLvl(noteValue[i]);
                    bar.timeStart = notePos[i][0];
                    bar.timeEnd = notePos[i][1];
                    noteBars.add(bar);
                }
                LOG("noteBars.size=" + noteBars.size());
            }
        }
    }

    //whole notes line(time start,time end)
    public void displayRealLine(int start, int end) {
        // Unlike displaySingleLine, this does not clear the canvas or reset lineStart, lastTime,
        // noteStart or noteBars, so new bars are appended starting from whatever noteStart holds.
        cost = end - start;
        if (cost <= 0) {
            LOG("cost time =0 on the line");
        } else {
            lineSpeed = (1000 * SCREEN_WIDTH) / (cost * 1.0f); //pixels per second
            for (int i = lastNotePos; i < notePos.length; i++) {
                if (notePos[i][0] >= start && notePos[i][1] <= end) {
                    drawNineBitmap(canvas, ninePatchGreen, (int) (lineSpeed * (notePos[i][0] - start) / 1000f), (int) (lineSpeed * (notePos[i][1] - notePos[i][0]) / 1000f), getBarLvl(noteValue[i]));
                    lastNotePos = i;
                    if (noteStart == -1) {
                        noteStart = i;
                    }
                }
            }
            if (noteStart != -1) {
                noteEnd = lastNotePos; //the range of the whole line notes
                for (int i = noteStart; i <= noteEnd; i++) {
                    NoteBar bar = new NoteBar();
                    bar.left = (int) (lineSpeed * (notePos[i][0] - start) / 1000f); //pixels along the line
                    bar.width = (int) (lineSpeed * (notePos[i][1] - notePos[i][0]) / 1000f);
                    bar.noteLvl = getBarLvl(noteValue[i]);
                    bar.timeStart = notePos[i][0];
                    bar.timeEnd = notePos[i][1];
                    noteBars.add(bar);
                }
                LOG("noteBars.size=" + noteBars.size());
            }
        }
    }

    RectF rectF = new RectF();
    Rect rect2 = new Rect();

    private Rect setHolder(Rect rect, int left, int width, int mlvl) {
        // Levels above the top are clamped to maxLvlCount - 1; higher levels sit higher on screen.
        if (mlvl > maxLvlCount - 1) {
            mlvl = maxLvlCount - 1;
        }
        holder.left = left + MARGIN_LEFT; //left
        // Each level occupies BAR_HEIGHT + BAR_MARGIN pixels, so bottom - top is BAR_HEIGHT. With
        // BAR_HEIGHT 5, level 9 spans y 17 to 22 and level 0 spans y 197 to 202.
        holder.top = MARGIN_TOP + (maxLvlCount - mlvl - 1) * BAR_HEIGHT + (maxLvlCount - mlvl) * BAR_MARGIN; //top
        holder.right = left + MARGIN_LEFT + width; //right
        holder.bottom = MARGIN_TOP + (maxLvlCount - mlvl) * (BAR_HEIGHT + BAR_MARGIN); //bottom
        holder.lvl = mlvl;
        // The bottom stays inside the bitmap's lower margin; with height 204 that limit is 202.
        if (holder.bottom > height - MARGIN_TOP) {
            holder.bottom = height - MARGIN_TOP;
        }
        // Bars running past the right edge are cut at SCREEN_WIDTH - MARGIN_LEFT; the left edge is
        // not adjusted.
        if (holder.right > SCREEN_WIDTH - MARGIN_LEFT) {
            holder.right = SCREEN_WIDTH - MARGIN_LEFT;
        }
        rect.left = holder.left;
        rect.top = holder.top;
        rect.right = holder.right;
        rect.bottom = holder.bottom;
        return rect;
    }

    //draw nine patch
    private void drawNineBitmap(Canvas canvas, NinePatch np, int left, int width, int mlvl) {
        // barRect is shared by every draw, so its bounds only hold until the next call.
        np.draw(canvas, setHolder(barRect, left, width, mlvl));
    }

    //when playing
    private void drawRect(Canvas canvas, int color, int left, int width, int mlvl) {
        // radius is 0, so the rounded rectangle is drawn with square corners.
        setHolder(barRect, left, width, mlvl);
        paint.setColor(color);
        rectF.left = barRect.left;
        rectF.top = barRect.top;
        rectF.right = barRect.right;
        rectF.bottom = barRect.bottom;
        canvas.drawRoundRect(rectF, radius, radius, paint);
    }

    public void close() {
        // Android forbids drawing into a recycled bitmap, so canvas must not be used after this.
        bitmapBase.recycle();
    }

    //clean canvas
    public void cleanScreen() {
        if (canvas != null) {
            // Paints the clean drawable over the whole canvas rather than clearing pixels, and is
            // skipped while canvas is null.
            bitmap_clean.draw(canvas);
        }
    }

    private Typeface mTypeface = Typeface.SERIF;
    // while playing, reduces the score once per second
    private Runnable decreasingRunnable = new Runnable() {
        @SuppressWarnings("deprecation")
        @Override
        public void run() {
            // Each tick takes one point, refreshes the text through getScore (which may clamp) and
            // reschedules itself; once newPlay is false the chain ends.
            if (newPlay) {
                score -= 1;
                pitchRv.setText(String.format("%s", getScore()));
                handler.postDelayed(decreasingRunnable, 1000);
            }
        }
    };

    /**
     * Runs at the start of every parse. lastTime starts at 0 here, while displaySingleLine sets it
     * to -1 for each line.
     */
    private void init() {
        noteCount = -1;
        noteValue = null;
        notePos = null;
        tolerance = 0;
        max = -1;
        min = -1;
        lastNotePos = 0;

        newPlay = false;
        score = 0;
        continuous = 0;
        redCount = 0;

        lastTime = 0;
        lastNotePos = 0;
        start = -1;
        end = -1;

        BASE_SCORE = 70;
        noteCheck = false;
    }

    /**
     * left and width are in pixels at the line's lineSpeed rate; times are in ms.
     */
    class NoteBar {
        /**
         * noteLvl comes from getBarLvl, and timeStart and timeEnd copy the note's range from
         * notePos.
         */
        int left, width, noteLvl, noteInx, timeStart, timeEnd;
        int colorInx = 0;

        @Override
        public String toString() {
            return "left=" + left + ",width=" + width + ",noteLvl=" + noteLvl + ",timeStart=" + timeStart + ",timeEnd=" + timeEnd;
        }
    }
}
