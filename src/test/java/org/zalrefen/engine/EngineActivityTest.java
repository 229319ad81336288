/*
 * Drives the engine screen end to end under Robolectric. Each test launches the activity through
 * Host, imports a generated game folder, and uses the on-screen controls, keys and touches. It
 * then reads what reached the engine from the public statics of ShadowEngineNative and its
 * stats(). In stats(), element 0 holds flags (1 running, 2 surface present, 4 paused) and element
 * 1 counts key calls; the @Before reset clears those statics for each test.
 */
package org.zalrefen.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.zalrefen.engine.Host.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zalrefen.stubs.ShadowEngineNative;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EngineActivityTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();
  @Before public void engine() { ShadowEngineNative.reset(); }

  private File root(EngineActivity activity) { return EngineDataImport.last(activity); }
  /**
   * Builds a KeyEvent with zero down and event times; repeat is the event's repeat count, which
   * the one-shot key test sets to 1.
   */
  private void key(EngineActivity activity, int action, int code, int repeat) {
    activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat));
  }

  /**
   * Before any folder is chosen, only picking and exit are enabled. The asset check pins
   * engine-support/base to exactly default.cfg, the file the import later places in base.
   */
  @Test public void launchScreen() throws Exception {
    EngineActivity activity = launch();
    assertEquals("Wolf2009 SP", activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
    assertEquals("org.zalrefen.viewer", activity.getPackageName());
    assertArrayEquals(new String[]{"default.cfg"}, activity.getAssets().list("engine-support/base"));
    assertNotNull(find(activity, "Wolf2009 SP · нативный движок"));
    assertTrue(find(activity, "Выбрать SP/base").isEnabled());
    assertFalse(find(activity, "Запустить empty").isEnabled());
    assertTrue(find(activity, "Выход").isEnabled());
    assertTrue(status(activity).startsWith("Выберите папку SP/base"));
    assertTrue(((EngineSurfaceView) activity.gameSurface()).ready());
    assertNotNull(find(activity, "empty — проверка движения. Для MP40 нужна подготовленная trainyard. Кампания пока недоступна."));
    assertFalse(find(activity, "Вперёд").isEnabled());
    assertFalse(find(activity, "Огонь").isEnabled());
  }

  /**
   * A completed start sets the running bit in stats()[0]. The empty map enables walking but not
   * firing, and the start button stays disabled while the engine runs.
   */
  @Test public void startLoadsTheMapAndEnablesControls() throws Exception {
    EngineActivity activity = started(temp.newFolder());
    assertEquals("empty загружена. Кнопки — ходьба, движение по сцене — обзор.", status(activity));
    assertEquals(1, EngineNative.stats()[0] & 1);
    assertTrue(find(activity, "Вперёд").isEnabled());
    assertFalse(find(activity, "Запустить empty").isEnabled());
    assertFalse(find(activity, "Огонь").isEnabled());
  }

  /**
   * A hidden surface gives a waiting message instead of a start. A map deleted from the imported
   * copy (not from the picked folder) lets the shadow's "нет карты …" text through behind the
   * "Запуск: " prefix. In both cases the start button is left enabled for a retry.
   */
  @Test public void startWaitsForTheSurfaceAndShowsEngineErrors() throws Exception {
    EngineActivity activity = launch();
    pick(activity, game(temp.newFolder()));
    activity.gameSurface().setVisibility(View.INVISIBLE);
    click(activity, "Запустить empty");
    assertEquals("Дождитесь готовности игровой поверхности.", status(activity));
    activity.gameSurface().setVisibility(View.VISIBLE);
    new File(root(activity), "base/maps/game/empty/empty.mpk").delete();
    click(activity, "Запустить empty");
    assertEquals("Запуск: нет карты maps/game/empty/empty.mpk", status(activity));
    assertTrue(find(activity, "Запустить empty").isEnabled());
  }

  @Test public void buttonsAndDragMoveJumpAndLook() throws Exception {
    EngineActivity activity = started(temp.newFolder());
    touch(find(activity, "Вперёд"), MotionEvent.ACTION_DOWN);
    assertTrue(ShadowEngineNative.analogActive);
    assertEquals(1f, ShadowEngineNative.forward, 0);
    touch(find(activity, "Вперёд"), MotionEvent.ACTION_UP);
    assertFalse(ShadowEngineNative.analogActive);
    // The shadow keeps only the last key call, so lastDown false after a click means the jump
    // key's release came last.
    click(activity, "Прыжок");
    assertEquals(32, ShadowEngineNative.lastKey);
    assertFalse(ShadowEngineNative.lastDown);
    click(activity, "↑");
    assertEquals(-56f, ShadowEngineNative.pitch, 0);
    View surface = activity.gameSurface();
    // A drag from x=10 to x=40 is 30 pixels, and the shadow sums dx into yaw, so 60 pins a factor
    // of 2. In the same way the "↑" press above pins one -56 pitch step.
    surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    surface.dispatchTouchEvent(MotionEvent.obtain(0, 16, MotionEvent.ACTION_MOVE, 40, 10, 0));
    assertEquals(60f, ShadowEngineNative.yaw, 0);
  }

  /**
   * Forward plus back nets zero and switches analog input off rather than leaving it active at 0.
   * Forward plus "→" is (1, 1) scaled to length 1, so each axis is 1/√2 ≈ 0.7071.
   */
  @Test public void oppositeButtonsCancelAndDiagonalsAreUnitLength() throws Exception {
    EngineActivity activity = started(temp.newFolder());
    touch(find(activity, "Вперёд"), MotionEvent.ACTION_DOWN);
    touch(find(activity, "Назад"), MotionEvent.ACTION_DOWN);
    assertFalse(ShadowEngineNative.analogActive);
    assertEquals(0f, ShadowEngineNative.forward, 0);
    touch(find(activity, "Назад"), MotionEvent.ACTION_UP);
    touch(find(activity, "→"), MotionEvent.ACTION_DOWN);
    assertEquals(0.7071f, ShadowEngineNative.strafe, 1e-3);
    assertEquals(0.7071f, ShadowEngineNative.forward, 1e-3);
  }

  /**
   * On the empty map the weapon button, fire and the M and R keys send nothing, which the
   * unchanged key count proves. The trainyard half relaunches after marking the copy, since the
   * trainyard start button appears only on a later launch.
   */
  @Test public void weaponsWorkInTrainyardOnly() throws Exception {
    EngineActivity activity = started(temp.newFolder());
    long keys = EngineNative.stats()[1];
    find(activity, "Выдать MP40").performClick();
    touch(find(activity, "Огонь"), MotionEvent.ACTION_DOWN);
    key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_M, 0);
    key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_R, 0);
    assertEquals(keys, EngineNative.stats()[1]);

    trainyard(root(activity));
    activity.finish();
    activity = launch();
    click(activity, "Запустить trainyard");
    assertEquals("Trainyard загружена. Для теста оружия нажмите «Выдать MP40».", status(activity));
    click(activity, "Выдать MP40");
    assertEquals(109, ShadowEngineNative.lastKey);
    click(activity, "Перезарядить");
    assertEquals(114, ShadowEngineNative.lastKey);
    keys = EngineNative.stats()[1];
    View fire = find(activity, "Огонь");
    // The sequence is down, click, a second down, then up. The count rising by exactly 2 means one
    // press and one release reached the engine, with 187 as the held key. The 200 ms of idle
    // main-looper time lets a delayed release run before lastDown is checked.
    touch(fire, MotionEvent.ACTION_DOWN);
    fire.performClick();
    touch(fire, MotionEvent.ACTION_DOWN);
    assertEquals(187, ShadowEngineNative.lastKey);
    assertTrue(ShadowEngineNative.lastDown);
    touch(fire, MotionEvent.ACTION_UP);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertFalse(ShadowEngineNative.lastDown);
    assertEquals(keys + 2, EngineNative.stats()[1]);
  }

  /**
   * A repeated F8 down adds no key call, while a repeated space down still adds one, so only some
   * keys drop their repeats.
   */
  @Test public void keysReachTheEngineAndOneShotRepeatsAreDropped() throws Exception {
    EngineActivity activity = started(temp.newFolder());
    key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W, 0);
    assertEquals(119, ShadowEngineNative.lastKey);
    assertTrue(ShadowEngineNative.lastDown);
    key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE, 0);
    assertEquals(27, ShadowEngineNative.lastKey);
    key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F8, 0);
    long keys = EngineNative.stats()[1];
    key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F8, 1);
    assertEquals(keys, EngineNative.stats()[1]);
    key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE, 1);
    assertEquals(keys + 1, EngineNative.stats()[1]);
  }

  @Test public void engineStatesDriveStatusAndInput() throws Exception {
    EngineActivity activity = launch();
    pick(activity, game(temp.newFolder()));
    find(activity, "Запустить empty").performClick();
    // acceptInput stays false until idle() has run the main looper's pending work. The raw values
    // behave as asserted: 8|2 shows the loading status, refuses input and clears held movement;
    // 0x30 and 0x20 give the console and menu statuses.
    activity.nativeState(2);
    assertFalse(activity.acceptInput());
    idle();
    assertTrue(activity.acceptInput());
    touch(find(activity, "Вперёд"), MotionEvent.ACTION_DOWN);
    activity.nativeState(8 | 2);
    assertEquals("Загрузка исходной карты…", status(activity));
    assertFalse(activity.acceptInput());
    assertFalse(ShadowEngineNative.analogActive);
    activity.nativeState(0x30);
    assertEquals("Консоль движка", status(activity));
    activity.nativeState(0x20);
    assertEquals("Меню движка", status(activity));
  }

  /**
   * Before a start, exit finishes with no question. After a start, a lifecycle pause and a hidden
   * surface both drop held movement, and the hidden surface also clears the surface bit.
   */
  @Test public void exitAsksOnceStartedAndLifecycleReleasesInput() throws Exception {
    EngineActivity activity = launch();
    click(activity, "Выход");
    assertTrue(activity.isFinishing());

    activity = started(temp.newFolder());
    touch(find(activity, "Вперёд"), MotionEvent.ACTION_DOWN);
    controller.pause();
    assertTrue(ShadowEngineNative.paused);
    assertFalse(ShadowEngineNative.analogActive);
    controller.resume();
    assertFalse(ShadowEngineNative.paused);
    touch(find(activity, "Вперёд"), MotionEvent.ACTION_DOWN);
    activity.gameSurface().setVisibility(View.INVISIBLE);
    assertFalse(ShadowEngineNative.analogActive);
    assertEquals(0, EngineNative.stats()[0] & 2);
    activity.gameSurface().setVisibility(View.VISIBLE);
    // Back shows a confirm dialog and pauses the engine. A lifecycle pause and resume while the
    // dialog shows must not unpause it; only the negative button does.
    activity.onBackPressed();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(ShadowEngineNative.paused);
    controller.pause().resume();
    assertTrue(ShadowEngineNative.paused);
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle();
    assertFalse(ShadowEngineNative.paused);
    // Confirming exit shows the shutdown status. The shadow's requestQuit calls
    // callbacks.finish(), which finishes the activity.
    click(activity, "Выход");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle();
    assertEquals("Завершение движка…", status(activity));
    assertTrue(activity.isFinishing());
  }
}
