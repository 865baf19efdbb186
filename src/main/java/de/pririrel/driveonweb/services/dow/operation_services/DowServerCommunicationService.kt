/*
 * Coordinates the app's traffic with the server. It tracks connectivity, picks a Volley retry
 * policy by transport, supplies the authorization token, and wraps login, logout, account
 * recovery, favorite edits and shared-link checks. Connectivity lives in isNetworkConnected, which
 * stays true until the default-network callback, registered on the first credential login, updates
 * it. cloudSyncUploadAllowed combines that flag with the live transport and the Wi-Fi-only sync
 * setting. Favorite edits fetch the server's whole list, change it locally and send the whole list
 * back, while most failures end in a toast.
 */
package de.pririrel.driveonweb.services.dow.operation_services

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.widget.EditText
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.models.BaseItem
import de.pririrel.driveonweb.main.models.NetworkConnection
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem
import de.pririrel.driveonweb.main.models.favorite.FavoriteItem
import de.pririrel.driveonweb.main.views.activities.LoginActivity
import de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.FavoritesFragment
import de.pririrel.driveonweb.services.DowApplication
import de.pririrel.driveonweb.services.DowApplication.Companion.applicationContext
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.dowCommunicationService.FavoriteService
import de.pririrel.driveonweb.services.dow.operation_services.dowDoc.DowDocService
import de.pririrel.driveonweb.services.dow.operation_services.login_register.AuthService
import de.pririrel.driveonweb.services.dow.operation_services.login_register.UserService
import de.pririrel.driveonweb.services.dow.operation_services.tokenservice.TokenService
import de.pririrel.driveonweb.services.dow.validator_service.OnActivityResultService
import de.pririrel.driveonweb.services.dow.validator_service.Validator

import okhttp3.Response

import org.json.JSONObject

object DowServerCommunicationService {
    /**
     * Guards against registering the callback twice. It is set only after registration succeeds,
     * so a failed attempt is retried on the next credential login.
     */
    private var networkCallbackRegistered = false

    /**
     * The callback writes isNetworkConnected from system callbacks: onAvailable sets it true and
     * onLost sets it false. If registration throws, the flag is set false and stays false until a
     * later registration succeeds and reports a network, so uploads are refused meanwhile.
     */
    private fun startNetworkCallback() {
        if (networkCallbackRegistered) return
        try {
            val cm = OnActivityResultService.context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    isNetworkConnected = true
                }

                override fun onLost(network: Network) {
                    isNetworkConnected = false
                }
            })
            networkCallbackRegistered = true
        } catch (e: Exception) {
            isNetworkConnected = false
        }
    }

    /**
     * Starts true, so before any callback is registered the app assumes it is online.
     */
    var isNetworkConnected = true

    /**
     * Returns false whenever the flag says offline. When online, it refuses only if Wi-Fi-only
     * sync is enabled and the transport is classed as cellular. Example: online, Wi-Fi sync on,
     * active network with only a VPN transport gives CELLULAR, so the result is false.
     */
    fun cloudSyncUploadAllowed(): Boolean {
        val isNetworkConnectionCellular = networkStatus() == NetworkConnection.CELLULAR

        return if (isNetworkConnected) !(SharedPreferencesService.getWIFISync() && isNetworkConnectionCellular) else false
    }

    /**
     * Transports are tested in the order below and the first match wins, so a network reporting
     * both Wi-Fi and VPN counts as WIFI. VPN and LoWPAN are grouped with CELLULAR. No active
     * network, no capabilities or no listed transport all give NONE.
     */
    fun networkStatus(): NetworkConnection {
        val connectivityManager =
            DowApplication.applicationContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // checks for active Network
        val network: Network? = connectivityManager.activeNetwork
        if (network != null) {
            // checks for network capabilities
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            if (networkCapabilities != null) {
                // checks for various transport types
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return NetworkConnection.WIFI
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                    return NetworkConnection.WIFI
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return NetworkConnection.CELLULAR
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return NetworkConnection.CELLULAR
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
                    return NetworkConnection.CELLULAR
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return NetworkConnection.ETHERNET
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    return NetworkConnection.BLUETOOTH
                }
            }
        }

        return NetworkConnection.NONE
    }

    /**
     * A new policy is built on each read with a 20000 ms initial timeout and Volley's default
     * backoff multiplier. Retries are Volley's default count, raised to 3 on cellular or
     * Bluetooth. A policy is returned on every path even though the type allows null.
     */
    val volleyRetryPolicy: DefaultRetryPolicy? get() {
        var retry =
            DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        when (networkStatus()) {
            NetworkConnection.CELLULAR, NetworkConnection.BLUETOOTH -> retry = DefaultRetryPolicy(
                20000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            else -> {}
        }

        return retry
    }

    val authorization: String
        get() {
            var authToken = ""
            // When the access token is not valid, the getter waits for the refreshed one; a failed
            // refresh leaves the result empty.
            if (TokenService.isAccessTokenValid()) {
                authToken = SharedPreferencesService.getAuthToken()
            } else {
                authToken = TokenService.refreshAuthTokenAndWait()
            }
            return authToken
        }

    /**
     * The credentials are read right after getLoginData returns, so they count only if its
     * callback has already run. Otherwise user and pw stay empty, fail validation and failed("")
     * is called. An empty message marks the case where no usable stored credentials exist, as
     * opposed to a server error text.
     */
    fun login(finished: () -> Unit, failed: (String) -> Unit) {
        var user = ""
        var pw = ""
        SharedPreferencesService.getLoginData { userId, password ->
            user = userId
            pw = password
        }
        if (Validator.isInputValid(user) && Validator.isInputValid(pw)) {
            login(user, pw, finished, failed)
        } else {
            failed("")
        }
    }

    /**
     * On success the steps run in this order: save credentials, save tokens, update last login,
     * then load user data. finished is called only after the user data arrives. A generic error is
     * toasted and also passed to failed, while a login error is toasted and failed gets an empty
     * string. A login failure shows no toast here; only the server's bad-request text is swapped
     * for the incorrect-credentials message.
     */
    fun login(usernameStr: String, passwordStr: String, finished: () -> Unit, failed: (String) -> Unit) {
        // Connectivity tracking starts here, so it is active from the first credential login
        // onward.
        startNetworkCallback()
        AuthService.loginUser(usernameStr, passwordStr, complete = { result ->
            SharedPreferencesService.saveLoginData(usernameStr, passwordStr)
            TokenService.saveTokens(result)
            AuthService.updateLastLogin()
            UserService.getUserData(
                success = {
                    finished()
                },
                genericError = { error ->
                    Toast.makeText(
                        applicationContext(),
                        error,
                        Toast.LENGTH_LONG
                    ).show()
                    failed(error)
                },
                loginError = { error ->
                    Toast.makeText(applicationContext(), error, Toast.LENGTH_LONG).show()
                    failed("")
                })
        }, failure = { error ->
            val errorAllowed: Boolean = error == applicationContext().getString(R.string.bad_request_error)
            var correctError = error

            if (errorAllowed) {
                correctError =
                    applicationContext().getString(R.string.error_incorrect_credentials)
            }

            failed(correctError)
        })
    }

    /**
     * The logout flag is saved before the login screen starts. FLAG_ACTIVITY_NEW_TASK is needed
     * because the activity is started from the application context rather than from an Activity.
     */
    fun logout() {
        SharedPreferencesService.saveLogout(true)
        val intent = Intent(applicationContext(), LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // The login screen receives this extra set to true when it is opened by logout.
        intent.putExtra("loggedOut", true)

        applicationContext().startActivity(intent)
    }

    /**
     * Reports only by toast and gives the caller no callback. A failure shows a fixed failure text
     * rather than the server's message.
     */
    fun resetPassword(userId: String) {
        val context = applicationContext()
        AuthService.resetPassword(
            userId,
            complete = { Toast.makeText(context, R.string.reset_password_success, Toast.LENGTH_LONG).show() },
            failure = { Toast.makeText(context, R.string.failed, Toast.LENGTH_SHORT).show() })
    }

    /**
     * Unlike resetPassword, a failure toasts the message passed back by AuthService.
     */
    fun resetUsername(emailId: String) {
        val context = applicationContext()
        AuthService.resetUserId(emailId, complete = {
            Toast.makeText(context, R.string.success_get_username, Toast.LENGTH_LONG).show()
        }, failure = {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
        })
    }

    /**
     * The caller's complete runs only after setFavorites succeeds. A failed fetch or save only
     * shows a toast, and complete is not called.
     */
    fun renameShortCut(listItem: BaseItem, input: EditText, complete: () -> Unit) {
        // The favorite's old entry in the fetched array is replaced by one with the same id, the new
        // name and sortNo "0". The whole array is then sent back. Throws ClassCastException if the
        // item is not a FavoriteItem.
        FavoriteService.getFavoriteItems(complete = { jsonArray ->
            var favorite = listItem as FavoriteItem
            for (i in jsonArray.length() - 1 downTo 0)
                if (jsonArray.getJSONObject(i).optString("id") == favorite.id) jsonArray.remove(i)
            val newArray = JSONObject()
            newArray.put("id", favorite.id)
            newArray.put("name", input.text)
            newArray.put("folderId", favorite.folderId)
            newArray.put("sortNo", "0")
            jsonArray.put(newArray)

            FavoriteService.setFavorites(jsonArray = jsonArray, complete = {
                complete()
            }, failure = {
                Toast.makeText(
                    applicationContext(),
                    it,
                    Toast.LENGTH_SHORT
                ).show()
            })
        }, failure = { error ->
            Toast.makeText(applicationContext(), error, Toast.LENGTH_SHORT).show()
        })
    }

    /**
     * Throws ClassCastException if the item is not an ExplorerItem. The favorite name is the text
     * after the last "/". Example: "docs/reports/q1" gives "q1", and a name with no slash is kept
     * whole because lastIndexOf returns -1.
     */
    fun addFav(listItem: BaseItem, cop: () -> Unit) {
        val newFav = JSONObject()
        val favorite = listItem as ExplorerItem
        newFav.put(
            "name",
            listItem.name.subSequence(listItem.name.lastIndexOf("/") + 1, listItem.name.length)
        )
        // The new entry gets an empty sortNo and uses the explorer item's id as its folderId.
        newFav.put("sortNo", "")
        newFav.put("folderId", favorite.id)

        // Duplicates are found by name only. newFav is appended to the fetched array even when a
        // match exists, but the array is sent to the server only when no name matched.
        FavoriteService.getFavoriteItems(complete = { array ->
            var newArray = array

            var allowToAdd = true

            for (i in 0 until newArray.length()) {
                val obj = newArray.getJSONObject(i)
                // Existing names are compared with the stored name of the new favorite.
                if (obj.getString("name") == newFav.getString("name")) {
                    allowToAdd = false
                }
            }
            newArray.put(newFav)
            if (allowToAdd) {
                // cop runs only after the server accepts the new list.
                FavoriteService.setFavorites(newArray, { cop() }, { error ->
                    Toast.makeText(applicationContext(), error, Toast.LENGTH_SHORT).show()
                })
            } else {
                Toast.makeText(applicationContext(), R.string.already_exist, Toast.LENGTH_SHORT)
                    .show()
            }
        }, { err ->
            Toast.makeText(applicationContext(), err, Toast.LENGTH_SHORT).show()
        })
    }

    fun removeFav(fragment: FavoritesFragment, listItem: BaseItem, cop: () -> Unit) {
        // Works on the view model's cached list rather than a fresh fetch, and edits that list in
        // place. The !! throws NullPointerException if the favorites have not been loaded yet.
        val favorites = fragment.getViewModel().getFavoriteItems().value
        val iterator = favorites!!.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            // Every entry with a matching id is removed, not only the first one.
            if (item.id == listItem.id) {
                iterator.remove()
            }
        }
        // The list left after the removal is sent. On success the view model reloads the favorites
        // and passes cop on, so cop runs after the refresh rather than right after the removal.
        FavoriteService.removeFavorites(favorites, { _ ->
            fragment.getViewModel().refreshAllFavoriteItems(cop)
        }, { error ->
            Toast.makeText(applicationContext(), error, Toast.LENGTH_SHORT).show()
        })
    }

    fun validateSharedLink(
        url: String,
        passwordStr: String?,
        complete: (response: Response?) -> Unit,
        failed: (message: String) -> Unit
    ) {
        // Passes all arguments through unchanged, so passwordStr may be null here.
        DowDocService.checkIfNeedsPasswordField(url, passwordStr, complete, failed)
    }
}
