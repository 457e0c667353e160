/*
 * Static wrappers for strong-biometric checks and prompts, biometric-bound key generation and
 * edge-to-edge window layout.
 */
package app.core;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.Window;

public abstract class BiometricCompat {
    public static int canAuthenticateStrong(BiometricManager biometricManager) {
        return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    public static BiometricPrompt.Builder allowStrongAuth(BiometricPrompt.Builder builder) {
        return builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    public static void setAuthRequired(KeyGenParameterSpec.Builder builder) {
        // A timeout of 0 requires a strong biometric authentication for every use of the generated
        // key.
        builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
    }

    public static void disableFitSystemWindows(Window window) {
        // With false, content draws behind the system bars, and the app's views must handle the
        // window insets themselves.
        window.setDecorFitsSystemWindows(false);
    }
}
