package com.fenraria.fenraria

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.ContentValues
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import com.fenraria.fenraria.services.MusicService
import com.fenraria.fenraria.standin.MediaLibraryProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Plays the host for a run: the media library, the storage permission and MusicService's binder. */
object AppHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun start(grant: Boolean = true): MusicService {
        Robolectric.setupContentProvider(MediaLibraryProvider::class.java, MediaStore.AUTHORITY)
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val service = Robolectric.buildService(MusicService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, MusicService::class.java), service.MusicBinder())
        return service
    }

    /** Puts a song into the media library; its file is made under the external storage. */
    fun addSong(title: String, artist: String, album: String, duration: Int, data: ByteArray = ByteArray(0)): Long {
        val file = File(app.getExternalFilesDir(null), "$title.mp3")
        file.writeBytes(data)
        val values = ContentValues()
        values.put(MediaStore.Audio.Media.TITLE, title)
        values.put(MediaStore.Audio.Media.ARTIST, artist)
        values.put(MediaStore.Audio.Media.ALBUM, album)
        values.put(MediaStore.Audio.Media.DURATION, duration.toString())
        values.put(MediaStore.Audio.Media.DATA, file.absolutePath)
        val uri = app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)!!
        return uri.lastPathSegment!!.toLong()
    }

    /** Lets background work finish and runs what it posted to the main thread. */
    fun settle() {
        repeat(5) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
    }

    /** Lays out a list so that its rows are bound, then returns the row at index. */
    fun row(list: RecyclerView, index: Int): android.view.View {
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        return list.layoutManager!!.findViewByPosition(index)!!
    }
}
