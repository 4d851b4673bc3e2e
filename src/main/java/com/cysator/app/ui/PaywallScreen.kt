package com.cysator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cysator.app.R
import com.cysator.app.data.BillingManager

/** Premium upsell: perks, the three tiers with Play prices, buy, restore and the legal links. */
@Composable
fun PaywallScreen(vm: ParkViewModel, onClose: (() -> Unit)? = null, onPurchase: (String) -> Unit) {
    val ctx = LocalContext.current
    var selected by remember { mutableStateOf(BillingManager.YEARLY) }
    Column(
        Modifier.fillMaxSize().background(Brand.background).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.premium_title), color = Brand.primaryText, fontSize = 26.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            if (onClose != null) IconButton(onClick = onClose) {
                Icon(Icons.Filled.Close, stringResource(R.string.close), tint = Brand.primaryText)
            }
        }
        Text(stringResource(R.string.premium_subtitle), color = Brand.secondary, fontSize = 15.sp)
        val unlimited = stringResource(R.string.cmp_unlimited)
        val included = stringResource(R.string.cmp_included)
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Brand.surface).padding(14.dp)) {
            PerkComparisonTable(listOf(
                CompareRow(Icons.Filled.DirectionsCar, stringResource(R.string.perk_vehicles_t), stringResource(R.string.cmp_vehicles), unlimited),
                CompareRow(Icons.Filled.History, stringResource(R.string.perk_history_t), stringResource(R.string.cmp_last5), unlimited),
                CompareRow(Icons.Filled.DocumentScanner, stringResource(R.string.perk_scan_t), stringResource(R.string.cmp_scan_free), unlimited),
                CompareRow(Icons.Filled.ViewInAr, stringResource(R.string.perk_ar_t), included, included),
            ))
        }
        Text(stringResource(R.string.cmp_everything), color = Brand.secondary, fontSize = 13.sp)
        for ((id, title) in listOf(
            BillingManager.MONTHLY to R.string.tier_monthly,
            BillingManager.YEARLY to R.string.tier_yearly,
            BillingManager.LIFETIME to R.string.tier_lifetime,
        )) {
            val on = id == selected
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Brand.surface)
                    .border(if (on) 2.dp else 0.5.dp, if (on) Brand.primaryText else Brand.separator, RoundedCornerShape(12.dp))
                    .clickable { selected = id }.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(title), color = Brand.primaryText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        if (id == BillingManager.YEARLY) {
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.best_value), color = Brand.success, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    vm.billing.trialPeriodFor(id)?.let {
                        Text(stringResource(R.string.trial_days, java.time.Period.parse(it).days), color = Brand.secondary, fontSize = 12.sp)
                    }
                }
                Text(vm.billing.prices[id] ?: stringResource(R.string.prices_loading), color = Brand.primaryText, fontSize = 15.sp,
                    textAlign = TextAlign.End, modifier = Modifier.weight(1f).padding(start = 8.dp))
            }
        }
        PrimaryButton(stringResource(R.string.upgrade_premium), Icons.Filled.WorkspacePremium, upgradeClick(onPurchase, selected))
        Text(stringResource(R.string.restore_purchase), color = Brand.primaryText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable(onClick = RestoreClickAction(vm, ctx)))
        Text(stringResource(R.string.iap_legal), color = Brand.secondary, fontSize = 11.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(stringResource(R.string.privacy_policy), color = Brand.secondary, fontSize = 13.sp,
                modifier = Modifier.clickable(onClick = OpenLegalPrivacyAction(vm)))
            Text(stringResource(R.string.terms), color = Brand.secondary, fontSize = 13.sp,
                modifier = Modifier.clickable(onClick = OpenLegalTermsAction(vm)))
        }
    }
}
