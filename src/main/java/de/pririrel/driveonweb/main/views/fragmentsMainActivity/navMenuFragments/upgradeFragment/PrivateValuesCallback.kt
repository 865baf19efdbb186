package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

import kotlin.jvm.internal.Ref

/**
 * The loadUI of setPrivateValues: requests the costs of the restored private storage size for the
 * given country, then redraws the cost table.
 */
class PrivateValuesCallback(
    private val owner: SetValuesCountryCallback,
    private val countryName: String
) : () -> Unit {

    override fun invoke() {
        val country = Ref.ObjectRef<String>()
        country.element = countryName
        NormalCostsAction(SetValuesInner(owner), country).invoke()
    }
}
