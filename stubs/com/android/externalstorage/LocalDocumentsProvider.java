/*
 * Stand-in for the phone's external-storage document provider (stubs/): serves the folder device/
 * under the stand-ins' root (standin.StandInFolder) as the "primary" volume, with the phone's
 * document ids ("primary:" plus the path under the volume, e.g. "primary:Documents/a.fadein"),
 * answering the document and tree URIs that DocumentsContract builds and DocumentFile queries.
 * The launcher and the tests register it under the phone's authority,
 * "com.android.externalstorage.documents". It is a plain ContentProvider because Robolectric's
 * content resolver queries providers in the form that DocumentsProvider refuses.
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import standin.StandInFolder;

public class LocalDocumentsProvider extends ContentProvider {
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS};

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File toFile(String documentId) {
        return new File(StandInFolder.get("device"), documentId.substring(documentId.indexOf(':') + 1));
    }

    private static String childId(String parentId, String name) {
        return parentId + (parentId.endsWith(":") ? "" : "/") + name;
    }

    private static void addRow(MatrixCursor cursor, String documentId) {
        File file = toFile(documentId);
        boolean dir = file.isDirectory();
        // Every file is reported as "application/octet-stream", unlike the phone's provider, which
        // derives the MIME type from the file's extension.
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE
                        | (dir ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE));
    }

    /** A document (".../document/ID"), or a folder's children (".../document/ID/children"); none when missing. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = DocumentsContract.getDocumentId(uri);
        if (!toFile(id).exists()) return null;
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        if (!"children".equals(uri.getLastPathSegment())) {
            addRow(cursor, id);
        } else {
            for (String name : toFile(id).list()) addRow(cursor, childId(id, name));
        }
        return cursor;
    }

    /** "w" truncates like "wt". */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = toFile(DocumentsContract.getDocumentId(uri));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode.equals("w") ? "wt" : mode));
    }

    /** What DocumentsContract.createDocument and deleteDocument send: the method and the document's URI under "uri". */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri", Uri.class);
        String id = DocumentsContract.getDocumentId(uri);
        Bundle out = new Bundle();
        if (method.equals("android:createDocument")) {
            // Like the phone, a taken name gets " (1)", " (2)", ... before its extension.
            String displayName = extras.getString(Document.COLUMN_DISPLAY_NAME), name = displayName;
            int dot = displayName.lastIndexOf('.');
            for (int n = 1; new File(toFile(id), name).exists(); n++)
                name = dot > 0 ? displayName.substring(0, dot) + " (" + n + ")" + displayName.substring(dot) : displayName + " (" + n + ")";
            try {
                // Always makes an empty file, even when the requested MIME type is a folder's,
                // which the phone's provider creates as a directory; the MIME type in the extras
                // is never read.
                if (!new File(toFile(id), name).createNewFile()) throw new IOException(name);
            } catch (IOException e) {
                throw new IllegalStateException("Failed to create " + name, e);
            }
            String child = childId(id, name);
            out.putParcelable("uri", DocumentsContract.isTreeUri(uri) ? DocumentsContract.buildDocumentUriUsingTree(uri, child)
                    : DocumentsContract.buildDocumentUri(uri.getAuthority(), child));
        } else if (method.equals("android:deleteDocument")) {
            // A folder with anything in it fails to delete here, while the phone's provider
            // removes its contents too.
            if (!toFile(id).delete()) throw new IllegalStateException("Failed to delete " + id);
        }
        return out;
    }

    /** Required by the base; nothing here uses it. */
    @Override
    public String getType(Uri uri) {
        // Returns null, where the phone's provider answers with the document's MIME type.
        return null;
    }

    /** Required by the base; nothing here uses it. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /** Required by the base; nothing here uses it. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /** Required by the base; nothing here uses it. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
