/*
 * Turns an item-to-key function into an index lookup; out-of-range indices throw.
 */
package com.cysator.app.ui

internal class ItemKeyOf(private val key: (Any?) -> Any?, private val items: List<Any?>) {
    operator fun invoke(index: Int): Any? = key(items[index])
}
