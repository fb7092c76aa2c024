/*
 * Serves cached evidence files to other apps through read-only content URIs. file() is the shared
 * gate for openFile() and query(). It accepts only a last path segment of 32 lowercase hex
 * characters with a pdf, png, jpg or csv extension that names an existing regular file under the
 * cache's evidence folder. query() reports name and size, and every write operation throws.
 */
package net.telreza.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Read-only access to evidence files cached in application-private storage. */
public final class EvidenceProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // The pattern admits no slash or extra dot. So 32 hex digits plus ".png" passes, while
        // "../x.png" fails and cannot leave the evidence folder.
        if (name == null || !name.matches("[a-f0-9]{32}\\.(pdf|png|jpg|csv)")) {
            throw new FileNotFoundException();
        }
        File file = new File(getContext().getCacheDir(), "evidence/" + name);
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", is refused.
        if (!mode.equals("r")) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Chooses by suffix alone without the name check; jpg and any unmatched or null name map to
     * image/jpeg.
     */
    @Override public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        return name != null && name.endsWith(".csv") ? "text/csv"
                : name != null && name.endsWith(".pdf") ? "application/pdf"
                : name != null && name.endsWith(".png") ? "image/png"
                : "image/jpeg";
    }

    /**
     * Projection, selection and sort are ignored. The result is one row of name and byte length,
     * or null for a rejected or missing file.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] args, String sort) {
        try {
            File file = file(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
            });
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (Exception e) { return null; }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
