/*
 * Applies a stored colour theme to the views of one screen. The constructor reads the theme name
 * from the "colorTheme" preferences and loads that theme's colours, drawables, icons and
 * background image id from resources. It then calls loadTheme, which picks a screen method by the
 * activity name given at construction. Each screen method finds views by id in the context cast to
 * Activity and sets backgrounds, text colours, icons or seek bar tints: a solid dark colour for
 * "dracula", and otherwise an image background with a translucent toolbar. The public getters
 * return the loaded values, or fixed resource fallbacks when a field was never filled, so the
 * object must be built after the screen's content view holds the views it names.
 */
package com.fenraria.fenraria.utils

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.Toolbar
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.fenraria.fenraria.R

/**
 * The constructor does all the theming work in init, so simply creating the object styles the
 * current screen. The getters stay usable afterwards for views built later, such as list rows.
 */
class theme_handler(activityContext: Context, activityName: String) {




    /**
     * Kept as a Context, but every screen method casts it to Activity. Whenever loadTheme reaches
     * a screen method, the object must have been built from an Activity, or the cast throws
     * ClassCastException.
     */
    private var context=activityContext
    /**
     * Compared by exact, case-sensitive string equality in loadTheme. A value matching none of its
     * literals means no view is touched.
     */
    private var activityname=activityName

    /**
     * The four icon fields first hold the default drawables loaded at the top of init. Every
     * matched theme branch replaces all four with the white variants. Only the screens that show a
     * share, search, add or done icon read them.
     */
    private var SHARE_ICON:Drawable?=null;
    private var SEARCH_ICON:Drawable?=null;
    private  var ADD_ICON:Drawable?=null;
    private var DONE_ICON:Drawable?=null;


    /**
     * Stays 0 unless one theme branch in init matches, which sets it to 1. loadTheme tests only
     * this flag before styling, so every theme branch must set it.
     */
    private var OTHER_THAN_SNOW_THEME=0;
    /**
     * DARK_COLOR, CONTRAST_COLOR and LIGHT_COLOR stay null when no branch matches. The getters
     * turn null into fixed fallbacks, while the screen methods dereference them with !! and rely
     * on loadTheme's flag check to run only after a branch filled them.
     */
    private var DARK_COLOR:Int?=null
    private var CONTRAST_COLOR:Int?=null
    private var LIGHT_COLOR:Int?=null
    /**
     * Only the "dracula" branch fills this field. Under every texture and image theme it stays
     * null, so getLightColorLayoutForButtons hands back the default buttons_background there.
     */
    private var LIGHT_COLOR_LAYOUT_FOR_BUTTONS:Drawable?=null
    /**
     * Holds one Drawable instance. HOME_COLORS gives this instance to one view and copies made
     * from its constant state to the others.
     */
    private var RIPPLE_LAYOUT:Drawable?=null
    /**
     * The three list-card backgrounds are only reached through their getters; no screen method
     * here applies them.
     */
    private var TRACKS_LIST_LAYOUT:Drawable?=null
    private var ALBUMS_LIST_LAYOUT:Drawable?=null
    private var FAVOURITE_LIST_LAYOUT:Drawable?=null
     /**
      * Public resource id of the full-screen background image. Only the texture and image branches
      * set it, so it is null under "dracula" or when nothing matched. Each screen method's
      * non-dracula branch passes it to setBackgroundResource through !!.
      */
     var img_id:Int?=null

    /**
     * Toolbar and title colour for the image-backed themes. "dracula" never sets it, which fits
     * the screen methods, since their "dracula" branches use DARK_COLOR instead.
     */
    private var TRANSPARENT_COLOR:Int?=null



    /**
     * The order here matters: first the default icons, then the theme branch overrides, then
     * loadTheme. The screen methods read fields that only the branches fill, so loadTheme has to
     * come last.
     */
    init {

        // These four loads give the icon fields a value even when the stored name matches no
        // branch.
        SHARE_ICON= ContextCompat.getDrawable(context,R.drawable.share_icon)
        SEARCH_ICON= ContextCompat.getDrawable(context,R.drawable.search_icon)
        ADD_ICON= ContextCompat.getDrawable(context,R.drawable.add_plus_icon)
        DONE_ICON=ContextCompat.getDrawable(context,R.drawable.black_tik_icon)



        // Each test calls getThemeName again and so reads the preference again. The tests are
        // separate ifs rather than else-if, but each compares against a different literal, so at
        // most one body runs. "dracula" uses solid colours and leaves img_id and TRANSPARENT_COLOR
        // null.
        if (getThemeName()=="dracula")
        {
            // Arms loadTheme; without this line the branch would fill fields but no view would be
            // styled.
            OTHER_THAN_SNOW_THEME=1;

            // The dark, contrast and light trio that the screen methods use for backgrounds,
            // headings and secondary text.
            DARK_COLOR=ContextCompat.getColor(context,R.color.dracula_dark_color)
            CONTRAST_COLOR=ContextCompat.getColor(context,R.color.dracula_contrast_color)
            LIGHT_COLOR=ContextCompat.getColor(context,R.color.dracula_light_color)
            // The only assignment of the button background anywhere in the class.
            LIGHT_COLOR_LAYOUT_FOR_BUTTONS=ContextCompat.getDrawable(context,R.drawable.dark_button_background)
            // The "dracula" ripple. The image themes load transparent_ripple_layout here instead.
            RIPPLE_LAYOUT=ContextCompat.getDrawable(context,R.drawable.dracula_ripple)

            // Dark card backgrounds for track, album and favourite lists, read through the
            // list-layout getters.
            TRACKS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.tracks_dark_cards)
            ALBUMS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.album_dark_cards)
            FAVOURITE_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.favourite_on_home_dark_background)

            // The same four white icon resources are loaded by every branch below, so the icons do
            // not differ between themes.
            SHARE_ICON= ContextCompat.getDrawable(context,R.drawable.share_icon_white)
            SEARCH_ICON= ContextCompat.getDrawable(context,R.drawable.search_icon_white)
            ADD_ICON= ContextCompat.getDrawable(context,R.drawable.add_plus_icon_white)
            DONE_ICON=ContextCompat.getDrawable(context,R.drawable.white_tik_icon)

        }

        // texture_1 shares the dark and contrast colour resources with "dracula", but takes
        // LIGHT_COLOR from back_light_color. It adds an image background and a translucent colour,
        // and leaves the button layout null.
        if (getThemeName()=="texture_1")
        {
            OTHER_THAN_SNOW_THEME=1;
            // Example: with texture_1 stored, every screen method's else branch calls
            // setBackgroundResource(R.drawable.texture_1) on its main layout.
            img_id=R.drawable.texture_1
            DARK_COLOR=ContextCompat.getColor(context,R.color.dracula_dark_color)
            CONTRAST_COLOR=ContextCompat.getColor(context,R.color.dracula_contrast_color)
            LIGHT_COLOR=ContextCompat.getColor(context,R.color.back_light_color)
            // A transparent ripple and transparent cards, so the image background stays visible
            // behind touch feedback and list rows.
            RIPPLE_LAYOUT=ContextCompat.getDrawable(context,R.drawable.transparent_ripple_layout)

            TRACKS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.tracks_transparent_cards)
            ALBUMS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.album_transparent_cards)
            FAVOURITE_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.favourite_on_home_transparent_layout)

            SHARE_ICON= ContextCompat.getDrawable(context,R.drawable.share_icon_white)
            SEARCH_ICON= ContextCompat.getDrawable(context,R.drawable.search_icon_white)
            ADD_ICON= ContextCompat.getDrawable(context,R.drawable.add_plus_icon_white)
            DONE_ICON=ContextCompat.getDrawable(context,R.drawable.white_tik_icon)

            // The value that the toolbars, and the album title on ALBUMS_SHOW, take in place of
            // DARK_COLOR.
            TRANSPARENT_COLOR=ContextCompat.getColor(context,R.color.back_theme_translucent_color)

        }

        // Sets the same fields with the same resources as texture_1; only img_id differs. A new
        // theme needs one more such block whose literal equals the stored preference value.
        if (getThemeName()=="texture_2")
        {
            OTHER_THAN_SNOW_THEME=1;
            img_id=R.drawable.texture_2
            DARK_COLOR=ContextCompat.getColor(context,R.color.dracula_dark_color)
            CONTRAST_COLOR=ContextCompat.getColor(context,R.color.dracula_contrast_color)
            LIGHT_COLOR=ContextCompat.getColor(context,R.color.back_light_color)
            RIPPLE_LAYOUT=ContextCompat.getDrawable(context,R.drawable.transparent_ripple_layout)

            TRACKS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.tracks_transparent_cards)
            ALBUMS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.album_transparent_cards)
            FAVOURITE_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.favourite_on_home_transparent_layout)

            SHARE_ICON= ContextCompat.getDrawable(context,R.drawable.share_icon_white)
            SEARCH_ICON= ContextCompat.getDrawable(context,R.drawable.search_icon_white)
            ADD_ICON= ContextCompat.getDrawable(context,R.drawable.add_plus_icon_white)
            DONE_ICON=ContextCompat.getDrawable(context,R.drawable.white_tik_icon)

            TRANSPARENT_COLOR=ContextCompat.getColor(context,R.color.back_theme_translucent_color)


        }

        // texture_3: same field set as texture_1, with img_id set to R.drawable.texture_3.
        if (getThemeName()=="texture_3")
        {
            OTHER_THAN_SNOW_THEME=1;
            img_id=R.drawable.texture_3
            DARK_COLOR=ContextCompat.getColor(context,R.color.dracula_dark_color)
            CONTRAST_COLOR=ContextCompat.getColor(context,R.color.dracula_contrast_color)
            LIGHT_COLOR=ContextCompat.getColor(context,R.color.back_light_color)
            RIPPLE_LAYOUT=ContextCompat.getDrawable(context,R.drawable.transparent_ripple_layout)

            TRACKS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.tracks_transparent_cards)
            ALBUMS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.album_transparent_cards)
            FAVOURITE_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.favourite_on_home_transparent_layout)

            SHARE_ICON= ContextCompat.getDrawable(context,R.drawable.share_icon_white)
            SEARCH_ICON= ContextCompat.getDrawable(context,R.drawable.search_icon_white)
            ADD_ICON= ContextCompat.getDrawable(context,R.drawable.add_plus_icon_white)
            DONE_ICON=ContextCompat.getDrawable(context,R.drawable.white_tik_icon)

            TRANSPARENT_COLOR=ContextCompat.getColor(context,R.color.back_theme_translucent_color)



        }

        // texture_4: same field set as texture_1, with img_id set to R.drawable.texture_4.
        if (getThemeName()=="texture_4")
        {
            OTHER_THAN_SNOW_THEME=1;
            img_id=R.drawable.texture_4
            DARK_COLOR=ContextCompat.getColor(context,R.color.dracula_dark_color)
            CONTRAST_COLOR=ContextCompat.getColor(context,R.color.dracula_contrast_color)
            LIGHT_COLOR=ContextCompat.getColor(context,R.color.back_light_color)
            RIPPLE_LAYOUT=ContextCompat.getDrawable(context,R.drawable.transparent_ripple_layout)

            TRACKS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.tracks_transparent_cards)
            ALBUMS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.album_transparent_cards)
            FAVOURITE_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.favourite_on_home_transparent_layout)

            SHARE_ICON= ContextCompat.getDrawable(context,R.drawable.share_icon_white)
            SEARCH_ICON= ContextCompat.getDrawable(context,R.drawable.search_icon_white)
            ADD_ICON= ContextCompat.getDrawable(context,R.drawable.add_plus_icon_white)
            DONE_ICON=ContextCompat.getDrawable(context,R.drawable.white_tik_icon)

            TRANSPARENT_COLOR=ContextCompat.getColor(context,R.color.back_theme_translucent_color)



        }

        // texture_5: same field set as texture_1, with img_id set to R.drawable.texture_5.
        if (getThemeName()=="texture_5")
        {
            OTHER_THAN_SNOW_THEME=1;
            img_id=R.drawable.texture_5
            DARK_COLOR=ContextCompat.getColor(context,R.color.dracula_dark_color)
            CONTRAST_COLOR=ContextCompat.getColor(context,R.color.dracula_contrast_color)
            LIGHT_COLOR=ContextCompat.getColor(context,R.color.back_light_color)
            RIPPLE_LAYOUT=ContextCompat.getDrawable(context,R.drawable.transparent_ripple_layout)

            TRACKS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.tracks_transparent_cards)
            ALBUMS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.album_transparent_cards)
            FAVOURITE_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.favourite_on_home_transparent_layout)

            SHARE_ICON= ContextCompat.getDrawable(context,R.drawable.share_icon_white)
            SEARCH_ICON= ContextCompat.getDrawable(context,R.drawable.search_icon_white)
            ADD_ICON= ContextCompat.getDrawable(context,R.drawable.add_plus_icon_white)
            DONE_ICON=ContextCompat.getDrawable(context,R.drawable.white_tik_icon)

            TRANSPARENT_COLOR=ContextCompat.getColor(context,R.color.back_theme_translucent_color)


        }

        // texture_6: same field set as texture_1, with img_id set to R.drawable.texture_6.
        if (getThemeName()=="texture_6")
        {
            OTHER_THAN_SNOW_THEME=1;
            img_id=R.drawable.texture_6
            DARK_COLOR=ContextCompat.getColor(context,R.color.dracula_dark_color)
            CONTRAST_COLOR=ContextCompat.getColor(context,R.color.dracula_contrast_color)
            LIGHT_COLOR=ContextCompat.getColor(context,R.color.back_light_color)
            RIPPLE_LAYOUT=ContextCompat.getDrawable(context,R.drawable.transparent_ripple_layout)

            TRACKS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.tracks_transparent_cards)
            ALBUMS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.album_transparent_cards)
            FAVOURITE_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.favourite_on_home_transparent_layout)

            SHARE_ICON= ContextCompat.getDrawable(context,R.drawable.share_icon_white)
            SEARCH_ICON= ContextCompat.getDrawable(context,R.drawable.search_icon_white)
            ADD_ICON= ContextCompat.getDrawable(context,R.drawable.add_plus_icon_white)
            DONE_ICON=ContextCompat.getDrawable(context,R.drawable.white_tik_icon)

            TRANSPARENT_COLOR=ContextCompat.getColor(context,R.color.back_theme_translucent_color)


        }

        // texture_7: same field set as texture_1, with img_id set to R.drawable.texture_7.
        if (getThemeName()=="texture_7")
        {
            OTHER_THAN_SNOW_THEME=1;
            img_id=R.drawable.texture_7
            DARK_COLOR=ContextCompat.getColor(context,R.color.dracula_dark_color)
            CONTRAST_COLOR=ContextCompat.getColor(context,R.color.dracula_contrast_color)
            LIGHT_COLOR=ContextCompat.getColor(context,R.color.back_light_color)
            RIPPLE_LAYOUT=ContextCompat.getDrawable(context,R.drawable.transparent_ripple_layout)

            TRACKS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.tracks_transparent_cards)
            ALBUMS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.album_transparent_cards)
            FAVOURITE_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.favourite_on_home_transparent_layout)

            SHARE_ICON= ContextCompat.getDrawable(context,R.drawable.share_icon_white)
            SEARCH_ICON= ContextCompat.getDrawable(context,R.drawable.search_icon_white)
            ADD_ICON= ContextCompat.getDrawable(context,R.drawable.add_plus_icon_white)
            DONE_ICON=ContextCompat.getDrawable(context,R.drawable.white_tik_icon)

            TRANSPARENT_COLOR=ContextCompat.getColor(context,R.color.back_theme_translucent_color)


        }

        // texture_8: same field set as texture_1, with img_id set to R.drawable.texture_8.
        if (getThemeName()=="texture_8")
        {
            OTHER_THAN_SNOW_THEME=1;
            img_id=R.drawable.texture_8
            DARK_COLOR=ContextCompat.getColor(context,R.color.dracula_dark_color)
            CONTRAST_COLOR=ContextCompat.getColor(context,R.color.dracula_contrast_color)
            LIGHT_COLOR=ContextCompat.getColor(context,R.color.back_light_color)
            RIPPLE_LAYOUT=ContextCompat.getDrawable(context,R.drawable.transparent_ripple_layout)

            TRACKS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.tracks_transparent_cards)
            ALBUMS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.album_transparent_cards)
            FAVOURITE_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.favourite_on_home_transparent_layout)

            SHARE_ICON= ContextCompat.getDrawable(context,R.drawable.share_icon_white)
            SEARCH_ICON= ContextCompat.getDrawable(context,R.drawable.search_icon_white)
            ADD_ICON= ContextCompat.getDrawable(context,R.drawable.add_plus_icon_white)
            DONE_ICON=ContextCompat.getDrawable(context,R.drawable.white_tik_icon)

            TRANSPARENT_COLOR=ContextCompat.getColor(context,R.color.back_theme_translucent_color)


        }

        // texture_9: same field set as texture_1, with img_id set to R.drawable.texture_9.
        if (getThemeName()=="texture_9")
        {
            OTHER_THAN_SNOW_THEME=1;
            img_id=R.drawable.texture_9
            DARK_COLOR=ContextCompat.getColor(context,R.color.dracula_dark_color)
            CONTRAST_COLOR=ContextCompat.getColor(context,R.color.dracula_contrast_color)
            LIGHT_COLOR=ContextCompat.getColor(context,R.color.back_light_color)
            RIPPLE_LAYOUT=ContextCompat.getDrawable(context,R.drawable.transparent_ripple_layout)

            TRACKS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.tracks_transparent_cards)
            ALBUMS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.album_transparent_cards)
            FAVOURITE_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.favourite_on_home_transparent_layout)

            SHARE_ICON= ContextCompat.getDrawable(context,R.drawable.share_icon_white)
            SEARCH_ICON= ContextCompat.getDrawable(context,R.drawable.search_icon_white)
            ADD_ICON= ContextCompat.getDrawable(context,R.drawable.add_plus_icon_white)
            DONE_ICON=ContextCompat.getDrawable(context,R.drawable.white_tik_icon)

            TRANSPARENT_COLOR=ContextCompat.getColor(context,R.color.back_theme_translucent_color)



        }

        // Whole-string equality is used, so a stored "texture_10" matches only this test and not
        // the earlier "texture_1" test.
        if (getThemeName()=="texture_10")
        {
            OTHER_THAN_SNOW_THEME=1;
            img_id=R.drawable.texture_10
            DARK_COLOR=ContextCompat.getColor(context,R.color.dracula_dark_color)
            CONTRAST_COLOR=ContextCompat.getColor(context,R.color.dracula_contrast_color)
            LIGHT_COLOR=ContextCompat.getColor(context,R.color.back_light_color)
            RIPPLE_LAYOUT=ContextCompat.getDrawable(context,R.drawable.transparent_ripple_layout)

            TRACKS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.tracks_transparent_cards)
            ALBUMS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.album_transparent_cards)
            FAVOURITE_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.favourite_on_home_transparent_layout)

            SHARE_ICON= ContextCompat.getDrawable(context,R.drawable.share_icon_white)
            SEARCH_ICON= ContextCompat.getDrawable(context,R.drawable.search_icon_white)
            ADD_ICON= ContextCompat.getDrawable(context,R.drawable.add_plus_icon_white)
            DONE_ICON=ContextCompat.getDrawable(context,R.drawable.white_tik_icon)

            TRANSPARENT_COLOR=ContextCompat.getColor(context,R.color.back_theme_translucent_color)


        }

        // The image themes fill exactly the same fields as the texture themes. Only the drawable
        // named by img_id comes from the image_theme_N resources.
        if (getThemeName()=="image_theme_1")
        {
            OTHER_THAN_SNOW_THEME=1;
            img_id=R.drawable.image_theme_1
            DARK_COLOR=ContextCompat.getColor(context,R.color.dracula_dark_color)
            CONTRAST_COLOR=ContextCompat.getColor(context,R.color.dracula_contrast_color)
            LIGHT_COLOR=ContextCompat.getColor(context,R.color.back_light_color)
            RIPPLE_LAYOUT=ContextCompat.getDrawable(context,R.drawable.transparent_ripple_layout)

            TRACKS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.tracks_transparent_cards)
            ALBUMS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.album_transparent_cards)
            FAVOURITE_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.favourite_on_home_transparent_layout)

            SHARE_ICON= ContextCompat.getDrawable(context,R.drawable.share_icon_white)
            SEARCH_ICON= ContextCompat.getDrawable(context,R.drawable.search_icon_white)
            ADD_ICON= ContextCompat.getDrawable(context,R.drawable.add_plus_icon_white)
            DONE_ICON=ContextCompat.getDrawable(context,R.drawable.white_tik_icon)

            TRANSPARENT_COLOR=ContextCompat.getColor(context,R.color.back_theme_translucent_color)


        }

        // image_theme_2: same fields as image_theme_1, with img_id set to
        // R.drawable.image_theme_2.
        if (getThemeName()=="image_theme_2")
        {
            OTHER_THAN_SNOW_THEME=1;
            img_id=R.drawable.image_theme_2
            DARK_COLOR=ContextCompat.getColor(context,R.color.dracula_dark_color)
            CONTRAST_COLOR=ContextCompat.getColor(context,R.color.dracula_contrast_color)
            LIGHT_COLOR=ContextCompat.getColor(context,R.color.back_light_color)
            RIPPLE_LAYOUT=ContextCompat.getDrawable(context,R.drawable.transparent_ripple_layout)

            TRACKS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.tracks_transparent_cards)
            ALBUMS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.album_transparent_cards)
            FAVOURITE_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.favourite_on_home_transparent_layout)

            SHARE_ICON= ContextCompat.getDrawable(context,R.drawable.share_icon_white)
            SEARCH_ICON= ContextCompat.getDrawable(context,R.drawable.search_icon_white)
            ADD_ICON= ContextCompat.getDrawable(context,R.drawable.add_plus_icon_white)
            DONE_ICON=ContextCompat.getDrawable(context,R.drawable.white_tik_icon)

            TRANSPARENT_COLOR=ContextCompat.getColor(context,R.color.back_theme_translucent_color)


        }

        // image_theme_3: same fields as image_theme_1, with img_id set to
        // R.drawable.image_theme_3.
        if (getThemeName()=="image_theme_3")
        {
            OTHER_THAN_SNOW_THEME=1;
            img_id=R.drawable.image_theme_3
            DARK_COLOR=ContextCompat.getColor(context,R.color.dracula_dark_color)
            CONTRAST_COLOR=ContextCompat.getColor(context,R.color.dracula_contrast_color)
            LIGHT_COLOR=ContextCompat.getColor(context,R.color.back_light_color)
            RIPPLE_LAYOUT=ContextCompat.getDrawable(context,R.drawable.transparent_ripple_layout)

            TRACKS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.tracks_transparent_cards)
            ALBUMS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.album_transparent_cards)
            FAVOURITE_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.favourite_on_home_transparent_layout)

            SHARE_ICON= ContextCompat.getDrawable(context,R.drawable.share_icon_white)
            SEARCH_ICON= ContextCompat.getDrawable(context,R.drawable.search_icon_white)
            ADD_ICON= ContextCompat.getDrawable(context,R.drawable.add_plus_icon_white)
            DONE_ICON=ContextCompat.getDrawable(context,R.drawable.white_tik_icon)

            TRANSPARENT_COLOR=ContextCompat.getColor(context,R.color.back_theme_translucent_color)


        }

        // image_theme_4: same fields as image_theme_1, with img_id set to
        // R.drawable.image_theme_4.
        if (getThemeName()=="image_theme_4")
        {
            OTHER_THAN_SNOW_THEME=1;
            img_id=R.drawable.image_theme_4
            DARK_COLOR=ContextCompat.getColor(context,R.color.dracula_dark_color)
            CONTRAST_COLOR=ContextCompat.getColor(context,R.color.dracula_contrast_color)
            LIGHT_COLOR=ContextCompat.getColor(context,R.color.back_light_color)
            RIPPLE_LAYOUT=ContextCompat.getDrawable(context,R.drawable.transparent_ripple_layout)

            TRACKS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.tracks_transparent_cards)
            ALBUMS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.album_transparent_cards)
            FAVOURITE_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.favourite_on_home_transparent_layout)

            SHARE_ICON= ContextCompat.getDrawable(context,R.drawable.share_icon_white)
            SEARCH_ICON= ContextCompat.getDrawable(context,R.drawable.search_icon_white)
            ADD_ICON= ContextCompat.getDrawable(context,R.drawable.add_plus_icon_white)
            DONE_ICON=ContextCompat.getDrawable(context,R.drawable.white_tik_icon)

            TRANSPARENT_COLOR=ContextCompat.getColor(context,R.color.back_theme_translucent_color)


        }

        // image_theme_5: same fields as image_theme_1, with img_id set to
        // R.drawable.image_theme_5.
        if (getThemeName()=="image_theme_5")
        {
            OTHER_THAN_SNOW_THEME=1;
            img_id=R.drawable.image_theme_5
            DARK_COLOR=ContextCompat.getColor(context,R.color.dracula_dark_color)
            CONTRAST_COLOR=ContextCompat.getColor(context,R.color.dracula_contrast_color)
            LIGHT_COLOR=ContextCompat.getColor(context,R.color.back_light_color)
            RIPPLE_LAYOUT=ContextCompat.getDrawable(context,R.drawable.transparent_ripple_layout)

            TRACKS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.tracks_transparent_cards)
            ALBUMS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.album_transparent_cards)
            FAVOURITE_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.favourite_on_home_transparent_layout)

            SHARE_ICON= ContextCompat.getDrawable(context,R.drawable.share_icon_white)
            SEARCH_ICON= ContextCompat.getDrawable(context,R.drawable.search_icon_white)
            ADD_ICON= ContextCompat.getDrawable(context,R.drawable.add_plus_icon_white)
            DONE_ICON=ContextCompat.getDrawable(context,R.drawable.white_tik_icon)

            TRANSPARENT_COLOR=ContextCompat.getColor(context,R.color.back_theme_translucent_color)


        }

        // image_theme_6: same fields as image_theme_1, with img_id set to
        // R.drawable.image_theme_6.
        if (getThemeName()=="image_theme_6")
        {
            OTHER_THAN_SNOW_THEME=1;
            img_id=R.drawable.image_theme_6
            DARK_COLOR=ContextCompat.getColor(context,R.color.dracula_dark_color)
            CONTRAST_COLOR=ContextCompat.getColor(context,R.color.dracula_contrast_color)
            LIGHT_COLOR=ContextCompat.getColor(context,R.color.back_light_color)
            RIPPLE_LAYOUT=ContextCompat.getDrawable(context,R.drawable.transparent_ripple_layout)

            TRACKS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.tracks_transparent_cards)
            ALBUMS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.album_transparent_cards)
            FAVOURITE_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.favourite_on_home_transparent_layout)

            SHARE_ICON= ContextCompat.getDrawable(context,R.drawable.share_icon_white)
            SEARCH_ICON= ContextCompat.getDrawable(context,R.drawable.search_icon_white)
            ADD_ICON= ContextCompat.getDrawable(context,R.drawable.add_plus_icon_white)
            DONE_ICON=ContextCompat.getDrawable(context,R.drawable.white_tik_icon)

            TRANSPARENT_COLOR=ContextCompat.getColor(context,R.color.back_theme_translucent_color)


        }

        // image_theme_7: same fields as image_theme_1, with img_id set to
        // R.drawable.image_theme_7.
        if (getThemeName()=="image_theme_7")
        {
            OTHER_THAN_SNOW_THEME=1;
            img_id=R.drawable.image_theme_7
            DARK_COLOR=ContextCompat.getColor(context,R.color.dracula_dark_color)
            CONTRAST_COLOR=ContextCompat.getColor(context,R.color.dracula_contrast_color)
            LIGHT_COLOR=ContextCompat.getColor(context,R.color.back_light_color)
            RIPPLE_LAYOUT=ContextCompat.getDrawable(context,R.drawable.transparent_ripple_layout)

            TRACKS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.tracks_transparent_cards)
            ALBUMS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.album_transparent_cards)
            FAVOURITE_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.favourite_on_home_transparent_layout)

            SHARE_ICON= ContextCompat.getDrawable(context,R.drawable.share_icon_white)
            SEARCH_ICON= ContextCompat.getDrawable(context,R.drawable.search_icon_white)
            ADD_ICON= ContextCompat.getDrawable(context,R.drawable.add_plus_icon_white)
            DONE_ICON=ContextCompat.getDrawable(context,R.drawable.white_tik_icon)

            TRANSPARENT_COLOR=ContextCompat.getColor(context,R.color.back_theme_translucent_color)


        }

        // image_theme_8: same fields as image_theme_1, with img_id set to
        // R.drawable.image_theme_8.
        if (getThemeName()=="image_theme_8")
        {
            OTHER_THAN_SNOW_THEME=1;
            img_id=R.drawable.image_theme_8
            DARK_COLOR=ContextCompat.getColor(context,R.color.dracula_dark_color)
            CONTRAST_COLOR=ContextCompat.getColor(context,R.color.dracula_contrast_color)
            LIGHT_COLOR=ContextCompat.getColor(context,R.color.back_light_color)
            RIPPLE_LAYOUT=ContextCompat.getDrawable(context,R.drawable.transparent_ripple_layout)

            TRACKS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.tracks_transparent_cards)
            ALBUMS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.album_transparent_cards)
            FAVOURITE_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.favourite_on_home_transparent_layout)

            SHARE_ICON= ContextCompat.getDrawable(context,R.drawable.share_icon_white)
            SEARCH_ICON= ContextCompat.getDrawable(context,R.drawable.search_icon_white)
            ADD_ICON= ContextCompat.getDrawable(context,R.drawable.add_plus_icon_white)
            DONE_ICON=ContextCompat.getDrawable(context,R.drawable.white_tik_icon)

            TRANSPARENT_COLOR=ContextCompat.getColor(context,R.color.back_theme_translucent_color)


        }

        // image_theme_9: same fields as image_theme_1, with img_id set to
        // R.drawable.image_theme_9.
        if (getThemeName()=="image_theme_9")
        {
            OTHER_THAN_SNOW_THEME=1;
            img_id=R.drawable.image_theme_9
            DARK_COLOR=ContextCompat.getColor(context,R.color.dracula_dark_color)
            CONTRAST_COLOR=ContextCompat.getColor(context,R.color.dracula_contrast_color)
            LIGHT_COLOR=ContextCompat.getColor(context,R.color.back_light_color)
            RIPPLE_LAYOUT=ContextCompat.getDrawable(context,R.drawable.transparent_ripple_layout)

            TRACKS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.tracks_transparent_cards)
            ALBUMS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.album_transparent_cards)
            FAVOURITE_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.favourite_on_home_transparent_layout)

            SHARE_ICON= ContextCompat.getDrawable(context,R.drawable.share_icon_white)
            SEARCH_ICON= ContextCompat.getDrawable(context,R.drawable.search_icon_white)
            ADD_ICON= ContextCompat.getDrawable(context,R.drawable.add_plus_icon_white)
            DONE_ICON=ContextCompat.getDrawable(context,R.drawable.white_tik_icon)

            TRANSPARENT_COLOR=ContextCompat.getColor(context,R.color.back_theme_translucent_color)


        }

        // As with texture_10, "image_theme_10" matches only here and not the "image_theme_1" test
        // above.
        if (getThemeName()=="image_theme_10")
        {
            OTHER_THAN_SNOW_THEME=1;
            img_id=R.drawable.image_theme_10
            DARK_COLOR=ContextCompat.getColor(context,R.color.dracula_dark_color)
            CONTRAST_COLOR=ContextCompat.getColor(context,R.color.dracula_contrast_color)
            LIGHT_COLOR=ContextCompat.getColor(context,R.color.back_light_color)
            RIPPLE_LAYOUT=ContextCompat.getDrawable(context,R.drawable.transparent_ripple_layout)

            TRACKS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.tracks_transparent_cards)
            ALBUMS_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.album_transparent_cards)
            FAVOURITE_LIST_LAYOUT=ContextCompat.getDrawable(context,R.drawable.favourite_on_home_transparent_layout)

            SHARE_ICON= ContextCompat.getDrawable(context,R.drawable.share_icon_white)
            SEARCH_ICON= ContextCompat.getDrawable(context,R.drawable.search_icon_white)
            ADD_ICON= ContextCompat.getDrawable(context,R.drawable.add_plus_icon_white)
            DONE_ICON=ContextCompat.getDrawable(context,R.drawable.white_tik_icon)

            TRANSPARENT_COLOR=ContextCompat.getColor(context,R.color.back_theme_translucent_color)


        }

        // Runs inside the constructor, so the activity's views must already be inflated.
        // findViewById returns null for a missing id, and the Kotlin call on that null result
        // throws.
        loadTheme()

    }

    /**
     * Nothing is cached: every call reads SharedPreferences again. The fields come from the name
     * read in init, while the screen methods re-read it in their when. A later call to loadTheme
     * therefore only behaves as at construction if the stored name has not changed.
     */
    fun getThemeName():String
    {
        // Reads the "theme" key from the private "colorTheme" preferences file. When the key is
        // absent, getString returns the default passed as its second argument.
        var theme=context.getSharedPreferences("colorTheme",Context.MODE_PRIVATE).getString("theme","");
        return theme;

    }

    /**
     * Falls back to the white colour resource when no theme filled DARK_COLOR. Callers therefore
     * always get a usable Int, even when loadTheme styled nothing.
     */
    fun getDarkColor():Int
    {
        if (DARK_COLOR==null)
        {
            return ContextCompat.getColor(context,R.color.white)
        }
        else
        {
            return DARK_COLOR!!
        }

    }

    /**
     * Falls back to the black colour resource when CONTRAST_COLOR was never set.
     */
    fun getContrastColor():Int
    {
        if(CONTRAST_COLOR==null)
            return ContextCompat.getColor(context,R.color.black)
        else
            return CONTRAST_COLOR!!
    }

    /**
     * Falls back to the defaultTextColor resource when LIGHT_COLOR was never set. This happens
     * only when no branch matched, because every theme branch sets LIGHT_COLOR.
     */
    fun getLightColor():Int
    {
        if (LIGHT_COLOR==null)
            return ContextCompat.getColor(context,R.color.defaultTextColor)

        else
            return LIGHT_COLOR!!
    }

    /**
     * Only "dracula" fills the field. Under any other stored name this asks ContextCompat for
     * buttons_background on each call, while under "dracula" it returns the same instance every
     * time.
     */
    fun getLightColorLayoutForButtons():Drawable
    {
        if (LIGHT_COLOR_LAYOUT_FOR_BUTTONS==null)
            return  ContextCompat.getDrawable(context,R.drawable.buttons_background)!!
        else
            return LIGHT_COLOR_LAYOUT_FOR_BUTTONS!!
    }

    /**
     * A loaded ripple comes back as the one instance the constructor fetched, shared by every
     * caller. The fallback "ripple" resource is fetched anew on each call.
     */
    fun getRippleLayout():Drawable
    {
        if (RIPPLE_LAYOUT==null)
            return ContextCompat.getDrawable(context,R.drawable.ripple)!!
        else
            return RIPPLE_LAYOUT!!
    }

    /**
     * Favourite list background: the dark or transparent variant when a theme matched, otherwise
     * favourite_on_home_background.
     */
    fun getFavouriteListLayout():Drawable
    {
        if (FAVOURITE_LIST_LAYOUT==null)
            return ContextCompat.getDrawable(context,R.drawable.favourite_on_home_background)!!
        else
            return FAVOURITE_LIST_LAYOUT!!

    }

    /**
     * Track card background: the dark or transparent variant when a theme matched, otherwise
     * tracks_cards. A loaded value is one shared instance.
     */
    fun getTracksListLayout():Drawable
    {
        if (TRACKS_LIST_LAYOUT==null)
            return ContextCompat.getDrawable(context,R.drawable.tracks_cards)!!
        else
            return TRACKS_LIST_LAYOUT!!

    }

    /**
     * Album card background: the dark or transparent variant when a theme matched, otherwise
     * album_cards.
     */
    fun getAlbumsListLayout():Drawable
    {
        if (ALBUMS_LIST_LAYOUT==null)
            return ContextCompat.getDrawable(context,R.drawable.album_cards)!!
        else
            return ALBUMS_LIST_LAYOUT!!

    }

    /**
     * The view behind layoutId must be a ConstraintLayout in the Activity's current hierarchy.
     * Only one of color and image is used; callers pass 0 for the other.
     */
    fun setBackgroundOfActivity(mode:Int, layoutId: Int, color: Int, image:Int)
    {
        // Mode 0 paints the solid colour, and any other mode sets the image resource. Example: (0,
        // id, DARK_COLOR, 0) paints the dark colour, while (1, id, 0, img_id) loads the texture or
        // image drawable.
        if (mode==0)
             (context as Activity).findViewById<ConstraintLayout>(layoutId).setBackgroundColor(color)
        else
             (context as Activity).findViewById<ConstraintLayout>(layoutId).setBackgroundResource(image)
    }

    /**
     * Text colour for buttons. CONTRAST_COLOR is used only under "dracula"; every other case
     * returns black. Example: under texture_2, CONTRAST_COLOR is set, the name is not "dracula",
     * and black is returned.
     */
    fun getButtonTextColor(): Int
    {
       if (CONTRAST_COLOR==null)
       {
           return ContextCompat.getColor(context,R.color.black)
       }
        else
       {
           // Re-reads the stored name rather than using a field, since no field records which
           // theme matched.
           var name=getThemeName()
           if (name=="dracula")
           {
               return CONTRAST_COLOR!!
           }
           else
           {
               return ContextCompat.getColor(context,R.color.black)
           }
       }

    }



    /**
     * Dispatches on activityname to one screen method. The ifs are independent, but each compares
     * against a different literal, so at most one method runs. When no theme matched, the flag is
     * 0 and the views keep their layout-defined look.
     */
    fun loadTheme()
    {


        // This guard is what makes the !! dereferences in the screen methods hold, because every
        // theme branch that sets the flag also fills the colours. In the else branches, img_id and
        // TRANSPARENT_COLOR are filled because a non-dracula match means a texture or image theme.
        if (OTHER_THAN_SNOW_THEME==1)
        {
            // HOME and EQUALIZER call the two largest methods; the rest each style a list,
            // playlist, ringtone or timer screen.
            if (activityname=="HOME")
            {
                HOME_COLORS()
            }
            if (activityname=="EQUALIZER")
            {
                EQUALIZER_COLORS()
            }

            if (activityname=="SLEEP_TIMER")
            {
                SLEEP_TIMER_COLOR()
            }

            // The name passed to the constructor and the method called share the same spelling, so
            // adding a screen takes one more if here plus one method below.
            if (activityname=="PICK_SONG_FOR_RINGTONE_CUTTER")
            {
                PICK_SONG_FOR_RINGTONE_CUTTER()
            }

            if (activityname=="RING_TONE_MAKE")
            {
                RING_TONE_MAKE()
            }

            if (activityname=="LIST_OF_PLAYLISTS")
            {
                LIST_OF_PLAYLISTS()
            }

            if (activityname=="SHOW_PLAYLIST")
            {
                SHOW_PLAYLIST()
            }
            if (activityname=="CREATE_NEW_PLAYLIST_1")
            {
                CREATE_NEW_PLAYLIST_1()
            }
            if (activityname=="CREATE_NEW_PLAYLIST_2")
            {
                CREATE_NEW_PLAYLIST_2()
            }
            if (activityname=="TRACKS_LIST")
            {
                TRACKS_LIST()
            }
            if (activityname=="ALBUMS_LIST")
            {
                ALBUMS_LIST()
            }
            if (activityname=="ALBUMS_SHOW")
            {
                ALBUMS_SHOW()
            }
            if (activityname=="ARTISTS_LIST")
            {
                ARTISTS_LIST()
            }

            if (activityname=="ARTISTS_SHOW")
            {
                ARTISTS_SHOW()
            }

        }







    }



    /**
     * Home screen. Headings and the app name take CONTRAST_COLOR, counts and section labels take
     * LIGHT_COLOR, and the share icon and ripple backgrounds come from the theme fields.
     */
    fun HOME_COLORS()
    {
       // homeSubMainLayout gets the solid dark colour under "dracula" and the img_id drawable
       // otherwise.
       when (getThemeName())
       {
           "dracula"   -> setBackgroundOfActivity(0,R.id.homeSubMainLayout,DARK_COLOR!!,0)

           else        -> setBackgroundOfActivity(1,R.id.homeSubMainLayout,0,img_id!!)
       }

       // The toolbar is painted separately from the layout. Under the image themes it takes the
       // translucent colour, so the picture shows through it.
       when (getThemeName())
        {
            "dracula" ->(context as Activity).findViewById<Toolbar>(R.id.Hometoolbar).setBackgroundColor(DARK_COLOR!!)

            else -> (context as Activity).findViewById<Toolbar>(R.id.Hometoolbar).setBackgroundColor(TRANSPARENT_COLOR!!)
        }

        (context as Activity).findViewById<TextView>(R.id.appName).setTextColor(CONTRAST_COLOR!!)

        (context as Activity).findViewById<ImageView>(R.id.shareIcon).setImageDrawable(SHARE_ICON!!)

        // A drawable calls back to one view only, so each icon layout gets its own copy.
        (context as Activity).findViewById<ConstraintLayout>(R.id.tracks_icon_layout).setBackground(RIPPLE_LAYOUT)
        (context as Activity).findViewById<ConstraintLayout>(R.id.album_icon_layout).setBackground(RIPPLE_LAYOUT?.constantState?.newDrawable())
        (context as Activity).findViewById<ConstraintLayout>(R.id.artist_icon_layout).setBackground(RIPPLE_LAYOUT?.constantState?.newDrawable())

        (context as Activity).findViewById<TextView>(R.id.TrackHeading).setTextColor(CONTRAST_COLOR!!)
        (context as Activity).findViewById<TextView>(R.id.noOfTracks).setTextColor(LIGHT_COLOR!!)

        (context as Activity).findViewById<TextView>(R.id.AlbumHeading).setTextColor(CONTRAST_COLOR!!)
        (context as Activity).findViewById<TextView>(R.id.noOfAlbums).setTextColor(LIGHT_COLOR!!)
        (context as Activity).findViewById<TextView>(R.id.ArtistHeading).setTextColor(CONTRAST_COLOR!!)
        (context as Activity).findViewById<TextView>(R.id.noOfArtists).setTextColor(LIGHT_COLOR!!)

        (context as Activity).findViewById<TextView>(R.id.favouriteListHeading).setTextColor(LIGHT_COLOR!!)
        (context as Activity).findViewById<TextView>(R.id.noFavouriteSongHeading).setTextColor(LIGHT_COLOR!!)


        (context as Activity).findViewById<TextView>(R.id.NewSongsListHeading).setTextColor(CONTRAST_COLOR!!)
        (context as Activity).findViewById<TextView>(R.id.toolsHeading).setTextColor(LIGHT_COLOR!!)



    }

    /**
     * Equalizer screen. It sets the backgrounds, colours the text, and then tints the progress and
     * thumb drawables of five vertical band seek bars and three horizontal ones with
     * CONTRAST_COLOR.
     */
    fun EQUALIZER_COLORS()
    {
        // The nested scroll view gets the same treatment as the layout beneath it. Otherwise its
        // own background would cover the solid colour or the image.
        when (getThemeName())
        {
            "dracula"->
            {
                setBackgroundOfActivity(0,R.id.equalizerSubMainLayout,DARK_COLOR!!,0)
                (context as Activity).findViewById<NestedScrollView>(R.id.equalizerNestestScroll).setBackgroundColor(DARK_COLOR!!)
            }
            else->
            {
                // Under image themes, img_id is applied to both the layout and the scroll view, so
                // the image is drawn twice in layers.
                setBackgroundOfActivity(1,R.id.equalizerSubMainLayout,0,img_id!!)
                (context as Activity).findViewById<NestedScrollView>(R.id.equalizerNestestScroll).setBackgroundResource(img_id!!)
            }


        }


        (context as Activity).findViewById<TextView>(R.id.equalizerHeading).setTextColor(CONTRAST_COLOR!!)
        (context as Activity).findViewById<TextView>(R.id.textView).setTextColor(LIGHT_COLOR!!)


        (context as Activity).findViewById<TextView>(R.id.band1dbValue).setTextColor(LIGHT_COLOR!!)
        (context as Activity).findViewById<TextView>(R.id.band2dbValue).setTextColor(LIGHT_COLOR!!)
        (context as Activity).findViewById<TextView>(R.id.band3dbValue).setTextColor(LIGHT_COLOR!!)
        (context as Activity).findViewById<TextView>(R.id.band4dbValue).setTextColor(LIGHT_COLOR!!)
        (context as Activity).findViewById<TextView>(R.id.band5dbValue).setTextColor(LIGHT_COLOR!!)

        (context as Activity).findViewById<TextView>(R.id.band1valueInHZ).setTextColor(LIGHT_COLOR!!)
        (context as Activity).findViewById<TextView>(R.id.band2valueInHZ).setTextColor(LIGHT_COLOR!!)
        (context as Activity).findViewById<TextView>(R.id.band3valueInHZ).setTextColor(LIGHT_COLOR!!)
        (context as Activity).findViewById<TextView>(R.id.band4valueInHZ).setTextColor(LIGHT_COLOR!!)
        (context as Activity).findViewById<TextView>(R.id.band5valueInHZ).setTextColor(LIGHT_COLOR!!)

        (context as Activity).findViewById<TextView>(R.id.wowEffectHeading).setTextColor(CONTRAST_COLOR!!)
        (context as Activity).findViewById<TextView>(R.id.VirtualizerHeading).setTextColor(LIGHT_COLOR!!)
        (context as Activity).findViewById<TextView>(R.id.LeftVolume).setTextColor(LIGHT_COLOR!!)
        (context as Activity).findViewById<TextView>(R.id.RightVolume).setTextColor(LIGHT_COLOR!!)


        // MULTIPLY multiplies each colour channel of the bar by the filter colour. A white pixel
        // becomes exactly CONTRAST_COLOR, and a channel of 128 under a filter channel of 200
        // becomes about 100. Darker parts of the bar stay darker.
        var band1ProgressDrawable=(context as Activity).findViewById<com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar>(R.id.band1).getProgressDrawable()
        band1ProgressDrawable.setColorFilter(PorterDuffColorFilter(CONTRAST_COLOR!!, PorterDuff.Mode.MULTIPLY))

        var band2ProgressDrawable=(context as Activity).findViewById<com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar>(R.id.band2).getProgressDrawable()
        band2ProgressDrawable.setColorFilter(PorterDuffColorFilter(CONTRAST_COLOR!!, PorterDuff.Mode.MULTIPLY))

        var band3ProgressDrawable=(context as Activity).findViewById<com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar>(R.id.band3).getProgressDrawable()
        band3ProgressDrawable.setColorFilter(PorterDuffColorFilter(CONTRAST_COLOR!!, PorterDuff.Mode.MULTIPLY))

        var band4ProgressDrawable=(context as Activity).findViewById<com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar>(R.id.band4).getProgressDrawable()
        band4ProgressDrawable.setColorFilter(PorterDuffColorFilter(CONTRAST_COLOR!!, PorterDuff.Mode.MULTIPLY))

        var band5ProgressDrawable=(context as Activity).findViewById<com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar>(R.id.band5).getProgressDrawable()
        band5ProgressDrawable.setColorFilter(PorterDuffColorFilter(CONTRAST_COLOR!!, PorterDuff.Mode.MULTIPLY))

        // The virtualizer and the two volume controls are platform SeekBars, which are looked up
        // with the SeekBar type rather than the vertical one.
        var virtualizerValueProgressDrawable=(context as Activity).findViewById<SeekBar>(R.id.virtualizerValue).getProgressDrawable()
        virtualizerValueProgressDrawable.setColorFilter(PorterDuffColorFilter(CONTRAST_COLOR!!, PorterDuff.Mode.MULTIPLY))

        var RightVolumeValueProgressDrawable=(context as Activity).findViewById<SeekBar>(R.id.RightVolumeValue).getProgressDrawable()
        RightVolumeValueProgressDrawable.setColorFilter(PorterDuffColorFilter(CONTRAST_COLOR!!, PorterDuff.Mode.MULTIPLY))

        var LeftVolumeValueProgressDrawable=(context as Activity).findViewById<SeekBar>(R.id.LeftVolumeValue).getProgressDrawable()
        LeftVolumeValueProgressDrawable.setColorFilter(PorterDuffColorFilter(CONTRAST_COLOR!!, PorterDuff.Mode.MULTIPLY))

        // SRC_IN replaces every thumb pixel with CONTRAST_COLOR but keeps the pixel's alpha. A
        // half-transparent edge pixel becomes the contrast colour at half alpha, so the thumb's
        // shape is kept.
        var band1Thumb=(context as Activity).findViewById<com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar>(R.id.band1).getThumb()
        band1Thumb.setColorFilter(CONTRAST_COLOR!!,PorterDuff.Mode.SRC_IN)

        var band2Thumb=(context as Activity).findViewById<com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar>(R.id.band2).getThumb()
        band2Thumb.setColorFilter(CONTRAST_COLOR!!,PorterDuff.Mode.SRC_IN)

        var band3Thumb=(context as Activity).findViewById<com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar>(R.id.band3).getThumb()
        band3Thumb.setColorFilter(CONTRAST_COLOR!!,PorterDuff.Mode.SRC_IN)

        var band4Thumb=(context as Activity).findViewById<com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar>(R.id.band4).getThumb()
        band4Thumb.setColorFilter(CONTRAST_COLOR!!,PorterDuff.Mode.SRC_IN)

        var band5Thumb=(context as Activity).findViewById<com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar>(R.id.band5).getThumb()
        band5Thumb.setColorFilter(CONTRAST_COLOR!!,PorterDuff.Mode.SRC_IN)

        var virtualizerValueThumb=(context as Activity).findViewById<SeekBar>(R.id.virtualizerValue).getThumb()
        virtualizerValueThumb.setColorFilter(CONTRAST_COLOR!!,PorterDuff.Mode.SRC_IN)

        var RightVolumeValueThumb=(context as Activity).findViewById<SeekBar>(R.id.RightVolumeValue).getThumb()
        RightVolumeValueThumb.setColorFilter(CONTRAST_COLOR!!,PorterDuff.Mode.SRC_IN)

        var LeftVolumeValueThumb=(context as Activity).findViewById<SeekBar>(R.id.LeftVolumeValue).getThumb()
        LeftVolumeValueThumb.setColorFilter(CONTRAST_COLOR!!,PorterDuff.Mode.SRC_IN)

    }

    /**
     * Sleep timer screen: the background, plus CONTRAST_COLOR on both the heading and the
     * countdown text.
     */
    fun SLEEP_TIMER_COLOR()
    {
        when (getThemeName())
        {
            "dracula" ->setBackgroundOfActivity(0,R.id.sleepTimerLayout,DARK_COLOR!!,0)

            else        ->setBackgroundOfActivity(1,R.id.sleepTimerLayout,0,img_id!!)
        }

        (context as Activity).findViewById<TextView>(R.id.sleepTimerHeading).setTextColor(CONTRAST_COLOR!!)
        (context as Activity).findViewById<TextView>(R.id.countDownTextView).setTextColor(CONTRAST_COLOR!!)

    }

    /**
     * Song picker for the ringtone cutter: background, toolbar, search icon and heading.
     */
    fun PICK_SONG_FOR_RINGTONE_CUTTER()
    {
        when (getThemeName())
        {
            "dracula" ->setBackgroundOfActivity(0,R.id.pick_song_for_ringtone_cutter,DARK_COLOR!!,0)

            else -> setBackgroundOfActivity(1,R.id.pick_song_for_ringtone_cutter,0,img_id!!)
        }

        // Same toolbar rule as the other screens: the dark colour under "dracula", the translucent
        // colour otherwise.
        when (getThemeName())
        {
            "dracula" ->(context as Activity).findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(DARK_COLOR!!)

            else -> (context as Activity).findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(TRANSPARENT_COLOR!!)
        }

        (context as Activity).findViewById<ImageView>(R.id.searchIcon).setImageDrawable(SEARCH_ICON!!)

        (context as Activity).findViewById<TextView>(R.id.TracksHeading).setTextColor(CONTRAST_COLOR!!)

    }

    /**
     * Ringtone editor. The title and the two progress readouts take CONTRAST_COLOR, and the start
     * and end labels take LIGHT_COLOR. There is no toolbar to paint.
     */
    fun RING_TONE_MAKE()
    {
        when (getThemeName())
        {
            "dracula" ->setBackgroundOfActivity(0,R.id.ringToneMakeSubMainLayout,DARK_COLOR!!,0)

            else -> setBackgroundOfActivity(1,R.id.ringToneMakeSubMainLayout,0,img_id!!)
        }

        (context as Activity).findViewById<TextView>(R.id.songTitle).setTextColor(CONTRAST_COLOR!!)
        (context as Activity).findViewById<TextView>(R.id.startHeading).setTextColor(LIGHT_COLOR!!)
        (context as Activity).findViewById<TextView>(R.id.endHeading).setTextColor(LIGHT_COLOR!!)

        (context as Activity).findViewById<TextView>(R.id.startSeekBarProgress).setTextColor(CONTRAST_COLOR!!)
        (context as Activity).findViewById<TextView>(R.id.endSeekBarProgress).setTextColor(CONTRAST_COLOR!!)

    }

    /**
     * Playlist list screen. The add icon receives ADD_ICON, and the empty-list note is coloured
     * like the heading.
     */
    fun LIST_OF_PLAYLISTS()
    {
        when (getThemeName())
        {
            "dracula" ->setBackgroundOfActivity(0,R.id.listOfPlaylistMainLayout,DARK_COLOR!!,0)

            else -> setBackgroundOfActivity(1,R.id.listOfPlaylistMainLayout,0,img_id!!)
        }

        // The playlist toolbar has its own id, playListToolbar, unlike the shared toolbar id used
        // by several other screens.
        when (getThemeName())
        {
            "dracula" ->(context as Activity).findViewById<Toolbar>(R.id.playListToolbar).setBackgroundColor(DARK_COLOR!!)

            else -> (context as Activity).findViewById<Toolbar>(R.id.playListToolbar).setBackgroundColor(TRANSPARENT_COLOR!!)
        }

        (context as Activity).findViewById<ImageView>(R.id.createNewPlaylist).setImageDrawable(ADD_ICON!!)

        (context as Activity).findViewById<TextView>(R.id.TracksHeading).setTextColor(CONTRAST_COLOR!!)
        (context as Activity).findViewById<TextView>(R.id.noPlaylistNote).setTextColor(CONTRAST_COLOR!!)

    }

    /**
     * Single playlist screen: background, toolbar and heading only.
     */
    fun SHOW_PLAYLIST()
    {
        when (getThemeName())
        {
            "dracula" ->setBackgroundOfActivity(0,R.id.showPlaylistMainLayout,DARK_COLOR!!,0)

            else-> setBackgroundOfActivity(1,R.id.showPlaylistMainLayout,0,img_id!!)
        }

        // R.id.toolbar is looked up in the current Activity's hierarchy, so the same id used
        // across several screens resolves to that screen's own toolbar.
        when (getThemeName())
        {
            "dracula" ->(context as Activity).findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(DARK_COLOR!!)

            else -> (context as Activity).findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(TRANSPARENT_COLOR!!)
        }

        (context as Activity).findViewById<TextView>(R.id.TracksHeading).setTextColor(CONTRAST_COLOR!!)
    }

    /**
     * First step of playlist creation. There is no toolbar here; the heading takes CONTRAST_COLOR
     * and the name EditText's typed text takes LIGHT_COLOR.
     */
    fun CREATE_NEW_PLAYLIST_1()
    {
        when (getThemeName())
        {
            "dracula" ->setBackgroundOfActivity(0,R.id.createNewPlaylist_1_mainLayout,DARK_COLOR!!,0)

            else -> setBackgroundOfActivity(1,R.id.createNewPlaylist_1_mainLayout,0,img_id!!)
        }

        when (getThemeName())
        {
            "dracula" ->""

            else -> ""
        }

        (context as Activity).findViewById<TextView>(R.id.createPlaylistHeading).setTextColor(CONTRAST_COLOR!!)
        (context as Activity).findViewById<EditText>(R.id.playListName).setTextColor(LIGHT_COLOR!!)
    }

    /**
     * Second step of playlist creation. It uses both SEARCH_ICON and DONE_ICON, which makes it the
     * only screen that reads DONE_ICON.
     */
    fun CREATE_NEW_PLAYLIST_2()
    {
        when (getThemeName())
        {
            "dracula" ->setBackgroundOfActivity(0,R.id.createNewPlaylist_2_mainLayout,DARK_COLOR!!,0)

            else -> setBackgroundOfActivity(1,R.id.createNewPlaylist_2_mainLayout,0,img_id!!)
        }

        // Dark colour under "dracula", translucent colour under the image themes, as on the other
        // toolbars.
        when (getThemeName())
        {
            "dracula" ->(context as Activity).findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(DARK_COLOR!!)

            else ->(context as Activity).findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(TRANSPARENT_COLOR!!)
        }

        (context as Activity).findViewById<ImageView>(R.id.searchIcon).setImageDrawable(SEARCH_ICON!!)
        (context as Activity).findViewById<ImageView>(R.id.doneIcon).setImageDrawable(DONE_ICON!!)

        (context as Activity).findViewById<TextView>(R.id.TracksHeading).setTextColor(CONTRAST_COLOR!!)
    }

    /**
     * Tracks list screen: background, toolbar, search icon and heading.
     */
    fun TRACKS_LIST()
    {
        when (getThemeName())
        {
            "dracula" ->setBackgroundOfActivity(0,R.id.tracksListMainLayout,DARK_COLOR!!,0)

            else -> setBackgroundOfActivity(1,R.id.tracksListMainLayout,0,img_id!!)
        }

        // The toolbar rule matches the one used by the tracks, albums and artists list screens.
        when (getThemeName())
        {
            "dracula" ->(context as Activity).findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(DARK_COLOR!!)

            else -> (context as Activity).findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(TRANSPARENT_COLOR!!)
        }

        (context as Activity).findViewById<ImageView>(R.id.searchIcon).setImageDrawable(SEARCH_ICON!!)

        (context as Activity).findViewById<TextView>(R.id.TracksHeading).setTextColor(CONTRAST_COLOR!!)
    }

    /**
     * Albums list screen. Its main layout id is albumsHeadingMainLayout, and
     * setBackgroundOfActivity needs it to be a ConstraintLayout.
     */
    fun ALBUMS_LIST()
    {
        when (getThemeName())
        {
            "dracula" ->setBackgroundOfActivity(0,R.id.albumsHeadingMainLayout,DARK_COLOR!!,0)

            else -> setBackgroundOfActivity(1,R.id.albumsHeadingMainLayout,0,img_id!!)
        }

        // The toolbar takes the dark or translucent colour; the search icon and heading follow
        // below.
        when (getThemeName())
        {
            "dracula" ->(context as Activity).findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(DARK_COLOR!!)

            else -> (context as Activity).findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(TRANSPARENT_COLOR!!)
        }

        (context as Activity).findViewById<ImageView>(R.id.searchIcon).setImageDrawable(SEARCH_ICON!!)

        (context as Activity).findViewById<TextView>(R.id.AlbumsHeading).setTextColor(CONTRAST_COLOR!!)
    }

    /**
     * Album detail screen. There is no toolbar; the album title text view takes both the text
     * colour and the strip behind it.
     */
    fun ALBUMS_SHOW()
    {
        when (getThemeName())
        {
            "dracula" ->setBackgroundOfActivity(0,R.id.albumShowMainLayout,DARK_COLOR!!,0)

            else -> setBackgroundOfActivity(1,R.id.albumShowMainLayout,0,img_id!!)
        }

        (context as Activity).findViewById<TextView>(R.id.albumTitleTextView).setTextColor(CONTRAST_COLOR!!)

        // The title's background plays the toolbar's role here: dark under "dracula", translucent
        // under image themes.
        when (getThemeName())
        {
            "dracula" ->(context as Activity).findViewById<TextView>(R.id.albumTitleTextView).setBackgroundColor(DARK_COLOR!!)

            else-> (context as Activity).findViewById<TextView>(R.id.albumTitleTextView).setBackgroundColor(TRANSPARENT_COLOR!!)
        }
    }

    /**
     * Artists list screen, themed like the tracks and albums lists.
     */
    fun ARTISTS_LIST()
    {
        when (getThemeName())
        {
            "dracula" ->setBackgroundOfActivity(0,R.id.artistListMainLayout,DARK_COLOR!!,0)

            else -> setBackgroundOfActivity(1,R.id.artistListMainLayout,0,img_id!!)
        }

        // Same toolbar rule as the other list screens.
        when (getThemeName())
        {
            "dracula" ->(context as Activity).findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(DARK_COLOR!!)

            else -> (context as Activity).findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(TRANSPARENT_COLOR!!)
        }

        (context as Activity).findViewById<ImageView>(R.id.searchIcon).setImageDrawable(SEARCH_ICON!!)

        (context as Activity).findViewById<TextView>(R.id.artistHeading).setTextColor(CONTRAST_COLOR!!)
    }

    /**
     * Artist detail screen: background, a toolbar with its own id, and the heading in
     * CONTRAST_COLOR.
     */
    fun ARTISTS_SHOW()
    {
        when (getThemeName())
        {
            "dracula" ->setBackgroundOfActivity(0,R.id.artistShowMainLayout,DARK_COLOR!!,0)

            else -> setBackgroundOfActivity(1,R.id.artistShowMainLayout,0,img_id!!)
        }

        // artistShowToolBar follows the same dark-or-translucent rule as the other toolbars.
        when (getThemeName())
        {
            "dracula" ->(context as Activity).findViewById<Toolbar>(R.id.artistShowToolBar).setBackgroundColor(DARK_COLOR!!)

            else -> (context as Activity).findViewById<Toolbar>(R.id.artistShowToolBar).setBackgroundColor(TRANSPARENT_COLOR!!)
        }

        (context as Activity).findViewById<TextView>(R.id.artistHeading).setTextColor(CONTRAST_COLOR!!)
    }


}
