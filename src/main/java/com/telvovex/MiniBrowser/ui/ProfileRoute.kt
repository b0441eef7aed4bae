/*
 * Names the seven destinations that a profile screen can route between.
 */
package com.telvovex.MiniBrowser.ui

internal enum class ProfileRoute {
    Home,
    Overview,
    History,
    Tools,
    Preferences,
    Privacy,
    About
}
