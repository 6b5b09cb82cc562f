package com.brilatra;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Stands in for the phone's media store (MediaStore.Images, authority "media"): the pictures of its gallery are the
 * image files of one folder (-Dgallery, default src/test/resources/gallery), as one album named after it.
 * RunApp registers it at the start.
 */
public class Gallery extends ContentProvider {
    static File folder() {
        return new File(System.getProperty("gallery", "src/test/resources/gallery")).getAbsoluteFile();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Every picture, newest first, in the columns asked for. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (projection == null) {
            projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
        }
        MatrixCursor c = new MatrixCursor(projection);
        File dir = folder();
        File[] files = dir.listFiles((d, name) -> name.matches("(?i).*\\.(jpe?g|png)"));
        if (files == null) return c;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed().thenComparing(File::getName));
        for (int i = 0; i < files.length; i++) {
            Object[] row = new Object[projection.length];
            for (int k = 0; k < projection.length; k++) {
                switch (projection[k]) {
                    case MediaStore.Images.Media._ID: row[k] = i + 1; break;
                    case MediaStore.Images.Media.DATA: row[k] = files[i].getPath(); break;
                    case MediaStore.Images.Media.DISPLAY_NAME: row[k] = files[i].getName(); break;
                    case MediaStore.Images.Media.BUCKET_ID: row[k] = String.valueOf(dir.getPath().hashCode()); break;
                    case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: row[k] = dir.getName(); break;
                    case MediaStore.Images.Media.DATE_MODIFIED: row[k] = String.valueOf(files[i].lastModified() / 1000); break;
                    default: row[k] = null;
                }
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
