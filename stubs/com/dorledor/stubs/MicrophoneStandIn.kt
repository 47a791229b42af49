// Stand-in for the phone's microphone and encoder: Robolectric's MediaRecorder writes nothing. When a
// recording stops, this writes the audio that the run gave it into the file the app named, or, given
// none, throws as MediaRecorder.stop does when no audio arrived.
package com.dorledor.stubs

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class MicrophoneStandIn : ShadowMediaRecorder() {
    private var path: String? = null

    @Implementation
    override fun setOutputFile(path: String) {
        super.setOutputFile(path)
        this.path = path
    }

    @Implementation
    override fun prepare() {
        // A microphone that another app holds fails here, as on the phone.
        if (busy) throw IllegalStateException("microphone in use")
        super.prepare()
    }

    @Implementation
    override fun stop() {
        super.stop()
        val recorded = audio ?: throw RuntimeException("stop failed: no audio received")
        File(checkNotNull(path)).writeBytes(recorded)
    }

    companion object {
        /** What the microphone hears, already encoded; null when nothing arrives. */
        var audio: ByteArray? = null
        var busy = false

        /** Phone.prepare() calls this, as each run starts on a fresh phone. */
        fun clear() {
            audio = null
            busy = false
        }
    }
}
