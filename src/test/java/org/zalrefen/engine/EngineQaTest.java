/*
 * Checks that the QA run starts only when the app is debuggable and the launch intent also carries
 * the engineQa extra, and that it reports under the Wolf2009Engine log tag. A first launch imports
 * a folder, so the QA launch can start the engine from the remembered copy by itself.
 */
package org.zalrefen.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.zalrefen.engine.Host.*;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.zalrefen.stubs.ShadowEngineNative;

import java.time.Duration;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class EngineQaTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();
  @Before public void engine() { ShadowEngineNative.reset(); }

  private static final Intent QA = new Intent().putExtra("engineQa", true);

  private String log() {
    return ShadowLog.getLogsForTag("Wolf2009Engine").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
  }
  /**
   * Sets the debuggable flag on the shared application info, so every later launch in the same
   * test sees it.
   */
  private void debuggable() { RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE; }

  @Test public void debugBuildAskedForQaStartsAndReportsItsVerdict() throws Exception {
    pick(launch(), game(temp.newFolder()));
    debuggable();
    launch(QA);
    assertEquals(1, EngineNative.stats()[0] & 1);
    // Five seconds of main-looper time let the QA run reach its verdict, here the failing
    // native_player_wall line.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertTrue(log(), log().contains("ENGINE_ANDROID_QA_ENABLED"));
    assertTrue(log(), log().contains("ENGINE_ANDROID_QA_FAIL native_player_wall"));
  }

  @Test public void qaRunsOnlyInADebugBuildThatAsks() throws Exception {
    pick(launch(), game(temp.newFolder()));
    // Neither case starts the engine or logs a QA line: the QA intent before the flag is set, and
    // a plain intent after it.
    launch(QA);
    debuggable();
    launch();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals(0, EngineNative.stats()[0] & 1);
    assertFalse(log().contains("ENGINE_ANDROID_QA"));
  }
}
