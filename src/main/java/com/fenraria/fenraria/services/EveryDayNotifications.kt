/*
 * Runs as a scheduled job that limits a notification to once a day, using a deadline kept in
 * private shared preferences. On each run, onStartJob reads the stored "RecordedTime". On the
 * first run, or once that time has passed, it writes a new deadline 24 hours ahead and then starts
 * EveryDayNotifications_Foreground, which posts the notification. Runs before the deadline do
 * nothing, so the job's own period only sets how often the check happens.
 */
package com.fenraria.fenraria.services

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.os.Build

class EveryDayNotifications : JobService() {

        override fun onStartJob(params: JobParameters?): Boolean {

            val pref = applicationContext.getSharedPreferences(
                "every_day_notifications",
                Context.MODE_PRIVATE
            )
            val editor = pref.edit()

            if (pref.contains("RecordedTime")) {
                val recordedTime = pref.getString("RecordedTime", null)!!
                // The deadline is epoch milliseconds stored as a string; 1000*60*60*24 is
                // 86,400,000, so a run at time t sets the next deadline to t + 86,400,000.
                if (recordedTime.toLong() < System.currentTimeMillis()) {
                    //to reset time after selected time interval
                    editor.putString(
                        "RecordedTime",
                        (System.currentTimeMillis() + (1000 * 60 * 60 * 24)).toString()
                    )
                    // commit writes synchronously, so the new deadline is saved before the service
                    // starts.
                    editor.commit()
                    //show the everyday notification

                    createNotification()
                }
            } else {
                //to handle the first run of the app or a just scheduled job
                editor.putString(
                    "RecordedTime",
                    (System.currentTimeMillis() + (1000 * 60 * 60 * 24)).toString()
                )  //1000*60*60*24 -> 24 hrs
                //this means next time a notification may be shown after present time
                editor.commit()
                //show the everyday notification
                createNotification()
            }


            // false tells the scheduler that all work finished inside this call, so jobFinished is
            // not called.
            return false
        }

        fun createNotification() {
            runService()
        }

        fun runService() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                applicationContext.startForegroundService(
                    Intent(
                        applicationContext,
                        EveryDayNotifications_Foreground::class.java
                    )
                )
            } else {
                baseContext.startService(
                    Intent(
                        applicationContext,
                        EveryDayNotifications_Foreground::class.java
                    )
                )
            }
        }

        override fun onStopJob(params: JobParameters?): Boolean {
            return false
        }
    }
