/*
 * Keeps one song list in a companion field shared by all instances, so storing a list through any
 * instance replaces it for every reader.
 */
package com.fenraria.fenraria.Global

import com.fenraria.fenraria.utils.songList

/**
 * The one song list that every screen and MusicService share. GlobalSongList(list) stores it and
 * GlobalSongList().getSongList() reads it back from any instance; positions handed to livePlay and
 * MusicService index this list.
 */
class GlobalSongList() {

    /**
     * Passing null clears the shared list, which AppHost.withSongs does to drop a list left by an
     * earlier test.
     */
    constructor(list: ArrayList<songList.Song>?) : this() {
        songs = list
    }

    /** Null until a list has been stored. */
    fun getSongList(): ArrayList<songList.Song>? {
        return songs
    }

    companion object {
        @Volatile
        private var songs: ArrayList<songList.Song>? = null
    }
}
