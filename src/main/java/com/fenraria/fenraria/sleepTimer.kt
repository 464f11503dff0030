/*
 * Runs a sleep countdown chosen on a dial in milliseconds. It keeps the chosen duration in the
 * "sleepTimer" preferences file and starts or stops the countDownTimer service alongside it.
 * onCreate restores a stored duration, then wires the dial listener and the single button. The
 * button branches on SETTED_STATUS: when false it starts a countdown from the dial value through
 * cancelButtonFunction, and when true it calls setButtonFunction, which cancels the timer, wipes
 * the preferences and stops the service. countDownTimer_Inst is the one shared timer, cancelled
 * before each replacement and on destroy.
 */
package com.fenraria.fenraria

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dualcores.swagpoints.SwagPoints
import com.fenraria.fenraria.services.countDownTimer
import com.fenraria.fenraria.utils.theme_handler
import java.util.concurrent.TimeUnit

class sleepTimer : AppCompatActivity() {
    /**
     * Holds the most recently started countdown; null until setCountDown first runs, and not reset
     * to null after cancelling.
     */
    var countDownTimer_Inst: CountDownTimer? = null
    private var countDownTextView: TextView? = null
    /**
     * True while a countdown is running and the button shows Cancel; it decides which branch a
     * button click takes.
     */
    var SETTED_STATUS = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sleep_timer)
        countDownTextView = findViewById<TextView>(R.id.countDownTextView)
        val target = applicationContext.getSharedPreferences("sleepTimer", AppCompatActivity.MODE_PRIVATE)
        // A stored value means a countdown was set earlier, so it restarts from the full stored
        // duration, not from the time that was left.
        if (target.contains("time")) {
            val time: String = target.getString("time", null)
            setCountDown(time.toInt())
            convertToCancelButton()
            SETTED_STATUS = true
        }
        onSetterMoves()
        onSetClicked()
        theme_handler(this, "SLEEP_TIMER")
    }

    /**
     * Takes milliseconds; e.g. 90000 shows "01:30" and moves the dial to 90000. It then persists
     * the value, starts the service and replaces any earlier timer, so only one ticks.
     */
    fun setCountDown(countDownTime: Int) {
        countDownTextView!!.text = getFormatedDuration(countDownTime.toString())
        findViewById<SwagPoints>(R.id.setterSeekBar).setPoints(countDownTime)
        setTimePreferences(countDownTime.toString())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(Intent(this, countDownTimer::class.java))
        } else startService(Intent(this, countDownTimer::class.java))
        if (countDownTimer_Inst != null)
            countDownTimer_Inst!!.cancel()
        // Ticks once per second for countDownTime milliseconds; onFinish does nothing, so the text
        // and dial keep their last tick's values.
        countDownTimer_Inst = object : CountDownTimer(countDownTime.toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Splits the remaining millis into whole minutes and leftover seconds, e.g. 125000
                // gives "2 min 5 sec".
                val hms = (String.format("%d min %d sec", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))))
                countDownTextView!!.text = "" + hms
                // Moves the dial back one second per tick so it tracks the remaining time.
                findViewById<SwagPoints>(R.id.setterSeekBar).setPoints(findViewById<SwagPoints>(R.id.setterSeekBar).points - 1000)
            }

            override fun onFinish() {
            }
        }.start()
    }

    fun onSetterMoves() {
        val setter = findViewById<SwagPoints>(R.id.setterSeekBar)
        // The dial range is 0 to 3600000 ms, i.e. up to 60 minutes.
        setter.setMax(3600000)
        setter.setOnSwagPointsChangeListener(object : SwagPoints.OnSwagPointsChangeListener {
            override fun onPointsChanged(swagPoints: SwagPoints?, points: Int, fromUser: Boolean) {
                countDownTextView!!.text = getFormatedDuration(setter.points.toString())
            }

            // Touching the dial cancels any running countdown and stops the service, so a new
            // value must be confirmed with the button.
            override fun onStartTrackingTouch(swagPoints: SwagPoints?) {
                setButtonFunction()
            }

            override fun onStopTrackingTouch(swagPoints: SwagPoints?) {

            }
        })
    }

    /**
     * Expects a millisecond count as a decimal string; 3600000 yields "60:00", and parts under ten
     * get a leading zero, as in 5000 giving "00:05".
     */
    fun getFormatedDuration(duration: String): String {
        var seconds = (duration.toInt() / 1000 % 60).toString()
        var minutes = (duration.toInt() / 1000 / 60).toString()
        if (minutes.length == 1) minutes = "0$minutes"
        if (seconds.length == 1) seconds = "0$seconds"
        return "$minutes:$seconds"
    }

    fun onSetClicked() {
        findViewById<Button>(R.id.setButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // When nothing is set, cancelButtonFunction starts a countdown; otherwise
                // setButtonFunction cancels the running one.
                if (!SETTED_STATUS)
                    cancelButtonFunction()
                else setButtonFunction()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        if (countDownTimer_Inst != null) {
            countDownTimer_Inst!!.cancel()
        }
    }

    fun convertToCancelButton() {
        val button = findViewById<Button>(R.id.setButton)
        button.text = "Cancel"
        button.setBackgroundColor(ContextCompat.getColor(this, R.color.red))
    }

    fun convertToSetButton() {
        val button = findViewById<Button>(R.id.setButton)
        button.text = "Set"
        button.setBackgroundColor(ContextCompat.getColor(this, R.color.button_blue))
    }

    fun setTimePreferences(time: String) {
        val sharedPreferences = applicationContext.getSharedPreferences("sleepTimer", AppCompatActivity.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("time", time)
        // commit writes synchronously, so the value is stored before setCountDown starts the
        // service.
        editor.commit()
    }

    fun clear_setTimePreferences() {
        val sharedPreferences = applicationContext.getSharedPreferences("sleepTimer", AppCompatActivity.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // Clears every key in the "sleepTimer" file, which removes "time" so onCreate no longer
        // restores a countdown.
        editor.clear()
        editor.commit()
    }

    fun setButtonFunction() {
        // Timer, preferences, button and flag are reset only if a timer was ever created; the
        // service is stopped either way.
        if (countDownTimer_Inst != null) {
            countDownTimer_Inst!!.cancel()
            clear_setTimePreferences()
            convertToSetButton()
            SETTED_STATUS = false
        }
        val intent = Intent(this, countDownTimer::class.java)
        stopService(intent)
    }

    fun cancelButtonFunction() {
        val timeValue = findViewById<SwagPoints>(R.id.setterSeekBar).points
        setCountDown(timeValue)
        convertToCancelButton()
        SETTED_STATUS = true
    }
}
