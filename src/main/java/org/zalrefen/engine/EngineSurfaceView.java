/*
 * A SurfaceView that passes surface lifecycle events to its owning EngineActivity and turns one
 * tracked finger's drag into EngineNative.motion deltas. attached is true between surfaceCreated
 * and surfaceDestroyed, and ready combines it with a valid surface and a non-zero size. Only one
 * pointer id is tracked at a time; other fingers are ignored.
 */
package org.zalrefen.engine;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Game surface: reports its lifecycle to the owning {@link EngineActivity} and turns
 * single-finger drags into native look motion.
 */
final class EngineSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private final EngineActivity owner;

    private boolean attached;

    /**
     * -1 means no finger is tracked. It is set on DOWN and cleared on UP, CANCEL, the tracked
     * finger's POINTER_UP, and surface destruction.
     */
    private int lookPointer = -1;

    /**
     * Last position of the tracked finger; each motion delta is measured from here.
     */
    private float previousX, previousY;

    EngineSurfaceView(Context context, EngineActivity owner) {
        super(context);
        this.owner = owner;
        getHolder().addCallback(this);
        getHolder().setKeepScreenOn(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setContentDescription("Игровой мир. Потяните для обзора; кнопки обзора доступны под сценой.");
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        attached = true;
        owner.surfaceCreated(holder.getSurface());
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Clamps to at least 1, so a reported 0x720 reaches the owner as 1x720.
        owner.surfaceSize(Math.max(1, width), Math.max(1, height));
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        attached = false;
        // Stops tracking, so a drag in progress cannot continue after the surface is gone.
        lookPointer = -1;
        owner.surfaceDestroyed();
    }

    boolean ready() {
        return attached && getHolder().getSurface().isValid() && getWidth() > 0 && getHeight() > 0;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Rejected input is still consumed by returning true.
        if (!owner.acceptInput()) return true;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Tracks the first finger and takes focus.
            lookPointer = event.getPointerId(0);
            previousX = event.getX(); previousY = event.getY();
            requestFocus();
        } else if (action == MotionEvent.ACTION_MOVE && lookPointer >= 0) {
            // Pointer indices can shift between events, so the index is looked up by id each time;
            // it is -1 if the finger is no longer present.
            int index = event.findPointerIndex(lookPointer);
            if (index >= 0) {
                float x = event.getX(index), y = event.getY(index);
                // Deltas are doubled, so moving 15 px right and 4 px down sends motion(30, 8).
                // previousX and previousY are updated afterwards, so each move sends only the
                // increment.
                EngineNative.motion((x - previousX) * 2f, (y - previousY) * 2f);
                previousX = x; previousY = y;
            }
        } else if (action == MotionEvent.ACTION_POINTER_UP
                && event.getPointerId(event.getActionIndex()) == lookPointer) {
            lookPointer = -1; // Never resume from another finger's x/y in multi-touch.
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            lookPointer = -1;
            // Only a real UP counts as a click, not CANCEL.
            if (action == MotionEvent.ACTION_UP) performClick();
        }
        return true;
    }

    /**
     * Always reports the click as handled, whatever super returns.
     */
    @Override public boolean performClick() { super.performClick(); return true; }
}
