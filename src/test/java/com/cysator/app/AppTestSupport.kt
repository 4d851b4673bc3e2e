package com.cysator.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cysator.app.data.Prefs
import com.cysator.app.ui.ParkViewModel
import org.robolectric.util.ReflectionHelpers

internal val app: Context get() = ApplicationProvider.getApplicationContext()

/** Starts MainActivity as the launcher does; past the first run's onboarding unless [firstRun]. */
internal fun launchApp(intent: Intent = Intent(app, MainActivity::class.java), firstRun: Boolean = false): ActivityScenario<MainActivity> {
    if (!firstRun) Prefs.setOnboarded(app, true)
    // Lifecycle keeps its first AndroidViewModelFactory, and with it an earlier test's Application, in a static.
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    return ActivityScenario.launch(intent)
}

/** The activity's own model, the one its screens compose. */
internal val ActivityScenario<MainActivity>.vm: ParkViewModel
    get() {
        var model: ParkViewModel? = null
        onActivity { model = ViewModelProvider(it)[ParkViewModel::class.java] }
        return model!!
    }

/** How many lines the on-screen [text] is laid out in. */
internal fun ComposeTestRule.lineCount(text: String): Int {
    val layouts = mutableListOf<TextLayoutResult>()
    onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
    return layouts.single().lineCount
}
