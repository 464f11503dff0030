/*
 * Shows the tracks of one artist, whose name arrives in the "artistName" intent extra, as a list;
 * tapping a row opens livePlay with that track's index in the full song list. onCreate sets the
 * heading, builds the album art cache folder and attaches the adapter before populateRecyclerView
 * runs. populateRecyclerView filters the song list on a worker thread and appends the matches on
 * the UI thread. Each row's tracks_store loads art from a cached .bmp file first, then from the
 * track's embedded picture (which it caches), and otherwise from a default icon.
 */
package com.fenraria.fenraria

import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.fenraria.fenraria.Global.GlobalSongList
import com.fenraria.fenraria.utils.circularTransformation
import com.fenraria.fenraria.utils.songList
import com.fenraria.fenraria.utils.theme_handler
import com.snatik.storage.Storage
import com.squareup.picasso.Picasso

import java.io.File
import java.io.IOException
import java.util.ArrayList

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class artist_show : AppCompatActivity() {

    /**
     * Set once in attach_tracks_adapter_to_recyclerview and read with !! in the UI-thread callback
     * of populateRecyclerView.
     */
    private var tracks_adapter_holder : RecyclerView.Adapter<tracks_adapter.NumberViewHolder>? = null
    private lateinit var Tracks_recyclerview: RecyclerView
    /**
     * Backing list for the adapter; it is changed only inside the uiThread block, so binds on the
     * UI thread never see a half-filled list.
     */
    private var result_list_for_tracks  = ArrayList<tracks_store>()
    private lateinit var songClass : songList
    var isMusicSrvInitiated = 0  //Flag to check if musicSrv is initialized
    var path: String? = null
    /**
     * Holds one cached image per song, named by the media id plus ".bmp"; for example, an external
     * directory "/storage/emulated/0" gives "/storage/emulated/0/.FenraRia/Album Art".
     */
    var albumArtDirectory: String? = null
    var storage: Storage? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_artist_show)
        // The same string is both the heading text and the exact key that tracks are filtered on.
        val artistName = intent.getStringExtra("artistName")
        setArtistNameInLayout(artistName)

        //album art is cached as bitmaps under external storage
        storage = Storage(applicationContext)
        // storage and albumArtDirectory must be set before any row binds, because setAlbumArt uses
        // both.
        path = storage!!.getExternalStorageDirectory()
        albumArtDirectory = path + File.separator + ".FenraRia" + File.separator + "Album Art"

        // The adapter has to exist before populateRecyclerView, whose UI-thread callback
        // dereferences tracks_adapter_holder with !!.
        attach_tracks_adapter_to_recyclerview()


        populateRecyclerView(artistName)


    }

    //utility function to populate recyclerView
    fun populateRecyclerView(current_artist_name: String) {

        //serving data to tracks_recyclerview handled here
        doAsync {
            // A list already returned by GlobalSongList is reused; only when it gives null is a
            // fresh one loaded with songList, here on the worker thread.
            var songList = GlobalSongList().getSongList()
            if (songList == null) {
                val songListLoader = songList(this@artist_show)
                songListLoader.init()
                songList = songListLoader.getSongList()

                // The rows are collected on the worker thread, and handed to the adapter and
                // notified once, on the UI thread, after the loop finishes.
                if (songList!!.size != 0) {
                    // An empty load is not handed to GlobalSongList.
                    GlobalSongList(songList!!)
                }
            }

            val tracks = ArrayList<tracks_store>()
            // i is the song's position in the full list, not in this artist's rows; if the
            // artist's songs sit at 3 and 7, the rows carry 3 and 7 as their song index.
            for (i in 0 until songList!!.size) {
                val selectedSong = songList!![i]

                val artistName = selectedSong.artist
                val songID = selectedSong.ID
                // Plain equality, so the match is case-sensitive and must be exact.
                if (artistName == current_artist_name) {
                    tracks.add(tracks_store(selectedSong.ID,selectedSong.gettitle(),selectedSong.artist,selectedSong.album,selectedSong.duration,i))
                }
            }
            uiThread {
                // addAll appends, and the list starts empty on each onCreate, so this one call
                // fills it.
                result_list_for_tracks.addAll(tracks)
                tracks_adapter_holder  !!.notifyDataSetChanged()
            }
        }

    }

    fun setArtistNameInLayout(artistName: String) {
        findViewById<TextView>(R.id.artistHeading).text = artistName
    }

    fun attach_tracks_adapter_to_recyclerview() {
        //register the adapter to recycler view
        Tracks_recyclerview=findViewById(R.id.tracks_recyclerView)

        Tracks_recyclerview.layoutManager=LinearLayoutManager(applicationContext)
        Tracks_recyclerview.setHasFixedSize(true)
        //adding some optimisations for smooth recycler view
        Tracks_recyclerview.setItemViewCacheSize(20)
        Tracks_recyclerview.isDrawingCacheEnabled = true
        Tracks_recyclerview.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        Tracks_recyclerview.isNestedScrollingEnabled = false

        tracks_adapter_holder = tracks_adapter()
        Tracks_recyclerview.adapter = tracks_adapter_holder
    }

    /**
     * The index travels as a string, so 7 is sent as "7" and the receiver must read a string
     * extra.
     */
    fun openLivePlay(position: Int){

        val i=Intent(this,livePlay::class.java)
        i.putExtra("position", "$position")
        startActivity(i)
    }

    /***Important Inner classes are declared below***/
    inner class tracks_store(    songID: Long,
                                 songTitle: String,
                                 songArtist: String,
                                 songAlbum: String,
                                 songDuration: String,
                                 songIndexInList: Int
    ) {
        /**
         * The constructor values are kept as private copies and exposed only through the getters
         * below; being an inner class lets it use albumArtDirectory, storage and the activity as a
         * context.
         */
        private var inner_songTitle=songTitle
        private var inner_duration=songDuration
        private var inner_artistName=songArtist
        private var inner_id=songID
        private var inner_albumName=songAlbum
        private var inner_songIndex=songIndexInList

        fun gettitle() : String{
            return inner_songTitle
        }

        fun getArtist() : String{
            return inner_artistName
        }

        fun getDuration() : String{
            return inner_duration
        }


        fun getID() : Long{
            return inner_id
        }

        fun getAlbum() : String{
            return inner_albumName
        }

        fun getSongIndex() : Int{
            return inner_songIndex
        }

        /**
         * Reads the duration as milliseconds and returns zero-padded minutes and seconds. For
         * "215000": 215 s gives min 3 and sec 35, so the result is "03:35". Minutes are not
         * wrapped at 60, so "3725000" gives "62:05". A value that is not an integer makes toInt
         * throw.
         */
        fun getFormatedDuration() :String{
            var msec=inner_duration.toInt()
            var sec=(msec/1000)%60
            var min=(msec/1000)/60
            var modified_min=min.toString()
            if(modified_min.length == 1){
                modified_min="0$min"
            }

            //same goes for seconds
            var modified_sec=sec.toString()
            if(modified_sec.length == 1){
                modified_sec="0$sec"
            }
            return "$modified_min:$modified_sec"
        }

        fun setAlbumArt(imgView : ImageView){
            // File.length() is 0 when the file is missing, so a size of 0 is the signal that
            // nothing is cached for this song yet.
            val cachedArtFile = File("$albumArtDirectory${File.separator}$inner_id.bmp")
            val file_size = cachedArtFile.length().toInt()
            // The view remembers the song it now shows, so a late load for an earlier song is dropped.
            imgView.tag = inner_id
            if (file_size != 0) {
                //cached album art exists
                loadOfflineAlbumArtToImageView(imgView,cachedArtFile)
            } else {
                //try to read the embedded album art of the track
                try{
                    // The embedded picture is looked up through the MediaStore content URI built
                    // from the song's media id.
                    val uri  = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, inner_id)
                    val mmr=MediaMetadataRetriever()
                    var art: ByteArray? = null
                    try{
                        mmr.setDataSource(applicationContext, uri)
                        art = mmr.embeddedPicture
                    }catch(e : RuntimeException){
                        Log.d("mess","$e")
                        art = null
                    }finally{
                        mmr.release()
                    }
                    if (art != null){
                        // Decoding, scaling and writing run off the UI thread. The file is written
                        // at the same path that is checked above, so later binds of this song take
                        // the cached branch.
                        doAsync{
                            var bitmap: Bitmap? = BitmapFactory.decodeByteArray(art, 0,art!!.size)
                            // Scaled to 350x350 whatever the source shape is; when shown, it is
                            // resized again to 100x100.
                            bitmap = Bitmap.createScaledBitmap(bitmap, 350, 350, false)

                            //if albumArth folder doesn't exist create one
                            val dir = File(albumArtDirectory)
                            val dir_exist = dir.isDirectory
                            // The folder is created only on the first save.
                            if(!dir_exist)storage!!.createDirectory(albumArtDirectory)
                            storage!!.createFile("$albumArtDirectory${File.separator}$inner_id.bmp", bitmap)
                            var cachedArtFile = File("$albumArtDirectory${File.separator}$inner_id.bmp")
                            uiThread {
                                if (imgView.tag == inner_id) loadOfflineAlbumArtToImageView(imgView,cachedArtFile)
                            }

                        }

                    }else{
                        //no embedded album art, use the default icon
                        Picasso.with(this@artist_show).load(R.drawable.tracks_icon_100_100).resize(100, 100).transform(circularTransformation().transformation()).noFade().into(imgView)
                    }

                }catch (e : IOException){
                    // Each of the three caught exception types ends the same way: the default icon
                    // is shown and the error is logged.
                    Picasso.with(this@artist_show).load(R.drawable.tracks_icon_100_100).resize(100, 100).transform(circularTransformation().transformation()).noFade().into(imgView)
                    Log.d("mess","$e")

                }
                catch (e : java.lang.IllegalStateException){
                    Picasso.with(this@artist_show).load(R.drawable.tracks_icon_100_100).resize(100, 100).transform(circularTransformation().transformation()).noFade().into(imgView)
                    Log.d("mess","$e")
                }catch (e : java.lang.IllegalArgumentException){
                    Picasso.with(this@artist_show).load(R.drawable.tracks_icon_100_100).resize(100, 100).transform(circularTransformation().transformation()).noFade().into(imgView)
                    Log.d("mess","$e")
                }
            }
            }
        fun loadOfflineAlbumArtToImageView(imgView : ImageView,file : File){
            // Every cached image is shown resized to 100x100, cropped to a circle, with no fade.
            Picasso.with(this@artist_show).load(file).resize(100, 100).transform(circularTransformation().transformation()).noFade().into(imgView)
        }

    }

    /**
     * Reads result_list_for_tracks directly, so notifyDataSetChanged after addAll is enough to
     * show new rows.
     */
    private inner class tracks_adapter : RecyclerView.Adapter<tracks_adapter.NumberViewHolder>(){
        override fun onBindViewHolder(holder: NumberViewHolder, position: Int) {
            val list_obj=result_list_for_tracks[position]
            holder.bind(list_obj,position)

        }

        override fun getItemCount(): Int {
            return result_list_for_tracks.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NumberViewHolder {
            // Inflating with attachToRoot false leaves it to the RecyclerView to add the row to
            // the parent.
            val view = LayoutInflater.from(applicationContext).inflate(R.layout.track_blueprint, parent, false)
            // Theme colours are applied once when a view is created, not on each bind, so a
            // recycled row keeps the colours it was given at creation.
            view.findViewById<TextView>(R.id.titleTextview).setTextColor(theme_handler(this@artist_show,"ARTISTS_SHOW").getContrastColor())
            view.setBackground(theme_handler(this@artist_show,"ARTISTS_SHOW").getTracksListLayout())
            return NumberViewHolder(view)
        }

        inner class NumberViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
            private val albumArt:ImageView=itemView.findViewById(R.id.albumArtImageView)
            private val r_songtitle:TextView=itemView.findViewById(R.id.titleTextview)
            private val r_artist:TextView=itemView.findViewById(R.id.artistTextview)
            private val r_duration:TextView=itemView.findViewById(R.id.durationTextview)

            fun bind(current_object: tracks_store, position: Int){
                // The listener is set again on every bind, so a recycled row opens the song it now
                // shows rather than the one it first held.
                itemView.setOnClickListener {
                    openLivePlay(current_object.getSongIndex())
                }
                // Album art is requested on every bind and may finish asynchronously after the row
                // has been recycled; setAlbumArt then drops the late load.
                current_object.setAlbumArt(albumArt)
                r_songtitle.text=current_object.gettitle()
                r_artist.text=current_object.getArtist()
                r_duration.text=current_object.getFormatedDuration()
            }
        }

    }
}
