/*
 * Declares the native engine's entry points as static methods on a class that cannot be
 * instantiated. The input and control methods are public, while start and surface are
 * package-private.
 */
package org.zalrefen.engine;

import android.view.Surface;

/** Static JNI boundary to the native engine. */
public final class EngineNative {
    static {
        // Runs when the class is first initialized, so the library is loaded before any native
        // method here can be called. If loading fails, class initialization throws.
        System.loadLibrary("wolf2009-enginehost");
    }

    private EngineNative() {}

    static native String start(
            String nativeDir,
            String root,
            String saveDir,
            Surface surface,
            int width,
            int height,
            int refreshRate,
            boolean trainyard,
            EngineCallbacks callbacks);

    static native void surface(Surface surface);

    public static native void resume();

    public static native void pause();

    public static native void key(boolean down, int wolfKey, int repeatCount);

    public static native void motion(float dx, float dy);

    public static native void analog(boolean active, float strafe, float forward);

    public static native void clearInput();

    public static native void requestQuit();

    /**
     * EngineQa reads elements 0, 1, 2 and 4 of the returned array.
     */
    public static native double[] view();

    /**
     * EngineQa reads elements 0, 2, 3, 4 and 5 of the returned array.
     */
    public static native long[] stats();

    public static native void queryView();
}
