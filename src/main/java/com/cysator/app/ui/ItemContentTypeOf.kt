/*
 * Turns an item-based content-type function into an index-based lookup over a list.
 */
package com.cysator.app.ui

internal class ItemContentTypeOf(private val contentType: (Any?) -> Any?, private val items: List<Any?>) {
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
