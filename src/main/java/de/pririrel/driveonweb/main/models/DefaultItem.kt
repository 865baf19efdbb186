package de.pririrel.driveonweb.main.models

/**
 * Default item for base item. This class will extended from classes
 */
open class DefaultItem
