package com.fenraria.fenraria.services

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import com.fenraria.fenraria.R
import com.fenraria.fenraria.sleepTimer

class countDownTimer : Service() {

    var binder:IBinder = MyBinder() //used for communication between frontend and services of countDown
    var countDownTimer_Inst: CountDownTimer? = null
    var musicSrv: MusicService?   = null
    val CHANNEL_ONE_ID: String = "com.fenraria.fenraria.ONE"


    //used for communication between frontend and backend
    inner class MyBinder : Binder() {
        fun getService():countDownTimer {
            // Return this instance of my service so clients can call public methods
            return this@countDownTimer
        }

    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }


    override fun onCreate() {
        super.onCreate()

        // If binding through the application context fails, the service's own context is tried.
        if(!this.applicationContext.bindService(Intent(this.applicationContext, MusicService::class.java), musicConnection, Context.BIND_AUTO_CREATE)) {
            this.bindService(Intent(this, MusicService::class.java), musicConnection, Context.BIND_AUTO_CREATE)
        }


        // "time" holds the remaining milliseconds as a string. The timer starts only when a value
        // is stored.
        val sharedpreferences = applicationContext.getSharedPreferences("sleepTimer", Context.MODE_PRIVATE)
        if(sharedpreferences!!.contains("time") ) {
            val time = sharedpreferences.getString("time",null)
            setCountDown(time!!.toInt()) //setting countDown timer

           // The notification text shows the time stored at start; onTick does not refresh it.
           if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               val time = sharedpreferences.getString("time","00:00")
               createNoti(time)
           }
        }

    }


    // connect to the service
    val musicConnection: ServiceConnection = object: ServiceConnection {
        override fun onServiceConnected(name: ComponentName,
                                        service: IBinder) {
            //get service
            val binder = service as MusicService.MusicBinder
            musicSrv = binder.getService()

        }
        override fun onServiceDisconnected(name: ComponentName) {}
    }


    override fun onDestroy() {
        super.onDestroy()
        countDownTimer_Inst?.cancel()
        //unbind services
        if(this.applicationContext.bindService(Intent(this.applicationContext, MusicService::class.java), musicConnection, Context.BIND_AUTO_CREATE)) {
            this.applicationContext.unbindService(musicConnection)
        }
    }

     //call initially to and every time you want to set new set of countDown timer
     fun setCountDown(countDownTime:Int) :Unit {

        //cancel already running countDown timer and starts with new timer values
        if(countDownTimer_Inst != null) {
            countDownTimer_Inst!!.cancel()
        }


        // Each tick subtracts 1000 from the stored value instead of reading millisUntilFinished,
        // so the stored value decides when done() runs. A stored 3000 becomes 2000, 1000, 0, and
        // it ends once the value drops below 0. onFinish also calls done() if the timer's own
        // duration runs out first.
        val countDownTimer: CountDownTimer = object: CountDownTimer(countDownTime.toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
               var sharedpreferences = this@countDownTimer.applicationContext.getSharedPreferences("sleepTimer", Context.MODE_PRIVATE)
                // done() clears the file, so any tick after that finds no key and changes nothing.
                if(sharedpreferences!!.contains("time")) { //checking the time expired or not
                    val time = sharedpreferences.getString("time",null)
                    setTimePreferences((time!!.toInt() - 1000).toString()) //updating countDown time

                    val checkTime = sharedpreferences.getString("time",null)
                    if(checkTime!!.toInt() < 0) { //if the countDown time expired then we stop countDown timer and do done() on this class
                                                  //done() includes pausing player and stoping the service
                        done()
                        countDownTimer_Inst!!.cancel()
                    }
                }
            }


            override fun onFinish() {
                done()
            }
        }

        countDownTimer_Inst = countDownTimer.start()

    }


    //set time to sharedPreferences
    fun setTimePreferences(time:String) {
        val sharedpreferences = this.applicationContext.getSharedPreferences("sleepTimer", Context.MODE_PRIVATE)
        //editor is used to modify sharedpreferences
        val editor = sharedpreferences.edit()
        editor.putString("time",time)
        editor.commit()
    }

    //clear setTimePreferences
    fun clear_setTimePreferences() {
        val sharedpreferences = this.applicationContext.getSharedPreferences("sleepTimer", Context.MODE_PRIVATE)
        val editor = sharedpreferences.edit()
        editor.clear()
        editor.commit()
    }

    fun createNoti(time:String) {
        // Drops any earlier foreground state but keeps its notification before id 2 is posted and
        // made foreground.
        stopForeground(false)

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val duration = getFormatedDuration(time)
        val builder = NotificationCompat.Builder(this, CHANNEL_ONE_ID)
            .setSmallIcon(R.drawable.app_share_icon_in_notification)
            .setContentTitle("Sleep Timer")
            .setContentIntent(getPendingIntentForNotification())
            .setContentText(duration)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setAutoCancel(false)

        manager.notify(2, builder.build())

        // on startForeground for when the activity is closing to keep the notification alive
        startForeground(2,builder.build())

    }

    fun getPendingIntentForNotification(): PendingIntent {
        var intent: Intent = Intent(this, sleepTimer::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Converts a millisecond string to mm:ss. "125000" is 125 s and gives "02:05". Minutes are not
     * capped, so "3600000" gives "60:00".
     */
    fun getFormatedDuration(duration: String) : String {
        var seconds = (duration.toInt() / 1000 % 60).toString()
        var minutes = (duration.toInt() / 1000 / 60).toString()

        if(seconds!!.length == 1) {
            seconds = "0" + seconds
        }

        if(minutes!!.length == 1) {
            minutes = "0" + minutes
        }

        return minutes + ":" + seconds
    }


    /**
     * Clearing the preferences removes "time", so a later onCreate starts no timer. The player is
     * paused only if MusicService is bound.
     */
    fun done(){
        stopForeground(true)
        clear_setTimePreferences()
        if (musicSrv != null) {
            musicSrv!!.player!!.pause()
        }
        stopSelf()
    }



}
