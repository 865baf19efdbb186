/*
 * Returns the shared invalidCharacters array itself, not a copy.
 */
package de.pririrel.driveonweb.utils

fun getInvalidCharacters(): Array<String> = invalidCharacters
