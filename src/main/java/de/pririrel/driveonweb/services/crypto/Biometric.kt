/*
 * Shows a biometric prompt backed by an AES/CBC key in the Android keystore that requires user
 * authentication. start clears the singleton's state, then runs three checks in order: getManagers
 * (secure lock screen and fingerprint permission), generateKey (creates the key under KEY_NAME
 * only if it is missing) and cipherInit (loads the key into a cipher). The prompt appears only if
 * all of them pass. Results arrive on a single background executor and are reposted to the hosting
 * activity's UI thread before success or cancel runs.
 */
package de.pririrel.driveonweb.services.crypto

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.widget.Toast

import androidx.biometric.BiometricPrompt
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.concurrent.Executors

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

object Biometric {
    /**
     * Read when the object is first used, so DowApplication must already be created; otherwise
     * applicationContext() fails on its !!.
     */
    private val context: Context = DowApplication.applicationContext()
    private var started = false
    /**
     * Kept so the prompt callbacks can reach the UI thread; each start replaces it.
     */
    private var activity: FragmentActivity? = null
    private var biometricPrompt: BiometricPrompt? = null
    private var keyStore: KeyStore? = null
    private var cipher: Cipher? = null
    private var keyguardManager: KeyguardManager? = null
    private var keyGenerator: KeyGenerator? = null
    private const val KEY_NAME: String = "DOW_key"
    /**
     * BiometricPrompt delivers its callbacks on this thread, not the main thread, which is why
     * they call runOnUiThread.
     */
    private val promptExecutor = Executors.newSingleThreadExecutor()


    /**
     * Shows the [BiometricPrompt] and calls [success] or [cancel] on the UI thread
     * @param activityCompat - the activity hosting the prompt
     * @param success - called when the authentication succeeded
     * @param cancel - called when the authentication failed or was cancelled
     **/
    fun start(activityCompat: FragmentActivity, success: () -> Unit, cancel: () -> Unit) {
        // The keystore objects are cleared so each start rebuilds them rather than reusing ones
        // from an earlier call.
        started = true
        activity = activityCompat
        keyguardManager = null
        keyStore = null
        keyGenerator = null
        cipher = null


        // If a check fails, a toast is shown and start returns without calling success or cancel.
        if (getManagers()) {
            generateKey()
            // A false result means the key was permanently invalidated and deleted. No prompt is
            // shown and no callback runs, and the next start generates a fresh key because the
            // alias is gone.
            if (cipherInit()) {
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(context.getString(R.string.biometric_title))
                    .setDescription(context.getString(R.string.biometric_message))
                    .setNegativeButtonText(context.getString(R.string.bt_cancel))
                    .build()

                /**
                 * Callback for the [BiometricPrompt]: an error calls [cancel],
                 * a successful authentication calls [success].
                 */
                val biometricCallback =
                    object : BiometricPrompt.AuthenticationCallback() {
                        // Reports unrecoverable errors, including a press of the negative Cancel
                        // button. Single unrecognised attempts go to onAuthenticationFailed, which
                        // is not overridden, so the prompt stays open for another try.
                        override fun onAuthenticationError(
                            errorCode: Int,
                            errString: CharSequence
                        ) {
                            super.onAuthenticationError(errorCode, errString)
                            // If activity is null, neither callback runs.
                            activity?.runOnUiThread {
                                // Switch execution to main thread
                                cancel()
                            }
                        }

                        override fun onAuthenticationSucceeded(
                            result: BiometricPrompt.AuthenticationResult
                        ) {
                            super.onAuthenticationSucceeded(result)
                            activity?.runOnUiThread {
                                // Switch execution to main thread
                                success()
                            }
                        }
                    }
                // The prompt is bound to the given activity's lifecycle.
                biometricPrompt =
                    BiometricPrompt(activityCompat, promptExecutor, biometricCallback)
                try {
                    /**
                     *  Show the [BiometricPrompt]
                     */
                    biometricPrompt?.authenticate(promptInfo)
                } catch (ex: SecurityException) {
                    // Only the exception message is shown; neither success nor cancel is called.
                    Toast.makeText(DowApplication.applicationContext(), ex.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Returns true once the cipher is initialised with the stored key and false only for a
     * permanently invalidated key. Every other checked exception is rethrown as RuntimeException.
     */
    private fun cipherInit(): Boolean {
        /**
         * Get an [AES/CBC/PKCS7Padding] Cipher instance
         */
        cipher = try {
            Cipher.getInstance("AES/CBC/PKCS7Padding")
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get Cipher", e)
        } catch (e: NoSuchPaddingException) {
            throw RuntimeException("Failed to get Cipher", e)
        }

        /**
         * Initialize the cipher for encryption with the stored key.
         * Returns false if the key has been permanently invalidated.
         */
        try {
            // The Android keystore has no backing file, so it is loaded with a null stream.
            keyStore?.load(null)
            val key = keyStore?.getKey(KEY_NAME, null) as SecretKey
            cipher?.init(Cipher.ENCRYPT_MODE, key)
            return true
        } catch (e: KeyPermanentlyInvalidatedException) {
            // Removing the alias lets generateKey create a replacement on the next start.
            keyStore?.deleteEntry(KEY_NAME)
            return false
        } catch (e: KeyStoreException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: CertificateException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: UnrecoverableKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: IOException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: InvalidKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        }
    }

    /**
     * Creates the keystore and generator objects, then generates the key only if its alias is
     * absent.
     */
    private fun generateKey() {
        try {
            /**
             * Obtain the Android [keyStore] that holds the key
             */
            keyStore = KeyStore.getInstance("AndroidKeyStore")
        } catch (exc: Exception) {
            // Only this failure is logged instead of rethrown; keyStore stays null and key
            // generation below is skipped.
            exc.printStackTrace()
        }

        try {
            /**
             * We get a [keyGenerator] for [AES] keys from the Android keystore provider
             */
            keyGenerator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        } catch (e: NoSuchProviderException) {
            throw java.lang.RuntimeException("Failed to get KeyGenerator instance", e)
        }
        try {
            // Must run before containsAlias, because an unloaded KeyStore throws on queries.
            keyStore?.load(null)
            /**
             * The [keyGeneratorSpec] defines the key alias and its purposes: encrypt and decrypt
             */
            val keyGeneratorSpec = KeyGenParameterSpec.Builder(
                KEY_NAME,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                // This function sets the padding for a cryptographic operation
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build()

            /**
             * Only generate a key if none exists yet under [KEY_NAME]
             */
            if (keyStore != null && !keyStore!!.containsAlias(KEY_NAME)) {
                /**
                 * Initialize the [keyGenerator] with the spec and generate the secret key
                 */
                keyGenerator?.init(keyGeneratorSpec)
                // Generating the key stores it in the Android keystore under KEY_NAME, so later
                // starts reuse it.
                keyGenerator?.generateKey()
                System.out.print("generated")
            } else {
                System.out.print("exists")
            }
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidAlgorithmParameterException) {
            throw RuntimeException(e)
        } catch (e: CertificateException) {
            throw RuntimeException(e)
        } catch (exc: IOException) {
            throw RuntimeException(exc)
        }
    }


    /****
     * This method retrieves the {@link KeyguardManager} instance and checks that the screen lock
     * is secure and the fingerprint permission is granted.
     */
    fun getManagers(): Boolean {
        // Public so callers can run the precondition checks on their own.
        keyguardManager =
            context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // isKeyguardSecure is true only when a PIN, pattern, password or SIM lock protects the
        // device.
        if (!keyguardManager!!.isKeyguardSecure) {
            Toast.makeText(
                context,
                context
                    .getString(R.string.screen_security),
                Toast.LENGTH_LONG
            ).show()
            return false
        }
        // Runs only when the lock screen check passes, so at most one toast is shown.
        if (ActivityCompat.checkSelfPermission(
                context, Manifest.permission.USE_FINGERPRINT
            ) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(
                context,
                context
                    .getString(R
                        .string.fingerPrint_authentication),
                Toast.LENGTH_LONG
            ).show()
            return false
        }
        return true
    }
}
