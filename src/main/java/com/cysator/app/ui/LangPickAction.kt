/*
 * A click callback that calls pickLanguage with its fixed lang, ctx, langMenu and the app language
 * read from Prefs at click time.
 */
package com.cysator.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.cysator.app.data.Prefs

internal class LangPickAction(private val lang: String, private val ctx: Context, private val langMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        pickLanguage(lang, ctx, langMenu, Prefs.appLanguage(ctx))
    }
}
