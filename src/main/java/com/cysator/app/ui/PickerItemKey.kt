/*
 * Turns a list index into a key by applying key to items[index]; an out-of-range index throws.
 */
package com.cysator.app.ui

internal class PickerItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
