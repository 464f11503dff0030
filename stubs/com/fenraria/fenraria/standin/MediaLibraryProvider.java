// Stand-in for the device's media library (not served by any registry): a content provider keeping audio rows in an in-memory SQLite table.
package com.fenraria.fenraria.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers the audio URIs of the media library, {@code content://media/<volume>/audio/media} and
 * {@code content://media/<volume>/audio/media/<id>}, from one in-memory table. The volume is
 * kept per row: "internal" addresses only internal rows, "external" every other volume
 * (e.g. "external_primary"), any other name only its own rows. Selection, arguments and sort
 * order are passed to SQLite as given.
 *
 * <p>It is not declared in a manifest. A test or run registers it under the media authority
 * before the code under test touches the library:
 * <pre>
 * val media = Robolectric.setupContentProvider(MediaLibraryProvider::class.java, "media")
 * </pre>
 * and then fills it through the content resolver, e.g. inserting ContentValues with title,
 * artist, album, duration and _data into MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.
 */
public class MediaLibraryProvider extends ContentProvider {
    public static final String AUTHORITY = "media";

    static final String TABLE = "audio";
    private static final String VOLUME = "volume_name";
    private static final String INTERNAL = "internal";
    private static final String EXTERNAL = "external";

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "*/audio/media", AUDIO);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#", AUDIO_ID);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + VOLUME + " TEXT NOT NULL, "
                + "_data TEXT, title TEXT, artist TEXT, album TEXT, duration INTEGER, "
                + "_size INTEGER, mime_type TEXT, "
                + "is_ringtone INTEGER NOT NULL DEFAULT 0, is_notification INTEGER NOT NULL DEFAULT 0, "
                + "is_alarm INTEGER NOT NULL DEFAULT 0, is_music INTEGER NOT NULL DEFAULT 1)");
        return true;
    }

    /** Drops the in-memory table (called by Robolectric's ContentProviderController.shutdown()). */
    @Override
    public void shutdown() {
        db.close();
    }

    /** Where-clause and arguments restricting rows to the URI's volume and, for an item URI, its id. */
    private static final class Scope {
        final StringBuilder where = new StringBuilder();
        final List<String> args = new ArrayList<>();

        Scope(Uri uri, String selection, String[] selectionArgs) {
            int match = MATCHER.match(uri);
            if (match == UriMatcher.NO_MATCH) {
                // Other MediaStore audio URIs, such as the albums or artists tables of
                // MediaStore.Audio, throw here in this stub, while the platform's media provider
                // answers them.
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            String volume = uri.getPathSegments().get(0);
            if (EXTERNAL.equals(volume)) {
                where.append(VOLUME).append(" != ?");
                args.add(INTERNAL);
            } else {
                where.append(VOLUME).append(" = ?");
                args.add(volume);
            }
            if (match == AUDIO_ID) {
                where.append(" AND _id = ?");
                args.add(uri.getLastPathSegment());
            }
            if (selection != null && !selection.trim().isEmpty()) {
                where.append(" AND (").append(selection).append(')');
                if (selectionArgs != null) {
                    Collections.addAll(args, selectionArgs);
                }
            }
        }

        String[] argsArray() {
            return args.toArray(new String[0]);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Scope scope = new Scope(uri, selection, selectionArgs);
        Cursor cursor = db.query(TABLE, projection, scope.where.toString(), scope.argsArray(),
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != AUDIO) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        row.put(VOLUME, uri.getPathSegments().get(0));
        long id = db.insertOrThrow(TABLE, null, row);
        Uri itemUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(itemUri, null);
        return itemUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Scope scope = new Scope(uri, selection, selectionArgs);
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        row.remove(VOLUME);
        if (row.size() == 0) {
            return 0;
        }
        int count = db.update(TABLE, row, scope.where.toString(), scope.argsArray());
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Scope scope = new Scope(uri, selection, selectionArgs);
        int count = db.delete(TABLE, scope.where.toString(), scope.argsArray());
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * The list type for a list URI; for an item URI the row's own mime type (e.g. "audio/mp3"),
     * or null when there is no such row or the URI is not the library's.
     */
    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case AUDIO:
                return "vnd.android.cursor.dir/audio";
            case AUDIO_ID:
                try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
                    return c.moveToFirst() ? c.getString(0) : null;
                }
            default:
                return null;
        }
    }
}
