/*
 * Feeds text replies and byte chunks straight into SocketController.client, the entry points the
 * link itself calls. Each test then checks what reached the registered ReceiveCallback, which
 * files were written under the SD folders, and the play-state fields in Utils and WifiUtils. Every
 * test gets a fresh loopback socket pair. The phone end is wrapped in a SocketTransceiver so the
 * controller has a link to answer on, and the far end is read line by line to see what the phone
 * sent back. Messages gathered in got are drained by take, so each assertion sees only what
 * arrived after the one before.
 */
package com.tordeno.maestroconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tordeno.maestroconsole.tcp.SocketTransceiver;
import com.tordeno.maestroconsole.util.Utils;
import com.tordeno.maestroconsole.wifi.ReceiveCallback;
import com.tordeno.maestroconsole.wifi.SocketController;
import com.tordeno.maestroconsole.wifi.WifiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rules of the Wi-Fi link: SocketController turns the player's replies and file
 * chunks into the app's messages and files. The replies are handed to its client as the link does.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiRulesTest {

    /**
     * Every message the controller passed to onReceive, in arrival order.
     */
    private final List<String> got = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket server;
    private Socket far;
    private SocketTransceiver link;
    /** What the phone wrote back on the link. */
    private BufferedReader sent;

    @Before
    public void link() throws Exception {
        // Only onReceive records anything; connect and disconnect events are ignored.
        SocketController.getInstance().setReceiveCallback(new ReceiveCallback() {
            public void onConnect(SocketTransceiver t) {
            }

            public void onConnectFailed() {
            }

            public void onReceive(SocketTransceiver from, String msg) {
                got.add(msg);
            }

            public void onDisconnect(SocketTransceiver t) {
            }
        });
        // Port 0 lets the system pick a free port, with a backlog of one, on loopback only.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket phone = new Socket(server.getInetAddress(), server.getLocalPort());
        far = server.accept();
        // A 3000 ms read timeout makes sent.readLine throw rather than hang when the phone writes
        // nothing.
        far.setSoTimeout(3000);
        // The empty overrides mean nothing arriving on the phone end is handled here; the link
        // only gives the controller a channel to write on.
        link = new SocketTransceiver(phone) {
            public void onReceive(String s) {
            }

            public void onReceive(byte[] buffer, int offset, int len, boolean end) {
            }

            public void onDisconnect() {
            }
        };
        sent = new BufferedReader(new InputStreamReader(far.getInputStream(), StandardCharsets.UTF_8));
        // Creates the folders that the file transfers are expected to land in.
        for (String d : new String[] {Phone.APP_DIR, Phone.SD_DIR + "/bgv", Phone.SD_DIR + "/record"}) {
            new File(d).mkdirs();
        }
    }

    @After
    public void close() throws Exception {
        link.stop();
        far.close();
        server.close();
    }

    @Test
    public void lyricTimeAndSongRepliesBecomePlayStateMessages() {
        // Clearing lastSongStart lets the first nonzero time count as a song start.
        Utils.lastSongStart = false;
        reply("AA9205x1500");
        assertEquals(1500, Utils.audioCurrentPlayTime);
        reply("AA9205x1600");
        reply("AA9205x0");
        // Traced: 1500 gives a time message and then the start message; 1600 gives only a time
        // message; 0 gives a time message and then the end message.
        assertEquals(Arrays.asList("AA1005", "AA1003-start", "AA1005", "AA1005", "AA1003-end"), take());

        reply("AA8105-30001");
        reply("AA8205-30001");
        reply("AA9905");
        reply("AA8505-30001");
        // 8105 is passed on after a start message, 8205 after an end message, 9905 yields only an
        // end message, and 8505 is passed on alone.
        assertEquals(Arrays.asList("AA1003-start", "AA8105-30001", "AA1003-end", "AA8205-30001", "AA1003-end",
                "AA8505-30001"), take());
    }

    @Test
    public void shortBadAndLogOnlyRepliesReachNothing() {
        Utils.audioCurrentPlayTime = 7;
        // These are too short, have an empty or non-numeric time, have an empty payload, carry a
        // bare code, or give a bgv length that is not a number.
        reply("AA92");
        reply("AA9205x");
        reply("AA9205xabc");
        reply("AA9505-");
        reply("AA9605");
        reply("AA8B05-startbgv-many-.mp4");
        assertEquals(Collections.emptyList(), take());
        // The time stays 7, so the bad time replies were dropped before any value was stored.
        assertEquals(7, Utils.audioCurrentPlayTime);
        assertFalse(WifiUtils.STREAM_START);
    }

    @Test
    public void bgvEndsByLengthBeforeTheFlagAndRecordByTheEndLine() throws Exception {
        // The name is computed before the transfer, because the new file itself may change the bgv
        // count.
        File bgv = new File(Phone.SD_DIR + "/bgv", (Utils.getBgvSize() + 1) + ".mp4");
        // The announced length is 6 bytes.
        reply("AA8B05-startbgv-6-.mp4");
        chunk("abcd", false);
        chunk("ef", false);
        // Both chunks were sent with end false, so reaching 6 bytes is what cleared the flag.
        assertFalse(WifiUtils.STREAM_START);
        assertEquals("abcdef", read(bgv));
        // Progress goes 0, then 4 of 6 bytes as 66 percent by integer division, then 100, which is
        // reported twice.
        assertEquals(Arrays.asList("AA10020", "AA100266", "AA1002100", "AA1002100"), take());
        // After the file completes, the phone answers on the link.
        assertEquals("AA1203", sent.readLine());

        // A recording's file name is built from today's date and currentCode.
        WifiUtils.currentCode = 30005;
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        File rec = new File(Phone.SD_DIR + "/record", day + "-30005" + WifiUtils.record_ext);
        // 10 bytes are announced but only 3 are sent, so the end line has to close the file.
        reply("AA8B05-startrecord-10-.mp3");
        chunk("abc", false);
        reply("AA8B05-end");
        assertFalse(WifiUtils.STREAM_START);
        assertEquals("abc", read(rec));
        // 3 of 10 bytes is 30 percent, and the end line reports 100.
        assertEquals(Arrays.asList("AA100430", "AA1004100"), take());
    }

    @Test
    public void fileNameLeavingItsFolderWritesNothing() throws Exception {
        File outside = new File(Phone.SD_DIR, "escaped");
        // the folder the name climbs out of exists (the name is the bgv count + 1), so only the
        // guard stops the write
        new File(Phone.SD_DIR + "/bgv", String.valueOf(Utils.getBgvSize() + 2)).mkdirs();
        // The last field climbs two folders up from the bgv folder.
        reply("AA8B05-startbgv-3-/../../escaped");
        chunk("abc", true);
        reply("AA8B05-end");
        // Restores the static extension, which the last field of a start reply sets, so later
        // tests build .mp4 names again.
        WifiUtils.bgv_ext = ".mp4";
        assertFalse(outside.exists());
        assertFalse(WifiUtils.STREAM_START);
    }

    /**
     * Hands a text reply to the controller as though it had arrived on the link.
     */
    private void reply(String s) {
        SocketController.client.onReceive(link, s);
    }

    /**
     * Hands a byte chunk to the controller; end marks the last chunk of a transfer.
     */
    private void chunk(String bytes, boolean end) {
        byte[] b = bytes.getBytes(StandardCharsets.UTF_8);
        SocketController.client.onReceive(link, b, 0, b.length, end);
    }

    /**
     * Returns the messages collected so far and empties the list for the next check.
     */
    private List<String> take() {
        List<String> out = new ArrayList<>(got);
        got.clear();
        return out;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
