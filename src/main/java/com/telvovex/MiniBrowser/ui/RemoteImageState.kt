/*
 * Covers the four outcomes of a remote image request: no URL, loading, failed, or decoded with its
 * bitmap.
 */
package com.telvovex.MiniBrowser.ui

import androidx.compose.ui.graphics.ImageBitmap

internal sealed interface RemoteImageState {
    data object Empty : RemoteImageState
    data object Loading : RemoteImageState
    data object Failed : RemoteImageState
    data class Loaded(val image: ImageBitmap) : RemoteImageState
}
