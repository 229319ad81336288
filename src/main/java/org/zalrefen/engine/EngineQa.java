/*
 * Runs a timed, scripted smoke check of the native engine, but only in debuggable builds started
 * with the engineQa extra. After gameReady, steps are chained on a main-thread handler. It drives
 * analog movement forward and checks the new position, then injects a drag on the game surface and
 * checks the view changed. Next it pauses and hides the surface, then shows and resumes it, and
 * checks the stats advanced. Each step saves a snapshot (initial, wall, beforeSurface) that the
 * next step compares against, so the order must hold. The first failed check ends the chain.
 */
package org.zalrefen.engine;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/** Debug-only controller for the native-world smoke. */
final class EngineQa {

    private final EngineActivity activity;

    private final boolean quit;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private double[] initial;

    private double[] wall;

    private long[] beforeSurface;

    private boolean began;

    private boolean failed;

    private EngineQa(EngineActivity activity, boolean quit) {
        this.activity = activity;
        this.quit = quit;
    }

    /**
     * Returns null for release builds or when the extra is absent, so callers must handle null.
     * The 40-second watchdog is posted directly rather than through later, and logs a failure only
     * if gameReady never ran.
     */
    static EngineQa create(EngineActivity activity, Intent intent) {
        boolean debug = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!debug || !intent.getBooleanExtra("engineQa", false)) return null;
        Log.i("Wolf2009Engine", "ENGINE_ANDROID_QA_ENABLED original_empty=1");
        EngineQa qa = new EngineQa(activity, intent.getBooleanExtra("engineQaQuit", false));
        qa.handler.postDelayed(() -> { if (!qa.began) qa.check(false, "native_game_state_timeout"); }, 40000L);
        return qa;
    }

    void gameReady() {
        // began makes repeated calls harmless. The sequence is 700 ms, then queryView, then 400 ms
        // more before move.
        if (began) return; began = true;
        later(700L, () -> { EngineNative.queryView(); later(400L, this::move); });
    }

    /**
     * Every scheduled step is dropped once a check has failed or the activity is destroyed.
     */
    private void later(long delay, Runnable action) {
        handler.postDelayed(() -> { if (!failed && !activity.isDestroyed()) action.run(); }, delay);
    }

    /**
     * On failure, sets failed so later callbacks skip, and calls clearInput before logging.
     * Callers return immediately on false.
     */
    private boolean check(boolean ok, String message) {
        if (ok) return true;
        failed = true; EngineNative.clearInput();
        Log.e("Wolf2009Engine", "ENGINE_ANDROID_QA_FAIL " + message);
        return false;
    }

    private void move() {
        initial = EngineNative.view();
        // Requires element 0 above zero, and elements 1 and 2 each within 2 of zero.
        if (!check(initial[0] > 0 && Math.abs(initial[1]) < 2 && Math.abs(initial[2]) < 2, "original_spawn_view")) return;
        // Holds full forward analog input for 2.4 s, releases it, then waits 200 ms before
        // querying and 400 ms before look.
        EngineNative.analog(true, 0f, 1f);
        later(2400L, () -> { EngineNative.analog(false, 0f, 0f); later(200L, () -> { EngineNative.queryView(); later(400L, this::look); }); });
    }

    private void look() {
        wall = EngineNative.view();
        long[] s = EngineNative.stats();
        // Passes only if element 0 grew, element 1 lies strictly between 167 and 169, element 2
        // moved less than 1.0, and stats element 2 is positive.
        if (!check(wall[0] > initial[0] && wall[1] > 167.0 && wall[1] < 169.0
                && Math.abs(wall[2] - initial[2]) < 1.0 && s[2] > 0, "native_player_wall")) return;
        Log.i("Wolf2009Engine", "ENGINE_ANDROID_QA_WALL x=" + wall[1] + " y=" + wall[2] + " native_analog_dispatch=" + s[2]);
        View view = activity.gameSurface();
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() * 0.5f, y = view.getHeight() * 0.5f;
        // Builds a drag from the view centre: 30 px right and 8 px down over 32 ms.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent move = MotionEvent.obtain(now, now + 16, MotionEvent.ACTION_MOVE, x + 30, y + 8, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 32, MotionEvent.ACTION_UP, x + 30, y + 8, 0);
        // Dispatched in order down, move, up. EngineSurfaceView doubles the move delta, sending
        // motion(60, 16). The events are recycled only after dispatch returns.
        view.dispatchTouchEvent(down); view.dispatchTouchEvent(move); view.dispatchTouchEvent(up);
        down.recycle(); move.recycle(); up.recycle();
        later(300L, () -> { EngineNative.queryView(); later(400L, this::surface); });
    }

    private void surface() {
        double[] v = EngineNative.view(); beforeSurface = EngineNative.stats();
        if (!check(v[0] > wall[0] && Math.abs(v[4] - wall[4]) > 0.1 && beforeSurface[3] > 0, "actual_touch_look")) return;
        // Hiding a SurfaceView releases its surface, so making it visible again 400 ms later
        // recreates it while the engine is paused.
        EngineNative.pause(); activity.gameSurface().setVisibility(View.INVISIBLE);
        later(400L, () -> { activity.gameSurface().setVisibility(View.VISIBLE); EngineNative.resume(); later(1000L, this::finish); });
    }

    private void finish() {
        long[] s = EngineNative.stats();
        // Needs bit value 2 set in element 0, element 4 increased, and element 5 at least 2
        // higher. For example, a snapshot of 10 requires at least 12.
        if (!check((s[0] & 2) != 0 && s[4] > beforeSurface[4] && s[5] >= beforeSurface[5] + 2,
                "surface_recreate_and_frame_progress")) return;
        Log.i("Wolf2009Engine", "ENGINE_ANDROID_QA_OK native_player=1 analog=1 touch_look=1 pause_resume_api=1 surface_recreated=1");
        if (quit) later(300L, EngineNative::requestQuit);
    }

    /**
     * Removes every pending step, including the watchdog.
     */
    void destroy() { handler.removeCallbacksAndMessages(null); }
}
