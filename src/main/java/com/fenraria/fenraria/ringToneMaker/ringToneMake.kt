/*
 * Lets the user mark a start and an end point on a song played through MusicService, cuts that
 * span into a new audio file under the external ringtones folder, and can make it the default
 * phone ringtone. Once MusicService connects, the title, album art and the three SwagPoints bars
 * are filled from the session metadata. A Timer is then started that mirrors playback and pauses
 * it past the end mark. Creating goes through a name dialog, a background cut via SoundFile and
 * makeRingtoneFilename, and an offer to set the result. Setting may take a round trip through the
 * system write-settings screen to onActivityResult before setRingTone writes a MediaStore row.
 */
package com.fenraria.fenraria.ringToneMaker

import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.InputType
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.dualcores.swagpoints.SwagPoints
import com.fenraria.fenraria.R
import com.fenraria.fenraria.services.MusicService
import com.fenraria.fenraria.utils.circularTransformation
import com.fenraria.fenraria.utils.theme_handler
import com.squareup.picasso.Picasso
import java.io.File
import java.io.RandomAccessFile
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

@Suppress("UNREACHABLE_CODE")
class ringToneMake : AppCompatActivity() {

/**
 * Source audio path, taken from the "songPath" extra in onCreate and read again when the file is
 * cut.
 */
lateinit var path : String
    var musicSrv: MusicService? = null
    /**
     * Index handed to MusicService.playSongForMp3Cutter each time play starts.
     */
    var position: Int? = null
    /**
     * Only one Timer is live at a time: onPause cancels it and each onServiceConnected run creates
     * a fresh one.
     */
    var timer: Timer? = null
    /**
     * Used as the file title and in setRingTone's fallback path; it is reset to this default when
     * the dialog input is empty.
     */
    var nameOfRingTone: String ?= "FenraRiaRingTones"
    var extensionOfRingTone :String = ".mp3"
    /**
     * Held as a field so the dialog's own negative callback can dismiss it.
     */
    var pDialog2: MaterialDialog?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ring_tone_make2)
        path = intent.getStringExtra("songPath").toString()
        // Integer.parseInt throws NumberFormatException if the "position" extra is missing or not
        // a number.
        position = Integer.parseInt(intent.getStringExtra("position"))
        // Binds through the application context first and falls back to the activity's own
        // bindService only if that call returns false.
        if (!applicationContext.bindService(Intent(applicationContext, MusicService::class.java), musicConnection, Context.BIND_AUTO_CREATE)) {
            bindService(Intent(this, MusicService::class.java), musicConnection, Context.BIND_AUTO_CREATE)
        }
        onPlayClicked()
        findViewById<Button>(R.id.createRingToneButton).setOnClickListener {

            val seekBar = findViewById<SwagPoints>(R.id.endSeekBar)

            // Only creates when the end mark is above zero; nothing else checks that the end comes
            // after the start.
            if (seekBar.points > 0) {
                createRingTone()
            }
        }
        theme_handler(this,"RING_TONE_MAKE")
    }
   //MusicService Connections

    private val musicConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast holds only while the service returns a MusicService.MusicBinder from
            // onBind.
            val binder = service as MusicService.MusicBinder
            musicSrv = binder.getService()
            try {

                val albumArt = MusicService.getAlbumArtInRingToneCutter(musicSrv!!)
                // A zero-length album art file counts as having no art, so the bundled tracks icon
                // is shown instead.
                if (albumArt.length().toInt() != 0) {
                    Picasso.with(this@ringToneMake).load(albumArt).resize(200, 200).transform(circularTransformation().transformation()).into(findViewById<ImageView>(R.id.albumArt))
                }
                else{
                    Picasso.with(this@ringToneMake).load(R.drawable.tracks_icon).resize(200, 200).transform(circularTransformation().transformation()).into(findViewById<ImageView>(R.id.albumArt))
                }
                findViewById<TextView>(R.id.songTitle).text = musicSrv!!.mSession!!.controller.metadata.getString("songTitle")
                val duration = musicSrv!!.mSession!!.controller.metadata.getString("duration")
                // Duration comes from the metadata as a string of milliseconds, so a non-numeric
                // value throws NumberFormatException here, which the IllegalStateException catch
                // below does not handle.
                var durationAsNumber = Integer.parseInt(duration)
                val startSeekBar = findViewById<SwagPoints>(R.id.startSeekBar)
                if (durationAsNumber == 0) {
                    // A zero duration falls back to a one-hour range (3,600,000 ms) so the marks
                    // can still be moved.
                    startSeekBar.max= 3600000
                }
                else{
                    startSeekBar.max= durationAsNumber
                }

            startSeekBar.onSwagPointsChangeListener = object : SwagPoints.OnSwagPointsChangeListener {
                    override fun onPointsChanged(swagPoints: SwagPoints?, points: Int, fromUser: Boolean) {
                        // Shows the start mark as mm:ss on every change, whether from the user or
                        // from code.
                        findViewById<TextView>(R.id.startSeekBarProgress).text = getFormatedDuration(startSeekBar.points.toString())
                    }

                    override fun onStartTrackingTouch(swagPoints: SwagPoints?) {

                    }

                    override fun onStopTrackingTouch(swagPoints: SwagPoints?) {

                    }
                }

                val endSeekBar = findViewById<SwagPoints>(R.id.endSeekBar)
                if (durationAsNumber == 0) {
                    endSeekBar.max = 3600000
                }
                else{
                    endSeekBar.max= durationAsNumber
                }

                endSeekBar.onSwagPointsChangeListener = object : SwagPoints.OnSwagPointsChangeListener {
                    override fun onPointsChanged(swagPoints: SwagPoints?, points: Int, fromUser: Boolean) {
                        // Shows the end mark as mm:ss; the Timer below and createRingTone_step2
                        // both read this bar's points as the cut end.
                        findViewById<TextView>(R.id.endSeekBarProgress).text = getFormatedDuration(endSeekBar.points.toString())
                    }

                    override fun onStartTrackingTouch(swagPoints: SwagPoints?) {

                    }

                    override fun onStopTrackingTouch(swagPoints: SwagPoints?) {

                    }
                }


                if (durationAsNumber == 0) {
                    // The playback bar gets the same range as the two mark bars so its points line
                    // up with theirs.
                    findViewById<SwagPoints>(R.id.playingSeekBar).max = 3600000
                }
                else{
                    findViewById<SwagPoints>(R.id.playingSeekBar).max = durationAsNumber
                }

                // Shows the playing position every second and pauses once the end mark is passed
                timer = Timer()
                // The first run is immediate, then it repeats every 1000 ms. The pause check reads
                // the end mark set on endSeekBar.
                timer!!.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {

                        try {
                            runOnUiThread {
                                // run executes on the Timer's own thread, so view updates are
                                // posted to the UI thread while the position check below stays on
                                // the timer thread.
                                findViewById<TextView>(R.id.playingSeekBarProgress).text = getFormatedDuration(musicSrv!!.player!!.currentPosition.toString())
                                findViewById<SwagPoints>(R.id.playingSeekBar).points = musicSrv!!.player!!.currentPosition
                            }
                            // With an end mark at 30000 ms, the first tick that sees a position
                            // above 30000 pauses the player; as ticks are one second apart,
                            // playback can run up to about a second past the mark.
                            if (musicSrv!!.player!!.currentPosition > endSeekBar.points) {
                                musicSrv!!.player!!.pause()


                                runOnUiThread { findViewById<ImageView>(R.id.play_button).setImageDrawable(ContextCompat.getDrawable(this@ringToneMake, R.drawable.play_icon)) }

                            }
                        } catch (e: IllegalStateException) {
                            Log.d("mess", "State Exception: $e")
                            // A player in an illegal state stops all further ticks until a new
                            // Timer is made on resume.
                            timer!!.cancel()
                        }
                    }
                }, 0, 1000)


            } catch (e: IllegalStateException) {
                Log.d("mess", e.toString())
            }


        }

        override fun onServiceDisconnected(name: ComponentName) {

        }
    }

    //Play Button
    fun onPlayClicked() {

        findViewById<ImageView>(R.id.play_button).setOnClickListener {
            // musicSrv must already be connected; the listener dereferences it with !! on every
            // tap.
            if (musicSrv!!.player!!.isPlaying) {
                musicSrv!!.player!!.pause()
                findViewById<ImageView>(R.id.play_button).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.play_icon))

            } else {
                val seekBar1 = findViewById<SwagPoints>(R.id.startSeekBar)
                // Starting always reloads the song at position and then seeks to the start mark,
                // so each play begins from the start mark, not where it was paused.
                musicSrv!!.playSongForMp3Cutter(position!!)
                musicSrv!!.player!!.seekTo(seekBar1.points)
                findViewById<ImageView>(R.id.play_button).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.pause_icon))

            }
        }
    }

    // Formats a duration in milliseconds as mm:ss
    fun getFormatedDuration(duration: String): String {
        // For example, 125000 ms is 125 s, giving sec "05" and min "02", so the result is "02:05".
        val seconds = (Integer.parseInt(duration) / 1000 % 60).toString()
        // Minutes are not wrapped into hours, so 6,000,000 ms gives "100:00".
        var min = (Integer.parseInt(duration) / 1000 / 60).toString()
        if (min.length == 1) {
            min = "0$min"
        }

        var sec = seconds
        if (sec.length == 1) {
            sec = "0$sec"
        }
        return "$min:$sec"
    }




    /**
     * Asks for a name, then hands off to createRingTone_step2 from the input callback.
     */
    fun createRingTone(){
        MaterialDialog.Builder(this)
                .title("Ringtone")
                .content("Enter the name of Ringtone")
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input("Rigtone Name", "FenraRiaRingTone", object : MaterialDialog.InputCallback {
                    override fun onInput(dialog: MaterialDialog, input: CharSequence?) {
                        // An empty entry falls back to the default name rather than producing an
                        // empty title.
                        if (input!!.length != 0) {
                            nameOfRingTone = input.toString()
                        }
                        else{
                            nameOfRingTone = "FenraRiaRingTones"
                        }
                        // Runs after the name is set: material-dialogs calls onPositive before onInput.
                        createRingTone_step2()
                    }
                })
                .positiveText("Create Ringtone")
                .show()
    }

    /**
     * Set by createRingTone_step2; setRingTone prefers it over rebuilding the path from the name.
     */
    var outFile: File ?= null
    var mSoundFile: SoundFile ?=null

    fun createRingTone_step2(){
        doAsync{
            // Assigned on the UI thread by the first uiThread block and dismissed by the second
            // one, after the cut finishes.
            var pDialog: MaterialDialog? = null
            uiThread{ pDialog = MaterialDialog.Builder(this@ringToneMake)
                    .title("Creating Ringtone")
                    .content("Please Wait")
                    .progress(true, 0)
                    .show()
            }

            val src = File(path)
            // makeRingtoneFilename strips the name to letters and digits and avoids existing
            // files; it returns null when no free name is found.
            var outPath = makeRingtoneFilename(nameOfRingTone!!, extensionOfRingTone)
            outFile = File(outPath)
            // Marks are milliseconds, cut to whole seconds by integer division, so 12345 ms
            // becomes 12 s.
            val startTime = findViewById<SwagPoints>(R.id.startSeekBar).points/1000
            val endTime = findViewById<SwagPoints>(R.id.endSeekBar).points/1000
            mSoundFile = SoundFile.create(src.absolutePath, null)

            // Converts seconds to a frame index, rounded by adding 0.5 before truncation; with
            // 44100 Hz, 1152 samples per frame and 10 s, 441000 / 1152 = 382.81, plus 0.5 is
            // 383.31, so frame 383.
            val startFrame = mSoundFile!!.sampleRate * startTime * 1.0 / mSoundFile!!.samplesPerFrame + 0.5
            val endFrame = mSoundFile!!.sampleRate * endTime * 1.0 / mSoundFile!!.samplesPerFrame + 0.5;

            // Passes the start frame and a frame count; the count is the difference of the
            // unrounded values, so 10 s to 30 s gives 1148.94 − 383.31 = 765.63, written as 765
            // frames.
            mSoundFile!!.WriteFile(outFile, startFrame.toInt(), ((endFrame - startFrame).toInt()));
            uiThread {
                pDialog!!.dismiss()

                    // The second dialog opens only after the cut completes; its positive button
                    // leads into the permission check and then setRingTone.
                    this@ringToneMake.pDialog2 = MaterialDialog.Builder(this@ringToneMake)
                    .title("Set as RingTone")
                    .content("Your Ringtone is created and saved in your phone.\nDo you want to set it as default Ringtone?")
                    .positiveText("Set as RingTone")
                    .onPositive { dialog, which ->
                        askForPermissionOfWriteSettings()
                    }
                    .negativeText("Cancel")
                    .onNegative { dialog, which ->
                        pDialog2!!.dismiss()
                    }
                    .show()
            }
        }

    }


     /**
      * Builds a free path under the ringtones folder for the given title and extension.
      */
     internal fun makeRingtoneFilename(title: CharSequence, extension: String): String? {
        var subDir: String?

        var externalRootDir = Environment.getExternalStorageDirectory().path
        // Ensures a trailing slash so the subfolder and file name can be appended straight on.
        if (!externalRootDir.endsWith("/")) {
            externalRootDir += "/"
        }
        var parentDir = externalRootDir
         subDir = "media/audio/ringtones/"
        // Create the parent directory
        val parentDirFile = File(parentDir + subDir)
        // mkdirs may fail silently; the isDirectory test below decides which folder is used.
        parentDirFile.mkdirs()

        // If we can't write to that special path, try just writing
        // directly to the sdcard
        if (!parentDirFile.isDirectory) {
            // Falls back to the storage root if the ringtones folder could not be made.
            parentDir = externalRootDir
        } else {
            parentDir += subDir
        }

        // Turn the title into a filename
        var filename = ""
        for (i in title.indices) {
            // Keeps only letters and digits, so "My Tone!" becomes "MyTone"; a title with none of
            // these leaves just the extension.
            if (Character.isLetterOrDigit(title[i])) {
                filename += title[i]
            }
        }

        // Try to make the filename unique
        var path: String? = null
        // Tries "MyTone.mp3", then "MyTone1.mp3" up to "MyTone99.mp3"; if all 100 exist, path
        // stays null.
        for (i in 0..99) {
            var testPath: String?
            if (i > 0)
                testPath = parentDir + filename + i + extension
            else
                testPath = parentDir + filename + extension

            try {
                // Opening read-only succeeds only for a file that already exists, so any exception
                // marks the name as free.
                val f = RandomAccessFile(File(testPath), "r")
                f.close()
            } catch (e: Exception) {
                // Good, the file didn't exist
                path = testPath
                break
            }

        }

        return path
    }


    //Set RingTone MEthods
    fun askForPermissionOfWriteSettings(){
        // WRITE_SETTINGS is a special permission from API 23 onward, granted only through the
        // system settings screen; below that it needs no runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(applicationContext)) {
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + packageName))
                // Request code 200 is matched in onActivityResult to try setting the ringtone
                // again.
                startActivityForResult(intent, 200)
            }
            else{
                setRingTone()
            }

        }
        else{
            setRingTone()
        }
    }

    fun setRingTone(){
        val root = Environment.getExternalStorageDirectory().path
        var newroot = root
        if (!root.endsWith("/")){
            newroot = "$root/"
        }
        val soundDir = "${newroot}media/audio/ringtones"
        // Falls back to the name-based path only if no file was cut in this activity; that path
        // skips the numeric suffix makeRingtoneFilename may add.
        val ringtoneFile = outFile ?: File(soundDir,"$nameOfRingTone${extensionOfRingTone}")
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, ringtoneFile.absolutePath)
        // Title and artist come from the live media session, so they describe the song now loaded,
        // not the typed ringtone name.
        values.put(MediaStore.MediaColumns.TITLE, musicSrv!!.mSession!!.controller.metadata.getString("songTitle"))
        values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length())
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3")
        values.put(MediaStore.Audio.Media.ARTIST, musicSrv!!.mSession!!.controller.metadata.getString("artistName"))
        // The duration stored here is the whole seconds between the two marks, in milliseconds.
        val seconds = (findViewById<SwagPoints>(R.id.endSeekBar).points-findViewById<SwagPoints>(R.id.startSeekBar).points)/1000
        values.put(MediaStore.Audio.Media.DURATION, seconds * 1000)
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true)
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false)
        values.put(MediaStore.Audio.Media.IS_ALARM, false)
        values.put(MediaStore.Audio.Media.IS_MUSIC, false)
        // Picks the internal or external audio table to match where the file lives.
        val uri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.absolutePath)
        val newUri = this.contentResolver.insert(uri, values)
        // newUri is null if the insert failed; the default ringtone is then left as it was.
        if (newUri == null) {
            toast("Ringtone could not be set")
            return
        }
        // Needs the WRITE_SETTINGS grant checked before this method is called.
        RingtoneManager.setActualDefaultRingtoneUri(applicationContext, RingtoneManager.TYPE_RINGTONE, newUri)
        toast("Ringtone changed successfully")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Whatever the result code, the grant is checked again directly, as the settings screen
        // does not report it.
        if (requestCode == 200) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(applicationContext)) {
                    setRingTone()
                }
            }
        }
    }
    override fun onPause() {
        super.onPause()

        // Tells the service the cutter screen is no longer in front; musicSrv must be connected by
        // now or this throws.
        musicSrv!!.mp3CutterIsOpened = 0
        // Stops position updates while hidden. onResume makes a new Timer.
        if(timer != null) {
            timer!!.cancel()
        }
    }

    override fun onResume() {
        // Still bound: binding again calls no onServiceConnected, so it is run here for a new Timer.
        if (musicSrv != null) musicConnection.onServiceConnected(ComponentName(this, MusicService::class.java), musicSrv!!.MusicBinder())
        // Binds again on each resume; if already bound, the service is not started a second time.
        if (!applicationContext.bindService(Intent(applicationContext, MusicService::class.java), musicConnection, Context.BIND_AUTO_CREATE)) {
            bindService(Intent(this, MusicService::class.java), musicConnection, Context.BIND_AUTO_CREATE)
        }
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // bindService is called once more here and unbinding happens only when that call returns
        // true.
        if (applicationContext.bindService(Intent(applicationContext, MusicService::class.java), musicConnection, Context.BIND_AUTO_CREATE)) {
            applicationContext.unbindService(musicConnection)
        }
    }

}
