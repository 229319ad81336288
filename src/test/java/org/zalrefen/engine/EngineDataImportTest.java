/*
 * Checks the import of a chosen game folder into a private copy under engine-runtime. It covers
 * which folder is taken as the source, which files are refused and with what message, and that a
 * failed import leaves the earlier copy untouched. It also covers when last() accepts the
 * remembered copy. copy() calls the import directly with a discarding progress callback, and
 * refused() returns the exception message, or null on success.
 */
package org.zalrefen.engine;

import static org.junit.Assert.*;
import static org.zalrefen.engine.Host.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EngineDataImportTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();
  private final Context context = RuntimeEnvironment.getApplication();

  private File copy(File folder) throws Exception { return EngineDataImport.copy(context, tree(folder), line -> { }); }
  private String refused(File folder) {
    try { copy(folder); return null; } catch (Exception error) { return error.getMessage(); }
  }
  private SharedPreferences prefs() { return context.getSharedPreferences("engine", Context.MODE_PRIVATE); }
  /**
   * Lists the copies present, which proves a failed import left no folder behind.
   */
  private String[] roots() { return new File(context.getFilesDir(), "engine-runtime").list(); }

  /**
   * The content of the picked assets.pk4 ends up at base/fixtures/wolf-materials.bin. The import
   * also adds default.cfg from the app's assets and creates owner.ready and a save folder, all
   * inside a copy named source-….
   */
  @Test public void choosingAFolderImportsIt() throws Exception {
    EngineActivity activity = launch();
    File folder = temp.newFolder();
    pick(activity, game(new File(folder, "SP/base")));
    assertEquals("Оригинальные архивы скопированы. Можно запускать.", status(activity));
    assertTrue(find(activity, "Запустить empty").isEnabled());
    File root = EngineDataImport.last(activity);
    assertTrue(root.getName().startsWith("source-"));
    assertEquals("PK4 materials", new String(Files.readAllBytes(new File(root, "base/fixtures/wolf-materials.bin").toPath())));
    assertTrue(new File(root, "base/default.cfg").isFile());
    assertTrue(new File(root, "owner.ready").isFile());
    assertTrue(new File(root, "save").isDirectory());
  }

  @Test public void failedImportShowsWhy() throws Exception {
    EngineActivity activity = launch();
    pick(activity, temp.newFolder());
    assertEquals("Импорт: Нужны assets.pk4 и maps/game/empty/empty.mpk из оригинальной SP/base", status(activity));
    assertFalse(find(activity, "Запустить empty").isEnabled());
  }

  /**
   * A new launch finds the remembered copy without a second pick. Marking the copy as trainyard
   * then moves the status on and adds the trainyard start button.
   */
  @Test public void reopenAcceptsTheRememberedCopy() throws Exception {
    pick(launch(), game(temp.newFolder()));
    EngineActivity activity = launch();
    assertEquals("Своя копия импортирована. Можно запустить empty.", status(activity));
    assertTrue(find(activity, "Запустить empty").isEnabled());
    trainyard(EngineDataImport.last(activity));
    activity = launch();
    assertEquals("Trainyard подготовлена. Доступны поездка и тест MP40.", status(activity));
    assertNotNull(find(activity, "Запустить trainyard"));
  }

  /**
   * The source may be the picked folder itself, its base, or its SP/base. Having both base and
   * SP/base is refused, and so is a second spelling of assets.pk4 that differs only in case.
   */
  @Test public void candidateIsThePickedFolderItsBaseOrSpBase() throws Exception {
    File picked = game(temp.newFolder()), base = temp.newFolder(), sp = temp.newFolder();
    game(new File(base, "base")); game(new File(sp, "SP/base"));
    for (File folder : new File[]{picked, base, sp}) assertNotNull(copy(folder));
    File both = temp.newFolder();
    game(new File(both, "base")); game(new File(both, "SP/base"));
    assertEquals("Найдены две папки base; выберите нужную SP/base", refused(both));
    File cased = game(temp.newFolder());
    write(new File(cased, "ASSETS.pk4"), "PK4 other");
    assertEquals("Неоднозначное имя: assets.pk4", refused(cased));
    File missing = game(temp.newFolder());
    new File(missing, "maps/game/empty/empty.mpk").delete();
    assertEquals("Нужны assets.pk4 и maps/game/empty/empty.mpk из оригинальной SP/base", refused(missing));
  }

  @Test public void oversizedOrFailedImportLeavesThePreviousChoice() throws Exception {
    File first = copy(game(temp.newFolder()));
    File big = game(temp.newFolder());
    // 64 × 1024 × 1024 + 1 = 67,108,865 bytes, one byte past 64 MiB, which is refused as out of
    // limit.
    try (RandomAccessFile file = new RandomAccessFile(new File(big, "assets.pk4"), "rw")) { file.setLength(64 * 1024 * 1024 + 1); }
    assertEquals("Размер файла вне лимита: assets.pk4", refused(big));
    File small = game(temp.newFolder());
    write(new File(small, "assets.pk4"), "PK");
    assertEquals("Файл пуст или изменился: assets.pk4", refused(small));
    // Both refusals leave only the first copy on disk, and last() still returns it.
    assertArrayEquals(new String[]{first.getName()}, roots());
    assertEquals(first, EngineDataImport.last(context));
  }

  /**
   * last() returns the remembered path only for a complete copy of its own. It refuses a folder
   * outside engine-runtime that holds the same marker and files, a trainyard.ready without the
   * trainyard files, a truncated map, and a copy missing owner.ready. Restoring the map's content
   * brings acceptance back.
   */
  @Test public void lastRefusesIncompleteOrForeignCopies() throws Exception {
    File root = copy(game(temp.newFolder()));
    File outside = temp.newFolder();
    for (String name : new String[]{"owner.ready", "base/fixtures/wolf-materials.bin", "base/maps/game/empty/empty.mpk"})
      write(new File(outside, name), "data");
    // The remembered path lives in the "engine" preferences under sourceRoot; commit() stores it
    // before last() reads it.
    prefs().edit().putString("sourceRoot", outside.getPath()).commit();
    assertNull(EngineDataImport.last(context));
    prefs().edit().putString("sourceRoot", root.getPath()).commit();
    write(new File(root, "trainyard.ready"), "ready");
    assertNull(EngineDataImport.last(context));
    new File(root, "trainyard.ready").delete();
    File target = new File(root, "base/maps/game/empty/empty.mpk");
    // setWritable(true) comes first so the test can overwrite the imported map file.
    target.setWritable(true); write(target, "MP");
    assertNull(EngineDataImport.last(context));
    write(target, "MPK empty map");
    assertEquals(root, EngineDataImport.last(context));
    new File(root, "owner.ready").delete();
    assertNull(EngineDataImport.last(context));
  }
}
