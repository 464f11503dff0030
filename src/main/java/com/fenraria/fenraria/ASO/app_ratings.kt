/*
 * Counts app opens toward at most three rating prompts, stored in the "app_ratings" preferences.
 * handleAppRating acts only when the "app_share" preferences contain "check_postTime" and
 * "ratingAlreadyGiven" is absent. Each qualifying call sets the next of openedOnce, openedTwice
 * and openedThrice, then starts app_rating_service. setRatingGiven, called from
 * AppRatingLaunchActivity, ends all further prompts.
 */
package com.fenraria.fenraria.ASO

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build

class app_ratings(c : Context) {

    private var inner_context: Context = c

    fun handleAppRating(){

        var sharedPreferences : SharedPreferences = inner_context.getSharedPreferences("app_ratings",Context.MODE_PRIVATE)
        var editor = sharedPreferences.edit()

        if(inner_context.applicationContext.getSharedPreferences("app_share",Context.MODE_PRIVATE).contains("check_postTime") &&
            //if rating is not given
            !sharedPreferences.contains("ratingAlreadyGiven")){


            // The keys count by presence only, and their value "1" is never read. Trace: the first
            // qualifying call sets openedOnce, the second openedTwice and the third openedThrice.
            // The fourth and later calls find all three keys and do nothing.
            if(sharedPreferences.contains("openedOnce")) {
                if (sharedPreferences.contains("openedTwice")) {
                    if (!sharedPreferences.contains("openedThrice")) {
                        //set opened thrice and start service
                        editor.putString("openedThrice","1")
                        // commit writes synchronously, so the marker is saved before the service
                        // is started.
                        editor.commit()
                        createNoti()
                    }
                }
                else{
                    //set opened twice and start service
                    editor.putString("openedTwice","1")
                    editor.commit()
                    createNoti()
                }
            }
            else{
                // set opened once and start service
                editor.putString("openedOnce","1")
                editor.commit()
                createNoti()
            }

        }


    }


    fun createNoti(){

        runService()

    }



    fun runService(){

        // From API 26 the service is started with startForegroundService, which obliges
        // app_rating_service to call startForeground; it does so in buildNotification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            inner_context.applicationContext.startForegroundService(Intent(inner_context.applicationContext,app_rating_service::class.java))
        else
            inner_context.startService(Intent(inner_context.applicationContext,app_rating_service::class.java))

    }

    /**
     * Only adds the flag and leaves the opened* keys in place; the check in handleAppRating alone
     * is enough to stop further prompts.
     */
    fun setRatingGiven(){
        val sharedPreferences : SharedPreferences = inner_context.getSharedPreferences("app_ratings",Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("ratingAlreadyGiven","1")
        editor.commit()
    }

}
