/*
 * Entry activity that turns incoming intents into one-shot Compose state and passes it to AppRoot
 * under a theme read from saved UI preferences. onCreate reads the launch intent and onNewIntent
 * reads later intents, each filling the same fields: an auth callback URI, a push run id and an
 * app-link route. AppRoot reads each value and clears it through the matching consume callback.
 * The push permission request, the resume count and the theme choice reach AppRoot the same way.
 */
package rs.galrezo.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    /**
     * Each nullable field holds one pending event; the matching onXConsumed lambda in setContent
     * sets it back to null, so the same event is not delivered again on the next recomposition.
     */
    private var authCallback by mutableStateOf<Uri?>(null)
    private var pushRunId by mutableStateOf<Int?>(null)
    private var appLinkTarget by mutableStateOf<AppLinkRoute?>(null)
    private var pushPermissionResult by mutableStateOf<Boolean?>(null)
    /**
     * Goes up on every onResume, including the first after onCreate, so AppRoot gets a new value
     * each time the activity returns to the foreground.
     */
    private var foregroundCount by mutableIntStateOf(0)
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private val pushPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        pushPermissionResult = granted
    }

    override fun onResume() {
        super.onResume()
        foregroundCount += 1
    }

    private fun requestPushPermission() {
        // The runtime notification permission exists only from API 33. Below that, or when it is
        // already granted, true is reported at once without a dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            pushPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            pushPermissionResult = true
        }
    }

    // Run id from the int extra, falling back to a numeric string extra; non-positive ids are ignored.
    private fun extractPushRun(intent: Intent): Int? =
        intent.getIntExtra("push_run_id", 0).takeIf { it > 0 }
            ?: intent.getStringExtra("run_id")?.toIntOrNull()?.takeIf { it > 0 }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's stored intent so later reads of `intent` see this one and not
        // the launch intent.
        setIntent(intent)
        val uri = intent.data
        // Only galrezo://auth links are auth callbacks.
        authCallback = uri?.takeIf { it.scheme == "galrezo" && it.host == "auth" }
        // Overwritten on every new intent, so an intent without a run id clears one that was not
        // yet consumed.
        pushRunId = extractPushRun(intent)
        // Unlike the two fields above, the route is replaced only when the new URI parses, so an
        // intent without a route keeps a pending one. onCreate assigns it directly.
        AppLinks.parse(intent.data)?.let { appLinkTarget = it }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent?.data
        authCallback = uri?.takeIf { it.scheme == "galrezo" && it.host == "auth" }
        pushRunId = extractPushRun(intent)
        appLinkTarget = AppLinks.parse(uri)
        PushNotifications.channel(this)
        // Content is drawn behind the system bars; their colours are set in the SideEffect below.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent {
            val context = LocalContext.current
            val uiPrefs = remember(context) { context.getSharedPreferences("pt_ui_settings", MODE_PRIVATE) }
            // The stored value is read once per composition lifetime and defaults to "dark". Later
            // changes arrive only through onThemeModeChange.
            var themeMode by remember { mutableStateOf(uiPrefs.getString("theme_mode", "dark") ?: "dark") }
            // Any value other than "light" or "system" counts as dark. For example, "system" on a
            // device in light mode gives dark = false.
            val dark = when (themeMode) {
                "light" -> false
                "system" -> isSystemInDarkTheme()
                else -> true
            }
            val palette = if (dark) DarkPalette else LightPalette

            // Runs after every successful composition, so bar icon contrast and colours follow the
            // current theme. Light bar appearance means dark icons, so it is set only when dark is
            // false.
            SideEffect {
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                controller.isAppearanceLightStatusBars = !dark
                controller.isAppearanceLightNavigationBars = !dark
                val barColor = palette.background.toArgb()
                window.statusBarColor = barColor
                window.navigationBarColor = barColor
                window.decorView.setBackgroundColor(barColor)
            }

            // Makes the chosen palette available to everything inside AppRoot through
            // LocalPTPalette.
            CompositionLocalProvider(LocalPTPalette provides palette) {
                // Both schemes map the same palette roles. Only onPrimary is a fixed colour that
                // differs between dark and light.
                MaterialTheme(
                    colorScheme = if (dark) darkColorScheme(
                        primary = palette.accent,
                        onPrimary = Color(0xFF061D17),
                        secondary = palette.muted,
                        background = palette.background,
                        onBackground = palette.text,
                        surface = palette.surface,
                        onSurface = palette.text,
                        surfaceVariant = palette.surface,
                        onSurfaceVariant = palette.muted,
                        error = palette.error,
                        outline = palette.border,
                    ) else lightColorScheme(
                        primary = palette.accent,
                        onPrimary = Color.White,
                        secondary = palette.muted,
                        background = palette.background,
                        onBackground = palette.text,
                        surface = palette.surface,
                        onSurface = palette.text,
                        surfaceVariant = palette.surface,
                        onSurfaceVariant = palette.muted,
                        error = palette.error,
                        outline = palette.border,
                    ),
                ) {
                    AppRoot(
                        themeMode = themeMode,
                        foregroundCount = foregroundCount,
                        onThemeModeChange = { mode ->
                            if (mode in setOf("dark", "light", "system")) {
                                themeMode = mode
                                uiPrefs.edit().putString("theme_mode", mode).apply()
                            }
                        },
                        systemDark = dark,
                        authCallback = authCallback,
                        onAuthCallbackConsumed = { authCallback = null },
                        pushRunId = pushRunId,
                        onPushRunConsumed = { pushRunId = null },
                        appLinkTarget = appLinkTarget,
                        onAppLinkConsumed = { appLinkTarget = null },
                        pushPermissionResult = pushPermissionResult,
                        onPushPermissionConsumed = { pushPermissionResult = null },
                        onRequestPushPermission = { requestPushPermission() },
                    )
                }
            }
        }
    }
}
