/*
 * Names the SharedPreferences files and the keys under which session tokens, account details, sync
 * settings and UI flags are stored. The values are the keys actually written to storage, so
 * changing one makes data already saved under the old key unreachable.
 */
package de.pririrel.driveonweb.utils

//SharedPreference Constants
const val DOW_PREFS = "DowPreferences"
const val USERS = "users"

//Keys from Shared Preferences
const val TOKEN = "token"
/**
 * The refresh token and both expiry dates are kept under separate keys from the access token.
 */
const val REFRESH_TOKEN = "refreshToken"
const val CLIENT_ID = "clientId"
const val EXPIRED_DATE_TOKEN = "expireDate"
const val EXPIRED_DATE_REFRESHTOKEN = "expireDateRefresh"
const val ROOT_FOLDER_ID = "rootFolderId"
const val USER_ID = "userId"
const val EMAIL = "email"
const val FIRSTNAME = "firstName"
const val USERNAME = "username"
const val SURNAME = "surname"
const val CURRENT_QUOTA = "currentQuota"
const val MAX_QUOTA = "maxQuota"
const val PHOTO_SYNC = "photoSync"
const val VIDEO_SYNC = "videoSync"
const val WIFI_SYNC = "wifiSync"
const val LANGUAGE = "language"
const val TAB_POSITION = "tabposition"
const val ACCOUNT_ID = "accountId"
const val ACCOUNT_TYPE = "accountType"
const val NEWSLETTER = "newsLetter"
const val LASTOPENED = "addLastOpened"
const val PASSWORD = "password"
const val FLAG_FINGERPRINT = "fingerPrint"
const val QUOTA = "quota"
const val AGB_ACCEPTED = "agbAccepted"

/**
 * These keys hold state flags rather than account data.
 */
const val FLAG_LOGGEDOUT = "loggedOut"
const val FLAG_AUTOLOGGEDIN = "autoLogIn"
const val FLAG_CANCELED = "canceled"
const val FLAG_DOWNLOAD_NEVERSHOW= "download_nevershow"
