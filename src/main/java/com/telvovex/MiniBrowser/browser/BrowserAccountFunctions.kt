/*
 * Converts browser accounts to JSON and back, builds the account status text, and issues and
 * checks login state strings. The state embeds the provider id, the issue time and a 32-character
 * hex nonce. isUsableBrowserLoginState accepts it only for provider ids wx or qq and only within
 * ten minutes of issue.
 */
package com.telvovex.MiniBrowser.browser

import org.json.JSONObject
import java.security.SecureRandom

private val loginStateRandom = SecureRandom()

private fun randomLoginNonce(): String {
    val bytes = ByteArray(16)
    loginStateRandom.nextBytes(bytes)
    // The 16 random bytes become 32 lowercase hex characters, which is the length the state regex
    // requires.
    return bytes.joinToString("") { "%02x".format(it) }
}

fun browserAccountStatusText(account: BrowserAccount?): String {
    return account?.let { "已完成${it.provider.title}授权" } ?: "点击登录浏览器账号 →"
}

fun encodeBrowserAccount(account: BrowserAccount?): String {
    if (account == null) return ""
    return JSONObject()
        .put("provider", account.provider.id)
        .put("openId", account.openId ?: JSONObject.NULL)
        .put("savedAt", account.savedAtMillis)
        .toString()
}

fun decodeBrowserAccount(raw: String?): BrowserAccount? {
    if (raw.isNullOrBlank()) return null
    return runCatching {
        val json = JSONObject(raw)
        // An unknown provider id makes the whole decode return null.
        val provider = BrowserLoginProvider.fromId(json.optString("provider")) ?: return null
        // Blank values and the literal text null both count as a missing openId, which matches the
        // JSONObject.NULL written by encodeBrowserAccount.
        val openId = json.optString("openId").trim().takeIf { it.isNotBlank() && !it.equals("null", true) }
        BrowserAccount(
            provider = provider,
            openId = openId,
            savedAtMillis = json.optLong("savedAt", 0L),
        )
    }.getOrNull()
}

fun newBrowserLoginState(provider: BrowserLoginProvider, nowMillis: Long = System.currentTimeMillis()): String {
    return "telvovex_profile_${provider.id}_${nowMillis}_${randomLoginNonce()}"
}

fun isUsableBrowserLoginState(state: String?, nowMillis: Long = System.currentTimeMillis()): Boolean {
    val match = Regex("""^telvovex_profile_(wx|qq)_(\d+)_[0-9a-f]{32}$""").matchEntire(state.orEmpty()) ?: return false
    val issuedAt = match.groupValues[2].toLongOrNull() ?: return false
    val ageMs = nowMillis - issuedAt
    // For example, a state issued at 1000 is still usable at 601000, but not one millisecond later
    // or at any time before it was issued.
    return ageMs >= 0 && ageMs <= 10 * 60 * 1000L
}
