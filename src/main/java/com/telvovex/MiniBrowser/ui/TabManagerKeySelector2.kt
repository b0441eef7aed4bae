/*
 * This is the same index-to-item adapter for keys; an index outside items throws
 * IndexOutOfBoundsException.
 */
package com.telvovex.MiniBrowser.ui

internal class TabManagerKeySelector2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
