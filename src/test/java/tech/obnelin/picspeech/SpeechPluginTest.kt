package tech.obnelin.picspeech

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.activity.result.ActivityResult
import app.tauri.plugin.Invoke
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import tech.obnelin.picspeech.example.SpeechHost

@RunWith(RobolectricTestRunner::class)
class SpeechPluginTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val plugin = SpeechPlugin(activity)
    private val answers = mutableListOf<String>()
    private val looper = shadowOf(Looper.getMainLooper())

    private fun call(command: (Invoke) -> Unit, args: String = "{}") {
        command(Invoke(args, { answers += "resolved ${it ?: ""}" }, { message, code -> answers += "$code: $message" }))
        looper.idle()
    }

    private fun engine() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    private fun engineReady() {
        engine().onInitListener.onInit(TextToSpeech.SUCCESS)
        looper.idle()
    }

    // Starts the engine through available and takes the plugin's listener off it, so that the
    // pieces it is given finish only when a test calls that listener.
    private fun quietEngine(): UtteranceProgressListener {
        call(plugin::available)
        engineReady()
        answers.clear()
        val listener = engine().utteranceProgressListener
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(null)
        return listener
    }

    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    private fun hear(text: String) {
        recognizer().triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
        })
    }

    private fun grantMicrophone() = shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)

    private fun listenWithService(args: String = "{}") {
        SpeechHost.givePhone(activity, "service")
        grantMicrophone()
        call(plugin::listen, args)
    }

    @Test
    fun availableWaitsForTheEngine() {
        SpeechHost.givePhone(activity, "service")
        call(plugin::available)
        assertEquals(listOf<String>(), answers)
        engineReady()
        assertEquals(listOf("resolved {\"stt\":true,\"tts\":true}"), answers)
    }

    @Test
    fun listenThroughTheService() {
        listenWithService("{\"lang\":\"en-GB\"}")
        assertEquals("en-GB", recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        hear("turn left")
        assertEquals(listOf("resolved {\"text\":\"turn left\"}"), answers)
        assertTrue(recognizer().isDestroyed)
    }

    @Test
    fun listenThroughTheSpeechActivity() {
        SpeechHost.givePhone(activity, "activity")
        call(plugin::listen)
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        val data = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("climb"))
        plugin.onResult(asked.requestCode, ActivityResult(Activity.RESULT_OK, data))
        call(plugin::listen)
        plugin.onResult(shadowOf(activity).nextStartedActivityForResult.requestCode, ActivityResult(Activity.RESULT_CANCELED, data))
        assertEquals(listOf("resolved {\"text\":\"climb\"}", "resolved {\"text\":\"\"}"), answers)
    }

    @Test
    fun stopListeningKeepsTheWordsOfTheTake() {
        listenWithService()
        call(plugin::stopListening)
        hear("descend")
        assertEquals(listOf("resolved ", "resolved {\"text\":\"descend\"}"), answers)
    }

    @Test
    fun speak() {
        call(plugin::speak, "{\"text\":\"Hello.\",\"lang\":\"de-DE\",\"rate\":1.5}")
        engineReady()
        assertEquals(listOf("Hello."), engine().spokenTextList)
        assertEquals("de-DE", engine().currentLanguage.toLanguageTag())
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine().queueMode)
        assertEquals(listOf("resolved "), answers)
    }

    @Test
    fun stopSpeakingSettlesTheReadOnce() {
        val listener = quietEngine()
        call(plugin::speak, "{\"text\":\"Hello.\"}")
        call(plugin::stopSpeaking)
        assertTrue(engine().isStopped)
        assertEquals(listOf("resolved ", "resolved "), answers)
        call(plugin::speak, "{\"text\":\"Again.\"}")
        listener.onStop("pic1-0", true)
        listener.onDone("pic1-0")
        looper.idle()
        assertEquals(2, answers.size)
    }

    @Test
    fun onDestroyReleasesBothEngines() {
        listenWithService()
        call(plugin::available)
        plugin.onDestroy()
        assertTrue(recognizer().isDestroyed)
        assertTrue(engine().isShutdown)
    }

    @Test
    fun microphonePromptAndHold() {
        SpeechHost.givePhone(activity, "service")
        call(plugin::listen)
        plugin.onResult(shadowOf(activity).lastRequestedPermission.requestCode, ActivityResult(Activity.RESULT_OK, null))
        assertEquals("denied", answers.single().substringBefore(':'))
        call(plugin::listen, "{\"hold\":true}")
        grantMicrophone()
        plugin.onResult(shadowOf(activity).lastRequestedPermission.requestCode, ActivityResult(Activity.RESULT_OK, null))
        looper.idle()
        val intent = recognizer().lastRecognizerIntent
        assertEquals(10_000L, intent.getLongExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 0))
        assertEquals(10_000L, intent.getLongExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 0))
    }

    @Test
    fun recogniserAnswers() {
        call(plugin::listen)
        listenWithService()
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        call(plugin::listen)
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        call(plugin::listen)
        call(plugin::listen)
        assertEquals(listOf(
            "unavailable: This phone has no speech-to-text app.",
            "resolved {\"text\":\"\"}",
            "failed: The phone's speech app needs the internet and could not reach it.",
            "replaced: Stopped: a new recording started."
        ), answers)
    }

    @Test
    fun longTextIsReadInPiecesSettledByTheLast() {
        val text = (1..200).joinToString(" ") { "Sentence $it ends here." }
        val listener = quietEngine()
        call(plugin::speak, "{\"text\":\"$text\"}")
        val pieces = engine().spokenTextList
        assertEquals(text, pieces.joinToString(" "))
        assertTrue(pieces.size == 2 && pieces.all { it.length < TextToSpeech.getMaxSpeechInputLength() && it.endsWith(".") })
        assertEquals(TextToSpeech.QUEUE_ADD, engine().queueMode)
        listener.onDone("pic1-0")
        looper.idle()
        assertEquals(listOf<String>(), answers)
        listener.onDone("pic1-1")
        looper.idle()
        assertEquals(listOf("resolved "), answers)
    }

    @Test
    fun readFailuresAndEdges() {
        val listener = quietEngine()
        call(plugin::speak, "{\"text\":\"One.\"}")
        call(plugin::speak, "{\"text\":\"Two.\"}")
        listener.onError("pic2-0", TextToSpeech.ERROR_SYNTHESIS)
        looper.idle()
        call(plugin::speak, "{\"text\":\"  \"}")
        assertEquals(listOf("resolved ", "failed: The phone could not read this aloud.", "resolved "), answers)
        assertEquals(listOf("One.", "Two."), engine().spokenTextList)
    }

    @Test
    fun engineThatNeverReportsIsUnavailable() {
        call(plugin::speak, "{\"text\":\"One.\"}")
        looper.idleFor(Duration.ofSeconds(6))
        assertEquals(listOf("unavailable: This phone has no text-to-speech."), answers)
    }
}
