/*
 * Connects Tauri commands to Android's speech recogniser and its text-to-speech engine, holding at
 * most one pending listen and one pending read. Commands arrive off the main thread and post their
 * engine work to the main looper. A listen uses the recogniser service after a microphone
 * permission check. Without that service, it hands off to an activity that answers the recognition
 * intent. A read first waits for the lazily created TextToSpeech to report readiness, then splits
 * the text, queues the pieces under one utterance-id prefix, and settles when the last piece
 * finishes, any piece fails, or playback is stopped.
 */
package tech.obnelin.picspeech

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.activity.result.ActivityResult
import app.tauri.PermissionState
import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.annotation.InvokeArg
import app.tauri.annotation.Permission
import app.tauri.annotation.PermissionCallback
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import java.util.Locale

/**
 * Arguments for a listen; a null lang falls back to the device locale's language tag in
 * speechIntent.
 */
@InvokeArg class ListenArgs {
    var lang: String? = null
    // Press-and-hold: raises the recogniser's own end-of-utterance silence windows to
    // 10 seconds, so a short pause does not end the take.
    var hold: Boolean? = null
}

/**
 * Arguments for a read; a null lang keeps the engine's current language and a null rate reads at
 * normal speed.
 */
@InvokeArg class SpeakArgs {
    var text: String = ""
    var lang: String? = null
    var rate: Float? = null
}

// Speech-to-text and read-aloud through the phone's own speech engines.
/**
 * The alias "microphone" declared here is the name getPermissionState and
 * requestPermissionForAlias use below.
 */
@TauriPlugin(
    permissions = [Permission(strings = [Manifest.permission.RECORD_AUDIO], alias = "microphone")]
)
class SpeechPlugin(private val activity: Activity) : Plugin(activity) {

    // Every engine call runs on the main looper; commands arrive off it.
    private val main = Handler(Looper.getMainLooper())

    /**
     * Created fresh for each service-path listen and destroyed in heardDone, so a settled take
     * leaves it null.
     */
    private var recognizer: SpeechRecognizer? = null
    // At most one listen at a time; a second start reports "replaced" to the first.
    private var listening: Invoke? = null
    // At most one read at a time.
    private var reading: Invoke? = null
    // TextToSpeech reports readiness asynchronously. Everything that needs it (speak,
    // available) is queued here until it's known, so the first read doesn't depend on
    // the user having already waited.
    private var ttsReady: Boolean? = null
    /**
     * Built at most once, by the first withTts call; ttsReady records whether it reported success
     * or timed out.
     */
    private var tts: TextToSpeech? = null
    /**
     * Callbacks waiting for readiness, run in arrival order by ttsStarted and then cleared.
     */
    private val afterTts = mutableListOf<() -> Unit>()
    // Each speak call gets a fresh utterance id prefix, so callbacks from an earlier
    // read can't settle the current one.
    private var serial = 0
    /**
     * Prefix "pic<serial>-" shared by every piece of the held read, e.g. "pic3-"; emptied by
     * readDone.
     */
    private var readingId = ""
    /**
     * Id of the final piece, e.g. "pic3-2" for a three-piece read; only its onDone settles the
     * read, because earlier pieces finishing is expected.
     */
    private var readingLast = ""

    // ── speech-to-text ──────────────────────────────────────────────────────────

    private fun speechIntent(lang: String?, hold: Boolean = false): Intent =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            // Only the service path passes hold here; both silence windows are set so neither
            // cut-off ends the take early.
            if (hold) {
                putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 10_000L)
                putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 10_000L)
            }
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang ?: Locale.getDefault().toLanguageTag())
            // One result and no partials, so onResults carries the only text and its first entry
            // is the answer.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
        }

    // Does this phone have anything that can turn speech into words: the recogniser
    // service or, failing that, an app that takes the recognition intent.
    private fun hasService(): Boolean =
        SpeechRecognizer.isRecognitionAvailable(activity)

    /**
     * True when some activity resolves the recognition intent, the fallback used when the service
     * is absent.
     */
    private fun hasWindow(): Boolean =
        activity.packageManager.queryIntentActivities(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isNotEmpty()

    /**
     * Settles the held listen once: the null check drops any later callback after the handle has
     * been cleared. A non-null text, even "", goes to d. A null text goes to b with a message, and
     * a null error code is reported as ERROR_CLIENT.
     */
    private fun heardDone(text: String?, error: Int?) {
        val invoke = listening ?: return
        listening = null
        recognizer?.destroy()
        recognizer = null
        if (text != null) {
            invoke.d(JSObject().apply { put("text", text) })
        } else {
            invoke.b(
                recognitionError(error ?: SpeechRecognizer.ERROR_CLIENT),
                "failed"
            )
        }
    }

    @ActivityCallback
    private fun heardFromWindow(invoke: Invoke, result: ActivityResult) {
        // A cancelled activity or a missing result list yields an empty text, never an error.
        val texts = result.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        invoke.d(JSObject().apply {
            put("text", if (result.resultCode == Activity.RESULT_OK) texts?.firstOrNull() ?: "" else "")
        })
    }

    @PermissionCallback
    private fun microphoneAnswered(invoke: Invoke) {
        // Called after the permission prompt; any answer other than GRANTED ends the listen with
        // code "denied".
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            startListening(invoke)
        } else {
            invoke.b(
                "The microphone is not allowed for this app. Android Settings › Apps › Pilot in Command › Permissions › Microphone.",
                "denied"
            )
        }
    }

    /**
     * Maps recogniser error codes to user-facing messages; unlisted codes keep their number in the
     * text.
     */
    private fun recognitionError(code: Int): String = when (code) {
        SpeechRecognizer.ERROR_NETWORK,
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
            "The phone's speech app needs the internet and could not reach it."
        SpeechRecognizer.ERROR_AUDIO ->
            "The phone's speech app could not record from the microphone."
        SpeechRecognizer.ERROR_SERVER ->
            "The phone's speech app reported a problem on its side."
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY ->
            "The phone's speech app is busy; try again in a moment."
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
            "The phone's speech app is not allowed to use the microphone."
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
            "The phone's speech app does not have this language."
        else -> "The phone's speech app stopped (code $code)."
    }

    // ── speech synthesis ────────────────────────────────────────────────────────

    private fun withTts(then: () -> Unit) {
        // Readiness already known, true or false: run at once, so callers must check ttsReady
        // themselves.
        if (ttsReady != null) {
            then()
            return
        }
        afterTts += then
        // An engine is already starting; this callback just waits in afterTts with the others.
        if (tts != null) return
        tts = TextToSpeech(activity) { status ->
            main.post { ttsStarted(status == TextToSpeech.SUCCESS) }
        }
        // Cap the wait for the engine's start-up report: the timeout forces ttsStarted(false) if the
        // init callback has not arrived within 6,000 ms.
        main.postDelayed({ ttsTimeout() }, 6_000)
    }

    private fun ttsTimeout() {
        // The init callback and the timeout can both fire; the first decides readiness and the
        // guard in ttsStarted ignores the second.
        if (ttsReady == null) ttsStarted(false)
    }

    private fun ttsStarted(ok: Boolean) {
        // Readiness is settled only once, so a success arriving after a timeout leaves ttsReady
        // false.
        if (ttsReady != null) return
        ttsReady = ok
        if (ok) {
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) {
                    main.post { readDoneIfLast(utteranceId) }
                }
                override fun onError(utteranceId: String?) {
                    main.post { errorIfReadingId(utteranceId) }
                }
                override fun onStop(utteranceId: String?, interrupted: Boolean) {
                    main.post { stopIfReadingId(utteranceId) }
                }
            })
        }
        // Copied before running because an action may call withTts, which now runs immediately
        // rather than appending.
        val waiting = afterTts.toList()
        afterTts.clear()
        for (action in waiting) action()
    }

    // TextToSpeech refuses input past getMaxSpeechInputLength(). Split into pieces,
    // breaking on the last sentence end before the limit, else on the last space.
    private fun pieces(text: String, max: Int): List<String> {
        val out = mutableListOf<String>()
        // A max of 200 or less falls back to 3,900 characters.
        val limit = if (max > 200) max else 3_900
        var rest = text.trim()
        // Example with limit 3,900 and 5,000 characters: a full stop at index 3,000 is at least
        // 1,950, so the first piece is characters 0 to 3,000. If the last stop were at 1,000, the
        // cut would move to the last space at or before 3,900.
        while (rest.length > limit) {
            val window = Math.min(rest.length - 1, limit)
            var end = -1
            var i = window
            // Scans backward from the window for the nearest sentence end or newline.
            while (i >= 0) {
                if (rest[i] == '.' || rest[i] == '!' || rest[i] == '?' || rest[i] == '\n') {
                    end = i
                    break
                }
                i -= 1
            }
            // A sentence end in the first half of the window would leave pieces too short, so the
            // last space is used instead, or a hard cut at limit if there is none.
            val cut = if (end >= limit / 2) end else {
                val word = rest.lastIndexOf(' ', limit)
                if (word > 0) word else limit
            }
            // The cut character stays with the left piece; both sides are trimmed.
            out += rest.substring(0, cut + 1).trim()
            rest = rest.substring(cut + 1).trim()
        }
        if (rest.isNotEmpty()) out += rest
        return out
    }

    private fun readDoneIfLast(utteranceId: String?) {
        // Exact match on the last piece's id, so a stale read's final id, with a different serial,
        // is ignored.
        if (utteranceId != null && utteranceId == readingLast) {
            readDone(null)
        }
    }

    private fun errorIfReadingId(utteranceId: String?) {
        // Prefix match covers every piece. The trailing dash keeps "pic5-" from matching
        // "pic50-1". With no read held the prefix is empty and matches anything, but readDone then
        // finds no handle and returns.
        if (utteranceId != null && utteranceId.startsWith(readingId)) {
            readDone("The phone could not read this aloud.")
        }
    }

    private fun stopIfReadingId(utteranceId: String?) {
        if (utteranceId != null && utteranceId.startsWith(readingId)) {
            readDone(null)
        }
    }

    private fun readDone(error: String?) {
        // Clearing reading first makes repeated settles no-ops, so done, error and stop callbacks
        // cannot answer twice.
        val invoke = reading ?: return
        reading = null
        readingId = ""
        readingLast = ""
        if (error != null) {
            invoke.b(error, "failed")
        } else {
            invoke.c()
        }
    }

    // ── commands ────────────────────────────────────────────────────────────────

    @Command
    fun available(invoke: Invoke) {
        // Answers once TextToSpeech has reported its readiness (or timed out).
        main.post {
            // Runs on the main looper so it waits on the same readiness queue as speak; stt is
            // true if either recognition path exists.
            withTts {
                invoke.d(JSObject().apply {
                    put("stt", hasService() || hasWindow())
                    put("tts", ttsReady == true)
                })
            }
        }
    }

    @Command
    fun listen(invoke: Invoke) {
        if (!hasService()) {
            if (!hasWindow()) {
                invoke.b("This phone has no speech-to-text app.", "unavailable")
                return
            }
            // No recogniser service: hand the take to an app that answers the
            // recognition intent and come back with its words.
            val args = invoke.getArgs(ListenArgs::class.java)
            // Only lang is read for this path; heardFromWindow receives the result.
            startActivityForResult(invoke, speechIntent(args.lang), "heardFromWindow")
            return
        }
        // The recogniser service records through this app, so it needs the microphone.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            // The listen resumes in microphoneAnswered once the user answers.
            requestPermissionForAlias("microphone", invoke, "microphoneAnswered")
            return
        }
        startListening(invoke)
    }

    private fun startListening(invoke: Invoke) {
        val args = invoke.getArgs(ListenArgs::class.java)
        // Arguments are read on the calling thread; the recogniser is created on the main looper.
        main.post { startListeningNow(invoke, args) }
    }

    private fun startListeningNow(invoke: Invoke, args: ListenArgs) {
        // Checked again on the main looper, since a permission prompt may have come between listen
        // and here.
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            invoke.b("This phone has no speech-to-text app.", "unavailable")
            return
        }
        // The previous listen is answered first, then the new handle takes its place before the
        // old recogniser is destroyed.
        listening?.b("Stopped: a new recording started.", "replaced")
        listening = invoke
        recognizer?.destroy()
        recognizer = SpeechRecognizer.createSpeechRecognizer(activity).apply {
            setRecognitionListener(object : RecognitionListener {
                override fun onResults(results: Bundle?) {
                    val texts = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    heardDone(texts?.firstOrNull() ?: "", null)
                }
                override fun onError(error: Int) {
                    // No speech is a stop, not a failure: the operator said nothing.
                    if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                        heardDone("", null)
                    } else {
                        heardDone(null, error)
                    }
                }
                override fun onPartialResults(partialResults: Bundle?) {}
                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
        }
        try {
            // If startListening throws, the take settles at once as a client error instead of
            // waiting for a callback.
            recognizer!!.startListening(speechIntent(args.lang, args.hold == true))
        } catch (err: Exception) {
            heardDone(null, SpeechRecognizer.ERROR_CLIENT)
        }
    }

    @Command
    fun stopListening(invoke: Invoke) {
        // The result still arrives through the listener; this just ends the take now
        // instead of at the engine's own silence cut-off.
        main.post {
            // With no recogniser open this does nothing but still answers the command.
            recognizer?.stopListening()
            invoke.c()
        }
    }

    @Command
    fun speak(invoke: Invoke) {
        val args = invoke.getArgs(SpeakArgs::class.java)
        main.post { speakNow(invoke, args) }
    }

    private fun speakNow(invoke: Invoke, args: SpeakArgs) {
        withTts {
            val engine = tts
            if (ttsReady != true || engine == null) {
                invoke.b("This phone has no text-to-speech.", "unavailable")
                return@withTts
            }
            // Settles any earlier read as finished before this one takes the slot; QUEUE_FLUSH on
            // the first piece below drops its queued audio.
            readDone(null)
            // The language is changed only when lang is given, so the previous read's language
            // otherwise carries over.
            args.lang?.let { engine.language = Locale.forLanguageTag(it) }
            engine.setSpeechRate(args.rate ?: 1f)
            serial += 1
            val id = "pic$serial-"
            // A 100-character margin under the engine's input limit is passed to pieces.
            val parts = pieces(args.text, TextToSpeech.getMaxSpeechInputLength() - 100)
            // Blank text gives no pieces; the read is answered at once and nothing is held.
            if (parts.isEmpty()) {
                invoke.c()
                return@withTts
            }
            reading = invoke
            readingId = id
            // For three pieces with serial 5, the ids are "pic5-0" to "pic5-2" and readingLast is
            // "pic5-2".
            readingLast = id + (parts.size - 1)
            var index = 0
            for (part in parts) {
                val mode = if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
                val queued = engine.speak(part, mode, null, id + index)
                // A piece the engine refuses to queue stops the whole read and reports failure
                // through readDone.
                if (queued != TextToSpeech.SUCCESS) {
                    engine.stop()
                    readDone("The phone could not read this aloud.")
                    return@withTts
                }
                index += 1
            }
        }
    }

    @Command
    fun stopSpeaking(invoke: Invoke) {
        // Settle the held read in place, so its handle is never left unanswered.
        main.post {
            // Stopping can also trigger onStop for the queued ids; readDone runs here first, so
            // those later callbacks find nothing to settle.
            tts?.stop()
            readDone(null)
            invoke.c()
        }
    }

    // Release both engines when the plugin goes away.
    override fun onDestroy() {
        // After this, ttsReady stays set, so a later speak sees a null engine and reports
        // "unavailable".
        recognizer?.destroy()
        recognizer = null
        tts?.shutdown()
        tts = null
    }
}
