/*
 * Runs music playback as a bound Android service: a client binds, gets the instance through
 * MusicBinder, fills the song list with setList, picks an index with setSong and calls playSong.
 * playSong resets the one shared MediaPlayer, points it at the song's MediaStore URI and prepares
 * it asynchronously. onPrepared then starts playback, posts a foreground media notification and
 * reapplies the saved equalizer, virtualizer and channel volumes. Song details are stored in a
 * MediaSessionCompat under custom metadata keys, and buildNotification reads them back from there,
 * so metadata must be set before a notification is built. A separate mp3 cutter path prepares a
 * track synchronously and sets a flag that keeps onPrepared from posting the notification.
 */
package com.fenraria.fenraria.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaPlayer
import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.support.v4.app.NotificationCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import android.widget.RemoteViews

import com.fenraria.fenraria.Global.GlobalSongList
import com.fenraria.fenraria.R
import com.fenraria.fenraria.livePlay
import com.fenraria.fenraria.receiver.live_play_notification
import com.fenraria.fenraria.receiver.live_play_notification_next_song
import com.fenraria.fenraria.receiver.live_play_notification_previous_song
import com.fenraria.fenraria.utils.live_play_focus_listener
import com.fenraria.fenraria.utils.notification_helper
import com.fenraria.fenraria.utils.songList

import java.io.File
import java.util.ArrayList

import org.jetbrains.anko.doAsync

class MusicService:Service(), MediaPlayer.OnPreparedListener,MediaPlayer.OnErrorListener,MediaPlayer.OnCompletionListener
{

// Called when the prepareAsync in playSong finishes. Playback starts first, so isPlaying is
// already true when buildNotification picks the pause icon. The notification is skipped once
// mp3CutterIsOpened is nonzero, and the saved effects are reapplied for every prepared track.
override fun onPrepared(mp: MediaPlayer?) {

    mp!!.start()
    if(mp3CutterIsOpened == 0)
    {
        buildNotification()
    }

    setEqualizerValuesAccordingtoSharedPreferences()
}

// Returning true marks the error as handled, so MediaPlayer does not go on to call onCompletion.
override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
    return true
}

// Nothing happens when a track ends, so playback stops there unless a caller starts another song.
override fun onCompletion(mp: MediaPlayer?) {

}

// Set to 1 by playSongForMp3Cutter and checked in onPrepared. Nothing in this class sets it back
// to 0, so after the cutter path has run, prepared tracks stop posting the notification unless a
// caller resets it.
var mp3CutterIsOpened = 0

// Album art file of the song the cutter opened; it stays null until setAlbumArtInRingToneCutter
// runs.
var albumArtInRingToneCutter:File? = null

// notify and startForeground both use this id, so they refer to the same notification;
// startForeground needs a non-zero id.
var NOTIFICATION_ID = 1


    // Both effects are created in onCreate on the player's audio session and released in
    // onDestroy. The !! uses elsewhere assume that onCreate has already run.
    private var vr:Virtualizer? = null
    private var eq: Equalizer? = null

    private lateinit var nh: notification_helper

    // Channel id given to the notification builder. The channel itself is created in
    // createNotificationChannel from notification_helper's constants.
    val CHANNEL_ONE_ID = "com.fenraria.fenraria.ONE"
    val CHANNEL_ONE_NAME = "Channel One"

    // playSong and whenRingToneCutterOpens declare locals with this name, so this field is not
    // written anywhere in this class.
    var albumArtImage:Bitmap? = null

    // One player serves every song. playSong and playSongForMp3Cutter reset it instead of creating
    // a new one, and onUnbind releases it.
    var player: MediaPlayer?=null

    //song list
    private var songs: ArrayList<songList.Song>?=null

    //current position
    var songPosn:Int = 0

    //binder

    private val musicBind = MusicBinder()

    // Returned from onBind so that a client in the same process can call getService and use this
    // instance directly.
    inner class MusicBinder: Binder()
    {
        fun getService(): MusicService = this@MusicService
    }

    override fun onBind(intent: Intent): IBinder
    {
        setEqualizerValuesAccordingtoSharedPreferences()
        live_play_focus_listener(this)

        return musicBind
    }

    // Stops and releases the player. Returning false means onRebind is not called for later binds.
    override fun onUnbind(intent: Intent):Boolean
    {
        player!!.stop()
        player!!.release()

        live_play_focus_listener(this).destroy_audio_focus_listener()

        return false
    }

    // Releases the effects and the media session; the player is released in onUnbind instead.
    override fun onDestroy() {
        super.onDestroy()
        vr?.release()
        eq?.release()
        mSession?.release()
    }

    // The order matters here. The player must exist before initMusicPlayer and the effects, which
    // need its audio session id. manager must be set before createNotificationChannel uses it. The
    // saved values are applied last, once eq and vr exist.
    override fun onCreate() {

        super.onCreate()
        songPosn=0

        player = MediaPlayer()

        initMusicPlayer()

        //Equalizer instance
        vr= Virtualizer(3,player!!.audioSessionId)
        vr!!.enabled = true
        // As with the virtualizer above, the first argument is the effect priority and the second
        // ties the effect to this player's audio session.
        eq = Equalizer(3,player!!.audioSessionId)
        eq!!.enabled = true

        manager = (getSystemService(Context.NOTIFICATION_SERVICE)) as NotificationManager
        createInstanceMediaSession()
        createNotificationChannel()


        setEqualizerValuesAccordingtoSharedPreferences()
    }

    // playSong sets this to 1; nothing in this class reads it.
    var firstSongIsPlayed = 0

    // Loads songs[songPosn] into the player and writes its details into the session; playback
    // itself starts later in onPrepared. setList must have filled songs before this is called.
    fun playSong():Unit{
        try
        {
            firstSongIsPlayed = 1
            // reset puts the player back in the idle state, which setDataSource needs even while
            // an earlier track is loaded or playing.
            player!!.reset()
            var playSong:songList.Song? = null
           try{
               playSong = songs!![songPosn]
           }
           catch (e: IndexOutOfBoundsException)
           {
               // An out-of-range index wraps to the first song. With five songs, next from index 4
               // asks for 5 and lands on 0. Previous from 0 asks for -1 and also lands on 0, not
               // on the last song.
               songPosn = 0
               playSong = songs!![songPosn]
           }
            val currSong = playSong!!.ID
            val trackUri = ContentUris.withAppendedId(
                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    currSong)
            try
            {
                player!!.setDataSource(applicationContext, trackUri)
                // prepareAsync returns at once. If setDataSource throws, the error is only logged
                // and the metadata below is still written.
                player!!.prepareAsync()
            }
            catch(e:Exception)
            {
                Log.e("MUSIC SERVICE", "Error setting data source", e)
            }

            val albumArtImage: Bitmap
            // File.length returns 0 for an empty file and for a missing one, so both fall back to
            // the bundled tracks icon.
            if(songs!![songPosn].getAlbumArt().length().toInt()!=0)
            {
                albumArtImage = BitmapFactory.decodeFile(songs!![songPosn].getAlbumArt().getPath())
            }
            else
                albumArtImage = BitmapFactory.decodeResource(applicationContext.resources, R.drawable.tracks_icon)


            val title: String = songs!![songPosn].gettitle()
            val album: String = songs!![songPosn].album
            val formatedDuration: String = songs!![songPosn].getFormatedDuration()
            val duration: String = songs!![songPosn].duration
            val artist = songs!![songPosn].artist
            setMetaDataInMediaSession(title, album
                ,albumArtImage,formatedDuration,duration,artist, songPosn)
        }
        catch(e:IllegalStateException)
        {
            // An IllegalStateException from a player call is logged here and not passed on to the
            // caller.
            Log.d("mess",e.toString())
        }
    }


    // Does not rebuild the notification, so a caller that needs the icon to change must also call
    // changeIconToAppPlayPause.
    fun resumeSong():Unit
    {
        player!!.start()
    }

    fun pauseSong():Unit
    {
        player!!.pause()
    }

    // Moves relative to the position the caller passes, not to songPosn. playSong wraps an index
    // past the end back to 0.
    fun playNextSong(currentPosition:Int):Unit
    {
        setSong(currentPosition + 1)
        playSong()
    }

    fun playPreviousSong(currentPosition:Int):Unit
    {
        setSong(currentPosition-1)
        playSong()
    }

    // The partial wake lock keeps the CPU running during playback with the screen off. The
    // listeners send prepare, completion and error events to this service.
    fun initMusicPlayer()
    {
        player!!.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
        player!!.setOnPreparedListener(this)
        player!!.setOnCompletionListener(this)
        player!!.setOnErrorListener(this)
    }

    // Only stores the index; it is not checked and nothing plays until playSong.
    fun setSong(songIndex:Int)
    {
        songPosn = songIndex
    }

    // Takes the list from GlobalSongList when that gives one; otherwise builds it with
    // songList(this) and init. A freshly built list goes to GlobalSongList only when it is
    // non-null and non-empty, and songs can still be null or empty after this call.
    fun setList()
    {
        songs = GlobalSongList().getSongList()
        if(songs==null)
        {
            val songObject = songList(this)
            songObject.init()
            songs = songObject.getSongList()
            if(songs!=null)
            {
                if(songs!!.size!=0)
                    GlobalSongList(songs)
            }
        }
    }

// Reapplies the settings saved in the "equalizer" preferences file. Keys band1 to band5 map to
// equalizer bands 0 to 4, each saved as a string and parsed to a Short. Virtulizer holds the
// virtualizer strength. Volumes are saved as integer percentages, so "75" becomes 0.75f.
fun setEqualizerValuesAccordingtoSharedPreferences()
{

    val sharedPreferences = applicationContext.getSharedPreferences("equalizer", Context.MODE_PRIVATE)


    try {
        if (sharedPreferences.contains("band1")) {
            val strProgress = sharedPreferences.getString("band1", "").toString()
            eq!!.setBandLevel(0.toShort(), strProgress.toShort())
        }
        if (sharedPreferences.contains("band2")) {
            val strProgress = sharedPreferences.getString("band2", "").toString()
            eq!!.setBandLevel(1.toShort(), strProgress.toShort())
        }
        if (sharedPreferences.contains("band3")) {
            val strProgress = sharedPreferences.getString("band3", "").toString()
            eq!!.setBandLevel(2.toShort(), strProgress.toShort())
        }
        if (sharedPreferences.contains("band4")) {
            val strProgress = sharedPreferences.getString("band4", "").toString()
            eq!!.setBandLevel(3.toShort(), strProgress.toShort())
        }
        if (sharedPreferences.contains("band5")) {
            val strProgress = sharedPreferences.getString("band5", "").toString()
            eq!!.setBandLevel(4.toShort(), strProgress.toShort())
        }
        if (sharedPreferences.contains("Virtulizer")) {
            val strProgress = sharedPreferences.getString("Virtulizer", "").toString()
            vr!!.setStrength(strProgress.toShort())
        }
        // A channel with no saved value stays at full volume. With only rightVolume saved as "50",
        // the player gets left 1.0 and right 0.5.
        var rightVolume = 1.0f
        var leftVolume = 1.0f

        // This block and the next read the same two keys in opposite order, so when both keys are
        // saved setVolume runs twice with the same values.
        if (sharedPreferences.contains("rightVolume")) {
            var temp = sharedPreferences.getString("rightVolume", "");
            rightVolume = (Integer.parseInt(temp) / 100f)
            if (sharedPreferences.contains("leftVolume")) {
                temp = sharedPreferences.getString("leftVolume", "");
                leftVolume = (Integer.parseInt(temp) / 100f)
            }

            player!!.setVolume(leftVolume, rightVolume)
        }

        if (sharedPreferences.contains("leftVolume")) {
            var temp = sharedPreferences.getString("leftVolume", "");
            leftVolume = (Integer.parseInt(temp) / 100f)

            if (sharedPreferences.contains("rightVolume")) {
                temp = sharedPreferences.getString("rightVolume", "");
                rightVolume = (Integer.parseInt(temp) / 100f)
            }

            player!!.setVolume(leftVolume, rightVolume)
        }
    }
    catch(e:UnsupportedOperationException)
    {
        // Settings already applied when the exception is thrown stay in place, and the remaining
        // ones are skipped.
        Log.d("mess", " "+e.toString())
    }
}

    // songPosn also changes through setMetaDataInMediaSession and through playSong's wrap to 0.
    fun getSongIndexInSongList():Int
    {
        return songPosn
    }


 var manager:NotificationManager? = null

// Notification channels exist only from Android O onward, so older versions skip this. The channel
// has no sound, so repeated playback notifications stay silent.
private fun createNotificationChannel()
{
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
        val notificationChannel = NotificationChannel(notification_helper.CHANNEL_ONE_ID, notification_helper.CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_DEFAULT)
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = Color.RED
        notificationChannel.setShowBadge(true)
        notificationChannel.setSound(null, null)
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        manager!!.createNotificationChannel(notificationChannel)
    }
}

var mSession:MediaSessionCompat? = null

// The first metadata holds only sessionCreated set to "1". setMetaDataInMediaSession replaces it
// with "2" plus the song fields, so a reader can tell whether a song has been loaded.
private fun createInstanceMediaSession()
{
        mSession = MediaSessionCompat(this, "FenraRia")
        mSession!!.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        mSession!!.setMetadata(MediaMetadataCompat.Builder()
                .putString("sessionCreated", "1")
                .build())

}



// Replaces the whole metadata set on each call, so every field must be passed each time. It also
// stores songPosition in songPosn.
fun setMetaDataInMediaSession(songTitle:String,albumName:String
                 ,albumArt:Bitmap,formatedDuration:String,duration:String
                 ,artistName:String,songPosition:Int )
{

    mSession!!.setMetadata(MediaMetadataCompat.Builder().putString("songPositionInSongList", songPosition.toString())
        .putString("sessionCreated", "2")
        .putString("songTitle", songTitle)
        .putString("albumName", albumName)
        .putString("artistName",artistName)
        .putBitmap("albumArt", albumArt)
        .putString("formatedDuration", formatedDuration)
        .putString("duration", duration)
        .build())

    this.songPosn = songPosition
}


// Reads title, album and art from the session metadata, so setMetaDataInMediaSession must have run
// first: with only the initial metadata the art bitmap is null and createScaledBitmap throws. The
// play or pause icon follows player.isPlaying at the moment of the call.
fun buildNotification()
{

    // Leaves the foreground but keeps the current notification; startForeground below puts the
    // service back in the foreground.
    stopForeground(false)
    var pauseOrPlayResid :Int = R.drawable.ic_play_white_36dp

    if (player!!.isPlaying)
        pauseOrPlayResid = R.drawable.ic_pause_white_36dp

        val customNotification: NotificationCompat.Builder?
        val icon = Bitmap.createScaledBitmap(mSession!!.controller.metadata.getBitmap("albumArt"), 120, 120, false)
        val title = mSession!!.controller.metadata.getString("songTitle")
        val album = mSession!!.controller.metadata.getString("albumName")

        // Linking MediaStyle to the session token lets the system media controls work with this
        // session.
        val mediaStyle = android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mSession!!.sessionToken)

        // The actions come in the order previous, play or pause, next, and each one sends its own
        // PendingIntent.
        customNotification = android.support.v4.app.NotificationCompat.Builder(this, CHANNEL_ONE_ID)
                .setSmallIcon(R.drawable.album_icon)
                .setContentTitle(title)
                .setContentText(album)
                .setContentIntent(getPendingIntentForNotification())
                .setLargeIcon(icon)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setStyle(mediaStyle)
                .setAutoCancel(false)
                .addAction(R.drawable.ic_skip_previous_white_36dp,"", getPendingIntentForPreviousInNotification())
                .addAction(pauseOrPlayResid,"", getPendingIntentForPlayPauseInNotification())
                .addAction(R.drawable.ic_skip_next_white_36dp,"", getPendingIntentForNextInNotification())


        manager!!.notify(NOTIFICATION_ID, customNotification.build())
        startForeground(NOTIFICATION_ID, customNotification.build())
}

    // Drops the foreground state but leaves the notification showing, so the system may stop the
    // service while the controls are still visible.
    fun stopForeGround()
    {
        stopForeground(false)
    }

// Opens livePlay. CLEAR_TOP together with SINGLE_TOP brings forward an instance that already
// exists instead of stacking a new one.
fun getPendingIntentForNotification(): PendingIntent
{

        val notificationIntent = Intent(this, livePlay::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

        return PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
}


      // Request codes 0, 1 and 2 across these three methods keep the broadcasts apart.
      // FLAG_UPDATE_CURRENT reuses a PendingIntent that already exists and updates it.
      fun getPendingIntentForPlayPauseInNotification():PendingIntent {
        val intent = Intent(this, live_play_notification::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

      fun getPendingIntentForNextInNotification():PendingIntent {
        val intent = Intent(this, live_play_notification_next_song::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

        return PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

       fun getPendingIntentForPreviousInNotification():PendingIntent {
        val intent = Intent(this, live_play_notification_previous_song::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

        return PendingIntent.getBroadcast(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    var customNotification:NotificationCompat.Builder? = null
    var notificationLayout:RemoteViews? = null

    // Rebuilding the notification picks the play or pause icon from the player's state at this
    // moment.
    fun changeIconToAppPlayPause()
    {
        buildNotification()
    }

    // Records the chosen song's art file and loads its details into the session for the cutter,
    // without changing playback. setMetaDataInMediaSession also moves songPosn to position.
    fun whenRingToneCutterOpens(position: Int)
    {
        setAlbumArtInRingToneCutter(position)
        // Decoding the album art runs off the calling thread. The session metadata is updated from
        // that background task, which the caller waits for: the cutter reads that metadata.
        doAsync {
            val albumArtImage: Bitmap
            // Same fallback as in playSong: an art file that is empty or missing gives the tracks
            // icon.
            if(songs!![position].getAlbumArt().length().toInt()!=0)
            {
                albumArtImage = BitmapFactory.decodeFile(songs!![position].getAlbumArt().getPath())
            }
            else
                albumArtImage = BitmapFactory.decodeResource(applicationContext.resources, R.drawable.tracks_icon)


            val title: String = songs!![position].gettitle()
            val album: String = songs!![position].album
            val formatedDuration: String = songs!![position].getFormatedDuration()
            val duration: String = songs!![position].duration
            val artist = songs!![position].artist
            setMetaDataInMediaSession(title, album
                ,albumArtImage,formatedDuration,duration,artist, position)

        }.get()
    }

    // There is no wrap here as in playSong, so position must be a valid index into songs.
    fun setAlbumArtInRingToneCutter(position: Int)
    {
        albumArtInRingToneCutter = songs!![position].getAlbumArt()
    }

    // Loads a track for the cutter without changing songPosn or the session metadata. position
    // must be a valid index, because nothing wraps it here.
    fun playSongForMp3Cutter(position:Int):Unit
    {
        try
        {
            mp3CutterIsOpened = 1
            player!!.reset()
            val playSong:songList.Song
            playSong = songs!![position]

            val currSong = playSong.ID
            val trackUri = ContentUris.withAppendedId(
                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    currSong)
            try
            {
                player!!.setDataSource(applicationContext, trackUri)
                // The synchronous prepare() blocks until the track is ready, unlike the prepareAsync
                // path in playSong. A failed setDataSource skips it, as playSong does.
                player!!.prepare()
            }
            catch(e:Exception)
            {
                Log.e("MUSIC SERVICE", "Error setting data source", e)
            }

        }
        finally {
        }
    }

    companion object {

        /**
         * The !! throws if setAlbumArtInRingToneCutter has not run yet, so call this only after
         * whenRingToneCutterOpens.
         */
        fun getAlbumArtInRingToneCutter(musicService: MusicService):File {
            return musicService.albumArtInRingToneCutter!!;
        }
    }
}
