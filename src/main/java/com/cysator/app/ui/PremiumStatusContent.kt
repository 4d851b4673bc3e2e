/*
 * Draws the premium section as a composable function object, so it can be passed anywhere a
 * composable lambda is expected. Each invocation reads vm.premium and picks one of two layouts.
 * The non-premium layout hands its taps to OpenPaywallAction and SettingsRestoreAction. The view
 * model, and for restore the context, passed in here are forwarded to those actions.
 */
package com.cysator.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cysator.app.R

/**
 * Premium status block — active state when [ParkViewModel.premium] is true,
 * otherwise an "Upgrade" row + restore text.
 */
internal class PremiumStatusContent(
    private val vm: ParkViewModel,
    private val ctx: Context,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (vm.premium) {
            val premiumActive = stringResource(R.string.premium_active)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null contentDescription leaves the icon out of accessibility output; the text
                // beside it carries the meaning.
                Icon(
                        Icons.Filled.WorkspacePremium,
                        contentDescription = null,
                        tint = Brand.primaryText
                )
                Spacer(Modifier.width(8.dp))
                Text(
                        premiumActive,
                        color = Brand.primaryText,
                        fontWeight = FontWeight.SemiBold
                )
            }
        } else {
            // Both labels are resolved up front during composition and then used inside the
            // Column's content.
            val upgrade = stringResource(R.string.upgrade_premium)
            val restorePurchase = stringResource(R.string.restore_purchase)
            Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
            ) {
                // The clickable modifier sits on the whole Row, so the icon, the label and the
                // chevron all open the paywall.
                Row(
                        Modifier.clickable(onClick = OpenPaywallAction(vm)),
                        verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                            Icons.Filled.WorkspacePremium,
                            contentDescription = null,
                            tint = Brand.primaryText
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                            upgrade,
                            modifier = Modifier.weight(1f),
                            color = Brand.primaryText,
                            fontWeight = FontWeight.SemiBold
                    )
                    Icon(
                            Icons.Filled.ChevronRight,
                            contentDescription = null,
                            tint = Brand.secondary
                    )
                }
                // Only this text is tappable for restore, and it is styled smaller and in the
                // secondary colour to set it below the upgrade row.
                Text(
                        restorePurchase,
                        modifier = Modifier.clickable(onClick = SettingsRestoreAction(vm, ctx)),
                        color = Brand.secondary,
                        fontSize = 14.sp
                )
            }
        }
    }
}
