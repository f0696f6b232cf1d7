package com.tordeno.maestroconsole;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.TextView;

import com.tordeno.maestroconsole.view.SideBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start: MainPage on the phone's part, driven by a file of user actions (-Dactions=FILE), one a
 * line: tap ID (or tap TEXT), row ID N, scroll ID N, letter ID L, type ID TEXT, search ID,
 * voice TEXT, back, wait MS, shot FILE.png, show, player WORDS. Lines starting with # are comments.
 * It echoes each line ("> tap ..."); a line that fails prints "failed: ..." and the session goes
 * on; when a thread of the app crashed it prints "app crashed: ..." and the session ends.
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
            } catch (AssertionError e) {
                System.out.println("  " + e.getMessage());
                return;
            } catch (Exception e) {
                System.out.println("  failed: " + (e instanceof IllegalStateException ? e.getMessage() : e));
            }
        }
    }

    static void act(MainPage page, File base, String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "tap":
                if (!Phone.tap(page, line.substring(4).trim())) {
                    System.out.println("  nothing happens: " + line.substring(4).trim() + " is a plain label");
                }
                break;
            case "scroll":
                ((AbsListView) shown(page, w[1])).setSelection(Integer.parseInt(w[2]));
                Phone.idle(2000);
                break;
            case "letter":
                letter((SideBar) shown(page, w[1]), w[2]);
                break;
            case "row":
                Phone.row(page, w[1], Integer.parseInt(w[2]));
                break;
            case "type":
                ((TextView) shown(page, w[1])).setText(w.length > 2 ? w[2] : "");
                Phone.idle(100);
                break;
            case "search":
                ((TextView) shown(page, w[1])).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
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
                if (page.isDestroyed()) {
                    System.out.println("  the app has closed");
                    break;
                }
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

    private static View shown(Activity a, String idName) {
        View v = Phone.find(a, idName);
        if (v == null) {
            throw new IllegalStateException("no view on screen: " + idName);
        }
        return v;
    }

    /** A finger touches letter L of the side bar and lifts. */
    static void letter(SideBar bar, String l) throws InterruptedException {
        int i = Arrays.asList(SideBar.LETTERS).indexOf(l.toUpperCase());
        if (i < 0) {
            throw new IllegalStateException("the side bar has no letter " + l);
        }
        float y = (i + 0.5f) * bar.getHeight() / SideBar.LETTERS.length;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
        Phone.idle(300);
    }

    /** The speech recognizer answers the app's request with TEXT. */
    static void voice(Activity a, String text) throws InterruptedException {
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        if (started == null || !RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(started.intent.getAction())) {
            throw new IllegalStateException("the app started no speech recognizer");
        }
        ArrayList<String> results = new ArrayList<>();
        results.add(text);
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        Phone.idle(100);
    }

    /** The back key goes to the open dialog, else to the activity. */
    static void back(Activity a) throws InterruptedException {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        Dialog d = Phone.dialog();
        if (d != null) {
            d.dispatchKeyEvent(down);
            d.dispatchKeyEvent(up);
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
        Phone.player(words);
    }
}
