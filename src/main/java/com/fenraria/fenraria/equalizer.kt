/*
 * Drives an equalizer screen that shapes the audio of a bound music service's player. Once the
 * service connects, the activity attaches an Equalizer and a Virtualizer to the player's audio
 * session. It then wires five band bars, a virtualizer bar and left and right volume bars, and
 * restores earlier settings. Each bar listener applies its value to the effect or player and
 * writes it as a string into the private "equalizer" preferences, which the restore and the wow
 * preset read back. The wow preset fixes band, virtualizer and volume levels, locks the bars and
 * stores "wow_status" as "1"; turning it off unlocks the bars and moves the band bars back to
 * their middle.
 */
package com.fenraria.fenraria

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer
import android.os.Bundle
import android.os.IBinder
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.fenraria.fenraria.services.MusicService
import com.fenraria.fenraria.utils.songList
import com.fenraria.fenraria.utils.theme_handler

/**
 * Most methods dereference eq, vr, musicSrv and the band level bounds with !!, so they may only
 * run after onServiceConnected has filled them.
 */
class equalizer : AppCompatActivity() {


    private var songClass: songList? = null

    var eq: Equalizer? = null
    var vr: Virtualizer? = null
    var bb: BassBoost? = null
    /**
     * Lowest and highest band level reported by the equalizer, in millibels; set in
     * createFreqBands and used as the offset between bar progress and band level.
     */
    var lowerEqualizerBandLevel: Short? = null
    var upperEqualizerBandLevel: Short? = null

    /**
     * Set when the service connects and not cleared on disconnect.
     */
    var musicSrv: MusicService? = null

    private val musicConnection = object : ServiceConnection {
        // The steps run in dependency order: the effects need the player's session,
        // createFreqBands reads eq's range, and the restore comes last because it moves bars whose
        // listeners must already exist and uses eq, vr and the bounds.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as MusicService.MusicBinder
            musicSrv = binder.getService()
            musicSrv!!.setList()
            createEqualizer(musicSrv!!.player!!.getAudioSessionId())
            createVirtualizer(musicSrv!!.player!!.getAudioSessionId())
            createFreqBands()
            createRightLeftVolumeInterface()
            onclickWowEffect()
            //Set all values to previously set values
            setAllValuestoPreviouslySetValues()
        }

        // Empty, so musicSrv keeps the last service reference after a disconnect.
        override fun onServiceDisconnected(name: ComponentName) {

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_equalizer)
        songClass = songList(this)
        songClass!!.init()

        // Binding first goes through the application context; only when that call returns false is
        // the activity itself bound, with the same connection object.
        if (!applicationContext.bindService(Intent(this.applicationContext,
                        MusicService::class.java),
                        musicConnection, Context.BIND_AUTO_CREATE)) {
            this.bindService(Intent(this, MusicService::class.java),
                    musicConnection, Context.BIND_AUTO_CREATE)
        }
        // Makes the hardware volume keys on this screen adjust the music stream.
        volumeControlStream = AudioManager.STREAM_MUSIC

        theme_handler(this, "EQUALIZER")

        findViewById<TextView>(R.id.resetTextLink).setOnClickListener(View.OnClickListener { resetEqualizer() })
    }


    /**
     * Exposes the connection object so other code can bind or unbind with the same instance.
     */
    fun getMusicConnection(): ServiceConnection {
        return musicConnection
    }

    fun  createEqualizer ( audioSessionId: Int)
    {
        // Priority 10 and the player's session attach the effect to that playback; it has no
        // audible effect until it is enabled on the next line.
        eq = Equalizer(10, audioSessionId)
        eq!!.setEnabled(true)
    }

    fun createFreqBands ()
    {

        val numberFrequencyBands = eq!!.numberOfBands
        // bandLevelRange holds the minimum at index 0 and the maximum at index 1, in millibels.
        lowerEqualizerBandLevel = eq!!.bandLevelRange[0]
        upperEqualizerBandLevel = eq!!.bandLevelRange[1]


        // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz; a centre of 60000 mHz is
        // shown as 60 Hz. Bands 0 to 4 are read, so the equalizer must offer at least five bands.
        val equalizerBand1Frequency = eq!!.getCenterFreq(0.toShort()) / 1000
        val equalizerBand2Frequency = eq!!.getCenterFreq(1.toShort()) / 1000
        val equalizerBand3Frequency = eq!!.getCenterFreq(2.toShort()) / 1000
        val equalizerBand4Frequency = eq!!.getCenterFreq(3.toShort()) / 1000
        val equalizerBand5Frequency = eq!!.getCenterFreq(4.toShort()) / 1000

        findViewById<TextView>(R.id.band1valueInHZ).setText(equalizerBand1Frequency.toString() + " Hz")
        findViewById<TextView>(R.id.band2valueInHZ).setText(equalizerBand2Frequency.toString() + " Hz")
        findViewById<TextView>(R.id.band3valueInHZ).setText(equalizerBand3Frequency.toString() + " Hz")
        findViewById<TextView>(R.id.band4valueInHZ).setText(equalizerBand4Frequency.toString() + " Hz")
        findViewById<TextView>(R.id.band5valueInHZ).setText(equalizerBand5Frequency.toString() + " Hz")

        // Each bar spans 0 to twice the upper level and starts at the upper level. With a range of
        // -1500 to 1500, the bar runs 0 to 3000 and starts at 1500, and lower plus progress gives
        // level 0, so the middle means flat when the range is symmetric. Progress is set before
        // the listeners are attached, so this start value is neither applied to eq nor saved.
        findViewById<SeekBar>(R.id.band1).setMax(upperEqualizerBandLevel!! * 2)
        findViewById<SeekBar>(R.id.band1).setProgress(upperEqualizerBandLevel!!.toInt())
        findViewById<SeekBar>(R.id.band2).setMax(upperEqualizerBandLevel!! * 2)
        findViewById<SeekBar>(R.id.band2).setProgress(upperEqualizerBandLevel!!.toInt())
        findViewById<SeekBar>(R.id.band3).setMax(upperEqualizerBandLevel!! * 2)
        findViewById<SeekBar>(R.id.band3).setProgress(upperEqualizerBandLevel!!.toInt())
        findViewById<SeekBar>(R.id.band4).setMax(upperEqualizerBandLevel!! * 2)
        findViewById<SeekBar>(R.id.band4).setProgress(upperEqualizerBandLevel!!.toInt())
        findViewById<SeekBar>(R.id.band5).setMax(upperEqualizerBandLevel!! * 2)
        findViewById<SeekBar>(R.id.band5).setProgress(upperEqualizerBandLevel!!.toInt())

        findViewById<SeekBar>(R.id.band1).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Fires for user drags and for programmatic setProgress alike, since fromUser is
                // ignored. The level is lower plus progress, so progress 2800 with lower -1500
                // applies 1300 mB to band 0 and saves "1300" under band1.
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    eq!!.setBandLevel(0, (lowerEqualizerBandLevel!! + progress).toShort())
                    setBand1(lowerEqualizerBandLevel!! + progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }
            })

        findViewById<SeekBar>(R.id.band2).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Same mapping as band 1, for equalizer band index 1 and key band2.
                    eq!!.setBandLevel(1, (lowerEqualizerBandLevel!! + progress).toShort())
                    setBand2(lowerEqualizerBandLevel!! + progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }
            })



        findViewById<SeekBar>(R.id.band3).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    eq!!.setBandLevel(2, (lowerEqualizerBandLevel!! + progress).toShort())
                    setBand3(lowerEqualizerBandLevel!! + progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }
            })


        findViewById<SeekBar>(R.id.band4).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    eq!!.setBandLevel(3, (lowerEqualizerBandLevel!! + progress).toShort())
                    setBand4(lowerEqualizerBandLevel!! + progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }
            })

        findViewById<SeekBar>(R.id.band5).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Band index 4 is the last band this screen sets; any further device bands are
                    // left untouched.
                    eq!!.setBandLevel(4, (lowerEqualizerBandLevel!! + progress).toShort())
                    setBand5(lowerEqualizerBandLevel!! + progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }
            })

    }

    /**
     * Virtualizer at the same priority on the same session; the bar spans 0 to 1000, the strength
     * range Android's Virtualizer accepts.
     */
    fun createVirtualizer ( audioSessionId: Int) {
        vr = Virtualizer(10, audioSessionId)
        vr!!.setEnabled(true)
        findViewById<SeekBar>(R.id.virtualizerValue).setMax(1000)

        findViewById<SeekBar>(R.id.virtualizerValue).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Progress never exceeds 1000 here, so the Short conversion keeps the value
                    // intact.
                    val strength = progress.toShort()
                    setVirtualizer(strength)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }
            })
    }

    /**
     * Applies the strength to vr and saves it under the "Virtulizer" key through setVertulizer.
     */
    fun setVirtualizer(value: Short) {
        vr!!.setStrength(value)
        setVertulizer(value.toInt())
    }

    fun createRightLeftVolumeInterface() {
        //initializing maximum value of seeker to 100
        findViewById<SeekBar>(R.id.LeftVolumeValue).setMax(100)
        findViewById<SeekBar>(R.id.RightVolumeValue).setMax(100)

        //initializing values of seekbar to maximum
        findViewById<SeekBar>(R.id.LeftVolumeValue).setProgress(100)
        findViewById<SeekBar>(R.id.RightVolumeValue).setProgress(100)

        //Process Left Seeker bar
        findViewById<SeekBar>(R.id.LeftVolumeValue).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Progress is a percentage, so 50 becomes gain 0.5f. The other channel's gain
                    // is read from its own bar, so one drag never resets the other side.
                    val LeftVolumeValue = progress / 100f
                    val RightVolumeValue = findViewById<SeekBar>(R.id.RightVolumeValue).getProgress() / 100f
                    setLeftRightVolume(LeftVolumeValue, RightVolumeValue)
                    setLeftVolume(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }
            })

        //PRocess Right Seeker Bar
        findViewById<SeekBar>(R.id.RightVolumeValue).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    val LeftVolumeValue = findViewById<SeekBar>(R.id.LeftVolumeValue).getProgress() / 100f
                    val RightVolumeValue = progress / 100f
                    setLeftRightVolume(LeftVolumeValue, RightVolumeValue)
                    setRightVolume(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }
            })

    }


    /**
     * Gains run from 0f to 1f as produced by the bars; needs musicSrv and its player.
     */
    fun setLeftRightVolume(LeftVolumeValue: Float, RightVolumeValue: Float) {
        musicSrv!!.player!!.setVolume(LeftVolumeValue, RightVolumeValue)
    }


    /**
     * Runs once, after the effects exist. A stored "1" reapplies the wow preset, which also
     * rewrites the stored levels. Any other value, or no key, leaves the bars unlocked and moves
     * them to the stored positions, and their listeners push those values into the effects and
     * player.
     */
    fun setAllValuestoPreviouslySetValues() {

        val wowEffectStatus = applicationContext.getSharedPreferences("equalizer", Context.MODE_PRIVATE)

        if (wowEffectStatus.contains("wow_status")) {

            val wow_status = wowEffectStatus.getString("wow_status", "").toString()

            // When the effect is on, its levels are applied to the new effects and the controls are
            // locked. The stored values are not loaded into the bars in that case.
            if (wow_status == "1") {
                setWowEffectToOn()
            } else {
                setWowEffectIconToOff()
                setBandsRightLeftVolumesVirtualizer_fromSharedPreferences(wowEffectStatus)
            }
        } else {
            setWowEffectIconToOff()
            setBandsRightLeftVolumesVirtualizer_fromSharedPreferences(wowEffectStatus)
        }

    }


    /**
     * Toggles on the stored flag: "1" switches the preset off, while "0" or a missing key switches
     * it on.
     */
    fun onclickWowEffect() {

        findViewById<ImageView>(R.id.wowEffectIcon).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                //Getting status of Wow effect is on or off

                val wowEffectStatus = applicationContext.getSharedPreferences("equalizer", Context.MODE_PRIVATE)

                if (wowEffectStatus.contains("wow_status")) {

                    val wow_status = wowEffectStatus.getString("wow_status", "").toString()

                    if (wow_status == "1") {
                        setWowEffectToOff()

                    } else {
                        setWowEffectToOn()


                    }
                } else {
                    setWowEffectToOn()

                }
            }
        })

    }

    fun setWowEffectIconToOff() {
        findViewById<ImageView>(R.id.wowEffectIcon).setImageDrawable(ContextCompat.getDrawable(this,R.drawable.wow_off))
    }

    /**
     * Stored band values are levels, so the bar position is upper plus level. With upper 1500, a
     * saved -300 puts the bar at 1200, which the listener turns back into -300 when lower is
     * -1500. Virtualizer and volume values are stored as bar progress and used as is. Keys that
     * were never written are skipped, and their bars keep their current position.
     */
    fun setBandsRightLeftVolumesVirtualizer_fromSharedPreferences(wowEffectStatus: SharedPreferences) {
        if (wowEffectStatus.contains("band1")) {
            val band1 = wowEffectStatus.getString("band1", "").toString()
            findViewById<SeekBar>(R.id.band1).setProgress(upperEqualizerBandLevel!! + Integer.parseInt(band1))
        }
        if (wowEffectStatus.contains("band2")) {
            val band2 = wowEffectStatus.getString("band2", "").toString()
            findViewById<SeekBar>(R.id.band2).setProgress(upperEqualizerBandLevel!! + Integer.parseInt(band2))
        }
        if (wowEffectStatus.contains("band3")) {
            val band3 = wowEffectStatus.getString("band3", "").toString()
            findViewById<SeekBar>(R.id.band3).setProgress(upperEqualizerBandLevel!! + Integer.parseInt(band3))
        }
        if (wowEffectStatus.contains("band4")) {
            val band4 = wowEffectStatus.getString("band4", "").toString()
            findViewById<SeekBar>(R.id.band4).setProgress(upperEqualizerBandLevel!! + Integer.parseInt(band4))
        }
        if (wowEffectStatus.contains("band5")) {
            val band5 = wowEffectStatus.getString("band5", "").toString()
            findViewById<SeekBar>(R.id.band5).setProgress(upperEqualizerBandLevel!! + Integer.parseInt(band5))
        }
        if (wowEffectStatus.contains("Virtulizer")) {
            val Virtulizer = wowEffectStatus.getString("Virtulizer", "").toString()
            findViewById<SeekBar>(R.id.virtualizerValue).setProgress(Integer.parseInt(Virtulizer))
        }
        if (wowEffectStatus.contains("rightVolume")) {
            val rightVolume = wowEffectStatus.getString("rightVolume", "").toString()
            findViewById<SeekBar>(R.id.RightVolumeValue).setProgress(Integer.parseInt(rightVolume))
        }
        if (wowEffectStatus.contains("leftVolume")) {
            val leftVolume = wowEffectStatus.getString("leftVolume", "").toString()
            findViewById<SeekBar>(R.id.LeftVolumeValue).setProgress(Integer.parseInt(leftVolume))
        }
    }

    /**
     * Used while the wow preset is active, so bar moves cannot overwrite its levels.
     */
    fun makeAllBandVirtualizerRightLeftVolumeDisable() {

        findViewById<SeekBar>(R.id.band1).setEnabled(false)
        findViewById<SeekBar>(R.id.band2).setEnabled(false)
        findViewById<SeekBar>(R.id.band3).setEnabled(false)
        findViewById<SeekBar>(R.id.band4).setEnabled(false)
        findViewById<SeekBar>(R.id.band5).setEnabled(false)
        findViewById<SeekBar>(R.id.virtualizerValue).setEnabled(false)
        findViewById<SeekBar>(R.id.LeftVolumeValue).setEnabled(false)
        findViewById<SeekBar>(R.id.RightVolumeValue).setEnabled(false)

    }

    fun makeAllBandVirtualizerRightLeftVolumeEnable() {

        findViewById<SeekBar>(R.id.band1).setEnabled(true)
        findViewById<SeekBar>(R.id.band2).setEnabled(true)
        findViewById<SeekBar>(R.id.band3).setEnabled(true)
        findViewById<SeekBar>(R.id.band4).setEnabled(true)
        findViewById<SeekBar>(R.id.band5).setEnabled(true)
        findViewById<SeekBar>(R.id.virtualizerValue).setEnabled(true)
        findViewById<SeekBar>(R.id.LeftVolumeValue).setEnabled(true)
        findViewById<SeekBar>(R.id.RightVolumeValue).setEnabled(true)

    }

    /**
     * Each of these savers writes one string value to the "equalizer" preferences with a
     * synchronous commit.
     */
    fun setBand1(value: Int) {
        val wowEffectStatus = getSharedPreferences("equalizer", Context.MODE_PRIVATE)
        val wowEffect = wowEffectStatus.edit()
        wowEffect.putString("band1", value.toString())
        wowEffect.commit()
    }

    fun setBand2(value: Int) {
        val wowEffectStatus = getSharedPreferences("equalizer", Context.MODE_PRIVATE)
        val wowEffect = wowEffectStatus.edit()
        wowEffect.putString("band2", value.toString())
        wowEffect.commit()
    }

    fun setBand3(value: Int) {
        val wowEffectStatus = getSharedPreferences("equalizer", Context.MODE_PRIVATE)
        val wowEffect = wowEffectStatus.edit()
        wowEffect.putString("band3", value.toString())
        wowEffect.commit()
    }

    fun setBand4(value: Int) {
        val wowEffectStatus = getSharedPreferences("equalizer", Context.MODE_PRIVATE)
        val wowEffect = wowEffectStatus.edit()
        wowEffect.putString("band4", value.toString())
        wowEffect.commit()
    }

    fun setBand5(value: Int) {
        val wowEffectStatus = getSharedPreferences("equalizer", Context.MODE_PRIVATE)
        val wowEffect = wowEffectStatus.edit()
        wowEffect.putString("band5", value.toString())
        wowEffect.commit()
    }


    /**
     * Levels are offsets below the upper level: with upper 1500 the bands get 1300, 1300, 500, 700
     * and 500 mB. The bars are not moved, only locked.
     */
    fun setWowEffectToOn() {
        //Setting values of Bands
        eq!!.setBandLevel(0, (upperEqualizerBandLevel!! - 200).toShort())
        eq!!.setBandLevel(1, (upperEqualizerBandLevel!! - 200).toShort())
        eq!!.setBandLevel(2, (upperEqualizerBandLevel!! - 1000).toShort())
        eq!!.setBandLevel(3, (upperEqualizerBandLevel!! - 800).toShort())
        eq!!.setBandLevel(4, (upperEqualizerBandLevel!! - 1000).toShort())

        //setting Virtualizers
        vr!!.setStrength(800.toShort())

        //Setting Right Left Volume
        musicSrv!!.player!!.setVolume(1f, 1f)

        //Storing values set to preferences
        val wowEffectStatus = getSharedPreferences("equalizer", Context.MODE_PRIVATE)
        // The same levels are saved so that
        // setBandsRightLeftVolumesVirtualizer_fromSharedPreferences can later turn them back into
        // bar positions.
        val wowEffect = wowEffectStatus.edit()

        // Saved as levels, not bar positions, matching what the band listeners save.
        wowEffect.putString("band1", (upperEqualizerBandLevel!! - 200).toString())
        wowEffect.putString("band2", (upperEqualizerBandLevel!! - 200).toString())
        wowEffect.putString("band3", (upperEqualizerBandLevel!! - 1000).toString())
        wowEffect.putString("band4", (upperEqualizerBandLevel!! - 800).toString())
        wowEffect.putString("band5", (upperEqualizerBandLevel!! - 1000).toString())
        wowEffect.putString("Virtulizer", 800.toString())
        wowEffect.putString("rightVolume",100.toString())
        wowEffect.putString("leftVolume",100.toString())

        wowEffect.commit()

        makeAllBandVirtualizerRightLeftVolumeDisable()
        findViewById<ImageView>(R.id.wowEffectIcon).setImageDrawable(ContextCompat.getDrawable(this,R.drawable.wow_on))


        //Set wow Effect to ON
        wowEffect.putString("wow_status", 1.toString())
        // The editor still holds the earlier puts, and this second commit adds the flag that
        // setAllValuestoPreviouslySetValues and the icon click read.
        wowEffect.commit()

    }

    /**
     * Unlocks the bars and moves them to the stored positions, so bars whose position changes
     * reapply and resave those values. It then stores "0" and puts every band bar back to the
     * upper level. The bands therefore end at the middle, while the virtualizer and volumes keep
     * the stored values, which after the preset are 800 and 100.
     */
    fun setWowEffectToOff() {
        makeAllBandVirtualizerRightLeftVolumeEnable()
        findViewById<ImageView>(R.id.wowEffectIcon).setImageDrawable(ContextCompat.getDrawable(this,R.drawable.wow_off))
        val wowEffectStatus = getSharedPreferences("equalizer", Context.MODE_PRIVATE)
        setBandsRightLeftVolumesVirtualizer_fromSharedPreferences(wowEffectStatus)

        val wowEffect = wowEffectStatus.edit()
        wowEffect.putString("wow_status", 0.toString())
        wowEffect.commit()


        // Each setProgress that changes the position triggers the band listener, which applies and
        // saves the level lower plus upper.
        findViewById<SeekBar>(R.id.band1).setProgress(upperEqualizerBandLevel!!.toInt())
        findViewById<SeekBar>(R.id.band2).setProgress(upperEqualizerBandLevel!!.toInt())
        findViewById<SeekBar>(R.id.band3).setProgress(upperEqualizerBandLevel!!.toInt())
        findViewById<SeekBar>(R.id.band4).setProgress(upperEqualizerBandLevel!!.toInt())
        findViewById<SeekBar>(R.id.band5).setProgress(upperEqualizerBandLevel!!.toInt())

    }

    /**
     * Persists virtualizer progress only; the effect itself is set by setVirtualizer.
     */
    fun setVertulizer(value: Int) {
        val wowEffectStatus = getSharedPreferences("equalizer", Context.MODE_PRIVATE)
        val wowEffect = wowEffectStatus.edit()
        wowEffect.putString("Virtulizer", value.toString())
        wowEffect.commit()
    }

    fun setRightVolume(value: Int) {
        val wowEffectStatus = getSharedPreferences("equalizer", Context.MODE_PRIVATE)
        val wowEffect = wowEffectStatus.edit()
        wowEffect.putString("rightVolume", value.toString())
        wowEffect.commit()
    }

    fun setLeftVolume(value: Int) {
        val wowEffectStatus = getSharedPreferences("equalizer", Context.MODE_PRIVATE)
        val wowEffect = wowEffectStatus.edit()
        wowEffect.putString("leftVolume", value.toString())
        wowEffect.commit()
    }

    override fun onDestroy() {
        super.onDestroy()
        // release frees the effects' native resources; the references stay non-null afterwards.
        eq?.release()
        vr?.release()

        // The connection is unbound only when a new bindService call on the application context
        // returns true.
        if (applicationContext.bindService(Intent(applicationContext, MusicService::class.java), musicConnection, Context.BIND_AUTO_CREATE)) {
            applicationContext.unbindService(musicConnection)
        }
    }


    /**
     * Saves virtualizer 0 and both volumes 100 before calling setWowEffectToOff, because that
     * method reloads the bars from preferences. As a result the virtualizer bar moves to 0, the
     * volume bars to 100 and the band bars to their middle.
     */
    fun resetEqualizer() {
        // The effects exist only once the service connection has made them.
        if (vr == null) return

        setVertulizer(0)
        setVirtualizer(0)

        setRightVolume(100)
        setLeftVolume(100)

        setLeftRightVolume(1f,1f)


        setWowEffectToOff()

    }


}
