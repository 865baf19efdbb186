package de.pririrel.driveonweb.services.crypto

import android.util.Base64

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

/**
 * Decrypts Base64 encoded strings that were encrypted with the
 * [Advanced Encryption Standard (AES)] symmetric block cipher.
 */
object CryptoService {

    private const val CRYPTO_METHOD = "AES"
    /**
     * The AES key [secureKey] used for decryption (placeholder, set the real 32-byte key).
     */
    private val secureKey = ByteArray(32)

    /**
     * [encrypt] returns the Base64 encoded AES encryption of the given string; [decrypt] reverses it.
     */
    fun encrypt(string: String): String {
        val encryptCrypto = Cipher.getInstance(CRYPTO_METHOD)
        encryptCrypto.init(Cipher.ENCRYPT_MODE, SecretKeySpec(secureKey, CRYPTO_METHOD))
        return Base64.encodeToString(encryptCrypto.doFinal(string.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /**
     * [decrypt] will return the decrypted value of the given string.
     *
     * @param string the Base64 encoded encrypted value
     * @return the string itself if it is "null", "true", "false" or contains a ".",
     * otherwise the decrypted value, or an empty string if decryption fails.
     */
    @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
    fun decrypt(string: String): String {
        if ((string == "null") or (string == "true") or (string == "false") or (string.contains("."))) {
            return string
        }

        try {
            /**
             * We will generate a secret key spec and get prepared for a [decryptCrypto]
             */
            val secretKeySpec = SecretKeySpec(secureKey, CRYPTO_METHOD)
            val decryptCrypto = Cipher.getInstance(CRYPTO_METHOD)

            /**
             * Initialize the cipher for decryption and decrypt the Base64 decoded bytes.
             */
            decryptCrypto.init(Cipher.DECRYPT_MODE, secretKeySpec)
            val decrypted =
                decryptCrypto.doFinal(Base64.decode(string, Base64.DEFAULT))
            return decrypted.toString(Charsets.UTF_8)

        } catch (e: Exception) {
        }
        return ""
    }
}
