/*
 * Lists the device's songs so the user can pick one to open in the ringtone maker. onResume builds
 * the album art folder path, attaches a new adapter and loads the full song list off the UI
 * thread, either from GlobalSongList or from a fresh scan. On the UI thread it then fills the rows
 * and wires up search. Each row keeps its song's index in the full list, and tapping a row passes
 * that index to MusicService and to ringToneMake. populateRecyclerView binds to MusicService,
 * while onPause and onDestroy unbind through disConnectToService.
 */
package com.fenraria.fenraria.ringToneMaker

import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.IBinder
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.github.florent37.viewanimator.ViewAnimator
import com.fenraria.fenraria.Global.GlobalSongList
import com.fenraria.fenraria.R
import com.fenraria.fenraria.services.MusicService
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

class pick_song_for_ringtone_maker : AppCompatActivity() {

    /**
     * path, storage and albumArtDirectory are set in onResume before any row is bound, because
     * setAlbumArt reads albumArtDirectory and storage.
     */
    var path: String? = null
    var storage: Storage? = null
    var albumArtDirectory: String? = null

    private var Tracks_recyclerview: RecyclerView? = null
    private var tracks_adapter_holder: RecyclerView.Adapter<tracks_adapter.NumberViewHolder>? = null
    /**
     * Backing list of the adapter. It holds only the rows on screen: the whole library, or the
     * current search matches.
     */
    private var result_list_for_tracks = ArrayList<tracks_store>()


    var isMusicSrvInitiated = 0
    /**
     * Stays null until onServiceConnected runs. openRingtoneMaker checks it before use.
     */
    var musicSrv: MusicService? = null
    /**
     * The full song list, set by the background load in onResume. The row indexes used by
     * openRingtoneMaker and by search all point into this list.
     */
    private var songList: ArrayList<songList.Song>? = null

    /**
     * Sets only the layout and theme. Song loading and service binding wait for onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_song_for_ringtone_maker)
        theme_handler(this, "PICK_SONG_FOR_RINGTONE_CUTTER")
    }

    /**
     * Loads the song list into a local variable that shadows the field, turns each song into a row
     * holding its index, and swaps the rows into the adapter list. It also binds to MusicService.
     * onResume calls it after the field is set, and search calls it again when the term becomes
     * empty.
     */
    fun populateRecyclerView(){
        doAsync{
            var songList = GlobalSongList().getSongList()

            if(songList == null){
                songList = com.fenraria.fenraria.utils.songList(this@pick_song_for_ringtone_maker).apply {
                    init()
                }.getSongList()

                // Only a non-empty scan is stored in GlobalSongList, so an empty library is
                // scanned again on the next load.
                if(songList!!.size !=0){
                    GlobalSongList(songList)
                }
            }

            // Rows are built on the background thread and replace the adapter's list on the UI
            // thread, so a load that overlaps another still leaves each song once.
            val rows = ArrayList<tracks_store>()
            // Row i stores index i. With three songs, the rows carry positions 0, 1 and 2, in the
            // same order as songList.
            val arrayListSize = songList!!.size
            for(i in 0 until arrayListSize) {
                rows.add(tracks_store(songList!![i].ID,
                        songList!![i].gettitle(), songList!![i].artist, songList!![i].album,
                        songList!![i].duration, i))
            }

            uiThread {
                result_list_for_tracks.clear()
                result_list_for_tracks.addAll(rows)
                tracks_adapter_holder!!.notifyDataSetChanged()
            }

        }
        // BIND_AUTO_CREATE starts the service if it is not running. musicSrv is filled later, in
        // onServiceConnected. If binding through the application context returns false, the
        // activity context is tried instead.
        if (!getApplicationContext().bindService(Intent(getApplicationContext(), MusicService::class.java), musicConnection, Context.BIND_AUTO_CREATE)) {
            val playIntent = Intent(this, MusicService::class.java)
            bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Runs on each onResume, so a new adapter replaces the old one. Until populateRecyclerView
     * refills result_list_for_tracks, the new adapter shows whatever rows the list still holds,
     * which is none on first start.
     */
    fun attach_tracks_adapter_to_recyclerview(){
        Tracks_recyclerview = findViewById(R.id.tracks_recyclerView)
        Tracks_recyclerview!!.layoutManager = LinearLayoutManager(applicationContext)
        Tracks_recyclerview!!.setHasFixedSize(true)
        Tracks_recyclerview!!.setNestedScrollingEnabled(false)

        tracks_adapter_holder = tracks_adapter()
        Tracks_recyclerview!!.adapter = tracks_adapter_holder
    }

    /**
     * position is the song's index in the full songList, not the adapter position, so a tap on a
     * filtered search result still opens the right song. ringToneMake receives both the path and
     * the index as strings, under "songPath" and "position".
     */
    fun openRingtoneMaker(position: Int){
        // A tap before the service has connected opens nothing.
        if (musicSrv == null) return
        musicSrv!!.whenRingToneCutterOpens(position)
        val ringtoneMakerIntent = Intent(this, ringToneMake::class.java)
        ringtoneMakerIntent.putExtra("songPath",   songList!![position].songPath.toString())
        ringtoneMakerIntent.putExtra("position",  position.toString())
        startActivity(ringtoneMakerIntent)
    }
    /**
     * Tapping the search icon reveals the search field with a 300 ms slide, focuses it and asks
     * for the soft keyboard. Every edit to the field then reruns the search.
     */
    fun onClickSearchIcon(){

        val searchTermEditText = findViewById<EditText>(R.id.searchTerm)
        val searchIcon = findViewById<ImageView>(R.id.searchIcon)
        // onResume calls this again on every return; the watcher below is added only once.
        if (searchIcon.hasOnClickListeners()) return

        searchIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                searchTermEditText.visibility = View.VISIBLE
                ViewAnimator.animate(searchTermEditText).slideLeft().duration(300).start()
                searchTermEditText.requestFocus()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(searchTermEditText, InputMethodManager.SHOW_IMPLICIT)
            }
        })


        searchTermEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                SearchInSongListByNameOfSong(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * Does a case-insensitive substring match of each title against the full songList and rebuilds
     * the visible rows from the matches. For example, the term "love" matches "Lovely Day" at
     * index 7, and that row keeps position 7. An empty term reloads every song through
     * populateRecyclerView, which also binds to the service again.
     */
    fun SearchInSongListByNameOfSong(songNameToSearch: String) {

        if(songNameToSearch.length != 0){
            result_list_for_tracks.clear()
            val arrayListSize = songList!!.size
            // songIndex is stored with each match, so every match keeps its index in the full
            // list.
            for (songIndex in 0..arrayListSize - 1) {
                val songName = songList!![songIndex].gettitle()
                if (songName.toLowerCase().contains(songNameToSearch.toLowerCase())) {
                    result_list_for_tracks.add(tracks_store(songList!![songIndex].ID,
                            songList!![songIndex].gettitle(), songList!![songIndex].artist, songList!![songIndex].album,
                            songList!![songIndex].duration, songIndex
                    ))
                    tracks_adapter_holder!!.notifyDataSetChanged()
                }
            }
            // When nothing matches, no notify has run inside the loop. This notify is what makes
            // the now-empty list appear.
            if(result_list_for_tracks.size == 0){
                result_list_for_tracks.clear()
                tracks_adapter_holder!!.notifyDataSetChanged()
            }
        }
        else{
            result_list_for_tracks.clear()
            populateRecyclerView()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disConnectToService()

    }

    /**
     * Calls bindService on the application context with the same connection, and calls
     * unbindService only when that call returns true. Both onPause and onDestroy come through
     * here.
     */
    fun disConnectToService() {
        if (getApplicationContext().bindService(Intent(getApplicationContext(), MusicService::class.java), musicConnection, Context.BIND_AUTO_CREATE)) {
            getApplicationContext().unbindService(musicConnection)
        }
    }

    override fun onPause(){
        super.onPause()
        disConnectToService()
    }

    /**
     * The order matters here. Storage paths come first because row binding reads them, and the
     * adapter is attached before the async load so the later notify has an adapter to reach. The
     * songList field must be set before populateRecyclerView, search and openRingtoneMaker run,
     * which is why they are started from uiThread.
     */
    override fun onResume()    {
        super.onResume()
        // The album art cache lives in ".FenraRia/Album Art" under external storage. It is rebuilt
        // on each resume.
        storage = Storage(applicationContext)
        path = storage!!.getExternalStorageDirectory()
        albumArtDirectory = path + File.separator + ".FenraRia" + File.separator + "Album Art"
        attach_tracks_adapter_to_recyclerview()
        doAsync{
            songList = GlobalSongList().getSongList()

            if(songList == null){
                songList = com.fenraria.fenraria.utils.songList(this@pick_song_for_ringtone_maker).apply {
                    init()
                }.getSongList()

                // A fresh scan may return null. Only a non-null, non-empty list is stored in
                // GlobalSongList.
                if(songList!= null){
                    if(songList!!.size !=0){
                        GlobalSongList(songList)
                    }
                }

            }

            uiThread {
                populateRecyclerView()
                onClickSearchIcon()
            }
        }

    }

    /**
     * On connection, stores the service and calls setList on it. If the service's media session
     * metadata has "sessionCreated" equal to "2" and holds "songPositionInSongList", the list
     * scrolls to that stored index, which is used directly as an adapter position.
     */
    val musicConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as MusicService.MusicBinder
            musicSrv = binder.getService()
            musicSrv!!.setList()
            if(musicSrv!!.mSession!=null) {
                if(musicSrv!!.mSession!!.controller.metadata.getString("sessionCreated") == "2") {
                    if(musicSrv!!.mSession!!.controller.metadata.containsKey("songPositionInSongList")) {
                        Tracks_recyclerview!!.scrollToPosition(musicSrv!!.mSession!!.controller.metadata.getString("songPositionInSongList")!!.toInt())
                    }
                }
            }
        }
        override fun onServiceDisconnected(name: ComponentName) {
        }
    }

    /**
     * One row of the list. songListPosition is the song's index in the full songList, so it stays
     * correct after search filters the rows.
     */
    inner class tracks_store(songID: Long, songTitle: String, songArtist: String, songAlbum: String, songDuration: String, songListPosition: Int) {

        val ID: Long = songID
        private val title: String = songTitle
        val artist: String = songArtist
        val album: String = songAlbum
        val duration: String = songDuration
        private val innerSongListPosition: Int = songListPosition

        fun gettitle(): String {
            return title
        }

        fun getSongListPosition(): Int {
            return innerSongListPosition
        }

        /**
         * duration is a millisecond count held as a string. For example, "185000" is 185 seconds,
         * which gives 3 minutes and 5 seconds, padded to "03:05". A non-numeric value gives
         * "00:00". Minutes of 100 or more keep all their digits.
         */
        fun getFormatedDuration(): String {
            var sec: String
            var min: String
            try {
                sec = (Integer.parseInt(duration) / 1000 % 60).toString()
                min = (Integer.parseInt(duration) / 1000 / 60).toString()
                if (min.length == 1) {
                    min = "0$min"
                }
                if (sec.length == 1) {
                    sec = "0$sec"
                }
            } catch (e: java.lang.NumberFormatException) {
                sec = "00"
                min = "00"
            }

            return "$min:$sec"
        }

        /**
         * Looks for a cached file at albumArtDirectory/ID.bmp. If it is missing, reads the picture
         * embedded in the track through its MediaStore content URI. A found picture is decoded,
         * scaled to 350x350, saved as the cache file and then shown. With no picture, the default
         * track icon is shown instead, as a 70x70 circle.
         */
        fun setAlbumArt(imgView: ImageView) {
            var outputFile: File = File(albumArtDirectory + File.separator + ID.toString() + ".bmp")
            // A recycled row shows another song by the time a late decode ends; the tag tells.
            imgView.tag = ID

            // File.length() returns 0 for a file that does not exist, so any non-zero length means
            // the art is already cached.
            if (outputFile.length().toInt() != 0) {
                loadOfflineAlbumArtToImageView(imgView, outputFile)

            } else {
                var albumArtBytes: ByteArray? = null

                try {
                    val mmr = MediaMetadataRetriever()
                    val trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ID)
                    try{
                        mmr.setDataSource(applicationContext, trackUri)
                        albumArtBytes = mmr.embeddedPicture
                    }catch (e: RuntimeException){
                        Log.d("mess",e.toString())
                        albumArtBytes = null
                    }
                    mmr.release()
                    if (albumArtBytes != null) {

                        // Decode, scale and cache the embedded picture off the UI thread
                        doAsync {
                            var bitmapFinal = BitmapFactory.decodeByteArray(albumArtBytes, 0, albumArtBytes!!.size)
                            bitmapFinal = Bitmap.createScaledBitmap(bitmapFinal, 350, 350, false)

                            val albumArtDir = File(albumArtDirectory)
                            if (!albumArtDir.isDirectory) {
                                storage!!.createDirectory(albumArtDirectory)
                            }

                            storage!!.createFile(albumArtDirectory + File.separator + ID.toString() + ".bmp", bitmapFinal)
                            outputFile = File(albumArtDirectory + File.separator + ID.toString() + ".bmp")

                            uiThread {
                                // The ImageView's tag is compared with this row's ID, so art is
                                // only set if the view still shows the same song.
                                if (imgView.tag == ID) loadOfflineAlbumArtToImageView(imgView, outputFile)
                            }
                        }

                    } else {
                        Picasso.with(this@pick_song_for_ringtone_maker).load(R.drawable.tracks_icon_100_100).resize(70, 70).transform(circularTransformation().transformation()).noFade().into(imgView)
                    }
                } catch (e: IOException) {
                    Log.d("mess",e.toString())
                }
            }
        }

        fun loadOfflineAlbumArtToImageView(imgView: ImageView, file: File) {
            Picasso.with(this@pick_song_for_ringtone_maker).load(file).resize(70, 70).transform(circularTransformation().transformation()).noFade().into(imgView)
        }
    }

    /**
     * Reads rows straight from result_list_for_tracks. Each new row view gets the themed
     * background and the themed contrast color for its title.
     */
    inner class tracks_adapter : RecyclerView.Adapter<tracks_adapter.NumberViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, num: Int): tracks_adapter.NumberViewHolder {
            val layoutIdForListItem = R.layout.track_blueprint
            val inflater = LayoutInflater.from(applicationContext)
            val view = inflater.inflate(layoutIdForListItem, viewGroup, false)

            view.background = theme_handler(this@pick_song_for_ringtone_maker, "PICK_SONG_FOR_RINGTONE_CUTTER").getTracksListLayout()

            val viewHolder = NumberViewHolder(view)

            view.findViewById<TextView>(R.id.titleTextview).setTextColor(theme_handler(this@pick_song_for_ringtone_maker, "PICK_SONG_FOR_RINGTONE_CUTTER").getContrastColor())

            return viewHolder
        }

        override fun onBindViewHolder(holder: tracks_adapter.NumberViewHolder, position: Int) {
            val current_object = result_list_for_tracks[position]
            holder.bind(current_object)
        }

        override fun getItemCount(): Int {
            return result_list_for_tracks.size
        }

        inner class NumberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val albumArt = itemView.findViewById<ImageView>(R.id.albumArtImageView)
            private val r_songtitle = itemView.findViewById<TextView>(R.id.titleTextview)
            private val r_artist = itemView.findViewById<TextView>(R.id.artistTextview)
            private val r_duration = itemView.findViewById<TextView>(R.id.durationTextview)

            /**
             * The click listener is replaced on every bind, so a recycled view opens the song it
             * currently shows, using that song's full-list index.
             */
            fun bind(current_object: tracks_store) {

                itemView.setOnClickListener { openRingtoneMaker(current_object.getSongListPosition()) }

                current_object.setAlbumArt(albumArt)
                r_songtitle.text = current_object.gettitle()
                r_artist.text = current_object.artist
                r_duration.text = current_object.getFormatedDuration()
            }
        }
    }
}
