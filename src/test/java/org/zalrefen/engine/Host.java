/*
 * Shared helpers the tests import statically. launch builds and idles an activity and keeps its
 * controller for lifecycle steps, and game and trainyard write minimal game files. pick answers
 * the folder picker with a tree URI served by FolderDocumentsProvider, and find, click, touch and
 * status reach the activity's views. Most helpers end with idle() so work posted to the main
 * looper has run before the caller checks anything.
 */
package org.zalrefen.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.zalrefen.stubs.FolderDocumentsProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Test host: starts the activity, makes game folders and answers the folder picker. */
final class Host {
  static final String AUTHORITY = "org.zalrefen.stubs.documents";

  /**
   * Holds the controller of the most recent launch, on which tests call pause() and resume(); each
   * later launch replaces it.
   */
  static ActivityController<EngineActivity> controller;

  static EngineActivity launch() { return launch(new Intent()); }
  static EngineActivity launch(Intent intent) {
    controller = Robolectric.buildActivity(EngineActivity.class, intent).setup(); idle(); return controller.get();
  }
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /**
   * Creates missing parent folders and replaces any earlier content.
   */
  static File write(File file, String text) throws Exception {
    file.getParentFile().mkdirs(); Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8)); return file;
  }
  /** A copy of the game's SP/base under dir, as the user has it. */
  static File game(File base) throws Exception {
    write(new File(base, "assets.pk4"), "PK4 materials");
    write(new File(base, "maps/game/empty/empty.mpk"), "MPK empty map"); return base;
  }
  /**
   * Registers the provider on every call and uses the absolute path as the document id, which the
   * provider reads back as a path.
   */
  static Uri tree(File folder) {
    Robolectric.setupContentProvider(FolderDocumentsProvider.class, AUTHORITY);
    return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
  }
  /** Choose, then the picker's answer with folder; returns once the import has ended. */
  static void pick(EngineActivity activity, File folder) throws Exception {
    click(activity, "Выбрать SP/base");
    ShadowActivity shadow = shadowOf(activity);
    Intent picker = shadow.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
    // The picker result goes straight to the activity. The loop then waits up to 1000 × 5 ms,
    // idling each round, until the choose button is enabled again, which marks the end of the
    // import.
    shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree(folder)));
    for (int i = 0; i < 1000 && !find(activity, "Выбрать SP/base").isEnabled(); i++) { Thread.sleep(5); idle(); }
  }
  static EngineActivity started(File folder) throws Exception {
    EngineActivity activity = launch(); pick(activity, game(folder)); click(activity, "Запустить empty"); return activity;
  }
  /** Marks the imported copy as a prepared trainyard, as the user does by hand. */
  static void trainyard(File root) throws Exception {
    write(new File(root, "trainyard.ready"), "ready");
    for (String name : new String[]{"wolf2009-session.cfg", "maps/game/trainyard/trainyard.mpk",
        "maps/game/global/global.spk", "maps/game/trainyard/trainyard_vo_english.spk", "streampacks/mp40.spk",
        "fixtures/source-session-global.decls", "fixtures/source-session-global-locale.decls"})
      write(new File(root, "base/" + name), "data");
  }

  /**
   * Reads the activity's private "status" TextView, so the field name must stay.
   */
  static String status(EngineActivity activity) {
    return ((TextView) ReflectionHelpers.getField(activity, "status")).getText().toString();
  }
  static TextView find(EngineActivity activity, String text) {
    return (TextView) find(activity.getWindow().getDecorView(), text);
  }
  /**
   * Depth-first search for the first TextView whose text equals text exactly. It returns null when
   * nothing matches, so callers that chain a call get a NullPointerException for a missing label.
   */
  private static View find(View view, String text) {
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), text); if (found != null) return found;
    }
    return null;
  }
  static void click(EngineActivity activity, String text) { find(activity, text).performClick(); idle(); }
  static void touch(View view, int action) {
    // Sends one event at (10, 10) with zero times and recycles it after dispatch; idle() then runs
    // whatever the view posted.
    MotionEvent event = MotionEvent.obtain(0, 0, action, 10, 10, 0);
    view.dispatchTouchEvent(event); event.recycle(); idle();
  }
}
