/*
 * Exposes the app's SQLite tables of judges, contestants, playlists, videos, feeds and a
 * force-update flag to the rest of the app through content URIs. A static UriMatcher turns each
 * incoming URI into an integer code, and every entry point (getType, query, insert, bulkInsert,
 * delete, update) switches on that code to pick a table, a join or a fixed WHERE clause. Two
 * shared SQLiteQueryBuilder joins serve the combined video-plus-playlist reads. Each operation
 * takes a database from the helper created in onCreate, so onCreate must run before any other
 * call. Reads register the request URI for change notification, and writes notify observers under
 * the rules each method states.
 */
package tv.telescope.americanidol.app.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

//==============================================================================
// DbProvider.java (Content Provider)
//==============================================================================
public class DbProvider extends ContentProvider {
    /**
     * Built once when the class loads. It can use the CODE_ constants declared below it because
     * they are compile-time constants that Java inlines.
     */
    private static final UriMatcher uriMatcher = buildUriMatcher();
    /**
     * Assigned only in onCreate. Each operation asks it for a readable or writable database per
     * call rather than holding one open here.
     */
    private DatabaseHelper dbHelper;

    // Map URIs/paths to CODEs
    private static final int CODE_JUDGE_DIR    = 105;
    /**
     * The codes only need to be distinct from each other and from UriMatcher.NO_MATCH (-1); the
     * numeric gaps carry no meaning in this class. A duplicate value would stop the switch
     * statements from compiling.
     */
    private static final int CODE_JUDGE_ITEM   = 106;
    private static final int CODE_CONTESTANT_DIR = 107;
    private static final int CODE_CONTESTANT_ITEM = 108;

    private static final int CODE_PLAYLIST     = 110;

    private static final int CODE_VIDEO_HOME       = 145;
    private static final int CODE_VIDEO_HOME_BULK  = 146;
    private static final int CODE_VIDEO_HOME_FILTER = 147;

    private static final int CODE_PLAYLIST_HOME       = 140;

    private static final int CODE_VIDEO        = 115;
    private static final int CODE_VIDEO_BULK   = 116;

    private static final int CODE_FEED         = 120;
    private static final int CODE_FEED_BULK   = 121;

    private static final int CODE_VIDEO_FEED   = 130;

    private static final int CODE_FORCE_UPDATE = 150;


    /**
     * Shared, stateless join for reads of videos grouped by playlist. Because it is a LEFT JOIN, a
     * playlist with no videos still yields one row whose video columns are null.
     */
    private static final SQLiteQueryBuilder videoPlaylistQuery;
    static {
        videoPlaylistQuery = new SQLiteQueryBuilder();
        videoPlaylistQuery.setTables(
                "playlist LEFT JOIN video ON playlist.playlist_id = video.playlist_fk");
    }

    /**
     * Unlike the playlist join, this INNER JOIN drops video_home rows with no matching
     * playlist_home and playlist_home rows with no videos.
     */
    private static final SQLiteQueryBuilder videoHomeQuery;
    static {
        videoHomeQuery = new SQLiteQueryBuilder();
        videoHomeQuery.setTables(
                "video_home INNER JOIN playlist_home ON playlist_home.playlist_id = video_home.playlist_fk");
    }

    /**
     * When the caller passes no projection, the playlist _id and name are aliased as playlist__id
     * and playlist_name so they do not collide with video columns of the same names in the cursor.
     * The uri argument is not read here.
     */
    private Cursor queryVideos(Uri uri, String[] projection, String selection, String[] selectionArgs) {
        if (projection == null) {
            projection = new String[] {
                    "video.*",
                    "playlist._id AS playlist__id",
                    "playlist.name AS playlist_name"
            };
        }
        // Ordering is fixed: playlist order, then video order within a playlist, then name as a
        // tie-breaker. No sortOrder reaches this method, so callers cannot change it.
        return videoPlaylistQuery.query(dbHelper.getReadableDatabase(),
                projection,
                selection,
                selectionArgs,
                null,
                null,
                "playlist.position ASC, video.position ASC, video.name ASC ",
                null);
    }


    /**
     * Home-screen counterpart of queryVideos over the video_home/playlist_home join. By default it
     * also aliases the playlist's feed_id as playlist_home_feed_id next to the video columns.
     */
    private Cursor queryVideoHome(Uri uri, String[] projection, String selection, String[] selectionArgs) {
        if (projection == null) {
            projection = new String[] {
                    "video_home.*",
                    "playlist_home._id AS playlist_home__id",
                    "playlist_home.name AS playlist_home_name",
                    "playlist_home.feed_id AS playlist_home_feed_id"
            };
        }
        // Fixed ordering as in queryVideos: playlist position, then video position, then name. The
        // uri parameter is unused.
        return videoHomeQuery.query(dbHelper.getReadableDatabase(),
                projection,
                selection,
                selectionArgs,
                null,
                null,
                "playlist_home.position ASC, video_home.position ASC, video_home.name ASC ",
                null);
    }

    /**
     * Only creates the helper and reports success; opening the database is left to the first
     * getReadableDatabase or getWritableDatabase call in an operation.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }


    /**
     * Returns a "dir" MIME type for URIs that address a set of rows and an "item" type for single
     * judge or contestant rows and for force_update. Unknown URIs throw instead of returning null.
     */
    @Override
    public String getType(Uri uri) {

        // Use the Uri Matcher to determine what kind of URI this is.
        final int match = uriMatcher.match(uri);

        switch (match) {
            case CODE_JUDGE_DIR:
                return "vnd.android.cursor.dir/com.abcdigital.abc.americanidol.provider/judge";

            case CODE_JUDGE_ITEM:
                return "vnd.android.cursor.item/com.abcdigital.abc.americanidol.provider/judge";

            case CODE_CONTESTANT_DIR:
                return "vnd.android.cursor.dir/com.abcdigital.abc.americanidol.provider/contestant";

            case CODE_CONTESTANT_ITEM:
                return "vnd.android.cursor.item/com.abcdigital.abc.americanidol.provider/contestant";

            // The plain video URI and the video/playlist join URI report the same type even though
            // query only accepts the join form.
            case CODE_VIDEO:
            case CODE_VIDEO_BULK:
                return "vnd.android.cursor.dir/com.abcdigital.abc.americanidol.provider/video";

            case CODE_VIDEO_HOME:
            case CODE_VIDEO_HOME_FILTER:
            case CODE_VIDEO_HOME_BULK:
                return "vnd.android.cursor.dir/com.abcdigital.abc.americanidol.provider/video_home";

            case CODE_PLAYLIST_HOME:
                return "vnd.android.cursor.dir/com.abcdigital.abc.americanidol.provider/playlist_home";

            case CODE_PLAYLIST:
                return "vnd.android.cursor.dir/com.abcdigital.abc.americanidol.provider/playlist";

            case CODE_VIDEO_FEED:
                return "vnd.android.cursor.dir/com.abcdigital.abc.americanidol.provider/video_feed";

            case CODE_FEED:
            case CODE_FEED_BULK:
                return "vnd.android.cursor.dir/com.abcdigital.abc.americanidol.provider/feed";

            case CODE_FORCE_UPDATE:
                return "vnd.android.cursor.item/com.abcdigital.abc.americanidol.provider/force_update";

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }


    /**
     * Each supported code runs one read. Item URIs take their id from the path and ignore the
     * caller's selection. The feed and video_feed reads force "position ASC" in place of the
     * caller's sortOrder.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Use the Uri Matcher to determine what kind of URI this is.
        final int match = uriMatcher.match(uri);
        Cursor cursor;
        switch (match) {
            case CODE_JUDGE_DIR: {
                cursor = dbHelper.getReadableDatabase().query(
                        "judge",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            }

            case CODE_JUDGE_ITEM: {
                // The id comes from the numeric last segment matched by "judge/#", and the limit
                // of "1" returns at most one row. For example, judge/42 runs WHERE judge_id = '42'
                // LIMIT 1.
                cursor = dbHelper.getReadableDatabase().query(
                        "judge",
                        projection,
                        "judge_id = ?",
                        new String[] {DbContract.JudgeUri.getJudgeIdFromUri(uri)},
                        null,
                        null,
                        sortOrder,
                        "1");
                break;
            }

            case CODE_CONTESTANT_DIR: {
                cursor = dbHelper.getReadableDatabase().query(
                        "contestant",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            }

            case CODE_CONTESTANT_ITEM: {
                cursor = dbHelper.getReadableDatabase().query(
                        "contestant",
                        projection,
                        "contestant_id = ?",
                        new String[] {DbContract.ContestantUri.getContestantIdFromUri(uri)},
                        null,
                        null,
                        sortOrder,
                        "1");
                break;
            }

            case CODE_VIDEO_HOME_BULK: {
                cursor = queryVideoHome(uri, projection, selection, selectionArgs);
                break;
            }

            case CODE_VIDEO_HOME_FILTER: {
                // The caller's selection and arguments are replaced by a feed_id filter whose
                // value is read from the URI's wildcard segment by the contract helper.
                cursor = queryVideoHome(uri, projection,  "feed_id = ?", new String[] {DbContract.VideoHomeUri.getFeedIdFromUri(uri)});
                break;
            }

            case CODE_VIDEO_BULK: {
                cursor = queryVideos(uri, projection, selection, selectionArgs);
                break;
            }

            case CODE_VIDEO_FEED: {
                // Caller selection is honoured here, but sortOrder is ignored in favour of
                // position ASC.
                cursor = dbHelper.getReadableDatabase().query(
                        "video_feed",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        "position ASC");
                break;
            }


            case CODE_FEED: {
                cursor = dbHelper.getReadableDatabase().query(
                        "feed",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        "position ASC");
                break;
            }

            case CODE_FORCE_UPDATE: {
                // The force-update table is always read at row _id 1 with a limit of one, so
                // selection and selectionArgs from the caller have no effect.
                cursor = dbHelper.getReadableDatabase().query(
                        "force_update",
                        projection,
                        "_id = ?",
                        new String[] {String.valueOf(1L)},
                        null,
                        null,
                        sortOrder,
                        "1");
                break;
            }

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Observers of this exact URI are told when a later notifyChange is sent for it; only
        // writes that notify make the cursor refresh.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }


    /**
     * Inserts every value set into one table inside a single transaction and returns how many rows
     * SQLite accepted. Codes with no table here fall back to the framework's one-by-one insert.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final String tableName;
        switch (uriMatcher.match(uri)) {
            case CODE_JUDGE_DIR: {
                tableName = "judge";
                break;
            }

            case CODE_CONTESTANT_DIR: {
                tableName = "contestant";
                break;
            }

            case CODE_PLAYLIST: {
                tableName = "playlist";
                break;
            }

            case CODE_VIDEO_HOME: {
                tableName = "video_home";
                break;
            }

            case CODE_PLAYLIST_HOME: {
                tableName = "playlist_home";
                break;
            }

            case CODE_VIDEO: {
                tableName = "video";
                break;
            }

            case CODE_VIDEO_FEED: {
                tableName = "video_feed";
                break;
            }

            case CODE_FEED: {
                tableName = "feed";
                break;
            }

            default: {
                // The base ContentProvider implementation calls this class's insert once per
                // value. Codes that insert also rejects, such as judge/# or contestant/#,
                // therefore throw from there.
                return super.bulkInsert(uri, values);
            }
        }

        int numInserted = 0;

        // One transaction makes the whole batch a single commit. A row that fails does not roll
        // back the others, because insert reports failure as -1 rather than throwing.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                long _id = db.insert(tableName, null, value);
                // SQLiteDatabase.insert returns -1 on failure, so a batch of 10 with 2 rejected
                // rows returns 8 and commits the other 8.
                if (_id != -1) {
                    numInserted++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Observers are notified after the commit even when nothing was inserted, for example for
        // an empty array.
        getContext().getContentResolver().notifyChange(uri, null);

        return numInserted;
    }


    /**
     * Inserts one row and returns a URI built by the matching contract class from the new row id.
     * Any failed insert throws SQLException, so a returned URI always refers to a stored row.
     * Judge and contestant URIs are not accepted here and throw UnsupportedOperationException.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        long _id;
        final Uri returnUri;

        switch (uriMatcher.match(uri)) {
            case CODE_PLAYLIST: {
                _id = db.insert("playlist", null, values);
                // insert returns -1 on failure; any positive id is treated as success and turned
                // into an item URI.
                if (_id > 0) {
                    returnUri = DbContract.PlaylistUri.buildUri(_id);
                } else {
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                }
                break;
            }


            case CODE_PLAYLIST_HOME: {
                _id = db.insert("playlist_home", null, values);
                if (_id > 0) {
                    returnUri = DbContract.PlaylistHomeUri.buildUri(_id);
                } else {
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                }
                break;
            }

            case CODE_VIDEO_HOME: {
                _id = db.insert("video_home", null, values);
                if (_id > 0) {
                    returnUri = DbContract.VideoHomeUri.buildUri(_id);
                } else {
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                }
                break;
            }

            case CODE_VIDEO: {
                _id = db.insert("video", null, values);
                if (_id > 0) {
                    returnUri = DbContract.VideoUri.buildUri(_id);
                } else {
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                }
                break;
            }

            case CODE_VIDEO_FEED: {
                _id = db.insert("video_feed", null, values);
                if (_id > 0) {
                    returnUri = DbContract.VideoFeedUri.buildUri(_id);
                } else {
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                }
                break;
            }

            case CODE_FEED: {
                _id = db.insert("feed", null, values);
                if (_id > 0) {
                    returnUri = DbContract.FeedUri.buildUri(_id);
                } else {
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                }
                break;
            }

            case CODE_FORCE_UPDATE: {
                _id = db.insert("force_update", null, values);
                if (_id > 0 ) {
                    returnUri = DbContract.ForceUpdateUri.buildUri(_id);
                } else {
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                }
                break;
            }

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Reached only after a successful insert, because every failure branch above throws first.
        getContext().getContentResolver().notifyChange(uri, null);

        return returnUri;
    }


    /**
     * Deletes from the table chosen by the URI with the caller's selection. SQLiteDatabase.delete
     * removes all rows when selection is null, so a bare table URI with no selection clears that
     * table.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        // Use the Uri Matcher to determine what kind of URI this is.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsDeleted;
        boolean checkNotify = false;
        switch (uriMatcher.match(uri)) {
            case CODE_JUDGE_DIR: {
                rowsDeleted = db.delete(
                        "judge",
                        selection,
                        selectionArgs);
                break;
            }

            case CODE_CONTESTANT_DIR: {
                rowsDeleted = db.delete(
                        "contestant",
                        selection,
                        selectionArgs);
                break;
            }

            case CODE_PLAYLIST: {
                rowsDeleted = db.delete(
                        "playlist",
                        selection,
                        selectionArgs);
                break;
            }

            case CODE_VIDEO_HOME: {
                rowsDeleted = db.delete(
                        "video_home",
                        selection,
                        selectionArgs);
                break;
            }

            case CODE_PLAYLIST_HOME: {
                rowsDeleted = db.delete(
                        "playlist_home",
                        selection,
                        selectionArgs);
                break;
            }

            case CODE_VIDEO: {
                rowsDeleted = db.delete(
                        "video",
                        selection,
                        selectionArgs);
                break;
            }

            case CODE_VIDEO_FEED: {
                rowsDeleted = db.delete(
                        "video_feed",
                        selection,
                        selectionArgs);
                break;
            }

            case CODE_FEED: {
                rowsDeleted = db.delete(
                        "feed",
                        selection,
                        selectionArgs);
                break;
            }

            case CODE_FEED_BULK: {
                rowsDeleted = db.delete(
                        "feed",
                        "section = ? AND type = ? ",
                        new String[]{
                                DbContract.FeedUri.getSectionFromUri(uri),
                                DbContract.FeedUri.getTypeFromUri(uri)
                        }
                    );
                checkNotify = true;
                break;
            }

            case CODE_FORCE_UPDATE: {
                rowsDeleted = db.delete(
                        "force_update",
                        selection,
                        selectionArgs);
                break;
            }



            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        if(rowsDeleted > 0 && checkNotify)
                getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;

    }

    /**
     * Updates rows of the table chosen by the URI using the caller's selection; a null selection
     * updates every row of that table.
     */
    @Override
    public int update(Uri uri,
                      ContentValues values,
                      String selection,
                      String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Starting at 0 matters because the switch has no default branch: an unmatched or
        // unsupported URI, including judge, contestant and force_update, returns 0 without error
        // and without notifying.
        int rowsUpdated = 0;

        switch (uriMatcher.match(uri)) {

            case CODE_VIDEO_HOME: {
                rowsUpdated = db.update(
                        "video_home",
                        values,
                        selection,
                        selectionArgs);

                break;

            }

            case CODE_PLAYLIST_HOME: {
                rowsUpdated = db.update(
                        "playlist_home",
                        values,
                        selection,
                        selectionArgs);

                break;

            }

            case CODE_VIDEO: {
                rowsUpdated = db.update(
                        "video",
                        values,
                        selection,
                        selectionArgs);
                break;
            }

            case CODE_VIDEO_FEED: {
                rowsUpdated = db.update(
                        "video_feed",
                        values,
                        selection,
                        selectionArgs);
                break;
            }

            case CODE_PLAYLIST: {
                rowsUpdated = db.update(
                        "playlist",
                        values,
                        selection,
                        selectionArgs);
                break;
            }

            case CODE_FEED: {
                rowsUpdated = db.update(
                        "feed",
                        values,
                        selection,
                        selectionArgs);
                break;
            }

        }

        // Notifies only when a row actually changed, so an update that matches nothing does not
        // wake observers.
        if (rowsUpdated > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }


    /**
     * Registers every supported path under the contract authority. A URI that fits no pattern
     * matches UriMatcher.NO_MATCH, which each switch sends to its default branch.
     */
    private static UriMatcher buildUriMatcher() {

        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = DbContract.AUTHORITY;


        matcher.addURI(authority, "judge", CODE_JUDGE_DIR);
        // '#' matches one segment of digits only, so judge/abc does not match the item code.
        matcher.addURI(authority, "judge/#", CODE_JUDGE_ITEM);


        matcher.addURI(authority, "contestant", CODE_CONTESTANT_DIR);
        matcher.addURI(authority, "contestant/#", CODE_CONTESTANT_ITEM);


        matcher.addURI(authority, "playlist", CODE_PLAYLIST);
        matcher.addURI(authority, "video/playlist", CODE_VIDEO_BULK);
        matcher.addURI(authority, "video", CODE_VIDEO);

        matcher.addURI(authority, "playlist_home", CODE_PLAYLIST_HOME);
        // '*' matches any single segment, which the filter query reads back as a feed id. The
        // segment counts differ from the bulk path below, so the two patterns cannot both match
        // one URI.
        matcher.addURI(authority, "video_home/playlist_home/*", CODE_VIDEO_HOME_FILTER);
        matcher.addURI(authority, "video_home/playlist_home", CODE_VIDEO_HOME_BULK);
        matcher.addURI(authority, "video_home", CODE_VIDEO_HOME);


        // Exactly two extra segments are needed. feed/x alone matches neither this pattern nor the
        // bare feed path, so it is an unknown URI.
        matcher.addURI(authority, "feed/*/*", CODE_FEED_BULK);
        matcher.addURI(authority, "feed", CODE_FEED);

        matcher.addURI(authority, "video_feed", CODE_VIDEO_FEED);

        // One path covers both the single-row read at _id 1 and the table-wide insert and delete.
        matcher.addURI(authority, "force_update", CODE_FORCE_UPDATE);

        return matcher;
    }

}
