// Stand-in for the media store's content provider (authority "media"): answers the DATA column for the gallery's one picture.
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class FakeMediaStore extends ContentProvider {

    private final File picture;

    public FakeMediaStore(File picture) {
        this.picture = picture;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (projection == null) {
            projection = new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA };
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        if (uri.equals(Device.PICKED_IMAGE)) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (MediaStore.MediaColumns.DATA.equals(projection[i])) row[i] = picture.getAbsolutePath();
                else if (MediaStore.MediaColumns._ID.equals(projection[i])) row[i] = uri.getLastPathSegment();
                else if (MediaStore.MediaColumns.MIME_TYPE.equals(projection[i])) row[i] = "image/jpeg";
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return uri.equals(Device.PICKED_IMAGE) ? "image/jpeg" : null;
    }

    /**
     * Unlike the real media store, this stub stores nothing: insert always gives null, and delete
     * and update change no rows and give 0.
     */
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
