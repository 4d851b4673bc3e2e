/*
 * Saves edited text as the model's bay in uppercase, using locale-independent rules.
 */
package com.cysator.app.ui

internal class UppercaseBay(private val model: ParkViewModel) {
    operator fun invoke(it: String) { model.bay = it.uppercase() }
}
