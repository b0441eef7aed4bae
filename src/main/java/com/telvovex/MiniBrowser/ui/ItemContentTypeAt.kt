/*
 * Turns a per-item content-type function into a per-index function by looking the item up in a
 * fixed list first.
 */
package com.telvovex.MiniBrowser.ui

/**
 * 按索引取出列表项并计算其内容类型。
 */
class ItemContentTypeAt(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) :
    (Int) -> Any? {
    /**
     * The index is read from items on each call, so it must lie within the list's current bounds.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
