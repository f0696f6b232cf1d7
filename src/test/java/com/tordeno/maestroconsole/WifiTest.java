/*
 * Runs the launched app against a player process reached over loopback. Each test connects through
 * the device list as a user would, then checks both the screen and the player's own JSON state,
 * fetched with Phone.player("state"). Actions are taps on view ids and list rows. Replies arrive
 * asynchronously, so most checks poll with Phone.until and a time limit. After each test the
 * client link is dropped so the next launch connects anew. The helpers at the end turn adapter
 * lists of KaraokeInfo into codes or names, so they can be compared with the player's queue,
 * favourites, keys and recordings.
 */
package com.tordeno.maestroconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.tordeno.maestroconsole.bean.KaraokeInfo;
import com.tordeno.maestroconsole.tcp.TcpClient;
import com.tordeno.maestroconsole.util.Utils;
import com.tordeno.maestroconsole.view.SideBar;
import com.tordeno.maestroconsole.wifi.SocketController;
import com.tordeno.maestroconsole.wifi.WifiUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The app over Wi-Fi, with the player stand-in stubs/player.py at the far end. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    @BeforeClass
    public static void stubs() throws Exception {
        Phone.startStubs();
    }

    /** Closes the link the test opened, so that the next launch connects anew. */
    @After
    public void close() throws Exception {
        // The static client is null when no test connected, and it is left alone then.
        TcpClient client = SocketController.client;
        if (client != null && client.isConnected()) {
            client.disconnect();
            // Waits up to 3000 ms for the link to report closed before the next test launches.
            Phone.until(() -> !client.isConnected(), 3000);
        }
    }

    @Test
    public void discoverConnectFetchSongDatabase() throws Exception {
        MainPage page = connect();
        assertTrue(shows(page, "Connected: 127.0.0.1"));
        // Connecting has downloaded a song database file that is not empty.
        assertTrue(new File(WifiUtils.DATABASE_PATH).length() > 0);
        // The nation list keeps the order in which the database gives the nations.
        assertEquals(Arrays.asList("OPM", "English", "Arabic", "Korean"), Arrays.asList(page.nationArray));
        Phone.tap(page, "nav_song_search");
        assertTrue(shows(page, "OPM") && shows(page, "Ako Naman") && shows(page, "Andres Cruz"));
    }

    @Test
    public void keypadKeysSendTheirCodes() throws Exception {
        MainPage page = connect();
        // Both sides are sorted, so this compares which codes were sent and how many, not the
        // order of the clicks.
        assertEquals(sorted("C1", "C2", "C3", "C4", "C5", "C6", "C7", "C8", "C9", "C0", "CA", "CB", "CC", "CD",
                "CF", "CE", "D0", "D2", "D1"), keysSent(page, "keycode_1", "keycode_2", "keycode_3", "keycode_4",
                "keycode_5", "keycode_6", "keycode_7", "keycode_8", "keycode_9", "keycode_0", "keycode_up",
                "keycode_down", "keycode_left", "keycode_right", "keycode_back", "keycode_play", "keycode_res",
                "keycode_rec", "keycode_usb"));
    }

    @Test
    public void remoteAndEqKeysSendTheirCodes() throws Exception {
        MainPage page = connect();
        Phone.tap(page, "nav_remote");
        assertEquals(sorted("EA", "EB", "EC", "ED", "80", "81", "82", "83", "84", "74", "75", "76", "77", "7A", "7B",
                "7E", "7F", "78", "79"), keysSent(page, "remote_melody", "remote_stop", "remote_pause", "remote_next",
                "remote_jump", "remote_pitch", "remote_record", "remote_score", "remote_bgv", "remote_music_plus",
                "remote_music_minus", "remote_mic_plus", "remote_mic_minus", "remote_echo_plus", "remote_echo_minus",
                "remote_tempo_plus", "remote_tempo_minus", "remote_key_plus", "remote_key_minus"));
    }

    @Test
    public void browseNationSortLetterAndNextRows() throws Exception {
        MainPage page = connect();
        Phone.tap(page, "nav_song_search");
        Phone.tap(page, "text_sort_nation");
        // Row 1 of the nation list selects English.
        Phone.row(page, "nation_lv", 1);
        assertTrue(shows(page, "English"));
        int english = page.mSongAdapter.list.size();
        assertTrue(english > 100);
        // The adapter shows the first 100 songs and holds the rest back.
        assertEquals(100, page.mSongAdapter.getCount());
        // Selecting the last shown row is what makes the adapter grow to the full list.
        page.lvSongSearch.setSelection(99);
        assertTrue("next rows load at the end", Phone.until(() -> page.mSongAdapter.getCount() == english, 3000));

        // Row 1 of the type list sorts by singer, so the list is ordered by artist.
        Phone.tap(page, "text_sort_type");
        Phone.row(page, "nation_lv", 1);
        assertTrue(shows(page, "Singer"));
        assertEquals("Amy Lane", song(page.mSongAdapter.list, 0).getArtist().trim());
        // Picking S on the side bar scrolls the list without filtering it.
        AppDriver.letter((SideBar) Phone.find(page, "mSideBar"), "S");
        // Finds the index of the first artist starting with S by walking the sorted list.
        int firstS = 0;
        while (!song(page.mSongAdapter.list, firstS).getArtist().startsWith("S")) {
            firstS++;
        }
        // firstS above 10 shows that the list really scrolled, instead of passing because the S
        // row was already on screen at the top.
        assertTrue("the S singers show", page.lvSongSearch.getFirstVisiblePosition() <= firstS
                && firstS <= page.lvSongSearch.getLastVisiblePosition() && firstS > 10);
    }

    @Test
    public void searchTextAndVoiceThenBackRestores() throws Exception {
        MainPage page = connect();
        Phone.tap(page, "nav_song_search");
        int all = page.mSongAdapter.list.size();
        Phone.tap(page, "button_search");
        // "Ba" matches exactly these two song names.
        search(page, "Ba");
        assertEquals(Arrays.asList("Bahr", "Barame"), names(page.mSongAdapter.list));
        // Back leaves search mode and restores the full list.
        AppDriver.back(page);
        assertEquals(all, page.mSongAdapter.list.size());

        Phone.tap(page, "button_voice_search");
        // search with null submits without typing, so the result depends on the voice text having
        // filled the box.
        AppDriver.voice(page, "Golden Hour");
        search(page, null);
        assertEquals(Collections.singletonList("Golden Hour"), names(page.mSongAdapter.list));

        // The second voice search starts while the search box is still open from the first.
        Phone.tap(page, "button_voice_search");
        AppDriver.voice(page, "Blue River");
        search(page, null);
        assertEquals("voice while the search box is open", Collections.singletonList("Blue River"), names(page.mSongAdapter.list));
    }

    @Test
    public void insertAppendPlayAndFavouriteGoToThePlayer() throws Exception {
        MainPage page = connect();
        Phone.tap(page, "nav_song_search");
        songAction(page, "lv_song_search", 0, "operate_insert");
        songAction(page, "lv_song_search", 1, "operate_append");
        // Insert and append change the player's queue, so the test waits until the phone's
        // reserved list matches it.
        assertTrue(Phone.until(() -> queue().equals(codes(page.reservedList)), 3000));
        List<Integer> queue = queue();
        // Row 0 inserted goes to the head as 30001 and row 1 appended goes to the tail as 30002,
        // so row n here is code 30001 plus n.
        assertEquals(30001, (int) queue.get(0));
        assertEquals(30002, (int) queue.get(queue.size() - 1));

        songAction(page, "lv_song_search", 2, "operate_play");
        assertTrue(Phone.until(() -> state().optInt("current") == 30003, 3000));

        songAction(page, "lv_song_search", 3, "operate_favorite");
        // Picks the first favourite group in the chooser dialog.
        Phone.row(page, "select_dialog_listview", 0);
        assertTrue(Phone.until(() -> codes(Utils.favArray[0]).contains(30004), 3000));
        assertTrue(state().getJSONArray("favs").getJSONArray(0).toString().contains("30004"));
    }

    @Test
    public void queueMoveToTopDeleteAndRecordings() throws Exception {
        File dir = new File(Phone.SD_DIR, "record");
        // The action passed to launch writes two 64-byte recordings into the record folder.
        MainPage page = connect(Phone.launch(() -> {
            try {
                Files.write(new File(dir, "song.mp3").toPath(), new byte[64]);
                Files.write(new File(dir, "clip.mp4").toPath(), new byte[64]);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }));
        Phone.tap(page, "nav_song_search");
        songAction(page, "lv_song_search", 0, "operate_insert");
        // Inserting row 4 after row 0 puts 30005 ahead of 30001.
        songAction(page, "lv_song_search", 4, "operate_insert");
        Phone.tap(page, "nav_reserved");
        assertTrue(Phone.until(() -> head(codes(page.reservedList)).equals(Arrays.asList(30005, 30001)), 3000));
        // Inserting a song that is already queued moves 30001 back to the top.
        songAction(page, "lv_reserved", 1, "operate_insert");
        assertTrue("moved to the top", Phone.until(() -> head(queue()).equals(Arrays.asList(30001, 30005))
                && queue().equals(codes(page.reservedList)), 3000));
        int before = page.reservedList.size();
        // On the reserved list this action removes row 0, as the next check shows.
        songAction(page, "lv_reserved", 0, "operate_favorite");
        assertTrue("deleted", Phone.until(() -> page.reservedList.size() == before - 1
                && queue().equals(codes(page.reservedList)), 3000));

        Phone.tap(page, "reserved_title_rec_list");
        List<String> rows = names(page.mReservedAdapter.list);
        assertEquals(sorted("clip.mp4", "song.mp3"), sorted(rows.toArray(new String[0])));
        Phone.row(page, "lv_reserved", rows.indexOf("song.mp3"));
        assertTrue(page.recPlayer.isPlaying());
        // EMULATE makes calls made in a wrong player state behave as on a phone rather than fail
        // the test.
        shadowOf(page.recPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);   // as on a phone
        // Advances the main looper by 31 seconds, past the end of playback for this check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Phone.row(page, "lv_reserved", rows.indexOf("song.mp3"));
        // recPlayer may have been released and is checked for null first.
        assertTrue("plays again after its end", page.recPlayer != null && page.recPlayer.isPlaying());
        Phone.row(page, "lv_reserved", rows.indexOf("clip.mp4"));
        Intent viewer = shadowOf(page).getNextStartedActivity();
        assertEquals("video/*", viewer.getType());
        assertTrue(viewer.getData().getPath().endsWith("/record/clip.mp4"));
    }

    @Test
    public void favouriteGroupsListedAndSongRemoved() throws Exception {
        MainPage page = connect();
        Phone.tap(page, "nav_favorite");
        assertTrue(shows(page, "fav1"));
        // The player command adds a group named party holding song 10002.
        Phone.player("favgroup add party 10002");
        assertTrue(Phone.until(() -> shows(page, "party"), 2000));
        Phone.tap(page, "party");
        // favIndex is the group opened by the tap, so the phone holds exactly the player's one
        // song.
        assertEquals(Collections.singletonList(10002), codes(Utils.favArray[page.favIndex]));
        assertTrue(shows(page, "Blue River"));

        // On the favourite list this action removes the song from the group.
        songAction(page, "lv_favorite", 0, "operate_favorite");
        assertTrue("removed", Phone.until(() -> Utils.favArray[page.favIndex].isEmpty(), 3000));
        JSONArray groups = state().getJSONArray("groups");
        // The new group is last in the player's list, so its song list there is checked for being
        // empty.
        assertEquals("[]", state().getJSONArray("favs").getJSONArray(groups.length() - 1).toString());
        // Deleting and adding groups on the player side must show up on the phone's list without a
        // tap.
        Phone.player("favgroup del party");
        assertTrue(Phone.until(() -> !shows(page, "party"), 2000));
        Phone.player("favgroup add K-Pop 10003");
        assertTrue(Phone.until(() -> shows(page, "K-Pop"), 2000));
    }

    @Test
    public void songStartAndEndRepliesUpdateQueueHistoryAndBgvButton() throws Exception {
        MainPage page = connect();
        Phone.tap(page, "nav_song_search");
        songAction(page, "lv_song_search", 1, "operate_insert");
        // Row 1 is queued as 30002 and row 2 is played as 30003.
        songAction(page, "lv_song_search", 2, "operate_play");
        // The bgv button shows while a song is playing.
        assertTrue(Phone.until(() -> page.bgvButton.getVisibility() == View.VISIBLE, 3000));
        // Ending the song makes the player move on to the queued 30002.
        Phone.player("end");
        assertTrue(Phone.until(() -> state().optInt("current") == 30002, 3000));
        assertTrue(Phone.until(() -> queue().equals(codes(page.reservedList)), 3000));
        // The finished 30003 is appended to the end of the history.
        assertEquals(30003, (int) last(codes(page.historyList)));
        Phone.tap(page, "nav_reserved");
        Phone.tap(page, "reserved_title_played");
        assertTrue(shows(page, "Dalaga"));
        assertEquals(View.VISIBLE, page.bgvButton.getVisibility());
    }

    @Test
    public void recordingOfferedDownloadedAndListed() throws Exception {
        MainPage page = connect();
        Phone.tap(page, "nav_song_search");
        // Plays row 4, which is 30005, so the recording is named after that code.
        songAction(page, "lv_song_search", 4, "operate_play");
        assertTrue(Phone.until(() -> state().optInt("current") == 30005, 3000));
        Phone.tap(page, "nav_remote");
        Phone.tap(page, "remote_record");
        // Recording and then skipping makes the player offer the recording for download.
        Phone.tap(page, "remote_next");
        assertTrue(Phone.until(() -> shows(page, "Download the recording?"), 3000));
        // button2 accepts the download.
        Phone.tap(page, "button2");
        String name = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()) + "-30005.mp3";
        File got = new File(Phone.SD_DIR + "/record", name);
        // The expected size is that of the player's newest recording file, so the test waits until
        // the whole file has arrived.
        long size = new File(last(state().getJSONArray("recordings"))).length();
        assertTrue(Phone.until(() -> got.length() == size, 3000));
        assertEquals(page.getString(R.string.message_download_record_complete), page.syncMessage.getText().toString());
        assertTrue("the progress dialog closes", Phone.until(() -> Phone.dialog() == null, 3000));
        Phone.tap(page, "nav_reserved");
        Phone.tap(page, "reserved_title_rec_list");
        assertTrue(shows(page, name));
    }

    @Test
    public void backgroundVideoSyncLandsInBgvFolder() throws Exception {
        MainPage page = connect();
        // The player command sends one background video.
        Phone.player("bgv");
        String done = page.getString(R.string.message_sync_bg_video_complete);
        assertTrue(Phone.until(() -> page.syncMessage != null && done.equals(page.syncMessage.getText().toString()), 3000));
        File[] got = new File(Phone.SD_DIR, "bgv").listFiles((d, name) -> name.matches("\\d+\\.mp4"));
        assertEquals(1, got.length);
        // The video is 256 times 800 bytes, that is 204800 bytes.
        assertEquals(256 * 800, got[0].length());

        // A sync cut off by a dropped link: the next link's song database lands in its own file.
        assertTrue(Phone.until(() -> Phone.dialog() == null, 3000));
        TcpClient client = SocketController.client;
        // 2048 bytes are announced but only 1024 are sent, so the sync is left open with its
        // dialog showing.
        client.onReceive(client.getTransceiver(), "AA8B05-startbgv-2048-.mp4");
        client.onReceive(client.getTransceiver(), new byte[1024], 0, 1024, false);
        assertTrue(Phone.until(() -> Phone.dialog() != null, 1000));
        // Dropping the link mid-transfer must reset the page and close the sync dialog.
        close();
        assertTrue("the sync dialog closes", Phone.until(() -> shows(page, "Tap to connect a player") && Phone.dialog() == null, 3000));
        // Deleting the database forces the reconnect to download it again; connect then waits for
        // the song list to fill from that new file.
        assertTrue(new File(WifiUtils.DATABASE_PATH).delete());
        connect(page);
    }

    @Test
    public void disconnectAsksThenClosesAndResets() throws Exception {
        MainPage page = connect();
        Phone.tap(page, "nav_song_search");
        songAction(page, "lv_song_search", 0, "operate_append");
        assertTrue(Phone.until(() -> page.reservedList.size() == 1, 3000));
        Phone.tap(page, "nav_navigation");
        // Tapping the status while connected asks before disconnecting.
        Phone.tap(page, "connect_status_text");
        assertTrue(shows(page, page.getString(R.string.warning_disconnect_bt)));
        // button1 confirms the disconnect.
        Phone.tap(page, "button1");
        // connectType -1 means the phone has no link, and links 0 means the player sees none
        // either.
        assertTrue(Phone.until(() -> page.connectType == -1 && state().optInt("links") == 0, 3000));
        assertTrue(shows(page, "Tap to connect a player"));
        // Disconnecting empties the song and reserved lists.
        assertEquals(0, page.mSongAdapter.list.size());
        assertEquals(0, page.reservedList.size());
        Phone.tap(page, "nav_song_search");
        assertTrue(Phone.find(page, "lv_song_search") != null && !shows(page, "Ako Naman"));
    }

    /** Launches the app and connects to the player from the device list, as the user does. */
    static MainPage connect() throws Exception {
        // Each call launches a new page before connecting.
        return connect(Phone.launch());
    }

    /**
     * Opens the device list, waits for the loopback player to be listed, taps it, and waits up to
     * 8000 ms for setup to finish and songs to load.
     */
    static MainPage connect(MainPage page) throws Exception {
        Phone.tap(page, "connect_status_text");
        assertTrue(Phone.until(() -> shows(page, "127.0.0.1"), 3000));
        Phone.row(page, "device_lv", 0);
        assertTrue(Phone.until(() -> page.initDone && page.mSongAdapter.list.size() > 0, 8000));
        return page;
    }

    /**
     * Wraps checked exceptions so the state can be read inside Phone.until lambdas.
     */
    static JSONObject state() {
        try {
            return new JSONObject(Phone.player("state"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the player's queue as a list of song codes, in queue order.
     */
    static List<Integer> queue() {
        JSONArray a = state().optJSONArray("queue");
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.optInt(i));
        }
        return out;
    }

    /** Clicks each view; the key codes the player got meanwhile, sorted (they go out on a pool). */
    static List<String> keysSent(MainPage page, String... ids) throws Exception {
        // Counts the keys already recorded, so keys from earlier tests are not included.
        int before = state().getJSONArray("keys").length();
        for (String id : ids) {
            Phone.find(page, id).performClick();
        }
        // The result of the wait is ignored; a missing key shows up as a short list in the
        // caller's assertion.
        Phone.until(() -> state().optJSONArray("keys").length() >= before + ids.length, 3000);
        JSONArray keys = state().getJSONArray("keys");
        List<String> got = new ArrayList<>();
        for (int i = before; i < keys.length(); i++) {
            got.add(keys.getString(i));
        }
        Collections.sort(got);
        return got;
    }

    static List<String> sorted(String... codes) {
        List<String> out = new ArrayList<>(Arrays.asList(codes));
        Collections.sort(out);
        return out;
    }

    /** Opens row N of the list and taps one of its actions. */
    static void songAction(MainPage page, String list, int n, String action) throws Exception {
        Phone.row(page, list, n);
        Phone.tap(page, action);
    }

    /**
     * With null text, the search submits whatever the box already holds, then waits 100 ms for the
     * list to update.
     */
    static void search(MainPage page, String text) throws Exception {
        TextView edit = (TextView) Phone.find(page, "edit_search");
        if (text != null) {
            edit.setText(text);
        }
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Phone.idle(100);
    }

    /**
     * Matches whole trimmed texts only, so "Ako" would not match "Ako Naman".
     */
    static boolean shows(MainPage page, String text) {
        return Phone.texts(page).stream().anyMatch(t -> t.trim().equals(text));
    }

    static KaraokeInfo song(List<?> list, int i) {
        return (KaraokeInfo) list.get(i);
    }

    static List<Integer> codes(List<?> list) {
        List<Integer> out = new ArrayList<>();
        // Works on a copy, because polling may read the adapter list while it changes, and
        // iterating a changing ArrayList throws ConcurrentModificationException.
        for (Object o : new ArrayList<>(list)) {
            out.add(((KaraokeInfo) o).getCode());
        }
        return out;
    }

    static List<String> names(List<?> list) {
        List<String> out = new ArrayList<>();
        for (Object o : list) {
            out.add(((KaraokeInfo) o).getName().trim());
        }
        return out;
    }

    /**
     * Gives the first two entries, or fewer when the list is shorter.
     */
    static List<Integer> head(List<Integer> list) {
        return list.subList(0, Math.min(2, list.size()));
    }

    /**
     * Throws on an empty list, because index -1 is out of range.
     */
    static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    /**
     * Gives the last string of the array and throws when the array is empty.
     */
    static String last(JSONArray a) throws Exception {
        return a.getString(a.length() - 1);
    }
}
