package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

import kotlin.jvm.internal.Ref

/**
 * The loadUI of setBusinessValues: requests the costs of the restored business storage size for the
 * given country, then redraws the cost table.
 */
class BusinessValuesCallback(
    private val owner: SetValuesCountryCallback,
    private val countryName: String
) : () -> Unit {

    override fun invoke() {
        val country = Ref.ObjectRef<String>()
        country.element = countryName
        BusinessCostsAction(SetValuesInner(owner), country).invoke()
    }
}
