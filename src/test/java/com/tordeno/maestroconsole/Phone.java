package com.tordeno.maestroconsole;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.speech.RecognitionService;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.tordeno.maestroconsole.stubs.BlePlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * The phone's part for the start and the tests: Bluetooth LE and GPS on, permissions granted,
 * Wi-Fi pointing the discovery broadcast at this machine, a speech recognizer, media info for
 * MediaPlayer, the folders
 * the app uses by absolute path, the stand-ins of stubs/ running, and the touch screen.
 */
public class Phone {

    static final String APP_DIR = "/data/data/com.tordeno.maestroconsole";
    static final String SD_DIR = "/mnt/sdcard/karaoke";

    private static final List<Process> stubs = new ArrayList<>();
    private static Activity shown;
    private static ActivityController<MainPage> controller;
    /** The BLE player at the far end of the phone's Bluetooth. */
    static BlePlayer blePlayer;
    private static Bitmap screen;
    private static final Map<View, Boolean> surfaces = new WeakHashMap<>();
    /** The first exception no thread of the app caught: on a phone it kills the app. */
    private static volatile String crash;

    /** Starts the python stand-ins once per JVM (player on 6659/6665/6688/6670, web on 8765). */
    static synchronized void startStubs() throws Exception {
        if (!stubs.isEmpty()) {
            return;
        }
        File base = new File(System.getProperty("basedir", "."));
        File dir = Files.createTempDirectory("player").toFile();
        stubs.add(start(base, "stubs/player.py", "--dir", dir.getPath()));
        stubs.add(start(base, "stubs/web.py", "8765"));
        waitPort(6659);
        waitPort(8765);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stubs.forEach(Process::destroy)));
    }

    private static Process start(File base, String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add("python3");
        for (String a : args) {
            cmd.add(a);
        }
        // stdout of the test JVM is surefire's channel: the stand-ins write to its stderr
        return new ProcessBuilder(cmd).directory(base).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("/dev/stderr"))).start();
    }

    private static void waitPort(int port) throws Exception {
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IOException("stand-in not listening on " + port);
    }

    /** Clears the app's folders, sets up the phone and starts MainPage. */
    static MainPage launch() throws Exception {
        return launch(() -> { });
    }

    /**
     * Destroys the activity started before, clears the app's folders, runs BEFORE (what the phone
     * holds before the app starts), sets up the phone and starts MainPage.
     */
    static MainPage launch(Runnable before) throws Exception {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashed(e));
        crash = null;
        clear(new File(APP_DIR));
        clear(new File(SD_DIR));
        for (String d : new String[] {"bgv", "bgs", "play", "record", "lyric", "note"}) {
            new File(SD_DIR, d).mkdirs();
        }
        new File(APP_DIR).mkdirs();
        before.run();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        DhcpInfo info = new DhcpInfo();
        info.ipAddress = 0x0100007F;
        info.netmask = 0xFFFFFFFF;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(info);
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "speech";
        recognizer.serviceInfo.name = "speech.Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        blePlayer = BlePlayer.install(app);
        player("reset");
        controller = Robolectric.buildActivity(MainPage.class).setup().visible();
        shown = controller.get();
        idle(300);
        return controller.get();
    }

    private static void clear(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                clear(c);
                c.delete();
            }
        }
    }

    private static void crashed(Throwable e) {
        StringBuilder sb = new StringBuilder("app crashed: " + e);
        StackTraceElement[] st = e.getStackTrace();
        for (int i = 0; i < Math.min(5, st.length); i++) {
            sb.append("\n      at ").append(st[i]);
        }
        if (crash == null) {
            crash = sb.toString();
        }
    }

    /**
     * Lets MS milliseconds pass, both on the main looper's clock and for the worker threads. A
     * phone finishes off an activity that is finishing. Throws when a thread of the app crashed.
     */
    static void idle(long ms) throws InterruptedException {
        long step = 20;
        try {
            for (long t = 0; t < ms; t += step) {
                Thread.sleep(step);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
                if (t % 100 == 0) {
                    frame();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            // thrown on the app's main thread, while it ran its work or drew a frame
            crashed(e);
        }
        if (controller != null && controller.get().isFinishing() && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (crash != null) {
            throw new AssertionError(crash);
        }
    }

    /** The display: draws a frame, which runs the views' scrolling and animations. */
    private static void frame() {
        View root = shown == null ? null : shown.getWindow().getDecorView();
        // a tree that waits for its layout is drawn after the looper's traversal
        if (root == null || root.getWidth() == 0 || root.isLayoutRequested() || shown.isDestroyed()) {
            return;
        }
        if (screen == null || screen.getWidth() != root.getWidth() || screen.getHeight() != root.getHeight()) {
            screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        root.draw(new Canvas(screen));
        rotate();
        surfaces(root);
    }

    /** The phone turns the display to the orientation the activity asks for. */
    private static void rotate() {
        int asked = shown.getRequestedOrientation();
        boolean land = shown.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (shown == controller.get() && (asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) != land
                && asked != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
            controller.configurationChange();
        }
    }

    /** The display makes a SurfaceView's surface when it is shown and drops it when it is hidden. */
    private static void surfaces(View v) {
        if (v instanceof SurfaceView) {
            boolean visible = v.isShown();
            if (visible != Boolean.TRUE.equals(surfaces.put(v, visible))) {
                SurfaceHolder holder = ((SurfaceView) v).getHolder();
                for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks())) {
                    if (visible) {
                        c.surfaceCreated(holder);
                    } else {
                        c.surfaceDestroyed(holder);
                    }
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                surfaces(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /** What a person at the Wi-Fi player does, through its control port; returns its answer. */
    static String player(String words) {
        try (Socket s = new Socket("127.0.0.1", 6670)) {
            s.getOutputStream().write((words + "\n").getBytes(StandardCharsets.UTF_8));
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Idles until the condition holds or MS milliseconds passed; returns the condition. */
    static boolean until(BooleanSupplier cond, long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            if (cond.getAsBoolean()) {
                return true;
            }
            idle(50);
        }
        return cond.getAsBoolean();
    }

    /** The topmost dialog that is showing, or null. */
    static Dialog dialog() {
        List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
        for (int i = shownDialogs.size() - 1; i >= 0; i--) {
            if (shownDialogs.get(i).isShowing()) {
                return shownDialogs.get(i);
            }
        }
        return null;
    }

    static PopupWindow popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    /** The shown windows, topmost first: the open pop-up, the open dialog, then the activity. */
    static List<View> roots(Activity a) {
        List<View> roots = new ArrayList<>();
        if (popup() != null) {
            roots.add(popup().getContentView());
        }
        if (dialog() != null) {
            roots.add(dialog().getWindow().getDecorView());
        }
        roots.add(a.getWindow().getDecorView());
        return roots;
    }

    /**
     * The first view on screen in the topmost window with this id name, or else the first text on
     * screen equal to it, or null. A touch outside a pop-up that is not focusable reaches the
     * window below, and closes the pop-up when it is outside-touchable.
     */
    static View find(Activity a, String idName) {
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        if (id == 0) {
            id = a.getResources().getIdentifier(idName, "id", "android");
        }
        List<View> roots = roots(a);
        View v = find(roots.get(0), id, idName);
        PopupWindow p = popup();
        if (v == null && p != null && !p.isFocusable()) {
            v = find(roots.get(1), id, idName);
            if (v != null && p.isOutsideTouchable()) {
                p.dismiss();
            }
        }
        return v;
    }

    private static View find(View v, int id, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if ((id != 0 ? v.getId() == id : v instanceof TextView && ((TextView) v).getText().toString().equals(text))
                && v.getGlobalVisibleRect(new Rect())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = find(g.getChildAt(i), id, text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Taps the view on screen with this id name, or showing this text: a clickable view is
     * clicked, one inside a list row clicks that row; a plain label does nothing (returns false).
     */
    static boolean tap(Activity a, String idName) throws InterruptedException {
        View v = find(a, idName);
        if (v == null) {
            throw new IllegalStateException("no view on screen: " + idName);
        }
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.isClickable()) {
            v.performClick();
        } else if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int n = list.getPositionForView(v);
            list.performItemClick(v, n, list.getItemIdAtPosition(n));
        } else {
            return false;
        }
        idle(400);
        return true;
    }

    /** Scrolls row N of the list or grid on screen with this id name into view and clicks it. */
    static void row(Activity a, String idName, int n) throws InterruptedException {
        AdapterView<?> list = (AdapterView<?>) find(a, idName);
        if (list == null) {
            throw new IllegalStateException("no list on screen: " + idName);
        }
        if (n < 0 || n >= list.getCount()) {
            throw new IllegalStateException(idName + " has no row " + n + " (" + list.getCount() + " rows)");
        }
        if (n < list.getFirstVisiblePosition() || n > list.getLastVisiblePosition()) {
            list.setSelection(n);
            idle(100);
        }
        View row = list.getChildAt(n - list.getFirstVisiblePosition());
        list.performItemClick(row, n, list.getItemIdAtPosition(n));
        idle(100);
    }

    /** A phone lays out a tree before it draws it. */
    private static View layout(View v) {
        if (v.isLayoutRequested() && v.getWidth() > 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
            v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        }
        return v;
    }

    /** The texts of the shown screen, the open dialog or pop-up, and the last toast. */
    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        for (View root : roots(a)) {
            texts(root, out);
        }
        Toast t = ShadowToast.getLatestToast();
        if (t != null) {
            String s = ShadowToast.getTextOfLatestToast();
            if ((s == null || s.isEmpty()) && t.getView() != null) {
                s = ((TextView) t.getView().findViewById(R.id.toast_textview)).getText().toString();
            }
            out.add("toast: " + s);
        }
        return out;
    }

    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity, the open dialog over it and the open pop-up, into a PNG. */
    static void shot(Activity a, File file) throws IOException {
        View root = layout(a.getWindow().getDecorView());
        Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        root.draw(c);
        if (dialog() != null) {
            View d = layout(dialog().getWindow().getDecorView());
            c.save();
            c.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(c);
            c.restore();
        }
        if (popup() != null) {
            View p = layout(popup().getContentView().getRootView());
            int[] at = new int[2];
            p.getLocationOnScreen(at);
            c.translate(at[0], at[1]);
            p.draw(c);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
