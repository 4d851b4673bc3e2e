package com.cysator.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cysator.app.R

/** Privacy policy or terms, back to where it was opened from. */
@Composable
fun LegalScreen(vm: ParkViewModel) {
    ScreenScaffold(
        title = stringResource(if (vm.legalShowTerms) R.string.terms else R.string.privacy_policy),
        onBack = { vm.route = vm.legalFrom },
    ) {
        Spacer(Modifier.height(8.dp))
        Text(stringResource(if (vm.legalShowTerms) R.string.iap_legal else R.string.on_device_note),
            color = Brand.primaryText, fontSize = 15.sp)
    }
}
