// Stand-in for the Android TV notifications provider (authority
// com.android.tv.notifications.NotificationContentProvider): keeps the rows inserted into
// /notifications, answers their columns and /notifications/count, and notifies observers on change.
package com.android.tv.notifications;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NotificationContentProvider extends ContentProvider {
  public static final String AUTHORITY = "com.android.tv.notifications.NotificationContentProvider";

  private final List<ContentValues> rows = new ArrayList<>();
  private final Set<String> columns = new LinkedHashSet<>(List.of("_id"));
  private long lastId;

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    List<String> path = uri.getPathSegments();
    if (path.isEmpty() || !"notifications".equals(path.get(0))) {
      return null;
    }
    if (path.size() > 1 && "count".equals(path.get(1))) {
      MatrixCursor cursor = new MatrixCursor(new String[] {"count"});
      cursor.addRow(new Object[] {rows.size()});
      return cursor;
    }
    String[] names = projection != null ? projection : columns.toArray(new String[0]);
    MatrixCursor cursor = new MatrixCursor(names);
    for (ContentValues row : rows) {
      Object[] values = new Object[names.length];
      for (int i = 0; i < names.length; i++) {
        values[i] = row.get(names[i]);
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
      columns.addAll(row.keySet());
      rows.add(row);
    }
    getContext().getContentResolver().notifyChange(uri, null);
    return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
  }

  /** /notifications/<id> removes that row, /notifications removes all of them. */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    List<String> path = uri.getPathSegments();
    int removed;
    synchronized (this) {
      int before = rows.size();
      if (path.size() > 1) {
        long id = Long.parseLong(path.get(1));
        rows.removeIf(row -> row.getAsLong("_id") == id);
      } else {
        rows.clear();
      }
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
