/*
 * Holds the pure rules for the app-launch stats report: when to send it, how to build its URL and
 * how to read the reply. shouldReport gates sending. reportUrl normalizes the system id, IP and OS
 * version before URL-encoding them. parseResponseCode and isSuccess interpret the response body,
 * and extractIpAddress pulls an address from a public-IP service reply. Nothing here does network
 * I/O or keeps state.
 */
package com.telvovex.MiniBrowser.stats

import java.net.URLEncoder

import org.json.JSONObject

/**
 * 应用回前台上报规则。
 */
object AppLaunchReportRules {
    const val APP_KEY = "YOUR_APP_KEY"
    const val OS_VALUE = "az"
    const val ENDPOINT_URL = "https://stats.example/Api/qhAppLog.html"
    val PUBLIC_IP_ENDPOINTS = listOf(
        "https://myip.ipip.net/json",
        "https://api.ipify.org?format=json"
    )

    const val REQUEST_TIMEOUT_MILLIS = 5_000
    /**
     * 30 minutes: 30 × 60 × 1,000 = 1,800,000 ms.
     */
    const val BACKGROUND_REPORT_THRESHOLD_MILLIS = 30L * 60L * 1_000L
    const val MAX_SYSTEM_ID_LENGTH = 128
    const val MAX_OS_VERSION_LENGTH = 32

    private const val BROKEN_ANDROID_ID = "9774d56d682e549c"

    /** 尚未上报时始终上报，否则仅在后台时长达到阈值时上报。 */
    fun shouldReport(hasReported: Boolean, backgroundDurationMillis: Long?): Boolean {
        // && binds tighter than ||. After a first report, 1,799,999 ms in background gives false,
        // 1,800,000 gives true, and a null duration gives false.
        return !hasReported || backgroundDurationMillis != null && backgroundDurationMillis >= BACKGROUND_REPORT_THRESHOLD_MILLIS
    }

    /**
     * 生成固定结构的上报 URL。
     * 只包含 `appkey`、`sysid`、`userip`、`os`、`ov` 五个参数，并对每个值执行 URL 编码。
     */
    fun reportUrl(
        endpointUrl: String = ENDPOINT_URL,
        systemId: String?,
        userIp: String?,
        os: String = OS_VALUE,
        osVersion: String?
    ): String? {
        // A missing or rejected system id cancels the whole report with null, while an invalid IP
        // only becomes an empty userip value.
        val normalizedSystemId = normalizedSystemId(systemId) ?: return null
        val normalizedUserIp = validatedIpAddress(userIp).orEmpty()
        val queryItems = listOf(
            "appkey" to APP_KEY,
            "sysid" to normalizedSystemId,
            "userip" to normalizedUserIp,
            "os" to os,
            "ov" to normalizedOsVersion(osVersion)
        )
        // URLEncoder uses form encoding, so a space in a value becomes "+".
        val query = queryItems.joinToString(separator = "&") { (key, value) ->
            "$key=${encode(value)}"
        }
        // Appends with & when the endpoint already carries a query, otherwise starts one with ?.
        val separator = if (endpointUrl.contains('?')) "&" else "?"
        return endpointUrl + separator + query
    }

    fun isSuccess(code: Int?): Boolean = code == 1

    /**
     * 只解析 `code` 字段。
     */
    fun parseResponseCode(body: String?): Int? {
        if (body.isNullOrBlank()) return null
        // Malformed JSON becomes null; "1" as a string and 1.0 as a number both give 1, and 1.9
        // truncates to 1.
        return runCatching {
            when (val rawCode = JSONObject(body).opt("code")) {
                is Number -> rawCode.toInt()
                is String -> rawCode.trim().toIntOrNull()
                else -> null
            }
        }.getOrNull()
    }

    /**
     * 上报参数 `sysid` 不能接受空值或部分机型返回的错误 Android ID。
     */
    fun normalizedSystemId(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        if (value.equals(BROKEN_ANDROID_ID, ignoreCase = true)) return null
        // Longer ids are cut to 128 characters rather than rejected.
        return value.take(MAX_SYSTEM_ID_LENGTH)
    }

    fun normalizedOsVersion(raw: String?): String {
        return raw?.trim().orEmpty().take(MAX_OS_VERSION_LENGTH)
    }

    /**
     * 只接受 IPv4 文本或形如 IPv6 的文本。
     */
    fun validatedIpAddress(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        // The IPv6 check only requires 2 to 45 hex digits and colons with at least one colon, so
        // "::" passes.
        return value.takeIf { IPV4_REGEX.matches(it) || (it.contains(':') && IPV6_REGEX.matches(it)) }
    }

    /**
     * 从响应文本中提取第一个 IPv4 地址。
     */
    fun extractIpAddress(body: String?): String? {
        if (body.isNullOrBlank()) return null
        // Takes the first IPv4-shaped match anywhere in the text, such as inside a JSON body; a
        // reply holding only IPv6 yields null.
        val match = IPV4_REGEX.find(body) ?: return null
        return validatedIpAddress(match.value)
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Word boundaries let find locate an address inside larger text, and each octet alternative
     * limits values to 0–255 with no leading zero.
     */
    private val IPV4_REGEX = Regex(
        """\b(?:(?:25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\.){3}(?:25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\b"""
    )
    private val IPV6_REGEX = Regex("""^[0-9A-Fa-f:]{2,45}$""")
}
