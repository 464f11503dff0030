package com.fenraria.fenraria

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession

/** Robolectric's media session keeps its metadata from its controllers; these hand it over as the system does. */
@Implements(MediaSession::class)
class LinkedSession : ShadowMediaSession() {
    @RealObject private lateinit var session: MediaSession

    @Implementation
    protected fun setMetadata(metadata: MediaMetadata?) {
        shown[session.sessionToken] = metadata
    }

    companion object {
        val shown = java.util.Collections.synchronizedMap(HashMap<MediaSession.Token, MediaMetadata?>())
    }
}

@Implements(MediaController::class)
class LinkedController : ShadowMediaController() {
    @RealObject private lateinit var controller: MediaController

    @Implementation
    override fun getMetadata(): MediaMetadata? = LinkedSession.shown[controller.sessionToken]
}
