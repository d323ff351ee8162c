// Stand-in of the device's MediaStore (authority "media"), for the tests and the start only.
package host.media;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.TextUtils;

/**
 * The MediaStore under Robolectric: one in-memory SQLite table of audio media with the columns
 * the app reads. Register it with
 * {@code Robolectric.setupContentProvider(MediaStoreProvider.class, "media")} and fill it with
 * {@code insert} (any media URI), as a media scanner would.
 * <p>
 * Queries take the selection, its args and the sort order of the five-argument form, or of a
 * query Bundle with {@code QUERY_ARG_OFFSET}/{@code QUERY_ARG_LIMIT} (a page) and
 * {@code QUERY_ARG_GROUP_COLUMNS}; a URI's "distinct=true" parameter makes the query distinct.
 * Robolectric's native SQLite has Android's UNICODE collation, so "COLLATE UNICODE" works as is.
 * The path of the URI is not read: every media URI names the one table. Album art is not
 * served: ContentProvider's own openFile throws FileNotFoundException, as for media without art.
 */
public class MediaStoreProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, album_id INTEGER,"
				+ " album TEXT, artist_id INTEGER, artist TEXT, album_artist TEXT, duration INTEGER,"
				+ " _data TEXT, track INTEGER, is_music INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
		String[] group = args.getStringArray(ContentResolver.QUERY_ARG_GROUP_COLUMNS);
		String limit = args.containsKey(ContentResolver.QUERY_ARG_LIMIT)
				? args.getInt(ContentResolver.QUERY_ARG_OFFSET) + "," + args.getInt(ContentResolver.QUERY_ARG_LIMIT)
				: null;
		return query(uri, projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
				args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
				group == null ? null : TextUtils.join(",", group),
				args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), limit);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return query(uri, projection, selection, selectionArgs, null, sortOrder, null);
	}

	private Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String groupBy, String sortOrder, String limit) {
		return db.query("true".equals(uri.getQueryParameter("distinct")), "audio", projection,
				selection, selectionArgs, groupBy, null, sortOrder, limit);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("audio", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("audio", values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
