/*
 * Shows a scrollable list of distinct artist names taken from the device song list, with a search
 * box that filters it and a memory of the last artist tapped. onResume attaches a fresh adapter
 * and loads the song list off the main thread, either from GlobalSongList or by scanning with
 * songList and caching a non-empty result. It then fills the list and wires up the search icon.
 * The adapter reads result_list_for_artist directly, so each change to that field is followed by
 * notifyDataSetChanged. Tapping a row stores the artist name in shared preferences and opens
 * artist_show, and the next fill scrolls back to that artist's row.
 */
package com.fenraria.fenraria

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.github.florent37.viewanimator.ViewAnimator
import com.fenraria.fenraria.Global.GlobalSongList
import com.fenraria.fenraria.utils.circularTransformation
import com.fenraria.fenraria.utils.songList
import com.fenraria.fenraria.utils.theme_handler
import com.squareup.picasso.Picasso

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

@Suppress("DEPRECATION")
class artists_list : AppCompatActivity() {

    private var Artist_recyclerview: RecyclerView? = null
    var artist_adapter_holder: RecyclerView.Adapter<artist_adapter.NumberViewHolder>? = null
    /**
     * Set by onResume's background load; the search filter reads it, so searching relies on that
     * load having finished.
     */
    var songList: ArrayList<songList.Song>? = null
    /**
     * Backing list for the adapter; rows are rebuilt from it on every notifyDataSetChanged.
     */
    var result_list_for_artist: ArrayList<artist_store> = ArrayList()
    private var songClass: songList? = null

    /**
     * Row index of the persisted artist in the deduplicated list, used for scrolling; it starts at
     * 0, the top row.
     */
    private var previousOpenedartistId: Int = 0

    fun getPreviousOpenedartistId(): Int {
        return previousOpenedartistId
    }

    fun setPreviousOpenedartistId(previousOpenedartistId: Int) {
        this.previousOpenedartistId = previousOpenedartistId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_artists_list)
    }

    /**
     * Rebuilds the full artist list in the background, dropping duplicate names and keeping
     * first-appearance order, then scrolls to the remembered artist.
     */
    fun populateRecyclerView() {
        // Emptying and notifying first clears the old rows from the screen while the background
        // work runs.
        this.result_list_for_artist.clear()
        artist_adapter_holder!!.notifyDataSetChanged()
        //check if there preivous opened artist
        doAsync {
            // Do something in a background thread
            var songs = GlobalSongList().getSongList()
            if (songs == null) {
                val songListClass = songList(this@artists_list)
                songListClass.init()
                songs = songListClass.getSongList()
                // Only a non-empty result is cached, so an empty library is scanned again on the
                // next call.
                if (songs!!.size != 0) {
                    GlobalSongList(songs)
                }
            }

            val list_size = songs!!.size
            var artist_names: ArrayList<String> = ArrayList()
            // Filled here and handed to the adapter on the UI thread below.
            val artists = ArrayList<artist_store>()
            for (i in 0 until list_size) {
                val artist = songs!!.get(i).artist
                val id = songs!!.get(i).ID
                //avoid duplicates
                if (!artist_names.contains(artist.toString())) {
                    artist_names.add(artist.toString())
                    artists.add(artist_store(artist))
                    // Index is taken after the add, so for artists A, B, A, C with C persisted the
                    // list is [A, B, C] and the index is 2.
                    if (getPersistedAlbumTitle().toString() == artist.toString()) {
                        setPreviousOpenedartistId(artists.size - 1)
                    }
                }

            }
            // The finished list is swapped in on the main thread, so the adapter never reads a
            // list that is still being built.
            uiThread {
                // executes in main thread after completion of
                // operation performed in background
                this@artists_list.result_list_for_artist = artists
                this@artists_list.artist_adapter_holder!!.notifyDataSetChanged()
                // Scrolling comes after the notify so the target row exists.
                focusOnPreviousOpenedartist(getPreviousOpenedartistId())
            }
        }
    }


    /**
     * Creates a new adapter and layout manager on each call; onResume calls it before anything
     * uses artist_adapter_holder.
     */
    fun attach_artist_adapter_to_recyclerview() {
        // Obtain a reference to the RecyclerView from the inflated view
        Artist_recyclerview = findViewById<RecyclerView>(R.id.artist_recyclerView)
        // Create a linear layout manager to assign it to our RecyclerView
        Artist_recyclerview!!.setLayoutManager(LinearLayoutManager(this.applicationContext))
        Artist_recyclerview!!.setHasFixedSize(true)
        Artist_recyclerview!!.setNestedScrollingEnabled(false)
        // Finally, assign the adapter to the RecyclerView
        artist_adapter_holder = artist_adapter()
        Artist_recyclerview!!.setAdapter(artist_adapter_holder)
    }

    /**
     * Hooks the search icon and search box; the listener check below keeps repeat calls from
     * stacking watchers.
     */
    fun onClickSearchIcon() {
        val searchTermEditText = findViewById<EditText>(R.id.searchTerm)
        val searchIcon = findViewById<ImageView>(R.id.searchIcon)
        // onResume calls this again on every return; the watcher below is added only once.
        if (searchIcon.hasOnClickListeners()) return
        // Tapping the icon reveals the hidden box with a 300 ms slide, focuses it and asks for the
        // soft keyboard.
        searchIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                searchTermEditText.setVisibility(View.VISIBLE)
                ViewAnimator.animate(searchTermEditText)
                        .slideLeft()
                        .duration(300)
                        .start()
                // focus on text editor
                searchTermEditText.requestFocus()
                // keyboard open
                var imm: InputMethodManager =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(searchTermEditText, InputMethodManager.SHOW_IMPLICIT)
            }
        })

        //onChange
        // filter artist list on the basis of the search term
        searchTermEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Every edit reruns the filter with the whole current text.
                SearchInSongListByNameOfSong(editable.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * Filters artists by case-insensitive substring match over the song list. For example, "ab"
     * keeps "ABBA" and "Cab". Each name is deduplicated before matching, so it is tested only
     * once.
     */
    fun SearchInSongListByNameOfSong(artistToSearch: String): Unit {
        if (artistToSearch.length != 0) {
            result_list_for_artist.clear()
            val list_size = songList!!.size
            var artist_names: ArrayList<String> = ArrayList()
            for (i in 0 until list_size) {
                val artist = songList!!.get(i).artist
                if (!artist_names.contains(artist.toString())) {
                    artist_names.add(artist.toString())
                    //artist containing search term
                    var lower = artist.toLowerCase()
                    var upper = artistToSearch.toLowerCase()
                    if (lower.contains(upper)) {
                        result_list_for_artist.add(artist_store(artist))
                        this@artists_list.artist_adapter_holder!!.notifyDataSetChanged()
                    }
                }
            }
            if (result_list_for_artist.size == 0) {
                result_list_for_artist.clear()
                this@artists_list.artist_adapter_holder!!.notifyDataSetChanged()
            }
        } else {
            result_list_for_artist.clear()
            this@artists_list.populateRecyclerView()
        }
    }

    /**
     * The adapter is attached first because populateRecyclerView dereferences it.
     */
    override fun onResume() {
        super.onResume()
        this.attach_artist_adapter_to_recyclerview()
        doAsync {
            // Do something in a background thread
            songList = GlobalSongList().getSongList()
            if (songList == null) {
                val songListClass = songList(this@artists_list)
                songListClass.init()
                songList = songListClass.getSongList()
                if (songList != null) {
                    if (songList!!.size != 0) {
                        GlobalSongList(songList)
                    }
                }
            }
            uiThread {
                // executes in main thread after completion of
                // operation performed in background
                populateRecyclerView()
                // The search is wired only after songList is loaded, since the filter reads that
                // field.
                onClickSearchIcon()
            }
        }
    }

    /**
     * Holds one artist name for a row of the list.
     */
    inner class artist_store(artistName: String) {
        private var innerArtistName: String = artistName
        fun getArtistName(): String {
            return this.innerArtistName.toString()
        }
    }

    /**
     * commit writes synchronously, so the name is stored before artist_show starts.
     */
    fun setOpenedArtistPreferences(artist_title: String): Unit {
        val editor: SharedPreferences.Editor = applicationContext.getSharedPreferences("artistPersistanceLocation", Context.MODE_PRIVATE).edit()
        editor.putString("artistTitle", artist_title)
        editor.commit()
    }

    /**
     * Reads the name saved by setOpenedArtistPreferences from the same file and key, returning an
     * empty string when none is stored.
     */
    fun getPersistedAlbumTitle(): String {
        val prefs = applicationContext.getSharedPreferences("artistPersistanceLocation", Context.MODE_PRIVATE)

        var returnValue = ""

        if (prefs.contains("artistTitle")) {
            returnValue = prefs.getString("artistTitle", null)
        }
        return returnValue
    }

    fun focusOnPreviousOpenedartist(artistId: Int) {
        Artist_recyclerview!!.scrollToPosition(artistId)
    }

    /**
     * Binds result_list_for_artist to rows of the artist_blueprint layout.
     */
    inner class artist_adapter() : RecyclerView.Adapter<artist_adapter.NumberViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): NumberViewHolder {
            val layoutIdForListItem = R.layout.artist_blueprint
            val inflater = LayoutInflater.from(applicationContext)
            val view = inflater.inflate(layoutIdForListItem, viewGroup, false)
            val viewHolder = NumberViewHolder(view)
            // Theme colour and background are applied once per created row, not on each bind.
            view.findViewById<TextView>(R.id.artistName).setTextColor(theme_handler(this@artists_list, "ARTISTS_LIST").getContrastColor())
            view.setBackground(theme_handler(this@artists_list, "ARTISTS_LIST").getTracksListLayout())
            return viewHolder
        }

        override fun onBindViewHolder(holder: NumberViewHolder, position: Int) {
            val current_object: artist_store = result_list_for_artist!!.get(position)
            holder.bind(current_object, position)
        }

        override fun getItemCount(): Int {
            return result_list_for_artist!!.size
        }

        /**
         * Caches the name and image views of one row so bind does not look them up again.
         */
        inner class NumberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val artist_name_view: TextView
            private val artistImage: ImageView


            init {
                artist_name_view = itemView.findViewById<TextView>(R.id.artistName)
                artistImage = itemView.findViewById<ImageView>(R.id.artistImage)

            }

            /**
             * A new click listener is set on each bind, so a recycled row opens the artist it
             * currently shows.
             */
            fun bind(current_object: artist_store, position: Int) {
                itemView.setOnClickListener {

                    setOpenedArtistPreferences(current_object.getArtistName())
                    val intent = Intent(this@artists_list, artist_show::class.java)
                    intent.putExtra("artistName", current_object.getArtistName())
                    startActivity(intent)
                }
                // Every row gets the same bundled icon, resized to 150 by 150 and cropped to a
                // circle.
                Picasso.with(this@artists_list).load(R.drawable.artist_profile_icon).transform(circularTransformation().transformation()).resize(150, 150).into(artistImage);
                artist_name_view.setText(current_object.getArtistName())
            }
        }
    }
}
