/*
 * Tests the AndroidVoice bridge, whose methods answer with JSON strings. Each test launches the
 * activity and fetches the bridge from its WebView, while MicrophoneStandIn's audio and busy
 * fields set up what the microphone yields. recordings lists the voice_ files in the cache, which
 * a finished or cancelled recording must leave empty.
 */
package com.dorledor.app

import android.Manifest
import android.util.Base64
import com.dorledor.stubs.MicrophoneStandIn
import com.dorledor.stubs.Phone
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VoiceTest : AppTest() {
    private lateinit var voice: MainActivity.AndroidVoiceBridge
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        activity = Phone.launch()
        voice = shadowOf(Phone.webView(activity)).getJavascriptInterface("AndroidVoice") as MainActivity.AndroidVoiceBridge
    }

    private fun recordings() = activity.cacheDir.listFiles()!!.filter { it.name.startsWith("voice_") }

    @Test
    fun `a recording comes back as base64 audio and its file is deleted`() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The bytes are compared after the base64 round trip, so a change to the encoding flags,
        // such as dropping NO_WRAP, fails here.
        val audio = byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112, 77, 52, 65, 32, -1)
        MicrophoneStandIn.audio = audio

        assertEquals("""{"ok":true}""", voice.voiceStart())
        assertEquals("""{"ok":true,"active":true}""", voice.voiceIsActive())
        val answer = JSONObject(voice.voiceStop())

        assertEquals("audio/mp4", answer.getString("mime"))
        assertArrayEquals(audio, Base64.decode(answer.getString("audio_base64"), Base64.NO_WRAP))
        assertEquals("""{"ok":true,"active":false}""", voice.voiceIsActive())
        assertEquals(emptyList<Any>(), recordings())
    }

    @Test
    fun `start needs the microphone permission and a free microphone`() {
        // Permission is checked first: without RECORD_AUDIO the answer is permission_denied. With
        // it, a busy microphone gives start_failed and nothing stays active.
        assertEquals("""{"ok":false,"error":"permission_denied"}""", voice.voiceStart())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        MicrophoneStandIn.busy = true
        assertEquals("""{"ok":false,"error":"start_failed"}""", voice.voiceStart())
        assertEquals("""{"ok":true,"active":false}""", voice.voiceIsActive())
    }

    @Test
    fun `stop reports an empty or failed recording, cancel discards it`() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        MicrophoneStandIn.audio = ByteArray(0)
        voice.voiceStart()
        // Zero bytes are reported as empty_recording rather than as empty base64.
        assertEquals("""{"ok":false,"error":"empty_recording"}""", voice.voiceStop())

        MicrophoneStandIn.audio = null
        voice.voiceStart()
        // With no audio, stopping throws, and the bridge reports stop_failed.
        assertEquals("""{"ok":false,"error":"stop_failed"}""", voice.voiceStop())

        voice.voiceStart()
        assertEquals("""{"ok":true}""", voice.voiceCancel())
        assertEquals("""{"ok":true,"active":false}""", voice.voiceIsActive())
        assertEquals(emptyList<Any>(), recordings())
    }
}
