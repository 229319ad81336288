/*
 * Bridges calls from the native engine to Android UI, clipboard, keyboard, browser and audio
 * services. Most callbacks are posted to the UI thread through ui(), which drops them once
 * destroy() has run or the activity is finishing. dialog() blocks its calling thread on a latch
 * until the user chooses, cancels or dismisses, or until destroy() releases it. The audio methods
 * share one AudioTrack and the engine's direct buffer under this object's lock: audioInit must
 * come before audioWrite, and audioShutdown or destroy() release both.
 */
package org.zalrefen.engine;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.view.PointerIcon;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Callbacks invoked by the native engine, backed by Android UI, clipboard and AudioTrack APIs.
 */
public final class EngineCallbacks {
    private final EngineActivity activity;

    /**
     * Set together with audioBuffer only by a successful audioInit, and cleared together by
     * audioShutdown.
     */
    private AudioTrack audio;
    private ByteBuffer audioBuffer;
    /**
     * Volatile because it is written by destroy() and read by engine threads and UI-thread
     * runnables.
     */
    private volatile boolean destroyed;
    /**
     * Latch of the dialog call currently waiting, kept so destroy() can release that waiting
     * thread.
     */
    private volatile CountDownLatch dialogWait;
    private AlertDialog activeDialog;

    EngineCallbacks(EngineActivity activity) {
        this.activity = activity;
    }

    /**
     * The check runs when the action executes, not when it is posted, so actions queued before
     * destroy() are skipped too.
     */
    private void ui(Runnable action) {
        activity.runOnUiThread(() -> {
            if (destroyed || activity.isFinishing()) return;
            action.run();
        });
    }

    // ---------------------------------------------------------------------
    // Public engine callbacks.
    // ---------------------------------------------------------------------

    public void state(int state) {
        ui(() -> activity.nativeState(state));
    }

    public void grabMouse(boolean enabled) {
        ui(() -> activity.grabMouse(enabled));
    }

    public void smoothJoystick(boolean enabled) {
        // Intentionally a no-op.
    }

    public void copyClipboard(String text) {
        ui(() -> {
            ClipboardManager clipboard = (ClipboardManager)
                    activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("Wolf2009", text));
        });
    }

    /**
     * Runs on the calling thread rather than through ui(), and returns an empty string when there
     * is no clip, no item, or no text.
     */
    public String clipboard() {
        ClipboardManager clipboard = (ClipboardManager)
                activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return "";
        CharSequence text = clip.getItemAt(0).coerceToText(activity);
        return text == null ? "" : text.toString();
    }

    public void openKeyboard() {
        ui(() -> {
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(activity.gameSurface(), InputMethodManager.SHOW_IMPLICIT);
        });
    }

    public void closeKeyboard() {
        ui(() -> {
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.gameSurface().getWindowToken(), 0);
        });
    }

    /**
     * Only http and https links are opened and other schemes are ignored without notice; a parse
     * failure or a missing handler raises a RuntimeException and shows a toast instead.
     */
    public void openUrl(String url) {
        ui(() -> {
            try {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            } catch (RuntimeException ignored) {
                toast("Не удалось открыть ссылку");
            }
        });
    }

    /**
     * Bypasses ui() so it still runs after destroy(), and the isFinishing check avoids a second
     * finish().
     */
    public void finish() {
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing()) activity.finish();
        });
    }

    public void showCursor(boolean show) {
        ui(() -> activity.gameSurface().setPointerIcon(
                PointerIcon.getSystemIcon(activity, show ? PointerIcon.TYPE_DEFAULT : PointerIcon.TYPE_NULL)));
    }

    public void toast(String text) {
        ui(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
    }

    /**
     * Returns -1 when refused or never answered, 0 for cancel, dismiss or the close button, and
     * item index plus one for a choice, so picking the second of {"A","B"} returns 2.
     */
    public int dialog(String title, String message, String[] choices) {
        // On the main thread the wait below would block the very thread that must show the dialog.
        if (destroyed || Looper.myLooper() == Looper.getMainLooper()) return -1;
        CountDownLatch latch = new CountDownLatch(1);
        AtomicInteger selected = new AtomicInteger(-1);
        dialogWait = latch;
        ui(() -> {
            if (destroyed) {
                latch.countDown();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setOnCancelListener(dlg -> {
                        selected.set(0);
                        latch.countDown();
                    });
            if (choices != null && choices.length > 0) {
                builder.setItems(choices, (dlg, which) -> {
                    selected.set(which + 1);
                    latch.countDown();
                });
            } else {
                builder.setPositiveButton("Закрыть", (dlg, which) -> {
                    selected.set(0);
                    latch.countDown();
                });
            }
            activeDialog = builder.create();
            // Dismiss also fires after a choice or cancel; counting down an already released latch
            // does nothing, so the stored selection is kept.
            activeDialog.setOnDismissListener(dlg -> latch.countDown());
            activeDialog.show();
        });
        try {
            // Polls every 250 ms so the wait also ends once destroyed is set, even if the posted
            // runnable was dropped and the latch never released.
            while (!destroyed && !latch.await(250, TimeUnit.MILLISECONDS)) {
                // Poll so that destroy() can end the wait.
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; selected then still holds -1 unless a choice had
            // already been made.
            Thread.currentThread().interrupt();
        }
        dialogWait = null;
        return selected.get();
    }

    // ---------------------------------------------------------------------
    // Audio callbacks. Samples are stereo signed-16 PCM at 44100 Hz.
    // ---------------------------------------------------------------------

    public synchronized void audioInit(ByteBuffer directBuffer, int bytes) {
        // Releases any earlier track first, so calling init again replaces it.
        audioShutdown();
        if (directBuffer == null || bytes <= 0) return;
        int minimum = AudioTrack.getMinBufferSize(44100,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // The track buffer is at least the platform minimum, e.g. bytes 4096 with minimum 14144
        // gives 14144.
        int trackBuffer = Math.max(bytes, minimum);
        audio = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                trackBuffer, AudioTrack.MODE_STREAM);
        // On failure audio stays null, so audioWrite returns 0 until a later successful init.
        if (audio.getState() != AudioTrack.STATE_INITIALIZED) {
            audio.release();
            audio = null;
            return;
        }
        audioBuffer = directBuffer;
        audio.play();
    }

    /**
     * A negative offset restarts playback with queued data discarded; a negative size writes
     * abs(size) bytes and then does the same. Example: offset 0, size -4096 writes 4096 bytes,
     * then pauses, flushes and plays.
     */
    public synchronized int audioWrite(int offset, int size) {
        if (audio == null || audioBuffer == null) return 0;
        if (offset < 0) {
            audio.pause();
            audio.flush();
            audio.play();
            return 0;
        }
        // abs(Integer.MIN_VALUE) overflows and stays negative, so that size is rejected.
        if (size == Integer.MIN_VALUE) return 0;

        boolean drain = size < 0;
        int bytes = Math.abs(size);
        // Subtraction instead of offset + bytes keeps the range check from overflowing int.
        if (offset > audioBuffer.capacity() || bytes > audioBuffer.capacity() - offset) {
            return 0;
        }

        // The duplicate has its own position and limit, leaving the shared buffer's untouched; the
        // Buffer casts avoid the ByteBuffer return-type overrides missing on older runtimes.
        ByteBuffer view = audioBuffer.duplicate();
        ((Buffer) view).position(offset);
        ((Buffer) view).limit(offset + bytes);
        // Blocking write returns bytes written or a negative error code, which is reported as 0.
        int written = audio.write(view, bytes, AudioTrack.WRITE_BLOCKING);
        if (drain) {
            audio.pause();
            audio.flush();
            audio.play();
        }
        return Math.max(0, written);
    }

    /**
     * Does nothing further when already shut down, and always drops the buffer reference.
     */
    public synchronized void audioShutdown() {
        if (audio != null) {
            audio.pause();
            audio.flush();
            audio.release();
            audio = null;
        }
        audioBuffer = null;
    }

    /**
     * Keeps the track and buffer so resumeAudio can continue playback.
     */
    synchronized void pauseAudio() {
        if (audio != null) audio.pause();
    }

    synchronized void resumeAudio() {
        if (audio != null) audio.play();
    }

    /**
     * The flag is set first so queued UI actions and the dialog poll loop stop, then the waiting
     * dialog is released and dismissed and audio is freed.
     */
    void destroy() {
        destroyed = true;
        CountDownLatch latch = dialogWait;
        if (latch != null) latch.countDown();
        if (activeDialog != null) activeDialog.dismiss();
        audioShutdown();
    }
}
