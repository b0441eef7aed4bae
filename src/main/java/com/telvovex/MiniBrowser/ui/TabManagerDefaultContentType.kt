package com.telvovex.MiniBrowser.ui

// 默认 contentType：始终返回 null。
internal val TabManagerDefaultContentType: (Any?) -> Any? = { null }
