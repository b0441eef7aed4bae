/*
 * Fetches browser configuration from two JSON endpoints and builds a TelvovexConfigFetchResult
 * from them. fetch calls the home endpoint first and the quick-links endpoint second, each in its
 * own try block, so one failing does not stop the other. The companion validators trim and check
 * every field before it enters the result, and dropped values fall back to null, the 60 s default
 * or an empty list.
 */
package com.telvovex.MiniBrowser.config

import com.telvovex.MiniBrowser.bridge.TelvovexBridgeAccessPolicy
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class TelvovexConfigService(
    private val homeEndpointUrl: String = telvovexServerUrl("https://admin.config.example/Iosapi/loadinfo.html"),
    private val quickLinksEndpointUrl: String = telvovexServerUrl("https://admin.config.example/Api/getConfig.html?type=az"),
) {
    /**
     * Blocks the calling thread for both requests, each with 5 s connect and 5 s read timeouts.
     * Returns a result when at least one endpoint succeeds, and throws the home failure first if
     * both fail.
     */
    fun fetch(): TelvovexConfigFetchResult {
        var failure: Exception? = null
        var homeUrl: String? = null
        // Starts at the 60 s default so a failed home fetch still yields a usable interval.
        var reloadIntervalSeconds = normalizedReloadInterval(null)
        var quickLinks: List<TelvovexConfigQuickLink> = emptyList()
        var homePrefetchSucceeded = false
        var quickLinksFetchSucceeded = false

        try {
            val home = getJson(homeEndpointUrl)
            homeUrl = validatedHomeUrl(home.optString("url"))
            reloadIntervalSeconds =
                normalizedReloadInterval(home.optInt("loadtime").takeIf { it != 0 })
            // Set even when the url was rejected, so a reachable endpoint with a bad url still
            // counts as success.
            homePrefetchSucceeded = true
        } catch (exception: Exception) {
            failure = exception
        }

        try {
            val quickLinksResponse = getJson(quickLinksEndpointUrl)
            // Only code 1 is accepted; any other code sends this part to the catch block.
            if (quickLinksResponse.optInt("code") != 1) {
                throw IllegalArgumentException("Invalid quick links response")
            }
            // Missing data or baseinfo throws JSONException, which leaves quickLinks empty.
            val baseInfo = quickLinksResponse
                .getJSONObject("data")
                .getJSONArray("baseinfo")
            quickLinks =
                (0 until baseInfo.length()).mapNotNull { index ->
                    val item = baseInfo.getJSONObject(index)
                    validatedQuickLink(
                        rawTitle = item.optString("title"),
                        rawUrl = item.optString("url"),
                        rawIcon = item.optString("icon"),
                    )
                }
            quickLinksFetchSucceeded = true
        } catch (exception: Exception) {
            // Keeps an earlier home failure so it is the one rethrown.
            if (failure == null) {
                failure = exception
            }
        }

        // A partial result is returned as long as either endpoint answered.
        if (homePrefetchSucceeded || quickLinksFetchSucceeded) {
            return TelvovexConfigFetchResult(
                homeUrl = homeUrl,
                reloadIntervalSeconds = reloadIntervalSeconds,
                quickLinks = quickLinks,
            )
        }

        throw failure ?: IllegalArgumentException("Invalid Telvovex config response")
    }

    /**
     * Reads the whole body as UTF-8 into one JSON object; an error status makes inputStream throw.
     */
    private fun getJson(url: String): JSONObject {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5_000
            readTimeout = 5_000
            requestMethod = "GET"
            useCaches = false
        }
        return connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
            JSONObject(reader.readText())
        }
    }

    companion object {
        fun normalizedReloadInterval(loadtime: Int?): Long {
            // Clamps to 10..3600 seconds: 7200 becomes 3600 and null becomes 60.
            return (loadtime ?: 60).coerceIn(10, 3_600).toLong()
        }

        fun validatedHomeUrl(rawUrl: String?): String? {
            // Null or blank input becomes an empty string before the policy check.
            val value = rawUrl?.trim().orEmpty()
            return if (TelvovexBridgeAccessPolicy.allowsRemoteHomeUrl(value)) value else null
        }

        fun validatedQuickLink(
            rawTitle: String?,
            rawUrl: String?,
            rawIcon: String? = null,
        ): TelvovexConfigQuickLink? {
            val title = rawTitle?.trim().orEmpty()
            val url = rawUrl?.trim().orEmpty()
            // The https prefix is checked case-insensitively, so http links are dropped here.
            if (title.isEmpty() || !url.startsWith("https://", ignoreCase = true)) return null
            if (!TelvovexBridgeAccessPolicy.isHttpOrHttps(url)) return null
            return TelvovexConfigQuickLink(
                title = title,
                url = url,
                icon = validatedIconUrl(rawIcon),
            )
        }

        fun validatedIconUrl(rawIcon: String?): String? {
            val icon = rawIcon?.trim().orEmpty()
            if (icon.isEmpty()) return null
            return if (icon.startsWith("https://", ignoreCase = true) &&
                TelvovexBridgeAccessPolicy.isHttpOrHttps(icon)
            ) {
                icon
            } else {
                null
            }
        }
    }
}
