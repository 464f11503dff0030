/*
 * Shows one album: reads a song id and album title from the launching intent, puts that song's art
 * and the title in a header, and lists the album's tracks. onCreate has to set up storage paths
 * before any art lookup. It also has to attach the adapter before populateRecyclerView, because
 * the background load ends by notifying tracks_adapter_holder and the scroll listener dereferences
 * Tracks_recyclerview. Tracks are filtered off the UI thread from the shared song list, appended
 * to result_list_for_tracks and read by tracks_adapter. Each row shows cached or embedded art, and
 * tapping it opens livePlay with the song's index in the full list.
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

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class album_show : AppCompatActivity() {


    /**
     * Null until attach_tracks_adapter_to_recyclerview runs; every later use dereferences it with
     * !!, so that call must come first.
     */
    private var Tracks_recyclerview:RecyclerView?=null

    /**
     * Backing list the adapter reads directly; it is only appended to, on the UI thread, and rows
     * keep the order of the full song list.
     */
    var result_list_for_tracks =ArrayList<tracks_store>()

    var tracks_adapter_holder :  RecyclerView.Adapter<tracks_adapter.NumberViewHolder>?=null
    var storage: Storage? =null
    var path:String?=null
    var albumArtDirectory:String?=null

    /**
     * The call order below is load-bearing: the storage paths feed setAlbumArt, and the adapter
     * and RecyclerView must exist before the async fill and the scroll listener use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_album_show)
        init_storage_variables()
        // If the extra is absent, songId is null and toString() yields "null", so the header looks
        // for a file named "null.bmp".
        var songId = this.intent.getStringExtra("songId")
        // Both setAlbumTitle and populateRecyclerView take a non-null String, so the intent is
        // expected to carry this extra.
        var albumTitle = this.intent.getStringExtra("albumTitle")
        var imgView = findViewById<ImageView>(R.id.albumArt)

        setAlbumArt(imgView,songId.toString())
        setAlbumTitle(albumTitle)
        attach_tracks_adapter_to_recyclerview()
        populateRecyclerView(albumTitle)
        onScrollListenerForRecyclerView()
        theme_handler(this,"ALBUMS_SHOW")

    }

    // Raises the header while the list is scrolling and lowers it again when it stops
    fun onScrollListenerForRecyclerView(){
        Tracks_recyclerview!!.addOnScrollListener(object :RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // dy is the vertical delta since the previous callback, so any movement (for
                // example dy = 12) lifts both views to 4.
                if(dy!=0){
                    findViewById<TextView>(R.id.albumTitleTextView).elevation=4.0f
                    findViewById<TextView>(R.id.albumTitleTextView).translationZ=4.0f
                    findViewById<ImageView>(R.id.albumArt).elevation=4.0f
                    findViewById<ImageView>(R.id.albumArt).translationZ=4.0f
                }
                if(dy==0){
                    findViewById<TextView>(R.id.albumTitleTextView).elevation=0.0f
                    findViewById<TextView>(R.id.albumTitleTextView).translationZ=0.0f
                    findViewById<ImageView>(R.id.albumArt).elevation=0.0f
                    findViewById<ImageView>(R.id.albumArt).translationZ=0.0f
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        })
    }

    fun populateRecyclerView(current_album_name:String){
        doAsync {
            // A null list means no shared list exists yet, so it is built here on the background
            // thread.
            var globalSongList = GlobalSongList().getSongList()
            var songList =  if(globalSongList==null){
                var songListLoader = songList(this@album_show)
                songListLoader.init()
                var result =songListLoader.getSongList()!!
                // An empty result is not stored globally, so the next album screen tries loading
                // again.
                if(result.size!=0){
                    GlobalSongList(result)
                }
                result
            }else{
                globalSongList
            }
            // Filled here and handed to the adapter on the UI thread below.
            val tracks = ArrayList<tracks_store>()
            // i is the song's position in the full list, saved in tracks_store; if the album's
            // songs sit at 3 and 7, rows 0 and 1 carry 3 and 7, and those are what livePlay
            // receives.
            for (i in 0..(songList.size)-1)
            {
                var current_result = songList.get(i)
                var song_album_name  = current_result.album
                var song_id=current_result.ID
                // Matching is exact string equality, so album names that differ only in case or
                // spacing land on separate screens.
                if ( song_album_name == current_album_name  ){
                    tracks.add(tracks_store(current_result.ID,current_result.gettitle(),current_result.artist,current_result.album,current_result.duration,i))
                }
            }
            uiThread {
                // The rows are added and notified on the UI thread after the loop, so the list
                // stays empty until every song has been checked.
                result_list_for_tracks.addAll(tracks)
                // A full-data notify rebinds every row; this is the first point at which the list
                // shows anything.
                tracks_adapter_holder!!.notifyDataSetChanged()
            }
        }
    }

    fun init_storage_variables(){
        storage= Storage(getApplicationContext())
        // Base path for the art cache; setAlbumArt calls only work after this has run.
        path = storage!!.externalStorageDirectory
        // Cached art lives under a hidden ".FenraRia" folder in external storage, one "<id>.bmp" per
        // id.
        albumArtDirectory = path + File.separator + ".FenraRia" + File.separator + "Album Art"
    }

    fun setAlbumArt(imgView: ImageView,songId: String){
        var imageRequestFile = File(albumArtDirectory + File.separator + songId + ".bmp")
        // File.length() is 0 both for a missing file and for an empty one, so either case falls
        // back to the default icon.
        if(imageRequestFile.length().toInt()!=0){
            loadOfflineAlbumArtToImageView(imgView,imageRequestFile)
        }else{
            Picasso.with(this).load(R.drawable.tracks_icon).resize(300,300).noFade().into(imgView)
        }
    }

    /**
     * Header variant, 300×300 with no crop, unlike the 100×100 circular row thumbnails.
     */
    fun loadOfflineAlbumArtToImageView(imgView: ImageView,imageRequestFile: File){
        Picasso.with(this).load(imageRequestFile).resize(300,300).noFade().into(imgView)
    }

    fun setAlbumTitle(albumTitle:String){

        findViewById<TextView>(R.id.albumTitleTextView).setText(albumTitle)

    }

    fun attach_tracks_adapter_to_recyclerview()  {
        Tracks_recyclerview =findViewById(R.id.tracks_recyclerView)
        Tracks_recyclerview!!.layoutManager=LinearLayoutManager(applicationContext)
        Tracks_recyclerview!!.setHasFixedSize(true)
        // Keeps up to 20 off-screen rows bound, so scrolling back does not rerun their art
        // lookups.
        Tracks_recyclerview!!.setItemViewCacheSize(20)
        Tracks_recyclerview!!.setDrawingCacheEnabled(true)
        Tracks_recyclerview!!.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        // With nested scrolling off, the list does not pass its scroll to enclosing nested-scroll
        // parents.
        Tracks_recyclerview!!.isNestedScrollingEnabled = false
        tracks_adapter_holder= tracks_adapter()
        Tracks_recyclerview!!.adapter=tracks_adapter_holder
    }

    /**
     * The index is sent as a String extra, so the receiver has to parse it back to an Int.
     */
    fun openLivePlay(position:Int){
        var intent  = Intent(this,livePlay::class.java)
        intent.putExtra("position",position.toString())
        startActivity(intent)

    }

    /**
     * One matched song. It is an inner class so its art code can use the activity's
     * albumArtDirectory, storage and context.
     */
    inner class tracks_store(songID: Long,songTitle:String,songArtist:String,songAlbum:String,songDuration:String,songIndex:Int) {
        private var id = songID
        private var title = songTitle
        private var artist = songArtist
        private var duration = songDuration
        private var album = songAlbum
        private val songIndexInSongList = songIndex

        fun getID() :Long{
            return id
        }

        fun gettitle() :String{
            return title
        }

        fun getArtist() :String{
            return artist
        }

        fun getAlbum() :String{
            return album
        }

        fun getDuration() :String{
            return duration
        }

        /**
         * duration is parsed as milliseconds in a String: "215000" gives 215 s, so minutes "3"
         * becomes "03" and seconds "35" stays, giving "03:35". Durations of 100 minutes or more
         * give three minute digits, and a non-numeric value throws NumberFormatException.
         */
        fun getFormatedDuration() : String {
            var seconds = (((duration.toInt())/1000)%60).toString()
            var minutes= (((duration.toInt())/1000)/60).toString()
            if(minutes.length==1){
                minutes = "0"+minutes
            }
            if (seconds.length == 1) {
                seconds = "0" + seconds
            }
            return "$minutes:$seconds"
        }

        /**
         * Tries the cached ".bmp" first, then the picture embedded in the audio file found through
         * its MediaStore id, and otherwise shows a circular placeholder.
         */
        fun setAlbumArt(imgView: ImageView){
            var imageRequestFile = File(albumArtDirectory + File.separator + id.toString() + ".bmp")
            // The view remembers the song it now shows, so a late load for an earlier song is dropped.
            imgView.tag = id
            if(imageRequestFile.length().toInt()!=0){
                loadOfflineAlbumArtToImageView(imgView,imageRequestFile)
            }else {
                try {
                    try {
                        var uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
                        val mmr: MediaMetadataRetriever = MediaMetadataRetriever()

                        var bitmapDataStream: ByteArray? = null
                        try {

                            // A failure here, including IllegalArgumentException (a
                            // RuntimeException), is caught by the nearest catch and only logged.
                            // bitmapDataStream stays null, so the placeholder branch runs, and
                            // release() runs either way.
                            mmr.setDataSource(applicationContext, uri)
                            bitmapDataStream = mmr.embeddedPicture
                        } catch (e: RuntimeException) {
                            Log.d("mess", e.toString())
                        } finally {
                            mmr.release()
                        }
                        if (bitmapDataStream != null) {
                            // Cache the embedded picture as a bitmap file, then show it
                            doAsync {
                                // Decoded and forced to 350×350 whatever the original aspect
                                // ratio, with filtering off.
                                var bitmap: Bitmap = BitmapFactory.decodeByteArray(bitmapDataStream, 0, bitmapDataStream.size)
                                bitmap = Bitmap.createScaledBitmap(bitmap, 350, 350, false)
                                // The cache folder is created the first time any art is saved.
                                if (!(File(albumArtDirectory)).isDirectory) {
                                    storage!!.createDirectory(albumArtDirectory)
                                }
                                storage!!.createFile(albumArtDirectory + File.separator + id.toString() + ".bmp", bitmap)
                                imageRequestFile = File(albumArtDirectory + File.separator + id.toString() + ".bmp")
                                uiThread {
                                    // The file is written even if the check fails, so a later bind
                                    // of the same song hits the cache. Example: a row rebound to
                                    // song 9 while song 5 was decoding has tag 9, so song 5's art
                                    // is not shown there.
                                    if (imgView.tag == id) loadOfflineAlbumArtToImageView(imgView, imageRequestFile)
                                }
                            }
                        } else {
                            // No embedded picture, so the placeholder is shown and nothing is
                            // cached; the extraction repeats on every bind.
                            Picasso.with(this@album_show).load(R.drawable.tracks_icon_100_100).resize(100, 100).transform(circularTransformation().transformation()).noFade()
                                    .into(imgView)

                        }
                    } catch (e: IOException) {
                        Picasso.with(this@album_show).load(R.drawable.tracks_icon_100_100).resize(100, 100).transform(circularTransformation().transformation()).noFade()
                                .into(imgView)
                        Log.d("mess", e.toString())
                    }
                } catch (e: IllegalArgumentException) {
                    Picasso.with(this@album_show).load(R.drawable.tracks_icon_100_100).resize(100, 100).transform(circularTransformation().transformation()).noFade()
                            .into(imgView)
                    Log.d("mess", "illegaleArgument " + e.toString())
                }
                catch (e: java.lang.IllegalStateException) {
                    Picasso.with(this@album_show).load(R.drawable.tracks_icon_100_100).resize(100, 100).transform(circularTransformation().transformation()).noFade()
                            .into(imgView)
                    Log.d("mess", "illegaleArgument " + e.toString())
                }
            }
        }

        /**
         * Row thumbnails are 100×100 and cropped circular, unlike the header image.
         */
        fun loadOfflineAlbumArtToImageView(imgView: ImageView,imageRequestFile: File){
            Picasso.with(this@album_show).load(imageRequestFile).resize(100,100).transform(circularTransformation().transformation()).noFade().into(imgView)
        }

        fun getSongIndexInSongList(): Int{
            return songIndexInSongList
        }

    }


    /**
     * Has no data of its own; count and items come from result_list_for_tracks of the enclosing
     * activity.
     */
    inner class tracks_adapter()  : RecyclerView.Adapter<tracks_adapter.NumberViewHolder>() {

        override fun getItemCount(): Int {
            return result_list_for_tracks.size
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): tracks_adapter.NumberViewHolder {

            var layoutIdForListItem = R.layout.track_blueprint
            var inflater = LayoutInflater.from(applicationContext)
            var shouldAttachToParentImmediately = false
            var view = inflater.inflate(layoutIdForListItem, viewGroup, shouldAttachToParentImmediately)
            // Title colour and row background come from theme_handler for this screen and are
            // applied once per created view, not per bind.
            view.findViewById<TextView>(R.id.titleTextview).setTextColor(theme_handler(this@album_show,"ALBUMS_SHOW").getContrastColor())
            view.setBackground(theme_handler(this@album_show,"ALBUMS_SHOW").getTracksListLayout())
            return NumberViewHolder(view)
        }

        override fun onBindViewHolder(holder: tracks_adapter.NumberViewHolder, position: Int) {
            val current_object = result_list_for_tracks.get(position)
            holder.bind(current_object)
        }

        inner class NumberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)  {
            private var albumArt: ImageView? = null
            private var r_songtitle: TextView? = null
            private var r_artist: TextView? = null
            private var r_duration: TextView? = null
            init {
                albumArt = itemView.findViewById(R.id.albumArtImageView)
                r_songtitle = itemView.findViewById(R.id.titleTextview)
                r_artist = itemView.findViewById(R.id.artistTextview)
                r_duration = itemView.findViewById(R.id.durationTextview)
            }



            /**
             * The click listener is replaced on each bind, so a recycled row always opens the song
             * it currently shows.
             */
            fun bind(current_object : tracks_store) {
                itemView!!.setOnClickListener{
                    openLivePlay(current_object.getSongIndexInSongList())
                }
                // Art is requested first, which also retags the ImageView with this song's id
                // before any async result can arrive.
                current_object.setAlbumArt(albumArt!!)
                r_songtitle!!.text = current_object.gettitle()
                r_artist!!.text = current_object.getArtist()
                r_duration!!.text = current_object.getFormatedDuration()
            }
        }
    }

    /**
     * Finishing on pause means that once another activity such as livePlay comes to the front,
     * this screen closes (with its transition) instead of staying behind it.
     */
    override fun onPause() {
        super.onPause()
        supportFinishAfterTransition()
    }
}
