package com.telvovex.MiniBrowser.ui

/**
 * Declaration order fixes each route's ordinal and entries order.
 */
private enum class ProfileRoute {
    Home,
    Overview,
    History,
    Tools,
    Preferences,
    Privacy,
    About
}
