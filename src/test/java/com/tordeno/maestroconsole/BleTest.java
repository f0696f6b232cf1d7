package com.tordeno.maestroconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.tordeno.maestroconsole.bean.MusicItem;
import com.tordeno.maestroconsole.ble.BLEUtils;
import com.tordeno.maestroconsole.util.Utils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app over Bluetooth LE, each part as a user does it, against the BLE player stand-in: scan and
 * connect, keys, browse, search, song actions, queue and history, favourites, player replies,
 * disconnect. The OPM list shown after connecting holds
 * songs 30001..30005.
 */
@RunWith(RobolectricTestRunner.class)
public class BleTest {

    @BeforeClass
    public static void stubs() throws Exception {
        Phone.startStubs();
    }

    /** Opens the device list and taps the MAESTRO row; waits for the start-up sync if asked. */
    static MainPage connect(MainPage page, boolean sync) throws Exception {
        Phone.tap(page, "connect_status_text");
        assertTrue(Phone.until(() -> page.deviceAdapter.getCount() == 3, 3000));
        Phone.row(page, "device_lv", devices(page).indexOf("MAESTRO(008001)"));
        if (sync) {
            // dataUpdated and isFavSync both true mark the end of the start-up sync of song lists
            // and favourites; callers that pass false, as in BleRulesTest, inspect the link before
            // that point.
            assertTrue(Phone.until(() -> page.dataUpdated && page.isFavSync, 10000));
        }
        return page;
    }

    static List<String> devices(MainPage page) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < page.deviceAdapter.getCount(); i++) {
            out.add(((MainPage.DeviceAdapter.Device) page.deviceAdapter.getItem(i)).deviceInfo);
        }
        return out;
    }

    /** The song numbers of a list of MusicItem rows. */
    static List<Integer> numbers(List<?> items) {
        List<Integer> out = new ArrayList<>();
        for (Object o : items) {
            // Each element must be a MusicItem; anything else throws ClassCastException.
            out.add(((MusicItem) o).getSongNumber());
        }
        return out;
    }

    @Test
    public void scanListsPlayersByModelAndConnectLoadsSongPacks() throws Exception {
        MainPage page = connect(Phone.launch(), true);
        List<String> rows = devices(page);
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("127.0.0.1", "MAESTRO(008001)", "MSMP(008002)")));
        assertEquals("KC807", ((MainPage.DeviceAdapter.Device) page.deviceAdapter.getItem(rows.indexOf("MSMP(008002)"))).model);
        assertEquals("MS807", page.deviceModel);
        assertEquals(1, page.connectType);
        assertEquals("Connected: MAESTRO(008001)", page.connectStatus.getText().toString());
        List<String> frames = Phone.blePlayer.frames();
        // The power-up command must be the first frame written after connecting.
        assertEquals("AA0C0101", frames.get(0));
        // The other start-up queries may come in any order, so only their presence is checked.
        assertTrue(frames.toString(), frames.containsAll(Arrays.asList("AA0D00", "AA0400", "AA0F0100", "AA0F0109")));
        assertNotNull("pack 1", BLEUtils.queryItemByNumber(10001));
        assertNotNull("pack 2 merged", BLEUtils.queryItemByNumber(10002));
        assertEquals(Arrays.asList(30001, 30002, 30003, 30004, 30005), numbers(page.mSongAdapter.list));
    }

    @Test
    public void keypadAndRemoteKeysReachThePlayer() throws Exception {
        MainPage page = connect(Phone.launch(), true);
        for (String key : new String[] {"keycode_5", "keycode_0", "keycode_up", "nav_remote", "remote_key_plus", "remote_stop"}) {
            Phone.tap(page, key);
        }
        // Six taps give five key codes, so one tap sends no key; the codes arrive in tap order.
        assertEquals(Arrays.asList("C4", "C9", "E7", "78", "CE"), Phone.blePlayer.keys());
        // Key C4 goes out framed as AA 00 01 C4, with no checksum byte after it.
        assertTrue(Phone.blePlayer.frames().contains("AA0001C4"));
    }

    @Test
    public void nationSortScrollAndLetterBrowseTheSongs() throws Exception {
        MainPage page = connect(Phone.launch(), true);
        Phone.tap(page, "nav_song_search");
        Phone.tap(page, "text_sort_nation");
        // Row 1 of the nation list is English, which holds 130 songs.
        Phone.row(page, "nation_lv", 1);
        assertEquals("English", page.nationSort.getText().toString());
        assertEquals(130, page.mSongAdapter.list.size());

        Phone.tap(page, "text_sort_type");
        Phone.row(page, "nation_lv", 1);
        List<String> singers = new ArrayList<>();
        for (Object o : page.mSongAdapter.list) {
            singers.add(((MusicItem) o).getSinger());
        }
        List<String> sorted = new ArrayList<>(singers);
        // sort(null) uses natural String order, so the list must already be in ascending singer
        // order.
        sorted.sort(null);
        assertEquals(sorted, singers);

        AppDriver.letter(page.sideBar, "S");
        // The first visible row must be the first S singer: its own singer starts with S and the
        // row before does not.
        assertTrue(Phone.until(() -> singer(page, page.lvSongSearch.getFirstVisiblePosition()).startsWith("S")
                && !singer(page, page.lvSongSearch.getFirstVisiblePosition() - 1).startsWith("S"), 3000));
    }

    private static String singer(MainPage page, int i) {
        // A negative index returns "", so when the S block starts at row 0 the row-before check
        // still passes.
        return i < 0 ? "" : ((MusicItem) page.mSongAdapter.list.get(i)).getSinger();
    }

    @Test
    public void typedSearchListsMatchesAndBackRestores() throws Exception {
        MainPage page = connect(Phone.launch(), true);
        Phone.tap(page, "nav_song_search");
        Phone.tap(page, "button_search");
        // base is null because only the shot action uses it.
        AppDriver.act(page, null, "type edit_search Blue");
        AppDriver.act(page, null, "search edit_search");
        assertEquals(Arrays.asList(10002), numbers(page.mSongAdapter.list));
        // Back leaves the search results, and the list returns to the five OPM songs.
        AppDriver.back(page);
        assertEquals(Arrays.asList(30001, 30002, 30003, 30004, 30005), numbers(page.mSongAdapter.list));
    }

    @Test
    public void appendInsertFavouriteAndPlayNowReachThePlayer() throws Exception {
        MainPage page = connect(Phone.launch(), true);
        Phone.tap(page, "nav_song_search");
        WifiTest.songAction(page, "lv_song_search", 0, "operate_append");
        WifiTest.songAction(page, "lv_song_search", 1, "operate_append");
        WifiTest.songAction(page, "lv_song_search", 2, "operate_insert");
        WifiTest.songAction(page, "lv_song_search", 3, "operate_favorite");
        Phone.row(page, "select_dialog_listview", 0);
        WifiTest.songAction(page, "lv_song_search", 4, "operate_play");
        // Insert put 30003 ahead of 30002; 30001 is not in the queue but in the history once play
        // now makes 30005 current.
        assertEquals(Arrays.asList(30003, 30002), Phone.blePlayer.queue());
        assertEquals(Arrays.asList(30003, 30002), numbers(page.reservedList));
        assertEquals(Arrays.asList(30004), Phone.blePlayer.favourites(0));
        assertEquals(Arrays.asList(30004), numbers(Utils.favArray[0]));
        assertEquals(30005, Phone.blePlayer.current());
        assertEquals(Arrays.asList(30001), Phone.blePlayer.history());
    }

    @Test
    public void queueMoveToTopAndDelete() throws Exception {
        MainPage page = connect(Phone.launch(), true);
        Phone.tap(page, "nav_song_search");
        for (int i = 0; i < 4; i++) {
            WifiTest.songAction(page, "lv_song_search", i, "operate_append");
        }
        Phone.tap(page, "nav_reserved");
        // Insert on queue row 2 moves that song, 30004, to the top.
        WifiTest.songAction(page, "lv_reserved", 2, "operate_insert");
        assertEquals(Arrays.asList(30004, 30002, 30003), numbers(page.reservedList));
        // On a queue row the operate_favorite action removes the song, here 30002, from both the
        // page and the player's queue.
        WifiTest.songAction(page, "lv_reserved", 1, "operate_favorite");
        assertEquals(Arrays.asList(30004, 30003), numbers(page.reservedList));
        assertEquals(Arrays.asList(30004, 30003), Phone.blePlayer.queue());
    }

    @Test
    public void favouriteListShowsThePlayersListAndRemoves() throws Exception {
        MainPage page = connect(Phone.launch(), true);
        Phone.tap(page, "nav_song_search");
        WifiTest.songAction(page, "lv_song_search", 3, "operate_favorite");
        // Row 1 picks the second favourites list, shown on the tab labelled Favorites 2.
        Phone.row(page, "select_dialog_listview", 1);
        assertEquals(Arrays.asList(30004), Phone.blePlayer.favourites(1));
        Phone.tap(page, "nav_favorite");
        Phone.tap(page, "Favorites 2");
        assertEquals(Arrays.asList(30004), numbers(page.mFavAdapter.list));
        // On a favourites row the same action removes the song, and an empty list shows favNotice.
        WifiTest.songAction(page, "lv_favorite", 0, "operate_favorite");
        assertEquals(Arrays.asList(), Phone.blePlayer.favourites(1));
        assertEquals(0, page.mFavAdapter.list.size());
        assertEquals(View.VISIBLE, page.favNotice.getVisibility());
    }

    @Test
    public void songStartedAndFinishedUpdateQueueHistoryAndBgvButton() throws Exception {
        MainPage page = connect(Phone.launch(), true);
        Phone.tap(page, "nav_song_search");
        for (int i = 0; i < 3; i++) {
            WifiTest.songAction(page, "lv_song_search", i, "operate_append");
        }
        // bgvButton is expected to be visible while songs are queued, and hidden once the queue is
        // empty and all three have ended.
        assertEquals(View.VISIBLE, page.bgvButton.getVisibility());
        AppDriver.act(page, null, "player end");
        assertEquals(Arrays.asList(30003), numbers(page.reservedList));
        assertEquals(Arrays.asList(30001), numbers(page.historyList));
        assertEquals(30002, page.bleItem.getSongNumber());
        AppDriver.act(page, null, "player end");
        AppDriver.act(page, null, "player end");
        assertEquals(Arrays.asList(30001, 30002, 30003), numbers(page.historyList));
        assertEquals(0, page.reservedList.size());
        assertEquals(View.INVISIBLE, page.bgvButton.getVisibility());
    }

    @Test
    public void disconnectResetsAndReconnectReloadsQueueAndFavourites() throws Exception {
        MainPage page = connect(Phone.launch(), true);
        Phone.tap(page, "nav_song_search");
        WifiTest.songAction(page, "lv_song_search", 0, "operate_append");
        WifiTest.songAction(page, "lv_song_search", 1, "operate_append");
        WifiTest.songAction(page, "lv_song_search", 3, "operate_favorite");
        Phone.row(page, "select_dialog_listview", 0);
        Phone.tap(page, "nav_navigation");
        Phone.tap(page, "connect_status_text");
        // button1 is the dialog's positive button; disconnecting sets connectType to -1 and
        // empties the queue, favourites and song adapters.
        Phone.tap(page, "button1");
        assertEquals(-1, page.connectType);
        assertEquals(page.getString(R.string.click_open_device_list), page.connectStatus.getText().toString());
        assertEquals(0, page.mReservedAdapter.getCount());
        assertEquals(0, page.mFavAdapter.getCount());
        assertEquals(0, page.mSongAdapter.list.size());

        // Reconnecting reloads from the player: the queue holds 30002 without 30001, and
        // favourites list 0 still holds 30004.
        connect(page, true);
        assertEquals(Arrays.asList(30002), numbers(page.reservedList));
        assertEquals(Arrays.asList(30004), numbers(Utils.favArray[0]));
        assertEquals(5, page.mSongAdapter.list.size());
    }
}
