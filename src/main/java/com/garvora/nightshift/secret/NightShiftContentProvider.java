package com.garvora.nightshift.secret;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.garvora.nightshift.R;

import java.util.Map;

public class NightShiftContentProvider extends ContentProvider {
    public static String authority;
    public static Uri baseUri;
    private static UriMatcher uriMatcher;

    public static PreferenceReader getReader(final Context c) {
        return new PreferenceReader(c);
    }

    private static Uri buildUri(final Context c, final String key, final String type) {
        if (baseUri == null) {
            initAuthority(c);
        }
        return baseUri.buildUpon().appendPath(key).appendPath(type).build();
    }

    /**
     * Returns column 0 of the first row, or defaultValue when the cursor is null or empty, as it
     * is for an absent key; a non-null cursor is always closed.
     */
    private static String readCursorString(final Cursor cursor, final String defaultValue) {
        if (cursor != null) {
            String value = defaultValue;
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
            cursor.close();
            return value;
        } else {
            return defaultValue;
        }
    }

    private static void initAuthority(final Context c) {
        authority = c.getString(R.string.shared_preferences);
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Any two-segment path under the authority matches with code 65536; every other URI gets
        // NO_MATCH and is rejected by the operations below.
        uriMatcher.addURI(authority, "*/*", 65536);
        baseUri = Uri.parse("content://" + authority);
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
            case 65536:
                // Clears every preference whatever key the URI names, and returns how many entries
                // existed beforehand, e.g. 4 stored keys give 4.
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
                final int count = preferences.getAll().size();
                preferences.edit().clear().commit();
                return count;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd." + authority + ".item";
    }

    @SuppressLint({"NewApi", "CommitPrefEdits"})
    @Override
    public Uri insert(final Uri uri, final ContentValues contentValues) {
        switch (uriMatcher.match(uri)) {
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
            case 65536:
                // The path segments are not read; each ContentValues entry is written under its
                // own key according to its runtime type, and a null value removes the key.
                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit();
                for (final Map.Entry<String, Object> entry : contentValues.valueSet()) {
                    final Object value = entry.getValue();
                    final String key = entry.getKey();

                    if (value == null) {
                        editor.remove(key);
                    } else if (value instanceof String) {
                        editor.putString(key, (String) value);
                    } else if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Long) {
                        editor.putLong(key, (Long) value);
                    } else if (value instanceof Integer) {
                        editor.putInt(key, (Integer) value);
                    } else if (value instanceof Float) {
                        editor.putFloat(key, (Float) value);
                    } else {
                        // Throwing here skips apply, so no entry of the batch is saved.
                        throw new IllegalArgumentException("Unsupported type " + uri);
                    }
                }

                // apply writes asynchronously; commit is used only on API level 8 and below.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                    editor.apply();
                } else {
                    editor.commit();
                }

                return null;
        }
    }

    @Override
    public boolean onCreate() {
        if (uriMatcher == null) {
            initAuthority(getContext());
        }
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        switch (uriMatcher.match(uri)) {
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
            case 65536: {
                // Path is <key>/<type>
                final String key = uri.getPathSegments().get(0);
                final String type = uri.getPathSegments().get(1);
                // The single column is named after the key, and the cursor has one row when the
                // key exists and none otherwise.
                final MatrixCursor cursor = new MatrixCursor(new String[]{ key });

                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
                if (preferences.contains(key)) {
                    final MatrixCursor.RowBuilder builder = cursor.newRow();
                    if ("string".equals(type)) {
                        builder.add(preferences.getString(key, null));
                    } else if ("boolean".equals(type)) {
                        // Booleans come back as 1 or 0.
                        builder.add(preferences.getBoolean(key, false) ? 1 : 0);
                    } else if ("long".equals(type)) {
                        builder.add(preferences.getLong(key, 0));
                    } else if ("integer".equals(type)) {
                        builder.add(preferences.getInt(key, 0));
                    } else if ("float".equals(type)) {
                        builder.add(preferences.getFloat(key, 0.0f));
                    } else {
                        // An unknown type throws only when the key exists; for an absent key the
                        // empty cursor is returned first.
                        throw new IllegalArgumentException("Unsupported type " + uri);
                    }
                }
                return cursor;
            }
        }
    }

    @Override
    public int update(final Uri uri, final ContentValues contentValues, final String selection, final String[] selectionArgs) {
        // Writes go through insert; this operation always throws.
        throw new UnsupportedOperationException();
    }

    public static class PreferenceReader {
        private Context context;

        private PreferenceReader(final Context c) {
            context = c;
        }

        /**
         * Each call starts a new, empty batch.
         */
        public PreferenceWriter edit() {
            return new PreferenceWriter(context);
        }

        public String getString(final String key, final String defaultValue) {
            return readCursorString(context.getContentResolver().query(buildUri(this.context, key, "string"), null, null, null, null), defaultValue);
        }
    }

    public static class PreferenceWriter {
        private ContentValues values;
        Context context;

        private PreferenceWriter(final Context c) {
            this.values = new ContentValues();
            this.context = c;
        }

        public PreferenceWriter put(final String preference, final String value) {
            values.put(preference, value);
            return this;
        }

        public void apply() {
            // The "key" and "type" segments only satisfy the matcher's two-segment pattern, since
            // insert takes its keys from the values.
            context.getContentResolver().insert(buildUri(context,"key", "type"), values);
        }

        public void commit() {
            // Delegates to apply, so both send the same single insert.
            this.apply();
        }
    }
}
