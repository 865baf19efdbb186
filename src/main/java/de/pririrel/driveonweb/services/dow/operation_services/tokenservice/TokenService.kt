package de.pririrel.driveonweb.services.dow.operation_services.tokenservice

import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.DowServerCommunicationService
import de.pririrel.driveonweb.services.dow.operation_services.login_register.AuthService
import java.util.Date
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object TokenService {

    /**
     * Saves the access token and its expiration date and the refresh token to the local storage.
     *
     * @param resp JSONObject containing the token data
     */
    fun saveTokens(resp: JSONObject) {
        // Both keys are read with getString/getInt, which throw if missing. The access token is
        // stored first, so a response lacking refresh_token leaves the new access token stored
        // beside the old refresh token.
        updateAccessToken(resp.getString("access_token"), resp.getInt("expires_in"))
        updateRefreshToken(resp.getString("refresh_token"))
    }

    /**
     * Checks if access token is still valid.
     * It indicated if the token is expired and has to be refreshed.
     *
     * @return true if token is valid, false otherwise
     */
    fun isAccessTokenValid() =
        SharedPreferencesService.getAuthToken().isNotEmpty() && SharedPreferencesService.getExpirationDate() >= Date().time

    /**
     * Saves the access token along with its expiration date in local storage.
     *
     * @param token Access token String.
     * @param expirationDate Lifetime of the access token as delivered by the server
     */
    private fun updateAccessToken(token: String, expirationDate: Int) {
        // expirationDate is the relative lifetime from expires_in, passed on unchanged rather than
        // as an absolute time.
        SharedPreferencesService.saveAccessToken(token, expirationDate)
    }

    /**
     * Saves the given refresh token in local storage.
     *
     * @param token Refresh token String.
     */
    private fun updateRefreshToken(token: String) {
        SharedPreferencesService.saveRefreshToken(token)
    }

    /**
     * Tries to refresh auth token using the refresh token.
     *
     * Logs in again if refresh token is expired or empty.
     *
     * @param token Callback function taking the authorization string as parameter
     * @param failed Callback function will be called in error case
     */
    fun refreshAuthToken(token: (String) -> Unit, failed: (String) -> Unit) {

        // An empty or expired refresh token skips the refresh call and goes straight to a full
        // login.
        if (isRefreshTokenValid()) {
            // Both error callbacks end in failed; the third passes an empty message, so callers
            // must accept a blank string.
            AuthService.refreshToken(
                    SharedPreferencesService.getRefreshToken(),
                   {
                       // Tokens are persisted before the callback runs, so the caller never gets
                       // the authorization ahead of the stored tokens.
                       saveTokens(it)
                       token(DowServerCommunicationService.authorization)
                     },
                   {failed(it)},
                   {failed("")}
            )
        } else {
            // This path does not call saveTokens itself; it only forwards the resulting
            // authorization.
            DowServerCommunicationService.login(
                   {
                    token(DowServerCommunicationService.authorization)
                },
                    {
                        failed(it)
                    }
            )
        }
    }

    /**
     * Like [refreshAuthToken], but waits for the new tokens, so the caller can send its request
     * with them: the refresh token while it is valid, else the stored login.
     *
     * @return the new access token, or "" if none could be had
     */
    fun refreshAuthTokenAndWait(): String {
        var token = ""
        val worker = Thread {
            try {
                if (isRefreshTokenValid()) {
                    token = requestTokens(FormBody.Builder().add("grant_type", "refresh_token")
                        .add("refresh_token", SharedPreferencesService.getRefreshToken()))
                } else {
                    SharedPreferencesService.getLoginData { username, password ->
                        if (username.isNotEmpty() && password.isNotEmpty())
                            token = requestTokens(FormBody.Builder().add("grant_type", "password")
                                .add("username", username).add("password", password))
                    }
                }
            } catch (e: Exception) {
            }
        }
        worker.start()
        worker.join()
        return token
    }

    private fun requestTokens(form: FormBody.Builder): String {
        val request = Request.Builder().url(AuthService.url)
            .header("Authorization", AuthService.getAuthString()).post(form.build()).build()
        OkHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) return ""
            saveTokens(JSONObject(response.body()!!.string()))
        }
        return SharedPreferencesService.getAuthToken()
    }

    /**
     * Checks if refresh token is still valid.
     * It indicated if the token is expired and has to be refreshed.
     * (initial login required in this case)
     *
     * @return true if token is valid, false otherwise
     */
    private fun isRefreshTokenValid() =
            SharedPreferencesService.getRefreshToken().isNotEmpty() && SharedPreferencesService.getExpirationDateOfRefreshToken() >= Date().time
}
