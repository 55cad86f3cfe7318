// Stand-in for the Android TV notifications provider (authority
// com.android.tv.notifications.NotificationContentProvider): keeps the rows inserted into
// /notifications, answers the asked columns and /notifications/count, and notifies observers on change.
package com.android.tv.notifications;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps inserted rows in memory, numbering each insert with a rising _id, answers queries with the
 * asked columns or, for a path ending in /count, the row count, and deletes by the id in the
 * second path segment.
 */
public class NotificationContentProvider extends ContentProvider {
  public static final String AUTHORITY = "com.android.tv.notifications.NotificationContentProvider";

  private final List<ContentValues> rows = new ArrayList<>();
  private long lastId;

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    if (uri.getPath().endsWith("/count")) {
      MatrixCursor cursor = new MatrixCursor(new String[] {"count"});
      cursor.addRow(new Object[] {rows.size()});
      return cursor;
    }
    MatrixCursor cursor = new MatrixCursor(projection);
    for (ContentValues row : rows) {
      Object[] values = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) {
        values[i] = row.get(projection[i]);
      }
      cursor.addRow(values);
    }
    return cursor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    ContentValues row = new ContentValues(values);
    synchronized (this) {
      row.put("_id", ++lastId);
      rows.add(row);
    }
    getContext().getContentResolver().notifyChange(uri, null);
    return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
  }

  /** /notifications/<id> removes that row. */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    long id = Long.parseLong(uri.getPathSegments().get(1));
    int removed;
    synchronized (this) {
      int before = rows.size();
      rows.removeIf(row -> row.getAsLong("_id") == id);
      removed = before - rows.size();
    }
    if (removed > 0) {
      getContext().getContentResolver().notifyChange(uri, null);
    }
    return removed;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("notifications are read-only here");
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
