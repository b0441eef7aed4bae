/*
 * Login providers, each with a short id and display title, looked up by id.
 */
package com.telvovex.MiniBrowser.browser

enum class BrowserLoginProvider(val id: String, val title: String) {
    Wechat("wx", "微信"),
    QQ("qq", "QQ");

    companion object {
        fun fromId(id: String?): BrowserLoginProvider? {
            // A null id becomes empty and matches nothing, and " QQ " matches QQ.
            val normalized = id.orEmpty().trim().lowercase()
            return entries.firstOrNull { it.id == normalized }
        }
    }
}
