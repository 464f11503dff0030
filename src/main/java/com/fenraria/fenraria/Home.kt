/*
 * Runs the app's home screen: once storage permission is granted it loads the device song list,
 * binds MusicService, fills the track, album and artist counters and three horizontal lists
 * (favourites, the newest songs, tools), and starts background jobs and prompts. Control enters
 * through onCreate, or through onRequestPermissionsResult when permission arrives later, and both
 * lead into init_HOME. The activity's songList is the shared source: favourite and recently added
 * rows keep their index into it, and livePlay receives that index as the "position" extra.
 * musicConnection stores the bound service in musicSrv, which supplies the playing song's index
 * for the floating button. SharedPreferences flags and counters decide when the first-install
 * screen, the share prompts, the theme tooltip and the home ad appear.
 */
package com.fenraria.fenraria

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.PersistableBundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.fenraria.fenraria.ASO.app_ratings
import com.fenraria.fenraria.ASO.app_share_splash_screen
import com.fenraria.fenraria.ASO.whatsApp_share
import com.fenraria.fenraria.Global.GlobalSongList
import com.fenraria.fenraria.ads.handle_ads
import com.fenraria.fenraria.local_databases.offline_database
import com.fenraria.fenraria.ringToneMaker.pick_song_for_ringtone_maker
import com.fenraria.fenraria.playlist.list_of_playlists
import com.fenraria.fenraria.runtimePermissions.getPermissions
import com.fenraria.fenraria.services.EveryDayNotifications
import com.fenraria.fenraria.services.MusicService
import com.fenraria.fenraria.services.MyFirebaseMessagingService
import com.fenraria.fenraria.services.app_share
import com.fenraria.fenraria.utils.circularTransformation
import com.fenraria.fenraria.utils.songList
import com.fenraria.fenraria.utils.songList.Song
import com.fenraria.fenraria.utils.theme_handler
import com.snatik.storage.Storage
import com.squareup.picasso.Picasso
import com.tooltip.Tooltip

import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections
import java.util.Timer
import java.util.TimerTask

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Activity behind the home layout; the inner adapter and store classes read this activity's fields
 * (the result lists, albumArtDirectory, storage) directly, so they only work while attached to it.
 */
class Home : AppCompatActivity() {
    //    song list variable
    var songClass: songList? = null

    //    jobschedular variables
    var jobschedular: JobScheduler? = null
    /**
     * Job ID for the daily share job. JobScheduler replaces a pending job that has the same ID, so
     * scheduling again on every launch keeps one job instead of adding copies; the every-day
     * notification job uses ID 3, so the two never replace each other.
     */
    private val jobschedularCode = 1

    //    local path string
    var storage: Storage? = null
    /**
     * Set in init_HOME from the storage module's external directory; it stays null until storage
     * permission has been granted.
     */
    var path: String? = null

    //    albums directory
    var albumArtDirectory: String? = null

    //    foreground notification settings
    val CHANNEL_ONE_ID = "com.fenraria.fenraria.ONE"
    val CHANNEL_ONE_NAME = "Channel One"
    var NOTIFICATION_ID = 3

    //    music service variables
    var musicSrv: MusicService? = null

    //  provide songs to the on now layout
    var songList = ArrayList<Song>()

    //    tooltip show
    var tooltip: Tooltip? = null

    //    this is the empty layout which is shown on live play
    var item: ConstraintLayout? = null
    /**
     * Inflated once in init_HOME and reused; the fab listener adds it to item, and onPause or a
     * tap on the row removes it again.
     */
    var child: View? = null

    //    favourite list variable
    private var result_list_for_favourite = ArrayList<favourite_store>()
    private var Favourite_recyclerview : RecyclerView? = null
    /**
     * Each adapter field is replaced whenever its attach_* method runs, so notifyDataSetChanged
     * must go to the adapter currently set on the RecyclerView.
     */
    private var favourite_adapter_holder: RecyclerView.Adapter<favourite_adapter.NumberViewHolder>? = null

    //    tools list variable
    private var result_list_for_tools = ArrayList<tools_store>()
    private var Tools_recyclerview: RecyclerView? = null
    private var tools_adapter_holder: RecyclerView.Adapter<tools_adapter.NumberViewHolder>? = null

    //    recently added Songs array variable
    private var result_list_for_recently_added = ArrayList<recently_added_store>()
    private var recently_added_recyclerview: RecyclerView? = null
    private var recently_added_adapter_holder: RecyclerView.Adapter<recently_added_adapter.NumberViewHolder>? = null

    /**
     * Created only in onCreate when the ad path applies; in all other cases it stays null, and
     * onPause catches the resulting NullPointerException.
     */
    var timer : Timer?= null
    /**
     * Stays 0 until adHandle shows the home ad, then becomes 1; openTracksList forwards it as the
     * "adStatus" extra.
     */
    var AD_SHOWN_FLAG = 0

    /**
     * Called when the activity already exists and gets a new intent; init_HOME checks the same
     * extra on first creation, so both paths open the share sheet.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("fromForegroundService")) {
            openShareLayout()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window flags are set before setContentView so the layout is inflated into a
        // fullscreen window.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_home)
        //    if user is not a first time installer, handle the home ad
        if (applicationContext.getSharedPreferences("firstInstaller", Context.MODE_PRIVATE).contains("firstInstall") && !intent.hasExtra("comingFromFirstInstaller")) {
            // Reached only when the firstInstall flag already exists and first_install did not
            // start this launch, so neither the very first run nor the hand-off from first_install
            // starts the ad timer.
            timer = Timer()
            adHandle()
        }
        //    checking if user has granted permission or not
        if (getPermissions(this).getStoragePermission()) {
            // Without permission nothing else is set up here; onRequestPermissionsResult calls
            // init_HOME later if request code 1 returns granted.
            init_HOME()
        }
    }

    //    this block will run when 1. user open app first time 2.user open app later
    fun init_HOME() {
        //    initializing storage module
        storage = Storage(applicationContext)
        path = storage!!.getExternalStorageDirectory()
        // Cached cover art is stored here as "<song id>.bmp"; for example, song id 42 maps to
        // <external dir>/.FenraRia/Album Art/42.bmp.
        albumArtDirectory = path + File.separator + ".FenraRia" + File.separator + "Album Art"

//    if user is first time installer
        isUserFirstTimeInstaller()
//       handling the notifications bar
        if (intent.hasExtra("fromForegroundService")) {
            // The same extra is handled in onNewIntent when the activity is reused instead of
            // created.
            openShareLayout()
        }

        //    rate us
        val appRatings = app_ratings(this)
        appRatings.handleAppRating()

        //    initializing songclass
        songClass = songList(this)
        // init must run before getSongList and before the counters in setNoOfTracksAlbumsArtists
        // read songClass.
        songClass!!.init()
        songList = songClass!!.getSongList()

        //    binding service to provide song play activity
        var intent: Intent? = Intent(applicationContext, MusicService::class.java)
        // The bind is tried through the application context first; only when that call returns
        // false is it repeated with the activity as context. Either way musicSrv stays null until
        // musicConnection.onServiceConnected runs.
        var value = applicationContext.bindService(intent, musicConnection, Context.BIND_AUTO_CREATE)
        if (!value) {
            intent = Intent(this@Home, MusicService::class.java)
            bindService(intent, musicConnection, Context.BIND_AUTO_CREATE)
        }

        //    on click icons
        onClickTracksIcon()
        onClickAlbumsIcon()
        onClickArtistIcon()

        //    no of tracks numbers
        setNoOfTracksAlbumsArtists()

        item = findViewById(R.id.now_playing_layout)
        // Inflated with item as parent only for layout params (attach is false), so the row is not
        // shown until the fab is tapped.
        child = layoutInflater.inflate(R.layout.track_blueprint, item, false)
        onShareIconClicked()

        //    jobschedular work code starts from here
        // get an instance of JobSchedular
        jobschedular = applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // jobschedular must be assigned on the line above before this call and
        // ScheduleEveryDayNotificationsJob, since both dereference it.
        schedulTheJobForAppSharing()

        //    Schedule Every Day Notification Job
        ScheduleEveryDayNotificationsJob()

        //    load tools
        loadTools()

        //    This is the global song list which is provide songs to the MusicService
        GlobalSongList(songList)

        //   on tap theme buttton
        onClickThemeIcon()

        //    restrict user to use app until whatsApp share
        restrictUserToUseAppUntilWhatsAppShare()

        //     Initialize Firebase to get push notifications
        MyFirebaseMessagingService()

        //   check for app update
        checkForAppUpdate()

        // Cleared first so a second run of init_HOME, for example after the permission callback,
        // does not append the newest songs twice.
        result_list_for_recently_added.clear()
        attach_tracks_adapter_to_recently_added_recyclerview()
        loadRecentlyAddedSongList()
    }

    //    fun to check if user is first time installer or not
    fun isUserFirstTimeInstaller() {
        val sharedPreferences: SharedPreferences = applicationContext.getSharedPreferences("firstInstaller", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // The first call stores the flag with a synchronous commit, opens first_install and
        // finishes this activity; finish() does not return early, so the rest of init_HOME still
        // runs in that call.
        if (!sharedPreferences.contains("firstInstall")) {
            editor.putString("firstInstall", "1")
            editor.commit()
            openFirstInstallLoadingWindow()
            finish()
        }
    }

    //    fun to open loading window
    fun openFirstInstallLoadingWindow(){
        startActivity(Intent(this, first_install::class.java))
    }

    //    float button handling
    fun init_fab_button() {
        // The fab is only made visible when the service reports a first song as played; otherwise
        // its visibility is left as the layout set it, but the click listener is still attached.
        if (musicSrv!!.firstSongIsPlayed == 1) {
            findViewById<ImageView>(R.id.fab).visibility = View.VISIBLE
        }
        onClickPlayingFabButton()
    }

    //    on click float button

    fun onClickPlayingFabButton() {
        // A tap spins and fades out the fab, slides in the now-playing row and fills it from the
        // song at the service's current index.
        findViewById<ImageView>(R.id.fab).setOnClickListener {
            // The faded fab still takes taps; the row is added only while it is not shown yet.
            if (child!!.parent == null) item!!.addView(child)

            ViewAnimator.animate(findViewById(R.id.fab)).rotation(360F).fadeOut().duration(300L).start()
            ViewAnimator.animate(item).slideBottom().duration(300).start()

            // The index from the service is looked up in this activity's songList, so both must
            // list songs in the same order for the right title to show.
            val songPlaying = songList.get(musicSrv!!.getSongIndexInSongList())
            // A non-zero length selects the song's own art; otherwise the default tracks icon is
            // loaded, both cropped circular at 100x100.
            if (songPlaying.getAlbumArt().length().toInt() != 0) {
                Picasso.with(this@Home).load(songPlaying.getAlbumArt()).transform(circularTransformation().transformation()).resize(100, 100).into(child!!.findViewById<ImageView>(R.id.albumArtImageView))
            } else {
                Picasso.with(this@Home).load(R.drawable.tracks_icon).transform(circularTransformation().transformation()).resize(100, 100).into(child!!.findViewById<ImageView>(R.id.albumArtImageView))
            }
            child!!.findViewById<TextView>(R.id.titleTextview).text = songPlaying.gettitle()
            child!!.findViewById<TextView>(R.id.artistTextview).text = songPlaying.artist
            child!!.findViewById<TextView>(R.id.durationTextview).text = songPlaying.getFormatedDuration()
            // Tapping the row opens livePlay at the playing index, then empties item and fades the
            // fab back in so the next fab tap can add the row again.
            child!!.setOnClickListener {
                val i = Intent(this@Home, livePlay::class.java)
                i.putExtra("openByWidget", "1")
                i.putExtra("position", musicSrv!!.getSongIndexInSongList().toString())
                startActivity(i)
                item!!.removeAllViews()
                ViewAnimator.animate(findViewById(R.id.fab)).fadeIn().duration(3).start()

            }
        }
    }

    override fun onPause() {
        super.onPause()
        // item is null when init_HOME never ran (no permission yet), so the row cleanup is
        // skipped.
        if (item != null) {
            item!!.removeAllViews()
            ViewAnimator.animate(findViewById(R.id.fab)).fadeIn().duration(3).start()
        }
        try {
            // A cancelled java.util.Timer cannot take new tasks, and onResume never creates a new
            // one, so once paused this instance stops polling for the ad.
            timer!!.cancel()
        }catch (e : NullPointerException){
        }
    }

    override fun onResume() {
        super.onResume()
        // The theme is applied on every resume, so changes made in Colortheme show when returning
        // here.
        theme_handler(this, "HOME")
        // musicSrv is null until the service connects; in that case onServiceConnected calls
        // init_fab_button instead.
        if(musicSrv != null ){
            init_fab_button()
            val player = musicSrv!!.player
            // The fab shows drawable "a" while the player is playing and pause_icon otherwise.
            if (player!!.isPlaying) {
                findViewById<ImageView>(R.id.fab).setImageResource(R.drawable.a)
            } else {
                findViewById<ImageView>(R.id.fab).setImageResource(R.drawable.pause_icon)
            }
        }
        // The favourites list is rebuilt on every resume with a fresh adapter, so favourites added
        // or removed on other screens show up here.
        result_list_for_favourite.clear()
        attach_tracks_adapter_to_favourite_recyclerview()
        loadFavouriteSongList()
        showThemeToolTip()
    }

    //    setting no of tracks number
    fun setNoOfTracksAlbumsArtists() {
        // Album and artist counts are the sizes of the arrays songList builds; the track count
        // comes from its noOfTracks.
        val albumNameArrayList = songClass!!.albumTitleArray
        val artistsNameArrayList = songClass!!.getArtistsNameArray()
        val albumNumbers = albumNameArrayList.size
        val artistNumbers = artistsNameArrayList.size
        val trackNumbers = songClass!!.noOfTracks
        val trackNo = findViewById<TextView>(R.id.noOfTracks)
        trackNo.text = trackNumbers.toString()
        val albumNo = findViewById<TextView>(R.id.noOfAlbums)
        albumNo.text = albumNumbers.toString()
        val artistNo = findViewById<TextView>(R.id.noOfArtists)
        artistNo.text = artistNumbers.toString()
    }

    //    on click tracks icon
    fun onClickTracksIcon() {
        // The whole tile layout and its icon both open the list, so a tap anywhere on the tile
        // works.
        findViewById<ConstraintLayout>(R.id.tracks_icon_layout).setOnClickListener { openTracksList() }
        findViewById<ImageView>(R.id.track_icon).setOnClickListener { openTracksList() }
    }

    //    open tracks list
    fun openTracksList() {
        var i = Intent(this, tracks_list::class.java)
        // The extra is a string, "0" or "1", taken from AD_SHOWN_FLAG at the moment of the tap.
        i.putExtra("adStatus",AD_SHOWN_FLAG.toString())
        startActivity(i)
    }

    //    on click Albums icon

    fun onClickAlbumsIcon() {
        findViewById<ConstraintLayout>(R.id.album_icon_layout).setOnClickListener { openAlbums() }
        findViewById<ImageView>(R.id.album_icon).setOnClickListener { openAlbums() }
    }

    //    open albums list function

    fun openAlbums() {
        startActivity(Intent(this, album_list::class.java))
    }

    //    on click Artist icon
    fun onClickArtistIcon() {
        findViewById<ConstraintLayout>(R.id.artist_icon_layout).setOnClickListener { openArtists() }
        findViewById<ImageView>(R.id.artist_icon).setOnClickListener { openArtists() }
    }

    //    open Artists list
    fun openArtists() {
        startActivity(Intent(this, artists_list::class.java))
    }

    override fun onDestroy() {
        super.onDestroy()
        var intent: Intent? = Intent(applicationContext, MusicService::class.java)
        // Binds through the application context again; only when that call reports success is
        // musicConnection unbound from the application context.
        var value = applicationContext.bindService(intent, musicConnection, Context.BIND_AUTO_CREATE)
        if (value) {
            applicationContext.unbindService(musicConnection)
        }
        // A tooltip still showing when the activity is destroyed is dismissed here, since its 3
        // second timer may not have fired yet.
        if(tooltip != null){
            tooltip!!.dismiss()
        }
    }

    //    code for music connection
    val musicConnection: ServiceConnection = object : ServiceConnection {

        // Runs on the main thread after the bind succeeds; it stores the service, calls its
        // setList, then sets up the fab, which needs musicSrv to be non-null.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as MusicService.MusicBinder
            //get service
            musicSrv = binder.getService()
            //pass list
            musicSrv!!.setList()
            init_fab_button()
        }

        // Nothing is reset here, so musicSrv keeps pointing at the disconnected service object.
        override fun onServiceDisconnected(name: ComponentName) {

        }
    }

    fun onShareIconClicked(){
        findViewById<ImageView>(R.id.shareIcon).setOnClickListener {
            openShareLayout()
        }
    }

    /**
     * Opens the system share sheet with the store link string as plain text; the chooser shows any
     * app that takes ACTION_SEND with text/plain.
     */
    fun openShareLayout() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_playstore_link))
        sendIntent.type = "text/plain"
        startActivity(sendIntent)
    }

    fun schedulTheJobForAppSharing() {
        // Periodic job every 86400000 ms, that is 24 hours, kept across reboots through
        // setPersisted(true); it runs the app_share service.
        jobschedular!!.schedule(JobInfo.Builder(jobschedularCode, ComponentName(this, app_share::class.java)).setPersisted(true).setPeriodic(86400000).build())
        val sharedPreferences: SharedPreferences = applicationContext.getApplicationContext().getSharedPreferences("share_app_splashscreen", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // The first run only records the current time in milliseconds, so the share splash never
        // opens on the first launch.
        if (!sharedPreferences.contains("time")) {
            editor.putString("time", System.currentTimeMillis().toString())
            editor.commit()
        } else {
            val time = sharedPreferences.getString("time", "")
            //        30 days
            if (time.toLong() < (System.currentTimeMillis() - 2592000000)) {
                // Example: time stored at T and the app opened at T plus 31 days, so the stored
                // value is below now minus 30 days; the time is reset to now and the splash opens,
                // and it won't open again for another 30 days.
                editor.putString("time", System.currentTimeMillis().toString())
                editor.commit()
                openAppShareSplashScreen()
            }
        }
    }

    fun openAppShareSplashScreen() {
//        open - share app splash screen
        startActivity(Intent(this, app_share_splash_screen::class.java))
    }

    /**
     * Each call marks the next missing key window_opened_1 to window_opened_6, so the first six
     * calls only count. window_opened_7 is never written, so from the seventh call on every call
     * reaches openWhatsAppShareScreen.
     */
    fun restrictUserToUseAppUntilWhatsAppShare() {
        //            7 times window opened
        val sharedPreferences: SharedPreferences = applicationContext.getSharedPreferences("whatsApp_share", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        if (!sharedPreferences.contains("window_opened_1")) {
            editor.putString("window_opened_1", "1")
            editor.commit()
        } else if (!sharedPreferences.contains("window_opened_2")) {
            editor.putString("window_opened_2", "1")
            editor.commit()
        } else if (!sharedPreferences.contains("window_opened_3")) {
            editor.putString("window_opened_3", "1")
            editor.commit()
        } else if (!sharedPreferences.contains("window_opened_4")) {
            editor.putString("window_opened_4", "1")
            editor.commit()
        } else if (!sharedPreferences.contains("window_opened_5")) {
            editor.putString("window_opened_5", "1")
            editor.commit()
        } else if (!sharedPreferences.contains("window_opened_6")) {
            editor.putString("window_opened_6", "1")
            editor.commit()
        } else if (!sharedPreferences.contains("window_opened_7")) {
            openWhatsAppShareScreen()
        }
    }

    fun openWhatsAppShareScreen(){

        // The reachability check opens a socket, which Android forbids on the main thread, so it
        // runs in Anko's background task and only the startActivity goes back to the UI thread.
        doAsync {
            // The screen opens only when a TCP connection to port 80 of that host succeeds; with
            // no network nothing happens and the next launch tries again.
            if (hostAvailable("www.google.com", 80)) {
                    uiThread {
                        startActivity(Intent(this@Home,whatsApp_share::class.java))
                    }
                }

        }
    }

    /**
     * Returns true as soon as the connection is made; use closes the socket on both return paths.
     */
    fun hostAvailable(host: String, port: Int): Boolean {
        try {
            Socket().use { socket ->
                val serverAddress = InetSocketAddress(host, port)
                // The 2000 ms value is the connect timeout; a timeout or refusal throws an
                // IOException, which gives false.
                socket.connect(serverAddress, 2000)
                return true
            }
        } catch (e: IOException) {
            println(e)
            return false
        }

    }
    //    every day Notifications scheduler function
    fun ScheduleEveryDayNotificationsJob(){
        // ID 3 keeps this job apart from the share job (ID 1); scheduling again with ID 3 replaces
        // the pending job.
        var builder = JobInfo.Builder(3, ComponentName(this, EveryDayNotifications::class.java))
        builder.setPersisted(true)
        builder.setPeriodic(86400000)
        // The job waits for an unmetered network and for charging, so it can run later than every
        // 24 hours.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
        builder.setRequiresDeviceIdle(false)
        builder.setRequiresCharging(true)

        val bundle = PersistableBundle()
        // The placeholder extra is only attached to the job; nothing shown here reads it.
        bundle.putString("key", "value")
        builder.setExtras(bundle)
        // Only success is logged; a failed schedule is left silent.
        if (jobschedular!!.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS) {
            Log.d("mess", "every day notification job scheduled")
        }
    }

    //    favourite stuff
    fun attach_tracks_adapter_to_favourite_recyclerview() {
        Favourite_recyclerview = findViewById<RecyclerView>(R.id.favourite_recyclerview)
        Favourite_recyclerview!!.setLayoutManager(LinearLayoutManager(applicationContext,LinearLayoutManager.HORIZONTAL,false))
        // Fixed size tells RecyclerView that item changes do not resize the list itself; with
        // nested scrolling off, the row does not take vertical scrolling from its parent.
        Favourite_recyclerview!!.setHasFixedSize(true)
        Favourite_recyclerview!!.setNestedScrollingEnabled(false)

        favourite_adapter_holder = favourite_adapter()
        Favourite_recyclerview!!.setAdapter(favourite_adapter_holder)
    }

    /**
     * The position is the song's index in songList, passed as a string because livePlay reads the
     * extra as text.
     */
    fun openLivePlay(position: Int){
        val i = Intent(this, livePlay::class.java)
        i.putExtra("position",position.toString())
        startActivity(i)
    }

    /**
     * The adapter has no list of its own; it reads result_list_for_favourite, so that list must
     * only change on the main thread, followed by notifyDataSetChanged.
     */
    inner class favourite_adapter() :
            RecyclerView.Adapter<favourite_adapter.NumberViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): NumberViewHolder {
            val layoutIdForListItem = R.layout.favourite_on_home_blueprint
            val inflater = LayoutInflater.from(applicationContext)
            val view = inflater.inflate(layoutIdForListItem, viewGroup, false)
            return NumberViewHolder(view)
        }

        override fun onBindViewHolder(holder: NumberViewHolder, position: Int) {
            val current_object = result_list_for_favourite!![position]
            holder.bind(current_object!!)
        }

        override fun getItemCount(): Int {
            return result_list_for_favourite!!.size
        }

        inner class NumberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val albumArt: ImageView
            private val albumName: TextView
            private val songTitle: TextView

            init {
                albumArt = itemView.findViewById<ImageView>(R.id.albumArtImageView)
                albumName = itemView.findViewById<TextView>(R.id.albumNameTextView)
                songTitle = itemView.findViewById<TextView>(R.id.songTitleTextView)
            }

            /**
             * Holders are reused, so every bind sets theme colours, click target and art again
             * instead of relying on the previous row's values.
             */
            fun bind(current_object: favourite_store) {

                itemView.background = theme_handler(this@Home,"HOME").getFavouriteListLayout()
                albumName.setTextColor(theme_handler(this@Home,"HOME").getLightColor())
                songTitle.setTextColor(theme_handler(this@Home,"HOME").getContrastColor())

                // The lambda captures this row's store object, so a recycled holder always opens
                // the song it shows now.
                itemView.setOnClickListener {
                    openLivePlay(current_object.songListPosition)
                }
                current_object.setAlbumArt(albumArt)
                albumName.text = current_object.album
                songTitle.text = current_object!!.gettitle()
            }
        }
    }

    /**
     * Keeps one favourite row: the song's fields plus songListPosition, its index in songList at
     * load time.
     */
    inner class favourite_store(songID: Long, songTitle: String, songArtist: String, songAlbum: String, songDuration: String, songListPosition: Int) {
        private val id: Long
        private val title: String
        val artist: String
        val duration: String
        val album: String
        val songListPosition: Int

        fun getID(): Long {
            return id
        }

        fun gettitle(): String {
            return title
        }

        /**
         * Cached file first; without one, the embedded picture is read from the MediaStore entry
         * for this id, saved as a 350x350 bitmap file and then shown; songs without art get the
         * default icon.
         */
        fun setAlbumArt(imgView: ImageView) {
            val albumArt = File(albumArtDirectory + File.separator + id.toString() + ".bmp")
            // The view remembers the song it now shows, so a late load for an earlier song is dropped.
            imgView.tag = id
            // File.length() is 0 for a missing file, so a song with no cached art takes the else
            // branch.
            if (albumArt.length().toInt() != 0) {
                loadOfflineAlbumArtToImageView(imgView, albumArt)
            } else {
                try {
                    val songUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
                    val retriever = MediaMetadataRetriever()
                    var art: ByteArray? = null
                    try {
                        // The read runs on the calling thread, here the main thread during bind; a
                        // RuntimeException from an unreadable entry is logged and art stays null.
                        retriever.setDataSource(applicationContext, songUri)
                        art = retriever.getEmbeddedPicture()
                    } catch (e: java.lang.RuntimeException) {
                        Log.d("mess", e.toString());
                    } finally {
                        // The retriever is released in finally so its native resources are freed
                        // whether or not the read succeeded.
                        retriever.release()
                    }
                    if (art != null) {
                        val arts = art
                        // Decoding, scaling and writing the file run in the background; only the
                        // Picasso load goes back to the UI thread.
                        doAsync() {
                            var bitmap = BitmapFactory.decodeByteArray(arts, 0, arts.size)
                            // Scaled to exactly 350x350 whatever the source shape, so non-square
                            // art is stretched; the display load then shrinks it to 100x100.
                            bitmap = Bitmap.createScaledBitmap(bitmap, 350, 350, false);
                            // The directory is created on first use, so the first song that saves
                            // art also creates the folder.
                            if (!File(albumArtDirectory).isDirectory()) {
                                storage!!.createDirectory(albumArtDirectory)
                            }
                            storage!!.createFile(albumArtDirectory + File.separator + id.toString() + ".bmp", bitmap)
                            val albumArt = File(albumArtDirectory + File.separator + id.toString() + ".bmp")
                            uiThread() {
                                // The compare runs on the UI thread, after any later bind has
                                // already changed the tag.
                                if (imgView.tag == id) loadOfflineAlbumArtToImageView(imgView, albumArt)
                            }
                        }
                    } else {

                        // Songs without embedded art are not cached, so every bind for them reads
                        // the file again before showing the default icon.
                        Picasso.with(this@Home).load(R.drawable.tracks_icon).resize(100,100).transform(circularTransformation().transformation()).noFade().into(imgView)
                    }
                } catch (e: java.io.IOException) {
                    Log.d("mess", e.toString());
                }


            }

        }

        /**
         * Picasso loads from the file off the main thread and crops it circular at 100x100.
         */
        fun loadOfflineAlbumArtToImageView(imgView: ImageView, url: File) {
            Picasso.with(this@Home).load(url).resize(100,100).transform(circularTransformation().transformation()).into(imgView)
        }

        /**
         * duration is a millisecond count as text; for example "185000" is 185 s, so 5 seconds
         * gives "05" and 3 minutes gives "03", shown as "03:05". Minutes are only padded to two
         * digits, so a 100-minute song shows three.
         */
        val formatedDuration: String
            get() {
                val sec = Integer.toString(duration.toInt() / 1000 % 60)
                val min = Integer.toString(duration.toInt() / 1000 / 60)

                val finalSecond = if (sec.length == 1) "0$sec" else sec
                val finalMinute = if (min.length == 1) "0$min" else min
                return "$finalMinute:$finalSecond"
            }

        init {
            id = songID
            title = songTitle
            artist = songArtist
            duration = songDuration
            album = songAlbum
            this.songListPosition = songListPosition
        }
    }

    fun loadFavouriteSongList() {
        // The cursor comes from offline_database's favourite table; rows are read in the order it
        // returns them and reversed below.
        val cursor = offline_database(this).get_data_of_favourite_list()
        if (cursor.moveToFirst()) {
            do {
                // F_COL_2 holds the favourite song's id; a new offline_database is created only to
                // read that column name.
                var favouriteSongId = cursor.getString(cursor.getColumnIndex(offline_database(this).F_COL_2))
                val totalSong = songList!!.size
                // Each favourite scans the whole song list, so the cost is favourites times songs;
                // a favourite whose song is no longer on the device matches nothing and is
                // skipped.
                for (i in 0..totalSong - 1) {
                    // IDs are compared as strings; each song in songList with that ID adds one
                    // row, carrying its index i.
                    if (favouriteSongId.toString().equals(songList!!.get(i).ID.toString())) {
                        result_list_for_favourite!!.add(favourite_store(songList!!.get(i).ID,
                                songList!!.get(i).gettitle(),
                                songList!!.get(i).artist,
                                songList!!.get(i).album,
                                songList!!.get(i).duration,
                                i
                        ))
                    }
                }

            } while (cursor.moveToNext())
        }
        // Reversing puts the last cursor row first in the list.
        Collections.reverse(result_list_for_favourite)
        favourite_adapter_holder!!.notifyDataSetChanged()
        if(result_list_for_favourite!!.size == 0 ){
            findViewById<TextView>(R.id.noFavouriteSongHeading).visibility = View.VISIBLE
        }else{
            findViewById<TextView>(R.id.noFavouriteSongHeading).visibility = View.GONE
        }
        // The cursor is closed after all rows are read; the empty-list heading is toggled first.
        cursor.close()
    }
    //    favourite stuff ends here

    //    recently added Songs stuff
    fun attach_tracks_adapter_to_recently_added_recyclerview() {
        // Rebuilt on every init_HOME with a new adapter over result_list_for_recently_added, laid
        // out horizontally like favourites.
        recently_added_recyclerview = findViewById<RecyclerView>(R.id.newSongs_recyclerview)
        recently_added_recyclerview!!.setLayoutManager(LinearLayoutManager(applicationContext,LinearLayoutManager.HORIZONTAL,false))
        recently_added_recyclerview!!.setHasFixedSize(true)
        recently_added_recyclerview!!.setNestedScrollingEnabled(false)
        recently_added_adapter_holder = recently_added_adapter()
        recently_added_recyclerview!!.setAdapter(recently_added_adapter_holder)
    }

    /**
     * Uses the favourites row layout; it reads result_list_for_recently_added directly, so that
     * list must only change on the main thread.
     */
    inner class recently_added_adapter() :
            RecyclerView.Adapter<recently_added_adapter.NumberViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): NumberViewHolder {
            val layoutIdForListItem = R.layout.favourite_on_home_blueprint
            val inflater = LayoutInflater.from(applicationContext)
            val view = inflater.inflate(layoutIdForListItem, viewGroup, false)
            return NumberViewHolder(view)
        }

        override fun onBindViewHolder(holder: NumberViewHolder, position: Int) {
            val current_object = result_list_for_recently_added!![position]
            holder.bind(current_object!!)
        }

        override fun getItemCount(): Int {
            return result_list_for_recently_added!!.size
        }

        inner class NumberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val albumArt: ImageView
            private val albumName: TextView
            private val songTitle: TextView
            /**
             * The click listener reads this field when tapped, so after a holder is recycled a tap
             * opens the song bound last, not the first one.
             */
            var RecentlyAddedSongPosition: Int? = 0

            init {
                albumArt = itemView.findViewById<ImageView>(R.id.albumArtImageView)
                albumName = itemView.findViewById<TextView>(R.id.albumNameTextView)
                songTitle = itemView.findViewById<TextView>(R.id.songTitleTextView)
            }

            fun bind(current_object: recently_added_store) {

                itemView.background = theme_handler(this@Home,"HOME").getFavouriteListLayout()
                albumName.setTextColor(theme_handler(this@Home,"HOME").getLightColor())
                songTitle.setTextColor(theme_handler(this@Home,"HOME").getContrastColor())
                // Set before the listener is attached so the field already holds this row's index.
                RecentlyAddedSongPosition = current_object.songListPosition

                itemView.setOnClickListener {
                    openLivePlay(RecentlyAddedSongPosition!!)
                }
                current_object.setAlbumArt(albumArt)
                albumName.text = current_object.album
                songTitle.text = current_object!!.gettitle()
            }
        }
    }

    /**
     * Holds one recently added row with the same fields as favourite_store; songListPosition is
     * the index the row came from.
     */
    inner class recently_added_store(songID: Long, songTitle: String, songArtist: String, songAlbum: String, songDuration: String, songListPosition: Int) {
        private val id: Long
        private val title: String
        val artist: String
        val duration: String
        val album: String
        val songListPosition: Int

        fun getID(): Long {
            return id
        }

        fun gettitle(): String {
            return title
        }

        /**
         * Same order of steps as favourite_store.setAlbumArt: cached "<id>.bmp" file, else
         * embedded picture saved to that file, else the default icon, with the view's tag guarding
         * late loads.
         */
        fun setAlbumArt(imgView: ImageView) {
            val albumArt = File(albumArtDirectory + File.separator + id.toString() + ".bmp")
            // The view remembers the song it now shows, so a late load for an earlier song is dropped.
            imgView.tag = id
            if (albumArt.length().toInt() != 0) {
                loadOfflineAlbumArtToImageView(imgView, albumArt)
            } else {
                try {
                    val songUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
                    val retriever = MediaMetadataRetriever()
                    var art: ByteArray? = null
                    try {
                        retriever.setDataSource(applicationContext, songUri)
                        art = retriever.getEmbeddedPicture()
                    } catch (e: java.lang.RuntimeException) {
                        Log.d("mess", e.toString());
                    } finally {
                        retriever.release()
                    }
                    if (art != null) {
                        val arts = art
                        doAsync() {
                            var bitmap = BitmapFactory.decodeByteArray(arts, 0, arts.size)
                            bitmap = Bitmap.createScaledBitmap(bitmap, 350, 350, false);
                            if (!File(albumArtDirectory).isDirectory()) {
                                storage!!.createDirectory(albumArtDirectory)
                            }
                            storage!!.createFile(albumArtDirectory + File.separator + id.toString() + ".bmp", bitmap)
                            val albumArt = File(albumArtDirectory + File.separator + id.toString() + ".bmp")
                            uiThread() {
                                if (imgView.tag == id) loadOfflineAlbumArtToImageView(imgView, albumArt)
                            }
                        }
                    } else {

                        Picasso.with(this@Home).load(R.drawable.tracks_icon).resize(100,100).transform(circularTransformation().transformation()).noFade().into(imgView)
                    }
                } catch (e: java.io.IOException) {
                    Log.d("mess", e.toString());
                }


            }

        }

        fun loadOfflineAlbumArtToImageView(imgView: ImageView, url: File) {
            Picasso.with(this@Home).load(url).resize(100,100).transform(circularTransformation().transformation()).into(imgView)
        }

        val formatedDuration: String
            get() {
                // Same millisecond format as favourite_store; "61000" gives 1 minute 1 second,
                // shown as "01:01".
                val sec = Integer.toString(duration.toInt() / 1000 % 60)
                val min = Integer.toString(duration.toInt() / 1000 / 60)

                val finalSecond = if (sec.length == 1) "0$sec" else sec
                val finalMinute = if (min.length == 1) "0$min" else min
                return "$finalMinute:$finalSecond"
            }

        init {
            id = songID
            title = songTitle
            artist = songArtist
            duration = songDuration
            album = songAlbum
            this.songListPosition = songListPosition
        }

    }


    /**
     * Takes up to the last ten songs of songList, newest index first. Example with 4 songs: i=1..4
     * give indexes 3, 2, 1, 0, and i=5 gives -1, which ends the loop with four rows.
     */
    fun loadRecentlyAddedSongList() {
        val totalSong = songList!!.size
        val recent = 10

        result_list_for_recently_added.clear()
        // The list is cleared and the adapter told right away, so RecyclerView never holds
        // positions that no longer exist while it refills.
        recently_added_adapter_holder!!.notifyDataSetChanged()
        for (i in 1..recent) {
            try {

                // songList is assumed to end with the most recently added songs; the loop only
                // relies on that order.
                val listNo = totalSong - i
                if (listNo < 0) {
                    break
                }
                result_list_for_recently_added!!.add(recently_added_store(songList!!.get(listNo).ID,
                        songList!!.get(listNo).gettitle(),
                        songList!!.get(listNo).artist,
                        songList!!.get(listNo).album,
                        songList!!.get(listNo).duration,
                        listNo
                ))

            }catch (e: java.lang.ArrayIndexOutOfBoundsException) {
                Log.d("mess", e.toString());
                break
            }
        }
        recently_added_adapter_holder!!.notifyDataSetChanged()
        // An empty song list leaves no rows and shows the "no new songs" heading instead.
        if(result_list_for_recently_added!!.size == 0 ){
            findViewById<TextView>(R.id.noNewSongHeading).visibility = View.VISIBLE
        }else{
            findViewById<TextView>(R.id.noNewSongHeading).visibility = View.GONE
        }

    }
//    recently added songs stuff ends here

//    tools stuff starts here
    fun loadTools(){
        // The adapter is attached before the four entries are added and no notify is sent;
        // RecyclerView reads the list at its first layout, after this method has returned.
        attach_tracks_adapter_to_tools_recyclerview()
        // The first number is the tool ID that tools_adapter uses to pick the screen; the list
        // order sets the shown order, so ID 3 comes first.
        result_list_for_tools.add(tools_store(3,R.drawable.playlist_icon,"Playlist","Create own playlists"))
        result_list_for_tools.add(tools_store(2,R.drawable.ringtone_maker_icon,"Ringtone Cutter","Create ringtones"))
        result_list_for_tools.add(tools_store(4,R.drawable.sleep_timer_icon,"Sleep Timer","Set sleep timer"))
        result_list_for_tools.add(tools_store(1,R.drawable.equalizer_icon,"Equalizer","5 Band Equalizer"))
    }

    /**
     * Called once from loadTools; the tools list never changes after that.
     */
    fun attach_tracks_adapter_to_tools_recyclerview() {
        Tools_recyclerview= findViewById<RecyclerView>(R.id.tools_recyclerview)
        Tools_recyclerview!!.setLayoutManager(LinearLayoutManager(applicationContext,LinearLayoutManager.HORIZONTAL,false))
        Tools_recyclerview!!.setHasFixedSize(true)
        Tools_recyclerview!!.setNestedScrollingEnabled(false)
        tools_adapter_holder = tools_adapter()
        Tools_recyclerview!!.setAdapter(tools_adapter_holder)

    }

    /**
     * One card per tools_store, with icon, heading, description and a button labelled with the
     * heading.
     */
    inner class tools_adapter() :
            RecyclerView.Adapter<tools_adapter.NumberViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): NumberViewHolder {
            val layoutIdForListItem = R.layout.tools_on_home_blueprint
            val inflater = LayoutInflater.from(applicationContext)
            val view = inflater.inflate(layoutIdForListItem, viewGroup, false)
            return NumberViewHolder(view)
        }

        override fun onBindViewHolder(holder: NumberViewHolder, position: Int) {
            val current_object = result_list_for_tools!![position]
            holder.bind(current_object!!)
        }

        override fun getItemCount(): Int {
            return result_list_for_tools!!.size
        }

        inner class NumberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tool_img: ImageView
            private val tool_heading: TextView
            private val tool_subheading: TextView
            private val tool_openButton: Button

            init {
                tool_img = itemView.findViewById<ImageView>(R.id.tool_img)
                tool_heading = itemView.findViewById<TextView>(R.id.tools_Heading)
                tool_subheading = itemView.findViewById<TextView>(R.id.tools_Description)
                tool_openButton = itemView.findViewById<Button>(R.id.tools_OpenButton)
            }

            /**
             * The theme drawables and colours are fetched fresh on each bind, so cards follow the
             * current theme.
             */
            fun bind(current_object: tools_store) {
                itemView.background = theme_handler(this@Home,"HOME").getRippleLayout()
                tool_heading.setTextColor(theme_handler(this@Home,"HOME").getContrastColor())
                tool_subheading.setTextColor(theme_handler(this@Home,"HOME").getLightColor())
                tool_openButton.setTextColor(theme_handler(this@Home,"HOME").getButtonTextColor())
                tool_openButton.background = theme_handler(this@Home,"HOME").getLightColorLayoutForButtons()

                Picasso.with(this@Home).load(current_object.img).resize(100,100).into(tool_img)
                tool_heading.text = current_object.heading
                tool_subheading.text = current_object.subHeading
                // IDs 1 to 4 open the equalizer, ringtone song picker, playlists and sleep timer.
                // An ID outside 1 to 4 sets no text or listener, so a recycled holder would keep
                // the previous card's button.
                if(current_object.getID() == 1){
                    tool_openButton.text = current_object.heading
                    tool_openButton.setOnClickListener {
                        val intent = Intent(this@Home,equalizer::class.java)
                        startActivity(intent)
                    }
                }
                if(current_object.getID() == 2){
                    tool_openButton.text = current_object.heading
                    tool_openButton.setOnClickListener {
                        val intent = Intent(this@Home,pick_song_for_ringtone_maker::class.java)
                        startActivity(intent)
                    }
                }

                if(current_object.getID() == 3){
                    tool_openButton.text = current_object.heading
                    tool_openButton.setOnClickListener {
                        val intent = Intent(this@Home,list_of_playlists::class.java)
                        startActivity(intent)
                    }
                }

                if(current_object.getID() == 4){
                    tool_openButton.text = current_object.heading
                    tool_openButton.setOnClickListener {
                        val intent = Intent(this@Home,sleepTimer::class.java)
                        startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * Describes one tool card: id picks the target screen, img is a drawable resource ID, heading
     * and subHeading are shown as text.
     */
    inner class tools_store(toolId: Int, img: Int, heading: String, subHeading: String) {
        private val id: Int
        val img: Int
        val heading: String
        val subHeading: String

        fun getID(): Int {
            return id
        }

        init {
            id = toolId
            this.img = img
            this.heading = heading
            this.subHeading = subHeading
        }
    }

//    tools stuff ends here

//    check for application update

    fun checkForAppUpdate(){
        // Only the Firestore lookup runs here; a bell appears only if the remote version is newer.
        getDataFromFirestore()
    }
    fun getDataFromFirestore(){

    // Access a Cloud Firestore instance from your Activity
        val db = FirebaseFirestore.getInstance()
        // The whole check depends on the field "version" in document "update" of collection
        // "App_update".
        val docRef = db.collection("App_update").document("update")
        docRef.get().addOnCompleteListener(object : OnCompleteListener<DocumentSnapshot> {
            override fun onComplete(task: Task<DocumentSnapshot>) {
                // The listener is added without an executor, so this runs on the main thread and
                // can touch views in updateRequired.
                if (task.isSuccessful) {
                    val document = task.result!!
                    if (document.exists()) {
                        // The field is read as Any and turned into text, so a number stored in
                        // Firestore is also accepted.
                        val version = document.get("version")
                        if(version != null && version.toString().length > 0 ){
                            // The remote value is compared part by part, e.g. "1.10" against an
                            // installed "1.9" shows the bell.
                            processVersion(version.toString())
                        }
                    } else {
                        Log.d("mess", "No such document")
                    }
                } else {
                    Log.d("mess", "get failed with ", task.exception)
                }
            }
        })
    }

    /**
     * Compares the given remote version with this app's versionName; a NameNotFoundException for
     * our own package is only printed.
     */
    fun processVersion(version : String){
        try {
            val info = packageManager.getPackageInfo(packageName, 0)
            val currentVersion = info.versionName
            // Both versions are split at the dots and compared part by part as whole numbers; a
            // missing part counts as 0.
            val remote = version.split(".").map { it.toInt() }
            // Every dot-separated part of both strings has to parse as an Int for the comparison
            // to run.
            val installed = currentVersion.split(".").map { it.toInt() }
            // The result is the first non-zero difference, or 0 when all parts match. Example:
            // remote "2.0.1" against installed "2.0" gives parts [2,0,1] and [2,0,0], differences
            // [0,0,1], so the result is 1.
            val newer = (0 until maxOf(remote.size, installed.size)).map { remote.getOrElse(it) { 0 } - installed.getOrElse(it) { 0 } }.firstOrNull { it != 0 } ?: 0
            // Only a positive result means the remote version is newer; an equal or older remote
            // version only logs.
            if(newer > 0){
                updateRequired(version)
                Log.d("updatemm",currentVersion+"required")
            }else{
                Log.d("updatemm","not required")
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the bell and hands the remote version to update_available when it is tapped.
     */
    fun updateRequired(version : String){
        findViewById<ImageView>(R.id.notification_bell_icon).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.notification_bell_icon).setOnClickListener {
            val i = Intent(this@Home, update_available::class.java)
            i.putExtra("version",version)
            startActivity(i)
        }
    }

    //    check app update ends here
    fun onClickThemeIcon(){
        // This activity finishes after opening Colortheme, so coming back from the theme screen
        // goes through onCreate again.
        findViewById<ImageView>(R.id.themeIcon).setOnClickListener {
            startActivity(Intent(this@Home, Colortheme::class.java))
            finish()
        }
    }

    /**
     * Shows the "Themes" tooltip on the theme icon for 3 seconds, on the one resume allowed by
     * isUserHasSeenTheThemeToolTip.
     */
    fun showThemeToolTip(){
        try {
            // The first-install flag check keeps the tooltip away until first_install has stored
            // that flag.
            if (isUserHasSeenTheThemeToolTip() == false && applicationContext.getSharedPreferences("firstInstaller", Context.MODE_PRIVATE).contains("firstInstall")) {
                tooltip = Tooltip.Builder(findViewById<View>(R.id.themeIcon))
                        .setText("Themes")
                        .setBackgroundColor(ContextCompat.getColor(this, R.color.button_blue))
                        .setTextColor(ContextCompat.getColor(this, R.color.white))
                        .setCornerRadius(10f)
                        .setPadding(25f)
                        .show();
                // Handler() is made on the main thread, so the dismiss already runs there; the
                // tooltip stays up for 3000 ms.
                Handler().postDelayed({
                    runOnUiThread {
                        tooltip!!.dismiss()
                    }
                }, 3000)
            }

        }catch (e: IllegalStateException){
            Log.d("mess",e.toString())
        }
    }

    /**
     * The return value is read as "already seen". The first call marks tooltip_shown and returns
     * true (no tooltip); the second marks tooltip_shown_2 and returns false, so the tooltip shows
     * once; every later call returns true.
     */
    fun isUserHasSeenTheThemeToolTip(): Boolean {
        val sharedPreferences: SharedPreferences = applicationContext.getSharedPreferences("theme_tooltip", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        if (!sharedPreferences.contains("tooltip_shown")) {
            editor.putString("tooltip_shown", "1")
            editor.commit()
            return true
        }else if (!sharedPreferences.contains("tooltip_shown_2")) {
            editor.putString("tooltip_shown_2", "1")
            editor.commit()
            return false
        }
        return true
    }

    /**
     * Only request code 1 is handled; any other code or a denial leaves the screen without
     * init_HOME.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        when (requestCode) {
            1 -> {
                // An empty result array, which happens when the request is interrupted, is treated
                // as not granted.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    init_HOME()
                }
            }

            else -> {
            }
        }
    }

    /**
     * Loads the home ad, then polls on the timer until it is ready, shows it once and stops
     * polling.
     */
    fun adHandle(){
        val handle_ad = handle_ads(this)
        // When the ad status check is false, nothing is loaded and the timer stays created but
        // unused.
        if(handle_ad.HomeAdStatus() == true){
            handle_ad.Home_ad_load()
            // Polls right away and then every 3000 ms on the timer's own thread; each check is
            // posted to the UI thread because ad calls and the flag update are done there.
            timer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    runOnUiThread(Runnable {
                        // When the ad is ready it is shown once, the timer is cancelled so no
                        // later tick shows it again, and AD_SHOWN_FLAG becomes 1 for later
                        // openTracksList calls.
                        if(handle_ad.isHomeAdLoaded() == true){
                            handle_ad.Home_ad_show()
                            timer!!.cancel()
                            AD_SHOWN_FLAG = 1
                        }
                    })
                }
            }, 0, 3000)
        }
    }
}
