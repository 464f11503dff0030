/*
 * Counts calls to handle in the private "app_share" preferences. The first three calls set
 * check_1, check_2 and check_3 in turn, and every later call stores a deadline as check_postTime.
 * reset clears every key, so counting starts over.
 */
package com.fenraria.fenraria.utils

import android.content.Context

class app_share_shared_preference_handler(private var inner_context: Context) {
    fun handle(){
        val preferences =inner_context.applicationContext.getSharedPreferences("app_share", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        if(!preferences.contains("check_1")){
            editor.putString("check_1", "1")
            editor.commit()
        }else if(!preferences.contains("check_2")){
            editor.putString("check_2", "1")
            editor.commit()
        }else if(!preferences.contains("check_3")){
            editor.putString("check_3", "1")
            editor.commit()
        }else{
            //expiration of 10 days
            val postTime : Long = System.currentTimeMillis() + 864000000
            // 864000000 ms is 10 × 24 × 3600 × 1000. The deadline is measured from now and is
            // rewritten on every call after the third.
            editor.putString("check_postTime", postTime.toString())
            editor.commit()
        }

    }

    fun reset(){
            val preferences = inner_context.applicationContext.getSharedPreferences("app_share", Context.MODE_PRIVATE)
            preferences.edit().clear().commit()
        }
}
