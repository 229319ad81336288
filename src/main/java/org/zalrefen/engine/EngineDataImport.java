/*
 * Imports two game data files from a folder tree picked through the Storage Access Framework into
 * a fresh private directory, then records that directory as the active source root in shared
 * preferences. copy drives the flow. select walks the tree through children, find and resolve,
 * using cached listings and counters that bound the whole walk, to locate exactly one base folder
 * holding both sources. support then extracts the bundled asset files, the two sources are
 * streamed in with size checks, and owner.ready plus a preference commit finish the import. Any
 * failure after the new directory exists runs cleanupNewRoot. last and trainyard validate a
 * recorded root before it is reused.
 */
package org.zalrefen.engine;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class EngineDataImport {
    private static final long MIB = 1024 * 1024;
    /**
     * LIMITS, SOURCES and TARGETS are parallel arrays sharing one index: the source at index 0 is
     * stored under the differently named target at index 0, while index 1 keeps the same relative
     * path on both sides.
     */
    private static final long[] LIMITS = {64 * MIB, 64 * MIB};
    private static final String[] SOURCES = {"assets.pk4", "maps/game/empty/empty.mpk"};
    private static final String[] TARGETS = {"fixtures/wolf-materials.bin", "maps/game/empty/empty.mpk"};

    interface Notice {
        void update(String text);
    }

    /**
     * A size of -1 means the provider returned no size column value.
     */
    private static final class Entry {
        final Uri uri;
        final String name;
        final boolean directory;
        final long size;
        Entry(Uri uri, String name, boolean directory, long size) {
            this.uri = uri; this.name = name; this.directory = directory; this.size = size;
        }
    }

    private final ContentResolver resolver;
    private final Uri tree;
    /**
     * Keyed by document id, so a folder that select and resolve visit more than once is queried
     * only once. entries and metadata are cumulative over every listing of one importer, not per
     * folder.
     */
    private final Map<String, List<Entry>> cache = new HashMap<>();
    private int entries;
    private long metadata;
    /**
     * Running totals across all recursive support calls, checked against the support limits.
     */
    private long supportBytes;
    private int supportFiles;

    private EngineDataImport(Context context, Uri tree) {
        resolver = context.getContentResolver();
        this.tree = tree;
    }

    /**
     * Reads the interrupt flag without clearing it and is checked per listing, per row and per
     * copy chunk, so an interrupt stops the import at the next check.
     */
    private static void cancelled() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Импорт остановлен");
    }


    /**
     * Returns true only when the trainyard.ready marker exists and each of the seven listed files
     * under base/ is a regular file of at least 4 bytes; a null root gives false.
     */
    static boolean trainyard(File root) {
        if (root == null || !new File(root, "trainyard.ready").isFile()) return false;
        for (String name : new String[]{
                "wolf2009-session.cfg",
                "maps/game/trainyard/trainyard.mpk",
                "maps/game/global/global.spk",
                "maps/game/trainyard/trainyard_vo_english.spk",
                "streampacks/mp40.spk",
                "fixtures/source-session-global.decls",
                "fixtures/source-session-global-locale.decls"}) {
            File file = new File(root, "base/" + name);
            if (!file.isFile() || file.length() < 4) return false;
        }
        return true;
    }

    /**
     * Returns the recorded root only if it is still complete: it must sit inside engine-runtime,
     * carry owner.ready and hold both TARGETS files of at least 4 bytes. Any IOException from
     * canonicalization yields null.
     */
    static File last(Context context) {
        String value = context.getSharedPreferences("engine", Context.MODE_PRIVATE)
                .getString("sourceRoot", null);
        if (value == null) return null;
        try {
            File root = new File(value).getCanonicalFile();
            File base = new File(context.getFilesDir(), "engine-runtime").getCanonicalFile();
            // Only accept a completed import that lives inside the private runtime directory.
            if (!root.getPath().startsWith(base.getPath() + File.separator)
                || !new File(root, "owner.ready").isFile()) return null;
            for (String target : TARGETS) {
                File file = new File(root, "base/" + target);
                if (!file.isFile() || file.length() < 4) return null;
            }
            // A trainyard.ready marker makes the full trainyard file set mandatory; without the
            // marker that set is not checked.
            if (new File(root, "trainyard.ready").exists() && !trainyard(root)) return null;
            return root;
        } catch (IOException error) {
            return null;
        }
    }

    /**
     * Canonicalizes root/name and requires it to lie strictly below root, so names with ".." that
     * escape root throw. Parent directories are created as needed, e.g.
     * "base/fixtures/wolf-materials.bin" creates root/base/fixtures.
     */
    private static File child(File root, String name) throws IOException {
        File target = new File(root, name).getCanonicalFile();
        if (!target.getPath().startsWith(root.getCanonicalPath() + File.separator))
            throw new IOException("Некорректный приватный путь");
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Не удалось создать приватный каталог");
        return target;
    }

    // Collects files depth-first (children before their directory) so they can be deleted in order.
    private static void collectCleanup(File root, File item, int depth, List<File> out)
        throws IOException {
        // These limits apply during collection, before anything is deleted, so a symlink, more
        // than 16 levels or over 768 items aborts the whole cleanup instead of deleting part of
        // the tree.
        if (depth > 16 || out.size() > 768 || Files.isSymbolicLink(item.toPath()))
            throw new IOException("Cleanup boundary");
        String rootPath = root.getCanonicalPath();
        String itemPath = item.getCanonicalPath();
        // Equality is allowed because the first call passes the root itself as item.
        if (!itemPath.equals(rootPath) && !itemPath.startsWith(rootPath + File.separator))
            throw new IOException("Cleanup containment");
        if (item.isDirectory()) {
            File[] children = item.listFiles();
            if (children == null || children.length > 768)
                throw new IOException("Cleanup listing");
            for (File child : children) collectCleanup(root, child, depth + 1, out);
        }
        // Adding the item after its children gives post-order, so each directory is already empty
        // when its turn to be deleted comes.
        out.add(item);
    }

    /**
     * Deletes only a direct child of engine-runtime whose name is "source-" followed by 36 hex
     * digits or hyphens, matching the UUID string copy uses. Errors are logged and never thrown,
     * so the caller's original exception is what propagates.
     */
    private static void cleanupNewRoot(Context context, File root) {
        try {
            File base = new File(context.getFilesDir(), "engine-runtime").getCanonicalFile();
            File canonical = root.getCanonicalFile();
            if (!canonical.getParentFile().equals(base)
                || !canonical.getName().matches("source-[0-9a-f-]{36}")
                || Files.isSymbolicLink(root.toPath()))
                throw new IOException("Cleanup root boundary");
            List<File> items = new ArrayList<>();
            collectCleanup(canonical, canonical, 0, items);
            // A child that cannot be deleted leaves its parent non-empty, so the parent's delete
            // fails and is logged too; items already gone are not reported.
            for (File item : items)
                if (!item.delete() && item.exists())
                    Log.w("Wolf2009Engine", "Unable to clean failed import child");
        } catch (IOException error) {
            Log.w("Wolf2009Engine", "Failed import cleanup refused: " + error.getMessage());
        }
    }

    /**
     * Lists a folder's children through a child-documents query with four columns and caches the
     * result by document id. It throws on a null cursor, more than 8192 rows in one folder, or
     * more than 20,000 entries or 8 MiB of estimated metadata across the import.
     */
    private List<Entry> children(Uri parent) throws Exception {
        cancelled();
        String id = DocumentsContract.getDocumentId(parent);
        if (cache.containsKey(id)) return cache.get(id);
        List<Entry> out = new ArrayList<>();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, id);
        String[] projection = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE};
        try (Cursor cursor = resolver.query(
            childrenUri, projection, null, null, null)) {
            if (cursor == null) throw new IOException("Провайдер не прочитал папку");
            while (cursor.moveToNext()) {
                cancelled();
                if (out.size() >= 8192) throw new IOException("В папке больше 8192 записей");
                String documentId = cursor.getString(0);
                String childName = cursor.getString(1);
                String mime = cursor.getString(2);
                // Null or overlong ids and names throw rather than being skipped, so a bad row
                // fails the import.
                if (documentId == null || documentId.length() > 8192
                    || childName == null || childName.length() > 4096)
                    throw new IOException("Некорректная запись провайдера");
                Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, documentId);
                // Rough memory estimate of the listing, bounded across the whole import.
                metadata += (documentId.length() + childName.length()
                    + uri.toString().length()) * 2L;
                entries++;
                if (entries > 20_000 || metadata > 8 * MIB)
                    throw new IOException("Превышен лимит списка документов");
                out.add(new Entry(uri, childName,
                    DocumentsContract.Document.MIME_TYPE_DIR.equals(mime),
                    cursor.isNull(3) ? -1 : cursor.getLong(3)));
            }
        }
        cache.put(id, out);
        return out;
    }

    /**
     * Matches names case-insensitively. If two children differ only in case, it throws rather than
     * picking one; if none match, it returns null.
     */
    private Entry find(Uri parent, String name) throws Exception {
        Entry found = null;
        for (Entry entry : children(parent)) if (name.equalsIgnoreCase(entry.name)) {
            if (found != null) throw new IOException("Неоднозначное имя: " + name);
            found = entry;
        }
        return found;
    }

    private Uri directory(Uri parent, String name) throws Exception {
        Entry entry = find(parent, name); return entry != null && entry.directory ? entry.uri : null;
    }

    /**
     * Splits path on '/' and walks it: every part before the last must be a directory and the last
     * must not be. For "maps/game/empty/empty.mpk", maps, game and empty must be folders and
     * empty.mpk a file; any missing part or kind mismatch gives null.
     */
    private Entry resolve(Uri root, String path) throws Exception {
        Uri current = root;
        String[] parts = path.split("/");
        for (int index = 0; index < parts.length; index++) {
            Entry entry = find(current, parts[index]);
            // "index < parts.length - 1" is true exactly for intermediate parts, so "!=" against
            // directory flags a file where a folder is needed, or the reverse.
            if (entry == null || index < parts.length - 1 != entry.directory) return null;
            if (index == parts.length - 1) return entry;
            current = entry.uri;
        }
        return null;
    }

    // Accepts the picked folder itself, its "base" child or "SP/base", but only one of them.
    private Entry[] select() throws Exception {
        // Rejects a null, overlong or non-tree URI before any provider query is made.
        if (tree == null || tree.toString().length() > 16_384 || !DocumentsContract.isTreeUri(tree))
            throw new IOException("Выберите папку SP/base своей игры");
        Uri root = DocumentsContract.buildDocumentUriUsingTree(
            tree, DocumentsContract.getTreeDocumentId(tree));
        List<Uri> candidates = new ArrayList<>();
        candidates.add(root);
        Uri base = directory(root, "base");
        if (base != null) candidates.add(base);
        Uri sp = directory(root, "SP");
        if (sp != null) {
            Uri spBase = directory(sp, "base");
            if (spBase != null) candidates.add(spBase);
        }
        Entry[] selected = null;
        for (Uri candidate : candidates) {
            // A candidate counts only if both sources resolve. A second complete candidate throws,
            // e.g. a picked folder whose base and SP/base both hold the full set.
            Entry[] current = {resolve(candidate, SOURCES[0]), resolve(candidate, SOURCES[1])};
            if (current[0] == null || current[1] == null) continue;
            if (selected != null) throw new IOException("Найдены две папки base; выберите нужную SP/base");
            selected = current;
        }
        if (selected == null) throw new IOException("Нужны assets.pk4 и maps/game/empty/empty.mpk из оригинальной SP/base");
        return selected;
    }

    /**
     * Mirrors the asset directory engine-support/base into root/base recursively. An empty listing
     * is treated as a file and copied; names are limited to a safe character set, depth to 12,
     * files to 256 and total bytes to 16 MiB.
     */
    private void support(Context context, File root, String path, int depth) throws Exception {
        if (depth > 12) throw new IOException("Слишком глубокий каталог engine support");
        String assetPath = "engine-support/base" + (path.isEmpty() ? "" : "/" + path);
        String[] names = context.getAssets().list(assetPath);
        if (names == null) throw new IOException("Не найдены служебные ресурсы движка");
        if (names.length > 0) {
            for (String name : names) {
                cancelled();
                if (!name.matches("[A-Za-z0-9_.-]+") || name.equals(".") || name.equals(".."))
                    throw new IOException("Некорректное имя engine support");
                support(context, root, path.isEmpty() ? name : path + "/" + name, depth + 1);
            }
            return;
        }
        // An empty path means engine-support/base itself listed nothing. Anything under maps is
        // refused, so maps come only from the user's folder.
        if (path.isEmpty() || path.startsWith("maps/") || path.equals("maps"))
            throw new IOException("Карты не должны входить в APK support");
        supportFiles++;
        if (supportFiles > 256) throw new IOException("Превышен лимит engine support");
        File target = child(root, "base/" + path);
        try (InputStream input = context.getAssets().open(assetPath);
            FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[32 * 1024]; int read;
            while ((read = input.read(buffer)) != -1) {
                supportBytes += read;
                if (supportBytes > 16 * MIB) throw new IOException("Слишком большой engine support");
                output.write(buffer, 0, read);
            }
        }
    }

    /**
     * Returns the new root. Reported sizes are checked before copying; a size of -1 is accepted
     * but adds nothing to required. For example, 50 MiB plus 1 MiB needs 71 MiB usable space.
     */
    static File copy(Context context, Uri uri, Notice notice) throws Exception {
        EngineDataImport importer = new EngineDataImport(context, uri);
        notice.update("Проверка оригинальной SP/base…");
        Entry[] entries = importer.select();
        long required = 0;
        for (int index = 0; index < entries.length; index++) {
            if (entries[index].size < -1 || entries[index].size > LIMITS[index])
                throw new IOException("Размер файла вне лимита: " + SOURCES[index]);
            if (entries[index].size > 0) required += entries[index].size;
        }
        File runtime = new File(context.getFilesDir(), "engine-runtime");
        if (!runtime.isDirectory() && !runtime.mkdirs())
            throw new IOException("Не удалось создать runtime каталог");
        if (runtime.getUsableSpace() < required + 20 * MIB)
            throw new IOException("Недостаточно места для приватной копии");
        // A fresh random directory with mkdir leaves any earlier import untouched, so the
        // previously recorded root stays valid until the preference is replaced.
        File root = new File(runtime, "source-" + UUID.randomUUID());
        if (!root.mkdir()) throw new IOException("Не удалось создать новый каталог импорта");
        try {
            importer.support(context, root, "", 0);
            byte[] buffer = new byte[256 * 1024];
            long copied = 0, lastNoticeAt = 0;
            for (int index = 0; index < entries.length; index++) {
                cancelled();
                File target = child(root, "base/" + TARGETS[index]);
                long fileCopied = 0;
                try (InputStream input = context.getContentResolver()
                    .openInputStream(entries[index].uri);
                    FileOutputStream output = new FileOutputStream(target)) {
                    if (input == null) throw new IOException("Провайдер не открыл " + SOURCES[index]);
                    int read;
                    int emptyReads = 0;
                    while ((read = input.read(buffer)) != -1) {
                        cancelled();
                        // Give up on providers that keep returning empty reads.
                        if (read == 0) {
                            if (++emptyReads > 16)
                                throw new IOException("Провайдер не передаёт данные");
                            continue;
                        }
                        emptyReads = 0;
                        fileCopied += read; copied += read;
                        // The cap is enforced on bytes actually received, since the reported size
                        // may be absent or wrong.
                        if (fileCopied > LIMITS[index])
                            throw new IOException("Файл больше лимита: " + SOURCES[index]);
                        output.write(buffer, 0, read);
                        long now = SystemClock.uptimeMillis();
                        // Progress is throttled to one update per 400 ms of uptime. It shows whole
                        // MiB copied so far across both files, and lastNoticeAt starting at 0 lets
                        // an early chunk report.
                        if (now - lastNoticeAt >= 400) {
                            notice.update("Копирование " + (index + 1) + "/2 · "
                                + (copied / MIB) + " МиБ");
                            lastNoticeAt = now;
                        }
                    }
                    // Syncing before close puts the data on disk before owner.ready is written
                    // later.
                    output.getFD().sync();
                }
                // Requires at least 4 bytes and, when the provider gave a size, an exact match, so
                // a file that changed during the copy fails.
                if (fileCopied < 4 || (entries[index].size >= 0 && fileCopied != entries[index].size))
                    throw new IOException("Файл пуст или изменился: " + SOURCES[index]);
                target.setReadOnly();
            }
            cancelled();
            File save = new File(root, "save");
            if (!save.mkdir()) throw new IOException("Не удалось создать каталог сохранений");
            // owner.ready is written after all data, and last() requires it, so an interrupted
            // import is never accepted as a root.
            try (FileOutputStream output = new FileOutputStream(new File(root, "owner.ready"))) {
                output.write("original-assets-and-empty\n".getBytes("UTF-8"));
                output.getFD().sync();
            }
            SharedPreferences prefs = context.getSharedPreferences("engine", Context.MODE_PRIVATE);
            String previous = prefs.getString("sourceRoot", null);
            // Restore the previous selection if the new one could not be committed.
            if (!prefs.edit().putString("sourceRoot", root.getCanonicalPath()).commit()) {
                SharedPreferences.Editor editor = prefs.edit();
                if (previous == null) editor.remove("sourceRoot");
                else editor.putString("sourceRoot", previous);
                editor.commit();
                throw new IOException("Не удалось сохранить выбранную копию");
            }
            return root;
        } catch (Throwable error) {
            cleanupNewRoot(context, root);
            throw error;
        }
    }
}
