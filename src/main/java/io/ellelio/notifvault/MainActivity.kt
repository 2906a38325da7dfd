/*
 * Hosts the whole app in one Compose tree and puts it behind an optional device-authentication
 * lock. The view model's settings flows choose the theme and the lock setting. The lock setting
 * drives three things: the secure window flag, a lifecycle observer that calls lock() on ON_STOP,
 * and whether the lock screen covers the navigation host. The lock screen's button runs
 * promptBiometric, which calls the view model's unlock on success and passes any error text back
 * to the lock screen for display.
 */
package io.ellelio.notifvault

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import io.ellelio.notifvault.ui.VaultViewModel
import io.ellelio.notifvault.ui.theme.NotifVaultTheme
import io.ellelio.notifvault.ui.theme.ThemeMode

/**
 * FragmentActivity is required here because the BiometricPrompt constructor used below takes a
 * FragmentActivity.
 */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // viewModel() scopes the instance to the activity, so the unlocked flow keeps its
            // value across recompositions and configuration changes.
            val model: VaultViewModel = viewModel()
            // Until the settings emit, the first frames use the system theme without dynamic
            // color.
            val themeMode by model.settings.themeMode.collectAsStateWithLifecycle(ThemeMode.SYSTEM)
            val dynamic by model.settings.dynamicColor.collectAsStateWithLifecycle(false)
            NotifVaultTheme(themeMode = themeMode, dynamicColor = dynamic) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // Both the secure window flag and the relock follow the biometric-lock setting;
                    // it is null until the setting has loaded.
                    val biometricLock by model.settings.biometricLock.collectAsStateWithLifecycle(null)
                    // collectAsState is called without an initial value, so model.unlocked must be
                    // a StateFlow.
                    val unlocked by model.unlocked.collectAsState()

                    LaunchedEffect(biometricLock) {
                        // While the setting is still null or false, the flag is cleared, so
                        // screenshots and the recents preview are blocked only once the setting
                        // reads true.
                        if (biometricLock == true) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    }

                    // Lock once the app has left the foreground (ON_STOP), and only while the setting is on.
                    val owner = LocalLifecycleOwner.current
                    // The observer lambda captures biometricLock when it is registered. Keying the
                    // effect on it replaces the observer whenever the setting changes; without the
                    // key, a stale value would decide whether to lock.
                    DisposableEffect(owner, biometricLock) {
                        val observer = LifecycleEventObserver { _, event ->
                            if (biometricLock == true && event == Lifecycle.Event.ON_STOP) model.lock()
                        }
                        owner.lifecycle.addObserver(observer)
                        onDispose { owner.lifecycle.removeObserver(observer) }
                    }

                    // Nothing below is composed until the setting has loaded.
                    val lockOn = biometricLock ?: return@Surface
                    // For example, lockOn true and unlocked false gives locked true. With lockOn
                    // false, locked stays false whatever unlocked holds.
                    val locked = lockOn && !unlocked

                    Box(Modifier.fillMaxSize()) {
                        // Hide the vault from accessibility services while locked.
                        Box(Modifier.fillMaxSize().then(if (locked) Modifier.clearAndSetSemantics {} else Modifier)) {
                            // AppNav stays composed under the overlay, so its navigation state is
                            // kept while locked; only its semantics are removed.
                            AppNav(model)
                        }
                        // The lock screen appears instantly and fades out on unlock.
                        AnimatedVisibility(
                            visible = locked,
                            enter = EnterTransition.None,
                            exit = fadeOut(MaterialTheme.motionScheme.defaultEffectsSpec()),
                        ) {
                            // The report lambda is LockScreen's error setter. Success goes
                            // straight to the view model's unlock, which flips locked to false and
                            // starts the fade.
                            LockScreen(onUnlock = { report -> promptBiometric(model::unlock, report) })
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls [onSuccess] right away when [LockPolicy] says authentication can be skipped, otherwise
     * shows the system prompt. [onError] receives null when the user cancels.
     */
    private fun promptBiometric(onSuccess: () -> Unit, onError: (String?) -> Unit) {
        // Allowing device credential alongside weak biometrics lets a PIN, pattern or password
        // unlock the app when no biometric is enrolled.
        val authenticators = BIOMETRIC_WEAK or DEVICE_CREDENTIAL
        val available = BiometricManager.from(this).canAuthenticate(authenticators)
        // The canAuthenticate status decides, through LockPolicy, whether to unlock without any
        // prompt; the early return keeps the prompt from being built in that case.
        if (LockPolicy.skipAuthentication(available)) { onSuccess(); return }

        val prompt = BiometricPrompt(
            this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // These three codes are treated as the user backing out, so the lock screen
                    // gets null and clears its message instead of showing an error.
                    val canceled = errorCode == BiometricPrompt.ERROR_CANCELED ||
                        errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                        errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                    onError(if (canceled) null else errString.toString())
                }
            },
        )
        // Report a failing authenticate() call instead of swallowing it.
        runCatching {
            // If the thrown exception has no message, onError also receives null, and the lock
            // screen then shows no text, just as after a cancel.
            prompt.authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Kleene Petze entsperren")
                    .setAllowedAuthenticators(authenticators)
                    .build(),
            )
        }.onFailure { onError(it.message) }
    }
}

/**
 * Full-screen, opaque lock screen shown while the vault is locked.
 */
@Composable
private fun LockScreen(onUnlock: (onError: (String?) -> Unit) -> Unit) {
    // The message survives recomposition but is dropped when AnimatedVisibility removes LockScreen
    // after the fade, so each new lock starts with no message.
    var error by remember { mutableStateOf<String?>(null) }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Kleene Petze ist gesperrt", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(16.dp))
            // The message is shown only when non-null.
            error?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            Spacer(Modifier.height(16.dp))
            // Each press starts a new prompt; its result replaces the previous message or clears
            // it.
            Button(onClick = { onUnlock { error = it } }) {
                Text("Entsperren")
            }
        }
    }
}
