/*
 * Sends UPnP SOAP actions to one renderer over HTTP and turns each reply into a map of named
 * output arguments. Every AVTransport call goes through av, which targets the renderer's
 * AVTransport control URL, while volume calls go straight to soap with the RenderingControl URL.
 * soap adds InstanceID 0, wraps the arguments in an envelope, posts it on the IO dispatcher and
 * parses the reply with RendererXml. Song URIs are sent together with DIDL-Lite metadata built by
 * didl. The only state is the OkHttp client, which NetworkWatcher registers once for each
 * instance.
 */
package app.lanlania.upnp

import app.lanlania.data.NetworkWatcher
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * SOAP control point for one renderer: AVTransport for the song and the transport, and
 * RenderingControl for the volume. A failed connection throws an IOException; a SOAP fault
 * throws an IllegalStateException carrying the renderer's error.
 */
class AvTransportClient(val renderer: Renderer) {

    /**
     * Short timeouts keep a silent renderer from stalling a caller for long: 3 s to connect and 5
     * s between reads.
     */
    private val http = NetworkWatcher.register(
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build(),
    )

    suspend fun setUri(url: String, title: String, artist: String, suffix: String, coverUrl: String?) {
        av("SetAVTransportURI", "CurrentURI" to url, "CurrentURIMetaData" to didl(url, title, artist, suffix, coverUrl))
    }

    /**
     * Queues the following song with the same metadata as setUri, but under the Next argument
     * names.
     */
    suspend fun setNextUri(url: String, title: String, artist: String, suffix: String, coverUrl: String?) {
        av("SetNextAVTransportURI", "NextURI" to url, "NextURIMetaData" to didl(url, title, artist, suffix, coverUrl))
    }

    /**
     * Speed 1 asks for normal playback speed, which the Play action requires.
     */
    suspend fun play() { av("Play", "Speed" to "1") }
    suspend fun pause() { av("Pause") }
    suspend fun stop() { av("Stop") }

    /**
     * Seeks within the current song; RendererXml.formatTime turns the milliseconds into the
     * REL_TIME target.
     */
    suspend fun seek(positionMs: Long) {
        av("Seek", "Unit" to "REL_TIME", "Target" to RendererXml.formatTime(positionMs))
    }

    /** The UPnP transport state, e.g. PLAYING, PAUSED_PLAYBACK, STOPPED or NO_MEDIA_PRESENT. */
    suspend fun transportState(): String = av("GetTransportInfo")["CurrentTransportState"].orEmpty()

    /**
     * A blank TrackURI becomes null, and the RelTime text is parsed into milliseconds by
     * RendererXml.parseTime.
     */
    suspend fun position(): RendererPosition {
        val info = av("GetPositionInfo")
        return RendererPosition(info["TrackURI"]?.ifBlank { null }, RendererXml.parseTime(info["RelTime"].orEmpty()))
    }

    /** Transport state, song and position in one look, with what the song's metadata names. */
    suspend fun now(): RendererNow {
        // These are two separate requests, so the state and the position can come from slightly
        // different moments.
        val state = transportState()
        val info = av("GetPositionInfo")
        val meta = info["TrackMetaData"].orEmpty()
        // tag takes the first element with that name, allowing attributes and line breaks, then
        // unescapes and trims its text and turns blank into null; for example, <dc:title>Blue
        // Hour</dc:title> gives Blue Hour.
        fun tag(name: String) = Regex("<$name[^>]*>([\\s\\S]*?)</$name>").find(meta)
            ?.groupValues?.get(1)?.let(RendererXml::unescape)?.trim()?.ifBlank { null }
        return RendererNow(
            state = state.ifBlank { null },
            trackUri = info["TrackURI"]?.ifBlank { null },
            relTimeMs = RendererXml.parseTime(info["RelTime"].orEmpty()),
            durationMs = RendererXml.parseTime(info["TrackDuration"].orEmpty()),
            title = tag("dc:title"),
            artist = tag("upnp:artist") ?: tag("dc:creator"),
            album = tag("upnp:album"),
            artUri = tag("upnp:albumArtURI"),
        )
    }

    /** The master volume 0..100, or null when the renderer has no RenderingControl. */
    suspend fun volume(): Int? {
        // Without a RenderingControl URL nothing is sent and the result is null; a CurrentVolume
        // that is missing or not a number is also null.
        val url = renderer.renderingControlUrl ?: return null
        return soap(url, RendererXml.serviceType("rc"), "GetVolume", listOf("Channel" to "Master"))["CurrentVolume"]
            ?.trim()?.toIntOrNull()
    }

    suspend fun setVolume(percent: Int) {
        // Does nothing without RenderingControl; the percent is clamped first, so 150 is sent as
        // 100 and -5 as 0.
        val url = renderer.renderingControlUrl ?: return
        soap(url, RendererXml.serviceType("rc"), "SetVolume",
            listOf("Channel" to "Master", "DesiredVolume" to percent.coerceIn(0, 100).toString()))
    }

    /**
     * Every AVTransport action goes to the renderer's control URL under the av service type.
     */
    private suspend fun av(action: String, vararg args: Pair<String, String>) =
        soap(renderer.avTransportControlUrl, RendererXml.serviceType("av"), action, args.toList())

    private suspend fun soap(
        url: String, service: String, action: String, args: List<Pair<String, String>>,
    ): Map<String, String> = withContext(Dispatchers.IO) {
        // InstanceID 0 always comes first in the body, and each value goes through
        // RendererXml.escape before it is placed between its tags.
        val body = (listOf("InstanceID" to "0") + args).joinToString("") { (k, v) -> "<$k>${RendererXml.escape(v)}</$k>" }
        val envelope = """<?xml version="1.0" encoding="utf-8"?>
<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:$action xmlns:u="$service">$body</u:$action></s:Body></s:Envelope>"""
        // The SOAPACTION header names the same service and action as the body's u: element, and is
        // wrapped in quotes.
        val request = Request.Builder().url(url)
            .header("SOAPACTION", "\"$service#$action\"")
            .post(envelope.toRequestBody("text/xml; charset=\"utf-8\"".toMediaType()))
            .build()
        // execute blocks, which is why soap runs on Dispatchers.IO; use closes the response
        // afterwards.
        http.newCall(request).execute().use { resp ->
            val text = resp.body.string()
            // On an HTTP error the UPnP fault's errorCode and errorDescription are pulled from the
            // body. For example, code 701 with no description gives "refused Seek (UPnP error
            // 701)", and a body without an errorCode falls back to the HTTP status.
            if (!resp.isSuccessful) {
                val code = Regex("<errorCode>(\\d+)</errorCode>").find(text)?.groupValues?.get(1)
                val desc = Regex("<errorDescription>([\\s\\S]*?)</errorDescription>").find(text)?.groupValues?.get(1)
                error("${renderer.name} refused $action" +
                    (code?.let { " (UPnP error $it${desc?.let { d -> ": " + RendererXml.unescape(d) } ?: ""})" } ?: " (HTTP ${resp.code})"))
            }
            // Only successful replies reach this point; the output arguments are returned by
            // element name, which is how callers read TrackURI or CurrentVolume.
            RendererXml.arguments(text)
        }
    }

    /** DIDL-Lite metadata for a song, so the renderer can show what it plays. */
    private fun didl(url: String, title: String, artist: String, suffix: String, coverUrl: String?): String {
        // The check ignores case, so FLAC maps to audio/flac; unknown or empty suffixes fall back
        // to audio/mpeg.
        val mime = when (suffix.lowercase()) {
            "flac" -> "audio/flac"
            "m4a", "mp4", "aac" -> "audio/mp4"
            "ogg", "oga", "opus" -> "audio/ogg"
            "wav" -> "audio/wav"
            else -> "audio/mpeg"
        }
        val e = RendererXml::escape
        // The cover element appears only when coverUrl is non-null. Title, artist, cover and URL
        // are all escaped, and the res protocolInfo carries the MIME type chosen above.
        return """<DIDL-Lite xmlns="urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:upnp="urn:schemas-upnp-org:metadata-1-0/upnp/"><item id="1" parentID="0" restricted="1"><dc:title>${e(title)}</dc:title><upnp:artist>${e(artist)}</upnp:artist>""" +
            (coverUrl?.let { "<upnp:albumArtURI>${e(it)}</upnp:albumArtURI>" } ?: "") +
            """<upnp:class>object.item.audioItem.musicTrack</upnp:class><res protocolInfo="http-get:*:$mime:*">${e(url)}</res></item></DIDL-Lite>"""
    }
}
