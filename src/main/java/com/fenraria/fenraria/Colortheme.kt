/*
 * Lets the user pick a theme and stores the choice as a string under key "theme" in the private
 * "colorTheme" shared preferences. Two buttons write the fixed values "snow" and "dracula", and
 * two horizontal lists show ten texture and ten image previews each, loaded with Picasso from
 * drawable resources. Tapping a preview stores that preview's own name. Both adapters read the
 * activity's list fields directly, so the lists are shared state between the activity and its
 * adapters. Every save path commits synchronously, shows a toast, starts Home and then finishes
 * this activity.
 */
package com.fenraria.fenraria

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.squareup.picasso.Picasso
import org.jetbrains.anko.toast

/**
 * Owns both lists, both adapters and all three save methods. The adapters and holders are inner
 * classes because they read the activity's lists and call its context and save method.
 */
class Colortheme : AppCompatActivity() {

    private lateinit var Texture_recyclerview:RecyclerView
    private lateinit var texture_adapter_holder:RecyclerView.Adapter<texture_adapter.NumberViewHolder>
    /**
     * Backing list for texture_adapter, which reads its size and elements on every count and bind.
     * Insertion order is display order.
     */
    private var result_list_for_texture=ArrayList<texture_store>()

    private lateinit var Image_recyclerview:RecyclerView
    private lateinit var imageTheme_adapter_holder:RecyclerView.Adapter<imageTheme_adapter.NumberViewHolder>
    /**
     * Backing list for imageTheme_adapter, used the same way as the texture list.
     */
    private var result_list_for_imageTheme=ArrayList<imageTheme_store>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_theme)

        findViewById<Button>(R.id.snowThemeSetButton).setOnClickListener {
            setSnowTheme()
        }

        findViewById<Button>(R.id.draculaThemeSetButton).setOnClickListener {
            setDraculaTheme()
        }

        // The adapter is attached before the list is filled, and no notify call follows. This
        // works because RecyclerView first asks for the item count during its layout pass after
        // onCreate returns. Adding items after that pass would need a notify call on the adapter.
        attach_texture_adapter_to_texture_recyclerview()

        // Each name must equal one of the strings tested in texture_adapter's bind. A name no
        // branch matches loads nothing into its preview, but tapping it still saves that name.
        result_list_for_texture.add(texture_store("texture_1"))
        result_list_for_texture.add(texture_store("texture_2"))
        result_list_for_texture.add(texture_store("texture_3"))
        result_list_for_texture.add(texture_store("texture_4"))
        result_list_for_texture.add(texture_store("texture_5"))
        result_list_for_texture.add(texture_store("texture_6"))
        result_list_for_texture.add(texture_store("texture_7"))
        result_list_for_texture.add(texture_store("texture_8"))
        result_list_for_texture.add(texture_store("texture_9"))
        result_list_for_texture.add(texture_store("texture_10"))


        attach_imageTheme_adapter_to_imageTheme_recyclerview()

        // Same rule as the texture list: these names must match the strings tested in
        // imageTheme_adapter's bind.
        result_list_for_imageTheme.add(imageTheme_store("image_theme_1"))
        result_list_for_imageTheme.add(imageTheme_store("image_theme_2"))
        result_list_for_imageTheme.add(imageTheme_store("image_theme_3"))
        result_list_for_imageTheme.add(imageTheme_store("image_theme_4"))
        result_list_for_imageTheme.add(imageTheme_store("image_theme_5"))
        result_list_for_imageTheme.add(imageTheme_store("image_theme_6"))
        result_list_for_imageTheme.add(imageTheme_store("image_theme_7"))
        result_list_for_imageTheme.add(imageTheme_store("image_theme_8"))
        result_list_for_imageTheme.add(imageTheme_store("image_theme_9"))
        result_list_for_imageTheme.add(imageTheme_store("image_theme_10"))
    }

    /**
     * Uses commit rather than apply, so the value is written to storage before Home starts. finish
     * removes this screen, so Back from Home does not return here.
     */
    fun setSnowTheme(){
        var editor=applicationContext.getSharedPreferences("colorTheme",MODE_PRIVATE).edit()
        editor.putString("theme","snow")
        editor.commit()
        toast("Snow theme is setted")
        startActivity(Intent(this,Home::class.java))
        finish()
    }

    /**
     * Same steps as setSnowTheme, but it stores "dracula".
     */
    fun setDraculaTheme(){
        var editor=applicationContext.getSharedPreferences("colorTheme",MODE_PRIVATE).edit()
        editor.putString("theme","dracula")
        editor.commit()
        toast("Dracula theme is setted")
        startActivity(Intent(this,Home::class.java))
        finish()
    }


    fun attach_texture_adapter_to_texture_recyclerview(){
        Texture_recyclerview=findViewById(R.id.texture_recyclerview)
        // The third argument, false, keeps the normal left-to-right order, so item 0 is at the
        // start.
        Texture_recyclerview.layoutManager= LinearLayoutManager(applicationContext,LinearLayoutManager.HORIZONTAL,false)
        // Promises that adapter content changes do not change the list's own size, which lets
        // RecyclerView skip some relayout work.
        Texture_recyclerview.setHasFixedSize(true)
        // Keeps this list out of nested scrolling with any scrolling parent, so horizontal drags
        // scroll only this list.
        Texture_recyclerview.isNestedScrollingEnabled=false
        texture_adapter_holder= texture_adapter()
        Texture_recyclerview.adapter=texture_adapter_holder
    }


    /**
     * Adapts result_list_for_texture to rows inflated from theme_blueprint. Both the count and the
     * bind read the activity list at call time, so they always see its current contents.
     */
    private inner class texture_adapter: RecyclerView.Adapter<texture_adapter.NumberViewHolder>(){
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): NumberViewHolder {
            // changing Layout using inflater
            val layoutIdForListItem = R.layout.theme_blueprint
            val inflater = LayoutInflater.from(applicationContext)
            // Passing the parent with attachToRoot false applies the parent's layout params.
            // RecyclerView then attaches the view itself; attaching it here would add it twice.
            return NumberViewHolder(inflater.inflate(layoutIdForListItem, viewGroup, false))
        }

        override fun onBindViewHolder(holder: NumberViewHolder, position: Int) {
            // now binding data to the  view holder
            val current_object = result_list_for_texture[position]
            holder.bind(current_object)

        }

        override fun getItemCount(): Int {
            return result_list_for_texture.size
        }

        inner class NumberViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
            /**
             * Looked up once when the holder is created and reused each time the holder is rebound
             * to another position.
             */
            private val imgPreview=itemView.findViewById<ImageView>(R.id.imgPreview)


            fun bind(current_object:texture_store){

                val theme_name = current_object.themeName

                // Each branch loads the drawable whose resource name equals the theme name through
                // an android.resource URI; for example, "texture_3" loads drawable/texture_3. The
                // image is scaled to 200 by 300 pixels, and noFade shows it without a fade-in. At
                // most one branch matches, because the names are distinct.
                if(theme_name=="texture_1"){
                    Picasso.with(this@Colortheme).load(Uri.parse("android.resource://com.fenraria.fenraria/drawable/texture_1")).resize(200, 300).noFade().into(imgPreview)
                }
                if(theme_name=="texture_2"){
                    Picasso.with(this@Colortheme).load(Uri.parse("android.resource://com.fenraria.fenraria/drawable/texture_2")).resize(200, 300).noFade().into(imgPreview)
                }
                if(theme_name=="texture_3"){
                    Picasso.with(this@Colortheme).load(Uri.parse("android.resource://com.fenraria.fenraria/drawable/texture_3")).resize(200, 300).noFade().into(imgPreview)
                }
                if(theme_name=="texture_4"){
                    Picasso.with(this@Colortheme).load(Uri.parse("android.resource://com.fenraria.fenraria/drawable/texture_4")).resize(200, 300).noFade().into(imgPreview)
                }
                if(theme_name=="texture_5"){
                    Picasso.with(this@Colortheme).load(Uri.parse("android.resource://com.fenraria.fenraria/drawable/texture_5")).resize(200, 300).noFade().into(imgPreview)
                }
                if(theme_name=="texture_6"){
                    Picasso.with(this@Colortheme).load(Uri.parse("android.resource://com.fenraria.fenraria/drawable/texture_6")).resize(200, 300).noFade().into(imgPreview)
                }
                if(theme_name=="texture_7"){
                    Picasso.with(this@Colortheme).load(Uri.parse("android.resource://com.fenraria.fenraria/drawable/texture_7")).resize(200, 300).noFade().into(imgPreview)
                }
                if(theme_name=="texture_8"){
                    Picasso.with(this@Colortheme).load(Uri.parse("android.resource://com.fenraria.fenraria/drawable/texture_8")).resize(200, 300).noFade().into(imgPreview)
                }
                if(theme_name=="texture_9"){
                    Picasso.with(this@Colortheme).load(Uri.parse("android.resource://com.fenraria.fenraria/drawable/texture_9")).resize(200, 300).noFade().into(imgPreview)
                }
                if(theme_name=="texture_10"){
                    Picasso.with(this@Colortheme).load(Uri.parse("android.resource://com.fenraria.fenraria/drawable/texture_10")).resize(200, 300).noFade().into(imgPreview)
                }


                // A new listener is set on every bind and replaces the previous one. A recycled
                // holder therefore saves the name of the item it currently shows, not the one it
                // was first bound to.
                itemView.setOnClickListener {
                    saveInPreferences(theme_name)

                }

            }
        }

    }
    /**
     * Plain holder for one preview name. As an inner class, each instance also keeps a reference
     * to the activity.
     */
    inner class texture_store(theme_name: String){
        val themeName=theme_name
    }


/**
 * Same setup as the texture list, applied to imageTheme_recyclerview: horizontal, fixed size and
 * no nested scrolling.
 */
fun attach_imageTheme_adapter_to_imageTheme_recyclerview(){
    Image_recyclerview=findViewById(R.id.imageTheme_recyclerview)
    Image_recyclerview.layoutManager= LinearLayoutManager(applicationContext,LinearLayoutManager.HORIZONTAL,false)
    Image_recyclerview.setHasFixedSize(true)
    Image_recyclerview.isNestedScrollingEnabled=false
    imageTheme_adapter_holder= imageTheme_adapter()
    Image_recyclerview.adapter=imageTheme_adapter_holder
}

/**
 * Mirrors texture_adapter but reads result_list_for_imageTheme. It inflates the same
 * theme_blueprint row and looks up the same imgPreview id.
 */
private inner class imageTheme_adapter:RecyclerView.Adapter<imageTheme_adapter.NumberViewHolder>(){

    override fun onBindViewHolder(holder: NumberViewHolder, position: Int) {
        // now binding data to the  view holder
        val current_object = result_list_for_imageTheme[position]
        holder.bind(current_object)

    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): NumberViewHolder {
        // changing Layout using inflater
        val layoutIdForListItem = R.layout.theme_blueprint
        val inflater = LayoutInflater.from(applicationContext)
        // Same inflation rule as the texture adapter: the parent supplies layout params, and
        // RecyclerView attaches the view.
        return NumberViewHolder(inflater.inflate(layoutIdForListItem, viewGroup, false))
    }

    override fun getItemCount(): Int {
        return result_list_for_imageTheme.size
    }

    inner class NumberViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        private val imgPreview=itemView.findViewById<ImageView>(R.id.imgPreview)


        fun bind(current_object:imageTheme_store){
            val theme_name = current_object.themeName

            // Maps "image_theme_N" to drawable/image_theme_N; for example, "image_theme_7" loads
            // drawable/image_theme_7. It uses the same 200 by 300 resize and no fade.
            if(theme_name=="image_theme_1"){
                Picasso.with(this@Colortheme).load(Uri.parse("android.resource://com.fenraria.fenraria/drawable/image_theme_1")).resize(200, 300).noFade().into(imgPreview)
            }
            if(theme_name=="image_theme_2"){
                Picasso.with(this@Colortheme).load(Uri.parse("android.resource://com.fenraria.fenraria/drawable/image_theme_2")).resize(200, 300).noFade().into(imgPreview)
            }
            if(theme_name=="image_theme_3"){
                Picasso.with(this@Colortheme).load(Uri.parse("android.resource://com.fenraria.fenraria/drawable/image_theme_3")).resize(200, 300).noFade().into(imgPreview)
            }
            if(theme_name=="image_theme_4"){
                Picasso.with(this@Colortheme).load(Uri.parse("android.resource://com.fenraria.fenraria/drawable/image_theme_4")).resize(200, 300).noFade().into(imgPreview)
            }
            if(theme_name=="image_theme_5"){
                Picasso.with(this@Colortheme).load(Uri.parse("android.resource://com.fenraria.fenraria/drawable/image_theme_5")).resize(200, 300).noFade().into(imgPreview)
            }
            if(theme_name=="image_theme_6"){
                Picasso.with(this@Colortheme).load(Uri.parse("android.resource://com.fenraria.fenraria/drawable/image_theme_6")).resize(200, 300).noFade().into(imgPreview)
            }
            if(theme_name=="image_theme_7"){
                Picasso.with(this@Colortheme).load(Uri.parse("android.resource://com.fenraria.fenraria/drawable/image_theme_7")).resize(200, 300).noFade().into(imgPreview)
            }
            if(theme_name=="image_theme_8"){
                Picasso.with(this@Colortheme).load(Uri.parse("android.resource://com.fenraria.fenraria/drawable/image_theme_8")).resize(200, 300).noFade().into(imgPreview)
            }
            if(theme_name=="image_theme_9"){
                Picasso.with(this@Colortheme).load(Uri.parse("android.resource://com.fenraria.fenraria/drawable/image_theme_9")).resize(200, 300).noFade().into(imgPreview)
            }
            if(theme_name=="image_theme_10"){
                Picasso.with(this@Colortheme).load(Uri.parse("android.resource://com.fenraria.fenraria/drawable/image_theme_10")).resize(200, 300).noFade().into(imgPreview)
            }


            // Rebound on every bind, so the stored value always matches the preview now shown in
            // this row.
            itemView.setOnClickListener {
                saveInPreferences(theme_name)
            }
        }
    }

}
    /**
     * Holds one image preview name, the same way texture_store does.
     */
    inner class  imageTheme_store(theme_name:String){
        val themeName=theme_name
    }


    /**
     * Stores the preview name itself, so after a tap the "theme" key holds a value like
     * "texture_4" or "image_theme_2" instead of "snow" or "dracula". The commit, toast, start of
     * Home and finish follow the same order as the button handlers.
     */
    fun saveInPreferences(theme_name:String){
        var editor=applicationContext.getSharedPreferences("colorTheme",MODE_PRIVATE).edit()
        editor.putString("theme",theme_name)
        editor.commit()
        toast("Theme setted")
        startActivity(Intent(this,Home::class.java))
        finish()
    }

}
