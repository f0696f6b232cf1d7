package com.tordeno.maestroconsole;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.TextView;

import com.tordeno.maestroconsole.view.SideBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start: MainPage on the phone's part, driven by a file of user actions (-Dactions=FILE), one a
 * line: tap ID (or tap TEXT), row ID N, scroll ID N, letter ID L, type ID TEXT, search ID,
 * voice TEXT, back, wait MS, shot FILE.png, show, player WORDS. Lines starting with # are comments.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppDriver {

    @Test
    public void run() throws Exception {
        File base = new File(System.getProperty("basedir", "."));
        File file = new File(System.getProperty("actions", "actions/tabs.txt"));
        if (!file.isAbsolute()) {
            file = new File(base, file.getPath());
        }
        Phone.startStubs();
        MainPage page = Phone.launch();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                act(page, base, line);
            } catch (RuntimeException e) {
                System.out.println("  failed: " + e);
            }
        }
    }

    static void act(MainPage page, File base, String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "tap":
                Phone.tap(page, line.substring(4).trim());
                break;
            case "scroll":
                ((AbsListView) Phone.find(page, w[1])).setSelection(Integer.parseInt(w[2]));
                Phone.idle(2000);
                break;
            case "letter":
                letter((SideBar) Phone.find(page, w[1]), w[2]);
                break;
            case "row":
                Phone.row(page, w[1], Integer.parseInt(w[2]));
                break;
            case "type":
                ((TextView) Phone.find(page, w[1])).setText(w.length > 2 ? w[2] : "");
                Phone.idle(100);
                break;
            case "search":
                ((TextView) Phone.find(page, w[1])).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                Phone.idle(100);
                break;
            case "voice":
                voice(page, line.substring(6).trim());
                break;
            case "back":
                back(page);
                break;
            case "wait":
                Phone.idle(Long.parseLong(w[1]));
                break;
            case "shot":
                File f = new File(w[1]);
                Phone.shot(page, f.isAbsolute() ? f : new File(base, w[1]));
                break;
            case "show":
                for (String t : Phone.texts(page)) {
                    System.out.println("  | " + t);
                }
                break;
            case "player":
                player(page, line.substring(7).trim());
                Phone.idle(200);
                break;
            default:
                System.out.println("  unknown action: " + line);
        }
    }

    /** A finger touches letter L of the side bar and lifts. */
    static void letter(SideBar bar, String l) throws InterruptedException {
        float y = (Arrays.asList(SideBar.LETTERS).indexOf(l) + 0.5f) * bar.getHeight() / SideBar.LETTERS.length;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
        Phone.idle(300);
    }

    /** The speech recognizer answers the app's request with TEXT. */
    static void voice(Activity a, String text) throws InterruptedException {
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        ArrayList<String> results = new ArrayList<>();
        results.add(text);
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        Phone.idle(100);
    }

    /** The back key goes to the open dialog, else to the activity. */
    static void back(Activity a) throws InterruptedException {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        if (Phone.dialog() != null) {
            Phone.dialog().dispatchKeyEvent(down);
            Phone.dialog().dispatchKeyEvent(up);
        } else {
            a.dispatchKeyEvent(down);
            a.dispatchKeyEvent(up);
        }
        Phone.idle(100);
    }

    /**
     * What a person at the player does: over BLE "end" ends the song; over Wi-Fi the words go to
     * the player stand-in's control port.
     */
    static void player(MainPage page, String words) throws Exception {
        if (page.connectType == 1) {
            if (words.equals("end")) {
                Phone.blePlayer.endSong();
            }
            return;
        }
        try (Socket s = new Socket("127.0.0.1", 6670); OutputStream out = s.getOutputStream()) {
            out.write((words + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
