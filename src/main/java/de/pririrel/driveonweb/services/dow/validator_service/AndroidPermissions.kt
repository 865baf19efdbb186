package de.pririrel.driveonweb.services.dow.validator_service

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication

/**
 * Diese Klasse handelt die Anfragen nach den runtime-Berechtigungen.
 */
@SuppressLint("StaticFieldLeak")
object AndroidPermissions {

    /**
     * Both are read by the mayRequest helpers, so a public method that sets them must run first,
     * or lateinit access throws.
     */
    private lateinit var activity : Activity
    private lateinit var context: Context

    /**
     * Methode um Berechtigungen zu erfragen, die für die App benötigt werden.
     * @param activity Wichtig für die Berechtigungsanfrage
     * @param mCallbackCode
     * @return boolean TRUE wenn alle Berechtigungen bereits erteilt wurden
     *                 FALSE sobald eine Berechtigung nicht erteilt wurde
     */
    fun askPermissionOnStartApplication( activity : Activity, mCallbackCode : Int) : Boolean {
        this.activity = activity
        this.context = DowApplication.applicationContext()
        // Stops at the first check that is not granted. Below SDK 23 all three return true, so no
        // request is made.
        return if(mayRequestCamera() && mayRequestStorage() && mayRequestMediaLocation()) {
            true
        } else {
            // Storage, camera and media location are requested.
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.ACCESS_MEDIA_LOCATION
                ),
                mCallbackCode
            )
            // False means a dialog was started; the answer arrives later in the activity's
            // permission result callback with mCallbackCode.
            false
        }
    }

    /**
     * Methode, um die erteilten Berechtigungen zu überprüfen
     * @param permissions die Liste von Berechtigungen
     * @param grantResults die erteilten Ergebnisse
     * @param success wird aufgerufen, wenn alle Berechtigungen erteilt wurden
     *                oder Speicherberechtigungen angefragt wurden
     */
    fun checkRuntimePermission(permissions: Array<String>, grantResults: IntArray, success: () -> Unit) {
        this.context = DowApplication.applicationContext()
        permissions.forEach {
            // grantResults is read at the position of the permission in permissions, so the two
            // arrays must be parallel; a duplicate permission maps to its first position.
            if (grantResults[permissions.indexOf(it)] != PackageManager.PERMISSION_GRANTED) {
                when (it) {
                    android.Manifest.permission.CAMERA -> {
                        Toast.makeText(
                            context,
                            context.getString(R.string.permission_camera),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                // Each denied permission shows its own toast, so several denials show several
                // toasts.
                when (it) {
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                        Toast.makeText(
                            context,
                            context.getString(R.string.permission_write_storage),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                when (it) {
                    android.Manifest.permission.READ_EXTERNAL_STORAGE -> {
                        Toast.makeText(
                            context,
                            context.getString(R.string.permission_read_storage),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }

        // Erfolg melden
        if (!grantResults.contains(PackageManager.PERMISSION_DENIED)) {
            success()
        } else {
            // After any denial, success still runs when storage is among the permissions, even if
            // the denial was for another one.
            if(permissions.contains(android.Manifest.permission.READ_EXTERNAL_STORAGE) ||
                permissions.contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                success()
            }
        }
    }

    /**
     * Diese Methode fragt die einzelnen ungenehmigten Berchtigungen ab und auf Befehl.
     * @param activity : Activity
     * @param mCallbackCode : Int
     * @param permissions : Array of Strings
     * @param success : wird bei erteilter Berechtigung aufgerufen
     */
    fun checkAnyPermission( activity: Activity, mCallbackCode : Int, permissions: Array<String>, success: () -> Unit) {
        this.context = DowApplication.applicationContext()
        this.activity = activity
        // Each permission is handled on its own, so one call can start several requests and run
        // success more than once.
        permissions.forEach {
            if (ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED) {
                if ((it == android.Manifest.permission.WRITE_EXTERNAL_STORAGE) || (it == android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // True only on SDK 23 or higher with read or write storage not granted;
                    // success then runs without a request.
                    if (!AndroidPermissions.mayRequestStorage() && !AndroidPermissions.mayRequestContacts()) {
                        success()
                    } else {
                        ActivityCompat.requestPermissions(activity, arrayOf(it), mCallbackCode)
                        // A single DENIED is passed at once, before the user answers the dialog,
                        // so success here runs because the permission is a storage one.
                        checkRuntimePermission(arrayOf(it), intArrayOf(PackageManager.PERMISSION_DENIED), success)
                    }
                } else {
                    // The user's answer reaches checkRuntimePermission through the activity's
                    // permission result.
                    ActivityCompat.requestPermissions(activity, arrayOf(it), mCallbackCode)
                }
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, it)) {
                ActivityCompat.requestPermissions(activity, arrayOf(it), mCallbackCode)
                checkRuntimePermission(arrayOf(it), intArrayOf(PackageManager.PERMISSION_DENIED), success)
            } else {
                // Already granted: camera, and storage below SDK 29, are checked again through the
                // helpers; any other permission reports success directly.
                if (it == android.Manifest.permission.CAMERA) {
                    if (!AndroidPermissions.mayRequestCamera()) {
                        checkRuntimePermission(arrayOf(it), intArrayOf(PackageManager.PERMISSION_DENIED), success)
                    } else {
                        success()
                    }
                } else if (Build.VERSION.SDK_INT < 29 && ((it == android.Manifest.permission.WRITE_EXTERNAL_STORAGE) || (it == android.Manifest.permission.READ_EXTERNAL_STORAGE))) {
                    if (!AndroidPermissions.mayRequestStorage()) {
                        checkRuntimePermission(arrayOf(it), intArrayOf(PackageManager.PERMISSION_DENIED), success)
                    } else {
                        success()
                    }
                } else {
                    success()
                }
            }
        }
    }

    /**
     * Diese Methode liefert nur vor Android 6.0 (Marshmallow) TRUE.
     * @return TRUE wenn die Android-Version älter als 6.0 ist.
     */
    private fun mayRequestContacts(): Boolean {
        // Only the SDK level decides: true below 23, where permissions are granted at install
        // time.
        if (Build.VERSION.SDK_INT < 23) {
            return true
        } else {
            return false
        }
    }

    /**
     * Diese Methode überprüft seit Android 6.0 (Marshmallow) die Berechtigungen für den Medienstandort und den Speicher.
     * @return Boolean  TRUE wenn die Berechtigungen bereits erteilt worden sind.
     *                  FALSE wan die Berechtigung nicht erteilt worden sind.
     */
    private fun mayRequestMediaLocation(): Boolean {
        // Sets context itself, but activity must already be set for the rationale checks.
        this.context = DowApplication.applicationContext()
        // älter als Android 6.0
        if (Build.VERSION.SDK_INT < 23) {
            return true
        }

        // android.permission.ACCESS_MEDIA_LOCATION:  Berechtigung für den Zugriff auf die Bildquelle
        if (PermissionChecker.checkSelfPermission(context, android.Manifest.permission.ACCESS_MEDIA_LOCATION )
            == PackageManager.PERMISSION_GRANTED) {

            // android.permission.WRITE_EXTERNAL_STORAGE:  Berechtigung für das Speichern von Dateien/Medien
            if (PermissionChecker.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
                return true
            }
        }

        // Sollte man die Berechtigung erneut erfragen?
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_MEDIA_LOCATION)) {
            return false
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return false
        }
        return false
    }

    /**
     * Diese Methode überprüft seit Android 6.0 (Marshmallow) die Berechtigungen für den Speicher.
     * @return Boolean  TRUE wenn die Berechtigung für das lesen und speichern erteilt wurden.
     *                  FALSE wan die Berechtigung nicht erteilt wurden.
     */
    private fun mayRequestStorage(): Boolean {
        this.context = DowApplication.applicationContext()
        // älter als Android 6.0
        if (Build.VERSION.SDK_INT < 23) {
            return true
        }

        // android.permission.READ_EXTERNAL_STORAGE:   Berechtigung für das Lesen von Dateien/Medien
        if (PermissionChecker.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE )
                                                                                    == PackageManager.PERMISSION_GRANTED) {

            // android.permission.WRITE_EXTERNAL_STORAGE:  Berechtigung für das Speichern von Dateien/Medien
            if (PermissionChecker.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                                                    == PackageManager.PERMISSION_GRANTED) {
                return true
            }
        }

        // Sollte man die Berechtigung erneut erfragen?
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return false
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return false
        }
        return false
    }

    /**
     * Diese Methode überprüft seit Android 6.0 (Marshmallow) die Berechtigungen für die Kamera.
     * @return Boolean TRUE wenn die Berechtigung für die Kamera bereits erteilt worden ist.
     *                 FALSE wan die Berechtigung nicht erteilt worden ist.
     */
    private fun mayRequestCamera(): Boolean {
        this.context = DowApplication.applicationContext()

        if (Build.VERSION.SDK_INT < 23) {
            return true
        }

        if (PermissionChecker.checkSelfPermission( context, android.Manifest.permission.CAMERA )
                                                                                    == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        // Every path from here returns false; only a granted camera permission or SDK below 23
        // gives true.
        if (ActivityCompat.shouldShowRequestPermissionRationale( activity, android.Manifest.permission.CAMERA )) {
            return false
        }
        return false
    }
}
