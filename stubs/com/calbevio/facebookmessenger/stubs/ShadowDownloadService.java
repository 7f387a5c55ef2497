/*
 * Stand-in for the device's download service, for the tests under Robolectric: a shadow of
 * android.app.DownloadManager, registered in robolectric.properties. Robolectric's own shadow can't
 * run the plug-in (its cursor throws on isAfterLast, leaves local_uri and the sizes empty,
 * ignores the status filter and numbers the first download 0). A download's status and sizes are
 * those of Robolectric's request shadow, which a test sets as the device would.
 */
package com.calbevio.facebookmessenger.stubs;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.LongStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager.ShadowQuery;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.util.ReflectionHelpers;

@Implements(DownloadManager.class)
public class ShadowDownloadService {

    private final Map<Long, DownloadManager.Request> requests = new TreeMap<>();

    /** The download that enqueue numbered id. */
    public DownloadManager.Request getRequest(long id) {
        synchronized (requests) {
            return requests.get(id);
        }
    }

    /** Keeps the request as a new download, pending and of unknown size; numbers them from 1. */
    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        synchronized (requests) {
            long id = requests.size() + 1;
            ShadowRequest download = Shadow.extract(request);
            download.setId(id);
            download.setStatus(DownloadManager.STATUS_PENDING);
            download.setTotalSize(-1);
            requests.put(id, request);
            return id;
        }
    }

    /** The downloads that the query's id and status filters select. */
    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_LOCAL_URI,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
        synchronized (requests) {
            for (Map.Entry<Long, DownloadManager.Request> entry : requests.entrySet()) {
                long id = entry.getKey();
                ShadowRequest download = Shadow.extract(entry.getValue());
                if ((ids == null || LongStream.of(ids).anyMatch(wanted -> wanted == id))
                        && (statusFlags == null || (statusFlags & download.getStatus()) != 0)) {
                    cursor.addRow(new Object[] {download.getStatus(), download.getDestination().toString(),
                            download.getTotalSize(), download.getBytesSoFar()});
                }
            }
        }
        return cursor;
    }
}
