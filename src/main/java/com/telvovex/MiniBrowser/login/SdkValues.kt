package com.telvovex.MiniBrowser.login

// Trims the value; blank values and values containing an unresolved "$(" placeholder yield null.
fun validSdkValue(value: String?): String? =
    value?.trim()?.takeIf { it.isNotEmpty() && !it.contains("$(") }
