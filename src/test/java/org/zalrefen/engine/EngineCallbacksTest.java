/*
 * Calls the EngineCallbacks the activity hands to the engine, as the engine would, then checks the
 * Android side: clipboard, soft keyboard, link opening, toasts, pointer icon, finishing, blocking
 * dialogs and the audio track. Tests that need no running engine read the object from the
 * activity's private "callbacks" field, so that name must stay.
 */
package org.zalrefen.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.zalrefen.engine.Host.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.view.PointerIcon;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.zalrefen.stubs.ShadowEngineNative;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class EngineCallbacksTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();
  @Before public void engine() { ShadowEngineNative.reset(); }

  @Test public void engineCallbacksReachTheDevice() throws Exception {
    EngineActivity activity = started(temp.newFolder());
    // The shadow stores the callbacks object passed to start. Each call is followed by idle() so
    // anything the callback posts to the main looper has run before the assert.
    EngineCallbacks callbacks = ShadowEngineNative.callbacks;
    callbacks.copyClipboard("bind w +forward"); idle();
    assertEquals("bind w +forward", callbacks.clipboard());
    InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    callbacks.openKeyboard(); idle();
    assertTrue(shadowOf(keyboard).isSoftInputVisible());
    callbacks.closeKeyboard(); idle();
    assertFalse(shadowOf(keyboard).isSoftInputVisible());
    callbacks.openUrl("https://example.org/manual"); idle();
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    callbacks.toast("Сохранено"); idle();
    assertEquals("Сохранено", ShadowToast.getTextOfLatestToast());
    callbacks.showCursor(false); idle();
    assertEquals(PointerIcon.getSystemIcon(activity, PointerIcon.TYPE_NULL), activity.gameSurface().getPointerIcon());
    callbacks.finish(); idle();
    assertTrue(activity.isFinishing());
  }

  @Test public void openUrlOpensWebLinksOnly() throws Exception {
    EngineActivity activity = launch();
    EngineCallbacks callbacks = ReflectionHelpers.getField(activity, "callbacks");
    // Only web schemes may open. File and javascript links start no activity, while an http link
    // is passed on with its text unchanged.
    callbacks.openUrl("file:///sdcard/save.dat"); callbacks.openUrl("javascript:alert(1)"); idle();
    assertNull(shadowOf(activity).getNextStartedActivity());
    callbacks.openUrl("http://example.org"); idle();
    assertEquals("http://example.org", shadowOf(activity).getNextStartedActivity().getDataString());
  }

  /**
   * Runs dialog() on a worker thread, as the engine calls it, then polls up to 1000 times at 5 ms
   * intervals, idling the main looper each round, until the posted dialog shows. The user action
   * then answers it, and get() returns the worker's result.
   */
  private int answer(EngineCallbacks callbacks, String[] choices, java.util.function.Consumer<AlertDialog> user) throws Exception {
    FutureTask<Integer> waiting = new FutureTask<>((Callable<Integer>) () -> callbacks.dialog("Сохранение", "Перезаписать?", choices));
    new Thread(waiting).start();
    for (int i = 0; i < 1000 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++) { Thread.sleep(5); idle(); }
    user.accept((AlertDialog) ShadowDialog.getLatestDialog()); idle();
    return waiting.get();
  }

  @Test public void dialogReturnsTheChoiceAndNeverBlocksTheMainThread() throws Exception {
    EngineActivity activity = launch();
    EngineCallbacks callbacks = ReflectionHelpers.getField(activity, "callbacks");
    // The test thread is the main looper thread here, so dialog() called from it returns -1 at
    // once without showing anything. Picking item 1 of two returns 2, one above the index; with no
    // choices, the positive button returns 0.
    assertEquals(-1, callbacks.dialog("Сохранение", "Перезаписать?", new String[]{"Да"}));
    assertEquals(2, answer(callbacks, new String[]{"Да", "Нет"}, dialog -> shadowOf(dialog).clickOnItem(1)));
    assertEquals(0, answer(callbacks, null, dialog -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
  }

  @Test public void audioWritesWithinBoundsFlushesAndFollowsTheActivity() throws Exception {
    EngineActivity activity = launch();
    EngineCallbacks callbacks = ReflectionHelpers.getField(activity, "callbacks");
    // The buffer is 4096 bytes, and writing 8 bytes moves the play head to 2, so one frame is 4
    // bytes. An offset of 4000 with length 97 ends at 4097, past the buffer, and writes nothing;
    // Integer.MIN_VALUE also writes nothing. A length of -96 writes 96 bytes (4000 + 96 = 4096
    // fits), and afterwards the head is back at 0. A negative offset also writes nothing.
    callbacks.audioInit(ByteBuffer.allocateDirect(4096), 4096);
    AudioTrack track = ReflectionHelpers.getField(callbacks, "audio");
    assertEquals(8, callbacks.audioWrite(0, 8));
    assertEquals(2, track.getPlaybackHeadPosition());
    assertEquals(0, callbacks.audioWrite(4000, 97));
    assertEquals(0, callbacks.audioWrite(0, Integer.MIN_VALUE));
    assertEquals(96, callbacks.audioWrite(4000, -96));
    assertEquals(0, track.getPlaybackHeadPosition());
    callbacks.audioWrite(0, 8);
    assertEquals(0, callbacks.audioWrite(-1, 8));
    assertEquals(0, track.getPlaybackHeadPosition());
    // The track pauses and plays with the activity's lifecycle, and after audioShutdown every
    // write returns 0.
    controller.pause();
    assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
    controller.resume();
    assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
    callbacks.audioShutdown();
    assertEquals(0, callbacks.audioWrite(0, 8));
  }
}
