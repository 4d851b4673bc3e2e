/*
 * Wraps a FocusRequester so that calling this object asks for focus.
 */
package com.cysator.app.ui

import androidx.compose.ui.focus.FocusRequester

internal class RequestBayFocus(private val requester: FocusRequester) { operator fun invoke() = requester.requestFocus() }
