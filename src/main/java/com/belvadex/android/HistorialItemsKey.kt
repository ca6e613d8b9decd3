/*
 * Turns a list index into a key by passing the item at that index to the supplied key function.
 */
package com.belvadex.android

private class HistorialItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
