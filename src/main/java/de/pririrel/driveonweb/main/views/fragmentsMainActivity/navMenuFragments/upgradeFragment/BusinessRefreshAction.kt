/*
 * Callback given to a business cost request that redraws the cost table through four owner links.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

internal class BusinessRefreshAction(
    private val owner: BusinessCostsAction
) : Function0<kotlin.Unit> {

    override fun invoke() {
        owner.owner.owner.owner.setTableValues()
    }

}
