package com.telvovex.MiniBrowser.browser

/**
 * Loading lasts until the stored choice has been read once after the first frame.
 */
enum class PrivacyConsentState {
    Loading,
    Required,
    Accepted
}
