/*
 * Checks and requests external storage access for an Activity. getStoragePermission reports
 * whether reading is already granted. When it is not granted and no rationale is due, it calls
 * askForStoragePermission to request read and write together. The answer arrives later in the
 * Activity's permission callback under request code 1.
 */
package com.fenraria.fenraria.runtimePermissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

class getPermissions(context: Context) {
    /**
     * Must be an Activity, because the rationale check and the request both cast it.
     */
    private var inner_context :Context? = context
    /**
     * Request code sent with the permission request, used to match the result in the callback.
     */
    private val STORAGE_PERMISSION_ID = 1



//    =================================================================================================================================================
//                  STORAGE PERMISSION ->
//    =================================================================================================================================================
    fun getStoragePermission():Boolean {
        var permission_is_already_granted = true
        if (ContextCompat.checkSelfPermission(inner_context!!, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            // When a rationale should be shown, no request is made here, and false is still
            // returned.
            if (!ActivityCompat.shouldShowRequestPermissionRationale((inner_context as Activity), Manifest.permission.READ_EXTERNAL_STORAGE)){
                askForStoragePermission()
            }
            // False is returned even when a request was just made, so the caller learns the
            // outcome only from the callback.
            permission_is_already_granted = false
        }else{
            permission_is_already_granted =  true
        }
        return permission_is_already_granted
    }

    fun askForStoragePermission(){
        ActivityCompat.requestPermissions(inner_context as Activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), STORAGE_PERMISSION_ID)
    }







}
