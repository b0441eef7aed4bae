/*
 * This is the same index-to-item adapter for contentType; an index outside items throws
 * IndexOutOfBoundsException.
 */
package com.telvovex.MiniBrowser.ui

internal class TabManagerContentTypeSelector2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
