/*
 * Passed by CountrySpinnerListener to checkAndGetCostsNormal; when invoked, it calls
 * setTableValues on the listener's fragment.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

class CountrySpinnerNormalCallback(private val listener: CountrySpinnerListener) : () -> Unit {


    override fun invoke() {
        listener.fragment.setTableValues()
    }


}
