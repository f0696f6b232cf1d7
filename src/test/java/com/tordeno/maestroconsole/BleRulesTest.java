package com.tordeno.maestroconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tordeno.maestroconsole.ble.BLEUtils;
import com.tordeno.maestroconsole.stubs.BlePlayer;
import com.tordeno.maestroconsole.util.Constant;
import com.tordeno.maestroconsole.util.Utils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/**
 * The rules the BLE link rests on: MainPage.subUsefulCmd framing, the 0x80 reply going to
 * onCmdSuccess or dealHexCmd, a write that waits while the previous one is pending, the 5 s retry
 * of an unanswered song query, and loadSongList's MD5 check of a song pack already on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {

    @BeforeClass
    public static void stubs() throws Exception {
        Phone.startStubs();
    }

    /** A player notification: "AA" type length payload, then the byte sum. */
    static String frame(int type, String load) {
        // The length byte counts payload bytes, i.e. hex chars / 2; text("10005") is 10 hex chars,
        // so the header is AA8405.
        return sum(String.format(Locale.US, "AA%02X%02X", type, load.length() / 2) + load);
    }

    static String sum(String f) {
        int s = 0;
        // Adds each two-hex-digit byte and appends the low 8 bits of the total: sum("F5000064")
        // adds F5+00+00+64 = 0x159 and appends 59.
        for (int i = 0; i < f.length(); i += 2) {
            s += Integer.parseInt(f.substring(i, i + 2), 16);
        }
        return f + String.format(Locale.US, "%02X", s & 0xFF);
    }

    static String text(String s) {
        return BLEUtils.bytes2HexString(s.getBytes());
    }

    static int count(String frame) {
        return Collections.frequency(Phone.blePlayer.frames(), frame);
    }

    @Test
    public void framesAreJoinedAcrossNotificationsTimeFramesReadAndBadSumsDropped() throws Exception {
        MainPage page = BleTest.connect(Phone.launch(), true);
        BlePlayer player = Phone.blePlayer;
        String appended = frame(0x84, text("10005"));
        // Sends only the first 4 bytes; nothing may reach the queue until the rest of the frame
        // arrives.
        player.sendRaw(appended.substring(0, 8));
        Phone.idle(100);
        assertEquals(0, page.reservedList.size());
        player.sendRaw(appended.substring(8));
        Phone.idle(100);
        assertEquals("split frame joined", 1, page.reservedList.size());

        // A time frame with no AA header; the expected play time of 100 is its 0x64 byte.
        player.sendRaw(sum("F5000064"));
        Phone.idle(100);
        assertEquals(100, Utils.audioCurrentPlayTime);
        assertTrue(Utils.songStart);

        String bad = frame(0x84, text("10006"));
        // Replacing the checksum with 00 makes it wrong, while the frame after it in the same
        // notification must still be read.
        bad = bad.substring(0, bad.length() - 2) + "00";
        player.sendRaw(bad + frame(0x84, text("10007")));
        Phone.idle(100);
        assertEquals(Arrays.asList(10005, 10007), BleTest.numbers(page.reservedList));

        // The 00F5 payload holds an F5 byte that must not be taken as the start of a time frame;
        // the assertions expect a play time of 0xF5 and the 0x84 frame after it still parsed.
        player.sendRaw(frame(0x91, "00F5") + frame(0x84, text("10008")));
        Phone.idle(100);
        assertEquals("an F5 byte inside an AA frame", 0xF5, Utils.audioCurrentPlayTime);
        assertEquals(Arrays.asList(10005, 10007, 10008), BleTest.numbers(page.reservedList));
    }

    @Test
    public void powerUpReplyCountsOnlyAsAckOrKnownTextAndNothingElseIsSentBefore() throws Exception {
        MainPage page = Phone.launch();
        Phone.blePlayer.quiet(true);
        BleTest.connect(page, false);
        assertTrue(Phone.until(() -> "AA0C0101".equals(page.lastCMDStr), 2000));
        Phone.tap(page, "keycode_5");
        assertTrue(Phone.texts(page).contains("toast: " + page.getString(R.string.system_isup_warning)));
        assertEquals("refused before power-up", 0, count("AA0001C4"));

        Phone.blePlayer.sendRaw(frame(0x80, text("E1")));
        Phone.idle(100);
        // The E1 reply clears the pending command without marking the player powered up.
        assertEquals("", page.lastCMDStr);
        assertFalse("a failure goes to dealHexCmd", page.isPoweredUp);

        assertTrue(Phone.until(() -> "AA0C0101".equals(page.lastCMDStr), 2500));
        Phone.blePlayer.sendRaw(frame(0x80, text("enot ready")));
        Phone.idle(100);
        assertTrue("a known text reply goes to onCmdSuccess", page.isPoweredUp);
    }

    @Test
    public void keysPressedQuicklyAllReachThePlayerThatTakesOneWriteAtATime() throws Exception {
        MainPage page = BleTest.connect(Phone.launch(), true);
        for (String key : new String[] {"keycode_1", "keycode_2", "keycode_3"}) {
            Phone.find(page, key).performClick();
        }
        assertTrue(Phone.until(() -> Phone.blePlayer.keys().size() == 3, 2000));
        assertEquals(Arrays.asList("C0", "C1", "C2"), Phone.blePlayer.keys());
    }

    @Test
    public void unansweredSongQueryIsSentAgainAfter5s() throws Exception {
        MainPage page = BleTest.connect(Phone.launch(), true);
        Phone.blePlayer.quiet(true);
        page.bleHandler.sendEmptyMessage(Constant.MSG_UPDATE_SONG_LIST);
        // 4.5 s is before the retry and 5.5 s is after it, so exactly one more AA0400 must appear
        // between the two checks.
        Phone.idle(4500);
        assertEquals(2, count("AA0400"));
        Phone.idle(1000);
        assertEquals("sent again after 5 s", 3, count("AA0400"));
    }

    @Test
    public void songPackWithWrongMd5IsDownloadedAgain() throws Exception {
        MainPage page = Phone.launch();
        File pack = new File(Phone.APP_DIR, "songdbs/songpack_1.db");
        pack.getParentFile().mkdirs();
        // Junk at the pack's path gives an MD5 that cannot match the server's, so connecting must
        // fetch the pack again; the MD5s are compared ignoring case.
        Files.write(pack.toPath(), "not a song pack".getBytes());
        String stale = Utils.getFileMD5String(pack);
        BleTest.connect(page, true);
        String md5 = Utils.readMD5("http://songpack.example/songpack/index.php?action=md5&dbid=1");
        assertNotEquals(stale, Utils.getFileMD5String(pack));
        assertEquals(md5.toUpperCase(), Utils.getFileMD5String(pack).toUpperCase());
        assertNotNull(BLEUtils.queryItemByNumber(10001));
    }
}
