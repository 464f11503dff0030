/*
 * Runs as a scheduled job that starts app_share_foreground when the "app_share" preferences hold
 * no "check_postTime", or when that stored epoch-millisecond time has passed. When the time has
 * passed, app_share_shared_preference_handler.reset() runs before the service starts. On the first
 * run, handle() runs after the service starts.
 */
package com.fenraria.fenraria.services

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.os.Build
import com.fenraria.fenraria.utils.app_share_shared_preference_handler

class app_share : JobService() {

    // Constants
    val CHANNEL_ONE_ID = "com.fenraria.fenraria.ONE"
    val CHANNEL_ONE_NAME = "Channel One"
    var manager : NotificationManager?= null
    var NOTIFICATION_ID = 3
    var nullw : String? = null

    override fun onStartJob(params: JobParameters?): Boolean {
        val pref = applicationContext.getSharedPreferences("app_share", Context.MODE_PRIVATE)
        if(pref.contains("check_postTime")){
            val checkPostTime = pref.getString("check_postTime",null)!!
            if (checkPostTime.toLong() < System.currentTimeMillis()) {

                val handler = app_share_shared_preference_handler(this)
                handler.reset()

                runService()

            }
        } else {

            runService()

            val handler = app_share_shared_preference_handler(this)
            handler.handle()

        }
        // jobFinished is called here, before returning true, so the job is reported done within
        // this call and is not rescheduled.
        jobFinished(params!!,false)
        return true
    }


    fun runService(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            applicationContext.startForegroundService(Intent(applicationContext, app_share_foreground::class.java))
        } else {
            baseContext.startService(Intent(applicationContext, app_share_foreground::class.java))
        }
    }

    /**
     * true asks the scheduler to reschedule the job if it is stopped before finishing.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        return true
    }
}
