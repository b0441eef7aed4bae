/*
 * Names the four top-level sections the browser can show.
 */
package com.telvovex.MiniBrowser.browser

enum class BrowserSection {
    Browser,
    Tabs,
    QuickLinks,
    Profile
}
