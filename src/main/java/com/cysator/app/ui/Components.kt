/*
 * Supplies the shared building blocks the screens are drawn with: a scrolling page frame with back
 * arrow and title, pill-shaped buttons and chips, text fields that show a placeholder while empty,
 * a rounded field box, a clickable label and value row, the parking-note field and a titled
 * section card. All of them use Brand colours and mostly the nunito font. They chain modifiers in
 * the order clip, background, clickable, padding, so the fill and the touch ripple follow the
 * rounded shape and the padding only insets the content.
 */
package com.cysator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cysator.app.R

/** Screen frame: black canvas, back arrow + title, then the scrolling content. */
@Composable
fun ScreenScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding, so the padding scrolls with the content. Because this
    // column scrolls, its children are measured with unbounded height, and a lazy list nested
    // inside it must cap its own height.
    Column(
        Modifier.fillMaxSize().background(Brand.background)
            .verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Padding after clickable keeps the whole 40dp circle as the touch and ripple area
            // while the arrow is drawn inset within it. The close string doubles as the icon's
            // description.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.close),
                Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onBack).padding(8.dp),
                tint = Brand.primaryText)
            Spacer(Modifier.width(8.dp))
            Text(title, color = Brand.primaryText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        content()
    }
}

/** Full-width white pill button with an icon. */
@Composable
fun PrimaryButton(text: String, icon: ImageVector, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(CircleShape).background(Brand.primaryText)
            .clickable(onClick = onClick).padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = Brand.onPrimary)
        Spacer(Modifier.width(8.dp))
        Text(text, color = Brand.onPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Small rounded chip: icon + text in the given tint. */
@Composable
fun Pill(text: String, icon: ImageVector, tint: Color) {
    Row(
        Modifier.clip(CircleShape).background(Brand.fill).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(14.dp), tint = tint)
        Spacer(Modifier.width(6.dp))
        Text(text, color = tint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Single-line text field showing the placeholder while empty; mono for plates. */
@Composable
fun InlineField(value: String, placeholder: String, onChange: (String) -> Unit, mono: Boolean = false) {
    // The caller owns value. The field shows only what it is given, so typed text appears only
    // after onChange feeds it back.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = TextStyle(color = Brand.primaryText, fontSize = 16.sp,
            fontFamily = if (mono) FontFamily.Monospace else nunito),
        cursorBrush = SolidColor(Brand.primaryText),
        decorationBox = { inner ->
            if (value.isEmpty()) Text(placeholder, color = Brand.secondary, fontSize = 16.sp)
            inner()
        },
    )
}

/** Rounded elevated box around a field. */
@Composable
fun FieldBox(content: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Brand.surfaceElevated)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) { content() }
}

/** Label left, value and chevron right; the whole row is clickable. */
@Composable
fun RowField(label: String, value: String, onClick: () -> Unit) {
    // weight(1f) on the label takes the spare width, so the value and chevron stay together at the
    // row's end.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Brand.surfaceElevated)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Brand.primaryText, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(value, color = Brand.secondary, fontSize = 15.sp)
        Icon(Icons.Filled.ChevronRight, null, tint = Brand.secondary)
    }
}

/** Note of the current spot; Done commits it. */
@Composable
fun NoteField(vm: ParkViewModel) {
    val focus = LocalFocusManager.current
    FieldBox {
        // Every keystroke is written straight into vm.note. Nothing is committed until the
        // keyboard's Done action runs.
        BasicTextField(
            value = vm.note,
            onValueChange = { vm.note = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = TextStyle(color = Brand.primaryText, fontSize = 15.sp, fontFamily = nunito),
            cursorBrush = SolidColor(Brand.primaryText),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { vm.commitParking(); focus.clearFocus() }),
            decorationBox = { inner ->
                if (vm.note.isEmpty()) Text(stringResource(R.string.note_hint), color = Brand.secondary, fontSize = 15.sp)
                inner()
            },
        )
    }
}

/** A titled group of rows on Brand.surface; without a title, a gap above it. */
@Composable
internal fun Section(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // The title text carries its own 16dp top margin, so the 12dp spacer is used only for untitled
    // sections.
    if (title != null) {
        Text(title, color = Brand.secondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
    } else Spacer(Modifier.height(12.dp))
    // Passing content straight to this Column spaces the caller's rows 12dp apart inside the
    // rounded card.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Brand.surface).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
}
