/*
 * Loads small remote images over HTTPS for Compose and reports their progress as RemoteImageState.
 * rememberRemoteImage first checks a shared LRU cache and a set of URLs that failed before, and
 * starts loadIcon only when neither has an answer. loadIcon reads the body on the IO dispatcher,
 * and decodeSampledIcon shrinks the image by a power of two toward the target size. Decoded
 * bitmaps are cached, and failed URLs are remembered for the life of the process, so they are not
 * tried again.
 */
package com.telvovex.MiniBrowser.ui

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val ICON_TIMEOUT_MILLIS = 5_000
private const val MAX_ICON_BYTES = 1_048_576
private const val MAX_CACHED_ICONS = 32
private const val TARGET_ICON_PIXELS = 240

private val iconCache = LruCache<String, ImageBitmap>(MAX_CACHED_ICONS)
/**
 * Entries are never removed, so a URL that failed once stays Failed until the process ends.
 */
private val failedIconUrls = Collections.synchronizedSet(mutableSetOf<String>())

@Composable
internal fun rememberRemoteImage(url: String?): RemoteImageState {
    val normalizedUrl = url.orEmpty().trim()
    // Looking the cache up here, before the producer runs, lets a cached image appear on the first
    // composition with no Loading frame.
    val cached = if (normalizedUrl.isEmpty()) null else iconCache.get(normalizedUrl)
    val initialState = when {
        normalizedUrl.isEmpty() -> RemoteImageState.Empty
        cached != null -> RemoteImageState.Loaded(cached)
        normalizedUrl in failedIconUrls -> RemoteImageState.Failed
        else -> RemoteImageState.Loading
    }

    // The producer is keyed on the normalized URL, so a new URL restarts it, and resetting value
    // first drops the previous URL's result.
    return produceState<RemoteImageState>(initialState, normalizedUrl) {
        value = initialState
        if (value != RemoteImageState.Loading) return@produceState

        loadIcon(normalizedUrl)?.let { bitmap ->
            iconCache.put(normalizedUrl, bitmap)
            value = RemoteImageState.Loaded(bitmap)
        } ?: run {
            failedIconUrls.add(normalizedUrl)
            value = RemoteImageState.Failed
        }
    }.value
}

private suspend fun loadIcon(url: String): ImageBitmap? = withContext(Dispatchers.IO) {
    // Plain http and every other scheme are refused without making a request.
    if (!url.startsWith("https://", ignoreCase = true)) return@withContext null

    // Exceptions from a malformed URL, the network or decoding become null, which the caller
    // records as Failed.
    runCatching {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = ICON_TIMEOUT_MILLIS
            readTimeout = ICON_TIMEOUT_MILLIS
            requestMethod = "GET"
            useCaches = true
        }
        val bytes = try {
            // A response outside 2xx yields null, and the finally block still disconnects.
            if (connection.responseCode !in 200..299) return@runCatching null
            connection.inputStream.use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                val output = ByteArrayOutputStream()
                while (true) {
                    val read = input.read(buffer)
                    // read returns -1 at the end of the stream.
                    if (read <= 0) break
                    output.write(buffer, 0, read)
                    // Oversized icons are dropped instead of decoded.
                    if (output.size() > MAX_ICON_BYTES) return@runCatching null
                }
                output.toByteArray()
            }
        } finally {
            connection.disconnect()
        }
        decodeSampledIcon(bytes)
    }.getOrNull()
}

private fun decodeSampledIcon(bytes: ByteArray): ImageBitmap? {
    if (bytes.isEmpty()) return null
    val bounds = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    // This pass only fills outWidth and outHeight, which stay non-positive for data it cannot
    // read, and sampleSizeFor treats that as 1.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    val options = BitmapFactory.Options().apply {
        inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight)
    }
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.asImageBitmap()
}

private fun sampleSizeFor(width: Int, height: Int): Int {
    if (width <= 0 || height <= 0) return 1
    var sampleSize = 1
    // The sample size doubles while both sides would still reach the target, so neither side drops
    // below 240 unless it started there. For 1000x800, 2 gives 500x400; 4 would give a height of
    // 200, so 2 is kept.
    while (width / (sampleSize * 2) >= TARGET_ICON_PIXELS &&
        height / (sampleSize * 2) >= TARGET_ICON_PIXELS
    ) {
        sampleSize *= 2
    }
    return sampleSize
}
