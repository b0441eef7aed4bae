/*
 * Sends a one-off launch report over HTTP when the app comes to the foreground, with the time
 * spent in the background deciding whether a report is due. onAppBackground records a timestamp,
 * and reportForegroundIfNeeded turns it into an elapsed time and asks AppLaunchReportRules whether
 * to report. A report gathers a system id, a public IP taken from the first endpoint that yields
 * one, and the OS version into a URL, then judges success from the response code. Every failure
 * inside a report becomes null or false rather than an exception.
 */
package com.telvovex.MiniBrowser.stats

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.telvovex.MiniBrowser.config.telvovexServerUrl
import com.telvovex.MiniBrowser.storage.BrowserPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class AppLaunchReporter(
    private val endpointUrl: String = telvovexServerUrl(AppLaunchReportRules.ENDPOINT_URL),
    private val publicIpEndpoints: List<String> = AppLaunchReportRules.PUBLIC_IP_ENDPOINTS.map(::telvovexServerUrl),
    private val systemIdProvider: suspend () -> String,
    private val osVersionProvider: () -> String = { Build.VERSION.RELEASE },
    private val currentTimeMillis: () -> Long = { System.currentTimeMillis() },
    private val httpGet: suspend (String) -> String? = { url ->
        httpGetText(url)
    }
) {
    // Null until onAppBackground runs, and cleared on each foreground check.
    private var backgroundedAtMillis: Long? = null
    private var hasReported = false
    private var isReporting = false

    suspend fun reportForegroundIfNeeded(): Boolean {
        // For example, a background at 1000 and a foreground at 6000 give 5000; with no recorded
        // background this is null.
        val elapsedBackgroundMillis = backgroundedAtMillis?.let { timestamp ->
            currentTimeMillis() - timestamp
        }
        // Cleared before the rules run so that a stored background time is counted by only one
        // foreground check.
        backgroundedAtMillis = null

        if (!AppLaunchReportRules.shouldReport(hasReported, elapsedBackgroundMillis)) return false
        if (isReporting) return false
        // Set before sending, so a send that fails still leaves hasReported true.
        hasReported = true
        // Stops a second call from starting another report while send is suspended.
        isReporting = true
        return try {
            send()
        } finally {
            isReporting = false
        }
    }

    fun onAppBackground() {
        backgroundedAtMillis = currentTimeMillis()
    }

    private suspend fun send(): Boolean {
        val systemId = runCatching { systemIdProvider() }.getOrNull()
        val clientIp = resolvePublicIp()
        val url = AppLaunchReportRules.reportUrl(
            endpointUrl = endpointUrl,
            systemId = systemId,
            userIp = clientIp,
            osVersion = osVersionProvider()
        ) ?: return false
        // A thrown error and a null body both reach parseResponseCode as null.
        val responseBody = runCatching { httpGet(url) }.getOrNull()
        return AppLaunchReportRules.isSuccess(
            AppLaunchReportRules.parseResponseCode(responseBody)
        )
    }

    // Tries each endpoint in order until one yields a parsable IP address.
    private suspend fun resolvePublicIp(): String? {
        for (endpoint in publicIpEndpoints) {
            // A failing or empty endpoint moves on to the next one, and running out of endpoints
            // gives null.
            val responseBody = runCatching { httpGet(endpoint) }.getOrNull() ?: continue
            AppLaunchReportRules.extractIpAddress(responseBody)
                ?.let { return it }
        }
        return null
    }

    companion object {
        suspend fun resolveSystemId(
            context: Context,
            preferences: BrowserPreferences
        ): String {
            // Falls back from ANDROID_ID to the stored id, then to a new random UUID.
            val androidId = runCatching {
                Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
            }.getOrNull()
            AppLaunchReportRules.normalizedSystemId(androidId)?.let { return it }

            val storedId = runCatching {
                preferences.statsDeviceId.first()
            }.getOrNull()
            AppLaunchReportRules.normalizedSystemId(storedId)?.let { return it }

            val generatedId = UUID.randomUUID().toString()
            // A failed save is ignored, and the new id is still returned.
            runCatching { preferences.setStatsDeviceId(generatedId) }
            return generatedId
        }
    }
}

/**
 * A plain GET on the IO dispatcher. A non-2xx status makes inputStream throw, which the callers
 * count as a failed request.
 */
private suspend fun httpGetText(url: String): String? = withContext(Dispatchers.IO) {
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = AppLaunchReportRules.REQUEST_TIMEOUT_MILLIS
        readTimeout = AppLaunchReportRules.REQUEST_TIMEOUT_MILLIS
        requestMethod = "GET"
        useCaches = false
    }
    connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
}
