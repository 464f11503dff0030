/*
 * Shows the tracks of one saved playlist, chosen by the "playListId" and "playListName" extras of
 * the starting Intent. populateRecyclerView scans every playlist row from offline_database and
 * keeps only the rows whose playlist id matches, turning each into a tracks_store and adding its
 * id to EditString. The adapter reads result_list_for_tracks, and each row loads its album art
 * from a cached .bmp file, else from the track's embedded picture, else from a default drawable.
 * Tapping a row finds the track's index in songList and starts livePlay, and the edit link hands
 * the playlist name and EditString to create_new_playlist_step2.
 */
package com.fenraria.fenraria.playlist

import android.content.ContentUris
import android.content.Intent
import android.database.Cursor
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
import com.fenraria.fenraria.R
import com.fenraria.fenraria.livePlay
import com.fenraria.fenraria.local_databases.offline_database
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

class show_playlist : AppCompatActivity() {

    /**
     * Both are filled in onCreate from the external storage root; setAlbumArt reads
     * albumArtDirectory to build cache file paths.
     */
    var path:String? = null
    var albumArtDirectory:String? = null

    private var Tracks_recyclerview: RecyclerView? = null
    private var tracks_adapter_holder: RecyclerView.Adapter<tracks_adapter.NumberViewHolder>? = null
    /**
     * Rows the adapter shows, in cursor order; populateRecyclerView only appends to it.
     */
    private var result_list_for_tracks: ArrayList<tracks_store> = ArrayList<tracks_store>()

    /**
     * Used only by openLivePlay to turn a track id into its index in this list.
     */
    private var songList: ArrayList<songList.Song>? = null

    private var songClass: songList? = null;
    var storage:Storage? = null;

    /**
     * Compared as a string against the playlist id column of each row, so "7" and "07" do not
     * match.
     */
    var playListId = "0";
    var playListName = " ";
    /**
     * Holds "__" plus the song id for each matched row, in cursor order, e.g. ids 12 and 40 give
     * "__12__40".
     */
    var EditString = "";


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_playlist)

        playListId = getIntent().getStringExtra("playListId");
        playListName = getIntent().getStringExtra("playListName");
        findViewById<TextView>(R.id.TracksHeading).setText(playListName)

        // on click edit playlist
        onClickEditPlayList();

        storage = Storage(getApplicationContext());
        path = storage!!.getExternalStorageDirectory()
        // Album art is cached as .bmp files under ".FenraRia/Album Art" in external storage.
        albumArtDirectory = path + File.separator + ".FenraRia" + File.separator + "Album Art"

        // Must run before populateRecyclerView, which calls notifyDataSetChanged through
        // tracks_adapter_holder!!.
        attach_tracks_adapter_to_recyclerview()
        songList = GlobalSongList().getSongList()
        // When no list is held globally, a songList loader builds one here.
        if (songList == null) {
            val songListLoader = songList(this)
            songListLoader.init()
            songList = songListLoader.getSongList()
            // Only a non-empty list is stored globally, so an empty result is loaded again the
            // next time.
            if (songList != null && songList!!.size != 0) {
                GlobalSongList(songList);
            }
        }
        populateRecyclerView();
        //apply the theme
        theme_handler(this,"SHOW_PLAYLIST");
    }

    //insert the tracks of this playlist to array list and refresh the recyclerview
    fun populateRecyclerView(){
        val offlinedb = offline_database(this@show_playlist);
        // The cursor covers the rows of all playlists; the match on playListId happens in the loop
        // below.
        var mCursor:Cursor = offlinedb.get_data_of_playlists_in_asc_order_of_playlistId();

        // moveToFirst is false for an empty cursor, so the loop is skipped and the list stays
        // empty.
        if (mCursor.moveToFirst()){
            do {
                val rowPlayListId = mCursor.getString(mCursor.getColumnIndex(offlinedb.S_COL_2));
                if (rowPlayListId == playListId){
                    val songId = mCursor.getString(mCursor.getColumnIndex(offlinedb.S_COL_4));
                    val songTitle = mCursor.getString(mCursor.getColumnIndex(offlinedb.S_COL_8));
                    val songArtist = mCursor.getString(mCursor.getColumnIndex(offlinedb.S_COL_7));
                    val songAlbum = mCursor.getString(mCursor.getColumnIndex(offlinedb.S_COL_5));
                    val songDuration = mCursor.getString(mCursor.getColumnIndex(offlinedb.S_COL_6));
                    // The stored id must be a numeric string, because toLong throws a
                    // NumberFormatException otherwise.
                    this.result_list_for_tracks.add(tracks_store(songId.toLong(), songTitle, songArtist, songAlbum, songDuration))
                    EditString += "__"+songId.toString();
                }
            }while (mCursor.moveToNext())
        }
        mCursor.close()

        tracks_adapter_holder!!.notifyDataSetChanged();
    }

    /**
     * An inner class, so setAlbumArt can use the activity's albumArtDirectory, storage and
     * context.
     */
    inner class tracks_store(songID:Long, songTitle:String, songArtist:String, songAlbum:String, songDuration:String){
        private var id:Long
        private var title:String
        private var artist:String
        private var duration:String
        private var album:String

        init {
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

        // Returns the formated song duration
        val formatedDuration: String
            get() {
                var durationOfSong = ""
                // Duration is an integer string of milliseconds, e.g. "185000" gives 185 s, so
                // minutes "3" becomes "03" and seconds "5" becomes "05", giving "03:05"; minutes
                // above 99 keep every digit.
                var seconds = (this.duration.toInt() / 1000 % 60).toString()
                var minutes = (this.duration.toInt() / 1000 / 60).toString()
                if (minutes.length == 1) {
                    minutes = "0$minutes"
                }
                if (seconds.length == 1) {
                    seconds = "0$seconds"
                }
                durationOfSong = "$minutes:$seconds"
                return durationOfSong
            }

        //setting the image
        fun setAlbumArt(imgView: ImageView){
            var albumArt: Bitmap? = null
            // A recycled row shows another track by the time a late decode ends; the tag tells.
            imgView.tag = id

          // The cache file for a track is named after its media store id.
          var outPutImageFile = File(albumArtDirectory + File.separator + id.toString() + ".bmp")
            // length() is 0 for a missing file as well as an empty one, so both cases fall through
            // to extraction.
            if (outPutImageFile.length().toInt() != 0){
                loadOfflineAlbumArtToImageView(imgView, outPutImageFile)
            }
            else{
                try {
                    var mediaMetadataRetriever = MediaMetadataRetriever()
                    // Builds the content URI of the track from its audio id in external media.
                    var trackFileUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
                    var art: ByteArray? = null
                    try {
                        // A track the media store no longer has, or cannot open, throws here and
                        // shows the default art.
                        mediaMetadataRetriever.setDataSource(getApplicationContext(), trackFileUri)
                        art = mediaMetadataRetriever.getEmbeddedPicture()
                    } catch (e: RuntimeException) {
                        Log.d("mess",""+e)
                    }
                    // This runs whether or not setDataSource threw, because that exception is
                    // caught inside.
                    mediaMetadataRetriever.release()
                    //if the embedded art is there then load it to imageview
                    if (art != null) {
                        // Decoding and writing the file happen off the main thread, and uiThread
                        // then returns to it to touch the view.
                        doAsync {
                            albumArt = BitmapFactory.decodeByteArray(art, 0, art!!.size)
                            //save the image to disk
                            //first make a directory
                            if (!File(albumArtDirectory).isDirectory){
                                storage!!.createDirectory(albumArtDirectory);
                            }

                            //and then save the album art to disk
                            storage!!.createFile(albumArtDirectory + File.separator+id.toString()+".bmp", albumArt);


                            //now load the album art offline
                            outPutImageFile = File(albumArtDirectory + File.separator + id.toString() + ".bmp");
                            uiThread {
                                // Loads the file only if the view still carries this track's id,
                                // so a row already rebound to another track keeps its new art.
                                if (imgView.tag == id) loadOfflineAlbumArtToImageView(imgView, outPutImageFile)
                            }
                        }

                    } else {
                        //so if the embedded art is not there then bring the bitmap for default art and load it to image view
                     Picasso.with(this@show_playlist).load(R.drawable.tracks_icon).resize(100, 100).transform(circularTransformation().transformation()).noFade().into(imgView)
                    }

                }catch (e:IOException){
                    // Failures are only logged, and the view keeps whatever image it had.
                    Log.d("mess",""+e)
                }
            }
        }

        fun loadOfflineAlbumArtToImageView(imgView: ImageView, file:File){
            // Every art source ends up as a 100x100 circular image with no fade-in.
            Picasso.with(this@show_playlist).load(file).resize(100, 100).transform(circularTransformation().transformation()).noFade().into(imgView)
        }

    }
    // methods for tracks adapter recyclerview
    fun attach_tracks_adapter_to_recyclerview(){

        this.Tracks_recyclerview = findViewById<RecyclerView>(R.id.tracks_recyclerView)
        this.Tracks_recyclerview!!.layoutManager = LinearLayoutManager(this.applicationContext)
        this.Tracks_recyclerview!!.setHasFixedSize(true)
        // Keeps up to 20 off-screen row views so they can be reused without binding again.
        this.Tracks_recyclerview!!.setItemViewCacheSize(20)
        this.Tracks_recyclerview!!.isDrawingCacheEnabled = true
        this.Tracks_recyclerview!!.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        // Scrolling is left to the list itself rather than shared with a parent.
        this.Tracks_recyclerview!!.isNestedScrollingEnabled = false
        tracks_adapter_holder = tracks_adapter()
        //attach adapter to recyclerview
        this.Tracks_recyclerview!!.adapter = tracks_adapter_holder
    }

    inner class tracks_adapter : RecyclerView.Adapter<tracks_adapter.NumberViewHolder>(){

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): NumberViewHolder {
            val layoutIdForListItem = R.layout.track_blueprint
            val inflater = LayoutInflater.from(applicationContext)
            val shouldAttachToParentImmediately = false
            val view = inflater.inflate(layoutIdForListItem, viewGroup, shouldAttachToParentImmediately)
            // Each new row view gets the theme's background and a contrast color for the title,
            // through a fresh theme_handler per call.
            view.setBackground(theme_handler(this@show_playlist, "SHOW_PLAYLIST").getTracksListLayout())
            view.findViewById<TextView>(R.id.titleTextview).setTextColor(theme_handler(this@show_playlist, "SHOW_PLAYLIST").getContrastColor())
            return NumberViewHolder(view)
        }


        override fun onBindViewHolder(holder: NumberViewHolder, position: Int) {
            // The position indexes straight into result_list_for_tracks, which getItemCount sizes.
            val current_object = result_list_for_tracks[position];
            holder.bind(current_object, position);
        }

        override fun getItemCount(): Int {
            return result_list_for_tracks.size;
        }

        inner class NumberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
            var albumArt:ImageView = itemView.findViewById<ImageView>(R.id.albumArtImageView)
            var r_songtitle:TextView = itemView.findViewById<TextView>(R.id.titleTextview)
            var r_artist:TextView = itemView.findViewById<TextView>(R.id.artistTextview)
            var r_duration:TextView = itemView.findViewById<TextView>(R.id.durationTextview)

            fun bind(current_object:tracks_store, position: Int) {
                // The listener is replaced on every bind, so a recycled row opens the track it
                // currently shows.
                itemView.setOnClickListener{
                    // open the live play
                    openLivePlay(current_object.getID().toInt())
                }

                // Art is set before the text and may finish later, when the background decode
                // completes.
                current_object.setAlbumArt(albumArt)
                r_songtitle.text = current_object.gettitle()
                r_artist.text = current_object.getArtist()
                r_duration.text = current_object.formatedDuration

            }
        }
    }

    /**
     * A linear search that stops at the first id match, e.g. ids [5, 9, 12] and songId 12 give 2,
     * while an id that is absent gives the list size, 3. Both ids are compared after toInt.
     */
    fun openLivePlay(songId:Int) {
        var indexPosition = 0
        for (song in songList!!) {
            val listSongId = song.ID.toInt()
            if (listSongId == songId){
                break
            }else{
                indexPosition++
            }
        }
        var intent = Intent(this, livePlay::class.java)
        // The index is sent as a string extra along with EditString, the playlist's track ids.
        intent.putExtra("position",""+indexPosition)
        intent.putExtra("EditString", EditString);
        startActivity(intent)
    }

    fun onClickEditPlayList(){

        // Opens the playlist editor with the current name and the "__"-joined track ids.
        findViewById<TextView>(R.id.EditTextLink).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                var intent = Intent(this@show_playlist, create_new_playlist_step2::class.java);
                intent.putExtra("playListName", playListName);
                intent.putExtra("EditString", EditString)
                startActivity(intent);
            }
        })
    }
}
