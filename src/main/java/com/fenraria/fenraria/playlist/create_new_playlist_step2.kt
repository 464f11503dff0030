/*
 * Lets the user pick songs from the device library for a playlist and saves the picks into the
 * offline database. onCreate builds the track list from the shared song list, loading it from the
 * device when none is cached, and wires up the done and search icons. When an "EditString" extra
 * is present, the songs whose IDs it lists start out selected. result_list_for_tracks is what the
 * RecyclerView shows and what search rebuilds, while list_for_selected_tracks holds the picks
 * matched by song ID, so ticks survive filtering. Tapping done first deletes the playlist's old
 * rows in edit mode, then writes every selected song, opens list_of_playlists and finishes.
 */
package com.fenraria.fenraria.playlist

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
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.fenraria.fenraria.Global.GlobalSongList
import com.fenraria.fenraria.R
import com.fenraria.fenraria.ads.handle_ads
import com.fenraria.fenraria.local_databases.offline_database
import com.fenraria.fenraria.utils.circularTransformation
import com.fenraria.fenraria.utils.songList
import com.fenraria.fenraria.utils.theme_handler
import com.snatik.storage.Storage
import com.squareup.picasso.Picasso

import com.github.florent37.viewanimator.ViewAnimator

import java.io.File
import java.io.IOException

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class create_new_playlist_step2 : AppCompatActivity() {

    var storage: Storage? = null
    var path: String? = null
    var albumArtDirectory: String? = null
    /**
     * Full device song list, which search filters and addSongsToLocalDataBases scans in edit mode.
     */
    private var songList: ArrayList<com.fenraria.fenraria.utils.songList.Song>? = null
    /**
     * Rows the adapter shows: the whole library, or only the search matches.
     */
    private val result_list_for_tracks = ArrayList<tracks_store>()
    private var tracks_adapter_holder: RecyclerView.Adapter<tracks_adapter.NumberViewHolder>? = null
    private lateinit var Tracks_recyclerview: RecyclerView
    /**
     * Drawn fresh for each launch, so an edited playlist is saved under a new ID while old rows
     * are found by name.
     */
    var playListId: String? = null
    var playListName: String? = null
    var EditString: String? = null
    /**
     * Song IDs still waiting to be pre-selected; bind removes each one as its row is first shown.
     */
    var EditStringArray: List<String>? = null

    /**
     * Selected songs in tap order; a row's tick is shown whenever its ID appears here.
     */
    internal var list_for_selected_tracks = ArrayList<selectedSongsStore>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_new_playlist)

        val adsObj = handle_ads(this)
        adsObj.Playlist_ad_load()

        val rng = java.util.Random()
        // nextInt(800001) returns 0 to 800000 inclusive, and adding 0 leaves that range unchanged.
        val rand = rng.nextInt(800000 - 0 + 1) + 0
        playListId = rand.toString()

        playListName = intent.getStringExtra("playListName")

        if (intent.hasExtra("EditString")) {
            EditString = intent.getStringExtra("EditString")
            // Only split when the extra exists, because createArrayByExplodingTheEditText
            // dereferences EditString with !!.
            EditStringArray = createArrayByExplodingTheEditText()
        }


        //getting global storage path
        storage = Storage(applicationContext)
        // albumArtDirectory below is built from this path, so Storage must be set up before any
        // row binds.
        path = storage!!.externalStorageDirectory
        // Cached album art lives at <external storage>/.FenraRia/Album Art/<songId>.bmp.
        albumArtDirectory = path.toString() + File.separator + ".FenraRia" + File.separator + "Album Art"

        //adapter for tracks
        attach_tracks_adapter_to_recyclerview()

        //get songlist from global storage
        songList = GlobalSongList().getSongList()
        //if null, fetch data from the phone and store in public variable
        if (songList == null) {
            // Reads the songs from the device when GlobalSongList has none.
            val songListLoader = songList(this@create_new_playlist_step2)
            songListLoader.init()
            songList = songListLoader.getSongList()
            // Only a non-empty list is handed to GlobalSongList.
            if (songList != null && songList!!.size != 0) {
                GlobalSongList(songList)
            }
        }
        // populateRecyclerView calls notifyDataSetChanged on tracks_adapter_holder with !!, so the
        // adapter must already be attached above.
        populateRecyclerView()

        findViewById<ImageView>(R.id.doneIcon).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // The ad is only shown if it has finished loading; saving happens either way.
                if (adsObj.isPlaylistAdLoaded()) {
                    adsObj.Playlist_ad_show()
                }

                addSongsToLocalDataBases()
            }

        })

        onClickSearchIcon()

        theme_handler(this,"CREATE_NEW_PLAYLIST_2")
    }

    /**
     * IDs are joined by a double underscore, e.g. "12__45__7" gives ["12", "45", "7"].
     */
    fun createArrayByExplodingTheEditText(): List<String>{
        return EditString!!.split("__")
    }

    /**
     * Appends every song to result_list_for_tracks without clearing it first, so callers must
     * start from an empty list or rows appear twice.
     */
    fun populateRecyclerView() {
        var allSongs = GlobalSongList().getSongList()
        if (allSongs == null) {
            val songListLoader = songList(this@create_new_playlist_step2)
            songListLoader.init()
            allSongs = songListLoader.getSongList()
            if (allSongs!!.size != 0) {
                GlobalSongList(allSongs)
            }
        }
        val size: Int = allSongs!!.size
        for (i in 0..size - 1) {
            result_list_for_tracks.add(
                tracks_store(
                    allSongs[i].ID,
                    allSongs[i].gettitle(),
                    allSongs[i].artist,
                    allSongs[i].album,
                    allSongs[i].duration
                )
            )
        }
        // Needed because the adapter was attached before any rows were added.
        tracks_adapter_holder!!.notifyDataSetChanged()
    }

    fun attach_tracks_adapter_to_recyclerview() {
        Tracks_recyclerview = findViewById<RecyclerView>(R.id.tracks_recyclerView);
        val layoutManager = LinearLayoutManager(applicationContext)
        Tracks_recyclerview.setLayoutManager(layoutManager)
        Tracks_recyclerview.setHasFixedSize(true)
        Tracks_recyclerview.setNestedScrollingEnabled(false)
        tracks_adapter_holder = tracks_adapter()
        Tracks_recyclerview.setAdapter(tracks_adapter_holder)
    }

    /**
     * One displayed row's song data, plus loading of its album art into that row's ImageView.
     */
    inner class tracks_store {

        private val id: Long
        private val title: String
        private val artist: String
        private val duration: String
        private val album: String

        constructor(songID: Long, songTitle: String, songArtist: String, songAlbum: String, songDuration: String) {
            this.id = songID
            this.title = songTitle
            this.artist = songArtist
            this.duration = songDuration
            this.album = songAlbum
        }

        fun getID(): Long {
            return id
        }

        fun gettitle(): String {
            return title
        }

        fun getArtist(): String {
            return artist
        }

        fun getAlbum(): String {
            return album
        }

        fun getDuration(): String {
            return duration
        }

        /**
         * Duration is held in milliseconds: "185000" gives 185 s, so 3 min 5 s, shown as "03:05".
         * Text that is not a number makes toInt throw.
         */
        fun getFormatedDuration(): String {
            var zeroAppendBeforeSeconds = ""
            var zeroAppendBeforeMinutes = ""
            var seconds: String = ((duration!!.toInt() / 1000) % 60).toString();
            var minutes: String = (duration!!.toInt() / 1000 / 60).toString();
            if (minutes.length == 1) {
                zeroAppendBeforeMinutes = "0";
            }
            if (seconds.length == 1) {
                zeroAppendBeforeSeconds = "0";
            }
            return zeroAppendBeforeMinutes + minutes + ":" + zeroAppendBeforeSeconds + seconds;
        }

        /**
         * Uses the cached .bmp when there is one. Otherwise it reads the picture embedded in the
         * audio file, caches it on a background thread, then shows it. Songs with no picture get a
         * placeholder.
         */
        fun setAlbumArt(imgView: ImageView) {
            // A recycled row shows another song by the time a late decode ends; the tag tells.
            imgView.tag = id
            val albumArtFile = File(albumArtDirectory + File.separator + id.toString() + ".bmp")
            // File.length() is 0 for a missing file as well as an empty one, so both cases fall
            // through to extracting the art again.
            if (albumArtFile.length().toInt() != 0) {
                loadOfflineAlbumArtToImageView(imgView, albumArtFile)
            } else {

                try {
                    var art: ByteArray? = null
                    var bitmap: Bitmap? = null

                    val contentUri =
                        ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, this.id)

                    // The song is reached through its MediaStore content URI built from the row's
                    // ID, not through a file path.
                    val mediaMetadataRetriever = MediaMetadataRetriever()
                    try {
                        mediaMetadataRetriever.setDataSource(applicationContext, contentUri)
                        art = mediaMetadataRetriever.embeddedPicture
                    } catch (e: RuntimeException) {
                        Log.d("mess", e.toString())
                        art = null
                    } finally {
                        // Released in finally so the retriever is freed even when setDataSource
                        // throws.
                        mediaMetadataRetriever.release()
                    }

                    if (art != null) {

                        // decode and cache the embedded picture off the main thread
                        doAsync {
                            // Decoding and writing the file happen off the main thread; the later
                            // uiThread block reloads from the written file.
                            bitmap = BitmapFactory.decodeByteArray(art, 0, art!!.size)
                            val storageFile = File(albumArtDirectory)
                            if (!storageFile.isDirectory) {
                                storage!!.createDirectory(albumArtDirectory)
                            }
                            storage!!.createFile(albumArtDirectory + File.separator + id.toString() + ".bmp", bitmap)
                            val albumArtFile = File(albumArtDirectory + File.separator + id.toString() + ".bmp")
                            uiThread {
                                // Skipped when the view was rebound to another song meanwhile, so
                                // a late result never lands on the wrong row.
                                if (imgView.tag == id) loadOfflineAlbumArtToImageView(imgView, albumArtFile)
                            }
                        }


                    } else {
                        // Songs without embedded art get the bundled track icon, sized and rounded
                        // like real art.
                        Picasso.with(this@create_new_playlist_step2)
                            .load(R.drawable.tracks_icon_100_100)
                            .resize(70, 70)
                            .transform(circularTransformation().transformation())
                            .noFade()
                            .into(imgView)
                    }


                } catch (e: IOException) {
                    Log.d("mess", e.toString())
                }
            }
        }

        /**
         * Every art image is resized to 70x70 and made circular; noFade avoids a fade-in on each
         * scroll.
         */
        fun loadOfflineAlbumArtToImageView(imgView: ImageView, albumArtFile: File) {
            Picasso.with(this@create_new_playlist_step2)
                .load(albumArtFile)
                .resize(70, 70)
                .transform(circularTransformation().transformation())
                .noFade()
                .into(imgView)
        }
    }

    /**
     * Displays result_list_for_tracks and turns taps on a row into adding or removing that song in
     * list_for_selected_tracks.
     */
    private inner class tracks_adapter : RecyclerView.Adapter<tracks_adapter.NumberViewHolder>() {



        /**
         * Looks up the row's views once per inflated layout, so each bind only sets values.
         */
        inner class NumberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val albumArt: ImageView
            private val r_songtitle: TextView
            private val r_artist: TextView
            private val r_duration: TextView
            private val r_tikIcon: ImageView

            init {
                this.albumArt = itemView.findViewById<ImageView>(R.id.albumArtImageView);
                this.r_songtitle = itemView.findViewById<TextView>(R.id.titleTextview);
                this.r_artist = itemView.findViewById<TextView>(R.id.artistTextview);
                this.r_duration = itemView.findViewById<TextView>(R.id.durationTextview);
                this.r_tikIcon = itemView.findViewById<ImageView>(R.id.tikIcon);
            }

            /**
             * Sets a recycled row up for a new song: the tick, the edit-mode pre-selection, the
             * click handler, the art and the text.
             */
            fun bind(current_object: tracks_store, listIndex: Int) {

                // A recycled view may still show the previous song's tick, so it starts hidden and
                // is turned on below only if the song is selected.
                this.r_tikIcon!!.visibility = View.GONE

                if (EditString != null) {
                    if (EditStringArray!!.contains(current_object.getID().toString())) {
                        addToSelectedItem(
                            current_object.getAlbum(),
                            current_object.getDuration(),
                            current_object.getID().toString(),
                            current_object.getArtist(),
                            current_object.gettitle()
                        )
                        // Removing the ID stops the song from being added again when the row binds
                        // a second time. Whatever stays here is added when the user taps done.
                        EditStringArray = EditStringArray!!.minus(current_object.getID().toString())
                        itemView.findViewById<ImageView>(R.id.tikIcon).visibility = View.VISIBLE
                    }
                }

                // Restores the tick for songs picked earlier, e.g. after scrolling away or
                // filtering, matching by numeric song ID.
                if (list_for_selected_tracks.size != 0) {
                    for (i in 0..list_for_selected_tracks.size - 1) {
                        if (current_object.getID().toInt() == list_for_selected_tracks[i].getSongId().toInt()) {
                            itemView.findViewById<ImageView>(R.id.tikIcon).visibility = View.VISIBLE
                        }
                    }
                }


                // Set on every bind, replacing the handler left from the song the view showed
                // before.
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // The tick's visibility serves as the row's selected state: hidden means
                        // add, visible means remove.
                        if (itemView.findViewById<ImageView>(R.id.tikIcon).getVisibility() == View.GONE) {
                            addToSelectedItem(
                                current_object.getAlbum(),
                                current_object.getDuration(),
                                current_object.getID().toString(),
                                current_object.getArtist(),
                                current_object.gettitle()
                            )
                            itemView.findViewById<ImageView>(R.id.tikIcon).visibility = View.VISIBLE
                        } else {
                            // Looks for the first entry whose string ID matches this song and
                            // removes it.
                            var indexOfObjectToRemove = list_for_selected_tracks.size
                            for (i in 0..list_for_selected_tracks.size - 1) {
                                if (list_for_selected_tracks[i].getSongId().equals(current_object.getID().toString())) {
                                    indexOfObjectToRemove = i
                                    break
                                }
                            }
                            list_for_selected_tracks!!.removeAt(indexOfObjectToRemove)
                            itemView.findViewById<ImageView>(R.id.tikIcon).visibility = View.GONE
                        }

                    }

                })

                current_object.setAlbumArt(albumArt)
                r_songtitle!!.text = current_object.gettitle()
                r_artist!!.text = current_object.getArtist()
                r_duration!!.text = current_object.getFormatedDuration()


            }
        }

        override
        /**
         * The theme background and title colour are applied once, when a row view is created, not
         * on each bind.
         */
        fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): NumberViewHolder {
            val layoutIdForListItem = R.layout.track_blueprint
            val inflater: LayoutInflater = LayoutInflater.from(applicationContext)
            val view_shown: View = inflater.inflate(layoutIdForListItem, viewGroup, false)
            val holder = NumberViewHolder(view_shown)
            view_shown.background = theme_handler(this@create_new_playlist_step2,"CREATE_NEW_PLAYLIST_2").getTracksListLayout()
            view_shown.findViewById<TextView>(R.id.titleTextview).setTextColor(theme_handler(this@create_new_playlist_step2,"CREATE_NEW_PLAYLIST_2").getContrastColor())
            return holder
        }

        override
        fun onBindViewHolder(holder: NumberViewHolder, position: Int) {
            // Positions index the current, possibly filtered, result_list_for_tracks.
            val current_object: tracks_store = result_list_for_tracks!![position]
            holder.bind(current_object,position)
        }

        override
        fun getItemCount(): Int {
            return result_list_for_tracks!!.size
        }

    }

    /**
     * Appends without checking for duplicates; the tick checks in bind and the click handler keep
     * a song from being added twice.
     */
    fun addToSelectedItem(albumName: String,
                          duration:String,
                          songId: String,
                          artistName:String,
                          songTitle:String
                          ) {
        list_for_selected_tracks.add(
            selectedSongsStore(
                albumName,
                duration,
                songId,
                artistName,
                songTitle
            ))
    }

    /**
     * Saves the selection and leaves the screen. In edit mode it first merges in the pre-selected
     * songs whose rows were never bound and clears the playlist's old rows.
     */
    fun addSongsToLocalDataBases(){
        if (EditString != null){
            // Playlist songs never bound to a row (not scrolled to) are still in EditStringArray.
            for (song in songList!!) {
                if (EditStringArray!!.contains(song.ID.toString())) {
                    addToSelectedItem(song.album, song.duration, song.ID.toString(), song.artist, song.gettitle())
                }
            }
            // Runs after the merge and before any insert, so the rewritten playlist replaces the
            // old rows instead of being added to them.
            cleanUpDatabase()
        }
        // Writes one row per selected song, all sharing playListId and playListName.
        for (i in 0..list_for_selected_tracks.size - 1){

            val songId = list_for_selected_tracks[i].getSongId()
            val albumName = list_for_selected_tracks[i].getAlbumName()
            val duration = list_for_selected_tracks[i].getDuration()
            val artistName = list_for_selected_tracks[i].getArtistName()
            val songTitle = list_for_selected_tracks[i].getSongTitle()

            offline_database(this).insert_data_to_playlist(
                playListId!!,
                playListName!!,
                songId,
                albumName,
                duration,
                artistName,
                songTitle)
        }
        // Opens the playlist list and finishes, so back does not return to this picker.
        startActivity(Intent(this, list_of_playlists::class.java))
        finish()
    }

    /**
     * Deletes by playlist name, which is how rows saved under an earlier random ID are found.
     */
    fun cleanUpDatabase(){
        offline_database(this).delete_data_from_playlists_for_given_playlistName(playListName!!)
    }

    /**
     * Fixed record of one picked song; the song ID is kept as a string, as the database insert
     * receives it.
     */
    class selectedSongsStore{
        private val innerAlbumName: String
        private val innerDuration: String
        private val innerSongId: String
        private val innerArtistName: String
        private val innerSongTitle: String

        constructor(
            albumName: String,
            duration:String,
            songId: String,
            artistName:String,
            songTitle:String
        ) {
            this.innerAlbumName = albumName
            this.innerDuration = duration
            this.innerSongId = songId
            this.innerArtistName = artistName
            this.innerSongTitle = songTitle
        }

        fun getSongId(): String{
            return innerSongId
        }

        fun getDuration(): String{
            return innerDuration
        }

        fun getAlbumName(): String{
            return innerAlbumName
        }

        fun getArtistName(): String{
            return innerArtistName
        }

        fun getSongTitle(): String{
            return innerSongTitle
        }

    }

    /**
     * The search field shows and slides in when the icon is tapped; filtering then runs after
     * every text change.
     */
    fun onClickSearchIcon(){
        var search = findViewById<EditText>(R.id.searchTerm)
        findViewById<ImageView>(R.id.searchIcon).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                search.visibility = View.VISIBLE
                ViewAnimator
                    .animate(search)
                    .slideRight()
                    .duration(300)
                    .start()
            }

        })

        search.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
            // Fires on each edit, including when the field is emptied, which restores the full
            // list.
            override fun afterTextChanged(s: Editable?) {
                SearchInSongListByNameOfSong(s.toString())
            }

        })
    }
    /**
     * Non-empty text keeps only songs whose title contains it, ignoring case: "lo" matches
     * "Hello". Selection is untouched, since ticks are restored by ID.
     */
    fun SearchInSongListByNameOfSong(songNameToSearch: String){
        if (songNameToSearch.length != 0){
            result_list_for_tracks!!.clear()
            for (i in 0..songList!!.size - 1){
                if (songList!![i].gettitle().toLowerCase().contains(songNameToSearch.toLowerCase())){
                    result_list_for_tracks.add(
                        tracks_store(
                            songList!![i].ID,
                            songList!![i].gettitle(),
                            songList!![i].artist,
                            songList!![i].album,
                            songList!![i].duration
                        )
                    )
                }
            }
            tracks_adapter_holder!!.notifyDataSetChanged()
        }else{
            // Cleared first because populateRecyclerView appends rather than replaces.
            result_list_for_tracks!!.clear()
            populateRecyclerView()
        }
    }
}
