package com.telvovex.MiniBrowser.ui

// items(...) 使用的默认 lambda：始终返回 null。
internal val TabManagerDefaultKey: (Any?) -> Any? = { null }
