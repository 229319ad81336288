/*
 * Imitates SurfaceView under Robolectric. updateSurface checks attachment, visibility and nonzero
 * size against the last state, sends created or destroyed to a copy of the holder's callbacks,
 * then sends changed whenever the size differs.
 */
package org.zalrefen.stubs;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Display stand-in: does the compositor's part for SurfaceView under Robolectric. Its holder hands
 * out a valid Surface and is told created and changed once the view is laid out and shown, and
 * destroyed when the view is hidden or leaves its window.
 */
@Implements(SurfaceView.class)
public class ShadowEngineSurface extends ShadowSurfaceView {
    @RealObject private SurfaceView view;
    private final Holder holder = new Holder();
    private boolean attached, created;
    private int width, height;

    static final class Holder extends FakeSurfaceHolder {
        private final Surface surface = new Surface(new SurfaceTexture(false));
        @Override public Surface getSurface() { return surface; }
    }

    @Override @Implementation protected SurfaceHolder getHolder() { return holder; }

    @Override @Implementation
    protected void onAttachedToWindow() { attached = true; updateSurface(); }

    @Implementation
    protected void onDetachedFromWindow() { attached = false; updateSurface(); }

    @Implementation
    protected void updateSurface() {
        boolean shown = attached && view.getVisibility() == View.VISIBLE
                && view.getWidth() > 0 && view.getHeight() > 0;
        if (shown != created) {
            created = shown;
            for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                if (shown) callback.surfaceCreated(holder); else callback.surfaceDestroyed(holder);
            }
            width = height = 0;
        }
        if (shown && (width != view.getWidth() || height != view.getHeight())) {
            width = view.getWidth(); height = view.getHeight();
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        }
    }
}
