/*
 * Bridges native code to Android's TV input framework and to content providers. Input listing, the
 * hidden check and setup launch answer synchronously, returning empty or false when the device
 * lacks live TV, the input is unknown or the API level is too old. query posts a content-provider
 * query to its own HandlerThread. The result later reaches native as a table through
 * nativeOnQueryComplete, tagged with the caller's queryId and the value stored by
 * setNativeContext.
 */
package tv.caldalin.framework;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import dev.cobalt.util.UsedByNative;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

class TvManager {

    private final Context context;
    private final TvInputManager tvInputManager;
    private final ContentResolver contentResolver;
    private final HandlerThread queryThread;
    private final Handler queryHandler;
    /**
     * Opaque value from native, passed back unchanged with each query result as it stands when
     * that query finishes.
     */
    private long nativeContext;

    public TvManager(Context context) {
        this.context = context;
        contentResolver = context.getContentResolver();

        // TvInputManager is looked up only on devices with FEATURE_LIVE_TV. Elsewhere it stays
        // null, and each input method returns its empty answer.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LIVE_TV)) {
            tvInputManager = (TvInputManager) context.getSystemService(Context.TV_INPUT_SERVICE);
        } else {
            tvInputManager = null;
        }

        queryThread = new HandlerThread("TvManagerQuery");
        queryThread.start();
        queryHandler = new Handler(queryThread.getLooper());
    }

    private native void nativeOnQueryComplete(long nativeContext,
                                              long queryId, Object[][] result);

    @UsedByNative
    private void setNativeContext(long nativeContext) {
        this.nativeContext = nativeContext;
    }

    @UsedByNative
    public final List<TvInputInfo> getInputList() {
        if (tvInputManager == null) {
            return Collections.emptyList();
        }
        return tvInputManager.getTvInputList();
    }

    @UsedByNative
    public final boolean isInputHidden(String inputId) {
        // TvInputInfo.isHidden was added in API 24, so older releases report every input as
        // visible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        if (tvInputManager == null) {
            return false;
        }
        TvInputInfo input = tvInputManager.getTvInputInfo(inputId);
        if (input == null) {
            return false;
        }
        return input.isHidden(context);
    }

    @UsedByNative
    public final boolean launchSetup(String inputId, String preferredLocale) {
        if (tvInputManager == null) {
            return false;
        }
        TvInputInfo input = tvInputManager.getTvInputInfo(inputId);
        if (input == null) {
            return false;
        }
        Intent intent = input.createSetupIntent();
        if (intent == null) {
            return false;
        }
        // Native may pass the text "null" for a missing locale. Both that and an empty value fall
        // back to the device default as a BCP 47 tag such as "en-US".
        intent.putExtra("preferred_locale",
                TextUtils.isEmpty(preferredLocale) || "null".equals(preferredLocale)
                        ? Locale.getDefault().toLanguageTag()
                        : preferredLocale);
        context.startActivity(intent);
        return true;
    }

    @UsedByNative
    public boolean query(final long queryId,
                         String uriStr,
                         String[] projection,
                         String selection,
                         String[] selectionArgs,
                         String sortOrder) {
        // Returns only whether the job was queued; rows arrive later. Queries run one at a time,
        // in posting order, on queryThread.
        return queryHandler.post(() -> runQuery(
                queryId, uriStr, projection, selection, selectionArgs, sortOrder));
    }

    private void runQuery(final long queryId,
                          final String uriStr,
                          final String[] projection,
                          final String selection,
                          final String[] selectionArgs,
                          final String sortOrder) {
        Cursor cursor;

        try {
            Uri uri = Uri.parse(uriStr);
            cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            cursor = null;
        }

        if (cursor == null) {
            // An empty 0x0 table signals failure, whereas a successful query always has at least
            // the header row.
            nativeOnQueryComplete(nativeContext, queryId, new Object[0][0]);
            return;
        }

        // Row 0 holds the column names and rows 1..n the data; for example, 3 rows of 2 columns
        // give a 4x2 array.
        Object[][] result = new Object[cursor.getCount() + 1][cursor.getColumnCount()];
        System.arraycopy(cursor.getColumnNames(), 0, result[0], 0, cursor.getColumnCount());

        int i = 1;
        while (cursor.moveToNext()) {
            for (int j = 0; j < cursor.getColumnCount(); j++) {
                Object value;
                // Integers reach native as Long, floats as Float via getFloat, and blobs as
                // byte[]; null cells and any other type become null.
                switch (cursor.getType(j)) {
                    case Cursor.FIELD_TYPE_STRING:
                        value = cursor.getString(j);
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        value = cursor.getBlob(j);
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        value = cursor.getFloat(j);
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        value = cursor.getLong(j);
                        break;
                    default:
                        value = null;
                }
                result[i][j] = value;
            }
            i++;
        }

        cursor.close();

        nativeOnQueryComplete(nativeContext, queryId, result);
    }
}
