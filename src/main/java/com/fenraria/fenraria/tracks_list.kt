/*
 * Shows the device's songs in a themed, searchable list and opens the livePlay screen for the
 * tapped song. onResume sets up the album-art cache folder and a new adapter, then loads the song
 * list in the background, from GlobalSongList or a fresh loader, before filling the rows and
 * wiring the search box. populateRecyclerView also binds MusicService, and the connection callback
 * scrolls to the song the media session reports. Each row is a tracks_store that keeps the song's
 * index in the full list, and its album art is read from a per-song .bmp cache or extracted from
 * the track and saved there. An optional ad is polled for until it loads; onPause and onDestroy
 * call disConnectToService, and onPause also cancels the timer.
 */
package com.fenraria.fenraria

import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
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
import com.fenraria.fenraria.ads.handle_ads
import com.fenraria.fenraria.services.MusicService
import com.fenraria.fenraria.utils.circularTransformation
import com.fenraria.fenraria.utils.songList
import com.fenraria.fenraria.utils.theme_handler
import com.snatik.storage.Storage
import com.squareup.picasso.Picasso

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * attach_tracks_adapter_to_recyclerview must run before populateRecyclerView or
 * SearchInSongListByNameOfSong, because both dereference tracks_adapter_holder with !!. onResume
 * keeps that order by attaching first and populating only inside the later uiThread block.
 */
class tracks_list : AppCompatActivity() {

    /**
     * Found in attach_tracks_adapter_to_recyclerview. The service callback uses it to scroll to
     * the current song.
     */
    private var Tracks_recyclerview: RecyclerView? = null

    /**
     * A new adapter is created on every onResume. Every list change must call notifyDataSetChanged
     * on this holder, because the adapter reads result_list_for_tracks directly.
     */
    var tracks_adapter_holder: RecyclerView.Adapter<*>? = null

    /**
     * Holds the rows currently shown. populateRecyclerView replaces the whole list, while the
     * search mutates it in place.
     */
    var result_list_for_tracks: ArrayList<tracks_store> = ArrayList<tracks_store>()

    /**
     * The full song list loaded in onResume. Search results index into it, so their
     * songListPosition values refer to this list's order.
     */
    internal var songList: ArrayList<songList.Song>? = null
    private lateinit var songClass: songList

    var musicSrv: MusicService? = null

    /**
     * Created only when the ad extra asks for an ad, so it stays null otherwise. onPause tolerates
     * that by catching the NullPointerException.
     */
    var timer: Timer? = null

    var storage: Storage? = null

    var path: String? = null

    /**
     * The album-art cache folder: ".FenraRia/Album Art" under the external storage directory. Each
     * song's art is a file named "<id>.bmp".
     */
    var albumArtDirectory: String? = null

    var isMusicSrvInitiated = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tracks_list)

        // The extra is compared as a string, so only the exact value "0" starts the ad timer. A
        // missing extra skips ads entirely.
        if (intent.hasExtra("adStatus") && intent.getStringExtra("adStatus") == (0).toString()) {
            timer = Timer()
            adHandle()
        }

        // Uses the same "TRACKS_LIST" key that onCreateViewHolder passes when styling each row.
        theme_handler(this, "TRACKS_LIST")

    }

    fun populateRecyclerView() {

        // The list is cleared on the calling thread and rebuilt in the background; the adapter gets
        // the new rows only once the rebuild is done.
        result_list_for_tracks.clear()
        // Telling the adapter right away keeps it from reading rows that were just removed before
        // the background rebuild finishes.
        tracks_adapter_holder!!.notifyDataSetChanged()
        doAsync {
            // This local songList shadows the field. The field used by search is set only in
            // onResume.
            var songList = GlobalSongList().getSongList()

            if (songList == null) {
                val songListLoader = songList(this@tracks_list)
                songListLoader.init()

                songList = songListLoader.getSongList()

                // An empty result is not stored globally, so the next call tries the loader again.
                if (songList!!.size != 0)
                    GlobalSongList(songList)
            }

            // The index into the full song list is kept with each row, so a filtered row still
            // opens the right song in livePlay. The rows are handed to the adapter on the UI thread.
            val tracks = ArrayList<tracks_store>()
            for (i in songList.indices) {
                tracks.add(tracks_store(
                        songList[i].ID,
                        songList[i].gettitle(),
                        songList[i].artist,
                        songList[i].album,
                        songList[i].duration,
                        i
                ))
            }

            uiThread {
                result_list_for_tracks = tracks
                tracks_adapter_holder!!.notifyDataSetChanged()
            }

        }

        // Binds through the application context and falls back to the activity context only if
        // that bind returns false. Each call to this method binds again with the same
        // musicConnection.
        if (!applicationContext.bindService(
                        Intent(applicationContext, MusicService::class.java), musicConnection, BIND_AUTO_CREATE)
        )
            bindService(Intent(this, MusicService::class.java), musicConnection, BIND_AUTO_CREATE)
    }

    fun attach_tracks_adapter_to_recyclerview() {
        // The !! makes a missing tracks_recyclerView in the layout fail here rather than on later
        // use.
        Tracks_recyclerview = findViewById(R.id.tracks_recyclerView)!!

        Tracks_recyclerview!!.layoutManager = LinearLayoutManager(applicationContext)

        Tracks_recyclerview!!.setHasFixedSize(true)

        Tracks_recyclerview!!.isNestedScrollingEnabled = false

        tracks_adapter_holder = tracks_adapter()
        Tracks_recyclerview!!.adapter = tracks_adapter_holder

    }


    inner class tracks_adapter : RecyclerView.Adapter<tracks_adapter.NumberViewHolder>() {


        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): NumberViewHolder {
            val layoutIdForListItem: Int
            val inflater: LayoutInflater
            val shouldAttachToParentImmediately: Boolean
            val view: View

            layoutIdForListItem = R.layout.track_blueprint
            // Inflating against viewGroup without attaching lets the row's layout params come from
            // the parent.
            inflater = LayoutInflater.from(applicationContext)
            shouldAttachToParentImmediately = false

            view = inflater.inflate(layoutIdForListItem, viewGroup, shouldAttachToParentImmediately)

            val title = view.findViewById<TextView>(R.id.titleTextview)
            // Every inflated row gets its title colour and background from theme_handler at
            // creation time, so rows recycled later keep that styling.
            title.setTextColor(theme_handler(this@tracks_list, "TRACKS_LIST").getContrastColor())
            view.background = theme_handler(this@tracks_list, "TRACKS_LIST").getTracksListLayout()

            return NumberViewHolder(view)
        }

        override fun onBindViewHolder(holder: NumberViewHolder, position: Int) {

            val current_object = result_list_for_tracks[position]
            holder.bind(current_object)

        }

        override fun getItemCount(): Int {
            return result_list_for_tracks.size
        }

        inner class NumberViewHolder : RecyclerView.ViewHolder {

            private var r_songtitle: TextView? = null
            private var r_artist: TextView? = null
            private var r_duration: TextView? = null
            private var albumArt: ImageView? = null

            constructor(itemView: View) : super(itemView) {

                this.albumArt = itemView.findViewById(R.id.albumArtImageView)
                this.r_songtitle = itemView.findViewById(R.id.titleTextview)
                this.r_artist = itemView.findViewById(R.id.artistTextview)
                this.r_duration = itemView.findViewById(R.id.durationTextview)


            }

            fun bind(current_object: tracks_store) {

                // The listener is replaced on every bind, so a recycled view always opens the song
                // it currently shows.
                itemView.setOnClickListener(
                        object :View.OnClickListener {
                            override fun onClick(v: View) {
                                // Uses the full-list index rather than the adapter position, so a
                                // filtered row still maps to the right song.
                                openLivePlay(current_object.songListPosition)
                            }

                        }
                )
                // Starts the album-art load before the text is set. The view's tag ties the load
                // to this row's song.
                current_object.setAlbumArt(albumArt!!)
                this.r_songtitle!!.text = current_object.gettitle()
                this.r_artist!!.text = current_object.getArtist()
                this.r_duration!!.text = current_object.getFormatedDuration()
            }


        }


    }

    fun openLivePlay(position: Int) {
        val i = Intent(this, livePlay::class.java)
        // The index travels as a String extra under "position", so livePlay has to parse it back
        // to a number.
        i.putExtra("position", position.toString())
        startActivity(i)
    }

    fun onClickSearchIcon() {
        val searchIcon = findViewById<ImageView>(R.id.searchIcon)
        val searchTermEditText = findViewById<EditText>(R.id.searchTerm)
        // onResume calls this again on every return; the watcher below is added only once.
        if (searchIcon.hasOnClickListeners()) return
        searchIcon.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        searchTermEditText.visibility = View.VISIBLE
                        ViewAnimator.animate(searchTermEditText)
                                .slideLeft()
                                .duration(300)
                                .start()

                        // Focus is requested before showSoftInput, because the input method only
                        // opens for a focused view.
                        searchTermEditText.requestFocus()
                        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.showSoftInput(searchTermEditText, InputMethodManager.SHOW_IMPLICIT)
                    }
                }
        )

        searchTermEditText.addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    }

                    override fun afterTextChanged(s: Editable?) {
                        // Runs after every edit. Clearing the text falls through to the
                        // empty-query branch, which restores the full list.
                        SearchInSongListByNameOfSong(s.toString())
                    }
                }
        )
    }

    fun SearchInSongListByNameOfSong(songNameToSearch: String) {
        // Matching is a case-insensitive substring test on the title. For example, "lo" matches
        // "Hello" because both sides are lowercased first.
        if (songNameToSearch.length != 0) {
            result_list_for_tracks.clear()
            for (i in songList!!.indices) {
                if (
                        (songList!![i].gettitle()).toLowerCase()
                                .contains(songNameToSearch.toLowerCase())
                ) {
                    result_list_for_tracks.add(
                            tracks_store(
                                    songList!![i].ID,
                                    songList!![i].gettitle(),
                                    songList!![i].artist,
                                    songList!![i].album,
                                    songList!![i].duration,
                                    i
                            )
                    )
                    // The adapter is notified after each match, so the visible list grows while
                    // the loop runs.
                    tracks_adapter_holder!!.notifyDataSetChanged()
                }
            }

            // When nothing matches, the list is left empty and the adapter is told, so no rows are
            // shown.
            if (result_list_for_tracks.size == 0 ) {
                result_list_for_tracks.clear()
                tracks_adapter_holder!!.notifyDataSetChanged()
            }

        }
        else {
            result_list_for_tracks.clear()
            // An empty query rebuilds the whole list through populateRecyclerView, which also
            // binds the service again.
            populateRecyclerView()
        }
    }


    /**
     * Inner class so setAlbumArt can reach the activity's albumArtDirectory and storage. Duration
     * is kept as a millisecond string.
     */
    inner class tracks_store {

        var id: Long = 0
        private var title: String? = null
        private var artist: String? = null
        private var album: String? = null
        private var duration: String? = null
        var songListPosition: Int =  0

        constructor(
                ID: Long, title: String, artist: String,
                album: String, duration: String, songListPosition: Int) {

            id = ID
            this.title = title
            this.artist = artist
            this.album = album
            this.duration = duration
            this.songListPosition = songListPosition
        }

        fun getID(): Long {
            return id
        }

        fun gettitle(): String {
            return title.toString()
        }

        fun getArtist(): String {
            return artist.toString()
        }

        fun getAlbum(): String {
            return album.toString()
        }

        fun getDuration(): String {
            return duration.toString()
        }

        /**
         * Converts the millisecond string to "mm:ss". For example, "185000" is 185 s, which gives
         * seconds 5 → "05" and minutes 3 → "03", so the result is "03:05". A non-numeric duration
         * gives "00:00", and minutes above 99 keep all their digits.
         */
        fun getFormatedDuration(): String {

            var minutes: String
            var seconds: String

            try {
                seconds = ((Integer.parseInt(this.getDuration()) / 1000) % 60).toString()
                minutes = (Integer.parseInt(this.getDuration()) / 1000 / 60).toString()

                if (minutes.length == 1) {
                    minutes = "0$minutes"
                }

                if (seconds.length == 1) {
                    seconds = "0$seconds"
                }
            } catch (e: NumberFormatException) {
                seconds = "00"
                minutes = "00"
            }


            return "$minutes:$seconds"
        }

        fun setAlbumArt(imgView: ImageView) {

            var albumArtFile = File(albumArtDirectory + File.separator + this.id.toString() + ".bmp")
            // The view remembers the song it now shows, so a late load for an earlier song is dropped.
            imgView.tag = this.id

            // File.length() is 0 both for a missing file and for an empty one, so either case goes
            // on to extraction.
            if (albumArtFile.length().toInt() != 0) {
                loadOfflineAlbumArtToImageView(imgView, albumArtFile)
                return

            }

            try {

                val albumArt: ByteArray?
                var bitmap: Bitmap? = null

                var trackUri: Uri
                val mmr = MediaMetadataRetriever()

                // Builds the track's content URI from its MediaStore id under the external audio
                // collection.
                trackUri = ContentUris.withAppendedId(
                        android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, this.id)

                mmr.setDataSource(this@tracks_list, trackUri)
                // Returns null when the track has no embedded picture, which leads to the
                // placeholder icon below.
                albumArt = mmr.getEmbeddedPicture()
                mmr.release()


                if (albumArt != null) {

                    // Decoding, scaling and saving run off the UI thread. Only the final Picasso
                    // load returns to the UI thread.
                    doAsync {

                        bitmap = BitmapFactory.decodeByteArray(
                                albumArt, (0), albumArt.size)

                        // The cached copy is stored at 350×350, and Picasso later shrinks it to
                        // 70×70 for display.
                        bitmap = Bitmap.createScaledBitmap(
                                bitmap, (350),
                                (350), false)

                        // The cache folder is created on first need, so the first song with art
                        // also creates the directory.
                        if (!File(albumArtDirectory).isDirectory) {
                            storage!!.createDirectory(albumArtDirectory)
                        }

                        storage!!.createFile(
                                albumArtDirectory + File.separator + this@tracks_store.id.toString() + ".bmp",
                                bitmap
                        )

                        albumArtFile = File(albumArtDirectory + File.separator + this@tracks_store.id.toString() + ".bmp")

                        uiThread {
                            if (imgView.tag == this@tracks_store.id) loadOfflineAlbumArtToImageView(imgView, albumArtFile)
                        }
                    }

                } else {
                    // Songs without embedded art get the bundled icon, with the same size and
                    // circular crop as cached art.
                    Picasso.with(this@tracks_list).load(R.drawable.tracks_icon_100_100)
                            .resize(70, 70).noFade()
                            .transform(circularTransformation().transformation()).into(imgView)
                }

            } catch (e: RuntimeException) {
                // Failures while reading the track, such as setDataSource rejecting the URI, also
                // fall back to the placeholder icon.
                Picasso.with(this@tracks_list).load(R.drawable.tracks_icon_100_100)
                        .resize(70, 70).noFade()
                        .transform(circularTransformation().transformation()).into(imgView)

                Log.d("mess", "runtime " + e.toString())
            } catch (e: IOException) {

                Log.d("mess", "ioexception " + e.toString())
            }

            return

        }

        fun loadOfflineAlbumArtToImageView(imgView: ImageView, albumArtFile: File) {
            // Loads the cached file resized to 70×70 with a circular transformation. noFade keeps
            // recycled rows from flashing.
            Picasso.with(this@tracks_list).load(albumArtFile)
                    .resize(70, 70).noFade()
                    .transform(circularTransformation().transformation()).into(imgView)
        }


    }


    /// to Start Service

    val musicConnection = object : ServiceConnection {


        override fun onServiceConnected(name: ComponentName, service: IBinder) {

            val binder = service as MusicService.MusicBinder
            // The binder is cast to MusicService.MusicBinder, so binding any other service here
            // would throw ClassCastException.
            musicSrv = binder.getService()

            // Called on every connection, before the scroll check below.
            musicSrv!!.setList()

            if (musicSrv!!.mSession != null) {
                // The scroll happens only when the session metadata holds "sessionCreated" equal
                // to "2" and also has a song position. That position is parsed from a string and
                // used as an adapter index.
                if (musicSrv!!.mSession!!.getController().metadata.getString("sessionCreated") == "2") {
                    if (musicSrv!!.mSession!!.getController().metadata.containsKey("songPositionInSongList")) {
                        Tracks_recyclerview!!.scrollToPosition(
                                Integer.parseInt(
                                        musicSrv!!.mSession!!.getController().metadata.getString("songPositionInSongList")
                                )
                        )
                    }
                }

            }
        }

        override fun onServiceDisconnected(name: ComponentName) {

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disConnectToService()
    }

    fun disConnectToService() {
        if (applicationContext.bindService(
                        Intent(applicationContext, MusicService::class.java),
                        musicConnection, BIND_AUTO_CREATE)
        )
            applicationContext.unbindService(musicConnection)
    }

    fun adHandle() {

        val ad_handle = handle_ads(this)
        if (ad_handle.HomeAdStatus()) {
            ad_handle.Home_ad_load()
            // Polls every 3000 ms, starting at once, and checks on the UI thread. The first poll
            // that finds the ad loaded shows it and cancels the timer.
            timer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        if (ad_handle.isHomeAdLoaded()) {
                            ad_handle.Home_ad_show()
                            timer!!.cancel()
                        }
                    }
                }
            }, 0, 3000)
        }
    }



    override fun onPause() {
        super.onPause()
        try{
            // The timer is null when no ad was requested. The catch absorbs that case, and
            // cancelling an already cancelled timer does nothing.
            timer!!.cancel()
        }catch (e:NullPointerException){ }
        disConnectToService()
    }

    override fun onResume() {
        super.onResume()

        // Storage and the cache path are rebuilt on every resume, before any row can call
        // setAlbumArt.
        storage = Storage(applicationContext)
        path = storage!!.getExternalStorageDirectory()
        albumArtDirectory = path + File.separator + ".FenraRia" + File.separator + "Album Art"

        attach_tracks_adapter_to_recyclerview()

        // The song list is loaded into the field off the UI thread. Search relies on this field
        // being set before the search icon is wired.
        doAsync {
            songList = GlobalSongList().getSongList()

            if (songList == null) {
                val songListLoader = songList(this@tracks_list)
                songListLoader.init()

                songList = songListLoader.getSongList()

                if (songList != null)
                    if (songList!!.size != 0)
                        GlobalSongList(songList)
            }

            uiThread {
                // Both run only after songList is set, so a search typed right away has data to
                // filter.
                populateRecyclerView()
                onClickSearchIcon()
            }
        }

    }

}
