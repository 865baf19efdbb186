package de.pririrel.driveonweb.main.models

/**
 * Reads the bitmask the server gives for an item's publish rules
 * (RoleService.getBitmask): bit 0 = a password is required, bit 1 = an expiration date is required.
 */
object Operations {
    const val PASSWORD_REQUIRED = 1
    const val DATE_REQUIRED = 2

    fun hasPasswordRequired(bitmask: Int): Boolean = bitmask and PASSWORD_REQUIRED != 0

    fun hasDateRequired(bitmask: Int): Boolean = bitmask and DATE_REQUIRED != 0
}
