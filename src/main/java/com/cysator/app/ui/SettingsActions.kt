package com.cysator.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.cysator.app.R
import com.cysator.app.data.Prefs
import com.cysator.app.sensing.Reminders

/** Arms the recurring reminder for the chosen days and time, or cancels it when off. */
internal fun applyRecur(
    ctx: Context,
    recurOn: MutableState<Boolean>,
    recurDays: MutableState<Set<Int>>,
    recurHour: MutableState<Int>,
    recurMinute: MutableState<Int>,
) {
    if (recurOn.value) {
        Reminders.scheduleRecurring(ctx, recurDays.value, recurHour.value, recurMinute.value)
    } else {
        Reminders.cancelRecurring(ctx)
    }
}

/** Closes the menu; a changed language is stored and the activity recreated to apply it. */
internal fun pickLanguage(lang: String, ctx: Context, langMenu: MutableState<Boolean>, current: String) {
    langMenu.value = false
    if (lang != current) {
        Prefs.setAppLanguage(ctx, lang)
        (ctx as? Activity)?.recreate()
    }
}

/** Car Bluetooth field: shows the typed id and stores it. */
internal fun CarBtChangeAction(ctx: Context, carBt: MutableState<String>): (String) -> Unit = { text ->
    carBt.value = text
    Prefs.setCarBluetoothId(ctx, text)
}

/** Store page of the app, in the market app or else on the web. */
fun Context.rateApp() {
    val opened = runCatching {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
    }.isSuccess
    if (!opened) runCatching {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
    }
}

fun Context.sendFeedback() = mailWithSubject(getString(R.string.feedback_subject))

fun Context.suggestFeature() = mailWithSubject(getString(R.string.suggest_subject))

private fun Context.mailWithSubject(subject: String) {
    runCatching {
        startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_SUBJECT, subject))
    }
}
