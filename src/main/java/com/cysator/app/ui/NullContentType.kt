/*
 * A content-type function that ignores its item and always returns null.
 */
package com.cysator.app.ui

internal object NullContentType {
    operator fun invoke(item: Any?): Any? = null
}
