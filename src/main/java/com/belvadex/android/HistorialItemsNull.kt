/*
 * Holds a function that ignores its argument and always returns null.
 */
package com.belvadex.android

private val HistorialItemsNull: (Any?) -> Nothing? = { null }
