package com.dorledor.app

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Base64
import java.io.File
import timber.log.Timber

/**
 * Records the microphone for the AndroidVoice bridge: AAC in an MPEG-4 file in the cache, handed
 * back as base64 when the recording stops.
 */
class VoiceRecorder(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    fun start(): Boolean {
        // A new start replaces a recording that was never stopped.
        cancel()
        val file = File.createTempFile("voice_", ".m4a", context.cacheDir)
        val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        return try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
            recorder = mediaRecorder
            outputFile = file
            Timber.d("[voice] recording to ${file.name}")
            true
        } catch (e: Exception) {
            Timber.e(e, "[voice] start failed")
            mediaRecorder.release()
            file.delete()
            false
        }
    }

    /**
     * Stops and returns the recording as base64 without line breaks, or null when nothing was
     * recorded. MediaRecorder.stop throws when no audio arrived; that goes to the caller.
     */
    fun stop(): String? {
        val mediaRecorder = recorder ?: return null
        val file = outputFile
        recorder = null
        outputFile = null
        try {
            mediaRecorder.stop()
            val bytes = file?.takeIf { it.exists() }?.readBytes() ?: return null
            return if (bytes.isEmpty()) null else Base64.encodeToString(bytes, Base64.NO_WRAP)
        } finally {
            mediaRecorder.release()
            file?.delete()
        }
    }

    fun cancel() {
        val mediaRecorder = recorder ?: return
        recorder = null
        try {
            mediaRecorder.stop()
        } catch (e: RuntimeException) {
            // Nothing was recorded yet; the file is discarded anyway.
        } finally {
            mediaRecorder.release()
            outputFile?.delete()
            outputFile = null
        }
    }

    fun isActive(): Boolean = recorder != null
}
