/*
 * Keeps app settings, account details, login credentials and auth tokens as key-value entries
 * behind an encrypted shared-preferences manager, exposed as one singleton object. init must run
 * first, then initEncryptedSharedPrefManager builds the manager from the stored context. Every
 * other method reads or writes prefsManager and throws UninitializedPropertyAccessException if
 * called before both steps. Some readers use the manager's typed getters with defaults, while
 * others pull raw values through getValue and cast them to String. Readers that return several
 * values pass them to a callback instead of returning them, and token expiry moments are stored as
 * epoch-millisecond strings.
 */
package de.pririrel.driveonweb.services.database

import android.content.Context

import de.pririrel.driveonweb.utils.EncryptedSharedPreferencesManager
import de.pririrel.driveonweb.utils.EncryptedSharedPreferencesManagerImpl

import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Key for the root folder id, written by saveUserData and read by getUserData; getRootFolderId
 * reads the same literal key.
 */
private const val ROOT_FOLDER = "rootFolderId"
// Lifetime of a refresh token in milliseconds (30 days)
private const val refreshExpireTime = 30L * 24 * 60 * 60 * 1000
object SharedPreferencesService {
    /**
     * Held for the lifetime of the singleton and only used to construct the preferences manager.
     */
    private lateinit var context: Context
    private lateinit var prefsManager : EncryptedSharedPreferencesManager

    fun init(context: Context) {
        this.context = context

    }

    /**
     * Reads the lateinit context, so it throws unless init has already been called.
     */
    fun initEncryptedSharedPrefManager(){
        prefsManager = EncryptedSharedPreferencesManagerImpl(context)
    }
    // Returns an empty string when the key is not stored
    private fun getValue(attributeKey: String): Any {
       // Callers cast the result to String, so they expect string-stored values; a missing key
       // yields "", which passes that cast.
       return prefsManager.sharedPreferences.all[attributeKey] ?:""
    }

    private fun setValue(key: String, value: Any) {
        prefsManager.set(key,value)
    }

    fun setTabPosition(position: Int) {
        prefsManager.set("tabposition",position)
    }

    fun getTabPosition(): Int {
        return prefsManager.getInt("tabposition", 0)
    }

    fun getRootFolderId(): String {
        return prefsManager.getString("rootFolderId", "")!!
    }
    fun getPhotoSync(): Boolean{
        return prefsManager.getBoolean("photoSync", false)
    }
    fun setPhotosSync(value: Boolean){
        prefsManager.set("photoSync",value)
    }
    fun getVideoSync(): Boolean{
        return prefsManager.getBoolean("videoSync", false)
    }
    fun setVideoSync(value: Boolean){
        prefsManager.set("videoSync",value)
    }
    fun getWIFISync(): Boolean{
        return prefsManager.getBoolean("wifiSync", false)
    }
    fun setWIFISync(value: Boolean){
        prefsManager.set("wifiSync",value)
    }
    fun saveFingerPrint(fingerPrintBoolean: Boolean){
        prefsManager.set("fingerPrint",fingerPrintBoolean)
    }

    fun saveAutoSignIn(autoSignInBoolean: Boolean){
        prefsManager.set("autoLogIn",autoSignInBoolean)
    }

    fun saveLogout(logoutBoolean: Boolean){
        prefsManager.set("loggedOut",logoutBoolean)
    }

    /**
     * JSONObject.getString throws JSONException on a missing field, and any values set before that
     * point stay stored. The server's "quota" is saved as currentQuota and "rootId" is saved under
     * ROOT_FOLDER.
     */
    fun saveUserData(response: JSONObject) {
        prefsManager.set("userId" , response.getString("id"))
        prefsManager.set("username" ,response.getString("userName"))
        prefsManager.set("firstName" ,response.getString("firstName"))
        prefsManager.set("surname" ,response.getString("surname"))
        prefsManager.set("email" ,response.getString("email"))
        prefsManager.set("maxQuota" ,response.getString("maxQuota"))
        prefsManager.set("currentQuota" ,response.getString("quota"))
        prefsManager.set(ROOT_FOLDER,response.getString("rootId"))
    }

    fun saveRegisterData(response: JSONObject) {
        // username, email and password are required, so a missing one throws before anything is
        // written.
        val username = response.getString("username")
        val email = response.getString("email")
        val password = response.getString("password")
        // Optional fields fall back to defaults: accountType becomes "", agbAccepted becomes
        // "true" and newsLetter becomes "false".
        val accountType = if(response.has("accountType")) response.getString("accountType") else ""
        val agbAccepted = if(response.has("agbAccepted")) response.getString("agbAccepted") else ("true")
        val newsLetter = if(response.has("newsLetter")) response.getString("newsLetter") else ("false")

        prefsManager.set("username", username)
        prefsManager.set("email", email)
        prefsManager.set("password", password)
        prefsManager.set("accountType", accountType)
        prefsManager.set("agbAccepted", agbAccepted.toString())
        prefsManager.set("newsLetter", newsLetter.toString())
        // Fixed client identifier that getRegisteredData later returns with the other registration
        // values.
        prefsManager.set("clientId", "pririrel_apps")
    }

    /**
     * The accountRate object and its users and quota fields are required. accountType is
     * overwritten only when present, and userId is overwritten only when a users object with an id
     * exists.
     */
    fun saveAccountRate(response: JSONObject) {
        val accountRate = response.getJSONObject("accountRate")

        prefsManager.set("users",accountRate.getString("users"))
        prefsManager.set("quota",accountRate.getString("quota"))
        if(accountRate.has("accountType"))
            prefsManager.set("accountType",accountRate.getString("accountType"))

        prefsManager.set("accountId",response.getString("id"))

        if(response.has("users") && response.getJSONObject("users").has("id"))
            prefsManager.set("userId",response.getJSONObject("users").getString("id"))

    }

    fun getNewsletterFlag(): Boolean{
        // The default "boolean" is not "true", so a missing entry reads as false. toBoolean
        // ignores case, so a stored "TRUE" gives true and "yes" gives false.
        val newsLetter = prefsManager.getString("newsLetter", "boolean")
        return newsLetter?.toBoolean() ?: false
    }

    fun saveUpgradeValues(
        agb_accepted: String,
        accountType: String,
        accountId: String,
        newsletter: String,
        userId: String,
    ) {
        prefsManager.set("accountType", accountType)
        prefsManager.set("agbAccepted", agb_accepted)
        prefsManager.set("newsLetter", newsletter)
        prefsManager.set("accountId", accountId)
        prefsManager.set("userId", userId)
    }

    /**
     * Passes nine values to the callback in the order username, email, password, accountType,
     * agbAccepted, newsLetter, clientId, userId, accountId; any key never stored arrives as "".
     */
    fun getRegisteredData(returnValue: (String, String, String,String,String,String, String,String,String) -> Unit){
        val username = getValue("username") as String
        val email = getValue("email") as String
        val password = getValue("password") as String
        val accountType = getValue("accountType") as String
        val agbAccepted = getValue("agbAccepted") as String
        val newsLetter = getValue("newsLetter") as String
        val clientId = getValue("clientId") as String
        val userId = getValue("userId") as String
        val accountId = getValue("accountId") as String

        returnValue(username, email, password,accountType,agbAccepted, newsLetter,clientId,userId,accountId)
    }

    fun saveLoginData(username: String,password: String){
        prefsManager.set("username",username)
        prefsManager.set("password",password)
    }
    /**
     * userId may have been written by saveUserData, saveAccountRate or saveUpgradeValues, and
     * whichever ran last supplies the value.
     */
    fun getUserData(returnValue: (id: String, username: String, firstName: String, surname: String, email: String, maxQuota: String, currentQuota: String ,rootId: String) -> Unit){
        val id = getValue("userId") as String
        val username = getValue("username") as String
        val firstName = getValue("firstName") as String
        val surname = getValue("surname") as String
        val email = getValue("email") as String
        val maxQuota = getValue("maxQuota") as String
        val currentQuota = getValue("currentQuota") as String
        val rootId = getValue(ROOT_FOLDER) as String

        returnValue(id, username, firstName, surname, email, maxQuota, currentQuota ,rootId)
    }

    fun getLoginData(loginData: (username: String,password: String) -> Unit){
        val qUsername = getValue("username") as String
        val qPassword = getValue("password") as String
        loginData(qUsername,qPassword)
    }

    fun getAuthToken(): String {
        return getValue("token") as String
    }

    fun getRefreshToken(): String {
        return getValue("refreshToken") as String
    }

    fun getExpirationDate(): Long {
        // A missing key gives "", whose toLong throws NumberFormatException, so an absent expiry
        // reads as 0.
        return try {
            (getValue("expireDate") as String).toLong()
        } catch (e: Exception) {
            0
        }
    }

    private fun saveExpirationDateOfRefreshToken(date: String) {
        prefsManager.set("expireDateRefresh",date)
    }

    fun getExpirationDateOfRefreshToken(): Long {
        // Only NumberFormatException is caught here, and a missing key reads as 0 the same way.
        return try {
            (getValue("expireDateRefresh") as String).toLong()
        } catch (e: NumberFormatException) {
            0
        }
    }

    fun changeProfileData(username: String, email: String) {
        prefsManager.set("username",username)
        prefsManager.set("email",email)
    }

    /**
     * If reading either flag throws, the callback still runs once, with both flags false.
     */
    fun getLoginFlags(flags: (finger: Boolean, autoLogin: Boolean) -> Unit) {
        try{
            val finger = prefsManager.getBoolean("fingerPrint", false)
            val autoLogin = prefsManager.getBoolean("autoLogIn", false)
            flags(finger,autoLogin)
        }catch (e: Exception) {
            flags(false,false)
        }
    }

    fun getLanguage(): String {
        val defaultLanguage = Locale.getDefault()
        val language = prefsManager.getString("language",defaultLanguage.language)
        // An empty stored language falls back to the device locale's language code, e.g. "de" on a
        // German-configured device.
        return if (language.isNullOrEmpty()) Locale.getDefault().language else language
    }

    fun saveLanguage(language: String) {
        prefsManager.set("language",language)
    }

    fun clearPreferences() {
        // Removes every entry, including tokens and credentials, so later getValue reads return ""
        // and typed getters return their defaults.
        prefsManager.clear()
    }

    /**
     * Each non-null argument is saved independently, so a token can be updated without changing
     * its expiry and vice versa. expirationDate is in seconds: 3600 stores now plus 3,600,000 ms.
     */
    fun saveAccessToken(token: String?, expirationDate: Int?){
        if (token != null) {
            prefsManager.set("token",token)
        }
        if (expirationDate != null) {
            val expire = Date().time + (expirationDate * 1000)
            prefsManager.set("expireDate",expire.toString())
        }
    }

    /**
     * Every save restarts the refresh token's expiry at now plus 30 days, regardless of any
     * earlier expiry.
     */
    fun saveRefreshToken(token: String) {
        prefsManager.set("refreshToken",token)
        saveExpirationDateOfRefreshToken(
            (Date().time + refreshExpireTime).toString()
        )
    }
}
