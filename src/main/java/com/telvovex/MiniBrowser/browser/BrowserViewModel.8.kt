package com.telvovex.MiniBrowser.browser

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.telvovex.MiniBrowser.bridge.TelvovexBridgeCoordinator
import com.telvovex.MiniBrowser.bridge.TelvovexLoginSession
import com.telvovex.MiniBrowser.bridge.MiniBrowserBridgeCoordinator
import com.telvovex.MiniBrowser.config.TelvovexConfigService
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class BrowserViewModel(
    application: Application,
) : AndroidViewModel(application), TelvovexBridgeCoordinator.Host, MiniBrowserBridgeCoordinator.Host {

    private companion object {
        const val MaxTabs = 20
        const val MaxHomeQuickLinks = 20
        const val MaxRecentClosedTabs = 10
    }

    private var hasLoadedCustomQuickLinks = false

    private val _uiState = MutableStateFlow(BrowserUiState(homeQuickLinks = homeQuickLinkBase()))

    private fun encodeBrowserSession(state: BrowserUiState): String {
        // Encoding caps the counts too, so the saved text never holds more than the limits
        // decoding accepts.
        val tabsJson = state.tabs.take(MaxTabs).map { tab ->
            JSONObject()
                .put("id", tab.id)
                .put("title", tab.title)
                .put("url", tab.url ?: JSONObject.NULL)
                .put("isHome", tab.isHome)
        }
        val closedJson = state.recentClosedTabs.take(MaxRecentClosedTabs).map { tab ->
            JSONObject()
                .put("id", tab.id)
                .put("title", tab.title)
                .put("url", tab.url ?: JSONObject.NULL)
                .put("isHome", tab.isHome)
                .put("closedAtMillis", tab.closedAtMillis)
        }
        return JSONObject()
            .put("activeTabId", state.activeTabId)
            .put("tabs", JSONArray(tabsJson))
            .put("recentClosedTabs", JSONArray(closedJson))
            .toString()
    }

    private data class RestoredSession(
        val tabs: List<BrowserTab>,
        val activeTabId: String,
        val recentClosedTabs: List<ClosedTab>,
    )

    private fun decodeBrowserSession(raw: String?): RestoredSession? {
        if (raw.isNullOrBlank()) return null
        return runCatching {
            val root = JSONObject(raw)
            val activeTabId = root.optString("activeTabId").takeIf { it.isNotBlank() }
            val array = root.getJSONArray("tabs")
            val tabs = mutableListOf<BrowserTab>()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val isHome = item.optBoolean("isHome", false)
                // A null url is written as JSONObject.NULL, which optString reads back as the text
                // "null". Treating that text as missing lets home tabs without a url round-trip.
                val url = item.optString("url").takeIf { it.isNotBlank() && it != "null" }
                // A non-home tab is kept only with an http or https url. Other entries are skipped
                // rather than failing the whole restore.
                if (!isHome && !NavigationPolicy.isHttpOrHttps(url)) continue
                val id = item.optString("id").takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
                val title = item.optString("title").takeIf { it.isNotBlank() }
                    ?: if (isHome) "黑兔浏览器" else hostTitle(url.orEmpty())
                tabs += BrowserTab(
                    id = id,
                    title = title,
                    url = url,
                    isHome = isHome || url == null,
                )
            }
            // Duplicates are removed before the MaxTabs cap, so the cap counts distinct tabs. The
            // saved active id is passed as the preferred tab.
            val normalizedTabs = deduplicateOpenTabs(tabs = tabs, preferredTabId = activeTabId)
                .take(MaxTabs)
            // With no usable open tab, nothing is restored at all, and recently closed tabs are
            // dropped too.
            if (normalizedTabs.isEmpty()) return null
            val closedArray = root.optJSONArray("recentClosedTabs") ?: JSONArray()
            val closedTabs = mutableListOf<ClosedTab>()
            for (index in 0 until closedArray.length()) {
                // getJSONObject throws on a non-object entry, so one malformed item makes
                // runCatching return null for the entire session.
                val item = closedArray.getJSONObject(index)
                val isHome = item.optBoolean("isHome", false)
                val url = item.optString("url").takeIf { it.isNotBlank() && it != "null" }
                if (!isHome && !NavigationPolicy.isHttpOrHttps(url)) continue
                val id = item.optString("id").takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
                val title = item.optString("title").takeIf { it.isNotBlank() }
                    ?: if (isHome) "首页" else hostTitle(url.orEmpty())
                closedTabs += ClosedTab(
                    id = id,
                    title = title,
                    url = url,
                    isHome = isHome || url == null,
                    closedAtMillis = item.optLong("closedAtMillis", System.currentTimeMillis()),
                )
            }
            val seenClosedUrls = mutableSetOf<String>()
            // Set.add returns false for a key already seen, so the first closed tab per canonical
            // url wins. Tabs with no canonical key, such as home tabs, fall back to their id and
            // stay distinct.
            val restoredClosedTabs = closedTabs.filter { closedTab ->
                seenClosedUrls.add(NavigationPolicy.canonicalWebUrlKey(closedTab.url) ?: closedTab.id)
            }.take(MaxRecentClosedTabs)
            RestoredSession(
                tabs = normalizedTabs,
                activeTabId = activeTabId.takeIf { id -> normalizedTabs.any { it.id == id } }
                    ?: normalizedTabs.first().id,
                recentClosedTabs = restoredClosedTabs,
            )
        }.getOrNull()
    }

    private fun applyHomeQuickLinks() {
        val links = homeQuickLinkBase()
        _uiState.update { state ->
            state.copy(
                homeQuickLinks = links
                    .distinctBy { it.url.lowercase(Locale.ROOT) }
                    .take(MaxHomeQuickLinks),
                hasLoadedCustomQuickLinks = hasLoadedCustomQuickLinks,
            )
        }
    }

    private fun encodeQuickLinks(links: List<HomeQuickLink>): String =
        JSONArray(
            links.map { link ->
                JSONObject()
                    .put("title", link.title)
                    .put("subtitle", link.subtitle)
                    .put("url", link.url)
                    .apply {
                        link.icon?.let { put("icon", it) }
                    }
            },
        ).toString()

    private fun decodeQuickLinks(raw: String?): List<HomeQuickLink>? {
        if (raw.isNullOrBlank()) return null
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val item = array.getJSONObject(index)
                val title = item.optString("title").trim()
                val url = item.optString("url").trim()
                // A blank subtitle is derived from the url.
                val subtitle = item.optString("subtitle").trim().ifBlank { subtitleFor(url) }
                val icon = TelvovexConfigService.validatedIconUrl(item.optString("icon"))
                // Entries need a non-blank title and an http or https url. The icon is validated
                // separately, so a bad icon does not drop the link.
                if (title.isBlank() || !NavigationPolicy.isHttpOrHttps(url)) {
                    null
                } else {
                    HomeQuickLink(title = title, subtitle = subtitle, url = url, icon = icon)
                }
            }
                .distinctBy { it.url.lowercase(Locale.ROOT) }
                .take(MaxHomeQuickLinks)
        }.getOrNull()
    }

    private fun decodeHistory(raw: String?): List<BrowserHistoryItem> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            val history = mutableListOf<BrowserHistoryItem>()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val url = item.optString("url")
                if (!NavigationPolicy.isHttpOrHttps(url)) continue
                history += BrowserHistoryItem(
                    title = item.optString("title", hostTitle(url)),
                    url = url,
                    visitedAtMillis = item.optLong("visitedAtMillis"),
                )
            }
            val seenUrls = mutableSetOf<String>()
            // Keeps the first entry per canonical url, or per raw url when no key can be made.
            history.filter { item ->
                seenUrls.add(NavigationPolicy.canonicalWebUrlKey(item.url) ?: item.url)
            }
        }.getOrDefault(emptyList())
    }

    private fun decodeTelvovexSession(raw: String?): TelvovexLoginSession? {
        if (raw.isNullOrBlank()) return null
        return runCatching {
            val json = JSONObject(raw)
            // Because runCatching is inline, this return exits decodeTelvovexSession. A missing uid
            // or sign yields null.
            val uid = json.optString("uid").takeIf { it.isNotBlank() } ?: return null
            val sign = json.optString("sign").takeIf { it.isNotBlank() } ?: return null
            TelvovexLoginSession(
                uid = uid,
                sign = sign,
                savedAtEpochSeconds = json.optLong(
                    "savedAt",
                    System.currentTimeMillis() / 1000L,
                ),
            )
        }.getOrNull()
    }

    /**
     * The payload is interpolated as JSON text, which is also a valid JavaScript object literal.
     * Each delivery route has its own try, so a failure in one still lets the others run.
     */
    private fun bridgeResponseScript(payload: JSONObject): String =
        """
            (function() {
              var payload = $payload;
              try { window.dispatchEvent(new CustomEvent('MiniBrowserBridgeResponse', { detail: payload })); } catch (error) {}
              try { document.dispatchEvent(new CustomEvent('MiniBrowserBridgeResponse', { detail: payload })); } catch (error) {}
              try {
                if (window.MiniBrowserBridge && typeof window.MiniBrowserBridge._handleResponse === 'function') {
                  window.MiniBrowserBridge._handleResponse(payload);
                }
              } catch (error) {}
            })();
        """.trimIndent()

    private fun loginEventScript(payload: JSONObject): String =
        """
            (function() {
              var payload = $payload;
              window.__MiniBrowserLastLoginPayload = payload;
              try { window.dispatchEvent(new CustomEvent('MiniBrowserLogin', { detail: payload })); } catch (error) {}
              try { document.dispatchEvent(new CustomEvent('MiniBrowserLogin', { detail: payload })); } catch (error) {}
              try { if (window.MiniBrowser && typeof window.MiniBrowser.onLogin === 'function') window.MiniBrowser.onLogin(payload); } catch (error) {}
              try { if (typeof window.onMiniBrowserLogin === 'function') window.onMiniBrowserLogin(payload); } catch (error) {}
            })();
        """.trimIndent()

    private fun logoutEventScript(payload: JSONObject): String =
        """
            (function() {
              var payload = $payload;
              window.__MiniBrowserLastLoginPayload = null;
              try { window.dispatchEvent(new CustomEvent('MiniBrowserLogout', { detail: payload })); } catch (error) {}
              try { document.dispatchEvent(new CustomEvent('MiniBrowserLogout', { detail: payload })); } catch (error) {}
              try { if (window.MiniBrowser && typeof window.MiniBrowser.onLogout === 'function') window.MiniBrowser.onLogout(payload); } catch (error) {}
              try { if (typeof window.onMiniBrowserLogout === 'function') window.onMiniBrowserLogout(payload); } catch (error) {}
            })();
        """.trimIndent()

}
