package com.cysator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cysator.app.R
import kotlinx.coroutines.launch

/** First run: what the app does, the live barometer, and the permissions it needs. */
@Composable
fun OnboardingScreen(vm: ParkViewModel, onAllow: () -> Unit, onOpenSettings: () -> Unit) {
    val pager = rememberPagerState(pageCount = OnboardingPageCount)
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().background(Brand.background).padding(16.dp)) {
        HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { page ->
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Spacer(Modifier.height(24.dp))
                when (page) {
                    0 -> {
                        ObTitle(stringResource(R.string.ob_title1))
                        ObBody(stringResource(R.string.ob_body1))
                        ObBody(stringResource(R.string.tagline))
                    }
                    1 -> {
                        LaunchedEffect(Unit, block = OnboardingStartPreview(vm))
                        ObTitle(stringResource(R.string.ob_title2))
                        ObBody(stringResource(R.string.ob_body2))
                        val hpa = vm.currentPressureHpa
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Brand.surface)
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Filled.Speed, null, tint = Brand.primaryText)
                            Spacer(Modifier.width(12.dp))
                            Text(
                                if (hpa != null) stringResource(R.string.ob_baro_live, hpa) else stringResource(R.string.ob_baro_hint),
                                color = Brand.primaryText, fontSize = 15.sp,
                            )
                        }
                    }
                    else -> {
                        ObTitle(stringResource(R.string.ob_permissions))
                        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Brand.surface)) {
                            PermRow(Icons.Filled.LocationOn, stringResource(R.string.perm_location),
                                stringResource(R.string.perm_location_sub), vm.locationGranted, onAllow)
                            PermRow(Icons.AutoMirrored.Filled.DirectionsWalk, stringResource(R.string.perm_activity),
                                stringResource(R.string.perm_activity_sub), vm.activityGranted, onAllow)
                        }
                        // Asked once and still missing: the system prompt may not show again.
                        if (vm.permissionsAsked && vm.sensingNeedsAttention) {
                            Text(stringResource(R.string.diag_open_settings), color = Brand.primaryText,
                                fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.clickable(onClick = onOpenSettings).padding(vertical = 6.dp))
                        }
                        ObBody(stringResource(R.string.ob_privacy))
                        Text(stringResource(R.string.on_device_note), color = Brand.secondary, fontSize = 13.sp)
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        if (pager.currentPage < OnboardingPageCount() - 1) {
            PrimaryButton(stringResource(R.string.ob_continue), Icons.AutoMirrored.Filled.ArrowForward) {
                scope.launch(block = OnboardingAdvancePage(pager))
            }
        } else {
            PrimaryButton(
                stringResource(if (!vm.sensingNeedsAttention) R.string.ob_get_started else R.string.ob_continue_anyway),
                Icons.Filled.CheckCircle,
            ) { vm.completeOnboarding() }
        }
    }
}

@Composable
private fun ObTitle(text: String) =
    Text(text, color = Brand.primaryText, fontSize = 28.sp, fontWeight = FontWeight.Bold)

@Composable
private fun ObBody(text: String) =
    Text(text, color = Brand.secondary, fontSize = 16.sp)

/** A permission: icon, name and why, then granted or an allow button. */
@Composable
internal fun PermRow(icon: ImageVector, title: String, sub: String, granted: Boolean, onAllow: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = Brand.primaryText)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Brand.primaryText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(sub, color = Brand.secondary, fontSize = 12.sp)
        }
        Spacer(Modifier.width(8.dp))
        if (granted) {
            Text(stringResource(R.string.granted), color = Brand.success, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        } else {
            Text(stringResource(R.string.allow), color = Brand.onPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(CircleShape).background(Brand.primaryText).clickable(onClick = onAllow)
                    .padding(horizontal = 14.dp, vertical = 7.dp))
        }
    }
}
