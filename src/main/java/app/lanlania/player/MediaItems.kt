package app.lanlania.player

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import app.lanlania.data.SubsonicClient
import app.lanlania.data.Track

// Suffixes of containers Android decodes natively. Anything else is transcoded
// so it still plays.
private val AndroidNativeSuffixes =
    setOf("mp3", "flac", "m4a", "mp4", "aac", "ogg", "oga", "opus", "wav", "mka")

fun Track.toMediaItem(subsonic: SubsonicClient, withStream: Boolean): MediaItem {
    val meta = MediaMetadata.Builder()
        .setTitle(title).setArtist(artist).setAlbumTitle(album)
        .setArtworkUri(
            (artworkUrl ?: coverArt?.let(subsonic::coverArtUrl))?.let(Uri::parse)
        )
        .setExtras(Bundle().also { b ->
            replayGain?.trackGain?.let { b.putDouble("rg_track", it) }
            // Each gain is stored only when present, so readers must treat a missing key as no
            // gain.
            replayGain?.albumGain?.let { b.putDouble("rg_album", it) }
        })
        .build()
    val item = MediaItem.Builder().setMediaId(id)
    // Only set the URI when the caller asks for a playable stream.
    if (withStream) item.setUri(localStreamUrl(subsonic))
    return item.setMediaMetadata(meta).build()
}

/**
 * Stream URL for native playback. An explicit [Track.streamUrl] always wins;
 * failing that, a configured streaming rate re-encodes the file to MP3,
 * otherwise natively-decodable containers stream as-is and the rest are
 * transcoded to MP3 at 320 kbps.
 */
private fun Track.localStreamUrl(subsonic: SubsonicClient): String {
    streamUrl?.let { return it }
    val maxKbps = PlaybackManager.streamingKbps()
    // A positive rate re-encodes every track to MP3 at that rate, even native containers.
    if (maxKbps > 0) return subsonic.streamUrl(id, "mp3", maxKbps)
    // The suffix check ignores case, so "FLAC" streams as-is.
    return if (suffix.lowercase() in AndroidNativeSuffixes) subsonic.streamUrl(id)
    else subsonic.streamUrl(id, "mp3", 320)
}
