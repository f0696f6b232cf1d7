package com.tordeno.maestroconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tordeno.maestroconsole.bean.KaraokeInfo;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

/** The playback page and the background video library, with the Wi-Fi player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {

    @BeforeClass
    public static void stubs() throws Exception {
        Phone.startStubs();
    }

    /** Closes the link the test opened, so that the next launch connects anew. */
    @After
    public void close() throws Exception {
        new WifiTest().close();
    }

    /** How many pixels of the drawn view have this colour. */
    static int pixels(View v, int color) {
        // createBitmap throws for a zero width or height, so the view must already be laid out.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        int n = 0;
        for (int p : px) {
            // Colours must match exactly, alpha included; anti-aliased edge pixels of another
            // shade are not counted.
            n += p == color ? 1 : 0;
        }
        return n;
    }

    /** Plays song row N of the song page and opens the playback page with the bgv button. */
    static void playAndOpen(MainPage page, int n) throws Exception {
        Phone.tap(page, "nav_song_search");
        Phone.row(page, "lv_song_search", n);
        Phone.tap(page, "operate_play");
        // The bgv button shows only once playback has started; waiting for it keeps the navigation
        // taps below from running too soon.
        assertTrue(Phone.until(() -> page.bgvButton.getVisibility() == View.VISIBLE, 3000));
        Phone.tap(page, "nav_navigation");
        Phone.tap(page, "bgv_button");
    }

    @Test
    public void playbackPageFillsLyricsInTimeAndItsControlsWork() throws Exception {
        MainPage page = WifiTest.connect();
        Phone.tap(page, "nav_song_search");
        Phone.row(page, "lv_song_search", 2);
        // Queues row 2 before row 0 plays, so the reserve grid's last entry is known.
        Phone.tap(page, "operate_append");
        playAndOpen(page, 0);
        KaraokeInfo song = (KaraokeInfo) page.mSongAdapter.list.get(0);
        KaraokeInfo queued = (KaraokeInfo) page.mSongAdapter.list.get(2);
        // The countdown shows before the first line starts at 3 s and is gone once the line starts
        // filling.
        assertTrue("countdown before the first line", Phone.until(() -> page.cutDownParent.getVisibility() == View.VISIBLE, 1000));
        assertEquals(View.VISIBLE, page.playbackPage.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
        assertTrue(Phone.until(() -> page.nowPlaying.getText().toString().equals(song.getName()), 2000));
        assertEquals(song.getArtist(), page.nowSinger.getText().toString());
        assertTrue(shadowOf(page.bgvPlayer).isReallyPlaying());

        // the first line (3 s to 7.5 s, male: blue) fills as the song plays; the second is there unfilled
        int blue = page.getResources().getColor(R.color.solid_pasted);
        assertTrue(Phone.until(() -> pixels(page.textViewFullLyrics[0], blue) > 0, 5000));
        assertEquals(View.GONE, page.cutDownParent.getVisibility());
        // Two counts 1.5 s apart: more blue pixels in the second proves the fill advances with the
        // song.
        int before = pixels(page.textViewFullLyrics[0], blue);
        Phone.idle(1500);
        assertTrue(pixels(page.textViewFullLyrics[0], blue) > before);
        // The test song's first two lyric lines are its name and artist; trim drops padding around
        // them.
        assertEquals(song.getName().trim(), page.textViewFullLyrics[0].getText().toString().trim());
        assertEquals(song.getArtist().trim(), page.textViewFullLyrics[1].getText().toString().trim());

        Phone.tap(page, "music_control_pitch");
        // The pitch bar is checked by its default colour being drawn.
        assertTrue(pixels(page.pitchImage, page.getResources().getColor(R.color.color_pitch_bar_def)) > 0);

        Phone.tap(page, "music_control_ms");
        // After music_control_ms, the seven controls named here are tapped through
        // WifiTest.keysSent, and the codes sent are compared with WifiTest.sorted's list.
        assertEquals(WifiTest.sorted("81", "83", "74", "7B", "7E", "79", "EA"), WifiTest.keysSent(page, "music_control_pitch2",
                "music_control_score", "music_control_music_plus", "music_control_echo_minus", "music_control_tempo_plus",
                "music_control_key_minus", "play_back_melody"));

        Phone.tap(page, "music_control_reserve");
        GridView grid = (GridView) Phone.find(page, "gv_reserve");
        int last = grid.getCount() - 1;
        // The grid's last item is the song queued from row 2, so tapping it must make the player
        // report that code as current.
        assertEquals(queued.getCode(), ((KaraokeInfo) grid.getAdapter().getItem(last)).getCode());
        Phone.row(page, "gv_reserve", last);
        assertTrue(Phone.until(() -> WifiTest.state().optInt("current") == queued.getCode(), 3000));

        assertEquals(Arrays.asList("ED"), WifiTest.keysSent(page, "play_back_next"));
        AppDriver.back(page);
        assertEquals(View.VISIBLE, page.songPage.getVisibility());
        assertEquals(View.INVISIBLE, page.playbackPage.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
    }

    @Test
    public void bgvGridDownloadsAVideoAndPlaysIt() throws Exception {
        MainPage page = WifiTest.connect();
        playAndOpen(page, 1);
        Phone.tap(page, "music_control_bgv");
        GridView grid = (GridView) Phone.find(page, "gv_bgv");
        assertEquals(4, grid.getCount());
        assertTrue(Phone.texts(page).containsAll(Arrays.asList("Ocean", "Forest", "Sunset")));

        File video = new File(Phone.SD_DIR, "bgv/bgv2.mp4");
        // getChildAt(1) is adapter row 1 only while the grid shows from its first row, which holds
        // straight after it opens.
        View row = grid.getChildAt(1);
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.item_icon)).getDrawable()).getBitmap());
        ProgressBar bar = (ProgressBar) row.findViewById(R.id.item_progress);
        row.findViewById(R.id.item_download).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(Phone.until(() -> bar.getProgress() == 100, 3000));
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals(32 * 1024, video.length());

        Phone.row(page, "gv_bgv", 1);
        // Tapping the row of a downloaded video sets it as the page's background and feeds its
        // file to the player.
        assertEquals(video.getPath(), page.bgvPath);
        assertTrue(shadowOf(page.bgvPlayer).isReallyPlaying());
        assertEquals(DataSource.toDataSource(video.getPath()), shadowOf(page.bgvPlayer).getDataSource());
    }
}
