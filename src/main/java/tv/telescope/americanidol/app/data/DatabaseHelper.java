/*
 * Creates the nine tables of the provider's store in one SQLite file at schema version 1. Each
 * TABLES entry is the text that follows CREATE TABLE, and the entries run in array order when the
 * file is first created.
 */
package tv.telescope.americanidol.app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite tables that DbProvider serves. Videos point at their playlist through playlist_fk;
 * home playlists belong to a feed through feed_id.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "americanidol.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * judge_id and contestant_id are UNIQUE, so inserting a second row with the same value fails
     * under SQLite's default conflict handling. The playlist, feed and video keys have no such
     * constraint.
     */
    private static final String[] TABLES = {
            "judge (_id INTEGER PRIMARY KEY AUTOINCREMENT, judge_id INTEGER UNIQUE, name TEXT, bio TEXT, url TEXT)",
            "contestant (_id INTEGER PRIMARY KEY AUTOINCREMENT, contestant_id INTEGER UNIQUE, name TEXT, bio TEXT, url TEXT)",
            "playlist (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id TEXT, name TEXT, position INTEGER)",
            "video (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_fk TEXT, name TEXT, position INTEGER)",
            "playlist_home (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id TEXT, feed_id TEXT, name TEXT, position INTEGER)",
            "video_home (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_fk TEXT, name TEXT, position INTEGER)",
            "feed (_id INTEGER PRIMARY KEY AUTOINCREMENT, feed_id TEXT, section TEXT, type TEXT, name TEXT, position INTEGER)",
            "video_feed (_id INTEGER PRIMARY KEY AUTOINCREMENT, feed_id TEXT, name TEXT, position INTEGER)",
            "force_update (_id INTEGER PRIMARY KEY AUTOINCREMENT, version TEXT)"
    };

    public DatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // onCreate runs only when the database file does not exist yet, so later changes to TABLES
        // do not reach an existing database.
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table);
        }
    }

    /**
     * Raising DATABASE_VERSION calls this method, which leaves the existing tables unchanged.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Version 1 is the only schema so far.
    }
}
