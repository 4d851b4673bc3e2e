/*
 * Hosts the app's Compose UI in one activity: the composition reads flags and the route from a
 * ParkViewModel, picks exactly one screen and one system-back action from them, and hands each
 * screen callbacks that reach back into this activity. Runtime permission, billing, camera and
 * photo-picker results come back through activity-result launchers; permission state is re-read
 * and written into the model instead of being passed along. A photo request stores its callback in
 * the model before any picker opens; the result is decoded, downscaled, turned upright, delivered
 * once and then cleared. Intent actions and demo extras are applied on first composition and on
 * each new intent, then removed from the intent so a recreated activity does not replay them.
 */
package com.cysator.app

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cysator.app.data.LocaleUtil
import com.cysator.app.data.Prefs
import com.cysator.app.ui.ARScreen
import com.cysator.app.ui.AddEditVehicleScreen
import com.cysator.app.ui.Brand
import com.cysator.app.ui.DiagnosticsScreen
import com.cysator.app.ui.FindCarScreen
import com.cysator.app.ui.GarageScreen
import com.cysator.app.ui.HistoryScreen
import com.cysator.app.ui.HomeScreen
import com.cysator.app.ui.LegalScreen
import com.cysator.app.ui.OnboardingScreen
import com.cysator.app.ui.PaywallScreen
import com.cysator.app.ui.CysaTorTheme
import com.cysator.app.ui.ParkViewModel
import com.cysator.app.ui.SettingsScreen
import com.cysator.app.ui.VehicleDetailScreen
import java.io.File

class MainActivity : ComponentActivity() {

    /** Set once the ViewModel exists; used by dialog/permission callbacks. */
    private var model: ParkViewModel? = null

    // Held by the model, which outlives a recreated activity, so a photo that comes back after the
    // phone turns still reaches the screen that asked for it.
    private var pendingPhoto: ((Bitmap) -> Unit)?
        get() = ViewModelProvider(this)[ParkViewModel::class.java].pendingPhoto
        set(value) { ViewModelProvider(this)[ParkViewModel::class.java].pendingPhoto = value }
    /**
     * Content URI of the file the camera writes into; it is saved and restored across recreation
     * because the TakePicture result only reports success, not where the image went.
     */
    private var cameraUri: Uri? = null

    /**
     * The result map is ignored; refreshPermissions reads the live grant state instead, so the
     * model also sees grants changed outside this prompt.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { refreshPermissions() }

    /**
     * A null uri means the user backed out of the picker; clearing pendingPhoto drops the screen
     * callback that pickPhoto stored.
     */
    private val photoPicker = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) loadAndAttachPhoto(uri) else pendingPhoto = null }

    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok ->
        // A cancel drops the callback, so the model holds no screen it captured.
        if (ok) cameraUri?.let { loadAndAttachPhoto(it) } else pendingPhoto = null
    }

    private val notificationLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* best-effort; nothing else to do if denied */ }

    /**
     * Wrapping before super makes getString and every other resource lookup in this activity use
     * the context that LocaleUtil.wrap returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleUtil.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before the recreated activity receives the pending TakePicture result, since
        // cameraLauncher reads it.
        cameraUri = savedInstanceState?.getString("cameraUri")?.let(Uri::parse)
        enableEdgeToEdge()
        setContent {
            CysaTorTheme {
                // This resolves the same activity-scoped instance that ViewModelProvider(this)
                // returns in pendingPhoto, so both reach one shared model.
                val vm: ParkViewModel = viewModel()
                model = vm

                // onResume can run before this first composition assigns model, so its
                // refreshPermissions returns early; this pass fills the permission flags once
                // model exists.
                LaunchedEffect(Unit) {
                    refreshPermissions()
                    applyDemoExtras(vm)
                }

                // Android 13+ notification consent prompt.
                LaunchedEffect(vm.askNotifPermission) {
                    // Resetting the flag restarts the effect with false, which then does nothing
                    // until the model asks again.
                    if (vm.askNotifPermission) {
                        requestNotificationPermissionIfNeeded()
                        vm.askNotifPermission = false
                    }
                }
                LaunchedEffect(vm.premium) {
                    // Once premium becomes true, both the modal paywall and the PAYWALL route are
                    // closed, so a completed purchase leaves no paywall showing.
                    if (vm.premium) {
                        vm.showPaywall = false
                        if (vm.route == ParkViewModel.Route.PAYWALL) vm.route = ParkViewModel.Route.HOME
                    }
                }
                when {
                    // The first matching branch wins, in the same order as screenKey below, so
                    // back always acts on the screen that is shown; onboarding registers no
                    // handler and back keeps its default behaviour.
                    vm.showOnboarding -> {}
                    vm.showPaywall -> BackHandler { vm.showPaywall = false }
                    vm.showAR -> BackHandler { vm.showAR = false }
                    // Back out of the finding chain.
                    vm.phase == ParkViewModel.Phase.NAVIGATING ||
                        vm.phase == ParkViewModel.Phase.ARRIVED -> BackHandler { vm.stopNavigating() }
                    // Returns to whichever route opened the legal page rather than always going to
                    // Home.
                    vm.route == ParkViewModel.Route.LEGAL -> BackHandler { vm.route = vm.legalFrom }
                    // System back returns to Home instead of quitting the app.
                    vm.route != ParkViewModel.Route.HOME -> BackHandler { vm.route = ParkViewModel.Route.HOME }
                }

                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Brand.background)
                        .windowInsetsPadding(WindowInsets.systemBars),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The key drives the transition, so a screen change or
                    // modal appearing glides in instead of hard-cutting.
                    val screenKey = when {
                        // The priority order matches the BackHandler choice above: onboarding,
                        // then paywall, then AR, then the finding phases, then the route.
                        vm.showOnboarding -> "onboarding"
                        vm.showPaywall -> "paywall"
                        vm.showAR -> "ar"
                        vm.phase == ParkViewModel.Phase.NAVIGATING ||
                            vm.phase == ParkViewModel.Phase.ARRIVED -> "find"
                        else -> "route:${vm.route.name}"
                    }
                    // Entering content fades in over 240 ms while sliding up from 1/22 of its
                    // height below (an 880 px tall screen starts 40 px low); the old content fades
                    // out over 160 ms.
                    AnimatedContent(
                        targetState = screenKey,
                        transitionSpec = {
                            fadeIn(tween(240)) +
                                slideInVertically(tween(280)) { it / 22 } togetherWith
                                fadeOut(tween(160))
                        },
                        label = "screen",
                    ) { key ->
                        when {
                            // Both buttons go through requestPermissions, which itself decides
                            // between the system prompt and app settings.
                            key == "onboarding" -> OnboardingScreen(
                                vm = vm,
                                onAllow = { requestPermissions() },
                                onOpenSettings = { requestPermissions() },
                            )
                            key == "paywall" -> PaywallScreen(
                                vm = vm,
                                onClose = { vm.showPaywall = false },
                                onPurchase = { purchase(it) },
                            )
                            key == "ar" -> ARScreen(vm = vm, onClose = { vm.showAR = false })
                            key == "find" -> FindCarScreen(vm)
                            key == "route:HISTORY" -> HistoryScreen(vm) { vm.route = ParkViewModel.Route.HOME }
                            key == "route:SETTINGS" -> SettingsScreen(vm) { requestPermissions() }
                            // Adding and editing a vehicle use the same screen.
                            key == "route:ADD_VEHICLE" || key == "route:EDIT_VEHICLE" ->
                                AddEditVehicleScreen(vm) { pickPhoto(it) }
                            key == "route:LEGAL" -> LegalScreen(vm)
                            key == "route:GARAGE" -> GarageScreen(vm)
                            key == "route:DETAIL" -> VehicleDetailScreen(vm) { pickPhoto(it) }
                            // Reached through the route rather than the showPaywall flag, so
                            // system back is handled by the route branch and goes to Home.
                            key == "route:PAYWALL" -> PaywallScreen(vm, onPurchase = { purchase(it) })
                            key == "route:DIAGNOSTICS" -> DiagnosticsScreen(vm)
                            else -> HomeScreen(vm, onAllow = { requestPermissions() }) { pickPhoto(it) }
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume re-reads permissions, billing and stored data, so changes made in system
        // settings or elsewhere while the app was away show up; the model calls are skipped while
        // model is still null.
        ParkViewModel.foreground = true
        refreshPermissions()
        model?.billing?.refresh()
        model?.reloadFromStore()
        model?.ensureDetectionForeground()
    }

    override fun onPause() {
        super.onPause()
        // Cleared on every pause, so the flag is true only between onResume and onPause.
        ParkViewModel.foreground = false
    }

    /**
     * A null cameraUri is stored as a null string, which the let in onCreate turns back into null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The camera may still be writing this file when the activity is recreated.
        outState.putString("cameraUri", cameraUri?.toString())
    }

    /** Re-applies intent actions and demo extras to the live model. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes applyDemoExtras read the new one rather than the
        // intent that started the activity.
        setIntent(intent)
        model?.let { applyDemoExtras(it) }
    }

    // MARK: - Permissions

    /**
     * Request fine location, activity recognition (29+) and Bluetooth
     * connect (31+) together.
     */
    private fun requestPermissions() {
        // If consent was already asked and something required is denied with
        // the system prompt exhausted (won't show again), send the user to
        // app settings instead of silently doing nothing.
        val needed = buildList {
            // The list grows with the OS level: one permission below API 29, two on 29–30 and
            // three on 31 and above.
            add(ACCESS_FINE_LOCATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(ACTIVITY_RECOGNITION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(BLUETOOTH_CONNECT)
        }
        val missing = needed.filterNot { granted(it) }
        // App settings open only when all three hold: consent was asked before, something is still
        // missing, and no missing permission would show a rationale. A first tap therefore always
        // shows the system prompt; after repeated denials the rationale check turns false and
        // settings open instead.
        if (Prefs.permissionsAsked(this) && missing.isNotEmpty() &&
            missing.none { shouldShowRequestPermissionRationale(it) }
        ) {
            openAppSettings()
            return
        }
        // The whole needed list is requested, including permissions already granted.
        Prefs.setPermissionsAsked(this, true)
        permissionLauncher.launch(needed.toTypedArray())
    }

    private fun openAppSettings() {
        // If no activity handles the settings intent, the exception is swallowed and the tap does
        // nothing.
        runCatching {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null)),
            )
        }
    }

    // MARK: - Billing

    private fun purchase(id: String) {
        // A missing model or billing object counts as a failed launch, so the user sees the
        // prices-loading toast instead.
        val ok = model?.billing?.launchPurchase(this, id) ?: false
        if (!ok) Toast.makeText(this, getString(R.string.prices_loading), Toast.LENGTH_SHORT).show()
    }

    // MARK: - Photos

    /**
     * Ask camera or library, then hand the downscaled bitmap to [onPicked].
     */
    private fun pickPhoto(onPicked: (Bitmap) -> Unit) {
        // Stored in the model before any dialog opens, so a result that arrives after the activity
        // is recreated can still reach the screen that asked.
        pendingPhoto = onPicked
        // No camera would launch a dead URI — library only.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            launchLibrary(); return
        }
        // The item index follows the array order: 0 is the camera, 1 the library.
        AlertDialog.Builder(this)
            .setTitle(R.string.add_photo)
            .setItems(
                arrayOf(getString(R.string.photo_take), getString(R.string.photo_library)),
            ) { _, which ->
                if (which == 0) launchCamera() else launchLibrary()
            }
            .show()
    }

    private fun launchLibrary() {
        photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    /**
     * Any failure here, including getUriForFile throwing when no FileProvider is declared for this
     * authority, falls back to the library; the timestamp keeps each capture in its own file under
     * the cache's images folder.
     */
    private fun launchCamera() = runCatching {
        val dir = File(cacheDir, "images").apply { mkdirs() }
        val file = File(dir, "cap_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        // Set before launching so onSaveInstanceState can save it if the activity is torn down
        // while the camera is open.
        cameraUri = uri
        cameraLauncher.launch(uri)
    }.onFailure { launchLibrary() } // no camera app available → fall back

    private fun loadAndAttachPhoto(uri: Uri) {
        // Stays false on an exception, a null stream, a failed decode or a missing callback; each
        // of these leads to the failure toast.
        var attached = false
        runCatching {
            // Subsample while decoding so large photos never load in full.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This pass fills only outWidth and outHeight; if the stream cannot be opened, they
            // keep their negative defaults and the sample stays 1.
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            val maxDim = 2048
            var sample = 1
            // The sample keeps doubling while one more halving would still leave at least 2048 px,
            // so the decoded longest side ends below 4096. Example: 8000 px gives 4000 at sample 2
            // and stops because 2000 < 2048; a 4000 px image stays at sample 1.
            while (bounds.run { maxOf(outWidth, outHeight) } / (sample * 2) >= maxDim) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            // A fresh stream is opened because the bounds pass already consumed the previous one;
            // a null decode leaves attached false.
            val full = contentResolver.openInputStream(uri)
                ?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return@runCatching
            // Bake the EXIF rotation so the bitmap is upright (e.g. a landscape
            // shot taken in portrait comes back rotated).
            val turn = contentResolver.openInputStream(uri)?.use { input ->
                when (ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
                )) {
                    // Only the three plain rotations are applied; mirrored and other orientations
                    // count as 0 and leave the bitmap unrotated.
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } ?: 0f
            // createBitmap can return the source itself, so the original is recycled only when a
            // new bitmap was made.
            val bitmap = if (turn != 0f) {
                val matrix = Matrix().apply { postRotate(turn) }
                Bitmap.createBitmap(full, 0, 0, full.width, full.height, matrix, true)
                    .also { if (it !== full) full.recycle() }
            } else full
            // With no callback pending (the process was restarted meanwhile) the photo is not
            // attached, and the toast says so.
            pendingPhoto?.invoke(bitmap) ?: return@runCatching
            // Reached only after the callback was actually invoked.
            attached = true
        }
        // Tell the user when the photo couldn't be loaded.
        if (!attached) {
            // Shown for every failure path above, including exceptions caught by runCatching.
            Toast.makeText(this, getString(R.string.photo_load_failed), Toast.LENGTH_SHORT).show()
        }
        // Cleared after every delivered result, so each callback is used at most once. A cancelled
        // picker returns a null uri, never reaches here and clears it itself.
        pendingPhoto = null
    }

    // MARK: - Model mirroring

    private fun requestNotificationPermissionIfNeeded() {
        // Below API 33 notifications need no runtime permission, so no prompt is launched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !granted(POST_NOTIFICATIONS)
        ) {
            notificationLauncher.launch(POST_NOTIFICATIONS)
        }
    }

    private fun refreshPermissions() {
        // Does nothing until the composition has assigned model.
        val vm = model ?: return
        vm.locationGranted = granted(ACCESS_FINE_LOCATION)
        // Below API 29 activity recognition is not a runtime permission, so it counts as granted;
        // Bluetooth is requested but not mirrored into the model.
        vm.activityGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            granted(ACTIVITY_RECOGNITION)
        } else true
        vm.permissionsAsked = Prefs.permissionsAsked(this)
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    // MARK: - Demo / intent overrides

    private fun applyDemoExtras(vm: ParkViewModel) {
        // Intent actions deep-link straight to saving or finding.
        when (intent?.action) {
            "com.cysator.app.action.SAVE" ->
                if (vm.phase == ParkViewModel.Phase.IDLE) vm.saveParkingHere()
            "com.cysator.app.action.FIND" ->
                if (vm.phase == ParkViewModel.Phase.PARKED) vm.startFindingCar()
        }
        // Cleared like the find extra below, so a recreated activity does not save or find again.
        intent?.action = null
        // A separate string extra also starts finding, under the same PARKED check as the FIND
        // action.
        if (intent?.getStringExtra("action") == "find") {
            if (vm.phase == ParkViewModel.Phase.PARKED) vm.startFindingCar()
            intent?.removeExtra("action")
        }
        // Any demo value, including one no branch below recognises, marks the session as a demo.
        if (intent?.getStringExtra("demo") != null) vm.markDemoSession()
        when (intent?.getStringExtra("demo")) {
            "parked" -> {
                vm.completeOnboarding()
                // demo is passed in every demo branch, unlike the plain SAVE action.
                if (vm.phase == ParkViewModel.Phase.IDLE) vm.saveParkingHere(demo = true)
            }
            "navigating" -> {
                vm.completeOnboarding()
                if (vm.phase == ParkViewModel.Phase.IDLE) vm.saveParkingHere(demo = true)
                // Finding starts without checking the phase, which relies on the save just above
                // to leave the model parked.
                vm.startFindingCar()
            }
            "ar" -> {
                vm.completeOnboarding()
                if (vm.phase == ParkViewModel.Phase.IDLE) vm.saveParkingHere(demo = true)
                vm.startFindingCar()
                // AR opens on top of navigation, so the first back press closes AR and the next
                // one stops navigating.
                vm.showAR = true
            }
            "history" -> {
                vm.completeOnboarding()
                // The history is seeded before the current spot is saved.
                vm.seedDemoHistory()
                if (vm.phase == ParkViewModel.Phase.IDLE) vm.saveParkingHere(demo = true)
                vm.route = ParkViewModel.Route.HISTORY
            }
            "garage" -> {
                vm.completeOnboarding()
                vm.seedDemoGarage()
                vm.route = ParkViewModel.Route.GARAGE
            }
            "detail" -> {
                vm.completeOnboarding()
                if (vm.phase == ParkViewModel.Phase.IDLE) vm.saveParkingHere(demo = true)
                vm.route = ParkViewModel.Route.DETAIL
            }
        }
        // Removed for every value, so the LaunchedEffect that runs again in a recreated activity
        // finds nothing to replay.
        intent?.removeExtra("demo")
    }
}
