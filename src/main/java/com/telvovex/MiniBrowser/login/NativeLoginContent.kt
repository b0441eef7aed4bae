/*
 * Holds the token fields parsed from a provider reply and serializes them to JSON. The access
 * token, openid and expires_in values are each written under both a camelCase and a snake_case
 * key, so either naming reads the same value.
 */
package com.telvovex.MiniBrowser.login

import org.json.JSONObject

data class NativeLoginContent(
    val accessToken: String? = null,
    val openId: String? = null,
    val expiresIn: Int? = null,
    val expirationTimestamp: Int? = null,
    val code: String? = null
) {
    fun toJson(): JSONObject = JSONObject().apply {
        // JSONObject.NULL keeps the key present with a null value, where putting a Kotlin null
        // would drop the key.
        put("accessToken", accessToken ?: JSONObject.NULL)
        put("access_token", accessToken ?: JSONObject.NULL)
        put("openid", openId ?: JSONObject.NULL)
        put("openId", openId ?: JSONObject.NULL)
        put("expiresIn", expiresIn ?: JSONObject.NULL)
        put("expires_in", expiresIn ?: JSONObject.NULL)
        put("expirationTimestamp", expirationTimestamp ?: JSONObject.NULL)
        put("code", code ?: JSONObject.NULL)
    }
}
