/*
 * Sets up the app-wide Material 3 theme: a dark colour scheme with four roles taken from Brand,
 * and Material's default type scale with every style switched to the nunito font. UI wrapped in
 * CysaTorTheme gets both through MaterialTheme, so Material components pick up the colours and
 * fonts without being passed them.
 */
package com.cysator.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Material's default type scale. Each style below is a copy of its default with only fontFamily
 * changed, so sizes, weights and line heights stay as they were.
 */
private val base = Typography()

/** Material's type scale, set in the app font. */
private val typography = Typography(
    displayLarge = base.displayLarge.copy(fontFamily = nunito),
    displayMedium = base.displayMedium.copy(fontFamily = nunito),
    displaySmall = base.displaySmall.copy(fontFamily = nunito),
    headlineLarge = base.headlineLarge.copy(fontFamily = nunito),
    headlineMedium = base.headlineMedium.copy(fontFamily = nunito),
    headlineSmall = base.headlineSmall.copy(fontFamily = nunito),
    titleLarge = base.titleLarge.copy(fontFamily = nunito),
    titleMedium = base.titleMedium.copy(fontFamily = nunito),
    titleSmall = base.titleSmall.copy(fontFamily = nunito),
    bodyLarge = base.bodyLarge.copy(fontFamily = nunito),
    bodyMedium = base.bodyMedium.copy(fontFamily = nunito),
    bodySmall = base.bodySmall.copy(fontFamily = nunito),
    labelLarge = base.labelLarge.copy(fontFamily = nunito),
    labelMedium = base.labelMedium.copy(fontFamily = nunito),
    labelSmall = base.labelSmall.copy(fontFamily = nunito),
)

/** The app theme: dark, built from the Brand palette. */
@Composable
fun CysaTorTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            background = Brand.background,
            surface = Brand.surface,
            primary = Brand.primaryText,
            onPrimary = Brand.onPrimary,
        ),
        typography = typography,
        content = content,
    )
}
