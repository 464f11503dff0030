/*
 * Loads the device's audio tracks from the MediaStore into Song objects. Along the way it collects
 * the distinct album and artist names. init must run first, because it fills the lists and sets
 * storage and albumArtDirectory, which Song's album-art methods read through the outer instance.
 * Each Song can format its duration and turn its embedded picture into a 350×350 bitmap cached as
 * <id>.bmp. getAlbumArt fills that cache lazily in the background, while the two first-installer
 * methods create the folder and fill it synchronously.
 */
package com.fenraria.fenraria.utils

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import android.util.Log

import com.fenraria.fenraria.services.MusicService
import com.snatik.storage.Storage

import java.io.File

import org.jetbrains.anko.doAsync

 class songList(activity_context: Context){
    private var songs = ArrayList<Song>()
    private var context : Context = activity_context
     var albumTitleArray = ArrayList<String>()
         private set
     private var artistNameArray = ArrayList<String>()
    var path: String? = null
    var albumArtDirectory: String? = null
    //services
    private var musicBound = false
    private var musicSrv: MusicService? = null

    /**
     * This counts every row read, duplicates included. A second call to getSongListFromMediaApi
     * appends to songs and adds to this count instead of resetting it.
     */
    var noOfTracks = 0
        private set
    var storage: Storage? = null
    private var application_context : Context = activity_context.applicationContext

    /**
     * The track query runs before storage exists, and albumArtDirectory is derived only after
     * storage is set, so Song's art methods need init to have finished.
     */
    fun init(){
        getSongListFromMediaApi()
        storage = Storage(context)
        path = storage!!.externalStorageDirectory
        // Gives "<external storage>/.FenraRia/Album Art". By convention, the leading dot hides the
        // folder.
        albumArtDirectory = path + File.separator + ".FenraRia" + File.separator + "Album Art"
    }



    fun getSongListFromMediaApi() {
        val musicResolver = context.getContentResolver()
        val musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // A null projection fetches all columns. With no selection or sort, every row under the
        // external audio uri comes back in the provider's default order.
        val musicCursor = musicResolver.query(musicUri, null, null, null, null)

        // A null or empty cursor leaves every list empty, and the safe-call close below still
        // runs.
        if (musicCursor != null && musicCursor.moveToFirst()) {
            //get columns
            val titleColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)
            val idColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID)
            val artistColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)
            val albumColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)
            val timeColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)
            val pathColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA)

            //add songs to list
            do {
                val thisId = musicCursor.getLong(idColumn)
                val thisTitle = musicCursor.getString(titleColumn)
                var thisArtist: String = ""
                // An empty artist, or one the catch turns away, is stored as "Unknown", so
                // artistNameArray groups all such tracks under one name.
                try {
                    thisArtist = musicCursor.getString(artistColumn)
                    if (thisArtist.isEmpty()) thisArtist = "Unknown"
                } catch (e: IllegalStateException) {
                    thisArtist = "Unknown"
                    Log.d("mess", e.toString())
                }

                var thisAlbum: String = ""
                try {
                    thisAlbum = musicCursor.getString(albumColumn)
                    if (thisAlbum.isEmpty()) thisAlbum = "Unknown"
                } catch (e: IllegalStateException) {
                    thisAlbum = "Unknown"
                    Log.d("mess", e.toString())
                }

                var thisDuration: String = ""
                try {
                    // Duration stays a string of milliseconds. getFormatedDuration parses it with
                    // toInt later, so "0" is the fallback.
                    thisDuration = musicCursor.getString(timeColumn)
                    if (thisDuration.isEmpty()) thisDuration = "0"
                } catch (e: IllegalStateException) {
                    thisDuration = "0"
                    Log.d("mess", e.toString())
                }

                var thisPath: String = ""
                try {
                    thisPath = musicCursor.getString(pathColumn)
                    if (thisPath.isEmpty()) {
                        // A track with no file path points at a bundled raw resource instead, so
                        // no Song has an empty path.
                        thisPath = "android.resource://com.fenraria.fenraria/raw/unable_to_play"
                    }
                } catch (e: IllegalStateException) {
                    thisPath = "android.resource://com.fenraria.fenraria/raw/unable_to_play"
                    Log.d("mess", e.toString())
                }
                songs.add(Song(thisId, thisTitle, thisArtist, thisAlbum, thisDuration, thisPath))

                noOfTracks += 1
                //add to title array
                if (!albumTitleArray.contains(thisAlbum) ) {
                    albumTitleArray.add(thisAlbum)}
                //add to artist array
                if (!artistNameArray.contains(thisArtist)){
                    artistNameArray.add(thisArtist)
                }

            } while (musicCursor.moveToNext())
        } //end slist block

        musicCursor?.close()
    }

    fun getSongList(): ArrayList<Song> {
        return songs
    }

    fun getArtistsNameArray(): ArrayList<String> {
        return artistNameArray
    }

    /**
     * Declared inner so its methods can read albumArtDirectory, storage and the contexts of the
     * songList that created it.
     */
    inner class Song( songID: Long, songTitle:String, songArtist: String, songAlbum: String, songDuration: String, path: String){
        private var id : Long = songID
        private val title : String = songTitle
        val artist : String = songArtist
        val album : String = songAlbum
        val duration : String = songDuration
        val songPath : String = path
        val ID: Long
            get() {
                return id
            }

        fun gettitle(): String {
            return title
        }

        /**
         * A non-empty cached file is returned as is, and a missing file also has length 0 and
         * triggers extraction. When a picture exists, the bitmap is written in the background. The
         * File returned is still the original path, which may not exist yet, because the
         * reassignment inside doAsync happens after return. Without a picture, File("") is
         * returned, so callers see the cached art on a later call.
         */
        fun  getAlbumArt():File{
            var file  = File(albumArtDirectory + File.separator + "$id.bmp")
            //check the size of file
                if (file.length().toInt() == 0){ //size is zero

                    var data: ByteArray?
                    val embeddedPicture: ByteArray?
                    val thisUri = ContentUris.withAppendedId(
                            android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            id)
                    val mediaMetadataRetriever = MediaMetadataRetriever()
                    try {
                        // Any RuntimeException from an unreadable uri leaves data null, and
                        // release runs either way.
                        mediaMetadataRetriever.setDataSource(application_context, thisUri)
                        data = mediaMetadataRetriever.embeddedPicture
                    } catch (e: java.lang.RuntimeException) {
                        data = null
                        Log.d("mess", e.toString())
                    } finally {
                        mediaMetadataRetriever.release()
                    }

                    embeddedPicture = data
                    if (embeddedPicture != null) {
                        doAsync {
                            val bitmap = BitmapFactory.decodeByteArray(embeddedPicture, 0, embeddedPicture.size)
                            val width = 350
                            val height = 350
                            val filter = false
                            // Every cached image is scaled to exactly 350×350 without filtering,
                            // whatever the source aspect ratio.
                            val img = Bitmap.createScaledBitmap(bitmap, width, height, filter)

                            val directory :File= File(albumArtDirectory)
                            // This creates the folder on first use, so getAlbumArt works even if
                            // createStorageDirectoryForFirstInstaller never ran.
                            if(!directory.isDirectory){
                                storage!!.createDirectory(albumArtDirectory)
                            }
                            storage!!.createFile("$albumArtDirectory${File.separator}${id.toString()}.bmp", img)
                            file = File("$albumArtDirectory${File.separator}${id.toString()}.bmp")
                        }

                    }else{
                        file = File("")
                    }

                }

        return file
        }


        /**
         * Example: "245000" gives 245 s, so minutes 4 becomes "04" and seconds 5 becomes "05",
         * giving "04:05". Minutes never wrap into hours, so 3700000 gives "61:40". A non-numeric
         * duration makes toInt throw.
         */
        fun getFormatedDuration(): String {
            val seconds = ((duration.toInt() / 1000) % 60).toString()
            var minutes = ((duration.toInt() / 1000) / 60).toString()
            if (minutes.length == 1){
                minutes = "0" + minutes
            }
            var formatedSeconds : String = ""
            if (seconds.length == 1){
                formatedSeconds = "0$seconds"
            }else{
                formatedSeconds = seconds
            }
            return "$minutes:$formatedSeconds"
        }

        /**
         * Runs synchronously; a track the retriever cannot open, like one whose picture cannot be
         * decoded, saves nothing. The directory must already exist (see
         * createStorageDirectoryForFirstInstaller).
         */
        fun saveAlbumArtForFirstInstaller(){
            val embeddedPicture: ByteArray?
            val thisUri = ContentUris.withAppendedId(
                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    id)
            val mediaMetadataRetriever = MediaMetadataRetriever()

            try {
                mediaMetadataRetriever.setDataSource(context, thisUri)
                embeddedPicture = mediaMetadataRetriever.embeddedPicture
            } catch (e: java.lang.RuntimeException) {
                Log.d("mess", e.toString())
                return
            } finally {
                mediaMetadataRetriever.release()
            }
            if (embeddedPicture != null) {
                val bitmap = BitmapFactory.decodeByteArray(embeddedPicture, 0, embeddedPicture.size) ?: return
                val width = 350
                val height = 350
                val filter = false
                val img = Bitmap.createScaledBitmap(bitmap, width, height, filter)
                // This writes to the same <id>.bmp path that getAlbumArt reads, so later
                // getAlbumArt calls find a non-empty file and skip extraction.
                storage!!.createFile("$albumArtDirectory${File.separator}${id.toString()}.bmp", img)
            }
        }

        fun createStorageDirectoryForFirstInstaller(){
            val directory :File = File(albumArtDirectory)
            if(!directory.isDirectory){
                storage!!.createDirectory(albumArtDirectory)
            }
        }
    }

}
