/*
 * Stores playlists and favourite songs in a local SQLite database at schema version 1. Each
 * PLAYLIST row holds one song together with its playlist id and name, so a playlist is the set of
 * rows that share a name. FAVOURITE_LIST holds only song ids. The insert and delete methods open
 * the writable database, run one statement and close it. The two query methods return an open
 * Cursor, which the caller must close.
 */
package com.fenraria.fenraria.local_databases

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Raising the version argument above 1 makes SQLite call onUpgrade on existing installs.
 */
class offline_database(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {

    val PLAYLIST = "PLAYLIST"
    val S_COL_1 = "ID"
    val S_COL_2 = "PLAYLIST_ID"
    val S_COL_3 = "PLAYLIST_NAME"
    val S_COL_4 = "SONG_ID"
    val S_COL_5 = "ALBUM_NAME"
    val S_COL_6 = "DURATION"
    val S_COL_7 = "ARTIST_NAME"
    val S_COL_8 = "SONG_TITLE"

    val FAVOURITE_LIST = "FAVOURITE_LIST"
    val F_COL_1 = "ID"
    val F_COL_2 = "SONG_ID"

    override fun onCreate(db: SQLiteDatabase) {
        // Every column is TEXT, including PLAYLIST_ID and DURATION, so sorting and comparing on
        // them is by string, not by number.
        db.execSQL("create table " + PLAYLIST + "(" +
                S_COL_1 + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                S_COL_2 + " TEXT NOT NULL," +
                S_COL_3 + " TEXT NOT NULL," +
                S_COL_4 + " TEXT NOT NULL," +
                S_COL_5 + " TEXT NOT NULL," +
                S_COL_6 + " TEXT NOT NULL," +
                S_COL_7 + " TEXT NOT NULL," +
                S_COL_8 + " TEXT NOT NULL" + ")")
        // onUpgrade drops only PLAYLIST, so the favourites table may already be there.
        db.execSQL("create table if not exists " + FAVOURITE_LIST + "(" +
                F_COL_1 + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                F_COL_2 + " TEXT NOT NULL" + ")")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $PLAYLIST")
        onCreate(db)
    }

    fun insert_data_to_playlist(
        playlist_id: String,
        playlist_name: String,
        song_id: String,
        album_name: String,
        duration: String,
        artistName: String,
        songTitle: String
    ): Boolean {
        val db = this.writableDatabase
        val contentValue = ContentValues()
        contentValue.put(S_COL_2, playlist_id)
        contentValue.put(S_COL_3, playlist_name)
        contentValue.put(S_COL_4, song_id)
        contentValue.put(S_COL_5, album_name)
        contentValue.put(S_COL_6, duration)
        contentValue.put(S_COL_7, artistName)
        contentValue.put(S_COL_8, songTitle)
        // SQLiteDatabase.insert returns -1 on failure, which becomes false here.
        val inserted = db.insert(PLAYLIST, null, contentValue)
        db.close()
        return inserted != -1L
    }

    fun get_data_of_playlists_in_asc_order_of_playlistId(): Cursor {
        // The database is left open here, because closing it would invalidate the cursor being
        // returned.
        val db = this.writableDatabase
        val cursor: Cursor =
            db.rawQuery(
                "select $S_COL_1,$S_COL_2,$S_COL_3,$S_COL_4,$S_COL_5,$S_COL_6,$S_COL_7,$S_COL_8 from $PLAYLIST ORDER BY $S_COL_2 ASC",
                null
            )
        return cursor
    }

    fun delete_data_from_playlists_for_given_playlistName(playListName: String): Int {
        val db = this.writableDatabase
        // Removes every row with this name, which is the whole playlist. The affected row count is
        // discarded, so the method returns 1 even when nothing matched.
        db.delete(PLAYLIST, "${S_COL_3}=?", arrayOf(playListName))
        db.close()
        return 1
    }

    fun insert_data_to_favourite_list(
        song_id: String
    ): Boolean {
        val db = this.writableDatabase
        val contentValue = ContentValues()
        contentValue.put(F_COL_2, song_id)
        // SONG_ID has no unique constraint, so adding the same song twice creates two rows. The
        // delete in delete_data_from_favourite_list removes all of them.
        val inserted = db.insert(FAVOURITE_LIST, null, contentValue)
        db.close()
        return inserted != -1L
    }

    fun get_data_of_favourite_list(): Cursor {
        val db = this.writableDatabase
        val cursor: Cursor =
            db.rawQuery(
                "select $F_COL_2 from $FAVOURITE_LIST",
                null
            )
        return cursor
    }

    fun delete_data_from_favourite_list(songId: String): Int {
        val db = this.writableDatabase
        db.delete(FAVOURITE_LIST, "${F_COL_2}=?", arrayOf(songId))
        db.close()
        return 1
    }

    companion object {
        val DATABASE_NAME = "fenraria.db"
    }
}
