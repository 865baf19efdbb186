/*
 * Formats a price response as German euro strings, stores them with UpgradeConstants.setCosts, and
 * then calls the finished callback. A null json stores nothing. A missing key or an unparsable
 * number throws; the exception is printed and setCosts is skipped, but finished still runs.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

import android.icu.text.NumberFormat

import de.pririrel.driveonweb.services.dow.operation_services.upgradeService.UpgradeConstants

import java.util.Locale

import org.json.JSONObject

class GetCostsRunnable(private val lambda: GetCostsLambda, private val json: JSONObject?): Runnable {
    override fun run() {

        try {
            if (json != null) {

                // With Locale.GERMANY, the value 1234.5 becomes 1.234,50 followed by the euro
                // sign.
                val format = NumberFormat.getCurrencyInstance(Locale.GERMANY)

                val monthly = json.getString("monthly")
                val monthlyTemp = format.format(monthly.toDouble())

                val monthlyTax = json.getString("monthlyTax")
                val monthlyTaxTemp = format.format(monthlyTax.toDouble())

                val monthlySum = json.getString("monthlySum")
                val monthlySumTemp = format.format(monthlySum.toDouble())

                val total = json.getString("total")
                val totalTemp = format.format(total.toDouble())

                val totalTax = json.getString("totalTax")
                val totalTaxTemp = format.format(totalTax.toDouble())

                val totalSum = json.getString("totalSum")
                val totalSumTemp = format.format(totalSum.toDouble())

                val taxRate = json.getString("taxRate")

                // The rate is turned into a percentage text: "0.25" gives " (25.0%)".
                UpgradeConstants.setCosts(monthlyTemp, monthlyTaxTemp, monthlySumTemp, totalTemp, totalTaxTemp, totalSumTemp, " (" + (taxRate.toDouble() * 100).toString() + "%)")


            }
        } catch (e: Exception) {
            e.printStackTrace()

        }
        // This runs after a null, failed or successful response alike.
        lambda.finished()

    }


}
