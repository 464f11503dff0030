/*
 * Runs the full-screen player for a song list. It binds to MusicService, then either starts the
 * song at `position` or follows the one already playing. It keeps the title, album, times, seek
 * bar, album art and heart icon in step with the service's media session metadata. The service
 * connection callback wires every playback button and then starts a one-second Timer. Each tick
 * copies the player position to the seek bar, re-reads the session's song index to catch track
 * changes made outside this screen, and decides whether to advance by shuffle, by playlist or to
 * the next index. Playlist mode comes from an "EditString" extra of song IDs joined by "__",
 * turned into song-list indices before the timer starts.
 */
package com.fenraria.fenraria

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.os.Bundle
import android.os.IBinder
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.github.florent37.viewanimator.ViewAnimator
import com.fenraria.fenraria.Global.GlobalSongList
import com.fenraria.fenraria.ads.handle_ads
import com.fenraria.fenraria.local_databases.offline_database
import com.fenraria.fenraria.services.MusicService
import com.fenraria.fenraria.utils.songList
import com.fenraria.fenraria.utils.songList.Song
import com.fenraria.fenraria.utils.wow_effect_shared_preferences_handler

import java.util.Random
import java.util.Timer
import java.util.TimerTask

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Fields such as position, SHUFFLE_FLAG and the three playlist fields are read and written both
 * from main-thread listeners and from the Timer thread in setTimer.
 */
class livePlay : AppCompatActivity() {

    /**
     * Stays null until onServiceConnected runs; every later use dereferences it with !!, so the
     * player code below relies on the connection being made first.
     */
    var musicSrv: MusicService? = null
    /**
     * Index into the song list. The value -1 means no usable "position" extra, and
     * onServiceConnected then takes the index from the session instead of starting a song.
     */
    var position: Int = -1
    /**
     * Raw playlist ID string separated by "__". Null means playlist mode is off.
     */
    var EditString: String? = null
    /**
     * EditString split on "__"; for example "12__40" gives ["12","40"].
     */
    var EditStringArray: List<String>? = null
    /**
     * Song-list indices, stored as strings, of the songs whose IDs appear in EditStringArray. It
     * is set to null together with EditString when playlist mode ends.
     */
    var listOfPlayListSongPositions:ArrayList<String>?=ArrayList()
    /**
     * 0 means shuffle is off and 1 means it is on. Only the shuffle icon changes it; the timer
     * reads it on every tick.
     */
    var SHUFFLE_FLAG:Int=0;
    /**
     * ID of the song on screen; the heart click adds or removes this ID.
     */
    var SONG_ID: String="0"
    var SONG_ADDED_TO_FAVOURITES_STATUS_FLAG:Boolean=false
    /**
     * Replaced by a new Timer after each seek, because a cancelled java.util.Timer cannot be
     * scheduled again.
     */
    var timer: Timer?=null
    /**
     * True only when binding through the application context returned false and the activity bind
     * was used instead; onDestroy reads it to choose which context unbinds.
     */
    var boundThroughActivity:Boolean=false

    /**
     * isSongAddedInFavourites also redraws the heart, so this single call keeps SONG_ID, the flag
     * and the icon consistent after every track change.
     */
    fun updateSongIdGlobalVariable(givenSongId: String) {
        this.SONG_ID=givenSongId
        // The heart and its flag follow the new song.
        this.SONG_ADDED_TO_FAVOURITES_STATUS_FLAG=isSongAddedInFavourites(givenSongId)
    }
    /**
     * Only reads extras, binds and sets up the suggestion and heart views; the playback controls
     * are wired later, in musicConnection.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_play)
        val intent: Intent =getIntent()
        // When an exception is caught here, position keeps -1 and the session's current index is
        // used once connected.
        try {
            val stringData: String = intent.getStringExtra("position")
            this.position =Integer.parseInt(stringData)
        }catch(e:IllegalStateException){
            Log.d("mess","Illigal state : "+e.toString())
        }
        // EditString is present only when the screen is opened for a playlist; its split form
        // feeds createPositionArrayForGivenPlaylistIds.
        if(getIntent().hasExtra("EditString")){
            this.EditString = getIntent().getStringExtra("EditString")
            this.EditStringArray= createArrayByExplodingTheEditText()
        }else{
            this.EditString = null
        }
        // Binds through the application context first; only if that bind returns false does it
        // bind through the activity.
        if(!applicationContext.bindService(Intent(applicationContext, MusicService::class.java), musicConnection, Context.BIND_AUTO_CREATE)){
            boundThroughActivity = bindService(Intent(this, MusicService::class.java), musicConnection, Context.BIND_AUTO_CREATE)
        }
        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
        val effect_shared_preferences: wow_effect_shared_preferences_handler =
            wow_effect_shared_preferences_handler(this)
        // When handle() returns true, the suggestion panel is made visible and slides in from the
        // top over 1.5 s.
        if(effect_shared_preferences.handle()) {
            val layout: ConstraintLayout = findViewById(R.id.wow_effect_suggestion_layout)
            layout.visibility = View.VISIBLE
            ViewAnimator
                .animate(layout)
                .slideTop()
                .duration(1500)
                .start()
        }
        findViewById<Button>(R.id.openEqualizerButton).setOnClickListener {
            val openEqualizer: Intent = Intent(this, equalizer::class.java)
            startActivity(openEqualizer)
        }
        findViewById<ImageView>(R.id.cancel_icon).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.wow_effect_suggestion_layout).visibility=View.GONE
        }
        // The heart listener acts on SONG_ID, which stays "0" until onServiceConnected calls
        // updateSongIdGlobalVariable.
        onClickFavouriteIcon()
    }
    /**
     * Must only be called when EditString is non-null; "3__17" yields ["3","17"].
     */
    fun createArrayByExplodingTheEditText():List<String>{
        val stringList = this.EditString!!.split("__")
        return stringList
    }
    /**
     * Shared refresh after a shuffle pick. Position must already hold the new index, because the
     * song ID is read from list[position].
     */
    fun updateLayoutForShuffleAndNormalNextPlayBack(list: ArrayList<Song>) {
        makeLoopingIconDisable()
        updateAlbumArt()
        updateTitleAlbumNameTimingsANDSeekBarMax(list)
        updateSongIdGlobalVariable(list[position].ID.toString())
    }

    /**
     * Acts only in the last 3 s of the track. It finds the current index in
     * listOfPlayListSongPositions and plays the next entry, wrapping at the end. Example: entries
     * ["2","5","9"] with position 9 give index 2, which equals size-1, so it becomes -1 and song 2
     * plays. If position is not in the list, indexOf returns -1 and the first entry plays.
     */
    fun playPlaylistNextSong(list: ArrayList<Song>){
        val progress = findViewById<SeekBar>(R.id.songProgressSeekBar)
        // The seek bar max holds the song duration in ms, so this means "within 3000 ms of the
        // end".
        if(musicSrv!!.player!!.currentPosition > progress.max - 3000){
            var currentSongIndex:Int=this.listOfPlayListSongPositions!!.indexOf(this.position.toString())
            if(this.listOfPlayListSongPositions!!.size == currentSongIndex + 1){
                currentSongIndex = -1
            }
            musicSrv!!.setSong(this.listOfPlayListSongPositions!![currentSongIndex + 1].toInt())
            musicSrv!!.playSong()
            makeLoopingIconDisable()
            this.position = this.listOfPlayListSongPositions!![currentSongIndex + 1].toInt()
            updateAlbumArt()
            updateTitleAlbumNameTimingsANDSeekBarMax(list)
            updateSongIdGlobalVariable(list[position].ID.toString())
        }
    }

    /**
     * In the last 3 s, picks a random index from 0 to size-1; for 10 songs nextInt(10) gives 0..9.
     * The same song can be picked again.
     */
    fun PlayShuffleSongs(list: ArrayList<Song>){
        val progress = findViewById<SeekBar>(R.id.songProgressSeekBar)
        if(musicSrv!!.player!!.currentPosition > progress.max - 3000){
            val upper: Int = list.size - 1
            val lower: Int = 0
            this.position = Random().nextInt(upper - lower + 1) + lower
            musicSrv!!.setSong(this.position)
            musicSrv!!.playSong()
            updateLayoutForShuffleAndNormalNextPlayBack(list)
        }
    }
    /**
     * All playback wiring happens in onServiceConnected, because each handler needs the bound
     * service.
     */
    val musicConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder: MusicService.MusicBinder = service as MusicService.MusicBinder
            //get service
            musicSrv = binder.getService()
            // Uses the cached global list if there is one. Otherwise it builds the list with
            // songList and caches it only when it is non-empty.
            var list:ArrayList<Song>? = GlobalSongList().getSongList()
            musicSrv!!.setList()
            if(list == null){
                val songs: songList = songList(this@livePlay)
                songs.init()
                list =songs.getSongList()
                if(list.size != 0) {
                    GlobalSongList(list)
                }
            }
            val listSize: Int = list!!.size
            var fromPlayList:Boolean=false
            // With no index from the intent, the index comes from the session metadata
            // "songPositionInSongList", falling back to songPosn. fromPlayList then stops a
            // restart of the current song.
            if(position == -1){
                fromPlayList=true
                try {
                    position = musicSrv!!.mSession!!.getController().getMetadata().getString("songPositionInSongList").toInt()
                }catch (e:IllegalStateException){
                    position = musicSrv!!.songPosn
                } catch (e:NullPointerException){
                    position=musicSrv!!.songPosn
                }
            }
            updateSongIdGlobalVariable(list[position].ID.toString())
            // Opening from the widget or following current playback only shows the song; only a
            // given position calls setSong and playSong.
            if(!intent.hasExtra("openByWidget")) {
                if(!fromPlayList){
                    musicSrv!!.setSong(position)
                    musicSrv!!.playSong()
                }
            }
            // Runs before setTimer, so the first tick already sees the playlist indices.
            createPositionArrayForGivenPlaylistIds(list)
            updateAlbumArt()
            findViewById<ImageView>(R.id.playOrPause).setOnClickListener {
                if (musicSrv!!.player!!.isPlaying) {
                    musicSrv!!.pauseSong()
                    findViewById<ImageView>(R.id.playOrPause)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                this@livePlay,
                                R.drawable.play_icon)
                        )
                    musicSrv!!.changeIconToAppPlayPause()
                    // Only pausing leaves the foreground state; resuming does not call a
                    // foreground method here.
                    musicSrv!!.stopForeGround()
                } else {
                    musicSrv!!.resumeSong()
                    findViewById<ImageView>(R.id.playOrPause).setImageDrawable(ContextCompat.getDrawable(this@livePlay, R.drawable.pause_icon))
                    musicSrv!!.changeIconToAppPlayPause()
                }
            }

            findViewById<ImageView>(R.id.nextSong).setOnClickListener{
                if (position + 1 == listSize){
                    position = -1
                }
                // playNextSong gets the index before the increment. The screen's position is
                // advanced afterwards to follow it, so from the last song both land on 0.
                musicSrv!!.playNextSong(position)
                makeLoopingIconDisable()
                position++
                updateAlbumArt()
                updateTitleAlbumNameTimingsANDSeekBarMax(list!!)
                musicSrv!!.changeIconToAppPlayPause()
                updateSongIdGlobalVariable(list!![position].ID.toString())
            }
            // Wraps from the first song to the last. With listSize 5 and position 0, position
            // becomes 5, playPreviousSong gets 5, and the decrement leaves 4.
            findViewById<ImageView>(R.id.previousSong).setOnClickListener{
                if (position - 1 < 0){
                    position = listSize
                }
                musicSrv!!.playPreviousSong(position)
                makeLoopingIconDisable()
                position--
                updateAlbumArt()
                updateTitleAlbumNameTimingsANDSeekBarMax(list!!)
                musicSrv!!.changeIconToAppPlayPause()
                updateSongIdGlobalVariable(list!![position].ID.toString())
            }
            // Only the active image is set here, so the deactive image is whatever the layout
            // shows.
            if(musicSrv!!.player!!.isLooping){
                findViewById<ImageView>(R.id.loopingIcon).setImageResource(R.drawable.loop_active_icon)
            }
            // Flips the player's isLooping directly. While looping is on, the timer's playlist and
            // next-song advances are skipped.
            findViewById<ImageView>(R.id.loopingIcon).setOnClickListener {
                if(musicSrv!!.player!!.isLooping){
                    musicSrv!!.player!!.isLooping=false
                    findViewById<ImageView>(R.id.loopingIcon).setImageResource(R.drawable.loop_deactive_icon)
                }else{
                    musicSrv!!.player!!.isLooping=true
                    findViewById<ImageView>(R.id.loopingIcon).setImageResource(R.drawable.loop_active_icon)
                }
            }
            // Only flips SHUFFLE_FLAG and the icon; the timer does the shuffling.
            findViewById<ImageView>(R.id.shuffleIcon).setOnClickListener {
                if(SHUFFLE_FLAG==0) {
                    findViewById<ImageView>(R.id.shuffleIcon).setImageResource(R.drawable.shuffle_active_icon)
                    SHUFFLE_FLAG=1
                } else {
                    findViewById<ImageView>(R.id.shuffleIcon).setImageResource(R.drawable.shuffle_deactive_icon)
                    SHUFFLE_FLAG=0
                }
            }
            updateTitleAlbumNameTimingsANDSeekBarMax(list)
            timer = Timer()
            val progress = findViewById<SeekBar>(R.id.songProgressSeekBar)
            // Replaces the max just taken from the session's "duration" with the list entry's
            // duration.
            progress.setMax(list!![position].duration.toInt())
            progress?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

                }
                // Cancels the ticks so they don't move the thumb while the user drags it.
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    timer!!.cancel()
                }
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // Progress is in ms because the max is the duration in ms; a fresh Timer then
                    // resumes the ticks.
                    musicSrv!!.player!!.seekTo(seekBar.progress)
                    timer =Timer()
                    setTimer(list,timer!!)
                }
            })
            setTimer(list,timer!!)
            // Read on connection and on every track change. It also sets the heart icon to match.
            this@livePlay.SONG_ADDED_TO_FAVOURITES_STATUS_FLAG = this@livePlay
                .isSongAddedInFavourites(
                    list!![position].ID.toString()
                )
        }
        // Does nothing, so musicSrv keeps its last reference after a disconnect.
        override fun onServiceDisconnected(name: ComponentName) {

        }
    }

    /**
     * Runs immediately and then every 1000 ms on the Timer thread, posting view changes with
     * runOnUiThread. Three independent try blocks handle sync and playlist logic, leaving the
     * foreground state near the end, and the normal next-song advance.
     */
    fun setTimer(list: ArrayList<Song>,timer:Timer){
        val songSeekBar = findViewById<SeekBar>(R.id.songProgressSeekBar)
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                try {
                    songSeekBar.setProgress(musicSrv!!.player!!.currentPosition)
                    val currentSongPosition: Int = position
                    // A different value means the service changed track without this screen; the
                    // views and SONG_ID are then reloaded for the session's index.
                    val songPositionFromSession: Int = musicSrv!!.mSession!!.getController().getMetadata().getString("songPositionInSongList").toInt()
                    if(currentSongPosition != songPositionFromSession){
                        this@livePlay.runOnUiThread(Runnable {
                            position = musicSrv!!.mSession!!.getController().getMetadata().getString("songPositionInSongList").toInt()
                            updateAlbumArt()
                            updateTitleAlbumNameTimingsANDSeekBarMax(list)
                            updateCurrentPlayBackTime()
                            updateSongIdGlobalVariable(list[position].ID.toString())
                        })
                    }
                    if(musicSrv!!.player!!.isPlaying()) {
                        this@livePlay.runOnUiThread(Runnable {
                            findViewById<ImageView>(R.id.playOrPause).setImageResource(R.drawable.pause_icon)
                            updateCurrentPlayBackTime()
                        })
                    }else{
                        this@livePlay.runOnUiThread(Runnable {
                            findViewById<ImageView>(R.id.playOrPause).setImageResource(R.drawable.play_icon)
                            updateCurrentPlayBackTime_onPause()
                        })
                    }
                    // Posted on every tick while shuffle is on; PlayShuffleSongs itself waits for
                    // the last 3 s.
                    if(SHUFFLE_FLAG==1){
                        this@livePlay.runOnUiThread(Runnable {
                            PlayShuffleSongs(list)
                        })
                    }
                    // Playlist mode continues only while the session's current index is one of the
                    // playlist indices. Otherwise all three playlist fields are set to null and
                    // normal advancing takes over.
                    if(!musicSrv!!.player!!.isLooping&& SHUFFLE_FLAG==0) {
                        val currentSongsPosition = musicSrv!!.mSession!!.getController().getMetadata().getString("songPositionInSongList")
                        if(EditString != null && listOfPlayListSongPositions != null){
                            if(this@livePlay.listOfPlayListSongPositions!!.contains(currentSongsPosition)){
                               this@livePlay.runOnUiThread(Runnable {
                                   playPlaylistNextSong(list)
                               })
                            }else{
                                EditString = null
                                EditStringArray = null
                                listOfPlayListSongPositions = null
                            }
                        }else{
                            EditString = null
                            EditStringArray = null
                            listOfPlayListSongPositions = null
                        }
                    }
                }catch (e:IllegalStateException){
                    Log.d("mess", "State Exception: " + e.toString())
                    // A cancelled timer stops all updates until a seek creates a new one.
                    timer.cancel()
                }catch (e:NullPointerException){
                    // The session has no metadata yet; the next tick reads it again.
                    Log.d("mess", "No metadata yet: " + e.toString())
                }
                try {
                    // In the last 3 s the service leaves the foreground state.
                    if (musicSrv!!.player!!.currentPosition > songSeekBar.max - 3000) {
                        musicSrv!!.stopForeGround()
                    }
                }catch (e:IllegalStateException){
                    Log.d("mess",e.toString())
                }
                try {
                    // Normal advance, used when neither looping nor shuffle is on.
                    if ((!musicSrv!!.player!!.isLooping) && (SHUFFLE_FLAG==0)) {
                        val position_str: String = position.toString()
                        if(EditString != null && listOfPlayListSongPositions != null) {
                            if(this@livePlay.listOfPlayListSongPositions!!.contains(position_str)) {
                                // Ends only this tick; the timer keeps running.
                                return
                            }
                        }
                        this@livePlay.EditString = null
                        this@livePlay.EditStringArray = null
                        this@livePlay.listOfPlayListSongPositions = null
                        this@livePlay.runOnUiThread(Runnable {
                            // After an advance the new song starts near 0 ms, so the following
                            // ticks fail these checks until its own last 3 s.
                            if (musicSrv!!.player!!.currentPosition > songSeekBar.max - 3000) {
                                // only advance once more than five seconds have been played
                                if (musicSrv!!.player!!.currentPosition > 5000) {
                                    // With 5 songs and position 4, position becomes -1,
                                    // playNextSong gets -1, and the increment shows index 0.
                                    if (position + 1 == list.size) {
                                        position = -1
                                    }
                                    musicSrv!!.playNextSong(position)
                                    makeLoopingIconDisable()
                                    position++
                                    updateAlbumArt()
                                    updateTitleAlbumNameTimingsANDSeekBarMax(list)
                                    musicSrv!!.changeIconToAppPlayPause()
                                    updateSongIdGlobalVariable(list!![position].ID.toString())
                                }
                            }
                        })
                    }
                }catch(e:IllegalStateException){
                    Log.d("mess", "State Exception: " + e.toString())
                    timer.cancel()
                }
            }
        }, 0,1000)
    }
    /**
     * Reads the "albumArt" bitmap from the session metadata on a background thread with Anko
     * doAsync and sets it on the UI thread. The catch branch decodes the bundled tracks_icon
     * instead.
     */
    fun updateAlbumArt(){
        var metaData: Bitmap? = null
        val albumArt = findViewById<ImageView>(R.id.albumArtView)
        try{
            doAsync {
                metaData = musicSrv!!.mSession!!.getController().getMetadata().getBitmap("albumArt")
                uiThread {
                    albumArt.setImageBitmap(metaData)
                }
            }
        }catch(e:IllegalStateException){
            doAsync {
                metaData =
                    BitmapFactory.decodeResource(applicationContext.resources, R.drawable.tracks_icon)
                uiThread {
                    albumArt.setImageBitmap(metaData)
                }
            }
        }
    }
    /**
     * Everything shown comes from the session metadata; "duration" is parsed as ms for the seek
     * bar max, while "formatedDuration" is displayed as given.
     */
    fun updateTitleAlbumNameTimingsANDSeekBarMax(list: ArrayList<Song>){
        val metaData: String = musicSrv!!.mSession!!.getController().getMetadata().getString("songTitle")
        val albumName: String = musicSrv!!.mSession!!.getController().getMetadata().getString("albumName")
        val duration: String = musicSrv!!.mSession!!.getController().getMetadata().getString("duration")
        val formatedDuration: String = musicSrv!!.mSession!!.getController().getMetadata().getString("formatedDuration")
        findViewById<TextView>(R.id.albumName).text=albumName
        findViewById<TextView>(R.id.songName).text=metaData
        findViewById<TextView>(R.id.duration).text=formatedDuration
        val sb = findViewById<SeekBar>(R.id.songProgressSeekBar)
        sb?.setMax(duration.toInt())
    }
    fun updateCurrentPlayBackTime(){
        val playingTimingTextView= findViewById<TextView>(R.id.playingTiming)
        // Formats the player's current position, so while playing the text follows actual
        // playback.
        val formated_currentPlayTime: String = getFormatedDuration(musicSrv!!.player!!.getCurrentPosition())
        playingTimingTextView.text=formated_currentPlayTime
    }
    /**
     * Used while paused; it formats the seek bar progress, which can differ from the player if the
     * thumb was just dragged.
     */
    fun updateCurrentPlayBackTime_onPause(){
        val playingTimingTextView= findViewById<TextView>(R.id.playingTiming)
        val progress = findViewById<SeekBar>(R.id.songProgressSeekBar)
        val formated_currentPlayTime: String =getFormatedDuration(progress.progress)
        playingTimingTextView.text=formated_currentPlayTime
    }

    /**
     * Converts ms to zero-padded minutes and seconds. For example, 125000 gives 125 s, which is
     * minute "2" and second "5", shown as "02:05". Minutes are never truncated, so 6000000 gives
     * "100:00".
     */
    fun getFormatedDuration(duration: Int):String{
        val ms:Int=duration/1000
        val second:String = (ms % 60).toString()
        val minute:String = (ms / 60).toString()
        return (if(minute.length==1) "0"+minute else minute)+":"+(if(second.length==1) "0"+second else second)
    }
    /**
     * Only changes the image; the player's isLooping is left as it is.
     */
    fun makeLoopingIconDisable(){
        findViewById<ImageView>(R.id.loopingIcon).setImageResource(R.drawable.loop_deactive_icon)
    }
    /**
     * Cancels the timer before unbinding, so no tick runs against an unbound service.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
        // Unbinds through the context that bound in onCreate.
        if(boundThroughActivity){
            unbindService(musicConnection)
        }else{
            applicationContext.unbindService(musicConnection)
        }
    }
    /**
     * Scans the whole song list, so the indices follow song-list order, not EditString order. IDs
     * missing from the list are skipped.
     */
    fun createPositionArrayForGivenPlaylistIds(songs:ArrayList<Song>){
        if(this.EditString != null){
                val list_size: Int = songs.size
                // Filled before the timer starts, which drops playlist mode for a song not in this
                // list. Indices are stored as strings to match the session metadata value.
                for(i in 0..list_size - 1){
                    if(this@livePlay.EditStringArray!!.contains(songs[i].ID.toString())){
                        this@livePlay.listOfPlayListSongPositions!!.add( i.toString())
                    }
                }
        }
    }
    fun loadAd() {
        val ads = handle_ads(this)
        ads.loadBannerAd()
    }
    override fun onResume() {
        // Loads a banner ad on every resume, before super.onResume.
        loadAd()
        super.onResume()
    }

    /**
     * The flag decides the action: the icon is updated first, then the database, then the flag.
     */
    fun onClickFavouriteIcon(){
        findViewById<ImageView>(R.id.favourite_icon).setOnClickListener {
            if(this.SONG_ADDED_TO_FAVOURITES_STATUS_FLAG){
                this.updateFavouriteIconToDisable()
                this.removeFromFavouriteList(this.SONG_ID)
                this.SONG_ADDED_TO_FAVOURITES_STATUS_FLAG=false
            }else{
                this.updateFavouriteIconToEnable()
                this.addToFavouriteList(this.SONG_ID)
                this.SONG_ADDED_TO_FAVOURITES_STATUS_FLAG=true
            }
        }
    }
    /**
     * Scans the favourites cursor, comparing column F_COL_2 with the given ID as a string and
     * stopping at the first match. An empty cursor gives false. It also redraws the heart and
     * closes the cursor.
     */
    fun isSongAddedInFavourites(givenSongId:String):Boolean{
        val data:Cursor=offline_database(this).get_data_of_favourite_list()
        var songAdded:Boolean=false
        if(data.moveToFirst()) {
            do {
                val id = data.getString(data.getColumnIndex(offline_database(this).F_COL_2))
                if(id == givenSongId){
                    songAdded=true
                    break
                }
            } while (data.moveToNext())
        }
        if(songAdded){
            this.updateFavouriteIconToEnable()
        }else{
            this.updateFavouriteIconToDisable()
        }
        data.close()
        return songAdded
    }
    fun updateFavouriteIconToEnable(){
        findViewById<ImageView>(R.id.favourite_icon).setImageDrawable(ContextCompat.getDrawable(this,R.drawable.favourite_song_icon_enabled))
    }
    fun updateFavouriteIconToDisable(){
        findViewById<ImageView>(R.id.favourite_icon).setImageDrawable(ContextCompat.getDrawable(this,R.drawable.favourite_song_icon_disabled))
    }
    fun removeFromFavouriteList(songId:String){
        // Each call opens a new offline_database instance for the single delete.
        offline_database(this).delete_data_from_favourite_list(songId)
    }
    fun addToFavouriteList(songId:String){
        offline_database(this).insert_data_to_favourite_list(songId)
    }
}
