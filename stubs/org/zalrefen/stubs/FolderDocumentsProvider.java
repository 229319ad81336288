/*
 * Queries ending in "children" list a folder's entries sorted by path; other queries return the
 * one document, with only id, name, MIME type and size filled.
 */
package org.zalrefen.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * Storage stand-in: takes the place of the system's document storage, serving document-tree URIs
 * over folders of this machine. Document ids are absolute paths; a run registers it under an
 * authority of its own and hands the app DocumentsContract.buildTreeDocumentUri(authority, path)
 * as the picker's result.
 */
public final class FolderDocumentsProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File document = new File(DocumentsContract.getDocumentId(uri));
        String[] columns = projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        File[] rows = {document};
        if ("children".equals(uri.getLastPathSegment())) {
            rows = document.listFiles();
            if (rows == null) return null;
            Arrays.sort(rows);
        }
        for (File file : rows) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case Document.COLUMN_DOCUMENT_ID: row[i] = file.getAbsolutePath(); break;
                    case Document.COLUMN_DISPLAY_NAME: row[i] = file.getName(); break;
                    case Document.COLUMN_MIME_TYPE: row[i] = type(file); break;
                    case Document.COLUMN_SIZE: row[i] = file.isDirectory() ? null : file.length(); break;
                    default: break;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static String type(File file) {
        return file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
    }

    @Override public String getType(Uri uri) { return type(new File(DocumentsContract.getDocumentId(uri))); }

    /**
     * The mode is ignored and every file opens read-only, whereas the system's document storage
     * honours a write mode.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
