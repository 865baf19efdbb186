/*
 * Passed by CountrySpinnerListener to checkAndGetCostsBusiness; when invoked, it calls
 * setTableValues on the listener's fragment.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

class CountrySpinnerBusinessCallback(private val listener: CountrySpinnerListener) : () -> Unit {


    override fun invoke() {
        listener.fragment.setTableValues()
    }


}
