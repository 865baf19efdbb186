/*
 * Callback passed with a normal cost request from the watcher, redrawing the cost table through
 * the watcher's fragment.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

class RefreshTableAfterNormalCost(
    private val owner: NumberUserTextWatcher
) : Function0<kotlin.Unit> {

    override fun invoke() {
        owner.fragment.setTableValues()
    }

}
