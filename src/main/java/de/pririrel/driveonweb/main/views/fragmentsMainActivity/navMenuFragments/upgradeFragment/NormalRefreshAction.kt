/*
 * Callback given to a normal cost request that redraws the cost table through four owner links.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

internal class NormalRefreshAction(
    private val owner: NormalCostsAction
) : Function0<kotlin.Unit> {

    override fun invoke() {
        owner.owner.owner.owner.setTableValues()
    }

}
