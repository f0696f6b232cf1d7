package com.tordeno.maestroconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tordeno.maestroconsole.bean.BgvInfo;
import com.tordeno.maestroconsole.util.Downloader;
import com.tordeno.maestroconsole.wifi.Lyrics;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The rules the playback page rests on: lyric files, lines and pieces by time, video downloads. */
@RunWith(RobolectricTestRunner.class)
public class LyricsRulesTest {

    @BeforeClass
    public static void stubs() throws Exception {
        Phone.startStubs();
    }

    @After
    public void close() throws Exception {
        // Runs after each test, including those that never connect, so the next test's launch
        // starts without an open link.
        new WifiTest().close();
    }

    /**
     * Three lines with pending (0) end times; line 1's record and a piece of line 2 are broken over
     * two text lines, and line 0 has a piece beyond its piece count.
     */
    static Lyrics sample() throws Exception {
        File f = File.createTempFile("song", ".lyric.txt");
        Files.write(f.toPath(), String.join("\n", "linecount^@$3",
                "line^@$0^@$2^@$1000^@$0^@$Hello world^@$M", "piece^@$0^@$1000^@$Hello", "piece^@$1^@$1600^@$ world",
                "piece^@$7^@$1900^@$ bad",
                "line^@$1^@$2^@$8000^@$0^@$Sec@ond li", "ne^@$F", "piece^@$0^@$8000^@$Second", "piece^@$1^@$8600^@$ line",
                "line^@$2^@$1^@$9000^@$0^@$Last^@$B", "piece^@$0^@", "$9200^@$Last").getBytes(StandardCharsets.UTF_8));
        Lyrics l = new Lyrics();
        assertTrue(l.open(f.getPath()));
        return l;
    }

    @Test
    public void brokenRecordsAreRejoinedAndPendingEndsFilled() throws Exception {
        Lyrics l = sample();
        assertEquals(3, l.getLineNumber());
        // The rejoined record reads back as one string, without the @ it holds in the file.
        assertEquals("Second line", l.getLyricsLineString(1));
        assertEquals(2, l.getLineGender(1));
        assertEquals(" line", l.getLyricsPieceString(1, 1));
        // 9200 can only come from the text line after the split, so this proves the piece was
        // rejoined.
        assertEquals(9200, l.getLyricsPiecePos(2, 0));
        assertEquals("Last", l.getLyricsPieceString(2, 0));
        assertEquals(" world", l.getLyricsPieceString(0, 1));
        // a pending end is the next line's start, at most 4 s after its own start; the last line's is its last piece + 0.5 s
        assertEquals(5000, l.getLineEnd(0));
        assertEquals(9000, l.getLineEnd(1));
        assertEquals(9700, l.getLineEnd(2));
        assertFalse(new Lyrics().open("/nonexistent/1.lyric.txt"));

        Lyrics stream = new Lyrics();
        assertTrue(stream.open(new ByteArrayInputStream(String.join("\n", "linecount^@$1",
                "line^@$0^@$1^@$100^@$900^@$A^@$M", "piece^@$0^@$100^@$").getBytes(StandardCharsets.UTF_8))));
        // The trailing empty field after the last "^@$" becomes an empty string rather than a
        // failed open.
        assertEquals("a piece with no text", "", stream.getLyricsPieceString(0, 0));
    }

    @Test
    public void lineAndPieceAreChosenByTime() throws Exception {
        Lyrics l = sample();
        assertEquals(-1, l.lyricsLine(0));      // whole seconds to the first line
        assertEquals(0, l.lyricsLine(600));     // within 0.5 s of it
        assertEquals(0, l.lyricsLine(3000));
        assertEquals(1, l.lyricsLine(6000));    // a gap under 5 s already shows the next line
        assertEquals(2, l.lyricsLine(9500));
        // 20000 is past the last line's end of 9700, so -10 marks the song's lyrics as over.
        assertEquals(-10, l.lyricsLine(20000));
        assertEquals(1, l.getNextLine(6000));
        assertEquals(-10, l.getNextLine(3000));

        assertEquals(0, l.lyricsPieceNo(0, 1200));
        assertEquals(1, l.lyricsPieceNo(0, 4000));
        assertEquals("Hello", l.lyricsPiecesBefore(0, 1));
        // Piece 1 starts at 1600 and piece 0 at 1000, so 1600 - 1000 = 600. Piece 1 then runs to
        // the line end of 5000: 5000 - 1600 = 3400.
        assertEquals(600, l.getPieceDuring(0, 0));
        assertEquals(3400, l.getPieceDuring(0, 1));     // the last piece runs to the line's end

        // The first piece is at 1000. At 0 ms a whole second remains, giving level 1. At 500 ms
        // less than a second remains, giving 0. At 1000 the piece has started, giving -1.
        assertEquals(1, l.getCutDownLevel(0));           // countdown dots: seconds to the first piece
        assertEquals(0, l.getCutDownLevel(500));
        assertEquals(-1, l.getCutDownLevel(1000));
    }

    @Test
    public void aVideoThatCannotBeWrittenGoesBackToIdleWithoutProgress() throws Exception {
        List<Integer> progress = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                progress.add(msg.arg1);
            }
        };
        // The parent of bgv4.mp4 is a regular temp file, so the download cannot create its target.
        BgvInfo unwritable = bgv("bgv4", new File(File.createTempFile("file", ".txt"), "bgv4.mp4"));
        // State 1 is set by hand so the test can see the downloader put it back to 0.
        unwritable.setState(1);
        new Downloader(unwritable, handler).download();
        assertTrue(Phone.until(() -> unwritable.getState() == 0, 3000));
        // Idles on after the state change so that a progress message posted late would still reach
        // the list.
        Phone.idle(500);
        assertTrue(progress.isEmpty());
    }

    static BgvInfo bgv(String name, File path) {
        BgvInfo info = new BgvInfo();
        info.setBgvUrl("http://updates.example/bgv/video/" + name + ".mp4");
        info.setBgvPath(path.getPath());
        return info;
    }

    @Test
    public void aLyricFileThatCannotBeFetchedShowsAToast() throws Exception {
        MainPage page = WifiTest.connect();
        File lyricDir = new File(Phone.SD_DIR, "lyric");
        // Phone.launch left the lyric folder empty, so delete succeeds and a plain file can take
        // its name.
        lyricDir.delete();
        assertTrue("the card holds a file where the lyric folder was", lyricDir.createNewFile());
        PlaybackTest.playAndOpen(page, 3);
        String toast = "toast: " + page.getString(R.string.lyrics_download_error);
        assertTrue(Phone.until(() -> Phone.texts(page).contains(toast), 3000));
        // No lyrics arrived, so the first lyric line stays empty.
        assertEquals("", page.textViewFullLyrics[0].getText().toString());
    }
}
