package io.ellelio.notifvault

import androidx.biometric.BiometricManager

object LockPolicy {
    /** True for the answers that mean this device can never offer authentication, so the user is not locked out. */
    fun skipAuthentication(available: Int): Boolean = available in setOf(
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED,
        BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED,
    )
}
