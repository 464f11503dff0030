/*
 * Shows the playlists saved in the offline database as a scrolling list, and can poll for and show
 * an ad. onCreate starts the ad timer, wires the create button, attaches the adapter and then
 * loads the rows. The loader groups database rows by playlist name into playlist_store entries in
 * result_list_for_playlist, which the inner adapter reads by position. Tapping a row opens
 * show_playlist with the id and name as extras, and onPause stops the ad polling. The adapter must
 * be attached before loading, because the loader calls notifyDataSetChanged through a non-null
 * assertion on playlist_adapter_holder.
 */
package com.fenraria.fenraria.playlist

import android.database.Cursor
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.fenraria.fenraria.R
import com.fenraria.fenraria.ads.handle_ads
import com.fenraria.fenraria.local_databases.offline_database
import com.fenraria.fenraria.utils.theme_handler

import java.util.Timer
import java.util.TimerTask

class list_of_playlists : AppCompatActivity() {
    private var Playlist_recyclerview: RecyclerView? = null;
    private var playlist_adapter_holder: RecyclerView.Adapter<playlist_adapter.NumberViewHolder>? = null

    /**
     * Shared between the loader, which appends to it, and the adapter, which reads it; it is never
     * cleared, so loading a second time would append every group again.
     */
    private var result_list_for_playlist = ArrayList<playlist_store>();
    /**
     * Used by adHandle and cancelled in onPause or once the ad shows; a cancelled Timer cannot
     * schedule new tasks.
     */
    var timer: Timer? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView (R.layout.activity_list_of_playlists)
        // Must exist before adHandle runs, since adHandle dereferences it with !!.
        timer = Timer()
        adHandle()
        var goto_create_new_layout:ImageView = findViewById(R.id.createNewPlaylist);
        goto_create_new_layout.setOnClickListener{
            gotoCreateNewPlaylist()
        }
        attach_playlist_adapter_to_recyclerview()
        loadPlayListsInRecyclerView()
        var themeHandler = theme_handler(this,"LIST_OF_PLAYLISTS")
    }
    fun attach_playlist_adapter_to_recyclerview() {
        Playlist_recyclerview = findViewById(R.id.playListRecyclerView)
        val layoutManager = LinearLayoutManager(applicationContext)
        Playlist_recyclerview!!.layoutManager = layoutManager
        Playlist_recyclerview!!.setHasFixedSize(true)
        Playlist_recyclerview!!.setItemViewCacheSize(20)
        Playlist_recyclerview!!.isDrawingCacheEnabled = true
        Playlist_recyclerview!!.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        Playlist_recyclerview!!.isNestedScrollingEnabled = false
        playlist_adapter_holder = playlist_adapter()
        Playlist_recyclerview!!.adapter = playlist_adapter_holder
    }

    fun gotoCreateNewPlaylist(){
        startActivity(Intent(this,create_new_playlist_step1::class.java))
        // finish closes this list, so it is not left in the back stack behind the creation screen.
        finish()
    }

    // Rows are ordered by playlist; consecutive rows with the same name are grouped
    // into one entry with their track count and summed duration.
    fun loadPlayListsInRecyclerView(){
        var offline_db:offline_database = offline_database(this)
        var cursor: Cursor = offline_db.get_data_of_playlists_in_asc_order_of_playlistId()

        // Stays "0" when the cursor is empty; in that case the loop below is skipped as well, and
        // nothing is added.
        var last_row_id = "0"
        var row_id: String?
        var playlist_id:String
        var play_List_Name:String
        var each_song_duration:String
        var check_this_item = 0
        var check_this_item_name:String =" "

        var count  = 0
        var total_duration = 0
        // Records the id of the final row so the loop can tell when it has reached it; ids are
        // compared as strings.
        if (cursor.moveToLast()) {
            last_row_id = cursor.getString(cursor.getColumnIndex(offline_db.S_COL_1))
            cursor.moveToFirst()
        }

        if (cursor.moveToFirst()){
            do {
                row_id = cursor.getString(cursor.getColumnIndex(offline_db.S_COL_1))
                playlist_id = cursor.getString(cursor.getColumnIndex(offline_db.S_COL_2)).toString()
                play_List_Name = cursor.getString(cursor.getColumnIndex(offline_db.S_COL_3)).toString()
                each_song_duration = cursor.getString(cursor.getColumnIndex(offline_db.S_COL_6))

                // Reaching the last row, when it belongs to the current group (or starts one),
                // closes that group with this row counted in (count+1), so the final group is
                // emitted here rather than after the loop.
                if (row_id == last_row_id && (check_this_item == 0 || play_List_Name == check_this_item_name)){
                    total_duration = total_duration + each_song_duration.toInt()
                    result_list_for_playlist.add(playlist_store(playlist_id,play_List_Name,(count+1).toString() ,total_duration.toString()))
                    break
                }

                // check_this_item 0 means no group is open, so this row starts one and takes its
                // name.
                if(check_this_item == 0){
                    check_this_item_name = play_List_Name
                    check_this_item = 1
                    count = count+1
                    total_duration = total_duration + each_song_duration.toInt()
                }else{
                    if (play_List_Name == check_this_item_name){
                        count = count+1
                        total_duration = total_duration + each_song_duration.toInt()
                    }else{
                        // The name changed, so the open group is emitted; its id is read from the
                        // previous row, the last row of that group. Example: rows A 1000, A 2000,
                        // B 3000 emit A with 2 tracks and 3000 here. The cursor ends one row back,
                        // so moveToNext in the while re-reads the B row with no group open. If B
                        // is the last row, the check above then emits it with count 1.
                        cursor.moveToPrevious()
                        play_List_Name = cursor.getString(cursor.getColumnIndex(offline_db.S_COL_3)).toString()
                        playlist_id = cursor.getString(cursor.getColumnIndex(offline_db.S_COL_2)).toString()
                        result_list_for_playlist.add(playlist_store(playlist_id,check_this_item_name,count.toString() ,total_duration.toString()))
                        cursor.moveToNext()
                        cursor.moveToPrevious()
                        count = 0
                        check_this_item = 0
                        total_duration = 0
                        check_this_item_name = play_List_Name
                    }
                }
            }while (cursor.moveToNext())
            // Runs only when the cursor had at least one row.
            playlist_adapter_holder!!.notifyDataSetChanged()
        }
        cursor.close()
        // With no groups built, the empty-list note is made visible.
        if (result_list_for_playlist.size==0){
            val no_playlist_note:TextView = findViewById(R.id.noPlaylistNote)
            no_playlist_note.visibility = View.VISIBLE
        }
    }
    /**
     * One grouped playlist; the track count and the summed duration are kept as strings and only
     * parsed when formatted.
     */
    inner class playlist_store(private val Play_List_Id: String, private val Playlist_Name: String, private val no_of_tracks: String, private val total_duration: String){
        fun getPlayListId(): String {
            return Play_List_Id
        }
        fun getPlayListName(): String {
            return Playlist_Name
        }
        fun getNoOfTracks(): String {
            return no_of_tracks
        }
        /**
         * Treats total_duration as milliseconds and pads each part to two digits. Example: 125000
         * gives 125 s, then "02:05". Minutes are not wrapped at 60, so 3600000 gives "60:00".
         */
        fun getFormatedDuration():String{
            var seconds = ((total_duration.toInt() / 1000) % 60).toString()
            var minutes = ((total_duration.toInt() / 1000)/60).toString()

            if (minutes.length==1){
                minutes = "0$minutes"
            }
            if (seconds.length == 1){
                seconds = "0$seconds"
            }
            return minutes+":"+seconds
        }
    }


    // recyclerView adapter block
    inner class playlist_adapter: RecyclerView.Adapter<playlist_adapter.NumberViewHolder>() {
        override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            viewType: Int
        ): NumberViewHolder {
            val layoutIdForListItem = R.layout.playlist_blueprint
            val inflater = LayoutInflater.from(applicationContext)
            val view = inflater.inflate(layoutIdForListItem,viewGroup,false)
            // Each new row view gets its background and name colour from a theme_handler built for
            // this screen.
            var themeHandler = theme_handler(this@list_of_playlists,"LIST_OF_PLAYLISTS")
            view.background = themeHandler.getTracksListLayout()
            var playListNameTextView: TextView = view.findViewById(R.id.playlistName)
            playListNameTextView.setTextColor(
                theme_handler(this@list_of_playlists,"LIST_OF_PLAYLISTS").getContrastColor())
            return NumberViewHolder(view)
        }
        override fun onBindViewHolder(
            holder: NumberViewHolder,
            position: Int
        ) {
            // The position indexes straight into the shared list that getItemCount sizes.
            val current_object: playlist_store = result_list_for_playlist[position]
            holder.bind(current_object,position)
        }
        override fun getItemCount(): Int {
            return result_list_for_playlist.size
        }
        inner class NumberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private var playlistImageView: ImageView
            internal var playListNameTextView: TextView
            private var playListNoOfTracksTextView: TextView
            private var totalDurationTextView: TextView
            fun bind(
                current_object: playlist_store,
                position: Int
            ) {
                // Set again on every bind, so a recycled view opens the playlist it now shows.
                itemView.setOnClickListener {
                    openShowPlayList(current_object.getPlayListId(),
                        current_object.getPlayListName(),
                        playListNameTextView
                    )
                }
                playListNameTextView.text = current_object.getPlayListName()
                playListNoOfTracksTextView.text = current_object.getNoOfTracks()
                totalDurationTextView.text = current_object.getFormatedDuration()
            }
            init {
                playlistImageView = itemView.findViewById(R.id.playlistImageView)
                playListNameTextView = itemView.findViewById(R.id.playlistName)
                playListNoOfTracksTextView = itemView.findViewById(R.id.noOfTracks)
                totalDurationTextView = itemView.findViewById(R.id.totalDuration)
            }
        }

    }
    fun openShowPlayList(playlistId:String,playListName:String,playListNameView:TextView){
        // show_playlist receives the name under "playListName" and the id under "playListId".
        val mainIntent = Intent(this,show_playlist::class.java)
        mainIntent.putExtra("playListName",playListName)
        mainIntent.putExtra("playListId",playlistId)
        startActivity(mainIntent)
    }
    /**
     * Runs only when the ads status check passes. It starts a load, then checks on the UI thread
     * right away and every 3000 ms. It cancels the timer after showing, so this timer shows the ad
     * at most once.
     */
    fun adHandle(){
        val ads = handle_ads(this)
        if (ads.PlaylistListShowAdStatus()){
            ads.PlaylistListShow_ad_load()
            timer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        if (ads.isPlaylistListShowAdLoaded()){
                            ads.PlaylistListShow_ad_show()
                            timer!!.cancel()
                        }
                    }
                }
            }, 0, 3000)
        }
    }

    override fun onPause() {
        super.onPause()

        try {
            // Stops the polling when the screen leaves the foreground; calling cancel on a Timer
            // that is already cancelled has no effect, and the catch covers a timer that was never
            // created.
            timer!!.cancel()

        }catch (e:java.lang.NullPointerException){}

    }
}
