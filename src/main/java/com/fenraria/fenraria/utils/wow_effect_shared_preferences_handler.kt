/*
 * Tracks a three-stage schedule in the private "wow_effect_suggestion" preferences file: handle()
 * records each reached stage and the next deadline as strings, and reset() wipes them.
 */
package com.fenraria.fenraria.utils

import android.content.Context

class wow_effect_shared_preferences_handler{
    private var inner_context : Context;
    constructor(context: Context){
        this.inner_context = context;
    }

    // Advances through three staged checks, each unlocking two days after the previous one.
    // Returns true when a stage was just reached.
    fun handle() : Boolean{
        var shared_preferences = inner_context.applicationContext.getSharedPreferences("wow_effect_suggestion",Context.MODE_PRIVATE);
        var editor = shared_preferences.edit();
        // The first call ever marks stage one and sets the stage-two deadline to now plus
        // 2*24*60*60*1000 = 172,800,000 ms, then returns true.
        if(!shared_preferences.contains("check_1")){
            editor.putString("check_1","1");
            editor.putString("check_2_time",(System.currentTimeMillis() + 2 * 24 * 60 * 60 * 1000).toString());
            // commit() writes synchronously, so the next handle() call sees these keys.
            editor.commit();

        }
        else {
            // Stage two fires only after its stored deadline has passed; a missing or future
            // deadline returns false and writes nothing.
            if(!shared_preferences.contains("check_2")){
                if(shared_preferences.contains("check_2_time")){
                    var new_time : Long = java.lang.Long.parseLong(shared_preferences.getString("check_2_time",null));
                    if(new_time < System.currentTimeMillis()){
                        editor.putString("check_2","1");
                        editor.putString("check_3_time",(System.currentTimeMillis() + 2 * 24 * 60 * 60 * 1000).toString());
                        editor.commit();
                    }else return false;
                }else return false;
            }else{
                // Once check_3 exists, every later call returns false until reset().
                if(!shared_preferences.contains("check_3")){
                    if(shared_preferences.contains("check_3_time")){
                        var new_time : Long = java.lang.Long.parseLong(shared_preferences.getString("check_3_time",null));
                        if(new_time < System.currentTimeMillis()){
                            editor.putString("check_3","1");
                            editor.commit();
                        }else return false;
                    }else return false;
                }else return false;
            }
        }
        return true;
    }

    fun reset(){
        var shared_preferences = inner_context.applicationContext.getSharedPreferences("wow_effect_suggestion",Context.MODE_PRIVATE);
        var editor = shared_preferences.edit();
        // Removing every key, check_1 included, makes the next handle() behave like the first
        // call.
        editor.clear().commit();
    }

}
