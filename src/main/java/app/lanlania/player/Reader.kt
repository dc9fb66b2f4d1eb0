package app.lanlania.player

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Reads a book aloud with the phone's own voice.
 *
 * Each paragraph is its own utterance, so the one being spoken is known and
 * can be highlighted.
 */
object Reader {

    private val _state = MutableStateFlow(ReaderState())
    val state: StateFlow<ReaderState> = _state.asStateFlow()

    private var tts: TextToSpeech? = null
    private var ready = false

    /** The language being spoken right now, e.g. "en". */
    private var tag = "en"

    /** True from pressing play until the last paragraph is done or speech is stopped. */
    private var wantSpeaking = false

    /**
     * Starts reading the given paragraphs from the first one, preferring the
     * matching entry of [spoken] where there is one.
     */
    fun start(context: Context, title: String, paragraphs: List<String>,
              spoken: List<String>, languageTag: String) {
        // Never two voices at once.
        PlaybackManager.player.value?.pause()

        // Set before the engine is touched, because applyLanguage reads it.
        tag = languageTag
        val rate = savedRate(context)
        _state.value = ReaderState(title, paragraphs, spoken, rate, index = 0, speaking = true)
        wantSpeaking = true

        val app = context.applicationContext
        ContextCompat.startForegroundService(app, Intent(app, ReaderService::class.java))

        // A ready engine is reused, but the language is reapplied since this book may differ.
        val engine = tts
        if (engine != null && ready) {
            applyLanguage(engine)
            speakFrom(0)
            return
        }
        // An engine that isn't ready yet is discarded and a fresh one built.
        engine?.shutdown()
        ready = false
        tts = TextToSpeech(app) { status ->
            val t = tts
            if (status != TextToSpeech.SUCCESS || t == null) {
                wantSpeaking = false
                _state.value = _state.value.copy(
                    speaking = false, note = "The phone's voice isn't available.")
                return@TextToSpeech
            }
            t.setOnUtteranceProgressListener(listener)
            t.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            ready = true
            applyLanguage(t)
            // Speech starts only if nothing paused or stopped it while the engine started.
            if (wantSpeaking) speakFrom(_state.value.index)
        }
    }

    fun pause() {
        wantSpeaking = false
        tts?.stop()
        _state.value = _state.value.copy(speaking = false)
    }

    fun resume() {
        val s = _state.value
        if (s.paragraphs.isEmpty()) return
        PlaybackManager.player.value?.pause()
        wantSpeaking = true
        // An index at or past the end marks a finished book, so resuming starts again at the first
        // paragraph.
        val from = if (s.index >= s.paragraphs.size) 0 else s.index
        _state.value = s.copy(speaking = true, index = from)
        // Without a ready engine, the init callback starts speech because wantSpeaking is now set.
        if (ready) speakFrom(from)
    }

    fun stop() {
        // Say that we no longer want to speak, or the next callback brings it back.
        wantSpeaking = false
        tts?.stop()
        _state.value = ReaderState()
    }

    fun setRate(context: Context, rate: Float) {
        context.applicationContext.getSharedPreferences("reader", Context.MODE_PRIVATE)
            .edit().putFloat("rate", rate).apply()
        _state.value = _state.value.copy(rate = rate)
        // The engine takes the rate per utterance, so resume from here.
        if (wantSpeaking && ready) {
            // Clamped to the last paragraph; with no paragraphs lastIndex is -1 and nothing is
            // queued.
            speakFrom(_state.value.index.coerceAtMost(_state.value.paragraphs.lastIndex))
        }
    }

    private fun savedRate(context: Context): Float =
        context.applicationContext.getSharedPreferences("reader", Context.MODE_PRIVATE)
            .getFloat("rate", 1f)

    private val listener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {
            // Utterance ids are "p" plus the paragraph index, as queued in speakFrom; other ids
            // are ignored.
            val i = utteranceId?.removePrefix("p")?.toIntOrNull() ?: return
            _state.update { it.copy(index = i) }
        }
        override fun onDone(utteranceId: String?) {
            val i = utteranceId?.removePrefix("p")?.toIntOrNull() ?: return
            // Callbacks that arrive after pause or stop leave the state alone.
            if (!wantSpeaking) return
            if (i == _state.value.paragraphs.lastIndex) {
                wantSpeaking = false
                // index == size marks the book as finished; resume then restarts from 0.
                _state.value = _state.value.copy(speaking = false, index = _state.value.paragraphs.size)
            }
        }
        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) {
            // An error in any utterance ends the whole reading.
            wantSpeaking = false
            _state.value = _state.value.copy(
                speaking = false, note = "The phone's voice stopped unexpectedly.")
        }
    }

    private fun bestVoice(t: TextToSpeech): Voice? {
        val lang = Locale.forLanguageTag(tag).language
        return t.voices.orEmpty()
            .filter { it.locale.language == lang && "notInstalled" !in it.features.orEmpty() }
            .maxWithOrNull(compareBy<Voice> { it.quality }.thenBy { !it.isNetworkConnectionRequired })
    }

    private fun applyLanguage(t: TextToSpeech) {
        val r = t.setLanguage(Locale.forLanguageTag(tag))
        // On missing data or an unsupported language, the engine keeps its default voice.
        if (r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED) {
            bestVoice(t)?.let { t.voice = it }
        }
        _state.value = _state.value.copy(
            note = if (r == TextToSpeech.LANG_NOT_SUPPORTED || r == TextToSpeech.LANG_MISSING_DATA)
                "Your phone has no voice for this language, so it will use its default one."
            else null)
    }

    private fun speakFrom(index: Int) {
        val t = tts ?: return
        // Clear the queue first, or the new paragraphs would wait behind the old ones.
        t.stop()
        val paragraphs = _state.value.paragraphs
        val spoken = _state.value.spoken
        // The rate applies to utterances queued after this call, so it is set before the loop.
        t.setSpeechRate(_state.value.rate)
        for (i in index until paragraphs.size) {
            // Prefer the text prepared for speech, falling back to the paragraph itself.
            val text = spoken.getOrElse(i) { paragraphs[i] }
            Log.d("Reader", "speak p$i: $text")
            // QUEUE_ADD queues every remaining paragraph at once.
            t.speak(text, TextToSpeech.QUEUE_ADD, null, "p$i")
        }
    }
}
