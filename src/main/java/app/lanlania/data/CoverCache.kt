package app.lanlania.data

import android.content.Context
import android.net.Uri
import coil3.request.ImageRequest

/** A cache key for cover art built only from the server authority, the cover id
 *  and the requested size, so other query parameters don't change it.
 *  Non-cover URLs fall back to the URL. */
object CoverCache {
    fun key(url: String): String {
        val uri = Uri.parse(url)
        // Any last path segment other than getCoverArt keeps the full URL as the key.
        if (uri.lastPathSegment != "getCoverArt") return url
        val cover = uri.getQueryParameter("id") ?: return url
        return "cover:${uri.authority}:$cover:${uri.getQueryParameter("size")}"
    }

    /** Builds a Coil image request for [url] with memory and disk cache keys
     *  taken from [key]. */
    fun request(context: Context, url: String): ImageRequest {
        val k = key(url)
        // Using one key for both caches lets either cache hit even when other query parameters
        // change.
        return ImageRequest.Builder(context).data(url).memoryCacheKey(k).diskCacheKey(k).build()
    }
}
