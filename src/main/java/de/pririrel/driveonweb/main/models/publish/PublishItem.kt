/*
 * Holds the settings of one published link: URL, flags, type, and optional expiry, message,
 * password, date and publisher.
 */
package de.pririrel.driveonweb.main.models.publish

import de.pririrel.driveonweb.main.models.DefaultItem

class PublishItem(var url: String, var canEdit: Boolean, var passwordEnabled: Boolean, val type: String, var expirationDate: String?, var message: String?, var password: String?, val publishedDate: String?, val publisher: String?) : DefaultItem()
