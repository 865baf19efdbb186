package de.pririrel.driveonweb.main.models

/**
 * The kind of network the device is connected through.
 */
enum class NetworkConnection {
    WIFI, CELLULAR, ETHERNET, BLUETOOTH, NONE
}
