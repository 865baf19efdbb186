package de.pririrel.driveonweb.main.models

/**
 * Enum for giving the option to the app which login mode should be used
 */
enum class LoginType {
    /**
     * Reordering these constants changes their ordinal() values and comparison order.
     */
    NONE,
    USER_SETTINGS,
    LOGIN_BUTTON,
    BIOMETRIC,
    AUTO_LOGIN
}
