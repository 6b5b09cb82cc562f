// Stands in for the device's picture library (MediaStore's "media" provider), which Robolectric lacks: a few pictures in the camera folder.
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Answers MediaStore.Images queries with three plain 400x300 pictures (one solid colour each) kept as files in DCIM/Camera. */
public class Gallery extends ContentProvider {
    static final int[] COLORS = {Color.rgb(200, 80, 80), Color.rgb(80, 160, 90), Color.rgb(70, 110, 200)};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The uri, selection, its args and the sort order are all ignored, so every query gets the
        // same three pictures in index order, unlike MediaStore, which filters and sorts by them.
        String[] columns = projection != null ? projection : new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        MatrixCursor c = new MatrixCursor(columns);
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < COLORS.length; i++) {
            File f = picture(i);
            Object[] row = new Object[columns.length];
            for (int k = 0; k < columns.length; k++) {
                String col = columns[k];
                row[k] = col.equals(MediaStore.Images.Media._ID) ? String.valueOf(i + 1)
                        : col.equals(MediaStore.Images.Media.DATA) ? f.getAbsolutePath()
                        : col.equals(MediaStore.Images.Media.DISPLAY_NAME) ? f.getName()
                        : col.equals(MediaStore.Images.Media.WIDTH) ? "400" : col.equals(MediaStore.Images.Media.HEIGHT) ? "300"
                        : col.equals(MediaStore.Images.Media.BUCKET_ID) ? "1"
                        : col.equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) ? "Camera"
                        : col.equals(MediaStore.Images.Media.DATE_MODIFIED) ? String.valueOf(now - i) : null;
            }
            c.addRow(row);
        }
        return c;
    }

    /** The i-th picture's file (from 0), written when first asked for. */
    public static File picture(int i) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        File f = new File(dir, "IMG_" + (i + 1) + ".jpg");
        if (!f.exists()) write(f, COLORS[i]);
        return f;
    }

    static void write(File f, int color) {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored: insert gives null, where MediaStore adds a row and returns its uri.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
