/*
 * Shows a scrollable list of albums, one row per distinct album title found in the device's song
 * list, each with cover art and a name. onResume attaches the adapter, loads the song list in the
 * background and then fills the list and wires up search on the UI thread. populateRecyclerView
 * reads the song list cached in GlobalSongList, or loads it through songList when the cache is
 * empty. It then builds album entries off the UI thread and swaps them into result_list_for_album,
 * which the adapter reads, before scrolling to the album saved in shared preferences. Tapping a
 * row saves that album's title and opens album_show, and typing in the search box filters the same
 * list by title.
 */
package com.fenraria.fenraria

import android.content.Context
import android.content.Intent
import android.os.Bundle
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
import com.fenraria.fenraria.utils.songList
import com.fenraria.fenraria.utils.theme_handler
import com.snatik.storage.Storage
import com.squareup.picasso.Picasso

import java.io.File
import java.io.IOException

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class album_list : AppCompatActivity() {
    /**
     * storage, path and albumArtDirectory are set in onResume, and setAlbumArt reads
     * albumArtDirectory whenever a row is bound.
     */
    var storage: Storage? = null
    var path: String? = null
    var albumArtDirectory: String? = null
    private var Album_recyclerview: RecyclerView? = null
    private lateinit var songClass:songList
    /**
     * Filled by the background load in onResume; the search dereferences it with !!, so it has to
     * be non-null by the time text is typed.
     */
    private var songList:ArrayList<songList.Song>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_album_list)
    }

    override fun onResume() {
        super.onResume()
        storage = Storage(applicationContext)
        // The album art directory is rebuilt from the external storage root on every resume.
        path = storage!!.getExternalStorageDirectory()
        albumArtDirectory = path + File.separator + ".FenraRia" + File.separator + "Album Art"
        // This must run before populateRecyclerView, which calls notifyDataSetChanged on
        // album_adapter_holder through !!.
        attach_album_adapter_to_recyclerview()
        doAsync {
            // The global cache is used first; a freshly loaded list is cached only when it is
            // non-null and non-empty, so an empty result is loaded again next time.
            songList = GlobalSongList().getSongList()
            if (songList == null){
                songClass = songList(this@album_list)
                songClass.init()
                songList = songClass.getSongList()
                if(songList != null){
                    if(songList!!.size != 0){
                        GlobalSongList(songList)
                    }
                }
            }
            // These run after the activity-level songList is set, so search has data to filter;
            // populateRecyclerView still does its own cache lookup.
            uiThread {
                populateRecyclerView()
                onClickSearchIcon()
            }
        }


    }
    /**
     * Row index of the album whose title matches the saved one; it keeps its previous value when
     * no title matches, starting at 0.
     */
    var previousOpenedAlbumId = 0
    /**
     * Backing list for the adapter: populateRecyclerView replaces it wholesale, while search
     * clears and appends to it in place.
     */
    private var result_list_for_album = ArrayList<album_store>()
    /**
     * Holds the ID of the first song met for an album, together with the album title; songId
     * returns that ID as text.
     */
    inner class album_store constructor(_id: Long, _album_title: String){
        private var id:Long = _id
        private var inner_album_title:String = _album_title
        val songId:String
        get() {
            return id.toString()
        }
        val albumTitle:String
        get() {
            return inner_album_title
        }
        fun setAlbumArt(imgView:ImageView){
            // For example, ID 42 gives "<external storage>/.FenraRia/Album Art/42.bmp".
            var path = albumArtDirectory+ File.separator+id.toString()+".bmp"
            val file:File
            try{
                file= File(path)
                // File.length returns 0 both for a missing file and for an empty one, so either
                // case falls through to the placeholder icon.
                if(file.length().toInt() != 0){
                    loadOfflineAlbumArtToImageView(imgView , file)
                }else{
                    Picasso.with(this@album_list).load(R.drawable.tracks_icon).resize(300 , 300).noFade().into(imgView)
                }

            }catch (e:IOException){
                Picasso.with(this@album_list).load(R.drawable.tracks_icon).resize(300 , 300).noFade().into(imgView)
                Log.d("mess" , e.toString())
            }catch (e:IllegalArgumentException){
                Picasso.with(this@album_list).load(R.drawable.tracks_icon).resize(300 , 300).noFade().into(imgView)
                Log.d("mess" , e.toString())
            }catch (e:IllegalStateException){
                Picasso.with(this@album_list).load(R.drawable.tracks_icon).resize(300 , 300).noFade().into(imgView)
                Log.d("mess" , e.toString())
            }
        }
        fun loadOfflineAlbumArtToImageView(imgView: ImageView,file: File){
            Picasso.with(this@album_list).load(file).resize(300 , 300).noFade().into(imgView)
        }
        fun setAlbumTitle(albumTitleTextView: TextView){
            albumTitleTextView.setText(inner_album_title)
        }
    }
    /**
     * Rows come straight from result_list_for_album at bind time, so every change to that list
     * must be followed by a notify call.
     */
    private inner class album_adapter: RecyclerView.Adapter<album_adapter.NumberViewHolder>() {
        inner class NumberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private var albumArtImageView: ImageView? = null
            private var albumArtTitle: TextView? = null

            init {
                albumArtImageView = itemView.findViewById(R.id.albumArt)
                albumArtTitle = itemView.findViewById(R.id.AlbumName)
            }

            /**
             * The click listener is set again on each bind because holders are reused; saving the
             * title before launching lets the list scroll back to this album on return.
             */
            fun bind(current_object: album_store , position:Int) {
                itemView.setOnClickListener(View.OnClickListener {
                    setOpenedAlbumPreferences(current_object.albumTitle)
                    var intent: Intent = Intent(this@album_list, album_show::class.java)
                    intent.putExtra("songId", current_object.songId)
                    intent.putExtra("albumTitle", current_object.albumTitle)
                    startActivity(intent)

                })

                current_object.setAlbumArt(albumArtImageView!!)
                current_object.setAlbumTitle(albumArtTitle!!)
            }

        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): NumberViewHolder {
            var inflater:LayoutInflater = LayoutInflater.from(applicationContext)
            val view:View = inflater.inflate(R.layout.album_blueprint , viewGroup , false)
            var albumNameView: TextView = view.findViewById<TextView>(R.id.AlbumName)
            // theme_handler with the "ALBUMS_LIST" key supplies the text colour and row
            // background; they are applied once per created view, not on each bind.
            albumNameView.setTextColor(theme_handler(this@album_list , "ALBUMS_LIST").getContrastColor())
            view.background = theme_handler(this@album_list , "ALBUMS_LIST").getAlbumsListLayout()
            return NumberViewHolder(view)
        }

        override fun onBindViewHolder(holder: NumberViewHolder, position: Int) {
            val current_object = result_list_for_album.get(position)
            holder.bind(current_object , position)
        }

        override fun getItemCount(): Int {
            return result_list_for_album.size
        }

    }
    private var album_adapter_holder: RecyclerView.Adapter<album_adapter.NumberViewHolder>? = null
    fun populateRecyclerView(){
        // Clearing and notifying first shows an empty list while the background rebuild runs.
        result_list_for_album.clear()
        album_adapter_holder!!.notifyDataSetChanged()
        doAsync {
            var songs:ArrayList<songList.Song>? = GlobalSongList().getSongList()
            if (songs == null){
                val songListLoader = songList(this@album_list)
                songListLoader.init()
                songs = songListLoader.getSongList()
                if(songs!!.size != 0){
                    GlobalSongList(songs)
                }
            }
            // One entry per distinct album; remember where the last opened album ends up
            var noOfSongs = songs!!.size
            var arr_of_albums = ArrayList<String>()
            // Filled here and handed to the adapter on the UI thread below.
            val albums = ArrayList<album_store>()
            var i: Int = 0
            while (i <noOfSongs ){
                val tempSong = songs[i]
                var album_title:String = tempSong.album
                var songID:Long = tempSong.ID
                // ArrayList.contains keeps the first occurrence of each title: songs with albums
                // A, B, A give entries A (first song's ID) and B.
                if(!arr_of_albums.contains(album_title)){
                    arr_of_albums.add(album_title)
                    albums.add(album_store(songID , album_title))
                    // The saved title is read from preferences for each new album; with "B" saved
                    // and albums A, B, the index becomes 1.
                    if(getPersistedAlbumTitle() == album_title){
                        previousOpenedAlbumId = albums.size - 1
                    }
                }
                i++
            }
            uiThread {
                // The reference is swapped only on the UI thread, so the adapter never sees a
                // half-built list.
                result_list_for_album = albums
                album_adapter_holder!!.notifyDataSetChanged()
                focusOnPreviousOpenedAlbum(previousOpenedAlbumId)
            }
        }
    }
    fun attach_album_adapter_to_recyclerview(){
        /*
                    Responsible for attaching layoutManager and adapter to the recyclerview view.
            */
        val recyclerView: RecyclerView = findViewById(R.id.album_recyclerView)
        Album_recyclerview = recyclerView
        val layoutManager = LinearLayoutManager(applicationContext)
        recyclerView.layoutManager = layoutManager
        // Row size does not depend on adapter contents, so RecyclerView can skip re-measuring
        // itself on data changes.
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled=false
        album_adapter_holder = album_adapter()
        recyclerView.adapter = album_adapter_holder
    }
    /**
     * Tapping the icon reveals the search field with a 300 ms slide, focuses it and requests the
     * soft keyboard; every text edit reruns the filter.
     */
    fun onClickSearchIcon(){
        val searchTermEditText:EditText = findViewById(R.id.searchTerm)
        // onResume calls this again on every return; the watcher below is added only once.
        if (findViewById<ImageView>(R.id.searchIcon).hasOnClickListeners()) return
        findViewById<ImageView>(R.id.searchIcon).setOnClickListener(View.OnClickListener {
            searchTermEditText.setVisibility(android.widget.TextView.VISIBLE)
            com.github.florent37.viewanimator.ViewAnimator.animate(searchTermEditText)

                    .slideLeft()
                    .duration(300)
                    .start()
            searchTermEditText.requestFocus()
            val imgr = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imgr.showSoftInput(searchTermEditText, InputMethodManager.SHOW_IMPLICIT)
            })


        searchTermEditText.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                SearchInSongListByNameOfSong(s.toString())

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        }

        )
    }
    /**
     * Filters albums by title using the activity's songList, not the global cache.
     */
    fun SearchInSongListByNameOfSong(albumToSearch:String){

        // An empty query (for example after deleting the last character) rebuilds the full
        // unfiltered list.
        if(albumToSearch.length != 0){
            result_list_for_album.clear()
            var noOfSongs = songList!!.size
            var arr_of_albums = ArrayList<String>()
            var i: Int = 0
            while (i <noOfSongs ){
                var album_title = songList!![i].album
                // Each title is tested once, at its first occurrence, so a matching album appears
                // once with its first song's ID.
                if(!arr_of_albums.contains(album_title)){
                    arr_of_albums.add(album_title)
                    // Case-insensitive substring match: "rock" matches "Classic Rock" and "ROCKS".
                    if(album_title.toLowerCase().contains(albumToSearch.toLowerCase())){
                        var songID:Long = songList!![i].ID
                        var albumName:String = songList!![i].album
                        result_list_for_album.add(album_store(songID,albumName))
                        album_adapter_holder!!.notifyDataSetChanged()
                    }
                }
                i++
            }
            // When nothing matched, no notify ran inside the loop, so this one is what removes the
            // rows left over from the clear above.
            if(result_list_for_album.size ==0){
                result_list_for_album.clear()
                album_adapter_holder!!.notifyDataSetChanged()
            }
        }else{
            result_list_for_album.clear()
            populateRecyclerView()
        }
    }
    /**
     * Saves the tapped title under "albumTitle"; commit writes synchronously before the next
     * activity starts.
     */
    fun setOpenedAlbumPreferences(album_title:String){
        val sharedPref = applicationContext.getSharedPreferences(
                "albumPersistanceLocation", Context.MODE_PRIVATE)
        var editor = sharedPref.edit()
        editor.putString("albumTitle" , album_title)
        editor.commit()
    }
    /**
     * Returns an empty string when no title has been saved, which matches no album title unless an
     * album itself has an empty name.
     */
    fun getPersistedAlbumTitle():String{
        val sharedPref = applicationContext.getSharedPreferences(
                "albumPersistanceLocation", Context.MODE_PRIVATE)
        var albumTitle = ""
        if(sharedPref.contains("albumTitle")){
            albumTitle= sharedPref.getString("albumTitle", null)
        }
        return albumTitle
    }
    fun focusOnPreviousOpenedAlbum(albumId:Int){
        // Jumps to the row without animation; the index comes from the freshly built list.
        Album_recyclerview!!.scrollToPosition(albumId)
    }
}
