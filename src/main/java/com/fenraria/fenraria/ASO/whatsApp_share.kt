/*
 * Shares the app's store link directly to the com.whatsapp package and keeps two Firestore
 * counters. Opening the screen increments ActivityOpened in WhatsApp_Share/Share_screen, and each
 * share tap increments Count in UserSharedLink/UserSharedLink_count. Each increment is a get…
 * method that reads the document and then a save… method that overwrites it with the value plus
 * one. Both run asynchronously and the screen never waits for them. The "window_opened_7"
 * preference flag is set whether or not the target app is installed.
 */
package com.fenraria.fenraria.ASO

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Button

import com.google.firebase.firestore.FirebaseFirestore
import com.fenraria.fenraria.R

class whatsApp_share : AppCompatActivity() {

    /**
     * Assigned in onCreate before either Firestore chain starts; every later use dereferences it
     * with !!.
     */
    private var db : FirebaseFirestore?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_whats_app_share)


        db= FirebaseFirestore.getInstance()

        onclickWhatsAppShareButton()

        //update activity opened count
        updateFireStoreForOpenedActivity()



    }

    fun onclickWhatsAppShareButton(){
        var button : Button = findViewById(R.id.shareOnWhatsAppButton)
        // The counter is incremented before the share is tried, so it counts taps, including those
        // where the target app is missing.
        button.setOnClickListener(){

            //update user clicked share button count
            updateFireStoreForUserSharedLink()


            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            // Fixing the package means startActivity throws ActivityNotFoundException when that
            // app is absent, instead of offering other apps.
            shareIntent.`package` = "com.whatsapp"
            shareIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.app_playstore_link))
            try {
                startActivity(shareIntent)
                //update shared_preference
                updateSharedPreference()
            }catch (ex: ActivityNotFoundException){
                //update shared_preference
                updateSharedPreference()
                // Without the target app the screen closes; after a successful share it stays open
                // under the other app.
                finish()
            }
        }
    }

    fun updateSharedPreference(){
        // commit writes synchronously, and repeated taps just rewrite the same value.
        val sharedPreferences : SharedPreferences = applicationContext.getSharedPreferences("whatsApp_share",Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("window_opened_7","1")
        editor.commit()
    }

    fun updateFireStoreForOpenedActivity(){
        getDataFromFirestore()
    }

    fun getDataFromFirestore(){
        // A write happens only when the document exists and ActivityOpened is present and
        // non-empty; a missing document or field leaves the counter untouched.
        db!!.collection("WhatsApp_Share").document("Share_screen").get().addOnCompleteListener(){ task->
            if(task.isSuccessful){
                var data = task.result
                if(data.exists()){
                    var activityOpened  = data.get("ActivityOpened")
                    if(activityOpened!=null && activityOpened.toString().length>0){
                        saveDataToFireStore(activityOpened)
                    }
                }
                else{
                    Log.d("mess","No such document")
                }
            }
            else{
                Log.d("mess","get failed with ",task.exception)
            }
        }
    }

    fun saveDataToFireStore(data : Any){

        var map = HashMap<String,Any>()
        // The stored value goes through its string form: a stored 41 gives "41" and writes 42. A
        // value whose text is not a whole number throws NumberFormatException inside the listener.
        map.put("ActivityOpened",data.toString().toInt()+1)    //change ActivityOpened to a constant

        // set without merge replaces the whole document with this one-field map, so any other
        // fields in Share_screen are dropped.
        db!!.collection("WhatsApp_Share").document("Share_screen").set(map)
                .addOnSuccessListener(){ aVoid->
                    Log.d("mess","DocumentSnapshot successfully written!")
                }
                .addOnFailureListener(){ e->
                    Log.w("mess","Error writing document",e)
                }
        }



    fun updateFireStoreForUserSharedLink(){
        getDataFromFirestoreForUserSharedLink()
    }

    fun getDataFromFirestoreForUserSharedLink(){
        // Same guards as the opened-screen read: nothing is written if the document or a non-empty
        // Count field is missing.
        db!!.collection("UserSharedLink").document("UserSharedLink_count").get().addOnCompleteListener(){ task->
            if(task.isSuccessful){
                var data = task.result
                if(data.exists()){
                    var count  = data.get("Count")
                    if(count!=null && count.toString().length>0){
                        saveDataToFireStoreForUserSharedLink(count)
                    }
                }
                else{
                    Log.d("mess","No such document")
                }
            }
            else{
                Log.d("mess","get failed with ",task.exception)
            }
        }
    }

    fun saveDataToFireStoreForUserSharedLink(data : Any){

        var map = HashMap<String,Any>()
        // Same conversion as ActivityOpened: a stored 7 becomes "7" and is written back as 8.
        map.put("Count",data.toString().toInt()+1)

        // The one-field map replaces the whole document, so Count is the only field left in
        // UserSharedLink_count.
        db!!.collection("UserSharedLink").document("UserSharedLink_count").set(map)
                .addOnSuccessListener(){ aVoid->
                    Log.d("mess","DocumentSnapshot successfully written!")
                }
                .addOnFailureListener(){ e->
                    Log.w("mess","Error writing document",e)
                }
    }


}
