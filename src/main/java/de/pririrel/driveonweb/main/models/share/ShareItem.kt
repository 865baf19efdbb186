/*
 * Holds share options: recipient emails as a JSON array, an optional message, and the grantRW and
 * grantDEL flags.
 */
package de.pririrel.driveonweb.main.models.share

import de.pririrel.driveonweb.main.models.DefaultItem

import org.json.JSONArray

class ShareItem(var emails: JSONArray?, var message: String?, var grantRW: Boolean, var grantDEL: Boolean) : DefaultItem()
