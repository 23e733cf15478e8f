/*
 * Stand-in for the device's document storage, compiled with the tests only: answers the
 * child-documents query of a tree URI by listing a real folder on disk. A document id is the
 * entry's path; a folder that can no longer be read throws SecurityException, as storage does
 * when access is lost. Tests and the start register it with Robolectric.setupContentProvider.
 */
package storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract.Document;

import java.io.File;

import static android.provider.DocumentsContract.getDocumentId;

public final class FolderDocumentsProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File[] entries = new File(getDocumentId(uri)).listFiles();
        if (entries == null) throw new SecurityException("no access to " + uri);
        MatrixCursor rows = new MatrixCursor(projection);
        for (File entry : entries) {
            String type = entry.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
            MatrixCursor.RowBuilder row = rows.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, entry.getPath());
            row.add(Document.COLUMN_DISPLAY_NAME, entry.getName());
            row.add(Document.COLUMN_MIME_TYPE, type);
        }
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
