/*
 * Records each call in public statics that the tests read directly. A successful start posts state
 * 8 and then state 2 to the main looper. stats() derives frames as 60 per second of uptime since
 * start, so 500 ms gives 30.
 */
package org.zalrefen.stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.zalrefen.engine.EngineCallbacks;

import java.io.File;

/**
 * Stand-in for the native engine wolf2009-enginehost, which is not rebuilt: a Robolectric shadow
 * of EngineNative that loads no library and no map. It checks what start is handed, reports the
 * engine states, counts the input it gets and keeps the view; the player stands where it spawned.
 */
@Implements(className = "org.zalrefen.engine.EngineNative", isInAndroidSdk = false)
public final class ShadowEngineNative {
    public static EngineCallbacks callbacks;
    public static Surface surface;
    public static boolean running, paused, analogActive, lastDown;
    public static int lastKey;
    public static float strafe, forward, yaw, pitch;
    public static long keys, analogs, motions, surfaces, startedAt;
    private static double[] view = new double[6];

    @Implementation
    protected static String start(String nativeDir, String root, String saveDir, Surface surface,
            int width, int height, int refreshRate, boolean trainyard, EngineCallbacks callbacks) {
        if (surface == null) return "нет поверхности";
        String map = trainyard ? "maps/game/trainyard/trainyard.mpk" : "maps/game/empty/empty.mpk";
        if (!new File(root, "base/" + map).isFile()) return "нет карты " + map;
        ShadowEngineNative.callbacks = callbacks;
        ShadowEngineNative.surface = surface;
        surfaces++; running = true; startedAt = SystemClock.uptimeMillis();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> callbacks.state(8));
        main.post(() -> callbacks.state(2));
        return "";
    }

    @Implementation protected static void surface(Surface value) { surface = value; surfaces++; }
    @Implementation protected static void resume() { paused = false; }
    @Implementation protected static void pause() { paused = true; }

    @Implementation
    protected static void key(boolean down, int wolfKey, int repeatCount) {
        keys++; lastDown = down; lastKey = wolfKey;
    }

    @Implementation
    protected static void motion(float dx, float dy) { motions++; yaw += dx; pitch += dy; }

    @Implementation
    protected static void analog(boolean active, float x, float y) {
        analogs++; analogActive = active; strafe = x; forward = y;
    }

    @Implementation
    protected static void clearInput() { analogActive = false; strafe = forward = 0; }

    @Implementation
    protected static void requestQuit() {
        if (!running) return;
        running = false;
        callbacks.finish();
    }

    private static long frames() {
        return running ? (SystemClock.uptimeMillis() - startedAt) * 60 / 1000 : 0;
    }

    @Implementation
    protected static void queryView() { view = new double[]{frames(), 0, 0, 0, yaw, pitch}; }

    @Implementation protected static double[] view() { return view.clone(); }

    @Implementation
    protected static long[] stats() {
        long flags = (running ? 1 : 0) | (surface != null ? 2 : 0) | (paused ? 4 : 0);
        return new long[]{flags, keys, analogs, motions, frames(), surfaces};
    }

    /** Robolectric keeps statics between tests: each test calls this first. */
    public static void reset() {
        callbacks = null; surface = null; running = paused = analogActive = lastDown = false;
        lastKey = 0; strafe = forward = yaw = pitch = 0;
        keys = analogs = motions = surfaces = startedAt = 0; view = new double[6];
    }
}
