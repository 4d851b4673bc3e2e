/*
 * One comparison row: icon, title, and text for free and premium.
 */
package com.cysator.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class CompareRow(val icon: ImageVector, val title: String, val free: String, val premium: String)
