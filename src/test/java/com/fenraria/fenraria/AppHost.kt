package com.fenraria.fenraria

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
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

    /** Plays the job scheduler: runs the pending job of that JobService in a new instance of it. */
    fun runJob(cls: Class<out JobService>): Boolean {
        val info = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs
                .first { it.service.className == cls.name }
        val service = Robolectric.buildService(cls).create().get()
        return service.onStartJob(JobParameters(null, null, info.id, info.extras, null, null, 0, false, false, false, null, null, null))
    }

    /** Creates and starts the service that was last asked to start as cls. */
    fun <T : Service> startNext(cls: Class<T>): T {
        val intent = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == cls.name }
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get()
    }

    /** Opens the activity that was started next, checking it is cls. */
    fun <T : Activity> openNext(cls: Class<T>): T {
        val intent = shadowOf(app).nextStartedActivity
        org.junit.Assert.assertEquals(cls.name, intent?.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }
}
