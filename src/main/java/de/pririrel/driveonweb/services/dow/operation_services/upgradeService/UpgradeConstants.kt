/*
 * Holds the state of one upgrade flow for the whole process: the chosen package id, country,
 * request payload, four consent flags and seven cost strings. Being a singleton, the state is
 * shared by every caller and lasts until clear resets it. setCosts stores the cost texts, and
 * getCosts hands them back through a callback. clear resets everything except country.
 */
package de.pririrel.driveonweb.services.dow.operation_services.upgradeService

import org.json.JSONObject
import java.io.Serializable

object UpgradeConstants : Serializable {

    var packageId : Int = 0

    /**
     * getUpgradeData returns this same instance, so a caller that edits the returned object
     * changes the stored payload.
     */
    private var upgradeData = JSONObject()
    var country = ""

    var downloadADV2IsChecked = false
    var acceptADV2IsChecked = false
    var acceptAGB2IsChecked = false
    var acceptDataProtection2IsChecked = false

    private var netAmountText = ""
    private var vatText = ""
    private var grossAmountText = ""
    private var netAmountTotalText = ""
    private var vatTotalText = ""
    private var grossAmountTotalText = ""
    private var taxRate = ""

    fun getUpgradeData(): JSONObject {
        return upgradeData
    }

    fun setCosts(netAmountText: String,
                 vatText: String,
                 grossAmountText: String,
                 netAmountTotalText: String,
                 vatTotalText: String,
                 grossAmountTotalText: String,
                 taxRate: String) {

        this.netAmountText = netAmountText
        this.vatText = vatText
        this.grossAmountText = grossAmountText
        this.netAmountTotalText = netAmountTotalText
        this.vatTotalText = vatTotalText
        this.grossAmountTotalText = grossAmountTotalText
        this.taxRate = taxRate

    }

    /**
     * Passes the values in the order setCosts took them; before setCosts or after clearCosts all
     * seven are "".
     */
    fun getCosts(returns: (netAmountText: String, vatText: String, grossAmountText: String, netAmountTotalText: String, vatTotalText: String, grossAmountTotalText: String, taxRate: String) -> Unit) {
        returns(netAmountText, vatText, grossAmountText, netAmountTotalText, vatTotalText, grossAmountTotalText, taxRate)
    }

    fun clearCosts() {
        netAmountText = ""
        vatText = ""
        grossAmountText = ""
        netAmountTotalText = ""
        vatTotalText = ""
        grossAmountTotalText = ""
        taxRate = ""
    }

    /**
     * Replaces the whole payload rather than merging, then returns it so the caller can chain on
     * it.
     */
    fun updateUpgradeData(upgradeData : JSONObject) : JSONObject {
        this.upgradeData = upgradeData
        return getUpgradeData()
    }

    /**
     * country is left unchanged.
     */
    fun clear() {
        packageId = 0
        upgradeData = JSONObject()
        downloadADV2IsChecked = false
        acceptADV2IsChecked = false
        acceptAGB2IsChecked = false
        acceptDataProtection2IsChecked = false
        clearCosts()
    }
}
