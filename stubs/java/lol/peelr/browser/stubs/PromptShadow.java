/*
 * Stands in for the fingerprint hardware's answer under Robolectric. Robolectric's
 * ShadowBiometricPrompt reports a successful authentication without the CryptoObject the prompt
 * was started with; a device hands that object back, its key now usable. This shadow keeps
 * Robolectric's (authenticateCurrentSessionSuccessfully and the rest) and hands it back.
 */
package lol.peelr.browser.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.Executor;

@Implements(value = BiometricPrompt.class, minSdk = 30)
public class PromptShadow extends ShadowBiometricPrompt {

    @Implementation
    @Override
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
            Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        super.authenticate(crypto, cancel, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(
                        BiometricPrompt.AuthenticationResult.class,
                        ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                        ClassParameter.from(int.class, r.getAuthenticationType())));
            }
            @Override public void onAuthenticationError(int code, CharSequence msg) {
                callback.onAuthenticationError(code, msg);
            }
            @Override public void onAuthenticationFailed() { callback.onAuthenticationFailed(); }
        });
    }
}
