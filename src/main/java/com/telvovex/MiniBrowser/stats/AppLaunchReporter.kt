package com.telvovex.MiniBrowser.stats

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.telvovex.MiniBrowser.storage.BrowserPreferences
import java.util.UUID
import kotlinx.coroutines.flow.first

class AppLaunchReporter(
    private val endpointUrl: String = "https://stats.example/Api/qhAppLog.html",
    private val publicIpEndpoints: List<String> = AppLaunchReportRules.PUBLIC_IP_ENDPOINTS,
    private val systemIdProvider: suspend () -> String,
    private val osVersionProvider: () -> String = { Build.VERSION.RELEASE },
    private val currentTimeMillis: () -> Long = { System.currentTimeMillis() },
    private val httpGet: suspend (String) -> String? = { url ->
        httpGetText(url)
    }
) {
    private var backgroundedAtMillis: Long? = null
    private var hasReported = false
    private var isReporting = false

    suspend fun reportForegroundIfNeeded(): Boolean {
        val elapsedBackgroundMillis = backgroundedAtMillis?.let { timestamp ->
            currentTimeMillis() - timestamp
        }
        // Cleared on every call, so one background period is measured at most once.
        backgroundedAtMillis = null

        if (!AppLaunchReportRules.shouldReport(hasReported, elapsedBackgroundMillis)) return false
        // Prevents a second send while an earlier one is suspended.
        if (isReporting) return false
        // Set before the send, so a failed or false send still counts as already reported.
        hasReported = true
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
            clientIp = clientIp,
            osVersion = osVersionProvider()
        ) ?: return false
        // A thrown request counts as a null body.
        val responseBody = runCatching { httpGet(url) }.getOrNull()
        return AppLaunchReportRules.isSuccess(
            AppLaunchReportRules.parseResponseCode(responseBody)
        )
    }

    // Tries each endpoint in order until one yields a parsable IP address.
    private suspend fun resolvePublicIp(): String? {
        for (endpoint in publicIpEndpoints) {
            // A thrown or null response moves on to the next endpoint. An empty list yields null.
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
            val androidId = runCatching {
                Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
            }.getOrNull()
            // Uses ANDROID_ID first, then the stored ID, then a new UUID.
            AppLaunchReportRules.normalizedSystemId(androidId)?.let { return it }

            val storedId = runCatching {
                preferences.statsDeviceId.first()
            }.getOrNull()
            AppLaunchReportRules.normalizedSystemId(storedId)?.let { return it }

            val generatedId = UUID.randomUUID().toString()
            // A failed save is ignored and the ID is still returned, so a later call may generate
            // a different one.
            runCatching { preferences.setStatsDeviceId(generatedId) }
            return generatedId
        }
    }
}
