/*
 * Stores the app's settings in the private DOW_PREFS file and passes every value that is not a
 * number or boolean through CryptoService.encrypt on write. The sharedPreferences view hands all
 * calls to the raw file except getAll and getString, which decrypt String values on the way out.
 * Readers of that view, and of this class's getString, therefore get plain text. getInt and
 * getBoolean read the raw file directly, which is fine because those values are stored
 * unencrypted.
 */
package de.pririrel.driveonweb.utils

import android.content.Context
import android.content.SharedPreferences

import de.pririrel.driveonweb.services.crypto.CryptoService

/**
 * Preferences of the app. String values are stored AES encrypted (CryptoService); numbers and
 * booleans as they are. [sharedPreferences] reads them back decrypted.
 */
interface EncryptedSharedPreferencesManager {
    val sharedPreferences: SharedPreferences
    fun set(key: String, value: Any)
    fun getInt(key: String, defValue: Int): Int
    fun getString(key: String, defValue: String): String?
    fun getBoolean(key: String, defValue: Boolean): Boolean
    fun clear()
}

class EncryptedSharedPreferencesManagerImpl(context: Context) : EncryptedSharedPreferencesManager {
    /**
     * This is the raw file with string values still encrypted, and every write goes through it.
     */
    private val prefs = context.getSharedPreferences(DOW_PREFS, Context.MODE_PRIVATE)

    override val sharedPreferences: SharedPreferences = object : SharedPreferences by prefs {
        // Every String value is decrypted, and values of other types pass through unchanged.
        override fun getAll(): MutableMap<String, *> =
            prefs.all.mapValues { (_, v) -> if (v is String) CryptoService.decrypt(v) else v }.toMutableMap()

        override fun getString(key: String?, defValue: String?): String? =
            prefs.getString(key, null)?.let { CryptoService.decrypt(it) } ?: defValue
    }

    override fun set(key: String, value: Any) {
        val editor = prefs.edit()
        // Take set("k", 5): the value is stored as a plain int. set("k", 5.0) is a Double, so it
        // falls to the else branch and is stored as the encrypted text "5.0".
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, CryptoService.encrypt(value.toString()))
        }
        // apply writes to disk in the background, but reads in the same process see the new value
        // at once.
        editor.apply()
    }

    override fun getInt(key: String, defValue: Int) = prefs.getInt(key, defValue)

    override fun getString(key: String, defValue: String) = sharedPreferences.getString(key, defValue)

    override fun getBoolean(key: String, defValue: Boolean) = prefs.getBoolean(key, defValue)

    /**
     * Removes every key, whether its value is encrypted or not.
     */
    override fun clear() = prefs.edit().clear().apply()
}
