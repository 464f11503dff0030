package com.fenraria.fenraria.ads

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.fenraria.fenraria.R

class handle_ads(context: Context) {
    private var inner_context : Context? =null

    /**
     * Both intervals are Int milliseconds: 86,400,000 for one day and 172,800,000 for two. Int
     * overflows past about 24.8 days.
     */
    var HOME_AD_FREQUENCE = 24*60*60*1000 //milliseconds = 1 day
    var showPlayList_AD_FREQUENCE = 2*24*60*60*1000
    /**
     * This must stay above the init block so APP_ID is set when MobileAds.initialize runs.
     * Initializers and init blocks run in source order.
     */
    private val APP_ID = context.getString(R.string.APP_ID)

    init {
        inner_context = context
        MobileAds.initialize(inner_context, APP_ID)
    }

    var HOME_AD_ID : String? = context.getString(R.string.HOME_AD)
    var PLAYLIST_AD_ID : String? = context.getString(R.string.PLAYLIST_AD)
    var PLAYLIST_LISTSHOW_AD_ID : String? = context.getString(R.string.PLAYLIST_LISTSHOW_AD)
    var LIVE_PLAY_AD_ID : String? = context.getString(R.string.LIVE_PLAY_AD)


    /**
     * Returns true on the first three calls, which set home_check_1, home_check_2, then a stamp
     * one HOME_AD_FREQUENCE ahead. It returns false until that stamp passes, when the keys reset
     * with home_check_1 already set and the cycle starts again.
     */
    fun HomeAdStatus(): Boolean {
        var isItTimeToShowAds = false
        val preferences = inner_context!!.applicationContext.getSharedPreferences(
                "HomeAds",
                Context.MODE_PRIVATE
        )

        val editor = preferences.edit()
        if (!preferences.contains("home_check_post_time")) {
            if (!preferences.contains("home_check_1")) {
                editor.putString("home_check_1", "1")
                editor.commit()
            } else {
                if (!preferences.contains("home_check_2")) {
                    editor.putString("home_check_2", "1")
                    editor.commit()
                } else {
                    val time_stamp = (System.currentTimeMillis() + HOME_AD_FREQUENCE).toString()
                    editor.putString("home_check_post_time", time_stamp)
                    editor.commit()
                }
            }
            isItTimeToShowAds = true
        }

        //if it's time to show Ad
        if (preferences.contains("home_check_post_time")) {
            val time_stamp = preferences.getString("home_check_post_time", null)
            val post_time = time_stamp.toLong()
            if (post_time < System.currentTimeMillis()) {
                // clear
                editor.clear()
                editor.commit()
                // did it 1st time, so put the 1st start and continue
                editor.putString("home_check_1", "1")
                editor.commit()
                isItTimeToShowAds = true
            }

        }
        //we put the following condition just in case, if the difference between needed time to show Ad,
        //and the current time is more than one day, so clear the shared prefs
        //and let it be in the normal run
        if (preferences.contains("home_check_post_time")) {
            val time_stamp = preferences.getString("home_check_post_time", null)
            val post_time = time_stamp.toLong()
            // A stamp more than one HOME_AD_FREQUENCE ahead, as when the clock is set back, is
            // dropped and counting restarts.
            if (post_time - System.currentTimeMillis() > HOME_AD_FREQUENCE) {
                // it means some sort of circumstance has accord and made a problem
                // clear
                editor.clear()
                editor.commit()
                // no ad to show
            }
        }
        return isItTimeToShowAds
    }

    /**
     * All three load functions share mInterstitialAd, so each load replaces the previous ad, and
     * every is*Loaded and *_show call acts on the latest one. Calling those before any load throws
     * a NullPointerException.
     */
    fun Home_ad_load(){
        mInterstitialAd = InterstitialAd(inner_context)
        mInterstitialAd!!.run {
            adUnitId = HOME_AD_ID
            loadAd(AdRequest.Builder().build())
        }
    }

    fun isHomeAdLoaded() : Boolean{
        return mInterstitialAd!!.isLoaded
    }

    fun Home_ad_show() {
        mInterstitialAd!!.run {
            show()
        }
    }

    fun Playlist_ad_load(){
        mInterstitialAd = InterstitialAd(inner_context)
        mInterstitialAd!!.run {
            adUnitId = PLAYLIST_AD_ID
            loadAd(AdRequest.Builder().build())
        }
    }

    fun isPlaylistAdLoaded() : Boolean{
        return mInterstitialAd!!.isLoaded
    }

    fun Playlist_ad_show() {
        mInterstitialAd!!.run {
            show()
        }
    }


    private var mInterstitialAd: InterstitialAd? = null


    /**
     * Unlike the home check, the third call only stores a stamp two days ahead and returns false,
     * so each cycle allows two ads.
     */
    fun PlaylistListShowAdStatus(): Boolean {
        var isItTimeToShowAds = false
        val preferences = inner_context!!.applicationContext.getSharedPreferences(
                "ListsOfPlaylistsAds",
                Context.MODE_PRIVATE
        )
        val editor = preferences.edit()
        if (!preferences.contains("showPlayList_check_post_time")) {
            if (!preferences.contains("showPlayList_check_1")) {
                editor.putString("showPlayList_check_1", "1")
                editor.commit()
                isItTimeToShowAds = true
            } else {
                if (!preferences.contains("showPlayList_check_2")) {
                    editor.putString("showPlayList_check_2", "1")
                    editor.commit()
                    isItTimeToShowAds = true
                } else {
                    //after the second time add timestamp on SharedPreferences, don't show Ad
                    val time_stamp = (System.currentTimeMillis() + showPlayList_AD_FREQUENCE).toString()
                    editor.putString("showPlayList_check_post_time", time_stamp)
                    editor.commit()
                }
            }

        }

        //if it's time to show Ad
        if (preferences.contains("showPlayList_check_post_time")) {
            val time_stamp = preferences.getString("showPlayList_check_post_time", null)
            val post_time = time_stamp.toLong()

           if (post_time < System.currentTimeMillis()) {
                // clear
                editor.clear()
                editor.commit()
                // did it 1st time, so put the 1st start and continue
                editor.putString("showPlayList_check_1", "1")
                editor.commit()
                isItTimeToShowAds = true
            }

        }
        //we put the following condition just in case, if the difference between needed time to show Ad,
        //and the current time is more than the total time interval that we desired, so clear the shared prefs
        //and let it be in the normal run
        if (preferences.contains("showPlayList_check_post_time")) {
            val time_stamp = preferences.getString("showPlayList_check_post_time", null)
            val post_time = time_stamp.toLong()
            // Drops a stamp that lies more than one interval ahead, as when the clock is set back.
            if (post_time - System.currentTimeMillis() > showPlayList_AD_FREQUENCE) {
                // it means some sort of circumstance has accord and made a problem
                // clear
                editor.clear()
                editor.commit()
                // no ad to show
            }
        }
        return isItTimeToShowAds
    }

    fun PlaylistListShow_ad_load(){
        mInterstitialAd = InterstitialAd(inner_context)
        mInterstitialAd!!.run {
            adUnitId = PLAYLIST_LISTSHOW_AD_ID
            loadAd(AdRequest.Builder().build())
        }
    }

    fun isPlaylistListShowAdLoaded() : Boolean{
        return mInterstitialAd!!.isLoaded
    }

    fun PlaylistListShow_ad_show() {
        mInterstitialAd!!.run {
            show()
        }
    }

    fun loadBannerAd(){
        // The context must be an Activity whose layout holds R.id.adView. Any other Context throws
        // ClassCastException here.
        val mAdView = (inner_context as Activity).findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }
}
