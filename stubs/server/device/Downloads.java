// Stands in for Android's download service behind DownloadManager, which Robolectric's own shadow only records (its query answers the status alone).
package device;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * As the system does: each enqueued request is fetched over HTTP into its destination on a thread of its own,
 * query() answers the columns an app reads (status, reason, bytes so far, total size, URIs), remove() cancels,
 * and ACTION_DOWNLOAD_COMPLETE goes out at the end. Registered for every Robolectric run in
 * src/test/resources/robolectric.properties.
 */
@Implements(DownloadManager.class)
public class Downloads {
    static final Map<Long, Row> rows = new ConcurrentHashMap<>();
    static long next = 1;

    static class Row {
        long id;
        Uri uri, destination;
        String title = "", description = "";
        volatile int status = DownloadManager.STATUS_PENDING, reason;
        volatile long bytes, total = -1; // the size is -1 until the server tells it
    }

    @Resetter
    public static void reset() {
        rows.clear();
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        ShadowDownloadManager.ShadowRequest r = Shadow.extract(request);
        Row row = new Row();
        synchronized (Downloads.class) {
            row.id = next++;
        }
        row.uri = r.getUri();
        // Only the URI, destination, title and description are taken from the request. With no
        // destination set, the fetch below fails with ERROR_HTTP_DATA_ERROR, where the system
        // would download into its own cache.
        row.destination = r.getDestination();
        if (r.getTitle() != null) row.title = r.getTitle().toString();
        if (r.getDescription() != null) row.description = r.getDescription().toString();
        rows.put(row.id, row);
        Thread t = new Thread(() -> fetch(row), "system-download-" + row.id);
        t.setDaemon(true);
        t.start();
        return row.id;
    }

    static void fetch(Row row) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(row.uri.toString()).openConnection();
            row.status = DownloadManager.STATUS_RUNNING;
            if (c.getResponseCode() != 200) {
                row.reason = c.getResponseCode();
                row.status = DownloadManager.STATUS_FAILED;
            } else {
                row.total = c.getContentLengthLong();
                File to = new File(row.destination.getPath());
                to.getParentFile().mkdirs();
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                    byte[] b = new byte[8192];
                    for (int n; (n = in.read(b)) > 0 && rows.containsKey(row.id); ) {
                        out.write(b, 0, n);
                        row.bytes += n;
                    }
                }
                if (!rows.containsKey(row.id)) return; // removed meanwhile
                row.total = row.bytes;
                row.status = DownloadManager.STATUS_SUCCESSFUL;
            }
        } catch (Exception e) {
            row.reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
            row.status = DownloadManager.STATUS_FAILED;
        }
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, row.id)));
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        // Only the id filter is read. A status filter set on the query is ignored, and rows come
        // in no set order.
        long[] ids = ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds();
        MatrixCursor c = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_DESCRIPTION});
        for (Row r : rows.values()) {
            boolean asked = ids == null;
            for (int i = 0; ids != null && i < ids.length; i++) asked |= ids[i] == r.id;
            if (!asked) continue;
            c.addRow(new Object[]{r.id, r.status, r.reason, r.bytes, r.total, r.uri.toString(),
                    r.status == DownloadManager.STATUS_SUCCESSFUL ? r.destination.toString() : null, r.title, r.description});
        }
        return c;
    }

    @Implementation
    protected int remove(long... ids) {
        int n = 0;
        // Only the rows are dropped, and files already written stay on disk, while the system's
        // remove() also deletes them.
        for (long id : ids) if (rows.remove(id) != null) n++;
        return n;
    }
}
