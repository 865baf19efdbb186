/*
 * Ignores its string argument and calls complete with an empty country string.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

class GetAccountInfoEmptyCountryLambda(private val complete: (country: String) -> Unit): (String) -> Unit {

    override fun invoke(it: String) {
        complete("")
    }
}
